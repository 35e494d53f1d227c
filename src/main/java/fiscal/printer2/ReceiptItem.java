/*
 * Carries one named amount built from BigDecimal values. The constructor's name argument goes to
 * tax and is returned by getName. value is returned by getValue, and netto goes to name and is
 * returned by getAmount, both through Amounts.copyOf.
 */
package fiscal.printer2;

import decimal.Amounts;
import decimal.Decimal;
import java.math.BigDecimal;

class ReceiptItem implements FiscalPrinter.NamedAmount {

  private String tax = "";

  private Decimal value = Amounts.ZERO;

  private Decimal name = Amounts.ZERO;

  public ReceiptItem(String name, BigDecimal value, BigDecimal netto) {
    this.tax = new String(name);
    this.value = Amounts.fromDecimal(value);
    this.name = Amounts.fromDecimal(netto);
  }

  @Override
  public Decimal getAmount() {

    return Amounts.copyOf(name);
  }

  @Override
  public String getName() {
    return new String(tax);
  }

  @Override
  public Decimal getValue() {
    return Amounts.copyOf(value);
  }
}
