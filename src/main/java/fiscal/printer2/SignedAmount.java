/*
 * Implements the VAT rate interface over a fixed amount. The constructor's flag is reported by
 * isExempt, the symbol is always '-', and the BigDecimal is converted to Decimal once on
 * construction.
 */
package fiscal.printer2;

import decimal.Amounts;
import decimal.Decimal;
import java.math.BigDecimal;

class SignedAmount implements FiscalPrinter.VatRate {
    private Decimal value = Amounts.ZERO;
    private boolean negative = false;
    private final char sign;

    SignedAmount(BigDecimal v, boolean neg) {
        this.value = Amounts.fromDecimal(v);
        this.negative = neg;
        this.sign = '-';
    }

    @Override
    public boolean isExempt() {
        return this.negative;
    }

    @Override
    public char getSymbol() {
        return this.sign;
    }

    @Override
    public Decimal getValue() {
        return this.value;
    }
}
