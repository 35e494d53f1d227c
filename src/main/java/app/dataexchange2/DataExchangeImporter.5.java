package app.dataexchange2;

import android.util.SparseArray;

import app.catalog.CatalogItem;
import catalog.Customers;
import app.catalog.Store;
import correction.ReceiptCorrection;
import datasync.ActivityObserverHub;
import datasync.ExchangeException;
import datasync.ImportRecord;
import datasync.Importer;
import datasync.ServerConnection;
import datasync.SyncItem;
import datasync.SyncTimes;
import datetime.CalendarDate;
import datetime.DateUtils;
import datetime.Period;
import app.db.DatabaseException;
import app.db.PosDatabase;
import decimal.Amounts;
import decimal.Decimal;
import app.document.DocumentListReader;
import app.document.DocumentQuery;
import app.filter.CommonFilter;
import app.filter.DocumentFilter;
import app.filter.Filter;
import fiscal.settings.FiscalSettings;
import io.printer.connection.AppLogger;
import loyalty.PromoRuleTypes;
import app.loyalty.PromoRules;
import app.rules.ImportOption;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.db.result.ArrayTable;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.RecordFieldReader;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import fiscal.text.StringUtils;
import app.ui.AppContext;
import velmevan.IdFactories;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import app.version.Version;
import app.version.Versions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Odpowiada za komunikację z serwerem
 * oraz wykonywanie importu encji.
 *
 * <p>Obsługuje pauzowanie i przerywanie importu
 * oraz powiadomienia o postępie importu.</p>
 */

class DataExchangeImporter implements ActivityObserverHub {
    private ServerInfo serverInfo;
    private final AppLogger logger;

    private final ServerConnection client;
    private final SyncTimes configStore;
    private final PosDatabase database;

    private volatile boolean paused;
    private volatile boolean cancelled;
    private final Importer exchanger;


    /**
     * Informacje o serwerze
     */
    private class ServerInfo {
        private final Version serverVersion;
        private final UUID posDbUuid;

        ServerInfo(Struct dataset) throws Exception {
            // A server that does not report its version is treated as version 0.0.0.0.
            this.serverVersion = dataset.has("ServerVersion") ?
                    Versions.parse(dataset.getString("ServerVersion")) : Versions.of(0, 0, 0, 0);
            Struct subset = dataset.getStruct("SCServerConfigParams");

            // The database UUID stays null when the field is missing, null or empty, so
            // UUID.fromString is only given a non-empty value.
            if ((subset.has("PosDbUUID"))    // czy jest pole PosDbUUID?
                    && ((subset.getString("PosDbUUID")) != null)   // czy nie jest nullem?
                    && (!subset.getString("PosDbUUID").isEmpty())) // czy nie jest pustym stringiem?
                this.posDbUuid = UUID.fromString(subset.getString("PosDbUUID"));
            else
                this.posDbUuid = null;
        }
    }


