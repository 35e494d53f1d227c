package pl.com.galnolix.android.data.model;

import app.catalog.CodedException;

/**
 * Input that an edit dialog rejects; the message is shown to the user, the code (when given)
 * names the field.
 */
public class ValidationException extends CodedException {

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, int errorCode) {
        super(message, errorCode);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
