/*
 * Checked exception for lock misuse. Its error kind picks the message: a mismatched token, a
 * resource that is already locked, or an operation on an unlocked resource.
 */
package app.remote;

public class TokenException extends Exception {
    enum TokenError {
        WRONG_TOKEN,
        RESOURCE_LOCKED,
        NONE_TOKEN
    }

    TokenError error = TokenError.WRONG_TOKEN;

    public TokenException(TokenError error) {
        this.error = error;
    }

    /**
     * Lets callers tell an unlocked resource apart from the other two cases without reading the
     * message.
     */
    public boolean isNoneToken() {
        return error == TokenError.NONE_TOKEN;
    }

    public String getMessage() {
        switch (error) {
            case WRONG_TOKEN:
                return "Błędny token. Zasób jest zajęty przez innego klienta.";
            case RESOURCE_LOCKED:
                return "Zasób jest już zajęty przez innego klienta. Nie można go przydzielić dla bieżącego.";
            case NONE_TOKEN:
                return "Zasób nie jest zablokowany. Nie można wykonać zadania";
            default:
                return "Nieznany typ błędu [" + error.toString() + "]";
        }
    }
}
