package app.db;

import android.database.sqlite.SQLiteDatabase;
import app.receipt.FiscalReport;
import app.receipt.Receipt;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;

import app.catalog.Operator;
import app.catalog.OperatorList;
import app.catalog.OperatorProfile;
import app.catalog.CustomerCardList;
import app.catalog.Phrase;
import app.catalog.ProductGroupList;
import app.catalog.PointsRule;
import app.catalog.PointsRuleParam;
import app.catalog.MaterialList;
import app.catalog.ProductGroupList2;
import app.catalog.MelviLixComponent;
import app.catalog.Product;
import app.catalog.MelviLix;
import app.catalog.ProductItemList;
import app.catalog.CountryList;
import app.catalog.Currency2;
import app.catalog.CurrencyList;
import app.catalog.SqlRecord;
import app.catalog.Country;
import app.catalog.FractionRecord;

import app.loyalty.PromoRules;
import app.loyalty.RuleLimits;
import app.loyalty.ImportRecord;

import app.db.result.Struct;
import app.db.result.MapStruct;
import app.db.result.Cursor2;
import app.db.result.UdrException;
import app.db.result.RecordUtils;

import app.db.exec.SqlException;
import app.db.exec.SqlHelper;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;

import app.filter.Filter;
import app.rules.ImportOption;
import app.sync.ImportState;
import io.printer.connection.AppLogger;
import app.ui.AppContext;

public class PosDatabase2 extends PosDatabase {

    /**
     * Selects receipts carrying a description of type 49 and no description of type 50, one row
     * per type-49 description. The type-46 description comes from a scalar subquery, so the column
     * is null when it is absent. Rows are ordered by ReceiptId, then PosId, keeping output stable
     * across runs.
     */
    private static final String DATA_FILE_QUERY = "SELECT "
            + "Receipt.ReceiptId, "
            + "Receipt.PosId, "
            + "Receipt.Type as DocType, "
            + "Receipt.Creation, "
            + "Receipt.DocNr, "
            + "Receipt.CustomerCard,"
            + "Receipt.TotalBrutto,  "
            + " ReceiptDescription.Description as ReceiptServiceRequestId, "
            + "(Select  Description From ReceiptDescription WHERE ReceiptDescription.DescType=46 AND ReceiptDescription.ReceiptId=Receipt.ReceiptId AND ReceiptDescription.PosId=Receipt.PosId )as ReceipttransactionUUID "
            + "FROM ReceiptDescription JOIN receipt ON  "
            + "(Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId) "
            + "WHERE (ReceiptDescription.DescType=49 "
            + "AND NOT EXISTS(Select  * From ReceiptDescription  WHERE ReceiptDescription.DescType = 50"
            + " AND (ReceiptDescription.ReceiptId = Receipt.ReceiptId AND ReceiptDescription.PosId = Receipt.PosId) )) "
            + "ORDER BY "
            + " Receipt.ReceiptId, "
            + "Receipt.PosId ";

    /**
     * Cleared or rebuilt by the save methods below so that later reads do not serve stale rows.
     */
    private CurrencyList cacheY = null;
    private CustomerCardList cache2 = null;
    private ProductGroupList2 cacheP1 = null;
    private OperatorList cache3 = null;
    private ProductGroupList cache4 = null;
    private final AppLogger logger;
    protected final SQLiteDatabase database;

    @Override
    public FiscalReport getFiscalReport(int fiscalReportNumber, int posId) throws DatabaseException {
        FiscalReport report = null;
        Cursor2 cursor = null;

        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("FiscalReportNumber", fiscalReportNumber));
            // The PosId parameter is bound only when the SQL below names it, so the parameter list
            // and the query text must keep the same condition.
            if (posId > 0) {
                params.add(ValueFactory.createIntValue("PosId", posId));
            }
            HashMap<String, Struct.FieldType> types = new HashMap<>();
            Struct.FieldType intType = Struct.FieldType.INTEGER;
            types.put("PosId", intType);
            types.put("FiscalReportId", intType);
            types.put("OperatorId", intType);
            types.put("ReportDate", Struct.FieldType.DATE);
            types.put("Type", intType);
            types.put("FiscalReportNumber", intType);
            types.put("ReceiptCount", intType);
            types.put("PrintoutCount", intType);
            types.put("ExternalId", Struct.FieldType.STRING);
            String sql = posId > 0
                    ? "SELECT * FROM FiscalReport WHERE FiscalReportNumber=:FiscalReportNumber" + " AND PosId=:PosId"
                    : "SELECT * FROM FiscalReport WHERE FiscalReportNumber=:FiscalReportNumber";
            cursor = SqlHelper.query(this.database, sql, params, types);

