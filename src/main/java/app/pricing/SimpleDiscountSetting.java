/*
 * Holds a discount type and a value set once at construction. The value is stored as returned by
 * Amounts.copyOf and is handed back unchanged by getValue.
 */
package app.pricing;

import decimal.Amounts;
import decimal.Decimal;

class SimpleDiscountSetting implements DiscountSetting {

  private Decimal value = null;
  private DiscountType type;

  SimpleDiscountSetting(DiscountType type, Decimal value) {
    this.type = type;
    this.value = Amounts.copyOf(value);
  }

  @Override
  public DiscountType getType() {
    return type;
  }

  @Override
  public Decimal getValue() {
    return value;
  }
}
