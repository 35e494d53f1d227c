package app.solsatra;

/**
 * Checked failure wrapping either a message or an underlying cause.
 */
public class ProcessingException extends Exception {
    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(Throwable ex) {
        super(ex);
    }
}
