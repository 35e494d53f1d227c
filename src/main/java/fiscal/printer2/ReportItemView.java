/*
 * A read-only view of one report line. ReportItem implements it, and ReportSource lists hold it.
 */
package fiscal.printer2;

import decimal.Decimal;

public interface ReportItemView {
    FiscalPrinter.Discount getCounter();

    Decimal getAmount();

    FiscalPrinter.VatRate getTaxGroup();

    String getText();

    Decimal getVatRate();

    String getName();
}
