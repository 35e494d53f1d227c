package fiscal;

/**
 * Selektor danych
 */
public enum DataSelector {
    /** Data */
    DATE(1),
    /** Numer */
    NUMBER(2),
    /** Ostatni wydruk */
    LAST_PRINT(3),
    /** Plik */
    FILE(5),
    /** Wszystkie dane */
    ALL(99);

    /**
     * Codes skip 4, so ordinal does not match getCode.
     */
    private final int code;
    DataSelector(int code) { this.code = code; }
    public int getCode() { return code; }
}
