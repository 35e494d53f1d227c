/*
 * Builds pieces of SQL text from enum arrays. Each column method turns an array of column values
 * into a comma-separated list of qualified columns, subqueries or sort terms, and
 * addActiveCondition appends an active-state WHERE condition with its bound parameter. The column
 * methods share one pattern: optionally put the table's id column first, append one fragment per
 * enum value in array order, then strip trailing commas and spaces. They read no shared state, so
 * they can be called in any order. Only addActiveCondition changes its arguments, updating the
 * caller's filter list, query text and parameter list together.
 */
package app.db;

import app.db.param.NamedValue;
import app.filter.CommonFilter;
import app.filter.Filter;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract and without fields; the helpers are protected, so subclasses and same-package code call
 * them.
 */
public abstract class ColumnQueryBuilder implements PosDatabase {

    /**
     * Adds an active-state filter only when the list holds no COMMON_ISACTIVE_IN filter yet, so a
     * filter the caller supplied takes precedence and the condition is not added twice.
     */
    protected void addActiveCondition(List<Filter> filters, StringBuilder query, List<NamedValue> paramValues, boolean filterIsActive, boolean filterIsNotActive){
        boolean hasIsActiveIn = false;
        for (Filter f : filters) {
            if (f.getField() == Filter.FilterField.COMMON_ISACTIVE_IN) {
                hasIsActiveIn = true;
                break;
            }
        }
        if (!hasIsActiveIn) {
            Filter isActiveInFilter = CommonFilter.ofActive(filterIsActive, filterIsNotActive);
            // The new filter also goes into filters, so a later call on the same list finds it and
            // adds nothing.
            filters.add(isActiveInFilter);
            // The WHERE text and its first parameter are added together, keeping the placeholders
            // in query matched with paramValues; all three arguments must be mutable, and
            // getParameters must return at least one element or the [0] access throws.
            query.append(isActiveInFilter.getWhereClause());
            paramValues.add(isActiveInFilter.getParameters()[0]);
        }
    }

    /**
     * Returns the comma-joined select list for the customer columns in array order. Example:
     * {cfName} with the id default and no collation gives "Customer.CustomerId,Customer.Name".
     * {cfAll, cfName} gives "Customer.*,Customer.Name". Duplicate entries are emitted twice. Enum
     * values without a case are skipped. An empty array without the default gives "", and a null
     * entry makes the switch throw NullPointerException.
     */
    protected String customerColumns(CustomerColumn[] columns, boolean isCustomerIdDefault, boolean isCollateLocalized) {
        StringBuilder query = new StringBuilder();
        boolean isIdSpecified = false;
        boolean isAllSpecified = false;
        if (isCustomerIdDefault) {
            for (CustomerColumn column : columns) {
                if (column == CustomerColumn.cfCustomerId) {
                    isIdSpecified = true;
                }
                if (column == CustomerColumn.cfAll) {
                    isAllSpecified = true;
                }
            }
            // The id goes first only if the array named neither the id nor all columns, so it is
            // not repeated and not placed beside Customer.*.
            if (!isIdSpecified && !isAllSpecified) {
                query.append("Customer.CustomerId,");
            }
        }
        for (CustomerColumn column : columns) {
            switch (column) {
                case cfName:
                    // isCollateLocalized affects only the two text name columns; id, Nip and
                    // IsActive never get a collation.
                    query.append(isCollateLocalized ? "Customer.Name COLLATE LOCALIZED," : "Customer.Name,");
                    break;
                case cfNameAbbrev:
                    query.append(isCollateLocalized ? "Customer.AbbrevName COLLATE LOCALIZED," : "Customer.AbbrevName,");
                    break;
                case cfNip:
                    query.append("Customer.Nip,");
                    break;
                case cfCustomerId:
                    query.append("Customer.CustomerId,");
                    break;
                case cfAll:
                    query.append("Customer.*,");
                    break;
                case cfIsActive:
                    query.append("Customer.IsActive,");
                    break;
            }
        }
        // Removes every trailing comma and space, so the last fragment's separator never reaches
        // the SQL; on an empty builder the loop does nothing and "" is returned.
        while (query.toString().endsWith(",") || query.toString().endsWith(" ")) {
            query.deleteCharAt(query.length() - 1);
        }
        return query.toString();
    }

