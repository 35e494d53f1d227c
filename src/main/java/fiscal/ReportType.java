package fiscal;

/**
 * Typ raportu
 */
public enum ReportType {
    /** Paragony na nośniku */
    RECEIPTS(1),
    /** Raporty dobowe na nośniku */
    DAILY_REPORTS(2),
    /** Wydruki niefiskalne na nośniku */
    NON_FISCAL_PRINTS(3),
    /** Faktury */
    INVOICE(13),
    /** Wszystkie raporty na nośniku, bez podziału na typy */
    ALL(99);

    /**
     * Codes are not contiguous, so getCode must be used, not ordinal; ALL is 99.
     */
    private final int code;
    ReportType(int code) { this.code = code; }
    public int getCode() { return code; }
}
