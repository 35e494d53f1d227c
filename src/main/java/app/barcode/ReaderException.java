/*
 * Checked exception used by readers to report connect and disconnect failures, with an optional
 * cause.
 */
package app.barcode;

public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }

    public ReaderException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
