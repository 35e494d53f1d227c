package fiscal;

/**
 * Błąd komunikacji lub przetwarzania danych modułu fiskalnego
 */
public class FiscalException extends Exception {

    /**
     * @param message Komunikat błędu
     */
    public FiscalException(String message) {
        super(message);
    }

    /**
     * @param message Komunikat błędu
     * @param cause Przyczyna
     */
    public FiscalException(String message, Throwable cause) {
        super(message, cause);
    }
}
