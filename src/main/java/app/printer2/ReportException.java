/*
 * Checked exception that ReceiptFields throws when a required currency is missing; a cause can be
 * attached.
 */
package app.printer2;

public class ReportException extends Exception {
    public ReportException(String message) {
        super(message);
    }

    public ReportException(String message, Throwable cause) {
        super(message, cause);
    }
}
