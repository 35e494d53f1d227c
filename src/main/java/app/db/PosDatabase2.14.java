package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import app.catalog.DocNumberFormat;
import app.catalog.ElzabMera302Printer;
import app.catalog.FractionRecord;
import app.catalog.MaterialList;
import app.catalog.Product;
import app.catalog.Ingredient;
import app.catalog.ItemList;
import app.catalog.EntityList;
import app.coupons.Coupons;
import app.coupons.model.CouponItem;
import app.db.exec.CursorRowReader;
import app.db.exec.SqlHelper;
import app.db.exec.SqlException;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Cursor2;
import app.db.result.Struct;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptCoupon;
import app.receipt.ReceiptDetail;
import app.filter.Filter;
import app.filter.ProductFilter;
import app.resources.ResourceIds2;
import app.ui.AppContext;
import app.progress.ProgressListener;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import lombok.SneakyThrows;
import ui.progress.ProgressDialogReporter;

import static app.db.param.ValueFactory.createIntValue;
import static app.db.param.ValueFactory.createNumber;
import static app.db.param.ValueFactory.createString;
import static app.db.param.ValueFactory.createTimestamp;

public class PosDatabase2 extends ColumnQueryBuilder {

    protected final SQLiteDatabase database;

    /**
     * The %s placeholder takes the list of document types, such as RECEIPT_DOC_TYPES. COALESCE
     * returns 0 when the product has no matching items. Storno items and inactive receipts are not
     * counted.
     */
    private static String soldQuantityQuery = "SELECT COALESCE((SELECT SUM(ri.Quantity) FROM ReceiptItem ri LEFT JOIN Receipt r ON r.ReceiptId = ri.ReceiptId WHERE ri.ProductId = :ProductId AND ri.IsStorno = 0 AND r.IsActive = 1 AND r.Type IN (%s)), 0) AS SoldQuantity";

    private final static Database.DocumentType[] RECEIPT_DOC_TYPES = new Database.DocumentType[] {
            Database.DocumentType.dtReceipt,
            Database.DocumentType.dtReturnToReceipt,
            Database.DocumentType.dtInvoice,
            Database.DocumentType.dtInvoiceCorrection
    };

    private ElzabMera302Printer cache2 = null;
    private final Object lock = new Object();
    private String cachedText = "";

    @Override
    public boolean isOpen() throws DatabaseException {
        Cursor2 cursor = null;
        Cursor2 receiptCursor = null;
        CalendarDate lastReportDate = null;
        CalendarDate lastReceiptDate = null;

        try {
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("LastReportDate", Struct.FieldType.DATE);
            // ifnull makes the query yield one row even when FiscalReport is empty, so the
            // fallback date is read as if it were a real report date.
            cursor = SqlHelper.query(this.database, "SELECT ifnull(MAX(ReportDate), '1970-01-02 00:00:00.000') AS LastReportDate FROM FiscalReport", null, fieldTypes);
            if (cursor.next()) {
                // data ostatniego raportu
                lastReportDate = DateUtils.fromDate(cursor.current().getDate("LastReportDate"));
            }

            fieldTypes = new HashMap<>();
            fieldTypes.put("LastReceiptDate", Struct.FieldType.DATE);
            // The fallback here is one day earlier than the report fallback on line 78, so with no
            // sales and no reports the receipt date is never later than the report date and the
            // check on line 92 lets the method return true.
            receiptCursor = SqlHelper.query(this.database, "SELECT ifnull(MAX(OperationDate), '1970-01-01 00:00:00.000') AS LastReceiptDate FROM Receipt WHERE Type IN(1, 29) AND IsActive = 1 AND PrinterStatus = 1", null, fieldTypes);
            if (receiptCursor.next()) {
                // data ostatniej sprzedaży
                lastReceiptDate = DateUtils.fromDate(receiptCursor.current().getDate("LastReceiptDate"));
            }

            // A sale dated after the newest fiscal report means the day has not been closed, so
            // the state counts as not open.
            if (lastReportDate != null && lastReceiptDate != null && lastReceiptDate.compareTo(lastReportDate) > 0) {
                // sprzedaz z data wieksza niz ostatni raport
                return false;
            }

            // Sales with no readable report date are treated the same as sales after the last
            // report.
            if (lastReceiptDate != null && lastReportDate == null) {
                // sprzedaz bez raportu
                return false;
            }

        } catch (Exception e) {
            throw new DatabaseException("B\u0142\u0105d podczas odczytu z bazy informacji o ostatniej sprzeda\u017cy.", e);
        } finally {
            // Both cursors are closed here, on the early returns as well as on the exception path.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            if (receiptCursor != null) {
                receiptCursor.close();
            }
        }