            if (cursor.next()) {
                report = new FiscalReport(cursor.current());
                // Totals are loaded only for a found report, once for receipts and once for
                // invoices.
                readFiscalReportTotals(report, FiscalReport.TotalsType.ft00_Receipts);
                readFiscalReportTotals(report, FiscalReport.TotalsType.ft01_Invoices);
            }
        } catch (Exception ex) {
            // Every failure, including one while reading totals, is wrapped so callers see a
            // single exception type.
            throw new DatabaseException("Błąd podczas odczytu raportów fiskalnych z bazy.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return report;
    }

    @Override
    public MaterialList findPosById(String posId) throws DatabaseException {
        Cursor2 cursor = null;

        MaterialList posList;

        try {
            ArrayList<NamedValue> parameters = new ArrayList<>();
            // The % wildcards are added here. Any % or _ inside posId also acts as a wildcard.
            parameters.add(ValueFactory.createString("Name", "%" + posId + "%"));

            String sql = "select * from FrakcjaDRS where Nazwa like :Name and (ExtId is null or ExtId='') order by FrakId desc";
            cursor = SqlHelper.query(this.database, sql, parameters, FractionRecord.fieldTypes());

            posList = new MaterialList(cursor, true, true);
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu frakcji DRS", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return posList;
    }

    /**
     * Retries the image import for loyalty rules whose graphics were not fully imported
     * and stores the ids of the rules that are still incomplete.
     */
    @Override
    public void deleteByName(String destination) {
        try {
            String ruleIds = AppContext.getInstance().getConfig().readKeyValue("PCLoyaltyService", ImportOption.incompletedImportedGraphicsForRule.toString());
            if (ruleIds != null && ruleIds.length() != 0) {
                ArrayList<Integer> ids = new ArrayList<>();
                // The stored value is a semicolon-separated list of rule ids, for example
                // "12;40;7", and it is written back below in the same format.
                String[] parts = ruleIds.split(";");

                for (String part : parts) {
                    ids.add(Integer.valueOf(part));
                }

                String resourcesUrl = AppContext.getInstance().getConfig().readKeyValue("PCLoyaltyService", ImportOption.resourcesUrl.toString());
                this.logger.log(Level.INFO, "[PC-Loyalty] Rozpoczęcie importu obrazków niezapisanych wraz z regułą systemu PC-Loyalty ");
                // Collects the ids of rules whose images are still incomplete. The setting is
                // overwritten with this list at the end, so a rule that succeeds drops out of it.
                String incompleteIds = "";

                for (Integer ruleId : ids) {
                    Cursor2 paramCursor = null;
                    Cursor2 ruleCursor = null;

                    // A failure for one rule is logged and the loop moves on to the next. That
                    // rule's id is then not added to incompleteIds, so it is not retried on the
                    // next run.
                    try {
                        ArrayList<NamedValue> ruleParams = new ArrayList<>();
                        ruleParams.add(ValueFactory.createIntegerValue("RuleId", ruleId));
                        ruleCursor = SqlHelper.query(this.database, "SELECT * FROM PointsRule WHERE RuleId=:RuleId", ruleParams, PointsRule.fieldTypes());

                        PointsRule rule = null;
                        // If several rows were returned, the last one wins. If none were, rule
                        // stays null, and the calls below throw, which is caught per rule.
                        while (ruleCursor.next()) {
                            Struct row = ruleCursor.current();
                            rule = new PointsRule(row);
                            // Gives the rule a fresh import record with no limits, so the expired
                            // flag checked after downloading reflects only this download attempt.
                            rule.setParent(new ImportRecord(rule.getRuleId(), Integer.valueOf(rule.getType()), rule.getExternalId(), ImportState.ImportStatus.Completed, rule.getName(), new RuleLimits(new ArrayList<>(), new ArrayList<>())));
                        }

                        // A set, so an image named by both parameter types is downloaded once.
                        HashSet<String> images = new HashSet<>();
                        ArrayList<NamedValue> paramParams = new ArrayList<>();
                        paramParams.add(ValueFactory.createIntegerValue("RuleId", ruleId));
                        // Images are looked up only in parameters of types 70 and 71, using their
                        // Param2 value.
                        paramParams.add(ValueFactory.createIntValue("Type1", 70));
                        paramParams.add(ValueFactory.createIntValue("Type2", 71));
                        paramCursor = SqlHelper.query(this.database, "SELECT * FROM PointsRuleParam WHERE RuleId=:RuleId AND (ParamType =:Type1  OR  ParamType =:Type2 )", paramParams, PointsRuleParam.columnTypes());

                        while (paramCursor.next()) {
                            PointsRuleParam param = new PointsRuleParam(paramCursor.current());
                            if (param.getParam2() != null) {
                                images.add(param.getParam2());
                            }
                        }

                        this.downloadImages(rule, images, resourcesUrl, destination);
                        // The expired flag on the parent record decides success. The rule is kept
                        // for a retry only when that flag is set.
                        if (!rule.getParent().isExpired()) {
                            String imageNames = "";

                            Iterator<String> iterator = images.iterator();
                            while (iterator.hasNext()) {
                                // Names are concatenated with no separator and are used only for
                                // the log message.
                                imageNames = imageNames + iterator.next();
                            }

                            this.logger.log(Level.INFO, "[PC-Loyalty] Import obrazków " + imageNames + " dla reguły o identyfikatorze [" + ruleId + "] zakończony sukcesem.");
                        } else {
                            incompleteIds = incompleteIds + ruleId + ";";
                        }
                    } catch (Exception ex) {
                        this.logger.logWithCause(Level.WARNING, ex.getMessage(), ex);
                    } finally {
                        if (ruleCursor != null) {
                            ruleCursor.close();
                        }

                        if (paramCursor != null) {
                            paramCursor.close();
                        }

                    }
                }

                this.logger.log(Level.INFO, "[PC-Loyalty] Zakończenie importu obrazków niezapisanych wraz z regułą systemu PC-Loyalty ");
                // Strips the trailing semicolon, so "12;40;" is stored as "12;40".
                if (incompleteIds.length() > 0) {
                    incompleteIds = incompleteIds.substring(0, incompleteIds.length() - 1);
                }

                this.logger.log(Level.INFO, "[PC-Loyalty] Rozpoczęcie zapisu informacji o regułach w których nie zaimportowano wszystkich obrazków. Wartośc parametru = [" + incompleteIds + "].");
                // Written even when empty, which clears the retry list once every rule has
                // succeeded.
                AppContext.getInstance().getConfig().writeTriple("PCLoyaltyService", ImportOption.incompletedImportedGraphicsForRule.toString(), incompleteIds);
                this.logger.log(Level.INFO, "[PC-Loyalty] Zakończenie zapisu informacji o regułach w których nie zaimportowano wszystkich obrazków.");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    @Override
    public CountryList queryCountries(Filter... filters) throws DatabaseException {
        ArrayList<NamedValue> parameters = new ArrayList<>();
        Cursor2 cursor = null;
        final StringBuilder where = new StringBuilder();
        String sql;

        for (Filter filter : filters) {
            if (filter.getField() == Filter.FilterField.COMMON_ISACTIVE_IN) {
                where.append(filter.getWhereClause());
            }
        }

        try {
            sql = String.format("SELECT * FROM Country WHERE 1=1%s", where);
            cursor = SqlHelper.query(this.database, sql, parameters, Country.fieldTypes());
            return new CountryList(cursor);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void saveRecord(OperatorProfile profile, boolean insertMode) throws DatabaseException {
        try {
            // Inserts when asked, or when the profile has no positive id yet, and stores the new
            // id back on the profile. Otherwise it updates by the existing id.
            if (insertMode || profile.getProfileId() == null || profile.getProfileId().intValue() <= 0) {
                int id = SqlHelper.insertAndGetId(this.database, profile.getInsertSql(), profile.toParams(), "");
                profile.setProfileId(Integer.valueOf(id));
            } else {
                SqlHelper.insertAndGetId(this.database, profile.getUpdateSql(), profile.toParams(), null);
            }

            // The profile's config is saved after the profile row, in either case, so a new
            // profile already has its id.
            saveProfileConfig(profile);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public void updateReceiptPrinterStatus(int receiptId, int posId, Receipt.FiscalStatus status, int printerNumber, int printoutNumber, int printerReportNumber) {
        // DatabaseException is not declared here, so it is rethrown unchecked
        try {
            try {
                ArrayList<NamedValue> params = new ArrayList<>();
                params.add(ValueFactory.createIntValue("ReceiptId", receiptId));
                params.add(ValueFactory.createIntValue("PosId", posId));
                params.add(ValueFactory.createIntValue("PrinterStatus", status.getCode()));
                params.add(ValueFactory.createIntValue("PrinterNumber", printerNumber));
                params.add(ValueFactory.createIntValue("PrintoutNumber", printoutNumber));
                params.add(ValueFactory.createIntValue("PrinterReportNumber", printerReportNumber));
                // Matches on ReceiptId and PosId together. An unknown pair updates nothing and
                // raises no error.
                SqlHelper.insertAndGetId(this.database,
                        "UPDATE Receipt SET PrinterStatus=:PrinterStatus, PrinterNumber=:PrinterNumber, PrintoutNumber=:PrintoutNumber, PrinterReportNumber=:PrinterReportNumber, LastUpdate=GETDATE() WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);
            } catch (Exception ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void dispose() {
        this.database.close();
    }

    @Override
    public ProductItemList getProductItems(GroupHierarchy.Node[] path, GroupHierarchy.Node group, boolean flag, Filter... filters) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            cursor = queryProducts(path, group, flag, false, filters);
            return new ProductItemList(cursor, this);
        } catch (UdrException ex) {
            throw new DatabaseException("Błąd podczas odczytu listy towarów z bazy.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public int deactivateProductsInInactiveGroups() throws DatabaseException {
        Cursor2 cursor = null;
        int count;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            HashMap<String, Struct.FieldType> types = new HashMap<>();
            types.put("Count1", Struct.FieldType.INTEGER);
            cursor = SqlHelper.query(this.database,
                    "SELECT count(*) AS Count1 FROM Product, ProductGroup WHERE ProductGroup.GroupId = Product.GroupId AND ProductGroup.IsActive = 0 AND Product.IsActive = 1",
                    params, types);
            if (cursor.next()) {
                count = cursor.current().getInteger("Count1");
            } else {
                count = 0;
            }
            // The update runs only when the count found some rows, which avoids a write when
            // nothing would change.
            if (count != 0) {
                SqlHelper.execute(this.database,
                        "UPDATE Product SET IsActive = 0 WHERE GroupId IN(SELECT GroupId FROM ProductGroup WHERE IsActive = 0)");
            }
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas modyfikacji flag IsActive towarów na podstawie grup.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    @Override
    public Struct getPaymentSummary() throws DatabaseException {
        final MapStruct data = new MapStruct();
        data.putInteger("EanCount", queryIntValue("select count(*) as Value from PosOpakDRS").intValue());
        data.putInteger("CouponsFree", queryIntValue("select count(*) as Value from PosKuponDRS where Status = 1").intValue());
        data.putInteger("CouponsIssued", queryIntValue("select count(*) as Value from Receipt where Type = 44 and ExtType = 0").intValue());
        data.putInteger("CouponsBurnt", queryIntValue("select count(*) as Value from Receipt where Type = 44 and ExtType = 1").intValue());
        data.putInteger("CouponsOffline", queryIntValue("select count(*) as Value from Receipt where Type = 44 and PrinterStatus = 0").intValue());
        data.putInteger("PackBagsOffline", queryIntValue("select count(*) as Value from Receipt where Type = 46 and ExtType = 2 and PrinterStatus = 0").intValue());
        return data;
    }

    @Override
    public int countByCategory(SqlRecord record, boolean preserveId) {
        try {
            // Saving a Phrase drops the cached list so it is reloaded on next use.
            if (record instanceof Phrase) {
                this.cache4 = null;
            }

            try {
                if (preserveId || record.getId() <= 0) {
                    boolean keepId = preserveId && record.getId() > 0;
                    int id = SqlHelper.insertAndGetId(this.database, record.buildInsertSql(keepId), record.toParams(), "");
                    record.setId(keepId ? record.getId() : id);
                } else {
                    SqlHelper.insertAndGetId(this.database, record.buildUpdateSql(), record.toParams(), null);
                }
                return record.getId();
            } catch (Exception ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public PromoRules getProductLabel(Integer ruleId) {
        PromoRules[] rules = this.readLoyaltyRules("SELECT * FROM PointsRule WHERE ruleId = " + ruleId);
        return rules[0];
    }

    @Override
    public void saveReceipt(Currency2 currency2, boolean preserveId) throws DatabaseException {
        try{
            if (preserveId || currency2.getCurrencyId() <= 0) {
                // Same id rules as countByCategory: an explicit positive id is kept only when
                // preserveId is set.
                final boolean bypass = preserveId && currency2.getCurrencyId() > 0;
                int value = SqlHelper.insertAndGetId(database, currency2.insertSql(bypass), currency2.toParams(), "");
                currency2.setCurrencyId(bypass ? currency2.getCurrencyId() : value);
            } else {
                SqlHelper.insertAndGetId(database, currency2.updateSql(), currency2.toParams(), null);
            }
            // The cached list is rebuilt after every save, so a failure here reports the save as
            // failed even though the row was already written.
            this.cacheY = getSalesTotals(false, true, false);
        } catch (Exception e){
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void execRaw(String paramGroup) throws DatabaseException {
        ArrayList<NamedValue> params = new ArrayList<>();
        params.add(ValueFactory.createString("ParGroup", paramGroup));

        try {
            // Removes every config entry in the group. A group with no entries is not an error.
            SqlHelper.insertAndGetId(this.database, "DELETE FROM Config WHERE ParamGroup=:ParGroup", params, null);
        } catch (SqlException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public Operator findOperatorById(int operatorId) {
        try {
            Operator result = null;
            Cursor2 cursor = null;

            try {
                ArrayList<NamedValue> params = new ArrayList<>();
                // Returns null when no operator has this id. BillerReceiptCount is always 0 here.
                // The inner inner join drops operators whose ProfileId has no matching profile.
                String sql = String.format("SELECT Operator.*, OperatorProfile.Type, 0 AS BillerReceiptCount FROM Operator, OperatorProfile WHERE OperatorProfile.ProfileId = Operator.ProfileId%s",
                        String.format(" AND OperatorId = %d", operatorId));
                cursor = SqlHelper.query(this.database, sql, params, Operator.fieldTypes());

                if (cursor.next()) {
                    result = new Operator(cursor.current());
                }

                return result;
            } catch (Exception ex) {
                throw new DatabaseException("Błąd podczas odczytu operatora z bazy.", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Cursor2 getDatabaseFile() throws DatabaseException {

        StringBuilder query = new StringBuilder(DATA_FILE_QUERY);
        final HashMap<String, Struct.FieldType> types = new HashMap<>();
        types.put("ReceiptId", Struct.FieldType.INTEGER);
        types.put("PosId", Struct.FieldType.INTEGER);
        types.put("Creation", Struct.FieldType.DATE);
        types.put("DocNr", Struct.FieldType.STRING);
        types.put("TotalBrutto", Struct.FieldType.BIGDECIMAL);
        types.put("CustomerCard", Struct.FieldType.STRING);
        types.put("ReceiptServiceRequestId", Struct.FieldType.STRING);
        types.put("ReceipttransactionUUID", Struct.FieldType.STRING);
        types.put("DocType", Struct.FieldType.INTEGER);
        try{
            // The cursor is returned open, so the caller must close it. Rows are mapped by
            // ReceiptItemLoader.
            return SqlHelper.queryWithMapper(this.database, query.toString(), ValueFactory.newList(), types, new PosDatabase2.ReceiptItemLoader(), true);
        } catch (Exception ex){
            throw new DatabaseException("Błąd podczas odczytu listy transakcji PC-Loyalty do wysłania offline", ex);
        }
    }

    @Override
    public MelviLix getLineProperty(int productId, Product product) throws DatabaseException {
        Cursor2 setCursor = null;
        Cursor2 componentCursor = null;
        Cursor2 elementCursor = null;

        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("MelviLixProductId", productId));
            componentCursor = SqlHelper.query(this.database, "SELECT * FROM GastroElement WHERE MelviLixProductId = :MelviLixProductId ORDER BY Ordinal", params, MelviLixComponent.fieldTypes());

            ArrayList<Struct> components = new ArrayList<>();
            while (componentCursor.next()) {
                // All components are copied out first, so no other cursor is open while each
                // component's elements are queried.
                components.add(RecordUtils.toMutableStruct(componentCursor.current()));
            }

            ArrayList elements = new ArrayList();

            for (Struct component : components) {
                try {
                    elementCursor = this.queryGastroElements(productId, component.getInteger("Ordinal"));
                    // One list is reused for every component. This relies on tableFromCollection
                    // copying the rows, since otherwise every component would end up showing the
                    // last component's elements.
                    elements.clear();

                    while (elementCursor.next()) {
                        elements.add(RecordUtils.toMutableStruct(elementCursor.current()));
                    }

                    ((MapStruct) component).putTable("MelviLixProducts", RecordUtils.tableFromCollection(elements));
                } finally {
                    if (elementCursor != null) {
                        elementCursor.close();
                        // Set to null so the finally block does not close the same cursor again on
                        // the next pass.
                        elementCursor = null;
                    }

                }
            }

            setCursor = RecordUtils.wrapList(components);
            return new MelviLix(setCursor, product);
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu z bazy.", ex);
        } finally {
            if (componentCursor != null) {
                componentCursor.close();
                componentCursor = null;
            }

            if (setCursor != null) {
                setCursor.close();
                setCursor = null;
            }

        }
    }
}
