/*
 * Lists product type codes, each with its name resource and whether the product is weighed.
 * fromCode maps a stored code to a constant; an unknown code maps to v99_Other and is recorded in
 * the mutable current field, so getEffectiveCode and toString can report it. Because the enum
 * constant is a single shared instance, the last unknown code looked up overwrites the earlier one
 * for all callers.
 */
package app.catalog;

import app.resources.ResourceIds2;

public enum ProductType {

	v00_ARTICLE(0, ResourceIds2.productTypeArticle, true),
	v01_PACKAGE(1, ResourceIds2.productTypePackage, false),
	v02_SERVICE(2, ResourceIds2.productTypeService, false),
	v03_PREPAID(3, ResourceIds2.productTypePrepaid, false),
	v04_FUEL(4, ResourceIds2.productTypeFuel, true),
	v05_VIGNETTE(5, ResourceIds2.productTypeVignette, false),
	v06_MELVILIX(6, ResourceIds2.productTypeMelvilix, false),
	v07_RECIPE(7, ResourceIds2.productTypeRecipe, false),
	v08_PACKAGE_DISP(8, ResourceIds2.productTypePackageDisp, false),
	v09_PACKAGE_DISP_FEE(9, ResourceIds2.productTypePackageDispFee, false),
	v10_PACKAGE_DRS(10, ResourceIds2.productTypePackageDrs, false),
	v99_Other(99, ResourceIds2.productTypeOther, false);

	/**
	 * Mutable, and changed only for v99_Other by fromCode; for every other constant it equals
	 * code.
	 */
	private int current;
	private final int code;
	private final int resId; // resource id of name
    private final boolean weighed;

    ProductType(int code, int resId, boolean weighed) {
        this.code = code;
        this.current = code;
        this.resId = resId;
        this.weighed = weighed;
    }

    public static ProductType fromCode (int code) {
        for (ProductType i : ProductType.values()) {
            if (i.code == code)
                return i;
        }
        // For example, fromCode(42) returns v99_Other and sets current to 42, until a later
        // unknown code such as 50 replaces it. fromCode(99) matches directly and leaves current
        // unchanged.
        ProductType.v99_Other.current = code;
        return ProductType.v99_Other;
    }

    public boolean isWeighed() {
        return this.weighed;
    }
    
    public int getNameRes() {
        return resId;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only v99_Other reports current; every other constant reports its fixed code.
     */
    public int getEffectiveCode() {
        return this.code == 99 ? current : code;
    }

    /**
     * Only PACKAGE and PACKAGE_DRS count; the two PACKAGE_DISP types return false.
     */
    public boolean isPackage() {
        switch (this) {
            case v01_PACKAGE:
            case v10_PACKAGE_DRS:
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return code == 99 ? super.toString() + " (EProductType=" + current + ")" : super.toString();
    }

}
