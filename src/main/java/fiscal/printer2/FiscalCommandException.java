package fiscal.printer2;

/**
 * Failure of one shared-printer request: a missing function code or parameters, or a function
 * the handler does not support. The message is meant for the requesting client.
 */
public class FiscalCommandException extends Exception {

    public FiscalCommandException(String message) {
        super(message);
    }

    public FiscalCommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
