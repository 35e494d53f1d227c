package app.receipt3;

import decimal.Amounts;
import decimal.Decimal;

/**
 * Represents a discount applied to a receipt line item.
 * Stores the discount type, value, source, and a note.
 */
public class Discount {

    /** Source of discount for receipt lines */
    public enum DiscountSource {
        dsManual, dsFromCard, dsFromList, dsFromRAD, dsFromPCLoyalty, dsAdvance
    }

    /** Type of discount for receipt lines */
    public enum DiscountType {
        dtNone, dtItemValue, dtItemValuePermanent, dtItemPercent, dtItemPercentPermanent, dtReceiptValue, dtReceiptPercent
    }

    /**
     * Shared instance. Its applied flag is mutable, so setApplied on it affects every user.
     */
    public static final Discount DEFAULT = new Discount(DiscountType.dtNone, Amounts.ZERO, DiscountSource.dsManual, "");

    public final DiscountType type;
    public final Decimal value;
    public final DiscountSource source;
    public final String note;
    /**
     * The only mutable field. It is false until setApplied is called.
     */
    private boolean applied = false;

    public Discount(DiscountType itemPercent, Decimal value, DiscountSource fromList, String note) {
        // A null or zero value always forces dtNone, whatever type is passed in, so a zero-valued
        // Discount works as a "clear" marker.
        this.type = (value == null || value.isZero()) ? DiscountType.dtNone : itemPercent;
        this.value = value;
        this.source = fromList;
        this.note = note;
    }

    public boolean getApplied() {
        return applied;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }
}
