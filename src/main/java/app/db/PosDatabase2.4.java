package app.db;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;

import app.catalog.Customer;
import app.catalog.CustomerDescription;
import app.catalog.MelviLixElement;
import app.catalog.Operator;
import app.catalog.PointsRule;
import app.catalog.Product;
import app.customer.CustomerException;
import app.db.PosDatabase.CustomerColumn;
import app.db.PosDatabase.PriceRuleColumn;
import app.db.PosDatabase.ProductColumn;
import app.db.exec.CursorRowReader;
import app.db.exec.SqlException;
import app.db.exec.SqlHelper;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Cursor2;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.filter.Filter;
import app.filter.ProductFilter;
import app.receipt.FiscalReport;
import app.receipt.Receipt;
import app.receipt.ReceiptCoupon;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import io.printer.connection.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

// Local database access: runs prepared queries that load customers, operators,
// points rules, products, gastro set elements, fiscal report VAT rows,
// profile settings and receipt coupons.
public class PosDatabase2 extends ColumnQueryBuilder {
    // <editor-fold defaultstate="collapsed" desc="Pola klasy">

    private static final PosDatabase.DocumentType[] RECEIPT_DOC_TYPES = {
            PosDatabase.DocumentType.dtReceipt, PosDatabase.DocumentType.dtReturnToReceipt,
            PosDatabase.DocumentType.dtInvoice, PosDatabase.DocumentType.dtInvoiceCorrection};

    private final Object lock = new Object();
    private final AppLogger logger;
    /**
     * uchwyt do bazy danych
     */
    protected final SQLiteDatabase database;

    // </editor-fold>

    private List<CustomerDescription> loadCustomerDescriptions(int customerId) throws SqlException {
        List<CustomerDescription> descriptions = new ArrayList<>();
        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("CustomerId", customerId));
            String sql = new StringBuilder()
                    .append("SELECT * FROM CustomerDescription ")
                    .append("WHERE CustomerId=:CustomerId ")
                    .append("ORDER BY Ordinal")
                    .toString();