    /**
     * Same scheme as customerColumns for the PointsRule table. RuleId goes first when
     * isRuleIdDefault is set and neither prRuleId nor prAll is present, and only Name takes the
     * collation. Example: {prType, prPriority} with the default gives
     * "PointsRule.RuleId,PointsRule.Type,PointsRule.Priority".
     */
    protected String pointsRuleColumns(PriceRuleColumn[] columns, boolean isRuleIdDefault, boolean isCollateLocalized) {
        StringBuilder query = new StringBuilder();
        boolean isIdSpecified = false;
        boolean isAllSpecified = false;
        if (isRuleIdDefault) {
            for (PriceRuleColumn column : columns) {
                if (column == PriceRuleColumn.prRuleId) {
                    isIdSpecified = true;
                }
                if (column == PriceRuleColumn.prAll) {
                    isAllSpecified = true;
                }
            }
            if (!isIdSpecified && !isAllSpecified) {
                query.append("PointsRule.RuleId,");
            }
        }
        for (PriceRuleColumn column : columns) {
            switch (column) {
                case prName:
                    query.append(isCollateLocalized ? "PointsRule.Name COLLATE LOCALIZED," : "PointsRule.Name,");
                    break;
                case prRuleId:
                    query.append("PointsRule.RuleId,");
                    break;
                case prAll:
                    query.append("PointsRule.*,");
                    break;
                case prType:
                    query.append("PointsRule.Type,");
                    break;
                case prDate1:
                    query.append("PointsRule.Date1,");
                    break;
                case prDate2:
                    query.append("PointsRule.Date2,");
                    break;
                case prIsActive:
                    query.append("PointsRule.IsActive,");
                    break;
                case prPriority:
                    query.append("PointsRule.Priority,");
                    break;
            }
        }
        while (query.toString().endsWith(",") || query.toString().endsWith(" ")) {
            query.deleteCharAt(query.length() - 1);
        }
        return query.toString();
    }