    private void importProductGroups(ImportBuffer buffer)
            throws ExchangeException {

        List<SyncItem> buff = new ArrayList<>();
        try (Cursor2 responseCursor = client.getProductGroups()) {
            while (responseCursor.next()) {
                StringUtils.delay(2);
                if (cancelled) return;
                if (paused) waitWhilePaused();

                Struct dataset = responseCursor.getRecord();

                // A group with no CzyPrzydzial field is treated as active; if the field is present
                // its value decides.
                boolean active = !dataset.has("CzyPrzydzial") || dataset.getBoolean("CzyPrzydzial");

                MapStruct group = new MapStruct();
                group.setInteger("GroupId", -1);
                group.setInteger("ItemCount", -1);
                group.setString("ExternalId", "" + dataset.getInteger("Asid"));
                group.setBoolean("IsActive", active);
                group.setBoolean("IsReadOnly", true);
                group.setString("Name", dataset.getString("Nazwa"));
                group.setBoolean("QuantityRequired", dataset.getBoolean("IloscWym"));
                group.setBoolean("WeightRequired", dataset.getBoolean("WagaWym"));
                group.setInteger("CustomerAge", dataset.getInteger("Wiek"));
                Integer tmp = dataset.getInteger("UkrytyNaPanelach");
                // Only an exact value of 1 hides the group; null or any other number leaves it
                // visible.
                group.setBoolean("HiddenOnPanels", tmp != null && tmp.equals(1));
                Integer tmp2 = dataset.getInteger("UkrytyNaBonowniku");
                group.setBoolean("HiddenOnBiller", tmp2 != null && tmp2.equals(1));
                group.setBoolean("SerialNumberRequired", RecordFieldReader.readBoolean(dataset, "SerialNumberRequired"));
                if (dataset.has("RodzicAsId")) {
                    group.setString("ParentGroupExtId", "" + dataset.getString("RodzicAsId"));
                }
                buff.add(new SyncItem(ImportRecord.ImportEntityType.PRODUCT_GROUP, group, ImportRecord.ImportAction.UPDATE));

            }
            // Groups are handed to the buffer only after the whole cursor has been read; a cancel
            // returns early and nothing collected so far is added.
            buffer.addProductGroups(buff.iterator());
        } catch (UdrException exc) {
            throw new ExchangeException(
                    AppContext.getContext().getString(R.string.dataExchange_pgConversionError), exc);
        }
    }

    private class CodedValue {
        final int code;
        final String label;

        private CodedValue(int i, String s) {
            this.code = i;
            this.label = s;
        }
    }

    private CodedValue cachedVirtualRule;

    /**
     * The rule is looked up once and cached. When no rule exists or reading fails, a placeholder
     * with code 0 and no label is returned and nothing is cached, so the next call tries again.
     */
    private CodedValue loadVirtualRule() {
        if (cachedVirtualRule == null) {
            try {
                int virtualRule = PromoRuleTypes.codeOf(PromoRules.PromoRuleType.Regula_MPlatform_RAD3);
                PromoRules[] list = database.getPromoRules(new int[]{virtualRule});
                if (list.length > 0) {
                    int code = IdFactories.create().toInt(list[0].getId());
                    String label = list[0].getExternalId();

                    // An empty external id is treated the same as a missing one, so callers only
                    // need to check for null.
                    if (label != null && label.isEmpty()) label = null;

                    cachedVirtualRule = new CodedValue(code, label);
                }
            } catch (Exception exc) {
                logger.logWithCause(Level.SEVERE, "Błąd odczytu reguły wirtualnej RAD3", exc);
            }
        }

        return cachedVirtualRule != null ? cachedVirtualRule : new CodedValue(0, null);
    }

    private void updateRegulaRule(Struct dataset) throws DatabaseException {
        CodedValue rule = loadVirtualRule();

        // The rule id is written only while the local rule has no external id and a positive
        // internal code; the cache is then dropped so the next read loads the updated rule.
        if ((rule.label == null) && (dataset.has("RegulaIdRad3PCM"))) {
            Integer identifier = dataset.getInteger("RegulaIdRad3PCM");
            if (identifier != null && rule.code > 0) {
                database.updateRuleId(rule.code, identifier);
                cachedVirtualRule = null; // wyczyść i pozwól odtworzyć w razie potrzeby
            }
        }
    }

