package obtaria;

/**
 * A PC-Paragon service call that failed (no connection, or an answer that can't be read).
 */
public class ObtaRiaException extends Exception {

    public ObtaRiaException(String message) {
        super(message);
    }

    public ObtaRiaException(String message, Throwable cause) {
        super(message, cause);
    }
}
