/*
 * Immutable holder that implements FiscalPrinter.Payment: the constructor stores seven values in
 * final fields, and each getter returns one of them without computation.
 */
package fiscal.printer2;

import decimal.Decimal;

class PaymentLine implements FiscalPrinter.Payment {

    private final String name;
    private final String tag;
    private final String label;
    private final boolean required;
    private final Decimal value;
    private final Decimal tax;
    private final Decimal total;

    /**
     * Arguments map by position, not by name: total is returned by getValue, amount by
     * getValueInDefaultCurrency, printName by getCode, tag by getNameAbbrev, isRequired by
     * isDefault and tax by getRate.
     */
    public PaymentLine(String systemName, String tag, String printName, boolean isRequired,
            Decimal total, Decimal tax, Decimal amount) {
        this.name = systemName;
        this.tag = tag;
        this.label = printName;
        this.required = isRequired;
        this.value = total;
        this.tax = tax;
        this.total = amount;
    }

    @Override
    public String getCode() {
        return label;
    }

    @Override
    public Decimal getRate() {
        return tax;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Decimal getValue() {
        return value;
    }

    @Override
    public String getNameAbbrev() {
        return tag;
    }

    @Override
    public boolean isDefault() {
        return required;
    }

    @Override
    public Decimal getValueInDefaultCurrency() {
        return total;
    }

}
