/*
 * Order kinds with integer codes 0 to 2, convertible both ways through fromCode and getCode.
 */
package app.rules;

/**
 * Rodzaje zamówień w restauracjach
 */
public enum OrderType {
    EMPTY (0),
    EAT_IN (1),
    TAKEAWAY (2);

    private final int code;

    OrderType(int code) {
        this.code = code;
    }

    /**
     * Any code other than 1 or 2, including 0, negatives and unknown values, maps to EMPTY.
     */
    public static OrderType fromCode(int i) {
        switch (i) {
            case 1:
                return EAT_IN;
            case 2:
                return TAKEAWAY;
            default:
                return EMPTY;
        }
    }

    public int getCode() {
        return code;
    }
}
