/*
 * Lists the numbered product fields, each with a fixed integer code; fromCode turns a stored code
 * back into its constant.
 */
package app.catalog;

public enum ProductField {
    vt0_Name(1),
    vt0_NameAbbrev(2),
    vt0_Barcode(3),
    vt0_Price1(4),
    vt0_Price2(5),
    vt0_Price3(6),
    vt0_Price4(7),
    vt0_Description1(8),
    vt0_Description2(9),
    vt0_Description3(10),
    vt0_Description4(11),
    vt0_Description5(12),    
    vt0_StockAmount(13),
    vt0_Pkwiu(14),
    
    vt9_NotDefined(99);

    private final int code;

    ProductField(int code) {
        this.code = code;
    }

    /**
     * Searches values() in order; an unmatched code such as 0 or 15 gives vt9_NotDefined, as does
     * that constant's own code 99.
     */
    public static ProductField fromCode(int code) {
        for (ProductField stat: values()) {
            if (stat.code == code) {
                return stat;
            }
        }
        return vt9_NotDefined;
    }

    public int getCode() {
        return code;
    }
}
