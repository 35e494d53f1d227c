/*
 * A payment entry from a ReportSource: a VAT rate with getValue and getBrutto amounts.
 */
package fiscal.printer2;

import decimal.Decimal;

public interface ValueEntry {
    FiscalPrinter.VatRate getRate();

    Decimal getValue();

    Decimal getBrutto();
}
