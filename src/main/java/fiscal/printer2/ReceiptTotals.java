/*
 * Payment2 view over three amounts and a sign flag. getGross returns the netto argument and getTax
 * the tax argument. Each call to getVatRate returns a new VatRate whose value is the netto2Cent
 * argument, whose symbol is always '-', and which is exempt exactly when neg was true. Amounts are
 * returned through Amounts.copyOf.
 */
package fiscal.printer2;

import decimal.Amounts;
import decimal.Decimal;
import java.math.BigDecimal;

class ReceiptTotals implements FiscalPrinter.Payment2 {

  private boolean negative = false;

  private Decimal total = Amounts.ZERO;

  private Decimal subtotal = Amounts.ZERO;

  private Decimal taxTotal = Amounts.ZERO;

  ReceiptTotals(BigDecimal netto, BigDecimal tax, BigDecimal netto2Cent, boolean neg) {
    this.subtotal = Amounts.fromDecimal(netto);

    this.taxTotal = Amounts.fromDecimal(tax);
    this.total = Amounts.fromDecimal(netto2Cent);
    this.negative = neg;
  }

  @Override
  public Decimal getGross() {
    return Amounts.copyOf(subtotal);
  }

  @Override
  public Decimal getTax() {
    return Amounts.copyOf(taxTotal);
  }

  @Override
  public FiscalPrinter.VatRate getVatRate() {
    return new FiscalPrinter.VatRate() {
      @Override
      public boolean isExempt() {
        return negative;
      }

      @Override
      public char getSymbol() {
        return '-';
      }

      @Override
      public Decimal getValue() {
        return Amounts.copyOf(total);
      }
    };
  }
}
