package rows;

import decimal.Decimal;

/**
 * A VAT rate as a receipt line, a journal and a fiscal printer see it.
 */
public interface RowView {

    /** The "zw" rate, matched by this flag rather than by its value. */
    boolean isZeroRate();

    String getExternalId();

    boolean isLoaded();

    /** The rate in percent (23 for 23%). */
    Decimal getValue();

    boolean isReadOnly();

    /** The rate as a fraction (0.23 for 23%). */
    Decimal getGrossValue();

    boolean isExempt();

    /** The label printed for the rate ("23,00", "zw"). */
    String getName();

    // Names some callers use for the members above.

    default Decimal getRate() {
        return getValue();
    }

    default boolean isIncluded() {
        return isZeroRate();
    }
}
