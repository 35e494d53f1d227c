/*
 * Turns one product search criterion into a SQL fragment plus the named parameters that fragment
 * refers to. A static factory picks the FilterField and stores a payload whose type depends on it:
 * a String, a two-element String array, a boxed Integer, an int array or an EnumSet of
 * ProductType. getWhereClause and getParameters both switch on the same field and cast the payload
 * back to the type that field's factory stored. Placeholders such as :Barcode in the clause match
 * the names that getParameters creates. Lists (type codes, unit ids, flag values) are written into
 * the clause text rather than bound as parameters.
 */
package app.filter;

import app.catalog.ProductType;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import decimal.Amounts;
import fiscal.text.StringUtils;
import java.util.EnumSet;

public class ProductFilter implements Filter {

    private final FilterField type;
    /**
     * Payload shared by both switches; a cast there fails if a field is paired with a payload type
     * other than the one its factory uses.
     */
    private final Object value;

    private ProductFilter(FilterField type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static Filter ofBarcode(String barcode) {
        return new ProductFilter(FilterField.PRODUCT_BARCODE, barcode);
    }

    public static Filter ofBarcodeBetween(String from, String to) {
        // Index 0 is the lower bound and index 1 the upper bound; getParameters reads them in that
        // order.
        return new ProductFilter(FilterField.PRODUCT_BARCODE_BETWEEN, new String[]{from, to});
    }

    public static ProductFilter ofBarcodeLike(String barcode) {
        // The text is bound unchanged for LIKE, so the caller supplies any wildcard characters.
        return new ProductFilter(FilterField.PRODUCT_BARCODE_LIKE, barcode);
    }

    public static Filter ofExternalId(String externalId) {
        return new ProductFilter(FilterField.PRODUCT_EXTERNAL_ID, externalId);
    }

    public static ProductFilter ofGroupId(int id) {
        // The int is boxed to Integer, which getParameters unboxes through a cast for the GroupId
        // parameter.
        return new ProductFilter(FilterField.PRODUCT_GROUP_ID, id);
    }

    public static Filter ofId(int id) {
        return new ProductFilter(FilterField.PRODUCT_ID, id);
    }

    /**
     * Builds the flag list for IsActive: both true gives "0,1", only active gives "1". With both
     * false the value is empty and the clause becomes IN() with nothing listed.
     */
    public static ProductFilter ofActiveIn(boolean active, boolean notActive) {

        StringBuilder s = new StringBuilder();

        if (notActive) {
            s.append("0,");
        }
        if (active) {
            s.append("1,");
        }

        if (s.toString().endsWith(",")) {
            s.deleteCharAt(s.length() - 1);
        }

        return new ProductFilter(FilterField.PRODUCT_ISACTIVE_IN, s.toString());
    }

    /**
     * Same list building as ofActiveIn, applied to the IsExisable column.
     */
    public static ProductFilter ofExisable(boolean existing, boolean notExisting) {

        StringBuilder s = new StringBuilder();

        if (notExisting) {
            s.append("0,");
        }

        if (existing) {
            s.append("1,");
        }

        if (s.toString().endsWith(",")) {
            s.deleteCharAt(s.length() - 1);
        }

        return new ProductFilter(FilterField.PRODUCT_IS_EXISABLE, s.toString());
    }

    public static Filter ofFavorite() {
        // The empty value is never read; the Favorite clause is fixed text.
        return new ProductFilter(FilterField.PRODUCT_IS_FAVORITE, "");
    }

    public static ProductFilter ofNameEquals(String name) {
        return new ProductFilter(FilterField.PRODUCT_NAME_EQUALS, name);
    }

    public static ProductFilter ofNameLike(String name) {
        return new ProductFilter(FilterField.PRODUCT_NAME_LIKE, name);
    }

    public static Filter ofPackageId(String packageId) {
        return new ProductFilter(FilterField.PRODUCT_PACKAGE_ID, packageId);
    }

    public static ProductFilter ofUnitNameIdIn(int... ids) {
        // The ids are kept as an array and joined with commas only when getWhereClause runs.
        return new ProductFilter(FilterField.PRODUCT_UNITNAMEID_IN, ids);
    }

    public static ProductFilter ofTypeIn(EnumSet<ProductType> types) {
        // The set is kept as passed and read only when getWhereClause runs, which turns each
        // member into its effective code.
        return new ProductFilter(FilterField.PRODUCT_TYPE_IN, types);
    }

    public static ProductFilter ofTypeNotIn(EnumSet<ProductType> types) {
        return new ProductFilter(FilterField.PRODUCT_TYPE_NOT_IN, types);
    }

    @Override
    public NamedValue[] getParameters() {

        // Returns the parameters the matching clause expects, by the same names as its
        // placeholders. Fields whose values sit inside the clause text return one parameter
        // holding an empty string. For a field not handled here the result is null rather than an
        // empty array.
        switch (type) {
            case PRODUCT_ID: {
                return new NamedValue[]{
                    ValueFactory.createIntegerValue("ProductId", (Integer) value)
                };
            }
            case PRODUCT_GROUP_ID: {
                return new NamedValue[]{
                    ValueFactory.createIntegerValue(
                    "GroupId", (Integer) value)};
            }
            case PRODUCT_GROUPID_IN: {
                return new NamedValue[]{
                    ValueFactory.createString(
                    "GroupIdIn", "")};
            }
            case PRODUCT_BARCODE: {
                return new NamedValue[]{
                    ValueFactory.createString(
                    "Barcode", (String) value)};
            }
            case PRODUCT_BARCODE_LIKE: {
                return new NamedValue[]{
                    ValueFactory.createString(
                    "BarcodeLike", (String) value)};
            }
            // Both bounds go through StringUtils.toLong with a default of 0, so a bound that is not
            // numeric compares as 0. The clause casts the default barcode to int, so this is a
            // numeric range, not a text range.
            case PRODUCT_BARCODE_BETWEEN: {
                return new NamedValue[]{
                    ValueFactory.createNumber("StartBarcode", Amounts.fromLong(StringUtils.toLong(((String[]) value)[0], 0))),
                    ValueFactory.createNumber("EndBarcode", Amounts.fromLong(StringUtils.toLong(((String[]) value)[1], 0)))};
            }
            case PRODUCT_NAME_LIKE: {
                return new NamedValue[]{
                    ValueFactory.createString(
                    "Name", (String) value)};
            }
            case PRODUCT_NAME_EQUALS: {
                return new NamedValue[]{
                            ValueFactory.createString(
                                    "NameEquals", (String) value)};
            }
            case PRODUCT_TYPE_IN: {
                return new NamedValue[]{
                            ValueFactory.createString("ProductTypeIn", "")};
            }
            case PRODUCT_TYPE_NOT_IN: {
                return new NamedValue[]{
                            ValueFactory.createString("ProductTypeNotIn", "")};
            }
            case PRODUCT_UNITNAMEID_IN: {
                return new NamedValue[]{
                            ValueFactory.createString("ProductUnitNameIdIn", "")};
            }
            case PRODUCT_ISACTIVE_IN: {
                return new NamedValue[]{
                            ValueFactory.createString("IsActiveIn", "")};
            }
            case PRODUCT_IS_FAVORITE: {
                return new NamedValue[]{
                            ValueFactory.createString("Favorite", "")};
            }
            case PRODUCT_ISHIDDENONPANELS: {
                return new NamedValue[]{
                            ValueFactory.createString("HiddenOnPanels", "")};
            }
            case PRODUCT_ISHIDDENONBILLER: {
                return new NamedValue[]{
                            ValueFactory.createString("HiddenOnBiller", "")};
            }
            case PRODUCT_ISHIDEONPOS: {
                return new NamedValue[] {ValueFactory.createString("HideOnPos", "")};
            }
            case PRODUCT_EXTERNAL_ID: {
                return new NamedValue[]{
                            ValueFactory.createString("ExternalId", (String) value)};
            }
            case PRODUCT_IS_EXISABLE: {
                return new NamedValue[]{
                            ValueFactory.createString("IsExisableIn", "")};
            }
            case PRODUCT_PACKAGE_ID: {
                return new NamedValue[]{
                        ValueFactory.createString("PackageId", (String) value)};
            }
            case PRODUCT_STOCKAMOUNT_POLARITY: {
                return new NamedValue[]{ValueFactory.createString("StockAmount", "")};
            }
            default:
                return null;
        }
    }

    @Override
    public FilterField getField() {
        return type;
    }

    @Override
    public String getWhereClause() {
        
        // Every fragment begins with " AND ", so several filters can be appended in turn after a
        // base WHERE condition.
        switch (type) {
            case PRODUCT_ID: {
                return " AND ProductId=:ProductId";
            }
            case PRODUCT_GROUP_ID: {
                return " AND GroupId=:GroupId";
            }
            case PRODUCT_GROUPID_IN: {
                return " AND GroupId IN(" + StringUtils.join(",", (int[]) value) + ")";
            }
            case PRODUCT_BARCODE: {
                // Matching goes through a subquery on the Barcode table, so a product with several
                // codes matches when any one of them equals the value.
                return " AND ProductId IN (SELECT ProductId FROM Barcode WHERE Code = :Barcode)";
            }
            case PRODUCT_BARCODE_LIKE: {
                return " AND ProductId IN (SELECT ProductId FROM Barcode WHERE Code LIKE :BarcodeLike)";
            }
            case PRODUCT_BARCODE_BETWEEN: {
                // bound through the StartBarcode / EndBarcode parameters
                return " AND CAST(Barcode_DefaultBarcode AS int) BETWEEN "
                        + ":StartBarcode"
                        + " AND " + ":EndBarcode";
            }
            case PRODUCT_NAME_LIKE: {
                return " AND Name LIKE :Name";
            }
            case PRODUCT_NAME_EQUALS: {
                return " AND Name = :NameEquals";
            }
            case PRODUCT_TYPE_IN: {
                // Each member's effective code is followed by a comma and the last comma is
                // dropped; two types with codes 1 and 4 give "1,4". An empty set leaves the list
                // empty.
                StringBuilder s = new StringBuilder();
                for (ProductType pt : (EnumSet<ProductType>) value) {
                    s.append(pt.getEffectiveCode());
                    s.append(',');
                }
                if (s.toString().endsWith(",")) {
                    s.deleteCharAt(s.length() - 1);
                }
                return " AND ProductType IN(" + s.toString() + ")";
            }
            case PRODUCT_TYPE_NOT_IN: {
                // Same list building as the IN case, with the result negated.
                StringBuilder s = new StringBuilder();
                for (ProductType pt : (EnumSet<ProductType>) value) {
                    s.append(pt.getEffectiveCode());
                    s.append(',');
                }
                if (s.toString().endsWith(",")) {
                    s.deleteCharAt(s.length() - 1);
                }
                return " AND ProductType NOT IN(" + s.toString() + ")";
            }
            case PRODUCT_UNITNAMEID_IN: {
                return " AND UnitNameId IN("
                            + StringUtils.join(",", (int[]) value) + ")";
            }
            case PRODUCT_ISACTIVE_IN: {
                // The value is the "0,1"-style list made in ofActiveIn and is placed into the SQL
                // unquoted.
                return " AND Product.IsActive IN("
                            + (String) value + ")";
            }
            case PRODUCT_IS_FAVORITE: {
                // Any nonzero Favorite value counts as a favorite.
                return " AND Product.Favorite <> 0";
            }
            case PRODUCT_ISHIDDENONPANELS: {
                // Removes products whose group has HiddenOnPanels set to 1. Products with no
                // matching group row still pass.
                return " AND NOT EXISTS(SELECT * FROM ProductGroup WHERE HiddenOnPanels = 1 AND GroupId = Product"
                            + ".GroupId)";
            }
            case PRODUCT_ISHIDDENONBILLER: {
                // Same exclusion as the panels case, using the group's HiddenOnBiller flag.
                return " AND NOT EXISTS(SELECT * FROM ProductGroup WHERE HiddenOnBiller = 1 AND GroupId = Product"
                            + ".GroupId)";
            }
            case PRODUCT_ISHIDEONPOS: {
                return " AND Product.HideOnPos = 0";
            }
            case PRODUCT_EXTERNAL_ID: {
                return " AND Product.ExternalId=:ExternalId";
            }
            case PRODUCT_IS_EXISABLE: {
                // Takes the "0,1"-style list from ofExisable, as the IsActive case does.
                return " AND Product.IsExisable IN("
                            + (String) value + ")";
            }
            case PRODUCT_PACKAGE_ID: {
                return " AND Product.PackageId=:PackageId";
            }
            case PRODUCT_STOCKAMOUNT_POLARITY: {
                // The sign of the Integer payload chooses the operator: 5 gives "> 0", 0 gives "=
                // 0" and -3 gives "< 0".
                return " AND Product.StockAmount " + (((Integer) value) > 0 ? "> 0" : ((Integer) value == 0) ? "= 0" : "< 0");
            }
            default:
                // A field with no case here adds no restriction.
                return "";
        }
    }

    @Override
    public Object getValue() {
        // The raw payload, whose type depends on the field as described for the value field.
        return value;
    }
}