            // Rows come back in Ordinal order, which is kept in the returned list.
            cursor = SqlHelper.query(database, sql, params, CustomerDescription.fieldTypes());
            while (cursor.next()) {
                Struct struct = cursor.current();
                CustomerDescription description = new CustomerDescription(struct);
                descriptions.add(description);
            }
        } catch (UdrException e) {
            // Row decoding errors are rethrown as SqlException so callers handle a single
            // exception type.
            throw new SqlException(e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return descriptions;
    }

    /**
     * Builds and runs a customer list query from the given columns, sort column and filters.
     * Parameters are collected in the same order as the filter clauses.
     */
    private CursorRowReader queryCustomers2(CustomerColumn[] cols, CustomerColumn sortColumn, boolean descending, Filter... filters) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            ArrayList<NamedValue> params = new ArrayList<NamedValue>();

            StringBuilder stringBuilder = new StringBuilder();
            for (Filter filter : filters) {
                stringBuilder.append(filter.getWhereClause());
                NamedValue[] p = filter.getParameters();
                for (NamedValue param : p)
                    params.add(param);
            }
            ArrayList<Filter> filterArrayList = new ArrayList<>();
            for (Filter filter : filters)
                filterArrayList.add(filter);

            // The active-only condition is always added on top of the caller's filters; the flags
            // passed here fix it to active records with the second option off.
            addActiveCondition(filterArrayList, stringBuilder, params, true, false);

            String customerColumns = customerColumns(cols, true, false);
            // The sort column is passed through the same builder with different flags than the
            // select list, so its SQL form comes from the builder and is not repeated here.
            String sortColumns = customerColumns(new CustomerColumn[]{sortColumn}, false, true);
            // "WHERE 1=1" lets each filter clause and the active condition be appended as-is. This
            // only works if every appended fragment starts with its own conjunction; an empty
            // filter list leaves just the true condition.
            String sql = String.format("SELECT Customer.CustomerId AS _id, %s FROM Customer WHERE 1=1%s ORDER BY %s %s",
                    customerColumns, stringBuilder.toString(), sortColumns, descending ? "DESC" : "ASC");

            cursor = SqlHelper.query(database, sql, params, Customer.getFieldTypes());

            // The cursor is returned open and the caller must close it; it is closed here only
            // when building or running the query fails.
            if (cursor instanceof CursorRowReader)
                return (CursorRowReader) cursor;
            else
                throw new Exception("Błąd programisty: błędny iterator");
        } catch (Exception e) {
            // Any failure, including the wrong cursor type, closes the cursor before the error is
            // rethrown, so no partly built cursor is left open.
            if (cursor != null)
                cursor.close();

            throw new DatabaseException("Błąd podczas odczytu listy kontrahentów z bazy.", e);
        }
    }

    /**
     * Finds the card type for a card code within one customer account. Customer, account and card
     * must all be active and the card must be within its validity window right now.
     */
    private Integer findCustomerCardType(String customerCard, Integer customerAccountId) throws CustomerException, DatabaseException {
        Cursor2 cursor = null;

        try {
            List<Integer> list = new ArrayList<>();
            CalendarDate now = DateUtils.now();
            ArrayList<NamedValue> params = ValueFactory.newList();
            params.add(ValueFactory.createString("cardCode", customerCard));
            params.add(ValueFactory.createIntValue("cardactive", 1));
            params.add(ValueFactory.createIntValue("customerActive", 1));
            params.add(ValueFactory.createIntValue("customerAccountActive", 1));
            params.add(ValueFactory.createTimestamp("invalidated", now));
            params.add(ValueFactory.createIntegerValue("customerAccountId", customerAccountId));
            params.add(ValueFactory.createTimestamp("validFrom", now));
            // ValidUntil is compared against the start of today, so a card whose ValidUntil is
            // today stays valid for the rest of the day, while ValidFrom and Invalidated use the
            // exact current time.
            params.add(ValueFactory.createTimestamp("validUntil", now.truncateToDay()));
            String name = "CustomerCardType";
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put(name, Struct.FieldType.INTEGER);

            // The card conditions sit in the second JOIN's ON clause rather than in a WHERE, so
            // they filter which cards join; with inner joins the result is the same. Each null
            // date bound counts as unlimited.
            String sql = "SELECT Customer.CustomerId,CustomerCard.CardType AS " + name +
                    " FROM Customer JOIN CustomerAccount ON (CustomerAccount.CustomerId=Customer.CustomerId) JOIN CustomerCard on(CustomerCard.AccountId=CustomerAccount.AccountId AND CustomerCard.CustomerId=Customer.CustomerId) " +
                    "AND CustomerCard.CardCode=:cardCode " +
                    "AND Customer.IsActive=:customerActive " +
                    "AND CustomerCard.IsActive=:cardactive " +
                    "AND CustomerAccount.IsActive=:customerAccountActive " +
                    "AND CustomerAccount.AccountId=:customerAccountId " +
                    "AND (CustomerCard.Invalidated IS NULL OR  " +
                    "(CustomerCard.Invalidated IS NOT NULL AND CustomerCard.Invalidated>:invalidated )) " +
                    "AND (CustomerCard.ValidFrom IS NULL OR  " +
                    "(CustomerCard.ValidFrom IS NOT NULL AND CustomerCard.ValidFrom <= :validFrom )) " +
                    "AND (CustomerCard.ValidUntil IS NULL OR  " +
                    "(CustomerCard.ValidUntil IS NOT NULL AND :validUntil <= CustomerCard.validUntil )) ";
            cursor = SqlHelper.query(database, sql, params, fieldTypes);
            while (cursor.next()) {
                Struct struct = cursor.current();
                list.add(struct.getInteger(name));
            }
            // Exactly one matching row is required: none means the card was not found, and more
            // than one means the card code is not unique for this account.
            if (list.size() != 1)
                if (list.size() == 0)
                    throw new CustomerException("Nie znaleziono typu karty dla karty numer: " + customerCard);
                else
                    throw new CustomerException("Nie unikalny numer karty. Znaleziono kilka typów kart dla karty numer: " + customerCard);

            // The returned value can still be null if CardType is NULL in the only matching row.
            return list.get(0);
        } catch (SqlException | UdrException | DateException e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reads SQLite's journal mode for diagnostics. On any failure it logs and returns the default
     * Polish text instead of throwing.
     */
    private String readJournalMode() {
        String mode = "nie udało się odczytać";

        Cursor2 cursor = null;
        try {
            String query = "PRAGMA journal_mode";
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("journal_mode", Struct.FieldType.STRING);
            cursor = SqlHelper.query(database, query, null, fieldTypes);
            if (cursor.next()) {
                Struct struct = cursor.current();
                mode = struct.getString("journal_mode");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Błąd podczas odczytu trybu pracy bazy");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return mode;
    }

    /**
     * Maps a numeric info-field index to a product column. Indexes that are not listed, such as 1
     * or 6, give null, so callers must handle a missing column.
     */
    private ProductColumn toInfoField(int fieldIndex) {
        switch (fieldIndex) {
            case 0:
                return ProductColumn.ifDescription1;
            case 7:
                return ProductColumn.ifGastroAttribs;
            case 43:
                return ProductColumn.ifTangoProductName;
            case 2:
                return ProductColumn.ifDescription2;
            case 3:
                return ProductColumn.ifDescription3;
            case 4:
                return ProductColumn.ifDescription4;
            case 5:
                return ProductColumn.ifDescription5;
            case 13:
                return ProductColumn.ifDishByWeight;
            case 14:
                return ProductColumn.ifZestawJakoReceptura;
            default:
                return null;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Inne obiekty">

    private void loadFiscalReportVats(FiscalReport report, FiscalReport.DocumentType type) throws SqlException, UdrException {
        // Rows are matched on report id, POS id and type code together; each row becomes an entry
        // added to the report in the order the cursor returns them.
        String sql = "SELECT * FROM FiscalReportVat WHERE FiscalReportId=:FiscalReportId AND PosId=:PosId AND Type=:Type";

        HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
        fieldTypes.put("PosId", Struct.FieldType.INTEGER);
        fieldTypes.put("FiscalReportId", Struct.FieldType.INTEGER);
        fieldTypes.put("Type", Struct.FieldType.INTEGER);
        fieldTypes.put("VatRateValue", Struct.FieldType.BIGDECIMAL);
        fieldTypes.put("Brutto", Struct.FieldType.BIGDECIMAL);
        fieldTypes.put("Vat", Struct.FieldType.BIGDECIMAL);

        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntegerValue("FiscalReportId", report.getFiscalReportId()));
            params.add(ValueFactory.createIntegerValue("PosId", report.getPosId()));
            params.add(ValueFactory.createIntValue("Type", type.getCode()));

            cursor = SqlHelper.query(database, sql, params, fieldTypes);

            while (cursor.next()) {
                Struct struct = cursor.current();

                FiscalReport.Entry entry = report.new Entry(struct);
                report.addEntry(entry);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reads the whole response body into memory. The timeout set here applies only to connecting
     * through conn; the body is then read through a second stream opened from the URL.
     */
    private static byte[] downloadBytes(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(3000);
        conn.connect();

        InputStream is = url.openStream();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];

        while (true) {
            int read = is.read(buffer);
            if (read == -1)
                break;

            baos.write(buffer, 0, read);
        }
        is.close();
        baos.close();

        return baos.toByteArray();
    }

    /**
     * With onlyForGastro, each operator row also carries the count of its active receipts of type
     * 20; otherwise that count is always 0, so both variants return the same column.
     */
    private CursorRowReader queryOperators(boolean onlyForGastro, boolean isActive, boolean isReturn2Active) throws DatabaseException {
        try {
            ArrayList<Filter> filterArrayList = new ArrayList<>();
            ArrayList<NamedValue> params = new ArrayList<>();
            StringBuilder stringBuilder = new StringBuilder();
            addActiveCondition(filterArrayList, stringBuilder, params, isActive, isReturn2Active);

            String sql;
            // This variant selects "*" across both joined tables, while the other selects only
            // Operator.*, so the result columns differ.
            if (onlyForGastro)
                sql = String.format("SELECT OperatorId as _id, *, OperatorProfile.Type, " +
                        "(SELECT COUNT(*) FROM Receipt WHERE Receipt.OperatorId = Operator.OperatorId " +
                        "AND Receipt.Type = 20 AND IsActive=1) AS BillerReceiptCount " +
                        "FROM Operator, OperatorProfile WHERE OperatorProfile.ProfileId = Operator.ProfileId%s ORDER BY Number",
                        stringBuilder.toString());
            else {
                sql = String.format("SELECT OperatorId as _id, Operator.*, OperatorProfile.Type, 0 AS BillerReceiptCount " +
                        "FROM Operator, OperatorProfile WHERE OperatorProfile.ProfileId = Operator.ProfileId%s ORDER BY Number", stringBuilder.toString());
            }

            Cursor2 cursor = SqlHelper.query(database, sql, params, Operator.getFieldTypes());

            if (cursor instanceof CursorRowReader)
                return (CursorRowReader) cursor;
            else
                throw new Exception("Błąd programisty: błędny iterator");
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu listy operatorów z bazy.", e);
        }
    }

    private CursorRowReader queryPointsRules(PriceRuleColumn[] cols, PriceRuleColumn sortColumn, boolean descending, Filter... filters) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<NamedValue>();

            StringBuilder stringBuilder = new StringBuilder();
            for (Filter filter : filters) {
                stringBuilder.append(filter.getWhereClause());
                NamedValue[] p = filter.getParameters();
                for (NamedValue param : p)
                    params.add(param);
            }

            ArrayList<Filter> filterArrayList = new ArrayList<>();
            filterArrayList.addAll(Arrays.asList(filters));
            addActiveCondition(filterArrayList, stringBuilder, params, true, false);

            String customerColumns = pointsRuleColumns(cols, true, false);
            String sortColumns = pointsRuleColumns(new PriceRuleColumn[]{sortColumn}, false, true);
            String sql = String.format("SELECT PointsRule.RuleId AS _id, %s FROM PointsRule WHERE 1=1%s ORDER BY %s %s",
                    customerColumns, stringBuilder.toString(), sortColumns, descending ? "DESC" : "ASC");

            // The returned cursor stays open for the caller, just like the other list queries.
            cursor = SqlHelper.queryWithMapper(database, sql, params, PointsRule.fieldTypes(), null, true);

            if (cursor instanceof CursorRowReader)
                return (CursorRowReader) cursor;
            else
                throw new Exception("Błąd programisty: błędny iterator");
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();

            throw new DatabaseException("Błąd podczas odczytu reguł z bazy.", e);
        }
    }

    /**
     * Returns one cursor that mixes subgroups (TableType 0) and products (TableType 1) of a group,
     * with groups listed first.
     */
    private CursorRowReader queryGroupedProducts(int groupId, ProductColumn sortColumn, boolean descending, int priceNo)
            throws DatabaseException {

        Cursor2 cursor = null;

        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("GroupId", groupId));
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("TableType", Struct.FieldType.INTEGER);
            fieldTypes.put("RecordId", Struct.FieldType.INTEGER);
            fieldTypes.put("Name", Struct.FieldType.STRING);
            fieldTypes.put("ItemCount", Struct.FieldType.INTEGER);
            fieldTypes.put("Price", Struct.FieldType.BIGDECIMAL);
            fieldTypes.put("Barcode", Struct.FieldType.STRING);
            fieldTypes.put("Description1", Struct.FieldType.STRING);
            fieldTypes.put("Description2", Struct.FieldType.STRING);
            fieldTypes.put("Description3", Struct.FieldType.STRING);
            fieldTypes.put("Description4", Struct.FieldType.STRING);
            fieldTypes.put("Description5", Struct.FieldType.STRING);
            fieldTypes.put("Favorite", Struct.FieldType.BOOLEAN);
            fieldTypes.put("ImageLink", Struct.FieldType.STRING);

            String productSortOrder;
            // Default-barcode and name sorts use aliases or collations from the UNION, because
            // only result column names are valid in the ORDER BY of a compound select.
            if (sortColumn == ProductColumn.ifOrderByDefaultBarcode)
                productSortOrder = "Barcode_DefaultBarcode";
            else if (sortColumn == ProductColumn.ifName)
                productSortOrder = "Name COLLATE LOCALIZED";
            else
                productSortOrder = productColumns(new ProductColumn[]{sortColumn}, false, true, descending);

            // Only price slots 2 to 4 pick their own column; any other priceNo, including 0, 1 or
            // a negative value, falls back to Price1, so the number is never put into the SQL
            // unchecked.
            String priceColumnName = (priceNo >= 2) && (priceNo <= 4) ? String.format("Price%d", priceNo) : "Price1";

            String sql;
            // A groupId of zero or less lists only the top-level groups: active groups that never
            // appear as a child in ProductGroupTree. Sorting is then always by localized name, and
            // sortColumn and descending are ignored.
            if (groupId <= 0)
                sql = "SELECT GroupId as _id, 0 as TableType, GroupId as RecordId, Name as Name, -1 AS ItemCount, " +
                        "0 as Price, '' as Barcode_DefaultBarcode, '' AS Description1, 0 as Favorite, '' as ImageLink, 0 as ProductType " +
                        "FROM ProductGroup WHERE GroupId NOT IN (SELECT ChildGroupId from ProductGroupTree) AND IsActive = 1 ORDER BY Name COLLATE LOCALIZED";
            else {
                // w pierwszym bloku union mamy grupy
                sql = String.format("SELECT GroupId as _id, 0 as TableType, GroupId as RecordId, Name as Name, -1 AS ItemCount, " +
                        "0 as Price, '' as Barcode_DefaultBarcode, '' AS Description1, '' AS Description2, '' AS Description3, '' AS Description4, '' AS Description5, 0 as Favorite, '' as ImageLink, 0 as ProductType " +
                        "FROM ProductGroup WHERE GroupId IN (SELECT ChildGroupId from ProductGroupTree WHERE GroupId = :GroupId) AND IsActive = 1 " +
                        "UNION SELECT 10000000 + " +
                        "ProductId as _id, 1 as TableType, ProductId as RecordId, Name as Name, 0 as ItemCount, " +
                        "%s as Price, CAST((SELECT Code from Barcode where Barcode.ProductId=Product.ProductId AND Barcode.IsDefault=1) AS int) AS Barcode_DefaultBarcode, " +
                        "(SELECT Description FROM ProductDescription WHERE ProductDescription.ProductId=Product.ProductId AND DescType = 0 AND ProductDescription.Ordinal = 0) AS Description1, " +
                        "(SELECT Description FROM ProductDescription WHERE ProductDescription.ProductId=Product.ProductId AND DescType = 2 AND ProductDescription.Ordinal = 0) AS Description2, " +
                        "(SELECT Description FROM ProductDescription WHERE ProductDescription.ProductId=Product.ProductId AND DescType = 3 AND ProductDescription.Ordinal = 0) AS Description3, " +
                        "(SELECT Description FROM ProductDescription WHERE ProductDescription.ProductId=Product.ProductId AND DescType = 4 AND ProductDescription.Ordinal = 0) AS Description4, " +
                        "(SELECT Description FROM ProductDescription WHERE ProductDescription.ProductId=Product.ProductId AND DescType = 5 AND ProductDescription.Ordinal = 0) AS Description5, " +
                        "Favorite as Favorite, ImageLink as ImageLink, ProductType as ProductType " +
                        "FROM Product WHERE GroupId = :GroupId AND IsActive = 1 ORDER BY TableType, %s %s",
                        // w drugim bloku mamy towary
                        priceColumnName,
                        productSortOrder,
                        descending ? "DESC" : "ASC");


            }

            cursor = SqlHelper.query(database, sql, params, fieldTypes);

            if (cursor instanceof CursorRowReader)
                return (CursorRowReader) cursor;
            else
                throw new Exception("Błąd programisty: błędny iterator");
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();

            throw new DatabaseException("Błąd podczas odczytu listy towarów z bazy.", e);
        }
    }

    // elementy zestawu gastronomicznego
    private Cursor2 queryGastroElements(int MelviLixProductId, int MelviLixOrdinal) throws DatabaseException {
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("MelviLixProductId", MelviLixProductId));
            params.add(ValueFactory.createIntValue("Ordinal", MelviLixOrdinal));

            String query = "SELECT GastroElementList.*, (select price1 from Product where ProductId = GastroElementList.ElementProductId ) as ProductPrice " +
                    " FROM GastroElementList " +
                    " WHERE GastroElementList.MelviLixProductId = :MelviLixProductId AND GastroElementList.Ordinal = :Ordinal " +
                    "ORDER BY GastroElementList.ListOrdinal";
            return SqlHelper.query(database, query, params, MelviLixElement.fieldTypes());
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu z bazy.", e);
        }
    }

    private CursorRowReader queryProducts2(ProductColumn[] cols, ProductColumn sortColumn,
                                           boolean descending, boolean isSimple, Filter... filters) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            boolean activeInFound = false;
            ArrayList<NamedValue> params = new ArrayList<NamedValue>();

            StringBuilder stringBuilder = new StringBuilder();
            for (Filter filter : filters) {
                stringBuilder.append(filter.getWhereClause());
                NamedValue[] p = filter.getParameters();
                for (NamedValue param : p)
                    params.add(param);
            }

            // If the caller gave no active-state filter, the default active-only filter is added.
            // Only its first parameter is copied, so that filter must carry exactly one.
            for (Filter filter : filters) {
                if (filter.getField() == Filter.FilterField.PRODUCT_ISACTIVE_IN) {
                    activeInFound = true;
                    break;
                }
            }

            if (!activeInFound) {
                Filter filter = ProductFilter.ofActiveIn(true, false);
                stringBuilder.append(filter.getWhereClause());
                params.add(filter.getParameters()[0]);
            }

            String customerColumns = productColumns(cols, true, false, false);
            String sortColumns = productColumns(new ProductColumn[]{sortColumn}, false, true, descending);
            // The simple form reads only Product; the full form also needs a matching VatRate row
            // and adds description and gastro-set counts.
            String sql = isSimple ? String.format("SELECT Product.ProductId AS _id, %s FROM Product WHERE 1=1%s ORDER BY %s %s",
                    customerColumns, stringBuilder.toString(), sortColumns, descending ? "DESC" : "ASC") :
                    String.format("SELECT Product.ProductId AS _id, %s, (SELECT COUNT(*) FROM ProductDescription " +
                            "where ProductDescription.ProductId = Product.ProductId) AS DescCount, " +
                            "(SELECT COUNT(*) FROM GastroElement where GastroElement.MelviLixProductId = Product.ProductId) AS MelviLixCount " +
                            "FROM Product, VatRate WHERE Product.VatRateId=VatRate.VatRateId%s ORDER BY %s %s",
                            customerColumns, stringBuilder.toString(), sortColumns, descending ? "DESC" : "ASC");

            cursor = SqlHelper.query(database, sql, params, Product.propertyTypes());

            if (cursor instanceof CursorRowReader)
                return (CursorRowReader) cursor;
            else
                throw new Exception("Błąd programisty: błędny iterator");
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();

            throw new DatabaseException("Błąd podczas odczytu listy towarów z bazy.", e);
        }
    }

    /**
     * Groups ProfileConfig rows by ProfileId into one Table per profile. A profile with no rows
     * has no entry, and a null ProfileId becomes its own key.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Table> loadProfileConfigs() throws SqlException, UdrException {
        HashMap<String, Struct.FieldType> fieldTypes;
        fieldTypes = new HashMap<String, Struct.FieldType>();
        fieldTypes.put("ProfileId", Struct.FieldType.INTEGER);
        fieldTypes.put("name", Struct.FieldType.STRING);
        fieldTypes.put("type", Struct.FieldType.STRING);
        String query = "SELECT ProfileId, ParamName as name, ParamValue as type FROM ProfileConfig";

        Cursor2 cursor = SqlHelper.query(database, query, null, fieldTypes);

        HashMap<Integer, ArrayList<Struct>> map = new HashMap<Integer, ArrayList<Struct>>();
        while (cursor.next()) {
            Struct s = cursor.current();
            Integer profileId = s.getInteger("ProfileId");
            ArrayList<Struct> list = map.get(profileId);
            if (list == null) {
                list = new ArrayList<Struct>();
                map.put(profileId, list);
            }
            list.add(s);
        }

        // The cursor is closed only on success; an exception while reading skips this close.
        cursor.close();

        HashMap<Integer, Table> profileConfigs = new HashMap<Integer, Table>();
        for (Integer profileId : map.keySet()) {
            profileConfigs.put(profileId, RecordUtils.tableFromCollection(map.get(profileId)));
        }

        return profileConfigs;
    }

    /**
     * Loads every coupon row for the receipt, identified by the receipt id together with the POS
     * id. No rows gives an empty list.
     */
    private List<ReceiptCoupon> loadReceiptCoupons(Receipt receipt) throws DatabaseException {

        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
            params.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
            String query = "SELECT * FROM ReceiptCoupon WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
            cursor = SqlHelper.query(database, query, params, ReceiptCoupon.fieldTypes());

            List<ReceiptCoupon> coupons = new ArrayList<>();
            while (cursor.next())
                coupons.add(new ReceiptCoupon(cursor.current()));

            return coupons;
        } catch (Exception ex) {
            throw new DatabaseException("Błąd odczytu rekordu z tablicy ReceiptPayment", ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // </editor-fold>
}
