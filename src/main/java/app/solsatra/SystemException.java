/*
 * Unchecked exception that carries both a message and a cause.
 */
package app.solsatra;

public class SystemException extends RuntimeException {
    public SystemException(String message, Throwable e) {
        super(message, e);
    }
}
