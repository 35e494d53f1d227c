/*
 * Checked exception for card payment failures that carries an ErrorType alongside the message and
 * optional cause. Constructors without a type leave it UNKNOWN, so the type is null only when a
 * caller passes null explicitly.
 */
package app.tlv;

public class CardPaymentException extends Exception {

    public enum ErrorType {
        UNKNOWN,
        COMMUNICATION_ERROR,
        COMMUNICATION_INITIALIZATION_ERROR,
        OPERATION_REJECTED,
        TERMINAL_ERROR
    }

    private ErrorType errorType = ErrorType.UNKNOWN;

    public CardPaymentException(String message) {
        super(message);
    }

    public CardPaymentException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public CardPaymentException(String message, Throwable throwable, ErrorType errorType) {
        super(message, throwable);
        this.errorType = errorType;
    }

    public CardPaymentException(String message, ErrorType errorType) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
