/*
 * An immutable ReportItemView whose six values are fixed by the constructor and returned
 * unchanged.
 */
package fiscal.printer2;

import decimal.Decimal;

public class ReportItem implements ReportItemView {
    private final String name;
    private final String text;
    private final FiscalPrinter.VatRate taxGroup;
    private final Decimal vatRate;
    private final Decimal amount;
    /**
     * Holds a FiscalPrinter.Discount despite its name. taxGroup holds the VatRate object, while
     * vatRate holds a bare Decimal.
     */
    private final FiscalPrinter.Discount counter;

    /**
     * The arguments are stored in the order given, so callers must keep name and text, and
     * taxGroup and vatRate, in their proper places.
     */
    public ReportItem(String name, String text, FiscalPrinter.VatRate taxGroup, Decimal vatRate, Decimal amount, FiscalPrinter.Discount counter) {
        this.name = name;
        this.text = text;
        this.taxGroup = taxGroup;
        this.vatRate = vatRate;
        this.amount = amount;
        this.counter = counter;
    }

    @Override
    public FiscalPrinter.Discount getCounter() {
        return counter;
    }

    @Override
    public Decimal getAmount() {
        return amount;
    }

    @Override
    public FiscalPrinter.VatRate getTaxGroup() {
        return taxGroup;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Decimal getVatRate() {
        return vatRate;
    }

    @Override
    public String getName() {
        return name;
    }
}
