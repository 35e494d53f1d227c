package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.catalog.Barcode;
import app.catalog.GastroTransition;
import app.catalog.GastroTransitionList;
import app.catalog.Image2;
import app.catalog.ImageRelation;
import app.catalog.PointsRule;
import app.catalog.PointsRuleParam;
import app.catalog.PointsRuleProduct;
import app.catalog.PointsRuleProductCode;
import app.catalog.ProductGroup;
import app.catalog.ProductGroupList2;
import app.catalog.ReceiptItemRule;
import app.catalog.ReceiptPoints;
import app.catalog.ReceiptPointsParam;
import app.coupon.api.Coupon;
import datetime.CalendarDate;
import datetime.DateUtils;
import app.db.exec.CursorRowReader;
import app.db.exec.SqlException;
import app.db.exec.SqlHelper;
import app.filter.Filter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import app.loyalty.ImportRecord;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.receipt.Receipt;
import app.db.result.ArrayTable;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.rules.ImportOption;
import app.ui.AppContext;
import velmevan.IdFactories;

// This file is one piece of a larger class: the piece that reads and writes receipts,
// catalog items, gastro settings and loyalty rules in the POS database. Members declared
// in other pieces that this piece calls:
//   private static String buildExtTypeFilter()
//   private void downloadImages(PointsRule rule, HashSet<String> fileNames, String baseUrl, String imagePath) throws DatabaseException
//   private CursorRowReader queryCoupons(Filter... filters) throws DatabaseException
//   public void clearCache()
//   public String readKeyValue(String section, String key)
//   public void resetState()
//   public int countByCategory(SqlRecord record, boolean flag)
//   public void truncateTables()
//   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
public class PosDatabase2 extends ColumnQueryBuilder {
    protected final SQLiteDatabase database;
    private ProductGroupList2 cacheP1 = null;
    private final Object lock = new Object();

