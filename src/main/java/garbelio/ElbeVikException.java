package garbelio;

/**
 * A SoftPOS payment failed: the service refused it, the callback could not be read or the
 * payment was rejected; the message is shown to the cashier.
 */
public class ElbeVikException extends Exception {
    public ElbeVikException(String message) {
        super(message);
    }

    public ElbeVikException(String message, Throwable cause) {
        super(message, cause);
    }
}
