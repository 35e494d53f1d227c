/*
 * Holds a VAT rate with two amounts given to the constructor and returns them unchanged: getBrutto
 * returns the second argument and getValue the third.
 */
package fiscal.printer2;

import decimal.Decimal;

public class AmountEntry implements ValueEntry {
    private FiscalPrinter.VatRate sign;
    private Decimal base;
    private Decimal total;

    public AmountEntry(FiscalPrinter.VatRate sign, Decimal base, Decimal total) {
        this.sign = sign;
        this.base = base;
        this.total = total;
    }

    @Override
    public FiscalPrinter.VatRate getRate() {
        return this.sign;
    }

    @Override
    public Decimal getValue() {
        return this.total;
    }

    @Override
    public Decimal getBrutto() {
        return this.base;
    }
}
