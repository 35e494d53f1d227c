package fiscal;

/**
 * Medium pamięci masowej
 */
public enum StorageLocation {
    /** Pamięć wewnętrzna */
    INTERNAL(1),
    /** Zewnętrzne urządzenie pamięci masowej */
    EXTERNAL(2);

    /**
     * Numeric code sent to the device for this medium.
     */
    private final int code;
    StorageLocation(int code) { this.code = code; }
    public int getCode() { return code; }
}
