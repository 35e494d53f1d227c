package app.journal;

/**
* Wyjątek związany z przetwarzaniem zdarzeń paragonu
*/
public class ReceiptException extends Exception {

    /**
     * Thrown when a dispatcher cannot be set up, such as a bad address or a port that fails to
     * open.
     */
    public ReceiptException(String message) {
        super(message);
    }

    public ReceiptException(String message, Throwable cause) {
        super(message, cause);
    }
}