    /**
     * Same scheme for the Product table with ProductId as the default column, but fragments end in
     * either "," or ", " and some entries yield subqueries or sort terms. isBarcodeUseNaturalOrder
     * only affects ifOrderByDefaultBarcode. Example: {ifIndeks, ifName} with the id default and
     * collation gives "Product.ProductId,Product.Indeks, Product.Name COLLATE LOCALIZED".
     */
    protected String productColumns(PosDatabase.ProductColumn[] columns, boolean isProductIdDefault, boolean isCollateLocalized, boolean isBarcodeUseNaturalOrder) {
        StringBuilder query = new StringBuilder();
        boolean isIdSpecified = false;
        boolean isAllSpecified = false;
        if (isProductIdDefault) {
            for (PosDatabase.ProductColumn column2 : columns) {
                if (column2 == PosDatabase.ProductColumn.ifProductId) {
                    isIdSpecified = true;
                }
                if (column2 == PosDatabase.ProductColumn.ifAll) {
                    isAllSpecified = true;
                }
            }
            if (!isIdSpecified && !isAllSpecified) {
                query.append("Product.ProductId,");
            }
        }
        for (PosDatabase.ProductColumn column3 : columns) {
            switch (column3) {
                case ifIndeks:
                    query.append("Product.Indeks, ");
                    break;
                case ifPrice1:
                    query.append("Product.Price1,");
                    break;
                case ifPrice2:
                    query.append("Product.Price2,");
                    break;
                case ifPrice3:
                    query.append("Product.Price3,");
                    break;
                case ifPrice4:
                    query.append("Product.Price4,");
                    break;
                case ifPricePurchaseNetto:
                    query.append("Product.PricePurchaseNetto,");
                    break;
                case ifProductId:
                    query.append("Product.ProductId,");
                    break;
                case ifTangoBarcode:
                    // Scalar subquery returning CodeTango from the product's barcode row with
                    // IsDefault=1, under the alias Barcode_TangoBarcode; SQL yields NULL when no
                    // such row exists.
                    query.append("(SELECT CodeTango from barcode where Barcode.ProductId=Product.ProductId AND Barcode.IsDefault=1)").append(" AS Barcode_TangoBarcode, ");
                    break;
                case ifExternalId:
                    query.append("Product.ExternalId, ");
                    break;
                case ifProductType:
                    query.append("Product.ProductType, ");
                    break;
                case ifAbbrevName: {
                    query.append(isCollateLocalized ? "Product.AbbrevName COLLATE LOCALIZED," : "Product.AbbrevName,");
                }
                break;
                case ifName: {
                    query.append(isCollateLocalized ? "Product.Name COLLATE LOCALIZED," : "Product.Name,");
                }
                break;
                case ifGroupId:
                    query.append("Product.GroupId,");
                    break;
                case ifPackageId:
                    query.append("Product.PackageId,");
                    break;
                case ifDefaultBarcode:
                    // Like the Tango entry but reads Code; the alias Barcode_DefaultBarcode is the
                    // name the ifOrderBy entries and productSummaryColumns refer to.
                    query.append("(SELECT Code from barcode where Barcode.ProductId=Product.ProductId AND Barcode.IsDefault=1)").append(" AS Barcode_DefaultBarcode, ");
                    break;
                case ifUnitNameId:
                    query.append("Product.UnitNameId, ");
                    break;
                case ifAll:
                    query.append("Product.*,");
                    break;
                case ifVatRateId:
                    query.append("Product.VatRateId, ");
                    break;
                case ifIsActive:
                    query.append("Product.IsActive, ");
                    break;
                case ifFavorite:
                    query.append("Product.Favorite, ");
                    break;
                case ifImageLink:
                    query.append("Product.ImageLink, ");
                    break;
                case ifPrecission:
                    query.append("Product.Precission, ");
                    break;
                case ifSoldAmount:
                    query.append("Product.SoldAmount, ");
                    break;
                case ifSoldValue:
                    query.append("Product.SoldValue, ");
                    break;
                case isStockAmount:
                    query.append("Product.StockAmount, ");
                    break;
                case ifHideOnPos:
                    query.append("Product.HideOnPos, ");
                    break;
                // Sort keys on the default barcode: its numeric value first, then the text itself
                case ifOrderByDefaultBarcode:
                    // These entries emit ORDER BY terms rather than select columns and name the
                    // Barcode_DefaultBarcode alias, so the surrounding query must define it. With
                    // the flag set the numeric part sorts descending, otherwise ascending. The Asc
                    // and Desc variants below fix the direction whatever the flag is. Ties on the
                    // cast value fall back to the raw text in ascending order.
                    if (isBarcodeUseNaturalOrder) {
                        query.append("CAST(Barcode_DefaultBarcode AS int) DESC, Barcode_DefaultBarcode, ");
                    } else {
                        query.append("CAST(Barcode_DefaultBarcode AS int) ASC, Barcode_DefaultBarcode, ");
                    }
                    break;
                case ifOrderByDefaultBarcodeAsc:
                    query.append("CAST(Barcode_DefaultBarcode AS int) ASC, Barcode_DefaultBarcode, ");
                    break;
                case ifOrderByDefaultBarcodeDesc:
                    query.append("CAST(Barcode_DefaultBarcode AS int) DESC, Barcode_DefaultBarcode, ");
                    break;
                case ifKitchenPrinterNumber:
                    query.append("Product.KitchenPrinterNumber, ");
                    break;
                case ifPriceModifyLevel:
                    query.append("Product.PriceModifyLevel, ");
                    break;
                case ifPkwiu:
                    query.append("Product.Pkwiu, ");
                    break;
                case ifKodSklepu:
                    // Subquery taking the Description of the product's ProductDescription row with
                    // DescType 34, aliased KodSklepu.
                    query.append("(SELECT Description FROM ProductDescription where ProductDescription.ProductId=Product.ProductId AND DescType = 34)").append(" AS KodSklepu, ");
                    break;
            }
        }
        // Same trailing trim as the other builders, needed here for the ", " endings: for
        // "Product.Indeks, " it removes the space first, then the comma.
        while (true) {
            String query2 = query.toString();
            if (!query2.endsWith(",") && !query.toString().endsWith(" ")) {
                break;
            }
            query.deleteCharAt(query.length() - 1);
        }
        return query.toString();
    }

    /**
     * Builds a list for a query that supplies its own names: Name uses the alias p, the rest are
     * unqualified. The calling query must provide p and the Quantity, TotalBrutto and
     * Barcode_DefaultBarcode columns. There is no id default or collation flag; Name always gets
     * COLLATE LOCALIZED, and any other enum value is skipped. Example: {ifQuantity, ifName} gives
     * "Quantity, p.Name COLLATE LOCALIZED".
     */
    protected String productSummaryColumns(PosDatabase.ProductColumn[] columns){
        StringBuilder query = new StringBuilder();
        for (PosDatabase.ProductColumn column : columns) {
            switch (column) {
                case ifDefaultBarcode:
                    query.append("Barcode_DefaultBarcode, ");
                    break;
                case ifName:
                    query.append("p.Name COLLATE LOCALIZED,");
                    break;
                case ifQuantity:
                    query.append("Quantity, ");
                    break;
                case isStockAmount:
                    query.append("p.StockAmount, ");
                    break;
                case ifTotalBrutto:
                    query.append("TotalBrutto, ");
            }
        }
        while (query.toString().endsWith(",") || query.toString().endsWith(" ")) {
            query.deleteCharAt(query.length() - 1);
        }
        return query.toString();
    }

}
