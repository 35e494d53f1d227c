package app.lifecycle;

/**
 * Checked, so callers of ManagedResource.openDrawer must catch or declare it.
 */
public class CashDrawerException extends Exception {
    public CashDrawerException(String message) {
        super(message);
    }

    public CashDrawerException(String message, Throwable cause) {
        super(message, cause);
    }
}
