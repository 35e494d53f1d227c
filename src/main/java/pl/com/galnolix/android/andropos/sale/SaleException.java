package pl.com.galnolix.android.andropos.sale;

/**
 * A sale step that was refused (a bad code, a wrong check digit...): the sale screen shows its
 * message as a warning, or as a short notice when it only informs.
 */
public class SaleException extends RuntimeException {

    private final boolean information;

    public SaleException(String message) {
        super(message);
        this.information = false;
    }

    /** The message only informs (no warning). */
    public boolean isInformation() {
        return information;
    }
}
