package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.catalog.Barcode;
import app.catalog.CardFormatList;
import app.catalog.CustomerCardFormat;
import app.catalog.GastroTransition;
import app.catalog.GastroTransitionList;
import app.catalog.ItemCollection;
import app.catalog.PosCoupon;
import app.catalog.Store;
import app.catalog.VatRate;
import app.catalog.VatRateList;

import app.db.result.Struct;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.exec.SqlHelper;
import app.db.exec.SqlException;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.filter.Filter;
import app.receipt.Receipt;
import app.receipt.DescriptionType;
import datetime.DateUtils;
import datetime.Period;
import fiscal.text.StringUtils;
import lombok.SneakyThrows;

public class PosDatabase2 extends ColumnQueryBuilder {

    private VatRateList cache = null;
    private final Object lock = new Object();
    protected final SQLiteDatabase database;

    @Override
    public CardFormatList countProducts(boolean truncate, boolean reset, boolean moveToTop) throws DatabaseException {
        Cursor2 cur = null;
        try {
            List<Filter> filters = new ArrayList<>();
            List<NamedValue> params = new ArrayList<>();
            StringBuilder where = new StringBuilder();
            addActiveCondition(filters, where, params, reset, moveToTop);
            String sql = String.format("SELECT * FROM CustomerCardFormat WHERE 1=1%s ORDER BY Prefix", where.toString());
            cur = SqlHelper.query(this.database, sql, params, CustomerCardFormat.fieldTypes());
            // The list is built before the finally block closes the cursor.
            return new CardFormatList(cur);
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu listy formatów kodów kart z bazy.", ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    @Override
    @SneakyThrows
    public void writeKeyValue(String paramGroup, String paramName){
        try {
            List<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createString("ParGroup", paramGroup));
            params.add(ValueFactory.createString("ParName", paramName));
            // insertAndGetId is used here only to run the statement, and its return value is
            // ignored.
            SqlHelper.insertAndGetId(this.database, "DELETE FROM Config WHERE ParamGroup=:ParGroup AND ParamName=:ParName", params, null);
        } catch (SqlException sqlEx) {
            throw new DatabaseException(sqlEx.getMessage(), sqlEx);
        }
    }

    @Override
    public int findIntValue(Document2.DocumentType type, int storeID) throws DatabaseException {
        // A missing counter is reported as 0.
        Integer value = loadDocumentCounter(type, storeID);
        return value != null ? value : 0;
    }

    @Override
    public void saveRecord(Store store, boolean forceInsert) throws DatabaseException {
        try {
            if (forceInsert || store.getStoreId() <= 0) {
                boolean keepId = forceInsert && store.getStoreId() > 0;
                // Passing "" rather than null as the last argument is what this class does
                // whenever it needs the generated ID back.
                int id = SqlHelper.insertAndGetId(this.database, store.getInsertSql(keepId), store.getParameters(), "");
                store.setStoreId(keepId ? store.getStoreId() : id);
            } else {
                SqlHelper.insertAndGetId(this.database, store.getUpdateSql(), store.getParameters(),null);
            }
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public ArrayList<Integer> getDepositIds(DescriptionType type, String customerExtId) throws DatabaseException {
        ArrayList<Integer> result = new ArrayList<>();
        Cursor2 cursor = null;
        try {
            List<NamedValue> params = new ArrayList<>();
            HashMap<String, Struct.FieldType> fields = new HashMap<>();
            fields.put("ReceiptId", Struct.FieldType.INTEGER);
            params.add(ValueFactory.createIntValue("DescType", type.getCode()));
            params.add(ValueFactory.createString("Description", customerExtId));
            cursor = SqlHelper.query(this.database, "SELECT ReceiptId FROM ReceiptDescription where DescType = :DescType and Description = :Description", params, fields);
            while (cursor.next()) {
                result.add(cursor.current().getInteger("ReceiptId"));
            }
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

   @Override
    public void saveBonus(VatRate rate, boolean forceInsert) throws DatabaseException {
        try {
            if (forceInsert || rate.getVatRateId() <= 0) {
                boolean keepId = forceInsert && rate.getVatRateId() > 0;
                int id = SqlHelper.insertAndGetId(this.database, rate.buildInsertSql(keepId), rate.toParams(), "");
                rate.setVatRateId(keepId ? rate.getVatRateId() : id);
            } else {
                SqlHelper.insertAndGetId(this.database, rate.getUpdateSql(), rate.toParams(), null);
            }
            // The cached VAT rate list is dropped after every successful write. It is not dropped
            // when the write throws.
            cache = null;
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public ItemCollection loadDocumentLines(int productId, boolean includeDefault) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            List<NamedValue> params = ValueFactory.createSingleIntParam("ProductId", productId);
            StringBuilder where = new StringBuilder();
            if (!includeDefault) {
                where.append(" AND IsDefault <> 1");
            }
            String sql = String.format("SELECT * FROM Barcode WHERE ProductId=:ProductId%s ORDER BY Code ASC", where);
            cursor = SqlHelper.query(this.database, sql, params, Barcode.columnTypes());
            return new ItemCollection(cursor);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public Struct getShiftSummary(int... shiftIds) throws DatabaseException {
        MapStruct stats = new MapStruct();
        Cursor2 cur = null;
        try {
            String whereShiftId = StringUtils.join(",", shiftIds);
            // The same type list limits both the active and the inactive counts, so the two counts
            // cover the same document kinds.
            String fiscalTypes = String.format("%d,%d,%d,%d,%d", 1, 8, 29, 30, 1025);
            String sql = String.format("SELECT COUNT(*) AS ReceiptCount FROM Receipt WHERE ShiftId IN (%s) AND Type IN (%s) AND IsActive = :IsActive", whereShiftId, fiscalTypes);

            HashMap<String, Struct.FieldType> fields = new HashMap<>();
            fields.put("ReceiptCount", Struct.FieldType.INTEGER);
            // One field map serves both queries. The first query simply does not return
            // SumTotalBruttoInactive.
            fields.put("SumTotalBruttoInactive", Struct.FieldType.BIGDECIMAL);

            List<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("IsActive", 1));

            cur = SqlHelper.query(this.database, sql, params, fields);
            // Stays 0 when no row comes back. The helper totals below all receive this active
            // count.
            int receiptCountActive = 0;
            if (cur.next()) {
                receiptCountActive = cur.current().getInteger("ReceiptCount");
                stats.putInteger("ReceiptCountActive", receiptCountActive);
            }

            sql = String.format("SELECT COUNT(*) AS ReceiptCount, SUM(TotalBrutto) AS SumTotalBruttoInactive FROM Receipt WHERE ShiftId IN (%s) AND Type IN (%s) AND IsActive = :IsActive",
                    whereShiftId, fiscalTypes);

            // The second query reuses the list, so it must be cleared first or IsActive would be
            // bound twice.
            params.clear();
            params.add(ValueFactory.createIntValue("IsActive", 0));

            cur = SqlHelper.query(this.database, sql, params, fields);
            if (cur.next()) {
                Struct receiptStats = cur.current();
                stats.putInteger("ReceiptCountInactive", receiptStats.getInteger("ReceiptCount").intValue());
                stats.putDecimal("SumTotalBruttoInactive", receiptStats.getBigDecimal("SumTotalBruttoInactive"));
            }

            // mergeStructs is followed by toMutableStruct so that stats can still be written with
            // put calls afterwards.
            stats = RecordUtils.toMutableStruct(RecordUtils.mergeStructs(stats, getSalesTotals(true, receiptCountActive, whereShiftId)));
            stats = RecordUtils.toMutableStruct(RecordUtils.mergeStructs(stats, getReceiptItemTotals(true, false, receiptCountActive, whereShiftId)));

            // The storno totals use the same key names as the regular item totals. They are copied
            // one by one under new names instead of merged, so they do not overwrite the
            // non-storno values.
            Struct storno = getReceiptItemTotals(true, true, receiptCountActive, whereShiftId);
            stats.putInteger("StornoItemsCount", storno.getInteger("ReceiptItemCount"));
            stats.putDecimal("StornoSumTotalBrutto", storno.getBigDecimal("ItemsTotalBrutto"));
            stats.putInteger("DiscountValueCount", storno.getInteger("DiscountValueCount"));
            stats.putInteger("DiscountPercentCount", storno.getInteger("DiscountPercentCount"));

            stats.putTable("Currencies", getPaymentsByCurrency(true, receiptCountActive, whereShiftId));
            stats.putDecimal("SumTotalBruttoOnlyWithDiscount", getDiscountTotals(true, receiptCountActive, whereShiftId).getBigDecimal("SumTotalBrutto"));

            stats = RecordUtils.toMutableStruct(RecordUtils.mergeStructs(stats, getCashTotals(true, whereShiftId)));

            Struct discountCoupons = getEmittedCouponTotals(true, whereShiftId);
            stats.putInteger("EmitedCouponsDrsCount", discountCoupons.getInteger("EmitedCouponsDrsCount"));
            stats.putDecimal("EmitedCouponsDrs", discountCoupons.getBigDecimal("EmitedCouponsDrs"));
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return stats;
    }

    @Override
    public PosCoupon findFreeDrsCoupon() throws DatabaseException {
        Cursor2 couponCursor = null;
        try {
            couponCursor = SqlHelper.query(this.database, "select * from PosKuponDRS where Status=1 order by PosKuponId limit 1", null, PosCoupon.columnTypes());

            if (couponCursor.next()) {
                return new PosCoupon(couponCursor.current());
            }
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu kodu wolnego kuponu DRS", ex);
        } finally {
            if (couponCursor != null) {
                couponCursor.close();
            }
        }
        return null;
    }

    @Override
    public void deleteRecord(int id) throws DatabaseException {
        try {
            List<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("PackageId", id));
            SqlHelper.insertAndGetId(this.database, "UPDATE Product SET PackageId = 0 WHERE PackageId = :PackageId", params, null);
            SqlHelper.insertAndGetId(this.database, "DELETE FROM ProdOpak WHERE PackageId = :PackageId", params, null);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public Cursor queryColumnsPage(int productId, Document2.DocumentField docFilter, boolean descending, int limit) throws DatabaseException {
        return queryGroupedProducts(productId, docFilter, descending, limit).getCursor();
    }

    @Override
    public int countByDocument(Receipt document) throws DatabaseException {
        return saveReceipt(document, false);
    }

    @Override
    public Cursor2 queryImages(Filter... filters) throws DatabaseException {
        // Builds a receipt-ID query by joining one condition per recognised filter with AND.
        // Filters with unrecognised fields, or with a period whose needed dates are null, add
        // nothing. With no usable filter the query has no WHERE and returns every receipt. The
        // cursor is returned open, so the caller must close it.
        try {
            NamedValue param;
            String sql = "";
            boolean reversedReceiptOrder = false;
            List<NamedValue> params = new ArrayList<>();

            List<String> whereClouses = new ArrayList<>(filters.length);
            for (Filter filter: filters) {
                // The range is inclusive at both ends. FromId is added inside the branch and ToId
                // falls through to the shared add below, so the pair {5, 9} matches IDs 5 through
                // 9.
                if(filter.getField() == Filter.FilterField.COMMON_ID_RANGE){
                    sql = "ReceiptId>=:FromId AND ReceiptId<=:ToId";
                    whereClouses.add(sql);
                    Pair intPair = (Pair) filter.getValue();
                    param = ValueFactory.createIntegerValue("FromId", (Integer) intPair.first);
                    params.add(param);
                    param = ValueFactory.createIntegerValue("ToId", (Integer) intPair.second);
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_TYPE){
                    // The filter value is put straight into the IN list as text, so it has to be a
                    // ready comma-separated list of type codes, such as "1,8". It has no named
                    // parameter, hence the continue.
                    sql = "Type IN (" + filter.getValue() +")";
                    whereClouses.add(sql);
                    continue;
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_EXT_TYPE){
                    // The whole string is bound as a single parameter, so this IN compares against
                    // one value and does not split a comma list.
                    sql = "ExtType IN (:extTypeValue)";
                    whereClouses.add(sql);
                    param = ValueFactory.createString("extTypeValue", (String) filter.getValue());
                } else if(filter.getField() == Filter.FilterField.COMMON_ISACTIVE_IN){
                    sql = "IsActive IN (:isActiveValue)";
                    whereClouses.add(sql);
                    param = ValueFactory.createString("isActiveValue", (String) filter.getValue());
                } else if (filter.getField() == Filter.FilterField.COMMON_DATE_LASTUPDATE_PERIOD) {
                    Period aPeriod = (Period) filter.getValue();
                    switch (aPeriod.getType()) {
                        case BEGIN_AND_END:
                            // Both bounds are exclusive. A row updated exactly at the begin or end
                            // timestamp is not matched.
                            if (aPeriod.getBegin() == null || aPeriod.getEndOrToday() == null) {
                               continue;
                            }
                            sql = "LastUpdate > :LastUpdateStart AND LastUpdate < :LastUpdateEnd";
                            whereClouses.add(sql);
                            param = ValueFactory.createTimestamp("LastUpdateStart", aPeriod.getBegin());
                            params.add(param);
                            param = ValueFactory.createTimestamp("LastUpdateEnd", aPeriod.getEndOrToday());
                            break;
                        case START_DAY:
                            if (aPeriod.getBegin() == null) {
                                continue;
                            }
                            sql = "LastUpdate > :LastUpdate";
                            whereClouses.add(sql);
                            param = ValueFactory.createTimestamp("LastUpdate", aPeriod.getBegin());
                            break;
                        default:
                            continue;
                    }
                } else if (filter.getField() == Filter.FilterField.COMMON_DATE_OPERATION_PERIOD) {
                    Period aPeriod = (Period) filter.getValue();
                    switch (aPeriod.getType()) {
                        // OperationDate is inclusive of the begin instant, unlike the LastUpdate
                        // bounds above.
                        case START_DAY:
                            if (aPeriod.getBegin() == null) {
                                continue;
                            }
                            sql = "OperationDate >= :OperationDate";
                            whereClouses.add(sql);
                            param = ValueFactory.createTimestamp("OperationDate", aPeriod.getBegin());
                            break;
                        case TODAY:
                            // TODAY means from local midnight of the current day, computed at the
                            // time of the call.
                            sql = "OperationDate >= :OperationDate";
                            whereClouses.add(sql);
                            param = ValueFactory.createTimestamp("OperationDate", DateUtils.startOfDay(DateUtils.now()));
                            break;
                        default:
                            continue;
                    }
                } else if (filter.getField() == Filter.FilterField.RECEIPT_PRINTOUT_NO_RANGE ||
                        filter.getField() == Filter.FilterField.RECEIPT_PRINTOUT_NO_RANGE_ORDERED) {
                    sql = "PrintoutNumber>=:FromPrintoutNo AND PrintoutNumber<=:ToPrintoutNo";
                    whereClouses.add(sql);
                    Pair intPair = (Pair<Integer, Integer>) filter.getValue();
                    param = ValueFactory.createIntegerValue("FromPrintoutNo", (Integer) intPair.first);
                    params.add(param);
                    param = ValueFactory.createIntegerValue("ToPrintoutNo", (Integer) intPair.second);
                    // Only the ordered variant switches the sort to PrintoutNumber. The plain
                    // range variant still sorts by ReceiptId.
                    if(filter.getField() == Filter.FilterField.RECEIPT_PRINTOUT_NO_RANGE_ORDERED) {
                        reversedReceiptOrder = true;
                    }
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_PRINTERSTATUS_IN) {
                    sql = "PrinterStatus IN (:printerStatusTypes)";
                    whereClouses.add(sql);
                    param = ValueFactory.createString("printerStatusTypes", (String)filter.getValue());
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_NIELSEN_EXPORTED) {
                    sql = "NielsenExported IN (:isExportedValue)";
                    whereClouses.add(sql);
                    param = ValueFactory.createString("isExportedValue", (String)filter.getValue());
                } else if (filter.getField() == Filter.FilterField.DOCUMENT_NIELSEN_DO_NOT_EXPORT_ANYMORE) {
                    sql = "NielsenStopExport IN (:NielsenStopExport)";
                    whereClouses.add(sql);
                    param = ValueFactory.createString("NielsenStopExport", (String) filter.getValue());
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_TRIFFT_EXPORTED){
                    // Correlated on both ReceiptId and PosId, so a description row only counts for
                    // the receipt of the same POS.
                    sql = "EXISTS (" +
                            "      SELECT 1 " +
                            "      FROM ReceiptDescription " +
                            "      WHERE ReceiptDescription.ReceiptId = Receipt.ReceiptId " +
                            "        AND ReceiptDescription.PosId = Receipt.PosId " +
                            "        AND ReceiptDescription.DescType = 216" +
                            "        AND ReceiptDescription.Description = 0 " +
                            " )";
                    whereClouses.add(sql);
                    continue;
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_PC_PARAGON_EXPORTED){
                    sql = "EXISTS (" +
                        "      SELECT 1 " +
                        "      FROM ReceiptDescription " +
                        "      WHERE ReceiptDescription.ReceiptId = Receipt.ReceiptId " +
                        "        AND ReceiptDescription.PosId = Receipt.PosId " +
                        "        AND ReceiptDescription.DescType = 127" +
                        "        AND ReceiptDescription.Description = 0 " +
                        " )";
                    whereClouses.add(sql);
                    continue;
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_REPORT_NUMBER) {
                    sql = "PrinterReportNumber = :DailyReportNum";
                    whereClouses.add(sql);
                    param = ValueFactory.createIntegerValue("DailyReportNum", (Integer)filter.getValue());
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_DOCNR_ISEMPTY) {
                   // The filter supplies its own SQL fragment and no parameters.
                   sql = filter.getWhereClause();
                   whereClouses.add(sql);
                   continue;
                } else {
                    continue;
                }
                // Branches that end in continue either take no named parameter or have already
                // added theirs. Every other branch leaves its last parameter in param, and it is
                // added here, once per filter.
                params.add(param);
            }
            HashMap<String, Struct.FieldType> fields = new HashMap<>();
            fields.put("ReceiptId", Struct.FieldType.INTEGER);

            sql = "";
            StringBuilder where =  new StringBuilder(sql);
            for(int i=0; i<whereClouses.size(); i++ ){
                if(i>0){
                    where.append(" AND ");
                }
                where.append(whereClouses.get(i));
            }
             // A WHERE is only added when at least one clause was collected, so an empty filter
             // list still gives valid SQL.
             sql = "SELECT ReceiptId FROM Receipt" + ((!whereClouses.isEmpty()) ? " WHERE " + where.toString() : "");
            // The default order is ascending ReceiptId. Only RECEIPT_PRINTOUT_NO_RANGE_ORDERED
            // changes it.
            if(reversedReceiptOrder){
                StringBuilder buf = new StringBuilder();
                buf.append(sql);
                buf.append(" ORDER BY PrintoutNumber");
                sql = buf.toString();
            } else {
                StringBuilder buf = new StringBuilder();
                buf.append(sql);
                buf.append(" ORDER BY ReceiptId");
                sql = buf.toString();
            }

            Cursor2 cur = SqlHelper.query(this.database, sql, params, fields);
            return cur;
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu listy ID paragonów z bazy.", ex);
        }
    }

    @Override
    public int findMaxReceiptId(Document2.DocumentType type, Integer extType) throws DatabaseException {
        Cursor2 cur = null;
        try {
            List<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("Type", type.getValue()));
            if (extType != null) {
                params.add(ValueFactory.createIntegerValue("ExtType", extType));
            }

            HashMap<String, Struct.FieldType> fields = new HashMap<>();
            fields.put("maxid", Struct.FieldType.INTEGER);

            String sql = "SELECT MAX(ReceiptId) AS maxid FROM Receipt WHERE Type = :Type and IsActive = 1";
            if (extType != null) {
                sql += " and ExtType = :ExtType";
            }
            cur = SqlHelper.query(this.database, sql, params, fields);
            // 0 is returned only when no row comes back at all.
            return cur.next() ? cur.current().getInteger("maxid") : 0;
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    @Override
    public Integer[] getDocumentIds(String customerExtId) throws DatabaseException {
        List<Integer> ids = new ArrayList<>();
        HashMap<String, Struct.FieldType> fields = new HashMap<>();

        fields.put("ReceiptId", Struct.FieldType.INTEGER);
        Cursor2 cursor = null;
        try {
            List<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createString("Description", customerExtId));
            // The numeric codes are formatted into the SQL and only the description is bound. The
            // == operator is SQLite's equality, the same as =.
            String sql = String.format("select R.ReceiptId from Receipt R where Type = %s and ExtType = %s and IsActive = 1 and " +
                    "(select count(*) from ReceiptDescription RD where RD.ReceiptId == R.ReceiptId and RD.DescType == %s and RD.Description = :Description) > 0 " +
                    "order by R.ReceiptId ", 45, 1, 226);
            cursor = SqlHelper.query(this.database, sql, params, fields);
            while (cursor.next()) {
                ids.add(cursor.current().getInteger("ReceiptId"));
            }
            return ids.toArray(new Integer[ids.size()]);
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu ID otwartych worków DRS", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public String getRuleName(int customerId) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            List<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("CustomerId", customerId));

            HashMap<String, Struct.FieldType> fields = new HashMap<>();
            // The key here is "Externalid" while the read below uses "ExternalId". Changing either
            // one may change how the column is typed.
            fields.put("Externalid", Struct.FieldType.STRING);

            cursor = SqlHelper.query(this.database, "SELECT ExternalId FROM Customer WHERE CustomerId = :CustomerId", params, fields);

            return cursor.next() ? cursor.current().getString("ExternalId") : "";
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public GastroTransitionList getDocumentTotals() throws DatabaseException {
        Cursor2 cursor = null;
        try {
            List<NamedValue> params = new ArrayList<>();
            String sql = "SELECT gt.Type, gt.VatRateId, gt.ProductId, p.Name FROM GastroTransition gt LEFT JOIN Product p ON gt.ProductId = p.ProductId";
            cursor = SqlHelper.query(this.database, sql, params, GastroTransition.columnTypes());
            // VAT rates are passed along so that the list can resolve VatRateId for each row.
            VatRateList vatRates = getVatRates(true, true, false);
            return new GastroTransitionList(cursor, vatRates);
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu listy usług gastronomicznych z bazy.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
