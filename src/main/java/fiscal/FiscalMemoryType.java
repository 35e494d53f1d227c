package fiscal;

/**
 * Typ pamięci fiskalnej
 */
public enum FiscalMemoryType {
    /** Rekordy w: Kopia elektroniczna */
    ELECTRONIC_COPY(0),
    /** Rekordy w: Pamięć podręczna */
    CACHE_MEMORY(1);

    /**
     * Numeric code sent to the device for this memory type.
     */
    private final int code;
    FiscalMemoryType(int code) { this.code = code; }
    public int getCode() { return code; }
}
