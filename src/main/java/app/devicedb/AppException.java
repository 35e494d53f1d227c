/*
 * Checked exception carrying a message and, optionally, its underlying cause.
 */
package app.devicedb;

public class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
