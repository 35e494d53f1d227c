package fiscal;

/**
 * Operacja na nośniku danych
 */
public enum MediaOperation {
    /** Otwarcie nośnika */
    OPEN_MEDIA(3),
    /** Zamknięcie nośnika */
    CLOSE_MEDIA(4),
    /** Sprawdzenie danych */
    VERIFY_DATA(8),
    /** Wydruk stanu nośnika */
    PRINT_MEDIA_STATE(11),
    /** Wydruk historii nośnika */
    PRINT_MEDIA_HISTORY(12);

    /**
     * Device codes are not contiguous, so use getCode rather than ordinal.
     */
    private final int code;
    MediaOperation(int code) { this.code = code; }
    public int getCode() { return code; }
}
