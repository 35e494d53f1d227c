/*
 * Checked exception that carries a display failure's message together with its underlying cause.
 */
package app.display;

public class DisplayException extends Exception {
    public DisplayException(String msg, Throwable cause) {
        super(msg, cause);

    }
}
