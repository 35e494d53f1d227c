package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import app.catalog.Currency2;
import app.catalog.CurrencyList;
import app.catalog.CustomerCardList;
import app.catalog.EntityList;
import app.catalog.OperatorList;
import app.catalog.OperatorProfile;
import app.catalog.PaymentForm;
import app.catalog.Product;
import app.catalog.ProductGroupList;
import app.catalog.ProductGroupList2;
import app.catalog.CodeItemList;
import app.catalog.VatRateList;
import app.db.exec.CursorRowReader;
import app.db.exec.SqlException;
import app.db.exec.SqlHelper;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.ArrayTable;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.StructTransformer;
import app.db.result.Table;
import app.db.result.UdrException;
import app.filter.Filter;
import app.loyalty.PromoRules;
import app.receipt.SmsReceipt;
import datetime.Period;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class PosDatabase2 extends ColumnQueryBuilder {
    private static final DocumentType[] RECEIPT_DOC_TYPES = {
            DocumentType.dtReceipt,
            DocumentType.dtReturnToReceipt,
            DocumentType.dtInvoice,
            DocumentType.dtInvoiceCorrection
    };
    private VatRateList cache = null;
    private CurrencyList cacheY = null;
    private CustomerCardList cache2 = null;
    private ProductGroupList2 cacheP1 = null;
    private OperatorList cache3 = null;
    private ProductGroupList cache4 = null;
    private final Object lock = new Object();
    private String currency = "";
    private final AppLogger logger;
    protected final SQLiteDatabase database;
    /**
     * Template with one %s slot for the document type list. It is formatted in place on the first
     * loadDocumentRelation call, so after that the field holds finished SQL and is never formatted
     * again. COALESCE makes a product with no matching rows return 0 rather than NULL.
     */
    private static String soldQuantityQuery =
            "SELECT COALESCE((SELECT SUM(ri.Quantity) FROM ReceiptItem ri "
                    + "LEFT JOIN Receipt r ON r.ReceiptId = ri.ReceiptId "
                    + "WHERE ri.ProductId = :ProductId AND ri.IsStorno = 0 "
                    + "AND r.IsActive = 1 AND r.Type IN (%s)), 0) AS SoldQuantity";

    @Override
    public void clearTable(TableName table) throws DatabaseException {
        String query = String.format("UPDATE %s SET ExternalId = ''", table.toString());
        try {
            SqlHelper.execute(database, query);
        } catch (SqlException e) {
            throw new DatabaseException("Błąd podczas czyszczenia ExternalId w tabeli " + table.toString());
        }
    }

    @Override
    public void reloadAll() throws DatabaseException {
        try {
            String variant = "UPDATE Product SET StockAmount = 0, StockBlocked = 0";
            ArrayList<NamedValue> parameters = new ArrayList<>();
            SqlHelper.insertAndGetId(database, variant, parameters, null);
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void setStatusText(int id, String text) throws DatabaseException {
        try {
            String query = "UPDATE Product SET ExternalId = :ExternalId WHERE ProductId = :ProductId";
            ArrayList<NamedValue> parameters = new ArrayList<>();
            parameters.add(ValueFactory.createIntValue("ProductId", id));
            parameters.add(ValueFactory.createString("ExternalId", text));
            SqlHelper.insertAndGetId(database, query, parameters, null);
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void setLabel(int id, String label) throws DatabaseException {
        try {
            String query = "UPDATE FiscalReport SET ExternalId = :ExternalId WHERE FiscalReportId = :FiscalReportId";
            ArrayList<NamedValue> parameters = new ArrayList<>();
            parameters.add(ValueFactory.createIntValue("FiscalReportId", id));
            parameters.add(ValueFactory.createString("ExternalId", label));
            SqlHelper.insertAndGetId(database, query, parameters, null);
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }



    @Override
    public int countByType(DocumentType type) throws DatabaseException {
        return findMaxReceiptId(type, null);
    }

    @Override
    public int countByItem(SmsReceipt receipt) throws DatabaseException {
        try {
            // A ReceiptId of 0 marks a receipt not yet stored. It is inserted, and its id is read
            // back as MAX(ReceiptId), which assumes no other insert into Receipt happens between
            // the two statements.
            if (receipt.getReceiptId() == 0) {
                String insertQuery = receipt.insertSql();
                String lastIdQuery = "SELECT MAX(ReceiptId) AS LastId FROM Receipt";
                int receiptId = SqlHelper.insertAndGetId(database, insertQuery, receipt.parameters(), lastIdQuery);
                receipt.setReceiptId(receiptId);
            } else {
                String updateQuery = receipt.updateSql();
                ArrayList<NamedValue> parameters = new ArrayList<>();
                SqlHelper.insertAndGetId(database, updateQuery, receipt.parameters(), null);
                parameters.clear();
                String deleteQuery = "DELETE FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
                parameters.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
                parameters.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
                SqlHelper.insertAndGetId(database, deleteQuery, parameters, null);
            }

            // Runs for both new and updated receipts. Each description struct must carry ReceiptId
            // and PosId that match the receipt, since they come from the struct itself and not
            // from the code above.
            Struct[] descriptions = receipt.getDescriptionRecords();
            for (Struct desc : descriptions) {
                String insertDescQuery = "INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) " +
                        "VALUES (:ReceiptId, :PosId, :DescType, :Ordinal, :Description)";
                ArrayList<NamedValue> descParameters = ValueFactory.fromParams(desc);
                SqlHelper.insertAndGetId(database, insertDescQuery, descParameters, null);
            }
        } catch (Exception e) {
            throw new DatabaseException("Nie powiódł się zapis dokumentu do bazy.", e);
        }
        // Returns the new id after an insert, or the id passed in after an update.
        return receipt.getReceiptId();
    }

    @Override
    public Product queryJoined(Filter[] filters, ProductColumn... columns) throws DatabaseException, QueryBuildException {
        // An empty column list means the full default set, with all descriptions, barcodes and
        // gastro data.
        if (columns.length == 0) {
            columns = new ProductColumn[]{
                    ProductColumn.ifAll,
                    ProductColumn.ifDescription1,
                    ProductColumn.ifDescription2,
                    ProductColumn.ifDescription3,
                    ProductColumn.ifDescription4,
                    ProductColumn.ifDescription5,
                    ProductColumn.ifDefaultBarcode,
                    ProductColumn.ifTangoBarcode,
                    ProductColumn.ifGastroAttribs,
                    ProductColumn.ifMelviLixElements
            };
        }
        // Results are ordered by ProductId, so when several products match, the one with the
        // lowest id is returned.
        EntityList products = queryProducts(columns, ProductColumn.ifProductId, false, filters);
        if (products.size() == 0) {
            throw new QueryBuildException("Brak towaru o zadanych kryteriach.");
        }
        return (Product) products.get2(0);
    }

    @Override
    public Cursor localQuery(final Filter... filters) throws DatabaseException {
        CursorRowReader rowReader = queryProductSummary(null, true, filters);
        return rowReader.getCursor();
    }

    @Override
    public PromoRules[] getAllPriceLevels() {
        String sqlQuery = "Select * from PointsRule where " + " IsActive=1 and Branch = 1";
        sqlQuery += " AND (Date2 >= GETDATE() OR Date2 IS NULL)  ";
        sqlQuery += " ORDER BY PRIORITY ";
        return readLoyaltyRules(sqlQuery);
    }

    @Override
    public Decimal loadDocumentRelation(int productId) throws DatabaseException {
        Cursor2 cursor = null;
        Decimal soldQuantity = Amounts.ZERO;
        try {
            // The currency field is used here as a "template already filled" marker: it starts
            // empty and is set to the joined type list, so this block runs once per instance. The
            // query field is static, so a second instance would find currency empty and call
            // String.format on SQL that no longer has a %s; with no % left the text comes back
            // unchanged.
            if (currency.isEmpty()) {
                StringBuilder docTypes = new StringBuilder();
                // Joins the type values with commas for the IN list, giving e.g. "1,2,3,4" for
                // four types, with no trailing comma.
                for (int i = 0; i < RECEIPT_DOC_TYPES.length; i++) {
                    docTypes.append(RECEIPT_DOC_TYPES[i].getValue());
                    if (i < RECEIPT_DOC_TYPES.length - 1) {
                        docTypes.append("," );
                    }
                }
                currency = docTypes.toString();
                soldQuantityQuery = String.format(soldQuantityQuery, docTypes.toString());
            }

            ArrayList<NamedValue> parameters = new ArrayList<>();
            parameters.add(ValueFactory.createIntValue("ProductId", productId));

            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("SoldQuantity", Struct.FieldType.BIGDECIMAL);

            cursor = SqlHelper.query(database, soldQuantityQuery, parameters, fieldTypes);
            if (cursor.next()) {
                Struct record = cursor.current();
                // Stays ZERO when the query returns no row; with COALESCE a row is expected,
                // holding 0 when nothing was sold.
                soldQuantity = Amounts.fromDecimal(record.getBigDecimal("SoldQuantity"));
            }
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas tworzenia bilansu otwarcia.", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return soldQuantity;
    }

    @Override
    public void writeTriple(String key1, String key2, String value) {
        try {
            ArrayList<NamedValue> parameters = new ArrayList<>();
            parameters.add(ValueFactory.createString("ParGroup", key1));
            parameters.add(ValueFactory.createString("ParName", key2));
            parameters.add(ValueFactory.createString("ParValue", value));

            // Insert or update is chosen by a prior read, so two writers racing on the same key
            // could both insert. New rows always get Ordinal 0.
            if (readKeyValue(key1, key2) == null) {
                String insertQuery = "INSERT INTO Config (ParamGroup, ParamName, Ordinal, ParamValue, LastUpdate) " +
                        "VALUES (:ParGroup, :ParName, 0, :ParValue, GETDATE())";
                SqlHelper.insertAndGetId(database, insertQuery, parameters, null);
            } else {
                String updateQuery = "UPDATE Config SET ParamValue=:ParValue, LastUpdate=GETDATE() WHERE ParamGroup=:ParGroup AND ParamName=:ParName";
                SqlHelper.insertAndGetId(database, updateQuery, parameters, null);
            }
        } catch (Exception e) {
            // Wraps the failure in the checked DatabaseException and throws it, even though this
            // method does not declare it.
            throw sneakyThrow(new DatabaseException(e.getMessage(), e));
        }
    }

    @Override
    public Cursor2 loadImage(int categoryId, boolean flag) throws DatabaseException {
        try {
            String sqlQuery;
            // A categoryId of -1 means every type. The flag limits the rows to ones never updated
            // (LastUpdate IS NULL).
            if (categoryId == -1) {
                sqlQuery = "SELECT * FROM LogTypeDef" + (flag ? " WHERE LastUpdate IS NULL" : "");
            } else {
                sqlQuery = "SELECT * FROM LogTypeDef WHERE Type = " + categoryId + (flag ? " AND LastUpdate IS NULL" : "");
            }

            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("TypeId", Struct.FieldType.INTEGER);
            fieldTypes.put("TypeCategory", Struct.FieldType.STRING);
            fieldTypes.put("Type", Struct.FieldType.INTEGER);
            fieldTypes.put("TypeValue", Struct.FieldType.STRING);
            fieldTypes.put("LastUpdate", Struct.FieldType.DATE);

            ArrayList<NamedValue> parameters = new ArrayList<>();
            return SqlHelper.query(database, sqlQuery, parameters, fieldTypes);
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public CodeItemList getPrinterSettings() throws DatabaseException {
        Cursor2 reader = null;
        try {
            String sqlQuery = "SELECT ProfileId, Type, Name, ExternalId FROM OperatorProfile";
            ArrayList<NamedValue> parameters = null;
            Cursor2 profiles = SqlHelper.query(database, sqlQuery, parameters, OperatorProfile.getFieldTypes());

            // Profiles with no config entry get no "authorities" table at all, rather than an
            // empty one.
            HashMap<Integer, Table> configMap = loadProfileConfigs();
            ArrayList<Struct> records = new ArrayList<>();

            while (profiles.next()) {
                Struct record1 = profiles.current();
                Table configTable = configMap.get(record1.getInteger("ProfileId"));

                MapStruct record = new MapStruct();
                record.putInteger("ProfileId", record1.getInteger("ProfileId"));
                record.putInteger("Type", record1.getInteger("Type"));
                record.putString("Name", record1.getString("Name"));
                record.putString("ExternalId", record1.getString("ExternalId"));
                if (configTable != null) {
                    record.putTable("authorities", configTable);
                }
                records.add(record);
            }
            profiles.close();
            reader = RecordUtils.wrapList(records);
            return new CodeItemList(reader);
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu listy profili operatorów z bazy.", e);
        } finally {
            // The reader is closed once the CodeItemList has been built from it, so CodeItemList
            // has to copy the rows while it is being constructed. profiles is closed only on the
            // success path.
            if (reader != null) reader.close();
        }
    }

    @Override
    public Pair<Integer, Integer> getDateRange(final Filter... filters) throws DatabaseException {
        Cursor2 reader = null;
        try {
            ArrayList<NamedValue> parameters = new ArrayList<>();

            ArrayList<String> conditions = new ArrayList<>(filters.length);
            for (Filter filter : filters) {
                NamedValue param;
                if (filter.getField() == Filter.FilterField.COMMON_ISACTIVE_IN) {
                    conditions.add("IsActive IN (:isActiveValue)");
                    param = ValueFactory.createString("isActiveValue", (String) filter.getValue());
                } else if (filter.getField() == Filter.FilterField.COMMON_DATE_LASTUPDATE_PERIOD) {
                    Period period = (Period) filter.getValue();
                    // Only START_DAY periods filter anything; every other period type is ignored,
                    // so that filter then narrows nothing.
                    switch (period.getType()) {
                        case START_DAY:
                            if (period.getBegin() != null) {
                                conditions.add("LastUpdate > :LastUpdate");
                                param = ValueFactory.createTimestamp("LastUpdate", period.getBegin());
                            } else {
                                continue;
                            }
                            break;
                        default:
                            continue;
                    }
                } else if (filter.getField() == Filter.FilterField.DOCUMENT_TYPE) {
                    conditions.add("Type IN (:typeValue)");
                    param = ValueFactory.createString("typeValue", (String) filter.getValue());
                } else if (filter.getField() == Filter.FilterField.RECEIPT_PRINTOUT_NO_RANGE
                        || filter.getField() == Filter.FilterField.RECEIPT_PRINTOUT_NO_RANGE_ORDERED) {
                    conditions.add("PrintoutNumber>=:FromPrintoutNo AND PrintoutNumber<=:ToPrintoutNo");
                    Pair<Integer, Integer> range = (Pair<Integer, Integer>) filter.getValue();
                    // This branch adds two parameters: From is added here, and To goes in through
                    // the shared add below.
                    parameters.add(ValueFactory.createIntegerValue("FromPrintoutNo", range.first));
                    param = ValueFactory.createIntegerValue("ToPrintoutNo", range.second);
                } else {
                    continue;
                }
                // Only filters that reach this line add a parameter; every unrecognised filter,
                // and a START_DAY period with no begin, skips via continue, so conditions and
                // parameters stay in step.
                parameters.add(param);
            }

            StringBuilder whereClause = new StringBuilder("");
            for (int i = 0; i < conditions.size(); i++) {
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(conditions.get(i));
            }

            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("MinPrintoutNo", Struct.FieldType.INTEGER);
            fieldTypes.put("MaxPrintoutNo", Struct.FieldType.INTEGER);

            // Results are grouped per Receipt.Type, and only the first group read is returned.
            // Without a type filter, several types give several rows, and which one comes first is
            // up to SQLite.
            String sql = "SELECT min(PrintoutNumber) AS MinPrintoutNo, max(PrintoutNumber) AS MaxPrintoutNo FROM Receipt"
                    + (!conditions.isEmpty() ? " WHERE " + whereClause.toString() : "")
                    + " GROUP BY Receipt.Type HAVING MinPrintoutNo = min(PrintoutNumber) AND MaxPrintoutNo = max(PrintoutNumber)";

            reader = SqlHelper.query(database, sql, parameters, fieldTypes);
            if (reader.next()) {
                Struct record = reader.current();
                int minNo = record.getInteger("MinPrintoutNo");
                int maxNo = record.getInteger("MaxPrintoutNo");
                return new Pair<>(minNo, maxNo);
            }
            // (-1, -1) means no receipt matched the filters.
            return new Pair<>(-1, -1);
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu zakresu numerów wydruków paragonów.", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    @Override
    public void saveVatRateLetters(Table data) throws DatabaseException {
        // The cached VAT list is dropped first, so it gets reloaded even if the rewrite below
        // fails partway. The table is emptied and then filled again from data, so data must hold
        // the complete set of letters.
        cache = null;
        try {
            SqlHelper.insertAndGetId(database, "DELETE FROM VatRateLtr", new ArrayList<>(), null);
            for (int i = 0; i < data.getCount(); i++) {
                Struct vatRate = (Struct) data.getRow(i);
                String letter = vatRate.getString("Letter");
                int value = vatRate.getInteger("Value");

                ArrayList<NamedValue> parameters = new ArrayList<>();
                parameters.add(ValueFactory.createString("Letter", letter));
                parameters.add(ValueFactory.createIntValue("Value", value));
                String insertQuery = "INSERT INTO VatRateLtr(Letter, Value) VALUES(:Letter, :Value)";
                SqlHelper.insertAndGetId(database, insertQuery, parameters, "");
            }
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Adds to each receipt record a "ReceiptItem" table of its items that are not storno, in
     * ReceiptItemId order. An item that matched several rules appears once per rule because of the
     * LEFT JOIN, and an item with no rule has null rule columns.
     */
    private class ReceiptItemLoader implements StructTransformer {
        @Override
        public MapStruct transform(MapStruct record) throws UdrException {
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT ReceiptItem.ReceiptId,ReceiptItem.PosId,ReceiptItem.Quantity,ReceiptItem.totalbrutto,ReceiptItem.VatRate,ReceiptItem.Barcode,Product.Name,ProductGroup.Name as ProductGroupName, ReceiptItemRule.RuleId as RuleId, ReceiptItemRule.Number1 as DiscountOnItem, PointsRule.Type as RuleType, PointsRule.ExternalId as RuleExternalId   ");
            sqlQuery.append("FROM ReceiptItem ");
            sqlQuery.append("JOIN Product ON (Product.ProductId=ReceiptItem.ProductId) ");
            sqlQuery.append("JOIN ProductGroup ON (Product.GroupId=ProductGroup.GroupId) ");
            sqlQuery.append("LEFT JOIN ReceiptItemRule ON (ReceiptItem.ReceiptItemId = ReceiptItemRule.ReceiptItemId) ");
            sqlQuery.append("LEFT JOIN PointsRule ON (ReceiptItemRule.RuleId=PointsRule.RuleId) ");
            sqlQuery.append("WHERE ReceiptItem.ReceiptId =:dReceiptId AND ReceiptItem.PosId =:dPosId AND ReceiptItem.IsStorno = 0 ");
            sqlQuery.append("ORDER BY ReceiptItem.ReceiptItemId ");

            try {
                ArrayList<NamedValue> parameters = new ArrayList<>();
                parameters.add(ValueFactory.createIntegerValue("dPosId", record.getInteger("PosId")));
                parameters.add(ValueFactory.createIntegerValue("dReceiptId", record.getInteger("ReceiptId")));

                HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
                fieldTypes.put("ReceiptId", Struct.FieldType.INTEGER);
                fieldTypes.put("PosId", Struct.FieldType.INTEGER);
                fieldTypes.put("Quantity", Struct.FieldType.BIGDECIMAL);
                fieldTypes.put("TotalBrutto", Struct.FieldType.BIGDECIMAL);
                fieldTypes.put("Barcode", Struct.FieldType.STRING);
                fieldTypes.put("Name", Struct.FieldType.STRING);
                fieldTypes.put("ProductGroupName", Struct.FieldType.STRING);
                fieldTypes.put("VatRate", Struct.FieldType.BIGDECIMAL);
                fieldTypes.put("RuleId", Struct.FieldType.INTEGER);
                fieldTypes.put("DiscountOnItem", Struct.FieldType.BIGDECIMAL);
                fieldTypes.put("RuleType", Struct.FieldType.INTEGER);
                fieldTypes.put("RuleExternalId", Struct.FieldType.STRING);

                ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);
                Cursor2 reader = SqlHelper.queryWithMapper(database, sqlQuery.toString(), parameters, fieldTypes, null, true);
                while (reader.next()) {
                    table.add(reader.current());
                }
                record.putTable("ReceiptItem", table);
                return record;
            } catch (Exception e) {
                throw new UdrException(e.getMessage());
            }
        }
    }


    private class PaymentSummaryBuilder {
        private final ArrayList<CurrencySum> currencies = new ArrayList<>();

        private class PaymentFormSum {
            private final int paymentFormId;
            private Decimal sumValue = Amounts.ZERO;
            private Decimal sumValueInCurrency = Amounts.ZERO;
            private Decimal sumChange = Amounts.ZERO;
            private Decimal sumChangeInCurrency = Amounts.ZERO;
            private Decimal sumReturns = Amounts.ZERO;
            private Decimal sumReturnsInCurrency = Amounts.ZERO;
            private int transactionCount = 0;

            PaymentFormSum(int id) {
                this.paymentFormId = id;
            }

            void addAmounts(Decimal value, Decimal valueInCurrency, Decimal change, Decimal changeInCurrency) {
                sumValue = sumValue.add2(value);
                sumValueInCurrency = sumValueInCurrency.add2(valueInCurrency);
                sumChange = sumChange.add2(change);
                sumChangeInCurrency = sumChangeInCurrency.add2(changeInCurrency);
                // Every call with a nonzero value counts as one transaction. A negative value also
                // counts as a return, and returns are tracked separately in base currency and in
                // the foreign currency.
                if (!value.isZero()) {
                    transactionCount++;
                }
                if (value.isNegative()) {
                    sumReturns = sumReturns.add2(value);
                }
                if (valueInCurrency.isNegative()) {
                    sumReturnsInCurrency = sumReturnsInCurrency.add2(valueInCurrency);
                }
            }

            Struct toData() {
                MapStruct record = new MapStruct();
                record.putInteger("PaymentFormId", paymentFormId);
                record.putDecimal("SumValue", sumValue.toBigDecimal());
                record.putDecimal("SumValueInCurrency", sumValueInCurrency.toBigDecimal());
                record.putDecimal("SumChange", sumChange.toBigDecimal());
                record.putDecimal("SumChangeInCurrency", sumChangeInCurrency.toBigDecimal());
                record.putDecimal("SumReturns", sumReturns.toBigDecimal());
                record.putDecimal("SumReturnsInCurrency", sumReturnsInCurrency.toBigDecimal());
                record.putInteger("TransactionCount", transactionCount);
                return record;
            }
        }

        private class CurrencySum {
            private final int currencyId;
            private final ArrayList<PaymentFormSum> paymentForms = new ArrayList<>();

            CurrencySum(int id) {
                this.currencyId = id;
            }

            void addPaymentForm(int id, Decimal value, Decimal valueInCurrency, Decimal change, Decimal changeInCurrency) {
                PaymentFormSum paymentForm = null;
                for (PaymentFormSum form : paymentForms) {
                    if (form.paymentFormId == id) {
                        paymentForm = form;
                        break;
                    }
                }
                if (paymentForm == null) {
                    paymentForm = new PaymentFormSum(id);
                    paymentForms.add(paymentForm);
                }
                paymentForm.addAmounts(value, valueInCurrency, change, changeInCurrency);
            }

            Struct toData() throws DatabaseException {
                ArrayList<Struct> entries = new ArrayList<>();
                MapStruct record = new MapStruct();
                record.putInteger("CurrencyId", currencyId);
                for (PaymentFormSum paymentForm : paymentForms) {
                    entries.add(paymentForm.toData());
                }
                try {
                    record.putTable("PaymentForms", RecordUtils.tableFromCollection(entries));
                    return record;
                } catch (UdrException e) {
                    throw new DatabaseException(e.getMessage(), e);
                }
            }
        }

        /**
         * Seeds a zero entry for every currency and payment form pair, so forms with no payments
         * still show in the payload with zero sums and a zero count.
         */
        private PaymentSummaryBuilder(CurrencyList currencies, CustomerCardList paymentForms) {
            for (Currency2 currency : currencies.getItems()) {
                for (PaymentForm paymentForm : paymentForms.getItems()) {
                    addAmounts(currency.getCurrencyId(), paymentForm.getId(), Amounts.ZERO, Amounts.ZERO, Amounts.ZERO, Amounts.ZERO);
                }
            }
        }

        /**
         * Finds or creates the currency entry and then the form entry by linear search, so a given
         * id pair is never duplicated. Output follows first-seen order, which puts the seeded
         * pairs first.
         */
        void addAmounts(int currencyId, int paymentFormId, Decimal value, Decimal valueInCurrency, Decimal change, Decimal changeInCurrency) {
            CurrencySum currencySum = null;
            for (CurrencySum currency : currencies) {
                if (currency.currencyId == currencyId) {
                    currencySum = currency;
                    break;
                }
            }
            if (currencySum == null) {
                currencySum = new CurrencySum(currencyId);
                currencies.add(currencySum);
            }
            currencySum.addPaymentForm(paymentFormId, value, valueInCurrency, change, changeInCurrency);
        }

        Table buildPayload() throws DatabaseException {
            ArrayList<Struct> entries = new ArrayList<>();

            for (CurrencySum currency : currencies) {
                entries.add(currency.toData());
            }

            try {
                return RecordUtils.tableFromCollection(entries);
            } catch (UdrException e) {
                throw new DatabaseException(e.getMessage(), e);
            }
        }
    }
}
