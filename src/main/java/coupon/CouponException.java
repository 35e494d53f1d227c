/*
 * Checked exception for coupon operations. Its recoverable flag is fixed at construction and lets
 * callers tell recoverable failures from final ones.
 */
package coupon;

/**
 * Wyjątek używany do celów zależnych od systemu kuponów.
 */

public class CouponException extends Exception {
    private final boolean recoverable;

    public CouponException(String message, Throwable cause, boolean recoverable) {
        super(message, cause);
        this.recoverable = recoverable;
    }

    public CouponException(String message, boolean recoverable) {
        super(message);
        this.recoverable = recoverable;
    }

    public boolean isRecoverable() {
        return recoverable;
    }
}