    /**
     * Builds a single loyalty points entry covering every receipt item whose discount came from
     * RAD; Discount and Number_2 hold the sum of those item discounts, e.g. discounts 1.50 and
     * 2.00 give 3.50.
     */
    private Table buildLoyaltyPointsPackage(Receipt receipt) {
        CodedValue rule = loadVirtualRule();

        Decimal points = Amounts.ZERO;

        ArrayTable result = new ArrayTable(Struct.ValueType.STRUCT);
        try {
            MapStruct loyaltyPointsTable = new MapStruct();
            ArrayTable itemsTable = new ArrayTable(Struct.ValueType.STRUCT);
            for (ReceiptItem ri : receipt.getItems()) {
                if (ri.getDiscountSource() == ReceiptItem.DiscountSource.dsFromRAD) {
                    MapStruct discountParams = new MapStruct();
                    discountParams.setDecimal("ruleid", BigDecimal.valueOf(rule.code));
                    if (rule.label != null) {
                        discountParams.setString("RuleExtId", rule.label);
                    }
                    discountParams.setDecimal("receiptitemid", BigDecimal.valueOf(ri.getId()));
                    discountParams.setDecimal("number3", ri.getValue().toBigDecimal());
                    discountParams.setDecimal("number4", Amounts.ZERO.toBigDecimal());
                    discountParams.setDecimal("number1", ri.getDiscount().toBigDecimal());
                    discountParams.setDecimal("number2", ri.getDiscount().toBigDecimal());
                    discountParams.setInteger("type", 0);
                    discountParams.setInteger("receiptpointsordinal", 0);
                    discountParams.setDecimal("posid", BigDecimal.valueOf(receipt.getPosId()));
                    discountParams.setInteger("int1", 0);
                    discountParams.setInteger("int2", 0);
                    discountParams.setString("str1", "");
                    discountParams.setDecimal("receiptid", BigDecimal.valueOf(receipt.getId()));

                    itemsTable.add(discountParams);

                    points = points.add(ri.getDiscount());
                }
            }
            loyaltyPointsTable.setTable("ReceiptItemsRule", itemsTable);
            loyaltyPointsTable.setInteger("Type", 5);
            loyaltyPointsTable.setInteger("RuleType", 5999);
            loyaltyPointsTable.setId("RuleId", IdFactories.create().fromInt(rule.code));

            if (rule.label != null) {
                loyaltyPointsTable.setString("RuleExtId", rule.label);
            }


            loyaltyPointsTable.setDecimal("Discount", points.toBigDecimal());
            loyaltyPointsTable.setDecimal("Number_2", points.toBigDecimal());
            loyaltyPointsTable.setTable("AdditionalReceiptPointsParams", new ArrayTable(Struct.ValueType.STRUCT));
            loyaltyPointsTable.setString("Str1", "");
            loyaltyPointsTable.setInteger("Int_1", 0);
            loyaltyPointsTable.setInteger("Int_2", 0);
            loyaltyPointsTable.setDecimal("Number_3", null);
            loyaltyPointsTable.setInteger("Ordinal", 0);
            loyaltyPointsTable.setDecimal("Points", Amounts.ZERO.toBigDecimal());

            result.add(loyaltyPointsTable);
        } catch (Exception exc) {
            logger.logWithCause(Level.SEVERE, "Błąd tworzenia LoyaltyPointsTable dla pakietu paragonu dla scservera", exc);
        }

        return result;
    }