    /**
     * Looks up the receipt that the given item refers to. Item r1 points through ExtReceiptItemId
     * to item r2, and the returned fields describe r2 and its receipt. The result is null when r1
     * has no such link or the linked item or receipt is gone.
     */
    @Override
    public Struct getReceiptByItemId(int receiptItemId) throws DatabaseException {
        // The cursor is declared outside the try so the finally block can close it on both the
        // return and the exception paths.
        Cursor2 cursor = null;
        try {
            HashMap<String, Struct.FieldType> types = new HashMap<>();
            types.put("ReceiptPrinterNumber", Struct.FieldType.INTEGER);
            types.put("ReceiptSystemNumber", Struct.FieldType.INTEGER);
            types.put("ReceiptNr", Struct.FieldType.STRING);
            types.put("ReceiptExternalId", Struct.FieldType.STRING);
            types.put("ReceiptItemExternalId", Struct.FieldType.STRING);
            types.put("ReceiptDate", Struct.FieldType.DATE);

            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("ReceiptItemId", receiptItemId));

            cursor = SqlHelper.query(database, "SELECT rec2.PrinterNumber AS ReceiptPrinterNumber, rec2.ReceiptId as ReceiptSystemNumber, rec2.DocNr as ReceiptNr, rec2.ExternalId as ReceiptExternalId, r2.ExternalId as ReceiptItemExternalId, rec2.OperationDate as ReceiptDate from ReceiptItem r2, ReceiptItem r1, Receipt rec2 where r2.ReceiptItemId = r1.ExtReceiptItemId and rec2.ReceiptId = r2.ReceiptId and r1.ReceiptItemId = :ReceiptItemId", params, types);
            if (cursor.next()) {
                return cursor.current();
            }
            return null;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void rollback() throws DatabaseException {
        // Only additional barcodes are removed. Rows with IsDefault = 1 stay, so every product
        // keeps its main code.
        try {
            SqlHelper.execSql(database, "DELETE FROM Barcode WHERE IsDefault = 0");
        } catch (SqlException e) {
            throw new DatabaseException("Błąd podczas usuwania kodów dodatkowych");
        }
    }

    @Override
    public List<Image2> listPayments(int relationId) {
        // Returns images linked with RelationType 1 to the given relation id. The list is empty,
        // never null, when nothing matches.
        List<Image2> payments = new ArrayList<>();
        String sql = "SELECT Image.* FROM Image JOIN ImageRelation ON (Image.ImageId = ImageRelation.ImageId)  WHERE RelationId =  " + relationId + " AND RelationType = " + 1;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Image2 image = new Image2();
                image.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
                image.setImg(cursor.getBlob(cursor.getColumnIndex("Img")));
                image.setSize(cursor.getInt(cursor.getColumnIndex("Size")));
                image.setName(cursor.getString(cursor.getColumnIndex("Name")));
                image.setDescribe(cursor.getString(cursor.getColumnIndex("Describe")));
                image.setIsActive(cursor.getInt(cursor.getColumnIndex("IsActive")));
                image.setExternalId(cursor.getString(cursor.getColumnIndex("ExternalId")));
                image.setGroupType(cursor.getInt(cursor.getColumnIndex("GroupType")));
                payments.add(image);
            }
        }
        cursor.close();
        return payments;
    }

    @Override
    public Table getReceiptPointsStats(Receipt receipt) throws DatabaseException {
        try {
            // ExternalId IS NOT NULL keeps only rules with an external id, which the toString call
            // below relies on. Rule types from buildExtTypeFilter are left out.
            String sql2 = "SELECT RP.*, PR.ExternalId as ExternalId,PR.Type as RuleType FROM ReceiptPoints RP JOIN PointsRule PR ON (RP.RuleId = PR.RuleId) WHERE Posid = :posid AND ReceiptId = :ReceiptId AND ExternalId IS NOT NULL AND PR.Type NOT IN " + buildExtTypeFilter();
            ArrayTable receiptItemRules = new ArrayTable(Struct.FieldType.STRUCT);
            ArrayList<NamedValue> params2 = ValueFactory.newList();
            params2.add(ValueFactory.createIntValue("posid", receipt.getPosId()));
            params2.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
            HashMap<String, Struct.FieldType> t2 = ReceiptPoints.columnTypes();
            t2.put("ExternalId", Struct.FieldType.STRING);
            t2.put("RuleType", Struct.FieldType.INTEGER);
            Cursor2 cursor2 = SqlHelper.query(database, sql2, params2, t2);

            while (cursor2.next()) {
                Struct mr = cursor2.current();
                // RuleId and Ordinal together pick this rule row's parameters and items in the two
                // queries below. The same rule can occur more than once on a receipt with
                // different ordinals.
                Integer ruleId = mr.getInteger("RuleId");
                String str1 = mr.getString("Str1");
                Integer ruleType = mr.getInteger("RuleType");
                MapStruct value = new MapStruct();
                Integer ordinal = mr.getInteger("Ordinal");

                value.putString("RuleExtId", mr.getValue2("ExternalId").toString());
                value.putDecimal("Points", mr.getBigDecimal("Points"));
                // The column Number_1 is exposed to callers under the name Discount.
                value.putDecimal("Discount", mr.getBigDecimal("Number_1"));
                value.putString("Str1", str1);
                value.putInteger("Type", mr.getInteger("Type"));
                value.putInteger("RuleType", ruleType);
                value.putInteger("Ordinal", ordinal);
                value.putIdentifier("RuleId", IdFactories.create().createId(ruleId));
                value.putInteger("Int_1", mr.getInteger("Int_1"));
                value.putInteger("Int_2", mr.getInteger("Int_2"));
                value.putDecimal("Number_2", mr.getBigDecimal("Number_2"));
                value.putDecimal("Number_3", mr.getBigDecimal("Number_3"));

                ArrayList<NamedValue> params = ValueFactory.newList();
                params.add(ValueFactory.createIntValue("dPosId", receipt.getPosId()));
                params.add(ValueFactory.createIntValue("dReceiptId", receipt.getReceiptId()));
                params.add(ValueFactory.createIntegerValue("dRuleId", ruleId));
                params.add(ValueFactory.createIntegerValue("dReceiptPointsOrdinal", ordinal));
                // Custom parameters of this one rule row. An empty table is still attached when
                // there are none.
                String sql = "SELECT * FROM ReceiptPointsParam  WHERE PosId = :dPosId AND ReceiptId = :dReceiptId AND  RuleId =:dRuleId AND ReceiptPointsOrdinal=:dReceiptPointsOrdinal ";
                Cursor2 cursorAdditionalReceiptPointsParams = SqlHelper.queryWithMapper(database, sql, params, ReceiptPointsParam.fieldTypes(), null, true);
                ArrayTable customParameters = new ArrayTable(Struct.FieldType.STRUCT);
                while (cursorAdditionalReceiptPointsParams.next()) {
                    customParameters.add(cursorAdditionalReceiptPointsParams.current());
                }
                cursorAdditionalReceiptPointsParams.close();
                value.putTable("AdditionalReceiptPointsParams", customParameters);

                ArrayList<NamedValue> params3 = ValueFactory.newList();
                params3.add(ValueFactory.createIntValue("dPosId", receipt.getPosId()));
                params3.add(ValueFactory.createIntValue("dReceiptId", receipt.getReceiptId()));
                params3.add(ValueFactory.createIntegerValue("dRuleId", ruleId));
                params3.add(ValueFactory.createIntegerValue("dReceiptPointsOrdinal", ordinal));
                // Items are ordered by ReceiptItemId, so callers get them in the order they were
                // added to the receipt.
                String sql3 = "SELECT ReceiptItemRule.*  FROM ReceiptItemRule  WHERE PosId = :dPosId AND ReceiptId = :dReceiptId AND  RuleId =:dRuleId AND ReceiptPointsOrdinal=:dReceiptPointsOrdinal  ORDER BY ReceiptItemId";
                Cursor2 cursor = SqlHelper.queryWithMapper(database, sql3, params3, ReceiptItemRule.columnTypes(true), null, true);
                ArrayTable ruleItems = new ArrayTable(Struct.FieldType.STRUCT);
                while (cursor.next()) {
                    ruleItems.add(cursor.current());
                }
                cursor.close();
                value.putTable("ReceiptItemsRule", ruleItems);
                receiptItemRules.add(value);
            }
            cursor2.close();
            return receiptItemRules;
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu statystyk reguł z bazy.", e);
        }
    }

    @Override
    public List<String> getDocumentNames(int receiptId, int posId, PosDatabase.DocumentRelationType type) {
        try {
            List<String> docNames = new ArrayList<>();
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("ReceiptId", Struct.FieldType.INTEGER);
            fieldTypes.put("PosId", Struct.FieldType.INTEGER);
            Cursor2 cursor = null;
            try {
                ArrayList<NamedValue> params = new ArrayList<>();
                params.add(ValueFactory.createIntValue("ReceiptId2", receiptId));
                params.add(ValueFactory.createIntValue("PosId2", posId));
                // Finds documents that point to the given receipt through ReceiptToReceipt with
                // the given relation type.
                String sql = "Select ReceiptId, PosId from ReceiptToReceipt where ReceiptId2=:ReceiptId2 AND PosId2=:PosId2 AND Type=" + type.getValue();
                cursor = SqlHelper.query(database, sql, params, fieldTypes);
            } catch (Exception e) {
                throw new DatabaseException(e.getMessage(), e);
            }
            try {
                while (cursor.next()) {
                    Struct struct = cursor.current();
                    int rId = struct.getInteger("ReceiptId");
                    int pId = struct.getInteger("PosId");
                    // Rows with a zero receipt or POS id are skipped. Only the receipt id is
                    // returned as the document name, and the POS id is dropped.
                    if (rId != 0 && pId != 0) {
                        docNames.add(Integer.toString(rId));
                    }
                }
                return docNames;
            } catch (UdrException e2) {
                throw new DatabaseException(e2.getMessage(), e2);
            }
        } catch (Throwable th) {
            // rethrow passes any exception through unchanged, including the checked
            // DatabaseException, even though the signature declares none.
            throw rethrow(th);
        }
    }

    @Override
    public CalendarDate getDefaultProvider() {
        return DateUtils.now();
    }

    @Override
    public Barcode buildQuery(int productId, String code) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("ProductId", productId));
            params.add(ValueFactory.createStringValue("Code", code));
            cursor = SqlHelper.query(database, "SELECT * FROM Barcode WHERE ProductId=:ProductId AND Code=:Code", params, Barcode.columnTypes());
            if (cursor.next()) {
                return new Barcode(cursor.current());
            }
            return null;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public Cursor queryCursor(Filter... args) throws DatabaseException {
        return queryCoupons(args).getCursor();
    }

    @Override
    public ProductGroupList2 loadPaymentOptions(boolean useCache, boolean hideHiddenOnBiller, boolean includeActive, boolean includeInactive, boolean withItemCount) throws DatabaseException {
        // The cached list is reused only when the three visibility flags match those it was built
        // with. Any fresh load below replaces the cache, even when useCache is false.
        if (useCache && cacheP1 != null && cacheP1.includeActive == includeActive && cacheP1.includeInactive == includeInactive && cacheP1.hideHiddenOnBiller == hideHiddenOnBiller) {
            return cacheP1;
        }
        Cursor2 cursor = null;
        Cursor2 cursor2 = null;
        try {
            ArrayList<Filter> filters = new ArrayList<>();
            ArrayList<NamedValue> values = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            addActiveCondition(filters, sb, values, includeActive, includeInactive);
            // The HideOnPos setting only changes the item count subquery. Groups themselves are
            // not filtered by it.
            String hideOnPosFilter = Boolean.parseBoolean(readKeyValue("AndroBiller", "HideOnPos")) ? " AND HideOnPos = 0" : "";
            // WHERE 1=1 lets the conditions from addActiveCondition be appended as they are, each
            // starting with AND. Without the count, ItemCount is set to -1 so callers can tell
            // that no count was taken.
            String sql = withItemCount ? String.format("SELECT ProductGroup.*, (SELECT COUNT(*) FROM Product WHERE Product.GroupId = ProductGroup.GroupId AND Product.IsActive = 1%s) AS ItemCount FROM ProductGroup WHERE 1=1%s ORDER BY Name", hideOnPosFilter, sb.toString()) : String.format("SELECT ProductGroup.*, -1 AS ItemCount FROM ProductGroup WHERE 1=1%s ORDER BY Name", sb.toString());
            cursor = SqlHelper.query(database, sql, values, ProductGroup.getFieldTypes());
            HashMap<String, Struct.FieldType> types = new HashMap<>();
            types.put("GroupId", Struct.FieldType.INTEGER);
            types.put("ChildGroupId", Struct.FieldType.INTEGER);
            // The group tree is read whole and given to ProductGroupList2 together with the groups
            // to build the hierarchy.
            cursor2 = SqlHelper.query(database, "SELECT * FROM ProductGroupTree", null, types);
            ProductGroupList2 result = cacheP1 = new ProductGroupList2(cursor, cursor2, hideHiddenOnBiller, includeActive, includeInactive);
            return result;
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu listy grup towarowych z bazy.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (cursor2 != null) {
                cursor2.close();
            }
        }
    }

    @Override
    public void saveDocumentTotal(GastroTransitionList gastroTransitions) throws DatabaseException {
        try {
            // resetState and the truncateTables call in finally enclose the whole replacement.
            // truncateTables runs even when the delete or an insert fails.
            resetState();
            try {
                // The stored configuration is replaced completely. Old rows are deleted first,
                // then the new list is written.
                SqlHelper.insertAndGetId(database, "DELETE FROM GastroTransition", new ArrayList<>(), null);
                for (GastroTransition gastroTransition : gastroTransitions.getItems()) {
                    // Transitions without a product (id 0 or below) are not stored.
                    if (gastroTransition.getProductId() > 0) {
                        SqlHelper.insertAndGetId(database, gastroTransition.insertSql(), gastroTransition.getParameters(), "");
                    }
                }
                clearCache();
            } catch (SqlException e) {
                throw new DatabaseException("Błąd podczas zapisu konfiguracji usług gastronomicznych", e);
            }
        } finally {
            truncateTables();
        }
    }

    @Override
    public Cursor getOpeningBalanceCursor() throws DatabaseException {
        Cursor2 cursor = null;
        try {
            HashMap<String, Struct.FieldType> types = new HashMap<>();
            types.put("ProductId", Struct.FieldType.INTEGER);
            types.put("ExternalID", Struct.FieldType.STRING);
            types.put("StockAmount", Struct.FieldType.BIGDECIMAL);
            types.put("ProductName", Struct.FieldType.STRING);
            types.put("ProductGroupName", Struct.FieldType.STRING);
            types.put("ProductType", Struct.FieldType.INTEGER);
            types.put("VatRateValue", Struct.FieldType.BIGDECIMAL);
            types.put("Code", Struct.FieldType.STRING);
            types.put("HideOnPos", Struct.FieldType.INTEGER);
            types.put("IsActive", Struct.FieldType.INTEGER);
            types.put("GroupId", Struct.FieldType.INTEGER);
            types.put("UnitName", Struct.FieldType.STRING);
            types.put("Price1", Struct.FieldType.BIGDECIMAL);
            // The four document types are joined into a text like "a,b,c,d".
            PosDatabase.DocumentType[] documentTypes = {PosDatabase.DocumentType.dtReceipt, PosDatabase.DocumentType.dtReturnToReceipt, PosDatabase.DocumentType.dtInvoice, PosDatabase.DocumentType.dtInvoiceCorrection};
            StringBuilder documentTypesStr = new StringBuilder("");
            for (int i = 0; i < 4; i++) {
                documentTypesStr.append(documentTypes[i].getValue());
                if (i < 3) {
                    documentTypesStr.append(",");
                }
            }
            // GROUP BY gives one row per product. The condition bc.IsDefault = 1 leaves out
            // products that have no default barcode.
            String sql = String.format("SELECT p.ProductId, p.ExternalID, p.StockAmount, p.Name AS ProductName, pg.Name AS ProductGroupName, p.ProductType, vr.Value AS VatRateValue, bc.Code, p.HideOnPos, p.IsActive, pg.GroupId, un.Name AS UnitName, p.Price1 FROM Product p LEFT JOIN ProductGroup pg ON pg.GroupId = p.GroupId LEFT JOIN VatRate vr ON vr.VatRateId = p.VatRateId LEFT JOIN UnitName un ON un.UnitNameId = p.UnitNameId LEFT JOIN Barcode bc ON bc.ProductId = p.ProductId WHERE bc.IsDefault = 1 AND p.IsActive = 1 GROUP BY p.ProductId", documentTypesStr.toString());
            cursor = SqlHelper.query(database, sql, null, types);
            // The caller gets the raw cursor and must close it. Here it is closed only when
            // building it fails.
            if (cursor instanceof CursorRowReader) {
                return ((CursorRowReader) cursor).getCursor();
            }
            throw new Exception("Błąd programisty: błędny iterator");
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            throw new DatabaseException("Błąd podczas tworzenia bilansu otwarcia.", e);
        }
    }

    @Override
    public Coupon makePriceRule(PointsRule rule, String path) {
        try {
            HashSet<String> imagesName = new HashSet<>();
            Cursor2 cursor;
            try {
                // An inactive rule of type 1500 also loses its images. Other rules keep their
                // image links.
                if (rule.getType() == 1500 && !rule.isActive()) {
                    // Unlink the rule's images, then delete those no longer linked anywhere
                    HashSet<Integer> setImageId = new HashSet<>();
                    ArrayList<NamedValue> params3 = new ArrayList<>();
                    params3.add(ValueFactory.createIntValue("RelationId", rule.getRuleId()));
                    params3.add(ValueFactory.createIntValue("RelationType", 1));
                    String sql2 = "SELECT * FROM ImageRelation WHERE RelationId = :RelationId  AND RelationType = :RelationType";
                    cursor = SqlHelper.query(database, sql2, params3, ImageRelation.fieldTypes());

                    // Image ids are collected before the relations are deleted, because afterwards
                    // they could not be found any more.
                    while (cursor.next()) {
                        setImageId.add(cursor.current().getInteger("ImageId").intValue());
                    }
                    cursor.close();

                    resetState();
                    database.execSQL("DELETE FROM ImageRelation where RelationId = " + rule.getRuleId() + " AND RelationType = " + 1);
                    Iterator<Integer> it = setImageId.iterator();
                    while (it.hasNext()) {
                        Integer imageId = it.next();
                        ArrayList<NamedValue> params4 = new ArrayList<>();
                        params4.add(ValueFactory.createIntegerValue("ImageId", imageId));
                        String sql3 = "SELECT * FROM ImageRelation WHERE ImageId = :ImageId ";
                        Cursor2 cursor2 = SqlHelper.query(database, sql3, params4, ImageRelation.fieldTypes());
                        // An image is deleted only when no other relation still refers to it, so
                        // images shared with other rules stay.
                        if (!cursor2.next()) {
                            database.execSQL("DELETE FROM Image where ImageId = " + imageId);
                        }
                        cursor2.close();
                    }
                } else {
                    resetState();
                }

                // Parameters, product conditions and reward codes are deleted and then written
                // again from the rule, so entries missing from the rule are dropped.
                database.execSQL("DELETE FROM PointsRuleParam where RuleId = " + rule.getRuleId());
                database.execSQL("DELETE FROM PointsRuleProduct where RuleId = " + rule.getRuleId());
                database.execSQL("DELETE FROM PointsRuleProductCode where RuleId = " + rule.getRuleId());
                // countByCategory stores the rule and returns an id. A new rule (id 0) takes this
                // id, so the child rows below get the right RuleId.
                int autoRuleId = countByCategory(rule, false);
                if (rule.getRuleId() == 0 && autoRuleId > 0) {
                    rule.setRuleId(autoRuleId);
                }

                // A parent id of 0 is also set to the stored id.
                if (rule.getParent() != null && rule.getParent().getId().intValue() == 0) {
                    rule.getParent().setId(autoRuleId);
                }

                // Each range must get the rule id before it is stored.
                for (PointsRuleParam range : rule.getRanges()) {
                    range.setRuleId(rule.getRuleId());
                    countByCategory(range, false);
                    Integer paramType = range.getParamType();
                    // Parameter types 70 and 71 carry an image file name in Param2. These names
                    // are downloaded after saving.
                    if ((paramType.intValue() == 70 || paramType.intValue() == 71) && range.getParam2() != null && range.getParam2().length() > 0) {
                        imagesName.add(range.getParam2());
                    }
                }

                for (PointsRuleProduct condition : rule.getConditions()) {
                    condition.setRuleId(rule.getRuleId());
                    countByCategory(condition, false);
                }

                for (PointsRuleProductCode reward : rule.getRewards()) {
                    reward.setRuleId(rule.getRuleId());
                    countByCategory(reward, false);
                }

                clearCache();
            } catch (Exception e) {
                throw new DatabaseException(e.getMessage(), e);
            } finally {
                // truncateTables runs whether the save succeeded or failed.
                truncateTables();
            }

            // Images are downloaded only after the database work has finished. Their base address
            // comes from the PCLoyaltyService resourcesUrl setting.
            if (imagesName.size() > 0) {
                downloadImages(rule, imagesName, AppContext.getInstance().getDatabase().readKeyValue("PCLoyaltyService", ImportOption.resourcesUrl.toString()), path);
            }
            // The returned record reports the stored rule id, which is the new id for a rule that
            // had none.
            return new ImportRecord(rule.getRuleId(), rule.getType(), rule.getExternalId(), null, rule.getName(), null);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

}