        return true;
    }


    @Override
    @SneakyThrows
    public Product findProduct(String barcode, boolean isPlu, Database.ProductColumn... fields) {
        // With no columns given, a default set with all description, barcode and gastro columns is
        // loaded.
        if (fields.length == 0) {
            fields = new Database.ProductColumn[]{
                    Database.ProductColumn.ifAll,
                    Database.ProductColumn.ifDescription1,
                    Database.ProductColumn.ifDescription2,
                    Database.ProductColumn.ifDescription3,
                    Database.ProductColumn.ifDescription4,
                    Database.ProductColumn.ifDescription5,
                    Database.ProductColumn.ifDefaultBarcode,
                    Database.ProductColumn.ifTangoBarcode,
                    Database.ProductColumn.ifGastroAttribs,
                    Database.ProductColumn.ifMelviLixElements,
            };
        }

        EntityList list = queryProducts(
                fields,
                Database.ProductColumn.ifProductId, false,
                ProductFilter.ofBarcode(barcode), ProductFilter.ofActiveIn(true, isPlu));

        // An empty result throws instead of returning null. The message includes the barcode.
        if (list.size() == 0) {
            throw new QueryBuildException(AppContext.getInstance().getString(ResourceIds2.product_not_found) + " " + barcode + ".");
        }


        // With several matches, the first one in ProductId order is returned.
        return (Product) list.get2(0);
    }

    @Override
    public void loadTable(Database.TableName tableName) throws DatabaseException {
        // The table name is put into the SQL text, because identifiers cannot be bound as
        // parameters.
        String sql = String.format("DELETE FROM %s", tableName.toString());

        try {
            SqlHelper.execute(database, sql);
        } catch (SqlException e) {
            throw new DatabaseException("B\u0142\u0105d podczas czyszczenia tabeli " + tableName.toString());
        }

        // Resetting the sequence after the delete makes AUTOINCREMENT ids in the emptied table
        // start again at 1. Reversing the two steps would not reset the ids for the rows being
        // removed.
        sql = String.format("UPDATE sqlite_sequence SET seq = 0 WHERE name = '%s'", tableName.toString());
        try {
            SqlHelper.execute(database, sql);
        } catch (SqlException e) {
            throw new DatabaseException("B\u0142\u0105d podczas czyszczenia indeksu sqlite_sequence tabeli " + tableName.toString());
        }
    }

    @Override
    public void setItemState(int recordId, int state, boolean updateDate) throws DatabaseException {
        String sql;
        List<NamedValue> values = new ArrayList<>();

        values.add(createIntValue("ReceiptId", recordId));
        values.add(createIntValue("NielsenStopExport", state));

        try {
            if (updateDate) {
                sql = "UPDATE Receipt SET NielsenStopExport=:NielsenStopExport, LastUpdate=datetime() WHERE ReceiptId=:ReceiptId";
            } else {
                sql = "UPDATE Receipt SET NielsenStopExport=:NielsenStopExport WHERE ReceiptId=:ReceiptId";
            }

            // The UPDATE runs through the insert helper. The returned id is ignored.
            SqlHelper.insertAndGetId(this.database, sql, values, null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public Cursor openCursor(Filter... filters) throws DatabaseException {
        CursorRowReader reader = queryReceiptSms(filters);
        return reader.getCursor();
    }

    @Override
    public long getLastInsertId() {
        try {
            File f = new File(database.getPath());

            // The value returned is the size of the database file in bytes. Any failure, including
            // a missing file, gives 0.
            return f.length();
        } catch (Throwable tr) {
            return 0;
        }
    }

    @Override
    public void updateProductStock(int productId, Decimal soldAmount, Decimal soldValue, Decimal stockAmount, Decimal stockBlocked) throws DatabaseException {
        try {
            List<NamedValue> params = new ArrayList<>();

            params.add(createIntValue("ProductId", productId));
            params.add(createNumber("SoldAmount", soldAmount));
            params.add(createNumber("SoldValue", soldValue));
            params.add(createNumber("StockAmount", stockAmount));
            params.add(createNumber("StockBlocked", stockBlocked));

            // Sold amount, sold value and blocked stock grow by the given deltas, while
            // StockAmount is reduced by its delta. Pass the quantity moved, not the new totals.
            SqlHelper.insertAndGetId(this.database, "UPDATE Product SET SoldAmount = SoldAmount + :SoldAmount, SoldValue = SoldValue + :SoldValue, StockAmount = StockAmount - :StockAmount, StockBlocked = StockBlocked + :StockBlocked WHERE ProductId = :ProductId", params, null);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public int countBarcodes(String barcode) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            List<NamedValue> params = new ArrayList<>();
            // This string is not passed through String.format, so both percent signs reach SQL.
            // Two wildcards match the same as one, which gives a prefix match: "590" counts
            // "590123" as well as "590".
            params.add(createString("Code", barcode + "%%"));

            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("Cnt", Struct.FieldType.INTEGER);
            cursor = SqlHelper.query(this.database, "SELECT COUNT(*) AS Cnt from Barcode WHERE Code LIKE :Code", params, fieldTypes);

            if (cursor.next()) {
                return cursor.current().getInteger("Cnt");
            } else {
                return 0;
            }
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }


    @Override
    public void writeShopInfo(FiscalSettings settings) {
        // The stored keys do not follow the getter names. Each key takes whatever the getter
        // beside it returns, so readers of DaneSklepu must use the same pairing.
        writeTriple("DaneSklepu", "name", settings.getName()); // nazwa sklepu
        writeTriple("DaneSklepu", "city", settings.getHeader());
        writeTriple("DaneSklepu", "zipcode", settings.getTrailer());
        writeTriple("DaneSklepu", "street", settings.getCashier());
        writeTriple("DaneSklepu", "house", settings.getOwnerName());
        writeTriple("DaneSklepu", "apartmentno", settings.getLogo());
        writeTriple("DaneSklepu", "bankaccount", settings.getCountry());
        writeTriple("DaneSklepu", "bankname", settings.getTaxId());
        writeTriple("DaneSklepu", "nip", settings.getWebsite());
        writeTriple("DaneSklepu", "phonenumber", settings.getLanguage());
        writeTriple("DaneSklepu", "shopnumber", Integer.toString(settings.getPrecision()));
        writeTriple("DaneSklepu", "countrycode", settings.getPort());
        writeTriple("DaneSklepu", "email", settings.getReceiptNote());
        writeTriple("DaneSklepu", "kogln", settings.getOwnerAddress());
        writeTriple("DaneSklepu", "konreori", settings.getEori());
        writeTriple("DaneSklepu", "rola", Integer.toString(settings.getMaxCopies()));
        // A null decimals value is stored as an empty string.
        writeTriple("DaneSklepu", "sklepid", (settings.getDecimals() != null ? Integer.toString(settings.getDecimals()) : ""));
    }

    @Override
    public Cursor queryPriceRules(Database.PriceRuleColumn[] fields, Database.PriceRuleColumn priceListId, boolean onlyActive, Filter... filters) throws DatabaseException {
        // The result from queryPointsRules is returned as a plain Cursor. priceListId is passed
        // through unchanged.
        CursorRowReader reader = queryPointsRules(fields, priceListId, onlyActive, filters);

        return reader.getCursor();
    }

    @Override
    public String readString(String barcode, int productId) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            try {
                List<NamedValue> params = new ArrayList<>();
                params.add(createString("Code", barcode));
                params.add(createIntValue("ProductId", productId));

                HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
                fieldTypes.put("Name", Struct.FieldType.STRING);
                // Only rows for a product other than productId are matched. A code that belongs
                // only to this product returns null.
                cursor = SqlHelper.query(this.database, "SELECT Product.ProductId, Product.Name FROM " +
                        "Barcode, Product WHERE Code = :Code AND Barcode.ProductId = Product.ProductId AND " +
                        "Product.ProductId <> :ProductId", params, fieldTypes);

                if (cursor.next()) {
                    // barkod istnieje dla innego produktu
                    return cursor.current().getString("Name");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new DatabaseException(e.getMessage(), e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // null means no other product uses this barcode.
        return null;
    }

    @Override
    public ArrayList<Integer> getRecordIds(String advanceId) throws DatabaseException {
        ArrayList<Integer> ids = new ArrayList<>();

        Cursor2 cursor = null;
        try {
            List<NamedValue> params = new ArrayList<>();
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("ReceiptId", Struct.FieldType.INTEGER);

            params.add(createString("AdvanceId", advanceId));

            // Only active receipts and non-storno items whose index entry has type 24 and equals
            // advanceId are listed. A receipt with several such items appears more than once.
            cursor = SqlHelper.query(this.database, "SELECT r.ReceiptId FROM ReceiptItemIndex as rix, ReceiptItem as ri, Receipt as r WHERE " +
                    "rix.Type = 24 AND " +
                    "rix.ItemIndex = :AdvanceId AND " +
                    "ri.ReceiptItemId = rix.ReceiptItemId AND " +
                    "r.ReceiptId = rix.ReceiptId AND " +
                    "r.IsActive = 1 AND " +
                    "ri.IsStorno = 0", params, fieldTypes);

            while (cursor.next()) {
                int id = cursor.current().getInteger("ReceiptId");

                ids.add(id);
            }
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return ids;
    }

    @Override
    public ItemList getRuleCounter(int i, int type, boolean b) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            List<NamedValue> params = ValueFactory.newList();
            params.add(createIntValue("PacketId", i));
            params.add(createIntValue("Type", type));

            // IsAuto is bound only when the SQL text below refers to it.
            if (b) {
                params.add(createIntValue("IsAuto", 1));
            }

            String sql;

            // An id of 0 or below means all packets. The rows are then ordered by packet first, so
            // each packet's ingredients stay together.
            if (i <= 0) {
                sql = "SELECT * FROM Ingredient WHERE Type = :Type";
            } else {
                sql = "SELECT * FROM Ingredient WHERE PacketId = :PacketId AND Type = :Type";
            }

            if (b) {
                sql += " AND IsAuto = :IsAuto";
            }

            if (i <= 0) {
                sql += " ORDER BY PacketId, IngredientId";
            } else {
                sql += " ORDER BY IngredientId";
            }

            cursor = SqlHelper.query(database, sql, params, Ingredient.fieldTypes());

            return new ItemList(cursor);
        } catch (Exception ex) {
            throw new DatabaseException("B\u0142\u0105d podczas odczytu listy sk\u0142adnik\u00f3w z bazy.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    @Override
    public DocNumberFormat getDocNumberFormat(Database.DocumentType docType, int number) throws DatabaseException {
        try {
            // A null return means no format is stored for this document type and number.
            String format = readValue("DocFormatNumber", docFormatKey(docType, number));

            if (format != null) {
                return new DocNumberFormat(docType, number, format);
            }

            return null;
        } catch (Exception e) {
            throw new DatabaseException("B\u0142\u0105d podczas odczytu formatu numeru dokumentu z bazy.", e);
        }
    }

    @Override
    @SneakyThrows
    public Receipt loadReceipt(int receiptId, int mode) {
        Cursor2 cursor = null;
        Receipt receipt;

        try {
            try {
                List<NamedValue> params = new ArrayList<>();
                params.add(createIntValue("ReceiptId", receiptId));

                cursor = SqlHelper.query(this.database, "SELECT Receipt.*, Pos.Number AS PosNo FROM Receipt, Pos WHERE ReceiptId=:ReceiptId AND Pos.PosId = Receipt.PosId", params, Receipt.fieldTypes());

                // A missing receipt or missing Pos row raises an error, which is wrapped with the
                // receipt id below.
                if (!cursor.next()) {
                    throw new DatabaseException("Brak rachunku o ReceiptId = " + receiptId);
                }

                Struct row = cursor.current();
                receipt = new Receipt(row);

                // Items are added before entries and details are assigned, since those may refer
                // to the items.
                for (ReceiptItem item : loadReceiptItems(receipt)) {
                    receipt.addItem(item, true);
                }

                receipt.assignEntries(loadReceiptEntries(receipt), loadReceiptDetails(receipt));
                receipt.setAttachment(loadReceiptAttachment(receipt));
                receipt.setExtras(loadReceiptExtras(receipt));
                receipt.setRows(loadReceiptRows(receipt));

                List<ReceiptCoupon> coupons = loadReceiptCoupons(receipt);
                List<Coupons.Item> couponItems = new ArrayList<>();

                for (ReceiptCoupon coupon : coupons) {
                    // Each stored coupon is rebuilt with only its value and the default amount.
                    couponItems.add(new CouponItem(coupon.getValue(), Amounts.DEFAULT));
                }

                receipt.setCouponItems(couponItems);
                // Totals are recalculated from the loaded parts. The modified flag is cleared
                // last, so loading does not mark the receipt as changed.
                receipt.recalculate();
                receipt.setModified(false);
            } catch (Exception e) {
                e.printStackTrace();
                throw new DatabaseException("B\u0142\u0105d odczytu rachunku o ReceiptId=" + receiptId, e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return receipt;
    }

    @Override
    public MaterialList listPaymentPlans(boolean creating, boolean allIfEmpty) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            String where = "";
            List<Integer> paymentTypes = new ArrayList<>();
            List<NamedValue> params = new ArrayList<>();

            // where is always empty, so every row of FrakcjaDRS is returned in FrakId order.
            String sql = String.format("SELECT * FROM FrakcjaDRS WHERE 1=1%s ORDER BY FrakId", where);

            cursor = SqlHelper.query(this.database, sql, params, FractionRecord.fieldTypes());

            return new MaterialList(cursor, creating, allIfEmpty);
        } catch (Exception ex) {
            throw new DatabaseException("B\u0142\u0105d podczas odczytu listy frakcji DRS z bazy.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    @Override
    public void updateCustomerCard(CalendarDate xashDate, ProgressDialogReporter progressReporter) throws DatabaseException {
        // usuwanie danych sprzed podanej daty
        try {
            List<NamedValue> params = ValueFactory.newList();
            params.add(createTimestamp("dateTo", xashDate));

            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("ReceiptId", Struct.FieldType.INTEGER);

            // The highest ids are read before any delete runs. The cut-off for each table is then
            // a fixed id, and rows written during the purge are not affected.
            Cursor2 cur = SqlHelper.query(this.database, "SELECT max(ReceiptId) AS ReceiptId FROM Receipt WHERE OperationDate < :dateTo", params, fieldTypes);

            // When no older row exists, the id stays 0 and the matching deletes only touch rows
            // with id 0 or lower.
            int maxReceiptId = 0;
            if (cur != null && cur.next()) {
                maxReceiptId = cur.current().getInteger("ReceiptId");
            }
            cur.close();
            cur = null;

            fieldTypes.clear();
            fieldTypes.put("FiscalReportId", Struct.FieldType.INTEGER);

            cur = SqlHelper.query(this.database, "select max(FiscalReportId) AS FiscalReportId from FiscalReport where Creation < :dateTo", params, fieldTypes);

            int maxFiscalReportId = 0;
            if (cur != null && cur.next()) {
                maxFiscalReportId = cur.current().getInteger("FiscalReportId");
            }
            cur.close();
            cur = null;

            fieldTypes.clear();
            fieldTypes.put("ShiftId", Struct.FieldType.INTEGER);

            cur = SqlHelper.query(this.database, "select max(ShiftId) AS ShiftId from OperatorShift where ShiftStop < :dateTo", params, fieldTypes);

            int maxShiftId = 0;
            if (cur != null && cur.next()) {
                maxShiftId = cur.current().getInteger("ShiftId");
            }
            cur.close();
            cur = null;

            fieldTypes.clear();
            fieldTypes.put("ReportId", Struct.FieldType.INTEGER);

            cur = SqlHelper.query(this.database, "select max(ReportId) AS ReportId from FiscalReportECopy where ReportDate < :dateTo", params, fieldTypes);

            int maxReportId = 0;
            if (cur != null && cur.next()) {
                maxReportId = cur.current().getInteger("ReportId");
            }
            cur.close();
            cur = null;

            // Insertion order is the delete order. Tables keyed by ReceiptId come before Receipt
            // and FiscalReportVat comes before FiscalReport, so dependent rows are removed before
            // their parent rows. Keep new tables in that order.
            LinkedHashMap<String, Pair<String, String>> tables = new LinkedHashMap<>();
            tables.put("ReceiptItemRule", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptItemIndex", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("DocItemExt", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptItem", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptRateLog", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptPayment", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptCurrency", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptCoupon", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptBill", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptVat", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptPoints", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptDescription", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("AddReceiptOperator", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptToReceipt", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("PaymentPlan", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("DocExt", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("Receipt", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("FiscalReportVat", new Pair<>("FiscalReportId <= ?", Integer.toString(maxFiscalReportId)));
            tables.put("FiscalReport", new Pair<>("FiscalReportId <= ?", Integer.toString(maxFiscalReportId)));
            // Shifts with status 0 or 2 are kept even when they are older than the cut-off date.
            tables.put("OperatorShift", new Pair<>("ShiftId <= ? AND ShiftStatus NOT IN(0,2)", Integer.toString(maxShiftId)));
            tables.put("FiscalReportECopy", new Pair<>("ReportId <= ?", Integer.toString(maxReportId)));

            // Progress counts from 1 to the number of tables. For 21 tables the first stage reads
            // "[1/21]".
            int i = 0;
            for (String tableName : tables.keySet()) {
                String msg = String.format("Usuwanie danych:  [%d/%d]", ++i, tables.size());
                progressReporter.setStageDescription(msg);
                progressReporter.setProgress(ProgressListener.ProgressUnit.COUNT, i);

                // Each condition has a single placeholder, so one argument is bound per table.
                this.database.delete(tableName, tables.get(tableName).first, new String[]{tables.get(tableName).second});
            }
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }
}