    private void importCompany(ImportBuffer buffer)
            throws ExchangeException {
        Struct dataset = client.getCompanyData(null);

        try {
            final FiscalSettings oldSettings = database.getFiscalSettings();


            final CatalogItem newSettings = new CatalogItem();
            // Only the text before the first newline of the company name is stored.
            newSettings.setName(StringUtils.cutAt(dataset.getString("Name"), '\n'));
            newSettings.setBankAccount(dataset.getString("BankAccount"));
            newSettings.setBankName(dataset.getString("BankName"));
            newSettings.setCity(dataset.getString("City"));
            newSettings.setNip(dataset.getString("Nip"));
            newSettings.setPhoneNumber(dataset.getString("PhoneNumber"));
            newSettings.setStreet(dataset.getString("Street"));
            newSettings.setHouse(dataset.getString("House"));
            newSettings.setApartment(dataset.getString("Apartment"));
            newSettings.setZipCode(dataset.getString("ZipCode"));
            newSettings.setNumber(dataset.getInteger("Number"));
            if (dataset.has("CountryCode") && dataset.getString("CountryCode") != null)
                newSettings.setCountryCode(dataset.getString("CountryCode"));
            if (dataset.has("Email") && dataset.getString("Email") != null)
                newSettings.setEmail(dataset.getString("Email"));
            // Presence is checked under "KoGLN" but the value is read from "koGLN"; these keys
            // differ in letter case.
            if (dataset.has("KoGLN") && dataset.getString("KoGLN") != null)
                newSettings.setGln(dataset.getString("koGLN"));
            if (dataset.has("koNrEORI") && dataset.getString("koNrEORI") != null)
                newSettings.setEoriNumber(dataset.getString("koNrEORI"));
            if (dataset.has("Rola") && dataset.getInteger("Rola") != null)
                newSettings.setRole(dataset.getInteger("Rola"));
            if (dataset.has("SklepId") && dataset.getInteger("SklepId") != null)
                newSettings.setShopId(dataset.getInteger("SklepId"));

            database.saveCompanyInfo(newSettings);

            // Shop info is reloaded right after saving so the rest of the application sees the new
            // company data before the id comparison below.
            TAppAndroPos.getInstance().loadShopInfo();

            // zmiana identyfikatora po imporcie wymaga ponownego importu
            if (newSettings.getCompanyId() != oldSettings.getCompanyId()) {
                database.writeTriple("SQLite", "DatabaseType", "DataExchangeImportAgain");
                resetImportIfNeeded();
                // aktywne rozszerzenie dostaje nowy identyfikator
                if (TAppAndroPos.getInstance().hasActiveExtension()) {
                    TAppAndroPos.getInstance().getDataStore().setCompanyId(String.valueOf(newSettings.getCompanyId()));
                }
            }


        } catch (Exception exc) {
            throw new ExchangeException(AppContext.getContext().getString(R.string.dataExchange_cstConversionError), exc);
        }
    }


    /**
     * When a known external id is found among documents from calendarDate's day, the search range
     * runs from calendarDate to that document's date; otherwise only the period starting at
     * calendarDate's day is used.
     */
    private ArrayList<Integer> findDocumentIds(int docExtId, PosDatabase.DocumentType[] docTypes, CalendarDate calendarDate) {
        CalendarDate fromDate = null;
        if (docExtId != -1) {
            ArrayList<Integer> docId = database.listReceiptIds(new Filter[]{
                    CommonFilter.byPeriod(DateUtils.periodFrom(0, Period.PeriodType.START_DAY,
                            calendarDate)), DocumentFilter.byTypes(docTypes), DocumentFilter.byExternalId(docExtId)});

            // A missing, empty or null first result leaves fromDate null and falls back to the
            // single-period search.
            if (docId != null && !docId.isEmpty() && docId.get(0) != null)
                fromDate = database.getDocumentAt(docId.get(0), TAppAndroPos.getInstance().getShopDevice().getId()).getDocumentDate();
        }

        ArrayList<Integer> ids = database.listReceiptIds(new Filter[]{
                CommonFilter.byPeriod(fromDate == null ? DateUtils.periodFrom(0, Period.PeriodType.START_DAY,
                        calendarDate) : DateUtils.periodBetween(0, Period.PeriodType.BEGIN_AND_END,
                        calendarDate, fromDate)), DocumentFilter.byTypes(docTypes)});
        return ids;
    }

