package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import android.util.SparseIntArray;
import app.catalog.Barcode;
import app.catalog.ColumnDef;
import app.catalog.Currency2;
import app.catalog.CurrencyList;
import app.catalog.Customer;
import app.catalog.FractionRecord;
import app.catalog.PaymentForm;
import app.catalog.PaymentTerms;
import app.catalog.ProductGroupList2;
import app.catalog.ProductList;
import app.catalog.ProductPackage;
import app.db.DatabaseSchema.CustomerColumn;
import app.db.DatabaseSchema.ProductColumn;
import app.db.DatabaseSchema.TableName;
import app.db.exec.CursorRowReader;
import app.db.exec.SqlException;
import app.db.exec.SqlHelper;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Cursor2;
import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import app.filter.Filter;
import app.receipt.Receipt;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class PosDatabase2 extends ColumnQueryBuilder {

    private CurrencyList currencyCache = null;

    private PaymentTerms paymentFormCache = null;

    private ProductGroupList2 productGroupCache = null;

    protected final SQLiteDatabase database;

    private final AppLogger logger;

    private final Object lock = new Object();

    @Override
    public void resetState() {
        database.beginTransaction();
    }

    @Override
    public void endTransaction() throws DatabaseException {
        getCustomerCount("delete from Config where ParamGroup = 'ParametryDRS' and ParamName like 'CompDRSFractionGroup_%'");
    }

    @Override
    public void moveRow(int oldRow, int newRow) throws DatabaseException {
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("ReceiptId", oldRow));
            params.add(ValueFactory.createIntValue("PosId", newRow));
            String sql;
            // A negative PosId deactivates the receipt on every POS; zero or more restricts the
            // update to that one POS.
            if (newRow >= 0) {
                sql = "UPDATE Receipt SET IsActive=0, LastUpdate=GETDATE() " +
                        "WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
            } else {
                sql = "UPDATE Receipt SET IsActive=0, LastUpdate=GETDATE() WHERE ReceiptId=:ReceiptId";
            }
            SqlHelper.insertAndGetId(database, sql, params, null);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public void updateReceiptPrinterStatus(int receiptId, int dbPosId,
                                           Receipt.FiscalStatus newStatus, int printerNumber, int printOff,
                                           boolean updateReportNumber) throws DatabaseException {
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("ReceiptId", receiptId));
            params.add(ValueFactory.createIntValue("PosId", dbPosId));
            params.add(ValueFactory.createIntValue("PrinterStatus", newStatus.getCode()));
            params.add(ValueFactory.createIntValue("PrinterNumber", printerNumber));
            params.add(ValueFactory.createIntValue("PrintoutNumber", printOff));
            StringBuilder sql = new StringBuilder("UPDATE Receipt SET PrinterStatus=:PrinterStatus, PrinterNumber=:PrinterNumber, PrintoutNumber=:PrintoutNumber, ");
            if (updateReportNumber) {
                // The new report number is one past the highest FiscalReportLastNum in Config, or
                // 1 when none is stored; it is read inside the same UPDATE, so the stored value
                // itself is not advanced here.
                sql.append("PrinterReportNumber=(SELECT ifnull(MAX(ParamValue), 0) + 1 FROM Config WHERE ParamName = 'FiscalReportLastNum'), ");
            }
            sql.append("LastUpdate=GETDATE() WHERE ReceiptId=:ReceiptId AND PosId=:PosId");
            SqlHelper.insertAndGetId(database, sql.toString(), params, null);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public Pair<Integer, Integer> getPriceRange(Filter... filters) throws DatabaseException {
        Cursor2 cursor2 = null;
        try {
            ArrayList<NamedValue> parameters = new ArrayList<>();
            String type = "";
            for (Filter filter : filters) {
                if (filter.getField() == Filter.Field.DOCUMENT_TYPE) {
                    type = " AND Type IN (:typeValue)";
                    parameters.add(ValueFactory.createString("typeValue", (String) filter.getValue()));
                } else if (filter.getField() == Filter.Field.COMMON_ID_RANGE) {
                    Pair<Integer, Integer> range = (Pair<Integer, Integer>) filter.getValue();
                    parameters.add(ValueFactory.createIntegerValue("minReceiptId", range.first));
                    parameters.add(ValueFactory.createIntegerValue("maxReceiptId", range.second));
                }
            }

            // Returns the nearest printout numbers just outside the receipt id range: the largest
            // below minReceiptId and the smallest above maxReceiptId. With printouts 5, 9 and 12
            // on receipts 3, 7 and 11, a range of 4..8 gives (5, 12).
            String sql = "select (select max(PrintoutNumber) from Receipt where PrintoutNumber IS NOT NULL and ReceiptId < :minReceiptId" +
                    type + ") as PrevPrintoutNum, (select min(PrintoutNumber) from Receipt where PrintoutNumber IS NOT NULL and ReceiptId > :maxReceiptId" +
                    type + ") as NextPrintoutNum";
            HashMap<String, FieldType> types = new HashMap<>();
            types.put("PrevPrintoutNum", FieldType.INTEGER);
            types.put("NextPrintoutNum", FieldType.INTEGER);
            cursor2 = SqlHelper.query(database, sql, parameters, types);
            // The query always yields one row; either value is null when no printed receipt lies
            // on that side of the range.
            while (cursor2.next()) {
                Struct row = cursor2.current();
                return new Pair<>(row.getInteger("PrevPrintoutNum"), row.getInteger("NextPrintoutNum"));
            }
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu z bazy zakresu numerów wydruków paragonów.", ex);
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
        }
        return null;
    }

    @Override
    public ArrayList<Integer> listReceiptIds(Filter... filters) {
        try {
            Cursor2 cursor = this.queryImages(filters);
            ArrayList<Integer> result = new ArrayList<>();
            try {
                while (cursor.next()) {
                    Struct row = cursor.current();
                    result.add(row.getInteger("ReceiptId"));
                }
            } catch (Exception ex) {
                throw new DatabaseException("Błąd podczas odczytu listy ID paragonów z bazy.", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        } catch (Throwable e1) {
            throw rethrow(e1);
        }
    }

    @Override
    public int countAll() throws DatabaseException {
        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> list = new ArrayList<>();
            HashMap<String, FieldType> fieldTypeMap = new HashMap<>();
            fieldTypeMap.put("seq", FieldType.INTEGER);
            // The autoincrement counter for Receipt gives the highest id ever handed out, not the
            // current row count; deleted receipts still count. It is 0 when no receipt has yet
            // been inserted.
            cursor = SqlHelper.query(database, "SELECT * FROM SQLITE_SEQUENCE where name = 'Receipt'", list, fieldTypeMap);
            while (cursor.next()) {
                Struct row = cursor.current();
                return row.getInteger("seq");
            }
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    @Override
    public void insertLog(int receiptId, int nextPosId, int logId, String message) {
        try {
            // The delete and insert run under one lock, so two loggers for the same receipt,
            // position and type cannot both insert and leave a duplicate description.
            synchronized (this.lock) {
                try {
                    ArrayList<NamedValue> list = new ArrayList<>();
                    list.add(ValueFactory.createIntValue("dReceiptId", receiptId));
                    list.add(ValueFactory.createIntValue("dPosId", nextPosId));
                    list.add(ValueFactory.createIntValue("dDescType", logId));
                    // Any previous description of this type is removed first, so each (receipt,
                    // position, type) keeps just one line, stored at ordinal 0.
                    SqlHelper.insertAndGetId(this.database, "DELETE FROM ReceiptDescription WHERE ReceiptId = :dReceiptId AND PosId = :dPosId AND DescType =:dDescType  ", list, "");
                    list = new ArrayList<>();
                    list.add(ValueFactory.createIntValue("dReceiptId", receiptId));
                    list.add(ValueFactory.createIntValue("dPosId", nextPosId));
                    list.add(ValueFactory.createIntValue("dDescType", logId));
                    list.add(ValueFactory.createIntValue("dOrdinal", 0));
                    list.add(ValueFactory.createString("dDescription", message));
                    SqlHelper.insertAndGetId(this.database, "INSERT INTO ReceiptDescription(ReceiptId, PosId, DescType, Ordinal, Description) VALUES (:dReceiptId,:dPosId,:dDescType,:dOrdinal,:dDescription) ", list, "");
                } catch (SqlException ex) {
                    throw new DatabaseException(ex.getMessage(), ex);
                }

            }
        } catch (Throwable e1) {
            throw rethrow(e1);
        }
    }

    @Override
    public CurrencyList getSalesTotals(boolean useCache, boolean filterActive, boolean filterSale) throws DatabaseException {
        // The cached list is reused only when asked for and built with the same filters
        if (!useCache || this.currencyCache == null || this.currencyCache.withActive != filterActive || this.currencyCache.withDefault != filterSale) {
            ArrayList<Filter> filterParams = new ArrayList<>();
            ArrayList<NamedValue> sqlParameters = new ArrayList<>();
            StringBuilder sqlWhereClause = new StringBuilder();
            this.addActiveCondition(filterParams, sqlWhereClause, sqlParameters, filterActive, filterSale);
            Cursor2 cursor = null;
            try {
                // The default currency comes first, then the rest by code in locale order; 1=1
                // lets the optional conditions each start with AND.
                String sql = String.format("SELECT * FROM Currency WHERE 1=1%s ORDER BY IsDefault DESC, Code COLLATE LOCALIZED ASC", sqlWhereClause);
                cursor = SqlHelper.query(this.database, sql, sqlParameters, Currency2.fieldTypes());
                this.currencyCache = new CurrencyList(cursor, filterActive, filterSale);
            } catch (Exception ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        }

        return this.currencyCache;
    }

    @Override
    public Cursor queryDefaultBarcodes() throws DatabaseException {
        Cursor2 cursor = null;
        try {
            Map<String, FieldType> colTypes = Barcode.columnTypes();
            colTypes.put("DefaultBarcode", FieldType.STRING);
            // Lists every non-default barcode of an active product together with its product's
            // default code. A product with no default barcode drops out, because b.IsDefault = 1
            // in the WHERE clause turns the left join into an inner one.
            cursor = SqlHelper.query(database, "SELECT a.*, b.Code AS DefaultBarcode, b.CodeTango AS DefaultBarcodeTango " +
                    "FROM Barcode a LEFT JOIN Barcode b ON b.ProductId = a.ProductId " +
                    "LEFT JOIN Product p ON p.ProductId = a.ProductId " +
                    "WHERE a.IsDefault = 0 AND b.IsDefault = 1 " +
                    "AND p.IsActive = 1 " +
                    "AND a.CodeTango NOT LIKE '%+'", null, colTypes);
            // Only a CursorRowReader can hand out the underlying Android cursor that the caller
            // receives.
            if (!(cursor instanceof CursorRowReader)) {
                throw new Exception("Błąd programisty: błędny iterator");
            }
            // The cursor is not closed on success; the caller owns the returned cursor and must
            // close it.
            return ((CursorRowReader) cursor).getCursor();
        } catch (Exception e) {
            // On failure the cursor is closed here, because no caller will receive it.
            if (cursor != null) {
                cursor.close();
            }
            throw new DatabaseException("Błąd podczas odczytu kodów dowiązanych z bazy.", e);
        }
    }

    @Override
    public FractionRecord loadStore(int id) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            // The id is an int, so building it straight into the SQL can only produce a number.
            String sql = "select * from FrakcjaDRS where ExternalId = " + id;
            cursor = SqlHelper.query(database, sql, null, FractionRecord.fieldTypes());
            // Only the first matching fraction is returned; null when none has this ExternalId.
            while (cursor.next()) {
                Struct struct = cursor.current();
                return new FractionRecord(struct, false);
            }
            return null;
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu frakcji DRS", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public void saveProductPacks(int product_id, ProductList packages) {
        try {
            try {
                ArrayList<NamedValue> list = ValueFactory.singleIntList("ProductId", product_id);
                // All packages of the product are deleted and written again, so the stored set
                // matches the given list exactly, and an empty list leaves none.
                SqlHelper.insertAndGetId(database, "DELETE FROM ProdOpak WHERE ProductId = :ProductId", list, null);

                for (ProductPackage note : packages.getPackages()) {
                    note.setProductId(product_id);
                    this.saveNote(note);
                }

                list = ValueFactory.singleIntList("ProductId", product_id);
                // The product's LastUpdate is set after its packages change, so the product counts
                // as modified.
                SqlHelper.insertAndGetId(database, "UPDATE Product SET LastUpdate = GETDATE() WHERE ProductId = :ProductId", list, null);
            } catch (DatabaseException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        } catch (Throwable e1) {
            throw rethrow(e1);
        }
    }

    @Override
    public Customer loadDocumentHeader(int customerId, boolean includeEntries) throws DatabaseException {
        try {
            Cursor2 cursor = null;
            try {
                ArrayList<NamedValue> sqlParameters = new ArrayList<>();

                String wherePart = "";
                // customerId is an int, so %d can only put a number into the SQL.
                wherePart += String.format(" AND CustomerId = %d", customerId);
                String sql = String.format("SELECT * FROM Customer WHERE 1=1%s", wherePart);
                cursor = SqlHelper.query(this.database, sql, sqlParameters, Customer.fieldTypes());
                // Only the first matching customer is built; null is returned when none exists.
                while (cursor.next()) {
                    Struct struct = cursor.current();
                    Customer customer = new Customer(struct);
                    // Accounts are loaded only when asked for; classifiers are always loaded.
                    if (includeEntries) {
                        List<Entry> entries = this.getCustomerAccounts(customer.getId());
                        customer.setEntries(entries);
                    }

                    List<Classifier> classifiers = this.loadCustomerDescriptions(customer.getId());
                    customer.setClassifiers(classifiers);
                    return customer;
                }
            } catch (Exception ex) {
                this.logger.logWithCause(Level.SEVERE, ex.getMessage(), ex);
                throw new DatabaseException("Błąd podczas odczytu kontrahenta z bazy.", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable e1) {
            throw rethrow(e1);
        }
        return null;
    }

    @Override
    public void renameRecord(int id, String new_id) throws DatabaseException {
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("CustomerId", id));
            params.add(ValueFactory.createString("ExternalId", new_id));
            String sql = "UPDATE Customer SET ExternalId = :ExternalId WHERE CustomerId = :CustomerId";
            SqlHelper.insertAndGetId(database, sql, params, null);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public Cursor queryProducts(ProductColumn[] columns, ProductColumn orderBy, boolean detailed,
                                boolean useCache, Filter... filters) throws DatabaseException {
        CursorRowReader reader = this.queryProducts2(columns, orderBy, detailed, useCache, filters);
        return reader.getCursor();
    }

    @Override
    public PaymentTerms getPaymentForms(boolean useCache, boolean filterActive, boolean filterSale) throws DatabaseException {
        // The cached list is reused only when asked for and built with the same filters
        if (!useCache || this.paymentFormCache == null || this.paymentFormCache.withActive != filterActive || this.paymentFormCache.withDefault != filterSale) {
            ArrayList<Filter> filterParams = new ArrayList<>();
            ArrayList<NamedValue> sqlParameters = new ArrayList<>();
            StringBuilder sqlWhereClause = new StringBuilder();
            this.addActiveCondition(filterParams, sqlWhereClause, sqlParameters, filterActive, filterSale);
            Cursor2 cursor = null;
            try {
                String sql = String.format("SELECT * FROM PaymentForm WHERE 1=1%s ORDER BY PaymentFormId", sqlWhereClause);
                cursor = SqlHelper.query(this.database, sql, sqlParameters, PaymentForm.fieldTypes());
                this.paymentFormCache = new PaymentTerms(cursor, filterActive, filterSale);
            } catch (Exception ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return this.paymentFormCache;
    }

    @Override
    public Cursor queryCustomers(CustomerColumn[] columns, CustomerColumn orderBy, boolean detailed, Filter... filters) throws DatabaseException {
        CursorRowReader reader = this.queryCustomers2(columns, orderBy, detailed, filters);
        return reader.getCursor();
    }

    @Override
    public void moveItem(int id, int id2) throws DatabaseException {
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("RuleId", id));
            params.add(ValueFactory.createIntValue("ExternalId", id2));

            SqlHelper.insertAndGetId(database, "UPDATE PointsRule SET ExternalId=:ExternalId, LastUpdate=GETDATE() " +
                    "WHERE RuleId=:RuleId", params, null);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public void saveProductGroupTree(SparseIntArray tree) throws DatabaseException {
        // The tree table is loaded before the new pairs are inserted.
        loadTable(TableName.ProductGroupTree);
        ArrayList<NamedValue> params = new ArrayList<>();
        try {
            // Each key is a child group and its value is the parent group, so a child can have
            // only one parent.
            for (int i = 0; i < tree.size(); i++) {
                params.clear();
                params.add(ValueFactory.createIntValue("ChildGroupId", tree.keyAt(i)));
                params.add(ValueFactory.createIntValue("GroupId", tree.valueAt(i)));
                SqlHelper.insertAndGetId(this.database, "INSERT INTO ProductGroupTree (GroupId, ChildGroupId) VALUES (:GroupId, :ChildGroupId)", params, null);
            }
            // The cached product groups are dropped only after every row has been inserted; if an
            // insert fails, the cache is left as it was.
            this.productGroupCache = null;
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public void saveDocFormatNumber(ColumnDef columnDef) throws DatabaseException {
        try {
            // The parameter name is built from the column type and length, and the column name is
            // stored under it in the DocFormatNumber group.
            writeTriple("DocFormatNumber", formatParamName(columnDef.getType(), columnDef.getLength()), columnDef.getName());
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas zapisu formatu numeru dokumentu do bazy.", ex);
        }

    }

}
