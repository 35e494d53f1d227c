/*
 * Checked exception that tags a failure with one of three kinds; the message is kept in its own
 * field and returned by both getMessage and getLocalizedMessage.
 */
package fiscal.protocol;

public class FiscalException extends Exception {
    public enum ErrorKind {
        COMMUNICATION,
        PROTOCOL,
        INTERNAL
    }

    private String message;
    private ErrorKind type;

    public FiscalException(ErrorKind type, String message, Throwable original) {
        super(message, original);
        this.message = message;
        this.type = type;
    }

    public ErrorKind getType() {
        return this.type;
    }

    @Override
    public String getLocalizedMessage() {
        return message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