    /**
     * Throws when the default warehouse setting is empty or not an integer, so a document is never
     * sent with a guessed warehouse.
     */
    private int getDefaultWarehouseId() throws DatabaseException {
        String s = database.readKeyValue("Wykazy", "DomyslnyMagazyn");
        if (StringUtils.isEmpty(s)) throw new DatabaseException(
                "Niepowodzenie podczas odczytu ExternalId magazynu domyślnego. Niezsynchronizowany magazyn?");
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException exc) {
            throw new DatabaseException(
                    "Niepowodzenie podczas odczytu ExternalId magazynu domyślnego. ExternalId ma nieprawidłowy format.");
        }
    }

    private void importUnits(ImportBuffer buffer)
            throws ExchangeException {

        List<SyncItem> buff = new ArrayList<SyncItem>();
        try (Cursor2 responseCursor = client.getUnitNames()) {
            while (responseCursor.next()) {
                StringUtils.delay(2);
                if (cancelled) return;
                if (paused) waitWhilePaused();

                Struct dataset = responseCursor.getRecord();
                MapStruct unit = new MapStruct();

                unit.setString("ExternalId", "" + dataset.getInteger("JMid"));
                unit.setString("Name", dataset.getString("Nazwa"));
                // The server precision is stored with its sign flipped, e.g. Precyzja 2 becomes
                // Precission -2.
                unit.setInteger("Precission", (dataset.getInteger("Precyzja")) * -1);
                unit.setBoolean("IsActive", Boolean.TRUE);
                buff.add(new SyncItem(ImportRecord.ImportEntityType.UNIT_NAME, unit, ImportRecord.ImportAction.UPDATE));
            }
            buffer.addUnitNames(buff.iterator());
        } catch (UdrException exc) {
            throw new ExchangeException(
                    AppContext.getContext().getString(R.string.dataExchange_unConversionError), exc);
        }
    }

    /**
     * A document without a warehouse, or whose warehouse has an empty external id, uses the
     * default warehouse; a non-numeric external id is an error and does not fall back.
     */
    private int getDocumentWarehouseId(Receipt receipt) throws DatabaseException {
        Store warehouse = receipt.getWarehouse();
        if (warehouse != null) {
            String extId = warehouse.getExternalId();
            if (StringUtils.isEmpty(extId)) return getDefaultWarehouseId();
            try {
                return Integer.parseInt(extId);
            } catch (NumberFormatException exc) {
                throw new DatabaseException(
                        "Niepowodzenie podczas odczytu ExternalId magazynu przypisanego do dokumentu. ExternalId ma nieprawidłowy format.");
            }
        } else
            return getDefaultWarehouseId();
    }

    private void importVatRates(ImportBuffer buffer)
            throws ExchangeException {

        List<SyncItem> buff = new ArrayList<SyncItem>();
        try (Cursor2 responseCursor = client.getVatRates()) {
            while (responseCursor.next()) {
                if (cancelled) return;
                if (paused) waitWhilePaused();

                MapStruct vat = new MapStruct();
                Struct dataset = responseCursor.getRecord();
                BigDecimal value = BigDecimal.valueOf(dataset.getInteger("Stawka"));
                // Rates below -3 are skipped; -3 and every value above it are imported. The rate
                // value itself is used as the external id, e.g. 23 gives "23".
                if (value.compareTo(new BigDecimal(-3)) == -1) continue;
                vat.setDecimal("Value", value);
                vat.setString("ExternalId", "" + value);
                vat.setBoolean("IsActive", Boolean.TRUE);
                if (dataset.has("Nazwa") && !dataset.getString("Nazwa").isEmpty())
                    vat.setString("Name", dataset.getString("Nazwa"));
                buff.add(new SyncItem(ImportRecord.ImportEntityType.VAT_RATE, vat, ImportRecord.ImportAction.UPDATE));
            }
            buffer.addVatRates(buff.iterator());
        } catch (UdrException exc) {
            throw new ExchangeException(
                    AppContext.getContext().getString(R.string.dataExchange_vrConversionError), exc);
        }
    }


    /**
     * Importuje z serwera zamówienia od klientów i zamrożone paragony
     */
    private void importDocuments() throws Exception {
        if (!TAppAndroPos.getInstance().getSettings().getBoolean(
                "DataExchange", "ImportDocuments1", true)) return;

        reportInfo(AppContext.getMainContext().getString(R.string.dataExchange_progressDocImportStart), false, true);
        int lastProcessed = configStore.getInt(SyncTimes.SyncTimeKey.i01_DocExtId);
        CalendarDate calendarDate = configStore.getTime(SyncTimes.SyncTimeKey.t14_DocImport);
        CalendarDate dateTimeSelect = calendarDate.duplicate();
        CalendarDate lastCalendarDate = calendarDate.duplicate();

        int frozen = 0;
        int updated = 0;

        // Once a document import time has been stored, the query starts from the following day and
        // the external id cursor is reset to 0; only a zero (never set) time keeps the stored id
        // as the starting point.
        if (calendarDate.getDate().getTime() > 0) {
            lastCalendarDate.increment(1);
            lastProcessed = 0;
        }

        try {
            DocumentListReader ordersReader = parseDocumentsResponse(new DocumentQuery(false, lastProcessed, lastCalendarDate, true, new int[]{49}, true, -1, -1, 1, null));
            DocumentListReader frozenReader = parseDocumentsResponse(new DocumentQuery(false, lastProcessed, lastCalendarDate, true, new int[]{996}, true, 0, -1, 1, null));

            List<DocumentListReader.DocumentRecord> list = new ArrayList<>();
            list.addAll(ordersReader.getRecords());
            list.addAll(frozenReader.getRecords());

            // Orders and frozen receipts come from two separate queries; sorting merges them into
            // one sequence so lastProcessed and calendarDate advance in the record order.
            Collections.sort(list);

            if (list.size() > 0) {
                TAppAndroPos pos = TAppAndroPos.getInstance();
                PosDatabase database = pos.getDatabase();
                int shopDeviceId = pos.getShopDevice().getId();
                int operatorId = pos.getShopDevice().getOperatorId();
                ReceiptCorrection.Reason reason = pos.getCorrectionConfig().getDefaultReason();
                Customers cs = database.getCustomers(false, true, true);

                Receipt targetReceipt;
                SparseArray<String> docItemIdMap = new SparseArray<String>();

                for (DocumentListReader.DocumentRecord dr_ : list) {
                    switch (dr_.type) {
                        case 49: // zamówienie od klienta
                            targetReceipt = Receipt.createOrder(dr_, database, cs, shopDeviceId, operatorId, reason);
                            int existingId = database.getReceiptIdByExternalId(dr_.documentId, PosDatabase.DocumentType.dtOrderFromCustomer, true, true);
                            // A non-positive id means the order is not in the local database yet;
                            // an existing order only has its status refreshed, and its items are
                            // not written again.
                            if (existingId <= 0) { // zamówienie nie istnieje
                                database.countByDocument(targetReceipt);
                                lastProcessed = targetReceipt.getExternalId();

                                // The map is reused across documents, so it is cleared before each
                                // receipt to avoid carrying item ids from the previous one.
                                docItemIdMap.clear();
                                for (Iterator<ReceiptItem> it = targetReceipt.getItems().iterator(); it.hasNext(); ) {
                                    ReceiptItem ri = it.next();
                                    docItemIdMap.put(ri.getId(), ri.getExternalId());
                                }
                                database.updateExternalIds(shopDeviceId, targetReceipt.getId(), String.valueOf(targetReceipt.getExternalId()), docItemIdMap);
                                reportInfo(String.format("%s (%s, Id: %d, ExternalId: %s)", AppContext.getMainContext().getString(R.string.dataExchange_progressDocImportItemOrd), targetReceipt.getNumber(), targetReceipt.getId(), targetReceipt.getExternalId()), true, true);
                                frozen++;
                            } else { // zamówienie istnieje - aktualizacja statusu
                                PosDatabase.OrderState state = PosDatabase.OrderState.fromCode(dr_.status);
                                database.updateOrderStatus(existingId, targetReceipt.getPosId(), state.getCode(), false);
                                reportInfo(String.format("%s (%s, Id: %d, ExternalId: %s)", AppContext.getMainContext().getString(R.string.dataExchange_progressDocImportItemOrdSt), targetReceipt.getNumber(), targetReceipt.getId(), targetReceipt.getExternalId()), true, true);
                                updated++;
                            }
                            // calendarDate keeps the latest modification time seen, for both new
                            // and already known documents, so the stored time moves forward even
                            // when nothing was inserted.
                            if (dr_.modifiedAt.getDate().getTime() > calendarDate.getDate().getTime())
                                calendarDate = dr_.modifiedAt;
                            break;

                        case 996: // zamrożony paragon
                            targetReceipt = Receipt.createFrozen(dr_, database, cs, shopDeviceId, operatorId, reason);
                            // Frozen receipts that already exist are skipped entirely; unlike
                            // orders there is no status update for them.
                            if (database.getReceiptIdByExternalId(dr_.documentId, PosDatabase.DocumentType.dtFrozenReceipt, true, true) <= 0) {
                                database.countByDocument(targetReceipt);
                                lastProcessed = targetReceipt.getExternalId();
                                docItemIdMap.clear();

                                for (Iterator<ReceiptItem> it = targetReceipt.getItems().iterator(); it.hasNext(); ) {
                                    ReceiptItem ri = it.next();
                                    docItemIdMap.put(ri.getId(), ri.getExternalId());
                                }
                                database.updateExternalIds(shopDeviceId, targetReceipt.getId(), String.valueOf(targetReceipt.getExternalId()), docItemIdMap);
                                reportInfo(String.format("%s (Nr:%s,Id:%d,ExtId:%s)", AppContext.getMainContext().getString(R.string.dataExchange_progressDocImportItemFrz), targetReceipt.getNumber(), targetReceipt.getId(), targetReceipt.getExternalId()), true, true);
                                frozen++;
                            }

                            if (dr_.modifiedAt.getDate().getTime() > calendarDate.getDate().getTime())
                                calendarDate = dr_.modifiedAt;
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception exc) {
            logger.logWithCause(Level.SEVERE, "Błąd podczas importu zamrożeń z serwera", exc);
            // The error is logged and rethrown; the finally block still saves the progress made
            // before the failure and refreshes the lists.
            throw exc;
        } finally {
            // Persist the cursor only when a document newer than the stored time was seen;
            // otherwise a failed or empty run keeps the previous position, so the same window is
            // asked for again next time.
            if (calendarDate.getDate().getTime() > dateTimeSelect.getDate().getTime()) {
                configStore.writeInt(SyncTimes.SyncTimeKey.i01_DocExtId, lastProcessed);
                configStore.writeTime(SyncTimes.SyncTimeKey.t14_DocImport, calendarDate);
            }

            if (frozen > 0 || updated > 0) {
                reportInfo(String.format("%s %d", AppContext.getMainContext().getString(R.string.dataExchange_progressDocImportSum), (frozen + updated)), ((frozen + updated) != 0), true);
                // A refresh failure is only logged as a warning so it cannot hide the import
                // result or an exception already being rethrown.
                try {
                    if (frozen > 0)
                        AndroidUtils.playSound(R.raw.alert02);
                    exchanger.refresh(ResourceProvider.ResourceType.rt15_frozenReceipts);
                    exchanger.refresh(ResourceProvider.ResourceType.rt14_orders);
                    exchanger.refresh(ResourceProvider.ResourceType.rt01_productItems);
                } catch (Throwable exc) {
                    logger.logWithCause(Level.WARNING, "Nie powiodło się odświeżenie listy", exc);
                }
            }


        }


    }

    /**
     * Returns null, not an empty array, when the setting is missing or empty; otherwise the names
     * separated by semicolons.
     */
    private String[] getIncompletedRuleNames() {
        String str = TAppAndroPos.getInstance().getDatabase().readKeyValue("PCLoyaltyService", ImportOption.incompletedImportedRule.toString());
        if (null != str && str.length() > 0) {
            return str.split("[;]");
        } else {
            return null;
        }
    }
}
