/*
 * Scale with no device behind it: always busy, always returns 1.234, and close does nothing.
 */
package app.scale;

import decimal.Amounts;
import decimal.Decimal;

class NullScale implements Scale {
  NullScale() {}

  @Override
  public boolean isBusy() {
    return true;
  }

  @Override
  public Decimal readWeight() {
    return Amounts.parse("1.234");
  }


  @Override
  public void close() {}
}
