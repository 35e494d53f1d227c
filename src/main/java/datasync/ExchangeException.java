package datasync;

/**
 * Błąd wymiany danych z serwerem sklepu (odczyt, zapis albo import).
 */
public class ExchangeException extends Exception {

    public ExchangeException(String message) {
        super(message);
    }

    public ExchangeException(String message, Throwable cause) {
        super(message, cause);
    }
}
