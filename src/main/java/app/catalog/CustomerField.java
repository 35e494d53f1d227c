/*
 * Lists customer fields with fixed numeric codes; fromCode scans the constants and returns
 * vt99_NotDefined for any unmatched code, so fromCode(7) yields vt99_NotDefined rather than null.
 */
package app.catalog;

public enum CustomerField {
    vt01_Name(1),
    vt02_Street(2),
    vt03_City(3),
    vt04_Nip(4),
    vt05_PostalCode(5),
    vt06_DiscountRate(6),
    vt99_NotDefined(99);

    private final int code;

    CustomerField(int code) {

        this.code = code;
    }

    public static CustomerField fromCode(int code) {
        for (CustomerField t : values()) {
            if (t.code == code) return t;
        }

        return vt99_NotDefined;
    }

    public int getCode() {
        return code;
    }
}
