package datetime;

/**
 * Checked exception for a date or time that is out of range or cannot be parsed.
 */
public class DateException extends Exception {

    public DateException() {
        super();
    }

    public DateException(String message) {
        super(message);
    }

    public DateException(String message, Throwable cause) {
        super(message, cause);
    }
}
