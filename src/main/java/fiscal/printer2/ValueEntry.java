package fiscal.printer2;

import decimal.Decimal;

/**
 * One tax group's amount together with its base.
 */
public interface ValueEntry {
    FiscalPrinter.VatRate getVat();

    Decimal getValue();

    Decimal getBase();
}
