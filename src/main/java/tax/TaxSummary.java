package tax;

import decimal.Decimal;
import rows.RowView;

/**
 * Kwoty dokumentu zsumowane dla jednej stawki podatkowej.
 */
public interface TaxSummary {

    RowView getVatRate();

    Decimal getVat();

    Decimal getBrutto();

    Decimal getNetto();
}
