package garbelio;

/**
 * A payment ordered from the SoftPOS service.
 */
public final class ElbeVikTransaction {
    /** What the payment does: a sale, or a refund of an earlier transaction. */
    public enum Kind {
        Sale, Refund
    }

    private ElbeVikTransaction() {
    }
}
