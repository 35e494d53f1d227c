/*
 * Lists item fields with numeric codes; fromCode returns the matching constant, or vt99_NotDefined
 * for unknown codes such as 4.
 */
package app.catalog;

public enum ItemField {
    vt01_Name(1),
    vt02_Code(2),
    vt03_Rate(3),
    vt99_NotDefined(99);

    private final int code;

    ItemField(int code) {

        this.code = code;
    }

    public static ItemField fromCode(int code) {
        for (ItemField t : values()) {
            if (t.code == code) return t;
        }

        return vt99_NotDefined;
    }

    public int getCode() {
        return code;
    }
}
