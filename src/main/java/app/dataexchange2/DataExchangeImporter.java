/*
 * Runs one point-of-sale data exchange cycle against a sync server. A worker thread connects,
 * checks versions and database identity, reads catalogue and configuration data into an
 * ImportBuffer, sends local documents and fiscal daily reports, and pulls customer orders and
 * frozen receipts back. The ExchangeWorker's run holds the client lock and calls synchronize,
 * which runs readFromServer and updateDocumentHeaders, then exportData, then importDocuments, in
 * that order. Steps such as receipt export, rule import and document import keep their own
 * watermark in a SyncTimes store and advance it only past records they handled, so a later cycle
 * resumes where this one stopped. The volatile cancelled and paused flags are set from outside the
 * worker and polled between records in many of the import loops.
 */
package app.dataexchange2;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.exchange2.SettingKey;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.report.PrefStore;
import app.ui.AppContext;
import app.version.Version;
import app.version.Versions;
import datasync.ActivityObserverHub;
import datasync.ExchangeException;
import datasync.ImportJob;
import datasync.ImportListener;
import datasync.ImportRecord;
import datasync.ImportRecord.ImportAction;
import datasync.ImportRecord.ImportEntityType;
import datasync.Importer;
import datasync.ServerConnection;
import datasync.SyncItem;
import datasync.SyncTimes;
import datetime.CalendarDate;
import decimal.Amounts;
import fiscal.text.NamedBitSet;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import android.util.SparseArray;
import java.math.BigDecimal;
import java.util.Collection;
import app.catalog.ColumnDef;
import app.catalog.DocNumberRecord;
import app.catalog.OperatorList;
import app.catalog.ProductGroupList2;
import app.db.result.ArrayTable;
import datetime.DateUtils;
import decimal.Decimal;
import fiscal3.InvoiceType;
import fiscal3.ReceiptKind;
import velmevan.IdFactories;
import android.app.Application;
import app.receipt.FiscalReport;
import datetime.DateException;
import app.document.DocumentListReader;
import app.catalog.CustomerList;
import app.catalog.FractionRecord;
import app.catalog.MaterialList;
import app.catalog.Operator;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import drs.SyncLock;
import java.util.Collections;
import java.util.List;
import app.db.result.RecordFieldReader;
import app.document.DocumentQuery;
import app.filter.CommonFilter;
import app.filter.Filter;
import app.receipt.DescriptionType;
import app.catalog.Phrase;
import app.catalog.ProductGroupList;
import normetor.ReturnReasons;
import crypto.des.CryptException;
import crypto.des.DesFacade;
import datetime.Period;
import java.util.Iterator;
import java.util.Map;
import app.catalog.CatalogItem;
import discount.ReceiptTypes.DiscountType;
import app.catalog.Store;
import app.filter.DocumentFilter;
import fiscal.settings.FiscalSettings;
import app.loyalty.AbstractRule;
import app.loyalty.PromoRules;
import app.rules.ImportOption;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import app.catalog.DiscountDefined;
import app.catalog.EntityList;
import app.db.QueryFilter;
import app.document.DocumentRequest;
import fiscal3.FiscalChecks;
import app.receipt.PaymentPlan;
import app.receipt.ReceiptHeader;
import java.util.LinkedHashMap;
import android.annotation.SuppressLint;
import app.catalog.BarcodeFormat;
import app.catalog.CodeDefinition;
import app.catalog.CodeDefinitionList;
import app.catalog.ProductCatalog;
import app.ui.PrefsNamespace;
import datasync.ErrorListener;
import datasync.StateItem;
import app.progress.ProgressListener;
import app.report.SettingsStore;
import datasync.ExchangeWrapperException;
import app.db.param.EntryMap;
import app.exchange.ServerException;
import app.loyalty.model.LoyaltyKeys;
import app.report.ReportException;
import pl.com.galnolix.android.application.AlertService;

/**
 * Implements ActivityObserverHub for the UI. start, pause, stop and observer registration work
 * through the Importer exchanger, while the private methods do the server work on the worker
 * thread.
 */
class DataExchangeImporter implements ActivityObserverHub {

    /**
     * Holds what checkCompatibility extracts from the server's open response. serverVersion is
     * later passed to buildSyncPayload, so documents can only be built after a connect has set
     * this field.
     */
    private class ServerInfo {
        private final Version serverVersion;
        private final UUID posDbUuid;      // identyfikator bazy sprzedaży na serwerze

        ServerInfo(Struct aServerInfo) throws Exception {
            // A response without ServerVersion is treated as version 0.0.0.0.
            serverVersion = aServerInfo.hasField("ServerVersion") ? Versions.parse(aServerInfo.getString("ServerVersion")) : Versions.of(0, 0, 0, 0);
            Struct config = aServerInfo.getStruct("SCServerConfigParams");
            String posDbUuidText = config.hasField("PosDbUUID") ? config.getString("PosDbUUID") : null;
            // Null and empty text both leave posDbUuid null, which checkCompatibility answers by
            // sending the local database UUID. Text that is not a UUID makes UUID.fromString
            // throw, and the constructor fails.
            posDbUuid = posDbUuidText == null || posDbUuidText.isEmpty() ? null : UUID.fromString(posDbUuidText);
        }
    }

    /**
     * Rule code with an optional label. loadVirtualRule returns code 0 with a null label when no
     * rule is known.
     */
    private class CodedValue {
        final int code;
        final String label;

        private CodedValue(int aCode, String aLabel) {
            this.code = aCode;
            this.label = aLabel;
        }
    }

    /**
     * Renames KSeF configuration parameters that arrive as group:name keys. parseParam looks up
     * the name part here and, on a hit, stores the value under the PCM category with the
     * SettingKey name instead of the server's group and name.
     */
    private static final HashMap<String, String[]> pcmParamMap = new HashMap<String, String[]>() {{
        put("SprzedazKSeFTylkoFiskalna", new String[]{"PCM", SettingKey.pcmparSprzedazKSeFTylkoFiskalna.name()});
        put("SprzedazObslugaKSeFWTrybie", new String[]{"PCM", SettingKey.pcmparSprzedazObslugaKSeFWTrybie.name()});
        put("SprzedazWysylajFViKOFVDoKSeFOdDaty", new String[]{"PCM", SettingKey.pcmparSprzedazWysylajFViKOFVDoKSeFOdDaty.name()});
    }};

    /**
     * Worker created by start. A non-null value makes a second start do nothing, and
     * stopDataExchange interrupts the worker and clears this field.
     */
    private ImportJob task;

    private ImportBuffer buffer;

    /**
     * Set by checkCompatibility on every connect. buildDocumentPayload and buildReturnDocument
     * read its version.
     */
    private ServerInfo serverInfo;

    /**
     * Volatile because start, pause, requestStop and stopDataExchange run on threads other than
     * the worker whose loops poll these flags.
     */
    private volatile boolean cancelled = false;

    private volatile boolean paused = false;

    /**
     * Allowed clock difference in minutes for warnIfTimeDiffers. The value -1 turns the check off.
     */
    private int maxTimeDiffMinutes = -1;

    /**
     * Set after a connection failure. A later successful run clears the exchanger's
     * connection-error status when this is set.
     */
    private boolean connectionLost = false;

    /**
     * Consecutive connection failures. It is reset after each successful connect, and above ten
     * the worker waits before returning.
     */
    private int failureCount = 0;

    /**
     * Switched on by checkCompatibility when the application version is newer than the server's.
     * Afterwards the version block is skipped, and exportDocument sends invoices through the
     * buildInvoiceDoc path.
     */
    private boolean legacyMode = false;

    /**
     * Read in the constructor from the PCM pcmparFaktFiskTyp33 setting. It is true only when that
     * setting holds exactly "1".
     */
    private boolean fakt33Enabled = false;

    /**
     * Refreshed in exportReceipts from isFirstSyncAfterInitPending. While it is true,
     * exportDocumentStatus sends nothing.
     */
    private boolean fiscalMode = true;

    /**
     * Lazily loaded virtual RAD3 rule. updateRegulaRule clears it after storing an external id, so
     * the next loadVirtualRule reads it again.
     */
    private CodedValue cachedVirtualRule = null;

    private final PrefStore settings;

    private final Importer exchanger;

    private final ServerConnection client;

    private final PosDatabase database;

    /**
     * Passed to ExchangeWorker by start as its delay in seconds.
     */
    private final int batchSize;

    private final boolean allowOverwrite;

    private final ImportListener listener;

    private final AppLogger logger;

    /**
     * Watermark store for every SyncTimeKey used here. It is built on the listener passed to the
     * constructor.
     */
    private final SyncTimes configStore;

    DataExchangeImporter(PrefStore aSettings, ServerConnection aClient, PosDatabase aDatabase,
                         int aBatchSize, boolean aAllowOverwrite, AppLogger aLogger, ImportListener aListener, Importer exchanger) {

        settings = aSettings;
        this.exchanger = exchanger;
        client = aClient;
        database = aDatabase;
        batchSize = aBatchSize;
        allowOverwrite = aAllowOverwrite;
        listener = aListener;
        logger = aLogger;

        configStore = new SyncTimes(aListener);
        fakt33Enabled = false;
        // Reads through AppContext's database rather than the database argument. A missing or
        // empty value keeps the flag false.
        String m = AppContext.getInstance().getDatabase().readKeyValue("PCM", SettingKey.pcmparFaktFiskTyp33.name());
        if (!StringUtils.isEmpty(m)) {
            fakt33Enabled = "1".equals(m);
        }

    }

    /**
     * Applies to receipts only. When any item took its discount from RAD, the table is built
     * locally by buildLoyaltyPointsPackage; otherwise the database supplies the receipt's point
     * statistics. Other document types leave LoyaltyPointsTable unset.
     */
    private void putLoyaltyPoints(Receipt aReceipt, MapStruct aRecord) throws DatabaseException {
        if (aReceipt.getDocumentType() == PosDatabase.DocumentType.dtReceipt) {
            aRecord.putTable("LoyaltyPointsTable", hasRadSource(aReceipt) ? buildLoyaltyPointsPackage(aReceipt)
                    : database.getReceiptPointsStats(aReceipt));
        }
    }

    /**
     * Reads every currency row into a CURRENCY update record and hands the list to the buffer
     * through setVatRates. A cancel returns before the buffer gets anything. The cursor is closed
     * in finally either way, and row conversion errors become an ExchangeException.
     */
    private void importCurrencies(ImportBuffer aBuffer) throws ExchangeException {

        ArrayList<ImportRecord> vatRateDataList = new ArrayList<>();

        Cursor2 curRates = client.getCurrencies();
        try {
            while (curRates.next()) {
                StringUtils.tick(2);
                if (cancelled) return;
                if (paused) waitWhilePaused();
                Struct curRate = curRates.current();

                MapStruct vatRateData = new MapStruct();

                vatRateData.putString("ExternalId", String.valueOf(curRate.getInteger("walid")));
                vatRateData.putBoolean("IsActive", curRate.getInteger("aktywny") == 1);
                vatRateData.putString("Name", curRate.getString("nazwa"));
                vatRateData.putString("Code", curRate.getString("kod"));
                vatRateData.putDecimal("Rate", curRate.getBigDecimal("kurs"));
                // Znaczenie is a bit field: bit 0 marks the default currency and bit 1 allows
                // payouts. For example, 3 sets both flags and 2 sets only IsPayoutAllowed.
                final int bits = curRate.getInteger("Znaczenie");
                vatRateData.putBoolean("IsDefault", NamedBitSet.isSet(bits, 0));
                vatRateData.putBoolean("IsPayoutAllowed", NamedBitSet.isSet(bits, 1));

                vatRateDataList.add(new SyncItem(ImportEntityType.CURRENCY, vatRateData, ImportAction.UPDATE));
            }

            aBuffer.setVatRates(vatRateDataList.iterator());

        } catch (UdrException e) {
            throw new ExchangeException(AppContext.getContext().getString(R.string.dataExchange_curConversionError), e);
        } finally {
            if (curRates != null) {
                curRates.close();
            }
        }
    }

    /**
     * Used for rule rows headed for deletion. It copies the integer RegulaId into a new text
     * RuleExtId field on a mutable copy. Rows without a RegulaId value come back unchanged, as the
     * same object.
     */
    private Struct withRuleExtId(Struct dbRow) {
        if (dbRow.hasValue("RegulaId")) {
            MapStruct extIdRow = RecordUtils.toMutableStruct(dbRow);
            extIdRow.putString("RuleExtId", dbRow.getInteger("RegulaId").toString());
            return extIdRow;
        }

        return dbRow;
    }

    /**
     * Turns each server card format into a CUSTOMER_CARD_FORMAT record, deriving field positions
     * from a digit mask, and gives the list to the buffer through setIngredients. Any failure
     * here, including a missing field, is wrapped in an ExchangeException.
     */
    private void importCardFormats(ImportBuffer aBuffer) throws ExchangeException {

        ArrayList<ImportRecord> cardFormatDataList = new ArrayList<>();
        Struct pFormats = client.getCardFormats();
        try {
            Table formats = pFormats.getTable("Formaty");

            for (int i = 0; i < formats.getCount(); ++i) {
                StringUtils.tick(2);
                if (cancelled) return;
                if (paused) waitWhilePaused();

                Struct format = (Struct) formats.getRow(i);
                String mask = format.getString("Mask");
                String prefix = format.getString("Prefix");
                String expDate = format.getString("Date");
                String customerCode = format.getString("Code");

                // Each position is the 1-based index of the first matching digit in the mask, or 0
                // when that digit is absent. For mask 1111222222223333 the prefix is at 1, the
                // customer code at 5 and the expiry date at 13, while the discount id and the
                // control digit are at 0.
                int ppos = mask.indexOf('1') + 1; // pozycja prefiksu numeru karty w masce
                int dpos = mask.indexOf('3') + 1; // pozycja daty waznosci w masce
                int cciPos = mask.indexOf('2') + 1; // pozycja kodu klienta
                int didPos = mask.indexOf('4') + 1; // pozycja identyfikatora rabatu
                int ssdPos = mask.indexOf('5') + 1; // pozycja cyfry kontrolnej

                MapStruct cardFormatData = new MapStruct();

                cardFormatData.putString("ExternalId", format.getString("CardFormatExtId"));
                cardFormatData.putBoolean("IsActive", true);
                cardFormatData.putString("Name", format.getString("Name"));
                // The whole mask length is the card code length, which is 16 in the example above.
                cardFormatData.putInteger("CodeLength", mask.length());
                cardFormatData.putInteger("PrefixLength", prefix.length());
                cardFormatData.putInteger("PrefixPosition", ppos);
                cardFormatData.putString("Prefix", prefix);
                // The presence flags follow from the 0-means-absent rule. IsMonth is set when the
                // expiry text from the server is four characters long.
                cardFormatData.putBoolean("IsExpireDate", dpos > 0);
                cardFormatData.putInteger("YearLength", expDate.length());
                cardFormatData.putInteger("DatePosition", dpos);
                cardFormatData.putInteger("CustomerCodeLength", customerCode.length());
                cardFormatData.putInteger("CustomerCodePosition", cciPos);
                cardFormatData.putInteger("DiscountIdPosition", didPos);
                cardFormatData.putBoolean("IsMonth", expDate.length() == 4);
                cardFormatData.putBoolean("IsControlDigit", ssdPos > 0);
                // A mask with no prefix digit gives ppos 0, so such a format is not marked for
                // automatic recognition.
                cardFormatData.putBoolean("IsAutoRecognize", ppos != 0);

                cardFormatDataList.add(new SyncItem(ImportEntityType.CUSTOMER_CARD_FORMAT, cardFormatData, ImportAction.UPDATE));
            }
            aBuffer.setIngredients(cardFormatDataList.iterator());
        } catch (Exception e) {
            throw new ExchangeException(AppContext.getContext().getString(R.string.dataExchange_curConversionError), e);
        }
    }

    /**
     * Returns true as soon as one item, among all items from getAllItems, took its discount from
     * RAD. A receipt with no items gives false.
     */
    private boolean hasRadSource(Receipt aReceipt) {
        for (ReceiptItem item : aReceipt.getAllItems()) {
            if (item.getDiscountSource() == ReceiptItem.DiscountSource.dsFromRAD) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads no rows here. It only hands the buffer a customer reader for changes since the t03
     * watermark, taken from the buffer's own sync times.
     */
    private void importCustomers(ImportBuffer aBuffer) throws ExchangeException {
        CalendarDate lastImport = aBuffer.getSyncTimes().getTime(SyncTimes.SyncTimeKey.t03_CustomersImport);
        aBuffer.setCustomerReader(client.getCustomers(lastImport, true));
    }

    /**
     * Acts on a one-shot marker. When SQLite/DatabaseType holds DataExchangeImportAgain (in any
     * case), it calls configStore.syncEnabledTimes and then blanks the marker, so this runs once
     * per marker. importCompany sets the marker, and the worker calls this method at the start of
     * every run.
     */
    private void resetImportIfNeeded() {

        final String DB_TYPE_CATEGORY = "SQLite";
        final String DB_TYPE_KEY = "DatabaseType";
        final String DB_TYPE_DATAEXCHANGE_AGAIN = "DataExchangeImportAgain";
        final String CURRENT_DB_TYPE = database.readKeyValue(DB_TYPE_CATEGORY, DB_TYPE_KEY);

        if (DB_TYPE_DATAEXCHANGE_AGAIN.equalsIgnoreCase(CURRENT_DB_TYPE)) {
            configStore.syncEnabledTimes();
            database.writeTriple(DB_TYPE_CATEGORY, DB_TYPE_KEY, "");
        }

    }

    /**
     * Copies server discount levels into DISCOUNT_LEVEL records and gives them to the buffer
     * through setStocks. The cursor is closed in finally, also after a cancel.
     */
    private void importDiscountLevels(ImportBuffer aBuffer) throws ExchangeException {

        ArrayList<ImportRecord> dlDataList = new ArrayList<>();

        Cursor2 dlReader = client.getDiscountLevels();
        try {
            while (dlReader.next()) {
                StringUtils.tick(2);
                if (cancelled) return;
                if (paused) waitWhilePaused();

                Struct dl = dlReader.current();
                MapStruct dlData = new MapStruct();

                // Server level numbers are shifted by one, so server level 0 is stored as level 1.
                dlData.putInteger("LevelNumber", dl.getInteger("LevelNumber") + 1);
                dlData.putBoolean("IsActive", true);
                // Level names are always stored empty.
                dlData.putString("Name", "");
                dlData.putDecimal("DiscountRate", Amounts.fromDecimal(dl.getBigDecimal("DiscountValue")).toBigDecimal());

                dlDataList.add(new SyncItem(ImportEntityType.DISCOUNT_LEVEL, dlData, ImportAction.UPDATE));
            }

            aBuffer.setStocks(dlDataList.iterator());
        } catch (UdrException e) {
            throw new ExchangeException(AppContext.getContext().getString(R.string.dataExchange_dlConversionError), e);
        } finally {
            dlReader.close();
        }
    }

    /**
     * Warns when the local and server clocks differ by more than maxTimeDiffMinutes. The
     * difference is truncated to whole minutes: local 12:00:00 against server 12:07:30 is 450000
     * ms, or 7 minutes, which warns for a limit of 6 but not for 7.
     */
    private void warnIfTimeDiffers(CalendarDate aLocalTime, CalendarDate aServerTime) {
        if (maxTimeDiffMinutes != -1) {
            long diff = Math.abs(aLocalTime.toDate().getTime() - aServerTime.toDate().getTime()) / 60000;
            if (diff > maxTimeDiffMinutes) {
                String s = String.format(AppContext.getInstance().getResources().getString(R.string.dataExchange_timeDifferenceWarning),
                        String.valueOf(maxTimeDiffMinutes),
                        aServerTime.format2("HH:mm:ss"),
                        aLocalTime.format2("HH:mm:ss"));

                reportWarning(s, true, true);
            }
        }
    }

    /**
     * Reads discount and loyalty rules changed since the t07 watermark in up to two requests and
     * passes the records to the buffer through setTags. The first request carries the names of
     * incompletely imported rules and yields UPDATE records. Unless skipRegulasFromShop is set, a
     * second request with an empty id list yields DELETE_ONE_ITEM records. The watermark moves to
     * the newest Zmiana seen, also when an error cuts the import short.
     */
    private void importDiscountRules(ImportBuffer aBuffer) throws ExchangeException {
        // In PCMarket mode rules are imported only when loyalty is enabled.
        if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket && !TAppAndroPos.getInstance().isLoyaltyEnabled()) {
            return;
        }

        CalendarDate lastImport = configStore.getTime(SyncTimes.SyncTimeKey.t07_DiscountRulesImport);
        boolean skipRegulasFromShop = AppContext.getSettings().readBoolean("PCLoyaltyService", "ImportRuleSkipShop", false);
        String[] incompletedRuleNames = null;
        // A failure reading the incomplete-rule list is only logged. The query then runs with a
        // null list, which createImportQuery turns into an empty ExtId table.
        if (TAppAndroPos.getInstance().isLoyaltyEnabled()) {
            try {
                incompletedRuleNames = getIncompletedRuleNames();
            } catch (Exception e) {
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            }
        }

        ArrayList<ImportRecord> rdDataList = new ArrayList<>();
        // createImportQuery maps its fourth argument to ImportRuleFromOtherShop and its third to
        // ImportRuleSkipShop. This request therefore sends ImportRuleSkipShop false and asks for
        // rules from other shops exactly when skipRegulasFromShop is set.
        Cursor2 drDataReader = createImportQuery(lastImport, incompletedRuleNames, false, skipRegulasFromShop, false);
        CalendarDate finalLastImportTime = lastImport;
        try {
            CalendarDate lastImportedTransactionTime = collectDiscountRules(drDataReader, rdDataList, ImportAction.UPDATE);

            drDataReader.close();
            if (lastImportedTransactionTime.compareTo(lastImport) > 0) {
                finalLastImportTime = lastImportedTransactionTime;
            }

            if (!skipRegulasFromShop) {
                String[] idsFromShop = new String[0];
                // On this request both flags are false and the ExtId table is empty.
                drDataReader = createImportQuery(lastImport, idsFromShop, false, false, true);
                lastImportedTransactionTime = collectDiscountRules(drDataReader, rdDataList, ImportAction.DELETE_ONE_ITEM);
                drDataReader.close();

                // The later of the two newest change times wins. Both can only be equal to or
                // later than lastImport, because collectDiscountRules starts from the stored t07
                // time.
                if (lastImportedTransactionTime.compareTo(finalLastImportTime) > 0) {
                    finalLastImportTime = lastImportedTransactionTime;
                }
            }

            aBuffer.setTags(rdDataList.iterator());
        } catch (UdrException e) {
            throw new ExchangeException("Błąd podczas importowanej reguły lojalnościowej", e);
        } finally {
            // czas ostatniego importu zapisywany takze po bledzie
            if (finalLastImportTime.compareTo(lastImport) != 0) {
                configStore.writeTime(SyncTimes.SyncTimeKey.t07_DiscountRulesImport, finalLastImportTime);
            }
        }
    }


    /**
     * Buduje strukturę dokumentu faktury VAT (albo dokumentu WZ z nowym numerem) na podstawie
     * dokumentu VAT; dla dokumentów innego typu zwraca null
     *
     * @param doc  Dokument VAT
     * @param part Struktura opisująca dokument VAT
     * @param print true - faktura VAT z numerem dokumentu, false - dokument WZ z nowym numerem
     * @param ccInvoiceUUID identyfikator połączonego dokumentu
     */
    
    private Struct buildInvoiceDoc(Receipt doc, Struct part, boolean print, String ccInvoiceUUID) throws DatabaseException, UdrException {
        // Only dtInvoice documents are converted. exportDocument calls this twice: first with
        // print false, then with print true and the ExtDokId the server returned for the first
        // result.
        if (doc.getDocumentType() != PosDatabase.DocumentType.dtInvoice)
            return null;

     
        // utworz dokument
            String invNumber = null;
            if (print)
                invNumber = doc.getLabel();
                    
            // Each non-print call draws the next WZ number and writes the advanced counter back
            // immediately, so the number is used up even if a later send fails.
            if (!print) {
                TAppAndroPos appPos = TAppAndroPos.getInstance();
                TAppAndroPos.DocInfo docInfo = appPos.describeDocument(PosDatabase.DocumentType.dtWZ, 0);
                invNumber = docInfo.docNo;
                database.updateNumbering(PosDatabase.DocumentType.dtWZ, 0, docInfo.counter);
            }

            MapStruct invDoc = new MapStruct();

            invDoc.putStruct("CustomerPrintData", new MapStruct());
            invDoc.putString("OperatorName", part.getString("OperatorName"));
            invDoc.putInteger("SystemNumber", part.getInteger("SystemNumber"));
            invDoc.putInteger("PosId", doc.getNumber());
            invDoc.putInteger("PosNumber", doc.getNumber());
            invDoc.putBoolean("NotChangeStockOnPcmSynchronization", part.getBoolean("NotChangeStockOnPcmSynchronization"));

            invDoc.putString("DocNumberPart", invNumber);
            invDoc.putString("DocNumber", invNumber);

            invDoc.putDecimal("TotalRetailBrutto", part.getBigDecimal("TotalBrutto"));

            invDoc.putBoolean("issourceretailvaluebrutto", true);
            invDoc.putString("MiniMarketId", Integer.toString(doc.getDecimals()));
            // The print variant selects document type 31 with status 1. The WZ variant uses 0x3F7
            // with status 0.
            invDoc.putInteger("DocumentType", print ? 31 : 0x3F7);
            invDoc.putDate("DateTime", part.getDate("DateTime"));
            invDoc.putDate("CreationDateTime", part.getDate("DateTime"));
            invDoc.putDate("IssueDateTime", part.getDate("issuedate"));
            invDoc.putDate("DeliveryDateTime", part.getDate("issuedate"));
            invDoc.putBoolean("DisableEditOnPCM", true);
            invDoc.putInteger("Status", print ? 1 : 0);
            invDoc.putIdentifier("CustomerId", IdFactories.create().ofInt(part.getInteger("CustomerId")));

            invDoc.putBoolean("isSourceRetailVatFromValue", false);
            invDoc.putString("Description", part.getString("Description"));
            invDoc.putInteger("Part", 0);
            invDoc.putDecimal("TotalRetailVat", part.getBigDecimal("TotalVat"));
            invDoc.putString("MMid", String.format("%d;%d", doc.getNumber(), doc.getDecimals()));
            invDoc.putInteger("IsPending", 0x0004);
            invDoc.putInteger("isActive", 1);
            invDoc.putTable("LoyaltyPointsTable", new ArrayTable(Struct.FieldType.STRUCT));
            invDoc.putTable("CurrencyInfo", new ArrayTable(Struct.FieldType.STRUCT));
            invDoc.putTable("Descriptions", new ArrayTable(Struct.FieldType.STRUCT));
            invDoc.putInteger("DocumentSource", 2);
            invDoc.putString("ExternalDocNumber", "");
            invDoc.putString("OperatorExtId", part.getString("OperatorExtId"));
            if (print)
                invDoc.putBoolean("InvoiceVatCreatedBySaveAsInvoiceVat", true);

            invDoc.putDecimal("Value1", new BigDecimal(0.0));
            invDoc.putDecimal("Value2", new BigDecimal(0.0));
            invDoc.putDecimal("TotalRetailNetto", part.getBigDecimal("TotalNetto"));
            invDoc.putInteger("Value3", 0);

            invDoc.putBoolean("LastPart", false);
            invDoc.putInteger("StoreNumber", 0);
            invDoc.putInteger("PriceLevel", print ? null : 0);
            if (doc.getDocumentType() == PosDatabase.DocumentType.dtInvoice)
                invDoc.putInteger("ExtType", doc.isExported() ? 1 : 0);

            String externalId = part.getString("CustomerExtId");
            // identyfikator platnika ma pierwszenstwo przed identyfikatorem klienta
            String taxPayerId = part.getString("TaxPayerExtId");
            // When the part has a TaxPayerExtId, that id becomes CustomerExternalId, and on the
            // print variant the customer's own id moves to TaxPayerExternalId.
            invDoc.putString("CustomerExternalId", taxPayerId != null ? taxPayerId : externalId);
            if (print)
                invDoc.putString("TaxPayerExternalId", externalId);            
            
            // dodaj grupy stawek vat
            Table vatTab = part.getTable("VatRateInfo");
            Collection<Struct> tmp;
            tmp = new ArrayList<>(vatTab.getCount());

            // Re-maps each VatRateInfo row into lowercase netto, vat and brutto fields, renaming
            // vatvalue to vatrate.
            for (int i = 0; i < vatTab.getCount(); ++i) {
                final Struct info = (Struct) vatTab.getRow(i);
                final MapStruct retailVatInfo = new MapStruct();

                retailVatInfo.putDecimal("netto", info.getBigDecimal("netto"));
                retailVatInfo.putDecimal("vat", info.getBigDecimal("vat"));
                retailVatInfo.putDecimal("brutto", info.getBigDecimal("brutto"));
                retailVatInfo.putDecimal("vatrate", info.getBigDecimal("vatvalue"));
                tmp.add(retailVatInfo);
            }
            invDoc.putTable("VatRateRetailInfo", RecordUtils.tableFromCollection(tmp));

            // dodaj pozycje dokumentu
            ProductGroupList2 groupList = database.getProductGroupTree(true, false, true, true, false );
            OperatorList opList = database.getUnitNames(true, true, true);
            Collection<Struct> itemList = new ArrayList<>(doc.getItems().length);
            for (ReceiptItem item : doc.getItems()) {
                // Despite its name, quantity holds the item's net total, rounded half-up to two
                // places and made non-negative. It fills the netto total fields further down.
                BigDecimal quantity = item.getTotalNetto().roundHalfUp(2).toBigDecimal().abs();
                BigDecimal value = item.getTotalBrutto().roundHalfUp(2).toBigDecimal();
                // These lookups are dereferenced directly, so a group or unit id that is missing
                // from the loaded lists fails the whole document. The unit is looked up in the
                // operator list, and the group in the list returned by getProductGroupTree.
                String gname = groupList.findById(item.getProductInfo().getGroupId()).getName();
                String unitname = opList.findById(item.getProductInfo().getUnitId()).getName4();
                // The catalogue price is treated as gross and reduced to net with applyPercentage,
                // so 123.00 at 23 percent becomes 100.00.
                Decimal netto = item.getProductInfo().getPrice();
                netto = applyPercentage(netto, item.getProductInfo().getVatRate().getValue());

                MapStruct docItem = new MapStruct();
                docItem.putTable("lotstoreid", new ArrayTable(Struct.FieldType.STRUCT));
                docItem.putDecimal("shortagevaluebrutto", new BigDecimal(0.0));
                docItem.putDecimal("purchasepricebrutto", new BigDecimal(0.0));
                docItem.putStruct("receiptitemconnected", new MapStruct());
                
                
                docItem.putBoolean("issourceretailvaluebrutto", true);
                docItem.putBoolean("issourcepurchasevaluebrutto", true);
                docItem.putDecimal("retailpricenetto", netto.toBigDecimal());
                docItem.putDecimal("oldretailpricenetto", netto.toBigDecimal());
                docItem.putString("barcode", item.getBarcode());
                docItem.putInteger("issourcepricevaluequantity", 0);
                docItem.putInteger("ordinal", null);
                docItem.putDecimal("value", new BigDecimal(0.0));
                
                
                docItem.putDecimal("correctedtotalretailbrutto", value);
                docItem.putInteger("discounttype", item.getDiscountType().getCode());  
                docItem.putDecimal("originaltotalretailbrutto", value);
                docItem.putString("index", "");
                docItem.putDecimal("vatratevalue", item.getVatRate().getValue().toBigDecimal());
                docItem.putDecimal("correctedtotalpurchasebrutto", new BigDecimal(0.0));
                // MMid joins getNumber, getDecimals and the item id with semicolons, for example
                // 3;120;7.
                docItem.putString("MMid", String.format("%d;%d;%d", doc.getNumber(), doc.getDecimals(), item.getItemId()));
                docItem.putDecimal("shortagequantity", new BigDecimal(0));
                docItem.putDecimal("stockquantity", new BigDecimal(0));
                docItem.putBoolean("hideonpos", item.getProductInfo().isHiddenOnPos());                
                docItem.putDecimal("correctedpurchasepricenetto", new BigDecimal(0.0));
                docItem.putString("productname", item.getProductInfo().getName());
                docItem.putDecimal("differance", item.getQuantity().toBigDecimal());
                docItem.putInteger("isactive", 1);
                docItem.putBoolean("isstorno", item.isStorno());                
                docItem.putDecimal("defaultpurchasepricebrutto", new BigDecimal(0.0));
                docItem.putString("productgroupname", gname);

                docItem.putString("unitname", unitname);
                docItem.putDecimal("overvaluebrutto", new BigDecimal(0.0));
                docItem.putDecimal("shortagevalue", new BigDecimal(0.0));
                docItem.putDecimal("overquantity", item.getQuantity().toBigDecimal());
                docItem.putTable("LotInfo", new ArrayTable(Struct.FieldType.STRUCT));
                docItem.putIdentifier("receiptitemid", IdFactories.create().ofInt(item.getItemId()));
                docItem.putDecimal("originaltotalpurchasenetto", new BigDecimal(0.0));
                docItem.putDecimal("oldretailpricebrutto", item.getPrice().toBigDecimal());
                docItem.putString("ExternalId", item.getProductInfo().getExternalId());
                docItem.putInteger("pricelevel", TAppAndroPos.getInstance().getPriceSettings().getPriceLevel());

                if (print)
                    invDoc.putString("linkitemtoorderfromcustomeritem", "");

                docItem.putDecimal("correctedtotalretailnetto", quantity);
                docItem.putIdentifier("productid", IdFactories.create().ofInt(item.getProductInfo().getId()));
                docItem.putString("externalpossition", "");
                docItem.putDecimal("percentdiscount", item.getDiscountValue().toBigDecimal());
                docItem.putString("description", "");
                docItem.putBoolean("issourceretailvatfromvalue", false );
                docItem.putDecimal("defaultpurchasepricenetto", new BigDecimal(0.0));
                docItem.putDecimal("correctedpurchasepricebrutto", new BigDecimal(0.0));
                docItem.putInteger("ispriceretailpurchase", 0);
                docItem.putDecimal("correctedtotalpurchasenetto", new BigDecimal(0.0));
                docItem.putDecimal("retailpricebrutto", item.getPrice().toBigDecimal());
                docItem.putDecimal("valuebrutto", new BigDecimal(0.0));

                docItem.putString("lotnr", "");
                docItem.putInteger("vatratetaxfree", item.getVatRate().isExempt() ? 1 : 0);
                docItem.putString("changedpriceretail", null);
                docItem.putDecimal("overvalue", new BigDecimal(0.0));
                docItem.putInteger("calctype", 0);
                docItem.putDecimal("correcteddeliveryquantity", item.getQuantity().toBigDecimal());
                docItem.putIdentifier("extreceiptitemid", RecordUtils.newIdentifier());
                docItem.putDecimal("originaldeliveryquantity", new BigDecimal(0.0));
                docItem.putString("comment1", null);
                docItem.putString("comment2", null);
                docItem.putInteger("producttype", item.getProductInfo().getProductType().getCode());
                docItem.putIdentifier("groupid", IdFactories.create().ofInt(item.getProductInfo().getGroupId()));
                docItem.putDecimal("purchasepricenetto", new BigDecimal(0.0));
                docItem.putDecimal("originaltotalpurchasebrutto", new BigDecimal(0.0));
                docItem.putDate("expiredate", null);
                docItem.putDecimal("originaltotalretailnetto", quantity);
                // Split payment is flagged only on exported documents whose product carries the
                // split-payment mark.
                docItem.putBoolean("splitpayment", doc.isExported() && item.getProductInfo().isSplitPayment());

                itemList.add(docItem);
            }
            invDoc.putTable("DocItems", RecordUtils.tableFromCollection(itemList));

            // Data for the print variant only: the link to the WZ header the server created, the
            // payment terms and the currency info.
            if (print) {
                // dodaj info na temat polaczonego dokumentu
                Collection<Struct> connList = new ArrayList<>(vatTab.getCount());
                MapStruct connDoc = new MapStruct();
                connDoc.putString("DocId", ccInvoiceUUID);
                connDoc.putString("ExternalDocNumber", "");
                connDoc.putInteger("Type", 17);
                connList.add(connDoc);
                invDoc.putTable("ConnectedDocumentTable", RecordUtils.tableFromCollection(connList));
                invDoc.putStruct("TaxPayerPrintData", new MapStruct());

                if (part.hasField("CurrencyInfo"))
                    invDoc.putTable("CurrencyInfo", part.getTable("CurrencyInfo"));

                invDoc.putDate("PaymentToDate", part.getDate("PaymentToDate"));
                invDoc.putDecimal("PaidInPos", part.getBigDecimal("PaidInPos"));
                invDoc.putInteger("PaymentFormType", part.getInteger("PaymentFormType"));

                // For money transfers, Value1 holds the day count between DateTime and
                // PaymentToDate as computed by CalendarDate.daysBetween. Other payment forms keep
                // Value1 at zero.
                if (part.getInteger("PaymentFormType") == PosDatabase.PaymentType.pt05_Moneytransfer.getValue()) {
                    // przy przelewie Value1 to liczba dni do terminu platnosci
                    CalendarDate issueDate = DateUtils.fromDate(part.getDate("DateTime"));
                    CalendarDate paymentDate = DateUtils.fromDate(part.getDate("PaymentToDate"));

                    invDoc.putDecimal("Value1", Amounts.fromInt(paymentDate.daysBetween(issueDate)).toBigDecimal());
                }
            }

            return invDoc;
    }

    /**
     * Zapisuje zewnętrzne identyfikatory dokumentu VAT i jego pozycji
     *
     * @param doc  Dokument VAT
     * @param part Struktura opisująca dokument VAT
     */
    
    private void saveExtDocIds(Receipt doc, Struct part) throws DatabaseException {
        // zapamietaj zewnetrzny identyfikator dokumentu
        if (part.hasField("ExtDokId")) {
            // Nothing is stored when the response has no ExtDokId. Item ids are optional and map
            // each ReceiptItemId to the server's ExtId.
            String extDokId = part.getString("ExtDokId");
            SparseArray<String> extItemIds = new SparseArray<>();
            if (part.hasField("DocItems")) {
                Table doaItemList = part.getTable("DocItems");
                for (int i = 0; i < doaItemList.getCount(); ++i) {
                    Struct docItem = (Struct) doaItemList.getRow(i);
                    extItemIds.append(docItem.getInteger("ReceiptItemId"), docItem.getString("ExtId"));
                }
            }

            // The update is keyed by the current POS id and the document's getDecimals value.
            database.updateExternalIds(
                    TAppAndroPos.getInstance().getPos().getId(),
                    doc.getDecimals(),
                    extDokId,
                    extItemIds
            );
        }
    }

    /**
     * Buduje dokument wpłaty powiązany z dokumentem VAT
     *
     * @param doc      Odebrany dokument VAT
     * @param part     Struktura opisująca dokument VAT
     * @param externalCashinId  zewnętrzny identyfikator powiązanego dokumentu
     * @param docInfo  Numer dokumentu wpłaty
     */
    
    private Struct buildCashInDoc(Receipt doc, Struct part, String externalCashinId, TAppAndroPos.DocInfo docInfo) throws UdrException {
        // Most header values are copied from the invoice part, and fixed fields are zeroed or left
        // empty. The document number comes from docInfo, whose counter exportDocument writes back
        // only after the send.
        MapStruct cashInDoc = new MapStruct();

        cashInDoc.putInteger("linktoanotherdoc", doc.getDecimals());
        cashInDoc.putString("operatorname", part.getString("OperatorName"));
        cashInDoc.putInteger("IsDocUpdated", part.getInteger("IsDocUpdated"));
        cashInDoc.putTable("billinfo", RecordUtils.createTable());
        cashInDoc.putInteger("systemnumber", 0);
        cashInDoc.putInteger("discountroundupmethod", part.getInteger("DiscountRoundupMethod"));
        cashInDoc.putDecimal("totaltopay", part.getBigDecimal("TotalToPay"));
        cashInDoc.putDate("lastupdate", part.getDate("LastUpdate"));
        cashInDoc.putInteger("operatorid", part.getInteger("OperatorId"));
        cashInDoc.putDecimal("totalvat", part.getBigDecimal("TotalVat"));
        cashInDoc.putInteger("type", PosDatabase.DocumentType.dtCashIn.getValue());
        cashInDoc.putBoolean("isincludereturnproductvatinvatrateinfo", part.getBoolean("IsIncludeReturnProductVatInVatRateInfo"));
        cashInDoc.putDecimal("totalbill", part.getBigDecimal("TotalBill"));
        cashInDoc.putTable("subingredientinfotable", RecordUtils.createTable());
        cashInDoc.putDecimal("totalprepaid", part.getBigDecimal("TotalPrepaid"));
        cashInDoc.putTable("currencyinfo", part.getTable("CurrencyInfo"));
        cashInDoc.putString("mmformulacomment", "");
        cashInDoc.putInteger("isactive", part.getInteger("IsActive"));
        cashInDoc.putBoolean("iswzpaid", false);
        cashInDoc.putString("customercardcode", part.getString("CustomerCardCode"));
        cashInDoc.putDecimal("totalbrutto", part.getBigDecimal("TotalBrutto"));
        cashInDoc.putTable("deleteddocitems", part.getTable("DeletedDocItems"));
        cashInDoc.putString("docnumber", docInfo.docNo);
        cashInDoc.putInteger("printerreportnumber", 0);
        cashInDoc.putDecimal("depositsold", part.getBigDecimal("DepositSold"));
        cashInDoc.putStruct("orderfromcustomerinfo", new MapStruct());
        cashInDoc.putString("shiftextid", part.getString("ShiftExtId"));
        cashInDoc.putInteger("pricelevel", 0);
        cashInDoc.putStruct("connecteddocument", new MapStruct());
        cashInDoc.putDecimal("totalnetto", part.getBigDecimal("TotalNetto"));
        cashInDoc.putStruct("customerprintdata", new MapStruct());
        cashInDoc.putStruct("additionalloyaltycoupon", new MapStruct());
        cashInDoc.putInteger("posid", part.getInteger("PosId"));

        // ConnectedFiscalVAT ties the cash-in to the invoice, using relatedtype 18, related
        // document type 31 and externalCashinId, which is the ExtDokId from the paid-invoice
        // response.
        final MapStruct connectedFiscalVat = new MapStruct();
        connectedFiscalVat.putInteger("relatedtype", 18);
        connectedFiscalVat.putInteger("relatedposid", part.getInteger("PosId"));
        connectedFiscalVat.putInteger("relateddoctype", 31);
        connectedFiscalVat.putInteger("relatedposnumber", part.getInteger("LocalPosId"));
        connectedFiscalVat.putDate("relateddatetime", part.getDate("DateTime"));
        connectedFiscalVat.putString("releateddocnumber", part.getString("DocNumber"));
        connectedFiscalVat.putInteger("relatedsystemnumber", part.getInteger("SystemNumber"));
        connectedFiscalVat.putString("releatedexternalid", externalCashinId);
        cashInDoc.putStruct("ConnectedFiscalVAT", connectedFiscalVat);

        cashInDoc.putBoolean("notchangestockonpcmsynchronization", part.getBoolean("NotChangeStockOnPcmSynchronization"));
        cashInDoc.putInteger("exttype", 19);
        cashInDoc.putInteger("operatorshifttype", part.getInteger("OperatorShiftType"));
        cashInDoc.putDate("anotherdocoperationdate", doc.getStartTime().toDate());
        cashInDoc.putStruct("documentdescription", part.getStruct("DocumentDescription"));
        cashInDoc.putTable("ReceiptRateLogEntries", part.getTable("ReceiptRateLogEntries"));
        cashInDoc.putTable("allsubingredientinfotable", RecordUtils.createTable());
        cashInDoc.putTable("docitems", RecordUtils.createTable());
        cashInDoc.putDecimal("totalitemquantity", new BigDecimal(0));
        cashInDoc.putDecimal("valuediscount", new BigDecimal(0));
        cashInDoc.putString("description", "");
        cashInDoc.putInteger("linktype", 18);
        cashInDoc.putInteger("printerstatus", 0);
        cashInDoc.putDecimal("totaldiscount", new BigDecimal(0));

        cashInDoc.putIdentifier("shiftid", IdFactories.create().ofInt(part.getInteger("ShiftId")));

        cashInDoc.putStruct("TaxPayerPrintData", new MapStruct());
        cashInDoc.putString("addoperatorextid", "");
        cashInDoc.putStruct("vatrateinfo", new MapStruct());
        // brak platnika - uzyj danych klienta
        Integer taxPayerId = part.getInteger("TaxPayerId");
        if (taxPayerId == null)
            taxPayerId = part.getInteger("CustomerId");
        // The external id falls back independently of the numeric id, so a payer that has an id
        // but no external id gets the customer's external id.
        String taxPayerExtId = part.getString("TaxPayerExtId");
        cashInDoc.putString("taxPayerExternalId", taxPayerExtId == null ? part.getString("CustomerExtId") : taxPayerExtId);
        cashInDoc.putInteger("taxPayerId", taxPayerId);
        
        cashInDoc.putInteger("totalpclcouponused", 0);
        cashInDoc.putString("postalcode", "");
        cashInDoc.putString("cccustomernumber", null);
        cashInDoc.putInteger("localposid", part.getInteger("LocalPosId"));
        cashInDoc.putString("reasondescription", part.getString("DocNumber"));
        cashInDoc.putDecimal("ccrate", new BigDecimal(0));
        cashInDoc.putString("customerextid", null);
        cashInDoc.putInteger("fiscalnumber", 0);
        cashInDoc.putDate("datetime", part.getDate("DateTime"));
        cashInDoc.putTable("deletedvatrateinfo", RecordUtils.createTable());
        cashInDoc.putDecimal("depositreturned", new BigDecimal(0.0));
        cashInDoc.putString("operatorextid", part.getString("OperatorExtId"));
        cashInDoc.putDecimal("totalpclcouponvalue", new BigDecimal(0));

        return  cashInDoc;
    }

    /**
     * Builds DOC_NUMBER_FORMAT records from the server's per-type number formats and NUM_DOK
     * records from the NumDok system table, then has the buffer process them with processItems. It
     * is skipped in PCMarket mode, and a cancel returns before anything reaches the buffer.
     */
    private void applyNumberFormats( ImportBuffer ctx ) throws ExchangeException {
        // nie importuj tych danych, jeśli obsługiwana baza danych należy do serwera PCMarket
        if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket)
            return;

        Collection<ImportRecord> importItems = new ArrayList<ImportRecord>();

        Cursor2 cursor = client.current();
        int lastPos;
        try {
            while (cursor.next()) {
                StringUtils.sleep(2);

                if (cancelled)
                    return;

                if (paused)
                    waitWhilePaused();

                Struct docFormat = cursor.current();
                // A one-element array holds the chosen type. It stays null for server codes not
                // listed below, and the continue after the switch skips those codes.
                PosDatabase.DocumentType[] docTypeLst = {null};
                int invNo = 0;
                switch (docFormat.getInteger("DocumentType")) {
                    case 0:
                        docTypeLst[0] = PosDatabase.DocumentType.dtCashIn;
                        break;
                    case 1:
                        docTypeLst[0] = PosDatabase.DocumentType.dtCashOut;
                        break;
                    case 2:
                        docTypeLst[0] = PosDatabase.DocumentType.dtReceipt;
                        break;
                    case 3:
                        docTypeLst[0] = PosDatabase.DocumentType.dtInvoiceFromReceipt;
                        break;
                    case 37:
                        docTypeLst[0] = PosDatabase.DocumentType.dtInvoiceCorrection;
                        break;
                    case 32:
                        docTypeLst[0] = PosDatabase.DocumentType.dtDocumentOnOpen;
                        break;
                    case 33:
                        docTypeLst[0] = PosDatabase.DocumentType.dtDocumentOnClose;
                        break;
                    case 34:
                        docTypeLst[0] = PosDatabase.DocumentType.dtDocumentOnCloseGroup;
                        break;
                    case 4:
                        docTypeLst[0] = PosDatabase.DocumentType.dtReturnToReceipt;
                        break;
                    case 35:
                        docTypeLst[0] = PosDatabase.DocumentType.dtFrozenReceipt;
                        break;
                    case 36:
                        // Codes 36 and 40 both map to dtInvoice and are told apart by the invoice
                        // subtype in invNo. Code 38 likewise marks a dtInvoiceFromReceipt variant,
                        // unlike code 3.
                        docTypeLst[0] = PosDatabase.DocumentType.dtInvoice;
                        invNo = InvoiceType.tdFakturaVatZwykla.getValue();
                        break;
                    case 40:
                        docTypeLst[0] = PosDatabase.DocumentType.dtInvoice;
                        invNo = InvoiceType.tdFakturaVatSplitPayment.getValue();
                        break;
                    case 38:
                        docTypeLst[0] = PosDatabase.DocumentType.dtInvoiceFromReceipt;
                        invNo = ReceiptKind.rrkFakturaDoParagonuZNIP.getCode();
                        break;
                    case 13:
                        docTypeLst[0] = PosDatabase.DocumentType.dtWZ;
                        break;
                }
                if (docTypeLst[0] == null)
                    continue;

                ColumnDef cd = new ColumnDef(docTypeLst[0], invNo, docFormat.getString("DocNumberFormat"));
                importItems.add(
                        new SyncItem(ImportRecord.ImportEntityType.DOC_NUMBER_FORMAT, cd, ImportRecord.ImportAction.UPDATE)
                );
            }

            // System params are read after the cursor loop. Each NumDok row carries one numbering
            // type and one format.
            Struct sysParams = client.getSystemParams();
            if (sysParams.hasValue("NumDok")) {
                final Table docNum = sysParams.getTable("NumDok");
                for (lastPos = 0; lastPos < docNum.getCount(); ++lastPos) {
                    Struct dn = (Struct) docNum.getRow(lastPos);
                    DocNumberRecord dnr = new DocNumberRecord(dn.getInteger("TypNumeru"), dn.getString("Format"));
                    importItems.add(
                            new SyncItem(ImportRecord.ImportEntityType.NUM_DOK, dnr, ImportRecord.ImportAction.UPDATE)
                    );
                }
            }

            ctx.processItems(importItems.iterator());
        } catch (UdrException ate) {
            throw new ExchangeException(AppContext.getContext().getString(R.string.dataExchange_docFormatConversionError), ate);
        }
    }

    /**
     * Runs one full cycle and is synchronized on this object. run passes true, so server data is
     * read and document headers are refreshed before local documents are exported and remote
     * documents imported. The t00 watermark is cached at the start but written only when every
     * step returned normally; an exception skips the final write, and callback is cleared either
     * way.
     */
    private synchronized void synchronize(boolean readSysConfigOnly) throws Exception {
        final CalendarDate startTime = DateUtils.now();
        // The server's last sync time is the reference for both the clock check and the t00
        // watermark.
        final CalendarDate lastSyncTime = client.getLastSyncTime(startTime);
        configStore.cacheTime(SyncTimes.SyncTimeKey.t00_SyncStart, lastSyncTime);

        warnIfTimeDiffers(startTime, lastSyncTime);

        try {
            if (readSysConfigOnly) {
                readFromServer();

                updateDocumentHeaders();
            }

            exportData();

            importDocuments();

            // The first-sync flag is cleared only after importAfterInit returns without an error.
            if( ServerRegistration.isFirstSyncAfterInit() ) {
                exchanger.importAfterInit( callback );
                ServerRegistration.setFirstSyncAfterInit(false);
            }

            // zapamiętaj, że dane serwera synchronizowanego zostały już wczytane
            database.writeTriple( "DataExchangeProperties", "FirstSyncAfterInitRemoteDbFinished", "1" );
        } finally {
            callback = null;
        }

        configStore.writeTime(SyncTimes.SyncTimeKey.t00_SyncStart, lastSyncTime);
    }

    /**
     * Buffer of the read in progress. readFromServer creates it, synchronize clears it, and
     * requestStop cancels it when it is set.
     */
    private ImportBuffer callback;

    /**
     * Fetches type-36 documents of this terminal changed since the t14 watermark and copies their
     * KSeF details into the matching local invoice-from-receipt documents through
     * updateKsefHeaders. Errors inside the fetch are logged, and the watermark still advances over
     * documents already handled. Anything thrown outside that inner block is rethrown unwrapped by
     * the outer catch.
     */
    private void updateDocumentHeaders() {
        try {
            Application appContext = TAppAndroPos.getInstance();
            int terminalNumber = TAppAndroPos.getInstance().getPos().getNumber();
            reportInfo(
                appContext.getString(R.string.dataExchange_progressDocUpdateHeadersStart),
                true /* update GUI */,
                true /* add to log file */
            );
            int lastDocExtId = configStore.getInt(SyncTimes.SyncTimeKey.i01_DocExtId);
            CalendarDate lastImportDate = configStore.getTime(SyncTimes.SyncTimeKey.t14_DocImport);
            try {
                // Bez wcześniejszego importu dokumentów zaczynamy od daty importu towarów
                CalendarDate epoch = DateUtils.parse("yyyyMMddHHmmssSSS", "19700101010000000");
                // A zero document id together with the parsed 1970-01-01 01:00 start value means
                // documents were never imported. In that case the product import watermark becomes
                // the start time and is stored as t14.
                if (lastDocExtId == 0 && lastImportDate.toCalendar().compareTo(epoch.toCalendar()) == 0) {
                    lastImportDate = configStore.getTime(SyncTimes.SyncTimeKey.t01_Products);
                    configStore.writeTime(SyncTimes.SyncTimeKey.t14_DocImport, lastImportDate);
                }
            } catch (DateException e) {
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            }
            CalendarDate initialImportDate = lastImportDate.duplicate();
            CalendarDate queryFrom = lastImportDate.duplicate();
            // After any real import time, the query starts one millisecond later and the id cursor
            // drops to 0. Only a zero time keeps the stored id as the starting point.
            if (lastImportDate.toDate().getTime() > 0L) {
                queryFrom.addMillis(1);
                lastDocExtId = 0;
            }
            int updatedCount = 0;
            try {
                ArrayList<Integer> typeCodes = new ArrayList<>();
                typeCodes.add(Integer.valueOf(36));
                DocumentListReader reader = parseDocumentsResponse(
                    buildReceiptFilter(lastDocExtId, queryFrom, typeCodes, terminalNumber)
                );
                List<DocumentListReader.DocumentRecord> documents = new ArrayList<>();
                documents.addAll(reader.getDocuments());
                // Documents are sorted in DocumentRecord's natural order. The loop stops at the
                // first one with no local invoice-from-receipt counterpart, and the watermark only
                // covers documents before it.
                Collections.sort(documents);
                for (DocumentListReader.DocumentRecord document: documents) {
                    int documentId = TAppAndroPos.getInstance().getDatabase().getReceiptIdByExternalId(
                        document.dokId,
                        PosDatabase.DocumentType.dtInvoiceFromReceipt,
                        true,
                        true
                    );
                    if (documentId <= 0) {
                        break;
                    }
                    updatedCount = updateKsefHeaders(documentId, document, updatedCount);
                    if (document.docTime.toDate().getTime() > lastImportDate.toDate().getTime()) {
                        lastImportDate = document.docTime;
                    }
                }
            } catch (Exception e) {
                logger.logWithCause(
                    Level.SEVERE,
                    appContext.getString(R.string.dataExchange_progressDocUpdateHeadersError),
                    e
                );
            } finally {
                // The watermark is stored only when a later document time was seen. lastDocExtId
                // is written as it stands, which is 0 whenever the query started from a stored
                // time.
                if (lastImportDate.toDate().getTime() > initialImportDate.toDate().getTime()) {
                    configStore.writeInt(SyncTimes.SyncTimeKey.i01_DocExtId, lastDocExtId);
                    configStore.writeTime(SyncTimes.SyncTimeKey.t14_DocImport, lastImportDate);
                }
                reportInfo(
                    updatedCount > 0
                        ? appContext.getString(R.string.dataExchange_progressDocUpdateHeadersSummary,
                            Integer.valueOf(updatedCount))
                        : appContext.getString(R.string.dataExchange_progressDocWithoutUpdateSummary),
                    true /* update GUI */,
                    true /* add to log file */
                );
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, leave a method that declares no checked
            // exceptions.
            throw rethrow(thrown);
        }
    }

    /** Throws the throwable as it is, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Validates and sends one fiscal daily report and returns its report date for the t06
     * watermark. The report's operator must exist and have an external id, and every receipt and
     * invoice VAT rate must match a local rate that has an external id. Each failed check is
     * reported and thrown, which ends exportReceipts. A non-empty ExtDokId from the server is
     * stored as the report's label.
     */
    private CalendarDate exportDailyReport(
        int reportId,
        CustomerList operators,
        VatRateList allVatRates
    ) throws Exception {
        FiscalReport fiscalReport = database.getFiscalReport(reportId, 0);
        if (fiscalReport == null) {
            throw new Exception("Nie powiódł się odczyt raportu dobowego o ID: " + reportId);
        }

        // Weryfikacja zastosowanych sprzedawców
        Operator operator = operators.findById(fiscalReport.getOperatorId());
        if (operator == null) {
            String message = AppContext.getContext().getString(R.string.dataExchange_progressDailyReportExportOmitted1,
                fiscalReport.getOperatorId());
            reportInfo(message, true, true);
            throw new Exception(message);
        }

        if (
            (operator.getExternalId() == null)
            || operator.getExternalId().isEmpty()
        ) {
            String message = AppContext.getContext().getString(R.string.dataExchange_progressDailyReportExportOmitted2,
                fiscalReport.getOperatorId());
            reportInfo(message, true, true);
            throw new Exception(message);
        }

        for (FiscalReport.VatEntry vatEntry: fiscalReport.getReceipts()) {
            // Negative rate values are looked up unchanged. Other values are multiplied by 100
            // first, so a rate of 23 is looked up as 2300.
            int rateValue = vatEntry.getVatRate().toInt() < 0 ? vatEntry.getVatRate().toInt()
                : vatEntry.getVatRate().multiply(Amounts.HUNDRED).toInt();

            VatRate foundVat = allVatRates.getByRate(rateValue);

            if (foundVat == null) {
                String message = AppContext.getContext().getString(
                    R.string.dataExchange_progressDailyReportExportOmitted3,
                    vatEntry.getVatRate().format("0.00")
                );
                reportInfo(message, true, true);
                throw new DatabaseException(message);
            } else if (foundVat.getExternalId().isEmpty()) {
                 String message = AppContext.getContext().getString(
                     R.string.dataExchange_progressDailyReportExportOmitted4,
                     vatEntry.getVatRate().format("0.00")
                 );
                 reportInfo(message, true, true);
                 throw new DatabaseException(message);
            }
        }

        for (FiscalReport.VatEntry vatEntry: fiscalReport.getInvoices()) {
            int rateValue = vatEntry.getVatRate().toInt() < 0 ? vatEntry.getVatRate().toInt()
                : vatEntry.getVatRate().multiply(Amounts.HUNDRED).toInt();

            VatRate foundVat = allVatRates.getByRate(rateValue);

            if (foundVat == null) {
                String message = AppContext.getContext().getString(
                    R.string.dataExchange_progressDailyReportExportOmitted3,
                    vatEntry.getVatRate().format("0.00")
                );
                reportInfo(message, true, true);
                throw new DatabaseException(message);
            } else if (foundVat.getExternalId().isEmpty()) {
                 String message = AppContext.getContext().getString(
                     R.string.dataExchange_progressDailyReportExportOmitted4,
                     vatEntry.getVatRate().format("0.00")
                 );
                 reportInfo(message, true, true);
                 throw new DatabaseException(message);
            }
        }

        //
        // Buduje strukturę
        //
        Struct reportData = fiscalReport.toFiscalJson(database);

        // W trybie PCMarket sumy VAT z faktur są dodawane do sekcji VatInfo,
        // a sekcja VatInfoInvoices jest usuwana.
        if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket) {
            // Rows are merged by VatExtId: each invoice row's Brutto and VatValue are added to the
            // VatInfo row with the same id, so 100.00 plus 23.00 gives 123.00. Every invoice
            // VatExtId needs a matching VatInfo row, because the match is dereferenced directly.
            Table invoiceVatTable = reportData.getTable("VatInfoInvoices");
            Table reportVatTable = reportData.getTable("VatInfo");

            HashMap<String, MapStruct> vatMap = new HashMap<>();
            for (int vatIndex = 0; vatIndex < reportVatTable.getCount(); ++vatIndex) {
                Struct rawVat = (Struct) reportVatTable.getRow(vatIndex);
                MapStruct mutableVat = RecordUtils.toMutableStruct(rawVat);
                vatMap.put(mutableVat.getString("VatExtId"), mutableVat);
            }

            for (int vatIndex = 0; vatIndex < invoiceVatTable.getCount(); ++vatIndex) {
                Struct invoiceVat = (Struct) invoiceVatTable.getRow(vatIndex);
                MapStruct mappedVat = vatMap.get(invoiceVat.getString("VatExtId"));

                BigDecimal total = mappedVat.getBigDecimal("Brutto");
                BigDecimal invoiceTotal = invoiceVat.getBigDecimal("Brutto");
                BigDecimal totalVat = mappedVat.getBigDecimal("VatValue");
                BigDecimal invoiceTotalVat = invoiceVat.getBigDecimal("VatValue");

                total = total.add(invoiceTotal);
                totalVat = totalVat.add(invoiceTotalVat);

                mappedVat.putDecimal("Brutto", total);
                mappedVat.putDecimal("VatValue", totalVat);
            }

            // The merged rows come out of a HashMap, so the new VatInfo table has no guaranteed
            // row order.
            Table mergedVatTable = RecordUtils.tableFromCollection(vatMap.values());
            MapStruct mutableReport = RecordUtils.toMutableStruct(reportData);
            mutableReport.putTable("VatInfo", mergedVatTable);
            mutableReport.remove2("VatInfoInvoices");
        }

        //
        // Wysłanie do serwera
        //
        Struct serverResponse = client.sendDailyReport(reportData);

        if (
            serverResponse.hasField("ExtDokId")
            && !serverResponse.getString("ExtDokId").isEmpty()
        ) {
            database.setLabel(fiscalReport.getFiscalReportId(), serverResponse.getString("ExtDokId"));
        }

        return fiscalReport.getReportDate();
    }

    /**
     * Two-way DRS fraction sync, run while holding the SyncLock lock. All local fractions go to
     * the server, which answers with id pairs for the fractions it stored and with its own
     * fraction list. Any failure is logged with its cause and rethrown as an ExchangeException
     * that carries only the message.
     */
    static void syncDrsFractions(
        ServerConnection connection,
        PosDatabase db
    ) throws ExchangeException {

        SyncLock drsLock = SyncLock.getInstance();

        synchronized (drsLock.getLock()) {
            try {
                MaterialList localFractions = db.getDrsFractions(true, false);
                Table outgoingFractions = localFractions.combineGeometries();

                Struct serverResponse = connection.syncFractions(outgoingFractions);

                // Każdy rekord WyslaneId wiąże lokalny ID frakcji z serwerowym (PcmFrakId).
                if (serverResponse.hasField("WyslaneId")) {
                    Table updateTable = serverResponse.getTable("WyslaneId");

                    for (int row = 0; row < updateTable.getCount(); ++row) {
                        Struct update = (Struct) updateTable.getRow(row);
                        Integer localFracId  = update.getInteger("PosFrakId");
                        Integer serverFracId = update.getInteger("PcmFrakId");

                        // Only ids still in the local list are updated and flagged. Unknown
                        // PosFrakId values are ignored.
                        if (
                            localFractions.findById(localFracId) != null
                        ) {
                            db.setFractionExternalId(localFracId, serverFracId);
                            db.setFlag(localFracId, true);
                        }
                    }
                }

                if (serverResponse.hasField("OdczytaneFrakcje")) {
                    Table serverFractions = serverResponse.getTable("OdczytaneFrakcje");

                    for (int i = 0; i < serverFractions.getCount(); ++i) {
                        Struct fractionData = (Struct) serverFractions.getRow(i);
                        FractionRecord serverRecord = new FractionRecord(fractionData, true);

                        FractionRecord primaryRecord = localFractions.findByKey(serverRecord.getExternalId());
                        FractionRecord aliasRecord   = localFractions.findByAlias(serverRecord.getCode());

                        // Nowa frakcja z serwera, nieznana lokalnie
                        if (
                            primaryRecord == null
                            && aliasRecord == null
                            && db.findFractionByExternalId(StringUtils.toInt(serverRecord.getExternalId(), -1)) == null
                        ) {
                            // A fraction is saved as new only when the server id matches nothing:
                            // not in the local list by key, not by code alias, and not in the
                            // database. A non-numeric external id is looked up as -1.
                            db.countByCategory(serverRecord, false);
                        }

                        // Frakcja znana lokalnie tylko po kodzie - przypisujemy jej serwerowy ID
                        if (primaryRecord == null && aliasRecord != null) {
                            // A fraction known only by its code gets the server id. Ids that do
                            // not parse, or are not positive, are skipped.
                            int fractionId = StringUtils.toInt(serverRecord.getExternalId(), 0);
                            if (fractionId > 0) {
                                db.setFractionExternalId(aliasRecord.getId(), fractionId);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas synchronizacji frakcji DRS", e);
                throw new ExchangeException("Błąd podczas synchronizacji frakcji DRS");
            }
        }
    }

    /**
     * Eksportuje fiskalne raporty dobowe, o ile eksport jest włączony
     * i kasa nie pracuje w trybie PCMarket.
     */
    private final void exportFiscalDailyReports() {
        // PCMarket mode counts as wholesale here, so it never exports fiscal daily reports through
        // this path.
        boolean isWholeSale = (
            TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket
        );

        if (
            AppContext.getInstance().getConfig().isFiscalExportEnabled() &&
            !isWholeSale
        ) {
            reportInfo(
                AppContext.getContext().getString(R.string.dataExchange_progressDailyReportsFiscalExportStart),
                false /* don't update GUI */,
                true /* add to log file */
            );

            FiscalReportExporter fiscalReportExporter =
                new FiscalReportExporter(client, database, logger);

            fiscalReportExporter.setEventBus(exchanger);
            fiscalReportExporter.exportDailyReports();
        }
    }

    /**
     * Sends the t10 image watermark to the server and gives the buffer the image cursor that comes
     * back. No watermark is written here.
     */
    private void writeImportTime(ImportBuffer dest) throws ExchangeException {
        CalendarDate timestamp = dest.getSyncTimes().getTime(
            SyncTimes.SyncTimeKey.t10_ImagesImport
        );
        // Wysłanie do serwera
        MapStruct importRecord = new MapStruct();
        importRecord.putDate("ImportTime", timestamp.toDate());
        Cursor2 importCallResult = client.fetchImages(importRecord);
        dest.setImages(importCallResult);
    }

    /**
     * Fiscal daily reports go through FiscalReportExporter first. exportReceipts then sends
     * receipts interleaved with daily reports of its own.
     */
    private void exportData() throws Exception {
        // Eksport fiskalnych raportów dobowych
        exportFiscalDailyReports();
        // Eksport paragonów
        exportReceipts();
    }

    /**
     * Reads each kind of master data from the server into a new ImportBuffer in a fixed order,
     * checking for cancellation after each stage. If no stage failed, it has the exchanger process
     * the buffer at the end. An ExchangeException from any stage is reported as a warning with its
     * stack trace and not rethrown, so synchronize goes on to the export steps.
     */
    private void readFromServer() {
        // A fresh buffer for each read, so nothing from an earlier cycle is carried over.
        callback = new ImportBuffer(this, client, database, configStore, false);

        Application appContext = TAppAndroPos.getInstance();
        reportInfo(
            appContext.getString(R.string.dataExchange_progressReadFromServer),
            true /* update GUI */,
            true /* add to log file */
        );

        try {
            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_shopInfo),
                true /* update GUI */,
                true /* add to log file */
            );
            // Company data is read first. An id change there triggers resetImportIfNeeded before
            // the later stages read their watermarks.
            importCompany(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_vatRates),
                true /* update GUI */,
                true /* add to log file */
            );
            importVatRates(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_unitNames),
                true /* update GUI */,
                true /* add to log file */
            );
            importUnits(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_operators),
                true /* update GUI */,
                true /* add to log file */
            );
            // Operators and their profiles are read from the server into the buffer here.
            exportOperators(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_operatorProfiles),
                true /* update GUI */,
                true /* add to log file */
            );
            exportOperatorProfiles(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_productGroups),
                true /* update GUI */,
                true /* add to log file */
            );
            importProductGroups(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_paymentForms),
                true /* update GUI */,
                true /* add to log file */
            );
            exportPaymentForms(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_currencies),
                true /* update GUI */,
                true /* add to log file */
            );
            importCurrencies(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_barcodeFormats),
                true /* update GUI */,
                true /* add to log file */
            );
            importBarcodeFormats(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_customerCardFormats),
                true /* update GUI */,
                true /* add to log file */
            );
            importCardFormats(callback);
            if (cancelled) {
                return;
            }


            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_discountLevels),
                true /* update GUI */,
                true /* add to log file */
            );
            importDiscountLevels(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_discountRules),
                true /* update GUI */,
                true /* add to log file */
            );
            importDiscountRules(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_docNumberFormats),
                true /* update GUI */,
                true /* add to log file */
            );
            applyNumberFormats(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_countries),
                true /* update GUI */,
                true /* add to log file */
            );
            importCountries(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_customers),
                true /* update GUI */,
                true /* add to log file */
            );
            importCustomers(callback);
            if (cancelled) {
                return;
            }

            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_images),
                true /* update GUI */,
                true /* add to log file */
            );
            writeImportTime(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_config),
                true /* update GUI */,
                true /* add to log file */
            );
            // importConfig and importKsefConfig write directly to local storage instead of the
            // buffer, as do the phrase and code-definition stages.
            importConfig();
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_configKsef),
                true /* update GUI */,
                true /* add to log file */
            );
            importKsefConfig();
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_phrases),
                true /* update GUI */,
                true /* add to log file */
            );
            importPhrases(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataexchange_progressReadFromServer_codeDefinitions),
                true /* update GUI */,
                true /* add to log file */
            );
            importCodeDefinitions(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataexchange_progressReadFromServer_stores),
                true /* update GUI */,
                true /* add to log file */
            );
            importStores(callback);
            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_fractions),
                true /* update GUI */,
                true /* add to log file */
            );

            // A server without fraction support fails here. The failure becomes two warnings, and
            // the read continues.
            try {
                syncDrsFractions(client, database);
            } catch (ExchangeException e) {
                reportWarning(e.getMessage(), true /* update GUI */, true /* add to log file */);
                reportWarning(
                    "Ten scserver jeszcze nie obsługuje frakcji DRS. Użyj wersji 7.9.66.x scservera",
                    true /* update GUI */,
                    true /*logged*/
                );
            }

            if (cancelled) {
                return;
            }

            reportInfo(
                "..." + appContext.getString(R.string.dataExchange_progressReadFromServer_ingredients),
                true /* update GUI */,
                true /* add to log file */
            );
            // No cancellation check follows the recipe read before the buffer is processed.
            readRecipes(callback);

            reportInfo(
                TAppAndroPos.getInstance().getString(R.string.dataExchange_progressReadFromServerFinished),
                true /* update GUI */,
                true /* add to log file */
            );

            reportInfo(
                AppContext.getInstance().getString(R.string.dataExchange_progressImportStart),
                true /* update GUI */,
                true /* add to log file */
            );
            // Records collected above are applied through the exchanger only at this point. A
            // cancel before here leaves the buffer unprocessed.
            exchanger.process(callback);

            reportInfo(
                AppContext.getInstance().getString(R.string.dataExchange_progressImportFinished),
                true /* update GUI */,
                true /* add to log file */
            );
        } catch (ExchangeException exc) {
            reportWarning(exc.getMessage(), true, true);
            reportWarning(
                StringUtils.stackTraceOf(exc),
                true /* update GUI */,
                false /* don't add to log file */
            );
        }

    }

    /**
     * Sends unsent local documents grouped by daily report. For each report id from
     * findReceiptIdsByDate, it sends the documents found for that step and then the report itself;
     * the last entry covers documents that have no report yet. The t05 and t06 watermarks are
     * written as progress is made, so a failure or cancel keeps the progress reached so far.
     */
    private void exportReceipts() throws Exception {
        // Dobieramy paragony z wybranego przedziału i wysyłamy do serwera
        reportInfo(
            AppContext.getContext().getString(R.string.dataExchange_progressReceiptExportStart),
            true /* update GUI */,
            true /* add to log file */
        );

        // Document types included in this export. sendReceipt decides per type how each one is
        // sent, or whether it is sent at all.
        PosDatabase.DocumentType[] types = new PosDatabase.DocumentType[] {
            PosDatabase.DocumentType.dtReceipt,
            PosDatabase.DocumentType.dtReceiptAdvance,
            PosDatabase.DocumentType.dtCashOut,
            PosDatabase.DocumentType.dtCashIn,
            PosDatabase.DocumentType.dtDocumentOnOpen,
            PosDatabase.DocumentType.dtDocumentOnClose,
            PosDatabase.DocumentType.dtInvoiceFromReceipt,
            PosDatabase.DocumentType.dtInvoice,
            PosDatabase.DocumentType.dtInvoiceCorrection,
            PosDatabase.DocumentType.dtFrozenReceipt,
            PosDatabase.DocumentType.dtReturnToReceipt,
            PosDatabase.DocumentType.dtOrderFromCustomer,
            PosDatabase.DocumentType.dtReceiptExternalRelease,
            PosDatabase.DocumentType.dtFrozenInventory,
            PosDatabase.DocumentType.dtDRSPackBag,
            PosDatabase.DocumentType.dtDRSCouponIssue,
            PosDatabase.DocumentType.dtReturnablePackaging,
            PosDatabase.DocumentType.dtFormula,
        };

        CustomerList allOperators = database.getOperators(false, true, true);
        VatRateList allVatRates = database.getVatRates(true, true, true);

        // The result of isFirstSyncAfterInitPending is stored in fiscalMode before any document is sent.
        fiscalMode = isFirstSyncAfterInitPending();

        CalendarDate lastDailyReportExportDate = configStore.getTime(
            SyncTimes.SyncTimeKey.t06_DailyReportsExport
        );
        CalendarDate lastReceiptExportDate = configStore.getTime(
            SyncTimes.SyncTimeKey.t05_ReceiptsExport
        );
        int reportCount = 0;
        int sentReportCount = 0;

        List<Integer> dateReportIds = findReceiptIdsByDate(lastDailyReportExportDate);

        // Data najpóźniejszego wysłanego paragonu
        CalendarDate lastCommittedExportDate = lastReceiptExportDate;

        // Dla każdego raportu dobowego wysyłamy jego paragony, a potem sam raport.
        // Ostatni element listy obejmuje paragony, do których nie ma jeszcze raportu.
        for (int reportNumber = 0; reportNumber < dateReportIds.size(); ++reportNumber) {
            Integer dailyReportId = dateReportIds.get(reportNumber);

            // The following report id, or -1 for the last entry, bounds the document query in
            // findDocumentIds.
            Integer nextDailyReportId =
                reportNumber < dateReportIds.size() - 1
                ? dateReportIds.get(reportNumber + 1)
                : -1;

            ArrayList<Integer> docsOfReport = findDocumentIds(
                nextDailyReportId,
                types,
                lastCommittedExportDate
            );

            // Wykrywamy paragony pominięte z powodu przestawienia zegara do tyłu
            ArrayList<Integer> othersDocs = database.getReceiptIdsByType(
                lastReceiptExportDate,
                types
            );

            // Documents found by the type query are logged as a count and added to this round's
            // list.
            if (!othersDocs.isEmpty()) {
                String message = "Wykryto pominięte paragony. Prawdopodobnie z " +
                    "powodu przestawienia zegara. Ilość: " + othersDocs.size();
                logger.log(Level.WARNING, message);
                docsOfReport.addAll(othersDocs);
            }

            // The list is sorted by id, then reordered so that each formula comes right before its
            // base document. addFormulaRelations refuses a document while a related formula has no
            // external id yet.
            Collections.sort(docsOfReport);

            docsOfReport = reorderFormulaIds(docsOfReport);

            int receiptsInReport = 0;
            try {
                //
                // Każdy paragon wysyłamy z osobna
                //
                for (Integer receiptId: docsOfReport) {
                    if (cancelled) {
                        throw new Exception("Żądanie przerwania wymiany danych");
                    }

                    // sendReceipt returns the document's end time, also for documents it did not
                    // send. A null end time is not counted.
                    CalendarDate maxReceiptDate = sendReceipt(receiptId);

                    if (maxReceiptDate != null) {
                        ++reportCount;
                        ++receiptsInReport;

                        // A recovered document sets the committed date to its own end time even
                        // when that time is earlier, so the watermark can move back to cover it.
                        if (othersDocs.contains(receiptId)) {
                            lastCommittedExportDate = maxReceiptDate;
                        }

                        if (maxReceiptDate.compareTo(lastCommittedExportDate) > 0) {
                            lastCommittedExportDate = maxReceiptDate;
                        }
                    }
                }
            } finally {
                // This runs even when a send throws, so the progress up to the failing document is
                // kept.
                if (lastCommittedExportDate.compareTo(lastReceiptExportDate) != 0) {
                    configStore.writeTime(
                        SyncTimes.SyncTimeKey.t05_ReceiptsExport,
                        lastCommittedExportDate
                    );
                }

                if (receiptsInReport > 0) {
                    String message = "..." + AppContext.getContext().getString(
                        R.string.dataExchange_progressReceiptExportReportSum
                    );
                    message = String.format(message, receiptsInReport, dailyReportId);

                    // The last entry has no report yet, so its summary uses the current-period
                    // text without a report id.
                    if (reportNumber == dateReportIds.size() - 1) {
                        message = "..." + AppContext.getContext().getString(
                            R.string.dataExchange_progressReceiptExportReportCurrSum
                        );
                        message = String.format(message, receiptsInReport);
                    }

                    reportInfo(message, true /* update GUI */, true /* add to log file */);
                }
            }

            // Jeśli zarządano przerwanie wysyłki danych to wychodzimy
            if (cancelled) {
                throw new Exception("Żądanie przerwania wymiany danych");
            }

            // Every entry except the last is a closed report and is sent after its documents. A
            // validation failure in exportDailyReport throws and stops the export.
            if (reportNumber < dateReportIds.size() - 1) {
                CalendarDate dailyReportDate = exportDailyReport(
                    dailyReportId,
                    allOperators,
                    allVatRates
                );

                reportInfo(
                    "..." + String.format(AppContext.getContext().getString(R.string.dataExchange_progressDailyReportSent), dailyReportId),
                    true /* update GUI */,
                    true /* add to log file */
                );
                ++sentReportCount;

                if (dailyReportDate.compareTo(lastDailyReportExportDate) > 0) {
                    configStore.writeTime(SyncTimes.SyncTimeKey.t06_DailyReportsExport, dailyReportDate);
                    lastDailyReportExportDate = dailyReportDate;
                }
            }
        }

        // Przesłaliśmy ileś raportów i paragonów
        String message = AppContext.getContext().getString(R.string.dataExchange_progressReceiptExportSum);
        message = String.format("%s %d", message, reportCount);
        reportInfo(
            message,
            reportCount != 0 /* update GUI */,
            true /* add to log file */
        );
        message = AppContext.getContext().getString(R.string.dataExchange_progressDailyReportsExportSum);
        message = String.format("%s %d", message, sentReportCount);
        reportInfo(
            message,
            sentReportCount != 0 /* update GUI */,
            true /* add to log file */
        );
    }

	//	Pobieranie receptur
	private void readRecipes( ImportBuffer context ) throws ExchangeException {

		// Reads every recipe row from client.queryReceipts into a list, through
		// RecordUtils.copyStruct, before the cursor is closed. This loop has no cancel or pause
		// check, and any failure becomes an ExchangeException.
		final ArrayList<Struct> recipes = new ArrayList<>();

		Cursor2 recipesCursor = null;
		try {
			recipesCursor = client.queryReceipts();

			while( recipesCursor.next() ) {
				recipes.add( RecordUtils.copyStruct( recipesCursor.current() ));
			}

			context.setRecipes( recipes );

		} catch ( Exception ex ) {
			throw new ExchangeException( "B\u0142\u0105d odczytu receptur" , ex );
		} finally {
			if( recipesCursor != null ) {
				recipesCursor.close();
			}
		}
	}

	/**
	 * Loads one local document and sends it the way its type requires. canExportDocument is true
	 * when the document's period is closed, and only then is the document skipped with a message;
	 * a failure of that check yields false, so the document goes through the switch. The return
	 * value is the document's end time whether or not anything was sent.
	 */
	private CalendarDate sendReceipt(int receiptId) throws Exception {
			
		reportInfo(String.format("...Pr\u00f3ba wys\u0142ania dokumentu ReceiptId = %d", receiptId), true, true);

		Receipt receipt = database.getDocumentAt( receiptId, TAppAndroPos.getInstance().getPos().getId() );
		
		if( !canExportDocument( receipt ) ) {
			switch( receipt.getDocumentType() ) {
				case dtReceipt:
				case dtReceiptAdvance:
				case dtReceiptExternalRelease:
				case dtCashOut:
				case dtCashIn:
				case dtDocumentOnOpen:
				case dtDocumentOnClose:
				case dtInvoiceCorrection:
				case dtReturnToReceipt:
				case dtDRSPackBag:
				case dtDRSCouponIssue:
				case dtFormula:
					exportDocument( receipt );
					break;
				case dtInvoiceFromReceipt:
				case dtInvoice: {
					// An invoice is sent when it has a customer or is active. Its customer, and
					// any tax payer, must already have external ids; otherwise an exception is
					// thrown that ends the rest of exportReceipts.
					if( receipt.getCustomerId() != 0 || receipt.isActive() ) {
						final String operatorIdentifier = database.getCustomerExternalId( receipt.getCustomerId() );
						final String ruleName = database.getCustomerExternalId( receipt.getTaxPayerId() );
		
						final String message;
		
						if( receipt.getTaxPayerId() != 0 && ruleName.isEmpty() ) {
							message = AppContext.getContext().getString( R.string.dataExchange_progressReceiptExportOmitted2, receipt.getTaxPayerId() );
		
							// Opisz wstrzymanie wysyłania faktury
							reportInfo( message, true, true );
		
							// Wstrzymaj wysyłanie faktury
							throw new Exception( message );
						}
		
						if( operatorIdentifier.isEmpty() ) {
							message = AppContext.getContext().getString( R.string.dataExchange_progressReceiptExportOmitted, receipt.getCustomerId() );
		
							// Opisz wstrzymanie wysyłania faktury
							reportInfo( message, true, true );
		
							// Wstrzymaj wysyłanie faktury
							throw new Exception( message );
						}
						exportDocument( receipt );
					}
					break;
				}
				// For a customer order only a status update is sent, through exportReceipt.
				case dtOrderFromCustomer:
					exportReceipt( receipt );
					break;
				case dtFrozenInventory:
					// An inventory is sent only in the TO_EXPORT state, and exportFrozenInventory
					// moves it to EXPORTED.
					if( receipt.getInventDocSendStatus() == Receipt.ExportState.TO_EXPORT ) {
						exportFrozenInventory( receipt );
					}
					break;
				case dtReturnablePackaging: {
					// Only normal and DRS returnable-packaging documents are sent; other kinds are
					// skipped.
					switch( Receipt.RetPackType.fromCode( receipt.getExtType() )) {
						case rp0_RetPack_Normal:
						case rp3_RetPack_DRS:
							exportDocument( receipt );
							break;
						default:
							break;
					}
					break;
				}
				case dtFrozenReceipt: {
					// Common frozen receipts are sent in full. Those that came from the cloud only
					// get their status sent.
					final Receipt.SourceType sourceType = Receipt.SourceType.fromCode( receipt.getExtType() );
					switch( sourceType ) {
						case et2_Common:
							exportDocument( receipt );
							break;
						case et2_FrozenFromCloud:
							// Wyślij ksef status
							exportDocumentStatus( receipt );
							break;
						default:
							break;
					}
				}
				default:
					break;
			}
			
		} else {
			reportInfo( String.format( "...Dokument (Nr:%s,Id:%d)\njest w okresie zamkni\u0119tym. Pomijam jego wysy\u0142anie", receipt.getLabel(), receipt.getDecimals()), true, true );
		}
		
		return receipt.getEndTime();
	}

	/**
	 * Metoda aktualizuje dane w nagłówkach dokumentu
	 */
	private int updateKsefHeaders( int id, 
								   DocumentListReader.DocumentRecord documentRecord,
								   int countedInvoices) {
		
		// Copies the server's KSeF texts for one document into local descriptions. It returns the
		// counter plus one when it wrote, and otherwise the counter as given. The POS id from
		// getPos is the value passed as operatorId to every insertLog, and errors are only logged.
		int operatorId = TAppAndroPos.getInstance().getPos().getId();
		
		try {
			final PosDatabase database = AppContext.getInstance().getDatabase();
			
			Receipt receipt = TAppAndroPos.getInstance().getDatabase2().getDocumentAt( id, operatorId );
			
			// isExportable is true whenever the type name is non-empty, whatever the customer id
			// is.
			boolean isExportable = 
				( receipt.getCustomerId() != 0 && !receipt.getTypeName().isEmpty() ) || 
				(receipt.getCustomerId() == 0 && !receipt.getTypeName().isEmpty());
			
			String ksefStatus = receipt.findDescription( DescriptionType.DescStatusWysylkiKsef );		
			
			// Documents whose stored KSeF status is 4 or 5 are left untouched. An empty status
			// lets the update run.
			if( isExportable && 
				( ksefStatus.isEmpty() || 
				  !(ksefStatus.equals("4") || ksefStatus.equals("5"))) ) {
				
				String nrSesjiKsef = null;
				// Each server text is looked up by its numeric key and stored only when present:
				// 309 as DescNrSesjiKsef, 310 as DescNrReferencyjnyKsef, 323 as
				// DescNrReferencyjnyElementuKseF, 326 as DescBladKsef, 311 as DescNrFakturyKSeF,
				// 328 as DescNrUPO and 382 as DescLinkFakturyKsef.
				if( documentRecord.texts.get( 309 ) != null ) {
					nrSesjiKsef = documentRecord.texts.get( 309 ).text;
				}
				
				if( nrSesjiKsef != null ) {
					database.insertLog( id, operatorId, DescriptionType.DescNrSesjiKsef.getCode(), nrSesjiKsef );
				}
				
				String nrReferencyjnyKseF = null;
				if( documentRecord.texts.get( 310 ) != null ) {
					nrReferencyjnyKseF = documentRecord.texts.get( 310 ).text;
				}
				
				if( nrReferencyjnyKseF != null ) {
					database.insertLog( id, operatorId, DescriptionType.DescNrReferencyjnyKsef.getCode(), nrReferencyjnyKseF );
				}
				
				String nrRefElementu = null;
				if( documentRecord.texts.get( 323 ) != null ) {
					nrRefElementu = documentRecord.texts.get( 323 ).text;
				}
				
				if( nrRefElementu != null ) {
					database.insertLog( id, operatorId, DescriptionType.DescNrReferencyjnyElementuKseF.getCode(), nrRefElementu );
				}
				
				String faktERR = null;
				if( documentRecord.texts.get( 326 ) != null ) {
					faktERR = documentRecord.texts.get( 326 ).text;
				}
				
				if( faktERR != null ) {
					database.insertLog( id, operatorId, DescriptionType.DescBladKsef.getCode(), faktERR );
				}
					
				// An option value of 0 is treated as absent. option8 is stored as the sending
				// status and option7 as the sending kind.
				if( documentRecord.option8 != 0 ) {
					database.insertLog( id, operatorId, DescriptionType.DescStatusWysylkiKsef.getCode(), String.valueOf( documentRecord.option8 ));	
				}
				
				// The KSeF issue date is stored as text in yyyyMMddHHmmssSSS form, or skipped when
				// it is null.
				String timestamp = documentRecord.ksefIssueDate==null?null:documentRecord.ksefIssueDate.format2( "yyyyMMddHHmmssSSS" );

				if( timestamp != null) {
					database.insertLog( id, operatorId, DescriptionType.DescAcquisitionTimestampKsef.getCode(), String.valueOf( timestamp ));	
				}
				
				String nrFacturyKsef = null;
				if( documentRecord.texts.get( 311 ) != null ) {
					nrFacturyKsef = documentRecord.texts.get( 311 ).text;
				}
				
				if( nrFacturyKsef != null ) {
					database.insertLog( id, operatorId, DescriptionType.DescNrFakturyKSeF.getCode(), nrFacturyKsef );
				}

				String upoKsef = null;
				if( documentRecord.texts.get( 328 ) != null ) {
					upoKsef = documentRecord.texts.get( 328 ).text;
				}
				
				if( upoKsef != null ) {
					database.insertLog( id, operatorId, DescriptionType.DescNrUPO.getCode(), upoKsef );
				}
				
				if( documentRecord.option7 != 0 ) {
					database.insertLog( id, operatorId, DescriptionType.DescRodzajWysylkiDokumentuDoKsef.getCode(), String.valueOf( documentRecord.option7 ) );
				}
				
				String linkFaktury = null;
				if( documentRecord.texts.get( 382 ) != null ) {
					linkFaktury = documentRecord.texts.get( 382 ).text;
				}

				if( linkFaktury != null ) {
					database.insertLog( id, operatorId, DescriptionType.DescLinkFakturyKsef.getCode(), linkFaktury );
				}			 

				reportInfo( String.format( "%s %s, Id: %d, ExternalId: %s", AppContext.getContext().getString( R.string.dataExchange_progressDocUpdateHeadersInvoice ), receipt.getLabel(), receipt.getDecimals(), receipt.getExternalId() ), true, true );
				countedInvoices++;
			}
		} catch (Exception ex) {
			logger.logWithCause( Level.SEVERE, AppContext.getContext().getString( R.string.dataExchange_progressDocUpdateHeadersError ), ex );
		}
		
		return countedInvoices;
	}

	/**
	 * Lists fiscal daily report numbers filtered by type number 1 and by a creation period built
	 * from the start of receiptDate's day. exportReceipts walks this list in order.
	 */
	private List<Integer> findReceiptIdsByDate(final CalendarDate receiptDate )
			throws DatabaseException {
		final Period period = DateUtils.createPeriod(0, Period.PeriodType.START_DAY, receiptDate);
		final Filter filterCreationTime = CommonFilter.ofCreationPeriod( period );

		final Filter filterDocumentType = CommonFilter.ofTypeNumber( 1 );

		final Filter[] filters = new Filter[ 2 ];
		filters[ 0 ] = filterCreationTime;
		filters[ 1 ] = filterDocumentType;

		return database.getFiscalReportNumbers( filters );
	}

	/**
	 * Mirrors the server's KSeF configuration into the KSeFKonfig category. Each cursor row
	 * carries one parameter as its first field, and a value is written only when it is new or
	 * differs ignoring case. Any failure becomes an ExchangeException, and the cursor is closed in
	 * finally.
	 */
	private void importKsefConfig() throws ExchangeException {
		Cursor2 ksefConfig = null;
		try {
			ksefConfig = client.queryKsefConfig();
			
			final Map<String, String> configParams = database.getAttributes( "KSeFKonfig" );
				
			while( ksefConfig.next() ) {
				final Struct paramValue = ksefConfig.current();
				final Iterator<Struct.Field2> it = paramValue.fields();
				// A row without fields is skipped.
				if( it.hasNext() ) {
					final String paramName = it.next().getName();
					final  String value = paramValue.getString( paramName );
					
					final String oldValue = configParams.get( paramName );
					
					// An empty stored value is always rewritten, even when the server also sends
					// an empty value.
					if( oldValue == null || 
							oldValue.isEmpty() || 
							!oldValue.equalsIgnoreCase( value )) {
								
						database.writeTriple( "KSeFKonfig", paramName, value );
					} 
					// Removing the name records that the server still sends this parameter, which
					// keeps it out of the removal loop below.
					configParams.remove( paramName );		
					reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_progressImport_config, paramName, value), true, true);	
				}
			}
			
			// Parametry, których serwer już nie przysłał, są usuwane lokalnie
			for (String paramName : configParams.keySet()) {
				database.writeKeyValue( "KSeFKonfig", paramName );
				reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_progressImport_configParamRemoved, paramName), true, true);
			}
		} 
		catch (Throwable th)
		{
			throw new ExchangeException(AppContext.getAppContext().getString( R.string.dataExchange_kpConversionError ), th);
		} 
		finally {
			if( ksefConfig != null ) {
				ksefConfig.close();
			}
		}
	}

	/**
	 * Builds the sync payload for a document and returns null when the document should be skipped.
	 * A blank operator external id, or the literal text "null", means the operator was never
	 * synchronised, and the send is refused with an exception. An IndexOutOfBoundsException on a
	 * document with no payments is logged and reported as a skip; with payments present it is
	 * rethrown, as is any other error after a log line.
	 */
	private MapStruct buildDocumentPayload(Receipt receipt) throws ExchangeException, DatabaseException, UdrException {
		try
		{
			// Cloud mode is passed to buildSyncPayload, and serverInfo must already have been set
			// by checkCompatibility.
			final boolean cloudServer = TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud;
			final MapStruct syncPayload =
					RecordUtils.toMutableStruct(receipt.buildSyncPayload(database, serverInfo.serverVersion, cloudServer));
			final String operatorExtId = syncPayload.getString("OperatorExtId");
			if (StringUtils.isBlank(operatorExtId) || "null".equals(operatorExtId)) {
				String msg = String.format("Nie mo\u017cna wys\u0142a\u0107 dokumentu ReceiptId=%d z powodu przypisania go do niezsynchronizowanego operatora:" +
						" OperatorId=%d", receipt.getDecimals(), receipt.getOperatorId());
				this.reportSevere(msg, true, true);
				throw new ExchangeException(msg);
			}
			return syncPayload;
		} catch (IndexOutOfBoundsException e) {
			if (receipt.getPayments().isEmpty()) {
				final String msg = String.format("Dokument (%s) nie posiada form p\u0142atno\u015bci!", receipt.getLabel());
				logError(msg, null, false, true);
				logError(msg, new ExchangeException(msg), true, false);
				final String skipMsg = String.format("%s (%s, Id: %d)",
						"Dokument zostanie pomini\u0119ty",
						receipt.getLabel(),
						receipt.getDecimals());
				this.reportInfo(skipMsg,
						true,
						true);
			} else throw e;
		} catch (Throwable e) {
			logger.log(Level.SEVERE,
					String.format("B\u0142\u0105d podczas wysy\u0142ania dokumentu. ReceiptID = %d", receipt.getDecimals()));
			throw e;
		}
		return null;
	}

	/**
	 * Collects PROFILE records only for profiles whose Zmiana is later than the t02 watermark and
	 * hands them to the buffer. The watermark is not moved here. A cancel returns before the
	 * buffer gets the list, and the cursor is closed in finally.
	 */
	private void exportOperatorProfiles(final ImportBuffer context) throws ExchangeException {

		final ArrayList<ImportRecord> operatorProfilesUpdate = new ArrayList<>();

		final Cursor2 profilesCursor = client.queryProfiles();
		final CalendarDate t02 = configStore.getTime(SyncTimes.SyncTimeKey.t02_OperatorProfiles);
		try{
			while (profilesCursor.next()) {
				StringUtils.pauseMillis(2);

				if (cancelled) {
					return;
				}

				if (paused) {
					waitWhilePaused();
				}

				final MapStruct aProfile = new MapStruct();

				final Struct profile = profilesCursor.current();

				// Jeśli data ostatniej modyfikacji profilu jest po dacie ostatniej synchronizacji profili
				if(t02.compareTo(DateUtils.fromDate(profile.getDate("Zmiana"))) < 0) {

					aProfile.putString("ExternalId", String.valueOf(profile.getInteger("Profilid")));
					aProfile.putInteger("type", profile.getInteger("Typ"));
					aProfile.putString("Name", profile.getString("Nazwa"));
					aProfile.putDate("LastUpdate", profile.getDate("Zmiana"));
					aProfile.putTable("Authorities", profile.getTable("Konfig"));

					operatorProfilesUpdate.add(new SyncItem(ImportRecord.ImportEntityType.PROFILE, aProfile, ImportRecord.ImportAction.UPDATE));
				}
			}

			context.setOperatorProfiles(operatorProfilesUpdate.iterator());
		} catch (UdrException ex) {
			throw new ExchangeException(AppContext.getAppContext().getString(R.string.dataExchange_opProfConversionError),ex);
		} finally {
			profilesCursor.close();
		}
	}

	/**
	 * Removes a percentage already included in amount: discount = amount × p / (p + 100), rounded
	 * half-up to two places. For 123.00 at 23 the discount is 23.00, leaving 100.00; a zero or
	 * negative p leaves the amount unchanged.
	 */
	private Decimal applyPercentage(final Decimal amount, final Decimal percentage) {
		final Decimal discount = percentage.isPositive() ? percentage.multiply(amount).divideHalfUp(percentage.add2(Amounts.HUNDRED), 2) : Amounts.ZERO;
		return amount.subtract(discount);
	}

	/**
	 * Builds an OPERATOR update record for every server user and hands the list to the buffer. An
	 * optional Haslo field becomes the Password. Conversion and encryption errors get separate
	 * messages, and the cursor is closed in finally.
	 */
	private void exportOperators(final ImportBuffer context) throws ExchangeException {

		final Cursor2 operatorsCursor = client.queryOperators();
		final ArrayList<ImportRecord> operatorsUpdate = new ArrayList<>();

		try {
			while (operatorsCursor.next()) {

				StringUtils.pauseMillis(2);

				if (cancelled) {
					return;
				}

				if (paused) {
					waitWhilePaused();
				}

				// Przygotuj dane do wysyłki
				final MapStruct operatorPayload = new MapStruct();
				final Struct operator = operatorsCursor.current();
				operatorPayload.putString("ExternalId", String.valueOf(operator.getInteger("Uzid")));
				operatorPayload.putString("LoginName", operator.getString("Identyfikator"));
				operatorPayload.putString("FirstName", RecordFieldReader.getString(operator, "FirstName"));
				operatorPayload.putString("FamilyName", operator.getString("Nazwisko"));
				operatorPayload.putString("Description", RecordFieldReader.getString(operator, "Description"));
				operatorPayload.putInteger("Role", operator.getInteger("Rodzaj"));

				operatorPayload.putInteger("Number", operator.getInteger("NrKasjera"));
				operatorPayload.putString("IdCardCode", operator.getString("KodKasjera"));
				// Aktywny must be present, and IsActive is true only for the value 1.
				operatorPayload.putBoolean("IsActive", operator.getInteger("Aktywny").intValue() == 1);
				if (operator.hasField("Haslo")) {

					String plainPassword = operator.getString("Haslo");
					final String oLoginName = operator.getString("Identyfikator");

					// In PCMarket mode the password is re-encoded in two steps.
					// DesFacade.transform is first keyed with the login stripped of Polish
					// letters; the result is decoded, encoded and transformed again with the
					// original login. Other modes send the value as read.
					if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket) {
						final String locLoginName = stripPolishAccents(oLoginName);
						final String locPassword = DesFacade.transform(true, "DES_KEY_PLACEHOLDER",
								locLoginName, plainPassword);
						final String locDecryptPwd = StringUtils.decode(locPassword);
						plainPassword = DesFacade.transformToString(true, "DES_KEY_PLACEHOLDER",
								oLoginName, StringUtils.encode(locDecryptPwd), false);
					}
					operatorPayload.putString("Password", plainPassword);
				}
				operatorsUpdate.add(new SyncItem(ImportRecord.ImportEntityType.OPERATOR, operatorPayload, ImportRecord.ImportAction.UPDATE));
			}
			context.setOperators(operatorsUpdate.iterator());
		} catch (UdrException ex) {
			throw new ExchangeException(AppContext.getAppContext().getString(R.string.dataExchange_opConversionError), ex);
		} catch (CryptException ex) {
			throw new ExchangeException(AppContext.getAppContext().getString(R.string.dataExchange_opPwdEncryptionError), ex);
		} finally {
			operatorsCursor.close();
		}
	}

	/**
	 * Copies the type list into an int array and builds a DocumentQuery from the first external
	 * id, the start time and the terminal number. The other query arguments are fixed.
	 */
	private static DocumentQuery buildReceiptFilter(int first, CalendarDate lastSyncTime, ArrayList<Integer> documentTypes, int idKasy) {
		int[] types = new int[documentTypes.size()];
		for(int i=0; i<documentTypes.size(); i++) {
			types[ i ] = documentTypes.get( i );
		}
		return new DocumentQuery( false, first, lastSyncTime, true, types, true, idKasy, -1, -1, null);
	}

	/**
	 * Turns server parameter rows into PAYMENT_FORM records keyed by parnazwa. parwartosc is split
	 * by ReturnReasons.splitFields and read by position: [0] allows change when it starts with 1,
	 * [1] is the numeric type, [2] the name and [3] the card payment service. The value therefore
	 * needs at least four fields.
	 */
	private void exportPaymentForms(final ImportBuffer context) throws ExchangeException {

		final ArrayList<ImportRecord> paymentFormsUpdate = new ArrayList<>();
		final Cursor2 formsCursor = client.queryPaymentForms();
		try {
			while (formsCursor.next()) {

				StringUtils.pauseMillis(2);

				if (cancelled) {
					return;
				}

				if (paused) {
					waitWhilePaused();
				}

				// Pobierz cały rekord danych formy płatności
				final Struct paymentForm = formsCursor.current();

				final MapStruct paymentFormPayload = new MapStruct();
				paymentFormPayload.putString("ExternalId", paymentForm.getString("parnazwa"));

				boolean formActive = isPaymentFormActive(paymentForm);

				paymentFormPayload.putBoolean("IsActive", formActive);
				String paramList = paymentForm.getString("parwartosc");

				final String[] prmValues = ReturnReasons.splitFields(paramList);
				paymentFormPayload.putBoolean("IsChangeAllowed", prmValues[0].charAt(0) == '1');
				paymentFormPayload.putInteger("Type", Integer.parseInt(prmValues[1]));


				// A name longer than 60 characters keeps only its first 59, so a 75-character name
				// is cut to 59.
				int limit = 60;
				String paymentFormName = prmValues[2].length() > limit ?
						prmValues[2].substring(0, limit - 1) :
							prmValues[2];
				paymentFormPayload.putString("Name", paymentFormName);
				String cardPaymentService = prmValues[3];
				paymentFormPayload.putString("CardPaymentService", cardPaymentService);

				// KSeFFormaId is taken from the nested FormaPlatnPos7 struct only when that value
				// is present.
				if( paymentForm.hasValue( "FormaPlatnPos7" ) ) {
					final Struct formField = paymentForm.getStruct("FormaPlatnPos7");
						if( formField.hasValue( "ksefformaid" ) ) {
					paymentFormPayload.putDecimal("KSeFFormaId", RecordUtils.toBigDecimal(
							formField.getValue2("ksefformaid")));
					}
				}
				paymentFormsUpdate.add(new SyncItem(ImportRecord.ImportEntityType.PAYMENT_FORM, paymentFormPayload, ImportRecord.ImportAction.UPDATE));
			}
			context.setPaymentForms(paymentFormsUpdate.iterator());
		} catch (UdrException ex) {
			throw new ExchangeException(AppContext.getAppContext().getString(R.string.dataExchange_pfConversionError),ex);
		} finally {
			formsCursor.close();
		}
	}

	/**
	 * Writes phrases changed since the t11 watermark directly to the database with
	 * countByCategory, and counts additions, removals and updates for the log. Any failure becomes
	 * an ExchangeException.
	 */
	private void importPhrases( final ImportBuffer context) throws ExchangeException {
		try
		{

			CalendarDate t11 = context.getSyncTimes().getTime( SyncTimes.SyncTimeKey.t11_PhrasesImport);
			// The request starts one millisecond past the stored time, and lastModification starts
			// from this shifted value. The watermark is written only when a kept phrase is newer
			// than that.
			t11.addMillis(1);

			MapStruct importStruct = new MapStruct();
			importStruct.putDate( "StartTime", t11.toDate() );
			Struct phraseStruct = client.fetchPhrases( importStruct );

			final ProductGroupList phrases = database.getPhrases( true, true, true, null);
			final Table phrasesToImport = phraseStruct.getTable("Frazy");

			int phrasesAdded = 0;
			int phrasesRemoved = 0;
			int phrasesUpdated = 0;
			CalendarDate lastModification = t11;

			for( int row = 0; row < phrasesToImport.getCount(); row++ ) {
				final Struct phraseRecord = (Struct)phrasesToImport.getRow( row );
				final String phName = Integer.toString( phraseRecord.getInteger("frazaid").intValue());
				final boolean phActive =  phraseRecord.getInteger("aktywny").intValue() == 1;
				Phrase.PhraseType phType = Phrase.PhraseType.fromCode( phraseRecord.getInteger( "typ" ));

				// Komentarze gastronomiczne są pomijane
				if(phType != Phrase.PhraseType.pGastroComment ) {
					final String phText = phraseRecord.getString("tekst");
					final Integer priceLevel = phraseRecord.getInteger("poziomcen");
					final CalendarDate modifiedAt = DateUtils.fromDate(phraseRecord.getDate("zmiana"));

					boolean phraseAlreadyExists = true;

					// Znajdź daną frazę i oznacz ją do zmiany
					Phrase phrase = phrases.findByName( phName );
					// Phrases are matched by external id through findByName. An unmatched phrase
					// becomes a new Phrase.
					if( phrase == null ) {
						phrase = new Phrase();
						phraseAlreadyExists = false;
					}

					phrase.setExternalId( phName );
					phrase.setType( phType );
					phrase.setActive( phActive );
					phrase.setText( phText );
					phrase.setPriceLevel( priceLevel );

					// Inactive phrases count as removals. Active ones count as updates when found
					// with an id above 0, and as additions when their id is 0.
					if( phraseAlreadyExists && phrase.getId() > 0 && phActive ) {
						phrasesUpdated++;
					} else if( phrase.getId() == 0 && phActive ) {
						phrasesAdded++;
					}else if ( !phActive ) {
						phrasesRemoved++;
					}

					database.countByCategory( phrase, false );

					if( modifiedAt.compareTo( lastModification ) > 0 ) {
						lastModification = modifiedAt;
					}
				}
			}

			if( lastModification.compareTo(t11) != 0 ) {
				context.getSyncTimes().writeTime( SyncTimes.SyncTimeKey.t11_PhrasesImport, lastModification );
			}

			if( phrasesAdded > 0 ) {
				reportInfo( "......"+ AppContext.getAppContext().getString( R.string.dataExchange_progressReadFromServer_phrasesAdd, phrasesAdded ), false, true );
			}

			if( phrasesRemoved > 0 ) {
				reportInfo( "......"+ AppContext.getAppContext().getString( R.string.dataExchange_progressReadFromServer_phrasesDel, phrasesRemoved ), false, true );
			}

			if( phrasesUpdated > 0 ) {
				reportInfo( "......"+ AppContext.getAppContext().getString( R.string.dataExchange_progressReadFromServer_phrasesUpd, phrasesUpdated ), false, true );
			}
		} catch ( Throwable th ) {
			throw new ExchangeException( AppContext.getAppContext().getString( R.string.dataExchange_phImportError ),th);
		}
	}

	/**
	 * Defaults to active. Only a nested FormaPlatnPos7 with a non-null aktywny decides, and then
	 * only the value 1 counts as active.
	 */
	private boolean isPaymentFormActive(Struct paymentForm) {
		boolean val = true;
		if (paymentForm.hasField("FormaPlatnPos7")) {
			final Struct primaryStruct = paymentForm.getStruct("FormaPlatnPos7");
			if (primaryStruct == null) {
				return true;
			}

			if (primaryStruct.hasField("aktywny")) {
				final Integer activeInt = primaryStruct.getInteger("aktywny");
				if (activeInt != null) {
					val = activeInt.intValue() == 1;
				}
			}
		}
		return val;
	}

    /**
     * Sends every product group as a read-only PRODUCT_GROUP update through addProductGroups, with
     * GroupId and ItemCount set to -1. The try-with-resources closes the cursor, also when a
     * cancel returns early.
     */
    private void importProductGroups(ImportBuffer buffer)
            throws ExchangeException {

        List<ImportRecord> buff = new ArrayList<>();
        try (Cursor2 responseCursor = client.getProductGroups()) {
            while (responseCursor.next()) {
                StringUtils.delay(2);
                if (cancelled) return;
                if (paused) waitWhilePaused();

                Struct dataset = responseCursor.current();

                // A group is active unless CzyPrzydzial is present and false.
                boolean active = !dataset.hasField("CzyPrzydzial") || dataset.getBoolean("CzyPrzydzial");

                MapStruct group = new MapStruct();
                group.putInteger("GroupId", -1);
                group.putInteger("ItemCount", -1);
                group.putString("ExternalId", "" + dataset.getInteger("Asid"));
                group.putBoolean("IsActive", active);
                group.putBoolean("IsReadOnly", true);
                group.putString("Name", dataset.getString("Nazwa"));
                group.putBoolean("QuantityRequired", dataset.getBoolean("IloscWym"));
                group.putBoolean("WeightRequired", dataset.getBoolean("WagaWym"));
                group.putInteger("CustomerAge", dataset.getInteger("Wiek"));
                Integer hiddenOnPanels = dataset.getInteger("UkrytyNaPanelach");
                // The hidden flags are true only for an explicit 1; null and other values give
                // false.
                group.putBoolean("HiddenOnPanels", hiddenOnPanels != null && hiddenOnPanels.equals(1));
                Integer hiddenOnBiller = dataset.getInteger("UkrytyNaBonowniku");
                group.putBoolean("HiddenOnBiller", hiddenOnBiller != null && hiddenOnBiller.equals(1));
                group.putBoolean("SerialNumberRequired", RecordFieldReader.getBoolean(dataset, "SerialNumberRequired"));
                if (dataset.hasField("RodzicAsId")) {
                    group.putString("ParentGroupExtId", "" + dataset.getString("RodzicAsId"));
                }
                buff.add(new SyncItem(ImportRecord.ImportEntityType.PRODUCT_GROUP, group, ImportRecord.ImportAction.UPDATE));

            }
            buffer.addProductGroups(buff.iterator());
        } catch (UdrException exc) {
            throw new ExchangeException(
                    AppContext.getContext().getString(R.string.dataExchange_pgConversionError), exc);
        }
    }

    /**
     * Returns the cached RAD3 rule, loading it on first use from the price-level query for that
     * rule type. When nothing is found or the load fails, a new CodedValue(0, null) is returned
     * without being cached, so the next call tries again. An empty coupon code is kept as a null
     * label.
     */
    private CodedValue loadVirtualRule() {
        if (cachedVirtualRule == null) {
            try {
                int virtualRule = AbstractRule.codeOf(PromoRules.PromoRuleType.Regula_MPlatform_RAD3);
                PromoRules[] list = database.getPriceLevels(new int[]{virtualRule});
                if (list.length > 0) {
                    int code = IdFactories.create().toInt(list[0].getProduct());
                    String label = list[0].getCouponCode();

                    if (label != null && label.isEmpty()) label = null;

                    cachedVirtualRule = new CodedValue(code, label);
                }
            } catch (Exception exc) {
                logger.logWithCause(Level.SEVERE, "Błąd odczytu reguły wirtualnej RAD3", exc);
            }
        }

        return cachedVirtualRule != null ? cachedVirtualRule : new CodedValue(0, null);
    }

    /**
     * After a send, stores the server's RegulaIdRad3PCM as the external id of the local virtual
     * rule. This happens only while that rule has no label yet and has a positive code.
     */
    private void updateRegulaRule(Struct dataset) throws DatabaseException {
        CodedValue rule = loadVirtualRule();

        if ((rule.label == null) && (dataset.hasField("RegulaIdRad3PCM"))) {
            Integer identifier = dataset.getInteger("RegulaIdRad3PCM");
            if (identifier != null && rule.code > 0) {
                database.setPointsRuleExternalId(rule.code, identifier);
                cachedVirtualRule = null; // wyczyść i pozwól odtworzyć w razie potrzeby
            }
        }
    }

    /**
     * Builds a one-row LoyaltyPointsTable for receipts with RAD discounts. It has one
     * ReceiptItemsRule row per RAD item, and Discount equals the sum of their discount amounts, so
     * 2.50 and 1.00 give 3.50. A failure is logged, and the result, which may be empty, is
     * returned anyway.
     */
    private Table buildLoyaltyPointsPackage(Receipt receipt) {
        CodedValue rule = loadVirtualRule();

        Decimal points = Amounts.ZERO;

        ArrayTable result = new ArrayTable(Struct.FieldType.STRUCT);
        try {
            MapStruct loyaltyPointsTable = new MapStruct();
            ArrayTable itemsTable = new ArrayTable(Struct.FieldType.STRUCT);
            for (ReceiptItem ri : receipt.getItems()) {
                if (ri.getDiscountSource() == ReceiptItem.DiscountSource.dsFromRAD) {
                    MapStruct discountParams = new MapStruct();
                    discountParams.putDecimal("ruleid", BigDecimal.valueOf(rule.code));
                    if (rule.label != null) {
                        discountParams.putString("RuleExtId", rule.label);
                    }
                    discountParams.putDecimal("receiptitemid", BigDecimal.valueOf(ri.getItemId()));
                    discountParams.putDecimal("number3", ri.getTotalBrutto().toBigDecimal());
                    discountParams.putDecimal("number4", Amounts.ZERO.toBigDecimal());
                    discountParams.putDecimal("number1", ri.getDiscountAmount().toBigDecimal());
                    discountParams.putDecimal("number2", ri.getDiscountAmount().toBigDecimal());
                    discountParams.putInteger("type", 0);
                    discountParams.putInteger("receiptpointsordinal", 0);
                    discountParams.putDecimal("posid", BigDecimal.valueOf(receipt.getNumber()));
                    discountParams.putInteger("int1", 0);
                    discountParams.putInteger("int2", 0);
                    discountParams.putString("str1", "");
                    discountParams.putDecimal("receiptid", BigDecimal.valueOf(receipt.getDecimals()));

                    itemsTable.add(discountParams);

                    points = points.add(ri.getDiscountAmount());
                }
            }
            loyaltyPointsTable.putTable("ReceiptItemsRule", itemsTable);
            loyaltyPointsTable.putInteger("Type", 5);
            loyaltyPointsTable.putInteger("RuleType", 5999);
            loyaltyPointsTable.putIdentifier("RuleId", IdFactories.create().ofInt(rule.code));

            if (rule.label != null) {
                loyaltyPointsTable.putString("RuleExtId", rule.label);
            }


            loyaltyPointsTable.putDecimal("Discount", points.toBigDecimal());
            loyaltyPointsTable.putDecimal("Number_2", points.toBigDecimal());
            loyaltyPointsTable.putTable("AdditionalReceiptPointsParams", new ArrayTable(Struct.FieldType.STRUCT));
            loyaltyPointsTable.putString("Str1", "");
            loyaltyPointsTable.putInteger("Int_1", 0);
            loyaltyPointsTable.putInteger("Int_2", 0);
            loyaltyPointsTable.putDecimal("Number_3", null);
            loyaltyPointsTable.putInteger("Ordinal", 0);
            loyaltyPointsTable.putDecimal("Points", Amounts.ZERO.toBigDecimal());

            result.add(loyaltyPointsTable);
        } catch (Exception exc) {
            logger.logWithCause(Level.SEVERE, "Błąd tworzenia LoyaltyPointsTable dla pakietu paragonu dla scservera", exc);
        }

        return result;
    }

    /**
     * Writes the server's company data to the local shop info and reloads it in the app. When the
     * getDecimals id differs from the old one, the import-again marker is set and handled at once
     * by resetImportIfNeeded, and an active extension gets the new company id. Any failure becomes
     * an ExchangeException.
     */
    private void importCompany(ImportBuffer buffer)
            throws ExchangeException {
        Struct dataset = client.getCompanyData(null);

        try {
            final FiscalSettings oldSettings = database.readShopInfo();


            final CatalogItem newSettings = new CatalogItem();
            // Only the part of Name before the first newline is kept.
            newSettings.setName(StringUtils.cutAt(dataset.getString("Name"), '\n'));
            newSettings.setFooter(dataset.getString("BankAccount"));
            newSettings.setBankName(dataset.getString("BankName"));
            newSettings.setCity(dataset.getString("City"));
            newSettings.setNip(dataset.getString("Nip"));
            newSettings.setPhoneNumber(dataset.getString("PhoneNumber"));
            newSettings.setStreet(dataset.getString("Street"));
            newSettings.setHouse(dataset.getString("House"));
            newSettings.setApartment(dataset.getString("Apartment"));
            newSettings.setZipCode(dataset.getString("ZipCode"));
            newSettings.setNumber(dataset.getInteger("Number"));
            // Optional fields are copied only when present and non-null, so absent ones keep the
            // values of a new CatalogItem.
            if (dataset.hasField("CountryCode") && dataset.getString("CountryCode") != null)
                newSettings.setCountryCode(dataset.getString("CountryCode"));
            if (dataset.hasField("Email") && dataset.getString("Email") != null)
                newSettings.setCountry(dataset.getString("Email"));
            if (dataset.hasField("KoGLN") && dataset.getString("KoGLN") != null)
                newSettings.setGln(dataset.getString("koGLN"));
            if (dataset.hasField("koNrEORI") && dataset.getString("koNrEORI") != null)
                newSettings.setEoriNumber(dataset.getString("koNrEORI"));
            if (dataset.hasField("Rola") && dataset.getInteger("Rola") != null)
                newSettings.setRole(dataset.getInteger("Rola"));
            if (dataset.hasField("SklepId") && dataset.getInteger("SklepId") != null)
                newSettings.setShopId(dataset.getInteger("SklepId"));

            database.writeShopInfo(newSettings);

            TAppAndroPos.getInstance().loadShopInfo();

            // zmiana identyfikatora po imporcie wymaga ponownego importu
            if (!newSettings.getDecimals().equals(oldSettings.getDecimals())) {
                database.writeTriple("SQLite", "DatabaseType", "DataExchangeImportAgain");
                resetImportIfNeeded();
                // aktywne rozszerzenie dostaje nowy identyfikator
                if (TAppAndroPos.getInstance().hasActiveExtension()) {
                    TAppAndroPos.getInstance().getDataStore().setCompanyId(String.valueOf(newSettings.getDecimals()));
                }
            }


        } catch (Exception exc) {
            throw new ExchangeException(AppContext.getContext().getString(R.string.dataExchange_cstConversionError), exc);
        }
    }

    /**
     * When a document of the daily report docExtId is found among documents changed after
     * calendarDate, the search range runs from calendarDate to that document's date; otherwise
     * every document changed after calendarDate is listed.
     */
    private ArrayList<Integer> findDocumentIds(int docExtId, PosDatabase.DocumentType[] docTypes, CalendarDate calendarDate) throws DatabaseException {
        CalendarDate fromDate = null;
        if (docExtId != -1) {
            ArrayList<Integer> docId = database.listReceiptIds(new Filter[]{
                    CommonFilter.ofLastUpdatePeriod(DateUtils.createPeriod(0, Period.PeriodType.START_DAY,
                            calendarDate)), DocumentFilter.ofTypes(docTypes), DocumentFilter.ofReportNumber(docExtId)});

            // Only the first id of that list is used. A null or empty list, or a null first id,
            // leaves the search unbounded.
            if (docId != null && !docId.isEmpty() && docId.get(0) != null)
                fromDate = database.getDocumentAt(docId.get(0), TAppAndroPos.getInstance().getPos().getId()).getStartTime();
        }

        return database.listReceiptIds(new Filter[]{
                CommonFilter.ofLastUpdatePeriod(fromDate == null ? DateUtils.createPeriod(0, Period.PeriodType.START_DAY,
                        calendarDate) : DateUtils.createPeriodWithEnd(0, Period.PeriodType.BEGIN_AND_END,
                        calendarDate, fromDate)), DocumentFilter.ofTypes(docTypes)});
    }

    /**
     * Reads the default warehouse id that importStores writes to Wykazy/DomyslnyMagazyn. Empty and
     * non-numeric values both throw a DatabaseException, each with its own message.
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

    /**
     * Copies server units into UNIT_NAME records, all marked active. Precyzja is negated, so a
     * server precision of 3 is stored as -3.
     */
    private void importUnits(ImportBuffer buffer)
            throws ExchangeException {

        List<ImportRecord> buff = new ArrayList<ImportRecord>();
        try (Cursor2 responseCursor = client.getUnitNames()) {
            while (responseCursor.next()) {
                StringUtils.delay(2);
                if (cancelled) return;
                if (paused) waitWhilePaused();

                Struct dataset = responseCursor.current();
                MapStruct unit = new MapStruct();

                unit.putString("ExternalId", "" + dataset.getInteger("JMid"));
                unit.putString("Name", dataset.getString("Nazwa"));
                unit.putInteger("Precission", (dataset.getInteger("Precyzja")) * -1);
                unit.putBoolean("IsActive", Boolean.TRUE);
                buff.add(new SyncItem(ImportRecord.ImportEntityType.UNIT_NAME, unit, ImportRecord.ImportAction.UPDATE));
            }
            buffer.addUnitNames(buff.iterator());
        } catch (UdrException exc) {
            throw new ExchangeException(
                    AppContext.getContext().getString(R.string.dataExchange_unConversionError), exc);
        }
    }

    /**
     * Prefers the external id of the document's store from getPrinter. With no store, or an empty
     * id, the default warehouse is used; a non-numeric id throws.
     */
    private int getDocumentWarehouseId(Receipt receipt) throws DatabaseException {
        Store warehouse = receipt.getPrinter();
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

    /**
     * Copies server VAT rates into active VAT_RATE records whose ExternalId is the rate itself as
     * text, so Stawka 23 becomes "23". Values below -3 are skipped: -3 is kept and -4 is not. A
     * name is set only when present and non-empty.
     */
    private void importVatRates(ImportBuffer buffer)
            throws ExchangeException {

        List<ImportRecord> buff = new ArrayList<ImportRecord>();
        try (Cursor2 responseCursor = client.getVatRates()) {
            while (responseCursor.next()) {
                if (cancelled) return;
                if (paused) waitWhilePaused();

                MapStruct vat = new MapStruct();
                Struct dataset = responseCursor.current();
                BigDecimal value = BigDecimal.valueOf(dataset.getInteger("Stawka"));
                if (value.compareTo(new BigDecimal(-3)) == -1) continue;
                vat.putDecimal("Value", value);
                vat.putString("ExternalId", "" + value);
                vat.putBoolean("IsActive", Boolean.TRUE);
                if (dataset.hasField("Nazwa") && !dataset.getString("Nazwa").isEmpty())
                    vat.putString("Name", dataset.getString("Nazwa"));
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
        // Can be switched off with DataExchange/ImportDocuments1, which is on by default.
        if (!TAppAndroPos.getInstance().getSettings().getBoolean(
                "DataExchange", "ImportDocuments1", true)) return;

        reportInfo(AppContext.getMainContext().getString(R.string.dataExchange_progressDocImportStart), false, true);
        int lastProcessed = configStore.getInt(SyncTimes.SyncTimeKey.i01_DocExtId);
        CalendarDate calendarDate = configStore.getTime(SyncTimes.SyncTimeKey.t14_DocImport);
        CalendarDate dateTimeSelect = calendarDate.duplicate();
        CalendarDate lastCalendarDate = calendarDate.duplicate();

        int frozen = 0;
        int updated = 0;

        // Once a document import time has been stored, the query starts just after that time and
        // the external id cursor is reset to 0; only a zero (never set) time keeps the stored id
        // as the starting point.
        if (calendarDate.getDate().getTime() > 0) {
            lastCalendarDate.addMillis(1);
            lastProcessed = 0;
        }

        try {
            // Type 49 is requested with terminal argument -1 and type 996 with terminal argument
            // 0. Both queries share the same start id and start time.
            DocumentListReader ordersReader = parseDocumentsResponse(new DocumentQuery(false, lastProcessed, lastCalendarDate, true, new int[]{49}, true, -1, -1, 1, null));
            DocumentListReader frozenReader = parseDocumentsResponse(new DocumentQuery(false, lastProcessed, lastCalendarDate, true, new int[]{996}, true, 0, -1, 1, null));

            List<DocumentListReader.DocumentRecord> list = new ArrayList<>();
            list.addAll(ordersReader.getDocuments());
            list.addAll(frozenReader.getDocuments());

            // The two lists are merged and sorted, so both kinds are handled in DocumentRecord
            // order.
            Collections.sort(list);

            if (list.size() > 0) {
                TAppAndroPos pos = TAppAndroPos.getInstance();
                PosDatabase database = pos.getDatabase();
                int shopDeviceId = pos.getPos().getId();
                int operatorId = pos.getOperatorId();
                DiscountType reason = pos.getFiscalReceiptPrinter().getDiscountMode();
                CustomerList cs = database.getOperators(false, true, true);

                Receipt targetReceipt;
                SparseArray<String> docItemIdMap = new SparseArray<String>();

                for (DocumentListReader.DocumentRecord dr_ : list) {
                    switch (dr_.docType) {
                        case 49: // zamówienie od klienta
                            targetReceipt = Receipt.importOrder(dr_, database, cs, shopDeviceId, operatorId, reason);
                            // A new order is saved, its item external ids are recorded and it
                            // counts toward frozen for the summary. An order already known locally
                            // only has its line state updated from option1.
                            int existingId = database.getReceiptIdByExternalId(dr_.dokId, PosDatabase.DocumentType.dtOrderFromCustomer, true, true);
                            if (existingId <= 0) { // zamówienie nie istnieje
                                database.countByDocument(targetReceipt);
                                lastProcessed = targetReceipt.getExternalId();

                                docItemIdMap.clear();
                                for (Iterator<ReceiptItem> it = java.util.Arrays.asList(targetReceipt.getItems()).iterator(); it.hasNext(); ) {
                                    ReceiptItem ri = it.next();
                                    docItemIdMap.put(ri.getItemId(), ri.getExternalId());
                                }
                                database.updateExternalIds(shopDeviceId, targetReceipt.getDecimals(), String.valueOf(targetReceipt.getExternalId()), docItemIdMap);
                                reportInfo(String.format("%s (%s, Id: %d, ExternalId: %s)", AppContext.getMainContext().getString(R.string.dataExchange_progressDocImportItemOrd), targetReceipt.getNumber(), targetReceipt.getDecimals(), targetReceipt.getExternalId()), true, true);
                                frozen++;
                            } else { // zamówienie istnieje - aktualizacja statusu
                                PosDatabase.OrderStatus state = PosDatabase.OrderStatus.fromValue(dr_.option1);
                                database.setLineState(existingId, targetReceipt.getNumber(), state.getValue(), false);
                                reportInfo(String.format("%s (%s, Id: %d, ExternalId: %s)", AppContext.getMainContext().getString(R.string.dataExchange_progressDocImportItemOrdSt), targetReceipt.getNumber(), targetReceipt.getDecimals(), targetReceipt.getExternalId()), true, true);
                                updated++;
                            }
                            // calendarDate tracks the newest change date over all handled
                            // documents, both new and updated.
                            if (dr_.changeDate.getDate().getTime() > calendarDate.getDate().getTime())
                                calendarDate = dr_.changeDate;
                            break;

                        case 996: // zamrożony paragon
                            targetReceipt = Receipt.importFrozenReceipt(dr_, database, cs, shopDeviceId, operatorId, reason);
                            // A frozen receipt already present locally is left as it is, but its
                            // change date still advances the watermark.
                            if (database.getReceiptIdByExternalId(dr_.dokId, PosDatabase.DocumentType.dtFrozenReceipt, true, true) <= 0) {
                                database.countByDocument(targetReceipt);
                                lastProcessed = targetReceipt.getExternalId();
                                docItemIdMap.clear();

                                for (Iterator<ReceiptItem> it = java.util.Arrays.asList(targetReceipt.getItems()).iterator(); it.hasNext(); ) {
                                    ReceiptItem ri = it.next();
                                    docItemIdMap.put(ri.getItemId(), ri.getExternalId());
                                }
                                database.updateExternalIds(shopDeviceId, targetReceipt.getDecimals(), String.valueOf(targetReceipt.getExternalId()), docItemIdMap);
                                reportInfo(String.format("%s (Nr:%s,Id:%d,ExtId:%s)", AppContext.getMainContext().getString(R.string.dataExchange_progressDocImportItemFrz), targetReceipt.getNumber(), targetReceipt.getDecimals(), targetReceipt.getExternalId()), true, true);
                                frozen++;
                            }

                            if (dr_.changeDate.getDate().getTime() > calendarDate.getDate().getTime())
                                calendarDate = dr_.changeDate;
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception exc) {
            logger.logWithCause(Level.SEVERE, "Błąd podczas importu zamrożeń z serwera", exc);
            throw exc;
        } finally {
            // This runs after an error too, storing the last id and the newest date reached. A
            // sound plays only when new documents were saved, and errors while refreshing lists
            // are only logged.
            if (calendarDate.getDate().getTime() > dateTimeSelect.getDate().getTime()) {
                configStore.writeInt(SyncTimes.SyncTimeKey.i01_DocExtId, lastProcessed);
                configStore.writeTime(SyncTimes.SyncTimeKey.t14_DocImport, calendarDate);
            }

            if (frozen > 0 || updated > 0) {
                reportInfo(String.format("%s %d", AppContext.getMainContext().getString(R.string.dataExchange_progressDocImportSum), (frozen + updated)), ((frozen + updated) != 0), true);
                try {
                    if (frozen > 0)
                        AndroidUtils.playSound(R.raw.alert02);
                    exchanger.notifyHandler(ResourceProvider.ResourceType.rt15_frozenReceipts);
                    exchanger.notifyHandler(ResourceProvider.ResourceType.rt14_orders);
                    exchanger.notifyHandler(ResourceProvider.ResourceType.rt01_productItems);
                } catch (Throwable exc) {
                    logger.logWithCause(Level.WARNING, "Nie powiodło się odświeżenie listy", exc);
                }
            }


        }


    }

    /**
     * Returns the semicolon-separated names stored under PCLoyaltyService, so "A;B" gives two
     * names. It returns null when the value is missing or empty.
     */
    private String[] getIncompletedRuleNames() {
        String str = TAppAndroPos.getInstance().getDatabase().readKeyValue("PCLoyaltyService", ImportOption.incompletedImportedRule.toString());
        if (null != str && str.length() > 0) {
            return str.split("[;]");
        } else {
            return null;
        }
    }

    private final static String SETTING_FIRST_SYNC_FINISHED = "FirstSyncAfterInitRemoteDbFinished";

    /**
     * Stays true until synchronize stores "1" at the end of a successful cycle. A missing value is
     * created as "0" and counts as pending, "0" is pending and any other value is not. A read
     * failure is logged and treated as pending.
     */
    private boolean isFirstSyncAfterInitPending() {
        try {
            String value = database.readKeyValue("DataExchangeProperties", SETTING_FIRST_SYNC_FINISHED);
            if (value == null) {
                database.writeTriple("DataExchangeProperties", SETTING_FIRST_SYNC_FINISHED, "0");
                return true;
            }
            return "0".equals(value);
        } catch (Throwable failure) {
            logger.logWithCause(Level.WARNING, "Problem z odczytem parametru 'FirstSyncAfterInitRemoteDbFinished' z bazy", failure);
            return true;
        }
    }

    /**
     * Returns StringUtils.isPeriodClosed for the document; sendReceipt skips documents for which
     * this is true. A failure is logged and gives false.
     */
    private boolean canExportDocument(Receipt doc) {
        try {
            return StringUtils.isPeriodClosed(TAppAndroPos.getInstance().getDatabase2(), doc);
        } catch (Throwable failure) {
            logError(failure.getMessage(), failure, true, true);
            return false;
        }
    }

    /**
     * Uppercases the input and replaces each uppercase Polish letter with its base Latin letter,
     * so "Łódź" becomes "LODZ". All other characters are kept.
     */
    private static String stripPolishAccents(String input) {
        String upper = input.toUpperCase();
        String result = "";

        for (int i = 0; i < upper.length(); i++) {
            if (upper.charAt(i) == 0x0104)
                result += "A";
            else if (upper.charAt(i) == 0x0106)
                result += "C";
            else if (upper.charAt(i) == 0x0118)
                result += "E";
            else if (upper.charAt(i) == 0x0141)
                result += "L";
            else if (upper.charAt(i) == 0x0143)
                result += "N";
            else if (upper.charAt(i) == 0x00D3)
                result += "O";
            else if (upper.charAt(i) == 0x015A)
                result += "S";
            else if (upper.charAt(i) == 0x017B)
                result += "Z";
            else if (upper.charAt(i) == 0x0179)
                result += "Z";
            else
                result += upper.charAt(i);
        }

        return result;
    }

    /**
     * Blocks the worker in 100 ms steps until the pause is lifted or a cancel arrives, and marks
     * the exchanger busy for that time.
     */
    private void waitWhilePaused() {
        exchanger.setBusy(true);
        while (paused && !cancelled) {
            StringUtils.sleep(100);
        }
        exchanger.setBusy(false);
    }

    /**
     * Adds a formula's base document to the payload. The first rtr04 relation gives its id, which
     * must parse to a positive number and load; each failure is reported and thrown. The base
     * document's external id is added only when it is positive.
     */
    private MapStruct addConnectedWzInfo(Receipt doc, MapStruct payload) throws ExchangeException {
        final List<String> ids = database.getRelationNames(doc.getDecimals(), PosDatabase.DocumentRelationType.rtr04_formulaToReceipt);
        if (ids == null || ids.isEmpty()) {
            String msg = String.format("Nie można wysłać dokumentu receptury ReceiptId=%d. Brak powiązanego dokumentu bazowego.", doc.getDecimals());
            reportSevere(msg, true, true);
            throw new ExchangeException(msg);
        } else {
            int receiptId = StringUtils.toInt(ids.get(0), 0);
            if (receiptId <= 0) {
                String msg = String.format("Nie można wysłać dokumentu receptury ReceiptId=%d. Niepoprawne ReceiptId dokumentu bazowego.", doc.getDecimals());
                reportSevere(msg, true, true);
                throw new ExchangeException(msg);
            } else {
                Receipt connectedDoc = database.getDocumentAt(receiptId, doc.getNumber());
                if (connectedDoc == null) {
                    String msg = String.format("Nie można wysłać dokumentu receptury ReceiptId=%d. Nie odczytano dokumentu bazowego ReceiptId=%d.", doc.getDecimals(), receiptId);
                    reportSevere(msg, true, true);
                    throw new ExchangeException(msg);
                } else {
                    payload.putInteger("posIdConnectedWz", connectedDoc.getNumber());
                    payload.putInteger("idConnectedWz", connectedDoc.getDecimals());
                    payload.putString("docNrConnectedWz", connectedDoc.getLabel());
                    if (connectedDoc.getExternalId() > 0) {
                        payload.putString("externalIdConnectedWz", String.valueOf(connectedDoc.getExternalId()));
                    }

                    return payload;
                }
            }
        }
    }

    /**
     * Converts rule rows from the cursor into DISCOUNT_DEFINED records and returns the newest
     * Zmiana among the rows it kept, starting from the stored t07 time. A cancel stops reading and
     * returns what was collected so far.
     */
    private CalendarDate collectDiscountRules(Cursor2 cur, ArrayList<ImportRecord> records, ImportRecord.ImportAction action) throws UdrException {
        CalendarDate latestChange = configStore.getTime(SyncTimes.SyncTimeKey.t07_DiscountRulesImport);
        while (cur.next()) {
            StringUtils.sleep(2);
            if (cancelled) {
                break;
            }

            if (paused) {
                waitWhilePaused();
            }

            Struct row = cur.current();
            Object payload = null;
            boolean softDelete = false;
            int ruleType = row.getInteger("Typ");
            reportInfo(String.format("Odebrano regułę [typ: %d, aktywny: %d, ExtId: %d, nazwa: %s]",
                    ruleType,
                    row.getInteger("Aktywny"),
                    row.getInteger("RegulaId"),
                    row.getString("Nazwa")), true, true);

            // Type 4000 becomes a DiscountDefined object outside PCMarket mode and is dropped in
            // PCMarket mode. Int1 and Int2 values other than 1 and 2 leave the type and purpose
            // unset.
            if (ruleType == 4000) {
                if (TAppAndroPos.getInstance().getConnectionMode() != TAppAndroPos.ConnectionMode.PCMarket) {
                    DiscountDefined discountDefined = new DiscountDefined();
                    payload = discountDefined;
                    discountDefined.setName(row.getString("Nazwa"));
                    discountDefined.setExternalId(Integer.toString(row.getInteger("RegulaId")));
                    discountDefined.setDefaultValue(Amounts.fromDecimal(row.getBigDecimal("Number1")));
                    discountDefined.setActive(row.getInteger("Aktywny") == 1);
                    switch (row.getInteger("Int1")) {
                        case 1:
                            discountDefined.setType(DiscountDefined.DiscountType.DiscountPercent);
                            break;
                        case 2:
                            discountDefined.setType(DiscountDefined.DiscountType.DiscountValue);
                            break;
                    }

                    switch (row.getInteger("Int2")) {
                        case 1:
                            discountDefined.setPurpose(DiscountDefined.DiscountPurpose.Item);
                            break;
                        case 2:
                            discountDefined.setPurpose(DiscountDefined.DiscountPurpose.Receipt);
                            break;
                    }
                }
            } else if (FiscalChecks.isPaymentOperation(ruleType) || ruleType == 1500 || ruleType == 1501) {
                payload = row;
                if (row.getInteger("Aktywny") == 0) {
                    softDelete = true;
                }
            }

            if (payload != null) {
                CalendarDate recordChange = DateUtils.fromDate(row.getDate("Zmiana"));
                if (recordChange.compareTo(latestChange) > 0) {
                    latestChange = recordChange;
                }

                ImportRecord.ImportAction importAction = action;
                if (softDelete) {
                    importAction = ImportRecord.ImportAction.DELETE_ONE_ITEM;
                }

                // Delete records built from raw rows get a RuleExtId copied from RegulaId.
                if (payload instanceof Struct && importAction == ImportRecord.ImportAction.DELETE_ONE_ITEM) {
                    payload = withRuleExtId((Struct) payload);
                }

                records.add(new SyncItem(ImportRecord.ImportEntityType.DISCOUNT_DEFINED, payload, importAction));
            }
        }

        return latestChange;
    }

    /**
     * A response without Dokumenty is treated as an invalid server answer and throws.
     */
    private DocumentListReader parseDocumentsResponse(DocumentQuery query) throws Exception {
        Struct response = client.fetchDocuments(query.toStruct());
        if (!response.hasField("Dokumenty")) {
            throw new Exception("Nieprawidłowa odpowiedź serwera na funkcję odczytajDokumenty: brak pola Dokumenty");
        } else {
            Table payload = response.getTable("Dokumenty");
            return new DocumentListReader(payload, logger);
        }
    }

    /**
     * Builds the rule request from StartTime, the ExtId list (empty when extIds is null),
     * readOnlyMPlatform set to false, and the two flags taken from rulesOnly and importRulesOnly.
     * Errors while building become an ExchangeException, and the request is sent with
     * client.request.
     */
    private Cursor2 createImportQuery(CalendarDate fromDate, String[] extIds, boolean rulesOnly,
                                      boolean importRulesOnly, boolean forceRefresh) throws ExchangeException {
        MapStruct request = new MapStruct();

        try {
            request.putDate("StartTime", fromDate.toDate());
            ArrayTable idList = new ArrayTable(Struct.FieldType.STRING);
            if (extIds != null) {
                for (int i = 0; i < extIds.length; i++) {
                    idList.add(extIds[i]);
                }
            }

            request.putTable("ExtId", idList);
            request.putBoolean("readOnlyMPlatform", false);
            request.putBoolean("ImportRuleSkipShop", rulesOnly);
            request.putBoolean("ImportRuleFromOtherShop", importRulesOnly);
        } catch (Throwable failure) {
            throw new ExchangeException(failure.getMessage(), failure);
        }

        return client.request(request);
    }

    /**
     * Moves each formula in the list right before its base document, so the formula is sent, and
     * can get an external id, before addFormulaRelations checks for it. For ids [5, 7, 9] where 9
     * is a formula based on 5, 9 is removed and reinserted at the index of 5, giving [9, 5, 7]. A
     * formula whose base is not in the list goes to the end, and a list without formulas is
     * returned unchanged.
     */
    private ArrayList<Integer> reorderFormulaIds(ArrayList<Integer> ids) throws DatabaseException {
        if (ids.isEmpty()) {
            return ids;
        } else {
            int[] idArray = ids.stream().mapToInt(Integer::intValue).toArray();
            EntityList formulas = database.getReceiptHeaders(
                    QueryFilter.forReceiptIds(idArray),
                    QueryFilter.forDocTypes(new PosDatabase.DocumentType[]{PosDatabase.DocumentType.dtFormula})
            );
            if (formulas == null || formulas.size() == 0) {
                return ids;
            }

            LinkedHashMap orderMap = new LinkedHashMap<>();
            Iterator itr = formulas.getItems().iterator();

            while(itr.hasNext()) {
                ReceiptHeader formula = (ReceiptHeader)itr.next();
                List<String> relations = database.getRelationNames(formula.getReceiptId(), PosDatabase.DocumentRelationType.rtr04_formulaToReceipt);
                int bazDocId = 0;
                // A formula without a relation gets base id 0 and, unless 0 is in the list, is
                // appended at the end.
                if (relations != null && !relations.isEmpty()) {
                    bazDocId = StringUtils.toInt(relations.get(0), 0);
                }

                orderMap.put(formula.getReceiptId(), bazDocId);
            }

            ArrayList<Integer> orderedFormulaIds = new ArrayList<>(ids);
            orderedFormulaIds.removeAll(orderMap.keySet());
            itr = orderMap.entrySet().iterator();

            while(itr.hasNext()) {
                Map.Entry<Integer, Integer> entry = (Map.Entry)itr.next();
                int formId = entry.getKey();
                int baseDocId = entry.getValue();
                int baseDocIdIndex = orderedFormulaIds.indexOf(baseDocId);
                if (baseDocIdIndex >= 0) {
                    orderedFormulaIds.add(baseDocIdIndex, formId);
                } else {
                    orderedFormulaIds.add(formId);
                }
            }

            return orderedFormulaIds;
        }
    }

    /**
     * Sends one document. It builds the payload (null means skip), adds loyalty points and formula
     * relations, and picks the server call by type. It then stores the returned external ids,
     * updates the RAD3 rule and logs the result.
     */
    private void exportDocument(Receipt doc) throws ExchangeException, DatabaseException, UdrException {
        MapStruct payload = buildDocumentPayload(doc);
        if (payload != null) {
            Struct response = null;
            putLoyaltyPoints(doc, payload);
            addFormulaRelations(doc, payload);
            switch (doc.getDocumentType()) {
                case dtReceiptExternalRelease:
                    response = client.sendReceipt(payload);
                    break;
                case dtReturnToReceipt:
                case dtInvoiceCorrection:
                    // Returns and invoice corrections are rebuilt by buildReturnDocument, which
                    // builds its own payload through buildSyncPayload.
                    response = buildReturnDocument(doc);
                    break;
                case dtInvoiceFromReceipt:
                    swapCustomerAndTaxPayer(payload);
                    response = client.sendInvoiceFromReceipt(payload);
                    break;
                case dtInvoice:
                    // In PCMarket mode and in legacy mode an invoice is sent as a WZ header first.
                    // The print-false build takes a WZ number, getHeader returns its ExtDokId, and
                    // the print build linked to that id goes out through sendPaidInvoice.
                    if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket || legacyMode) {
                        Struct invoiceDoc = buildInvoiceDoc(doc, payload, false, null);
                        Struct extId = null;
                        if (invoiceDoc != null) {
                            extId = client.getHeader(invoiceDoc);
                            invoiceDoc = buildInvoiceDoc(doc, payload, true, extId.getString("ExtDokId"));
                            if (invoiceDoc != null) {
                                response = client.sendPaidInvoice(invoiceDoc);
                                PaymentPlan pp = doc.getDocumentStatus();
                                // A cash-in document follows unless the invoice is a money
                                // transfer that is not yet completed; without a payment plan it
                                // always follows. Its numbering counter is written only after the
                                // send.
                                if (pp == null || pp.getPaymentFormType() != PosDatabase.PaymentType.pt05_Moneytransfer
                                        || pp.getPaymentFormType() == PosDatabase.PaymentType.pt05_Moneytransfer && pp.isCompleted()) {
                                    TAppAndroPos.DocInfo docInfo = TAppAndroPos.getInstance().describeDocument(PosDatabase.DocumentType.dtCashIn, 0);
                                    Struct cashIn = this.buildCashInDoc(doc, payload, response.getString("ExtDokId"), docInfo);
                                    client.sendDocument(cashIn);
                                    database.updateNumbering(PosDatabase.DocumentType.dtCashIn, 0, docInfo.counter);
                                }
                            }
                        }

                        // When no paid-invoice response came back, a warning is reported and an
                        // empty struct is used, so the steps below find no ExtDokId.
                        if (response == null) {
                            reportWarning(String.format(AppContext.getContext().getString(R.string.dataExchange_problemExportFVWZ), doc.getDecimals()), true, true);
                            response = new MapStruct();
                        }
                        break;
                    }

                    response = client.sendDocument(payload);
                    break;
                case dtFormula:
                    response = client.sendFormula(addConnectedWzInfo(doc, payload));
                    break;
                case dtReturnablePackaging:
                    switch (Receipt.RetPackType.fromCode(doc.getExtType())) {
                        case rp0_RetPack_Normal:
                        case rp3_RetPack_DRS:
                            response = client.sendReturnablePackaging(payload);
                            break;
                    }
                    break;
                default:
                    response = client.sendDocument(payload);
            }

            // Both calls read the server response: saveExtDocIds needs ExtDokId and
            // updateRegulaRule needs RegulaIdRad3PCM, and either field may be absent.
            saveExtDocIds(doc, response);
            updateRegulaRule(response);
            String extId = response.hasField("ExtDokId") ? response.getString("ExtDokId") : "-";
            String message = String.format("...%s (Nr:%s,Id:%d,ExtId:%s)",
                    AppContext.getContext().getString(R.string.dataExchange_progressReceiptExportItem),
                    doc.getLabel(),
                    doc.getDecimals(),
                    extId);
            reportInfo(message, false, true);
            logger.log(Level.INFO, message);
        }
    }

    /**
     * Builds and sends a return or invoice-correction document linked to its single source
     * document; other types get an empty struct. If the number of related documents is not exactly
     * one, this is logged, reported as a skip and yields an empty struct.
     */
    private Struct buildReturnDocument(Receipt doc) throws ExchangeException, DatabaseException, UdrException {
        if (doc.getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt ||
                doc.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection) {

            MapStruct payload = RecordUtils.toMutableStruct(doc.buildSyncPayload(
                    database,
                    serverInfo.serverVersion,
                    TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud
            ));

            MapStruct annexInfo = new MapStruct();
            PosDatabase.DocumentRelationType relType = PosDatabase.DocumentRelationType.rtr02_refundToReciept;
            if (doc.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection) {
                relType = PosDatabase.DocumentRelationType.rtr21_invoiceCorrectionToInvoice;
            }

            EntityList relatedDocs = database.getRelatedDocs(doc.getDecimals(), doc.getNumber(), relType);
            if (relatedDocs.size() != 1) {
                String message = String.format("Dokument korygujący (%s) zawiera niepoprawną liczbę przypisanych paragonów/faktur: %d",
                        doc.getLabel(), relatedDocs.size());

                logError(message, new ExchangeException(message), true, false);
                logError(message, null, false, true);
                message = "Dokument zostanie pominięty";
                reportInfo(String.format("%s (%s, Id: %d)", message, doc.getLabel(), doc.getDecimals()), true, true);
                return new MapStruct();
            }

            Receipt anchor = (Receipt) relatedDocs.get(0);
            MapStruct relatedDocInfo = new MapStruct();
            relatedDocInfo.putInteger("RelatedType", relType.getValue());
            relatedDocInfo.putInteger("RelatedPosId", anchor.getNumber());
            relatedDocInfo.putInteger("RelatedDocType", anchor.getDocumentType().getValue());
            relatedDocInfo.putInteger("RelatedPosNumber", anchor.getPrinterNumber());
            relatedDocInfo.putDate("RelatedDateTime", anchor.getStartTime().toDate());
            relatedDocInfo.putString("RelatedDocNumber", anchor.getLabel());
            relatedDocInfo.putInteger("RelatedSystemNumber", anchor.getDecimals());
            relatedDocInfo.putString("RelatedExternalId", Integer.toString(anchor.getExternalId()));
            Table relatedDocs2 = RecordUtils.createTable(relatedDocInfo);
            annexInfo.putTable("RelatedReceipts", relatedDocs2);

            annexInfo.putInteger("OriginalSystemNumber", anchor.getDecimals());
            annexInfo.putString("OriginalReceiptExtId", null);
            annexInfo.putInteger("OriginalPosId", anchor.getNumber());
            annexInfo.putDate("OriginalReceiptDateTime", anchor.getStartTime().toDate());
            annexInfo.putStruct("CustomerPrintData", new MapStruct());
            annexInfo.putInteger("OriginalPosNumber", anchor.getPrinterNumber());
            annexInfo.putString("Description2", null);
            // Stock is left unchanged (0) when the anchor's return reason is
            // izwPotwierdzenieZwrotu, and changed (1) otherwise.
            annexInfo.putInteger("ChangeProductStock", ReturnReasons.reasonFromCode(anchor.getExtType()) == ReturnReasons.ReturnReasonCode.izwPotwierdzenieZwrotu ? 0 : 1);

            Table items = payload.getTable("DocItems");
            ArrayList<Struct> docItems = new ArrayList<>(items.getCount());
            for (int i = 0; i < items.getCount(); i++) {
                MapStruct item = RecordUtils.toMutableStruct((Struct) items.getRow(i));
                // The parent item link is cleared on every item.
                item.putInteger("ParentReceiptItemId", null);
                docItems.add(item);
            }
            payload.putTable("DocItems", RecordUtils.tableFromCollection(docItems));

            items = payload.getTable("VatRateInfo");
            ArrayList<Struct> replacements = new ArrayList<>(items.getCount());

            for (int i = 0; i < items.getCount(); i++) {
                MapStruct vat = RecordUtils.toMutableStruct((Struct) items.getRow(i));
                Decimal vatValue = Amounts.fromDecimal(vat.getBigDecimal("vatvalue"));
                // vatvalue is multiplied by 100 and rounded to two places, so 0.23 becomes 23.00.
                vatValue = vatValue.multiply(Amounts.HUNDRED).round(2);
                vat.putDecimal("vatvalue", vatValue.toBigDecimal());
                replacements.add(vat);
            }

            payload.putTable("VatRateInfo", RecordUtils.tableFromCollection(replacements));
            payload.putInteger("Type", doc.getDocumentType().getValue());
            // The annex fields are merged into the payload before it is sent.
            Struct syncRequest = RecordUtils.mergeStructs(payload, annexInfo);
            return client.sendReturnDocument(syncRequest);
        } else {
            return new MapStruct();
        }
    }

    /**
     * Eksport dokumentu inwentaryzacji
     */
    private void exportFrozenInventory(Receipt doc) throws DateException, ExchangeException, DatabaseException, UdrException {
        // Sends a frozen inventory document as one packet for the document's warehouse, then marks
        // it EXPORTED and saves it. When no warehouse id can be found, the error is logged and
        // nothing is sent. The operator's external id must be numeric.
        int docWarehouseId = 0;
        try {
            docWarehouseId = getDocumentWarehouseId(doc);
        } catch (Throwable failure) {
            logError("Nie można wysłać dokumentu inwentaryzacji", failure, true, true);
            return;
        }
        String docTextInfo = String.format("%s %d", AppContext.getContext().getString(R.string.app_docNameFrozenInventory), doc.getSequenceNo());
        final Operator operator = this.database.findOperatorById(doc.getOperatorId());
        int docType = PosDatabase.DocumentType.dtFrozenInventory.getValue();
        int operatorIdWz = Integer.parseInt(operator.getExternalId());
        doc.setTextInfo(docTextInfo);
        doc.loadGastroSets(AppContext.getSession().getDatabase());
        MapStruct payload = RecordUtils.toMutableStruct(doc.toDocument(docType, 0, docWarehouseId, operatorIdWz));
        MapStruct packetInfo = new MapStruct();
        packetInfo.putInteger("NrPakietu", 1);
        packetInfo.putInteger("CzyOstatniPakiet", 1);
        payload.putStruct("PacketInfo", packetInfo);
        Struct response = client.sendFrozenInventory(payload);
        doc.setExportState(Receipt.ExportState.EXPORTED);
        database.countByDocument(doc);
        String extId = "-";
        Struct header;
        if (response.hasField("Header") && (header = response.getStruct("Header")).hasField("DokId")) {
            extId = String.valueOf(header.getInteger("DokId"));
            SparseArray<String> externalIds = new SparseArray<>();
            // Only the document's external id is stored; the item map is empty.
            this.database.updateExternalIds(doc.getNumber(), doc.getDecimals(), extId, externalIds);
        }

        exchanger.notifyHandler(ResourceProvider.ResourceType.rt17_frozenInventories);
        String message = String.format("...%s (Nr:%s,Id:%d,ExtId:%s)",
                AppContext.getContext().getString(R.string.dataExchange_progressReceiptExportItem),
                doc.getLabel(),
                doc.getDecimals(),
                extId);
        this.reportInfo(message, false, true);
    }

    /**
     * Sends only the active flag for the document's external id. Nothing is sent while fiscalMode
     * is true.
     */
    private void exportDocumentStatus(Receipt doc) throws ExchangeException {
        if (fiscalMode) {
            return;
        }

        MapStruct status = new MapStruct();
        status.putInteger("DokId", doc.getExternalId());
        status.putInteger("Aktywny", doc.isActive() ? 1 : 0);
        DocumentRequest docRequest = new DocumentRequest();
        docRequest.dok = status;
        client.sendDocumentStatus(docRequest.toStruct());
        String message = String.format("%s (Nr:%s,Id:%d,ExtId:%s)",
                AppContext.getContext().getString(R.string.dataExchange_progressReceiptExportStatus),
                doc.getLabel(),
                doc.getDecimals(),
                doc.getExternalId());
        reportInfo(message, false, true);
        logger.log(Level.FINE, message);
    }

	private void exportReceipt(Receipt receipt) throws ExchangeException {
		// Eksportuje dokument do systemu zewnętrznego.

		String message;
		AppLogger log;
		Level level;

		// Only documents with a server id get a status update; others are logged as a warning.
		if (receipt.getExternalId() > 0) {
			MapStruct tblDok = new MapStruct();

			tblDok.putInteger("DokId", receipt.getExternalId());
			tblDok.putInteger("Opcja1", receipt.getReceiptType().getValue());

			DocumentRequest rq = new DocumentRequest();

			rq.dok = tblDok;

			try {
				// Dołącza numer i datę pierwszego powiązanego zamówienia oraz jego identyfikator zewnętrzny.
				// Błędy pobierania powiązań są pomijane.

				List<Receipt> linked = database.listRelated(receipt.getDecimals(), receipt.getNumber(), PosDatabase.DocumentRelationType.rtr22_receiptToOrder);

				// Znaczenie 28 carries the first linked order's label and date, and Znaczenie 29
				// carries its external id.
				if (linked.size() > 0) {
					Receipt link = linked.get(0);
					String dateFmt = TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date);
					String doc = String.format("%s z %s", link.getLabel(), link.getStartTime().format(dateFmt));

					MapStruct docText = new MapStruct();

					docText.putInteger("DokId", receipt.getExternalId());
					docText.putInteger("Znaczenie", 28);
					docText.putString("Tekst", doc);

					rq.documentTexts.add(docText);

					MapStruct idText = new MapStruct();

					idText.putInteger("DokId", receipt.getExternalId());
					idText.putInteger("Znaczenie", 29);
					idText.putString("Tekst", String.valueOf(link.getExternalId()));

					rq.documentTexts.add(idText);
				}
			} catch (Exception ignored) {
			}

			this.client.sendRequest(rq.toStruct());

			message = String.format("%s (Nr:%s,Id:%d,ExtId:%s)", AppContext.getContext().getString(R.string.dataExchange_progressReceiptExportStatus), receipt.getLabel(), receipt.getDecimals(), receipt.getExternalId());

			reportInfo(message, false, true);

			log = this.logger;
			level = Level.FINE;

		} else {
			message = String.format("%s (Nr:%s,Id:%d,ExtId:%s)", AppContext.getContext().getString(R.string.dataExchange_progressReceiptExportNoExtId), receipt.getLabel(), receipt.getDecimals(), receipt.getExternalId());

			reportInfo(message, false, true);

			log = this.logger;
			level = Level.WARNING;
		}

		log.log(level, message);
	}

	/**
	 * In PCMarket mode the tax payer, when present, becomes the customer, and the customer always
	 * becomes the tax payer. Customer 10/C10 with tax payer 20/T20 turns into customer 20/T20 and
	 * tax payer 10/C10; without a tax payer both end up as 10/C10.
	 */
	private void swapCustomerAndTaxPayer(MapStruct rec) {
		// Zamienia nabywcę z płatnikiem, jeśli wymaga tego tryb połączenia.

		if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket) {
			Integer customerId = rec.getInteger("CustomerId");
			Integer taxPayerId = rec.getInteger("TaxPayerId");
			String customerExtId = rec.getString("CustomerExtId");
			String taxPayerExtId = rec.getString("TaxPayerExtId");

			rec.putInteger("CustomerId", (taxPayerId == null ? customerId : taxPayerId));
			rec.putInteger("TaxPayerId", customerId);

			rec.putString("CustomerExtId", (taxPayerExtId == null ? customerExtId : taxPayerExtId));
			rec.putString("TaxPayerExtId", customerExtId);
		}
	}

	/**
	 * Imports barcode formats and deactivates local ones the server no longer sends. Active local
	 * formats with an external id are collected by id, and each server format matching one by code
	 * removes it from that map; the formats left over are sent as DELETE_ONE_ITEM records. A
	 * database error while listing local formats is reported and ends the import without failing
	 * it.
	 */
	@SuppressLint("UseSparseArrays")
	private void importBarcodeFormats(ImportBuffer importBuffer) throws ExchangeException {
		ArrayList<ImportRecord> result = new ArrayList<>();
		Cursor2 cur = this.client.openProductRecords();

		HashMap<Integer, BarcodeFormat> actualFormats = new HashMap<>();
		ProductCatalog catalog;

		try {
			catalog = this.database.getBarcodeFormats(false, true, true);

			for (BarcodeFormat bcf : catalog.getItems()) {
				String code = bcf.getExternalId();

				if (bcf.isActive() && code != null && ! code.isEmpty())
					actualFormats.put(bcf.getId(), bcf);
			}

		} catch (DatabaseException ex) {
			logError(AppContext.getInstance().getResources().getString(R.string.dataExchange_bfImportDbError), ex, true, true);

			return;
		}

		try {
			while (cur.next()) {
				StringUtils.setDecimalPlaces(2);

				if (this.cancelled)
					return;

				if (this.paused)
					waitWhilePaused();

				Struct ds = cur.current();
				MapStruct rec = new MapStruct();
				String bcCode = Integer.toString(ds.getInteger("kwid").intValue());

				rec.putString("ExternalId", bcCode);
				rec.putBoolean("IsActive", true);
				rec.putString("Name", ds.getString("Nazwa"));
				rec.putString("Prefix", Integer.toString(ds.getInteger("prefix").intValue()));
				rec.putInteger("NumberLength", ds.getInteger("czescstala"));

				// Dziesiątki to identyfikator grupy PLU, jedności to znacznik weryfikacji ceny.
				int xx = ds.getInteger("dodkontrola");
				// For example, dodkontrola 31 gives PLU group 3 with price verification on, and 30
				// gives group 3 with it off.
				int m = xx / 10;
				int p = xx - (m * 10);

				rec.putInteger("PluGroupIdentifier", m);
				rec.putBoolean("PriceVerifier", p == 1);
				rec.putInteger("WeighedInterpretation", ds.getInteger("wartoscwkodzie"));
				rec.putInteger("WeighedPrecision", ds.getInteger("PrecyzjawKodzie"));

				BarcodeFormat bcf = catalog.findByCode(bcCode);

				if (bcf != null) {
					// A matching local format passes its id in BarcodeFormatId.
					rec.putInteger("BarcodeFormatId", bcf.getId());
					actualFormats.remove(bcf.getId());
				}

				result.add(new SyncItem(ImportRecord.ImportEntityType.BARCODE_FORMAT, rec, ImportRecord.ImportAction.UPDATE));
			}

			// Formaty nieobecne w danych z serwera są dezaktywowane.
			for (BarcodeFormat bcf : actualFormats.values()) {
				if (this.paused)
					waitWhilePaused();

				bcf.setActive(false);

				result.add(new SyncItem(ImportRecord.ImportEntityType.BARCODE_FORMAT, bcf.toBooleanRecord(), ImportRecord.ImportAction.DELETE_ONE_ITEM));
			}

			importBuffer.setFamilies(result.iterator());

		} catch (UdrException ex) {
			throw new ExchangeException(AppContext.getInstance().getResources().getString(R.string.dataExchange_bfConversionError), ex);

		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Runs in PCMarket mode only. It writes code definitions changed since the t15 watermark
	 * directly to the database and moves the watermark to the newest LastUpdate. A definition that
	 * turns from active to inactive counts as a deletion; any other change to an existing one
	 * counts as an update.
	 */
	private void importCodeDefinitions(ImportBuffer importBuffer) throws ExchangeException {
		try {
			if (TAppAndroPos.getInstance().getConnectionMode() != TAppAndroPos.ConnectionMode.PCMarket)
				return;

			// Aktualizuje definicje kodów kreskowych zmienione od czasu ostatniego importu.

			CalendarDate timeFrom = importBuffer.getSyncTimes().getTime(SyncTimes.SyncTimeKey.t15_CodeDefinitionsImport);
			timeFrom.addMillis(+1);

			MapStruct rq = new MapStruct();

			rq.putDate("TimeFrom", timeFrom.toDate());

			Struct respStruct = client.loadSince(rq);
			EntityList<CodeDefinition> inList = new CodeDefinitionList(respStruct);
			CodeDefinitionList dbList = database.getCodeDefinitions(true, true);

			CalendarDate newer = timeFrom;
			int cntAdd = 0;
			int cntUpd = 0;
			int cntDel = 0;

			for (CodeDefinition inDef : inList.getItems()) {
				CodeDefinition dbDef = dbList.findByName(inDef.getExternalId());

				if (dbDef == null) {
					cntAdd++;
					dbDef = inDef;
				} else {
					if (dbDef.isActive() && ! inDef.isActive())
						cntDel++;
					else
						cntUpd++;

					dbDef.copyFrom(inDef);
					// Old elements are cleared before writeElements stores the new ones, so
					// elements dropped on the server also disappear locally.
					database.clearTable(PosDatabase.TableName.CodeDefinitionElement, dbDef.filter);
				}

				database.countByCategory(dbDef, false);
				dbDef.writeElements(this.database);

				if (inDef.getLastUpdate().compareTo(newer) > 0)
					newer = inDef.getLastUpdate();
			}

			if (newer.compareTo(timeFrom) != 0)
				importBuffer.getSyncTimes().writeTime(SyncTimes.SyncTimeKey.t15_CodeDefinitionsImport, newer);

			if (cntAdd > 0)
				reportInfo("......" + AppContext.getInstance().getResources().getString(R.string.dataExchange_progressCdAddSum, cntAdd), false, true);
			if (cntDel > 0)
				reportInfo("......" + AppContext.getInstance().getResources().getString(R.string.dataExchange_progressCdDelSum, cntDel), false, true);
			if (cntUpd > 0)
				reportInfo("......" + AppContext.getInstance().getResources().getString(R.string.dataExchange_progressCdUpdSum,  cntUpd), false, true);

		} catch (Throwable ex) {
			throw new ExchangeException(AppContext.getInstance().getResources().getString(R.string.dataExchange_cdImportError), ex);
		}
	}

	/**
	 * Fetches a fixed list of settings, plus the token, shop number and two invoice settings in
	 * Cloud mode. Empty or missing values are ignored. Loyalty-related keys go to the settings
	 * store with a flush each, and everything else goes to the PCM category. An error on one key
	 * is logged and the other keys still run.
	 */
	private void importConfig() throws ExchangeException {
		// Pobiera ustawienia z serwera.

		ArrayList<SettingKey> keys = new ArrayList<>();

		keys.add(SettingKey.pcmparKoniecOkresuZamknietego);
		keys.add(SettingKey.pcmparSprzBlokWystFaktDoParZNIPDlaParZNIp450);

		keys.add(SettingKey.pclparImportRuleSkipShop);

		keys.add(SettingKey.pcmparSprzedazWysylajFViKOFVDoKSeFOdDaty);
		keys.add(SettingKey.pcmparSprzedazObslugaKSeFWTrybie);

		if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud) {
			keys.add(SettingKey.pclparTokenInstId);
			keys.add(SettingKey.pclparTokenInstKey);
			keys.add(SettingKey.pcmparFirmaNrSklepu);
			keys.add(SettingKey.pcmparFaktFiskTyp33);
			keys.add(SettingKey.pcmparSprzedazKSeFTylkoFiskalna);
		}

		SettingsStore store = TAppAndroPos.getInstance().getSettingsStore();
		Struct sett = this.client.loadSettingValues(keys);

		if (sett != null) {
			for (SettingKey key : keys) {
				try {
					String k = key.toString();

					if (sett.hasField(k)) {
						String v = sett.getString(k);

						if (v != null && ! v.isEmpty()) {
							switch (key) {
								case pclparTokenInstId:
									store.writeString("PCLoyaltyService", "tokenInstIdCloud", v);
									store.flush();
									break;
								case pclparTokenInstKey:
									store.writeString("PCLoyaltyService", "tokenInstKeyCloud", v);
									store.flush();
									break;
								case pcmparFirmaNrSklepu:
									store.writeString("PCLoyaltyService", "ShopNumberCloud", v);
									store.flush();
									break;
								case pclparImportRuleSkipShop:
									store.writeBoolean("PCLoyaltyService", "ImportRuleSkipShop", "1".equals(v));
									store.flush();
									break;
								default:
									this.database.writeTriple("PCM", k, v);
							}

							reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_progressImport_config, k, v), true, true);
						}
					}

				} catch (Throwable ex) {
					this.logger.logWithCause(Level.WARNING, TAppAndroPos.getInstance().getString(R.string.dataExchange_progressImportError_config), ex);
				}
			}
		}
	}

	/**
	 * Lists the formulas related to a document in AllSubIngredientInfoTable. Each one must already
	 * have a server id, or the send is refused. reorderFormulaIds places formulas before their
	 * base documents, so within one export round they are sent first.
	 */
	private void addFormulaRelations(Receipt receipt, MapStruct rq) throws ExchangeException, DatabaseException, UdrException {
		if (receipt.getDocumentType() == PosDatabase.DocumentType.dtFormula)
			return; // Sama receptura nie dostaje powiązań z recepturami.

		final List<Receipt> formulae = this.database.listRelated(receipt.getDecimals(), receipt.getNumber(), PosDatabase.DocumentRelationType.rtr04_formulaToReceipt);

		if (formulae != null && ! formulae.isEmpty()) {
			ArrayList<Struct> tbi = new ArrayList<>();

			for (Receipt formula : formulae) {
				if (formula.getExternalId() <= 0) {
					String message = String.format("Nie można wysłać dokumentu ReceiptId=%d. Powiązana receptura ReceiptId=%d nie ma jeszcze ExternalId (nie została zsynchronizowana).", receipt.getDecimals(), formula.getDecimals());

					reportSevere(message, true, true);

					throw new ExchangeException(message);
				}

				MapStruct rs = new MapStruct();

				rs.putInteger("RelatedSystemNumber", formula.getDecimals());
				rs.putInteger("RelatedPosId", formula.getNumber());
				rs.putInteger("RelatedPosNumber", formula.getNumber());
				rs.putInteger("RelatedType", PosDatabase.DocumentRelationType.rtr04_formulaToReceipt.getValue());
				rs.putInteger("RelatedDocType", formula.getDocumentType().getValue());
				rs.putDate("RelatedDateTime", formula.getStartTime().toDate());
				rs.putString("ReleatedDocNumber", formula.getLabel());
				rs.putString("ReleatedExternalId", String.valueOf(formula.getExternalId()));
				rs.putInteger("Level", 0);

				tbi.add(rs);
			}

			rq.putTable("AllSubIngredientInfoTable", RecordUtils.tableFromCollection(tbi));

			logger.log(Level.INFO, String.format("Dosłano powiązania receptur do dokumentu ReceiptId=%d: %d", receipt.getDecimals(), tbi.size()));
		}
	}

	/**
	 * Wraps every Kraje row as a COUNTRY record and gives the list to the buffer through
	 * setKitchenPrinters. A null response, or one without Kraje, gives an empty list.
	 */
	private void importCountries(ImportBuffer importBuffer) throws ExchangeException {
		Struct resp = client.loadStruct();

		try {
			ArrayList<ImportRecord> result = new ArrayList<>();

			if (resp != null && resp.hasField("Kraje")) {
				Table stores = resp.getTable("Kraje");

				for (int i = 0; i < stores.getCount(); i++) {
					result.add(new SyncItem(ImportRecord.ImportEntityType.COUNTRY, stores.getRow(i), ImportRecord.ImportAction.UPDATE));
				}
			}

			importBuffer.setKitchenPrinters(result.iterator());

		} catch (Exception ex) {
			throw new ExchangeException(AppContext.getInstance().getResources().getString(R.string.dataExchange_cntConversionError), ex);
		}
	}

	/**
	 * Sends one parameter inside a client transaction. Locking on the client keeps it from
	 * interleaving with a running sync, which holds the same lock in run. endTransaction always
	 * runs, also after a failed commit.
	 */
	@Override
	public void sendParam(String name, String value, boolean global) throws ExchangeException {
		synchronized (this.client) {
			try {
				this.client.beginTransaction();

				MapStruct rec = new MapStruct();

				rec.putString("Name", name);
				rec.putString("Value", value);
				rec.putBoolean("GlobalParam", global);

				this.client.addParam(rec);
				this.client.commitTransaction();

			} finally {
				this.client.endTransaction();
			}
		}
	}

	/**
	 * Sets the default warehouse to the first active storage record whose numer equals this POS
	 * number and stores it in Wykazy/DomyslnyMagazyn for getDefaultWarehouseId. It then sends
	 * every Magazyny row as a STORE record. Without a matching record, the stored default is left
	 * as it was.
	 */
	public void importStores(ImportBuffer importBuffer) throws ExchangeException {
		ArrayList<ImportRecord> result = new ArrayList<>();
		Struct lt = this.client.loadTables();

		try {
			int localRegisterNumber = TAppAndroPos.getInstance().getPos().getNumber();
			Cursor2 cur = this.client.openStorageRecords();

			// Domyślny magazyn to aktywny magazyn o numerze tego stanowiska.
			while (cur.next()) {
				Struct s = cur.current();

				if (s.getInteger("aktywny").intValue() != 0 && localRegisterNumber == s.getInteger("numer").intValue()) {
					int startTowId = s.getInteger("magid");

					importBuffer.setStartTowId(startTowId);

					this.database.writeTriple("Wykazy", "DomyslnyMagazyn", Integer.toString(startTowId));

					break;
				}
			}

			if (lt.hasField("Magazyny")) {
				Table stores = lt.getTable("Magazyny");

				for (int i = 0; i < stores.getCount(); i++) {
					MapStruct rec = new MapStruct();
					Struct r = (Struct) stores.getRow(i);
					String n = r.getString("Nazwa");

					rec.putString("Name", n);

					if (r.hasField("Numer")) {
						rec.putInteger("Number", r.getInteger("Numer"));
					}

					rec.putString("ExternalId", String.valueOf(r.getInteger("MagId")));

					result.add(new SyncItem(ImportRecord.ImportEntityType.STORE, rec, ImportRecord.ImportAction.UPDATE));
				}
			}


			importBuffer.setTies(result.iterator());

		} catch (Exception ex) {
			throw new ExchangeException(AppContext.getInstance().getResources().getString(R.string.dataExchange_stImportError), ex);
		}
	}

	/**
	 * Stops only when not already cancelled and a task exists: it requests the stop, interrupts
	 * the worker and drops it so start can create a new one. The progress listener is told
	 * "stopping" and then "stopped" even on failure, and is released on request.
	 */
	@Override
	public void stopDataExchange(ProgressListener progressListener, boolean releaseProgress) {
		try {
			if (progressListener != null)
				progressListener.setStageDescription(TAppAndroPos.getInstance().getString(R.string.dataExchange_engineStopping));

			if (!this.cancelled && this.task != null) {
				requestStop();

				this.task.interrupt();
				this.task = null;
			}

		} finally {
			if (progressListener != null) {
				progressListener.setStageDescription(TAppAndroPos.getInstance().getString(R.string.dataExchange_engineStopped));

				if (releaseProgress)
					progressListener.release();
			}
		}
	}

	@Override
	public boolean isSilent() {
		return false;
	}

	@Override
	public boolean isRunning() {
		return exchanger.isRunning();
	}

	@Override
	public void addObserver(ResourceProvider listener) {
		this.exchanger.addListener(listener);
	}

	@Override
	public boolean isPending() {
		return exchanger.isIdle();
	}

	/**
	 * Logs at SEVERE with the cause and/or publishes an ERROR state item to observers, depending
	 * on the two flags. reportSevere, reportInfo and reportWarning follow the same pattern without
	 * a cause.
	 */
	void logError(String message, Throwable ex, boolean toLogger, boolean toListeners) {
		if (toLogger)
			this.logger.logWithCause(Level.SEVERE, message, ex);

		if (toListeners)
			this.exchanger.getObserverHub().publish(new StateItem(message, ex, ErrorListener.ErrorEvent.Severity.ERROR, DateUtils.now()));
	}

	@Override
	public void addObserver(ErrorListener listener, boolean highPriority) {
		this.exchanger.addErrorListener(listener, highPriority);
	}

	void reportSevere(String message, boolean toLogger, boolean toListeners) {
		if (toLogger)
			this.logger.log(Level.SEVERE, message);

		if (toListeners)
			this.exchanger.getObserverHub().publish(new StateItem(message, null, ErrorListener.ErrorEvent.Severity.ERROR, DateUtils.now()));
	}

	void reportInfo(String message, boolean toLogger, boolean toListeners) {
		if (toLogger)
			this.logger.log(Level.INFO, message);

		if (toListeners)
			this.exchanger.getObserverHub().publish(new StateItem(message, null, ErrorListener.ErrorEvent.Severity.INFO, DateUtils.now()));
	}

	@Override
	public void removeObserver(ResourceProvider listener) {
		this.exchanger.removeListener(listener);
	}

	void reportWarning(String message, boolean toLogger, boolean toListeners) {
		if (toLogger)
			this.logger.log(Level.WARNING, message);

		if (toListeners)
			this.exchanger.getObserverHub().publish(new StateItem(message, null, ErrorListener.ErrorEvent.Severity.WARNING, DateUtils.now()));
	}

	@Override
	public void removeObserver(ErrorListener listener) {
		this.exchanger.removeErrorListener(listener);
	}

	@Override
	public boolean isActive() {
		return ! this.cancelled;
	}

	@Override
	public boolean isConnectionLost() {
		return this.connectionLost;
	}

	@Override
	public boolean isEnabled() {
		return TAppAndroPos.getInstance().getPrefs("DataExchange").getBoolean("IsEnabled", false);
	}

	/** Stops the running/scheduled exchange (as stopDataExchange), so that start begins a new one. */
	@Override
	public void setReporter(ProgressListener reporter, boolean release) {
		stopDataExchange(reporter, release);
	}

	/**
	 * Marks the exchange as initiated once. It then either resumes a paused exchange or, when no
	 * worker exists, clears the flags and creates a new ExchangeWorker; a start while a worker
	 * exists does nothing.
	 */
	@Override
	public void start() {
		PrefsNamespace namespace = TAppAndroPos.getInstance().getPrefs("DataExchange");

		if (! namespace.readBoolean("IsInitiated", false)) {
			AppContext.getLogger().log(Level.SEVERE, "Zapis flagi: DataExchange/IsInitiated = true [tab_custom_k17ller.start()]");

			namespace.putBoolean("IsInitiated", true);
			namespace.commit();
		}

		if (this.paused) {
			pause(false);

		} else {
			if (this.task != null)
				return;

			this.cancelled = false;
			this.paused = false;

			this.exchanger.setCancelled(false);

			this.task = new ExchangeWorker(this.batchSize, this.allowOverwrite);
		}
	}

	/**
	 * Sets the pause flag here and on the exchanger. The same progress message is reported for
	 * pausing and for resuming.
	 */
	void pause(boolean value) {
		reportInfo(AppContext.getContext().getString(R.string.dataExchange_progressPauseRequested), true, true);

		this.paused = value;
		this.exchanger.setPaused(value);
	}

	/**
	 * Sets cancelled first so the loops stop, then cancels the current buffer if a read is
	 * running, and then the exchanger.
	 */
	void requestStop() {
		this.cancelled = true;

		if (this.callback != null)
			callback.cancel();

		this.exchanger.setCancelled(true);

		reportInfo(AppContext.getContext().getString(R.string.dataExchange_progressStopRequested), true, true);
	}

	private class CodedMessage {

		final int code;
		final String text;

		private CodedMessage(int code, String text) {
			this.code = code;
			this.text = text;
		}
	}

	/**
	 * ImportJob that runs one exchange cycle in run. Its delay is the batch size in seconds,
	 * converted to milliseconds.
	 */
	private class ExchangeWorker extends ImportJob {

		ExchangeWorker(int delaySeconds, boolean allowOverwrite) {
			super(delaySeconds * 1000, DataExchangeImporter.this.logger);
			overwriteEnabled = allowOverwrite;
		}

		private boolean checkCompatibility(Struct result) throws Exception {

			PrefsNamespace nameSpace = TAppAndroPos.getInstance().getPrefsNamespace("Auxiliary");

			serverInfo = new ServerInfo(result);

			String serverVersion = serverInfo.serverVersion.format();

			String myVer = SessionFactory.defaultVersion.format();

			reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_connectedWithSCServerVersion, serverVersion, myVer), false, true);

			if (!legacyMode) {

			if (SessionFactory.defaultVersion.compareTo(serverInfo.serverVersion) > 0 && legacyMode == false) {

					legacyMode =true;

					String infoNejnowszej = String.format(TAppAndroPos.getInstance().getString(R.string.dataExchange_differentVersions), serverVersion, myVer);

					reportWarning(infoNejnowszej, true, true);

					nameSpace.putBoolean("CompatibilityChecked", true);
					nameSpace.commit();

					return false;

			}
			else {

					if (serverInfo.serverVersion.compareTo(Versions.of(7,3,55,133)) > 0) {

						UUID mPOSdbUUID = null;

						try {

							// When reading DbUUID throws ReportException, a new random UUID is
							// generated and saved.
							mPOSdbUUID = UUID.fromString(settings.readString("DbUUID"));

						}
						catch (ReportException e) {

							mPOSdbUUID = UUID.randomUUID();
							settings.putString("DbUUID", mPOSdbUUID.toString());
							((PrefsNamespace) settings).commit();

							reportInfo("mPOS dbUUID: null", true, false);
							reportInfo("Generuję nowy dbUUID: " + mPOSdbUUID, true, false);

						}

						reportInfo("mPOS dbUUID: " + mPOSdbUUID, true, false);
						reportInfo("PC-M dbUUID: " + serverInfo.posDbUuid, true, false);

						if (serverInfo.posDbUuid != null) {

							if(mPOSdbUUID.compareTo(serverInfo.posDbUuid) != 0) {

								String infoDiferentDBs = TAppAndroPos.getInstance().getString(R.string.dataExchange_differentDatabase);

								reportWarning(infoDiferentDBs, true, true);

								AlertService.DialogResult result1 = AlertService.DialogResult.YES;

								reportInfo("Wysyłam do PC-M lokalne dbUUID", true, false);

								client.sendDbUuid(mPOSdbUUID);

							}
						}
						else {

							reportInfo("Wysyłam do PC-M lokalne dbUUID", true, false);

							client.sendDbUuid(mPOSdbUUID);
						}
					}
				}
			}
			nameSpace.putBoolean("CompatibilityChecked", true);
			nameSpace.commit();

			Struct params = result.getStruct("SCServerConfigParams");

			boolean IsTrybChmurowy;

			if (params.hasField("IsTrybChmurowy")) {

				IsTrybChmurowy = params.getBoolean("IsTrybChmurowy");

				// The configured mode is read as an enum name and must match a ConnectionMode
				// constant.
				TAppAndroPos.ConnectionMode mode = TAppAndroPos.ConnectionMode.valueOf(AppContext.getSettings().readStringOr("DataExchange", "ConnectionMode", ""));

				switch(mode) {

				case Cloud:

					if (IsTrybChmurowy == false) {

						String  info = TAppAndroPos.getInstance().getString(R.string.dataExchange_notQualaTra) + TAppAndroPos.getInstance().getString(R.string.dataExchange_stoppedDueTooConfigError);

						reportWarning(info, true, true);

						String title = TAppAndroPos.getInstance().getString(R.string.alertUi_error);
						AppContext.dialogs().launchDialogActivityOk("pl.com.galnolix.android.andropos", "pl.com.galnolix.android.andropos.activities.ActivityDialog", title, info);
						return false;
					}
					else {
						break;
					}

				case PCMarket:

					if (IsTrybChmurowy == true) {

						String  info = TAppAndroPos.getInstance().getString(R.string.dataExchange_notPcMarket) + TAppAndroPos.getInstance().getString(R.string.dataExchange_stoppedDueTooConfigError);

						reportWarning(info, true, true);

						String title = TAppAndroPos.getInstance().getString(R.string.alertUi_error);
						AppContext.dialogs().launchDialogActivityOk("pl.com.galnolix.android.andropos", "pl.com.galnolix.android.andropos.activities.ActivityDialog", title, info);
						return false;
					}
					else {
						break;
					}

				default:
					break;
				}
			}

			return true;
		}

		/**
		 * Stores whether the remote account is "Tylko KSeF". It returns true, which stops the run,
		 * only when the stored flag was 1 and the server now reports another account type. The new
		 * flag is written first, so the next run starts from 0 and proceeds. For a "Tylko KSeF"
		 * account that sends KsefKonfig, that configuration is applied.
		 */
		private boolean applyCloudAccountFlags(Struct awareResult) {

			int promo;
			boolean isTylkoKSeF;

			String configValue = database.readKeyValue("QualaTra", "KontoTylkoKSeF");

			isTylkoKSeF = !StringUtils.isNullOrEmpty(configValue) ? "1".equals(configValue) : false;

			promo = (RemoteAccountType.fromInfo(awareResult) == RemoteAccountType.TylkoKsef) ? 1 : 0;

			if (promo == 1) {

				String info = "Wykryto konto zdalne 'Tylko KSeF'";

				reportInfo(info, true, true);
			}

			database.writeTriple("QualaTra", "KontoTylkoKSeF", (promo == 0) ? "0" : "1");

			if (promo != 0 && awareResult.hasField("KsefKonfig")) {
				applyKsefConfig(awareResult);
			}

			return isTylkoKSeF && promo == 0;
		}

		/**
		 * Splits a group:name key and returns the group, the name and the value cast to String,
		 * with pcmParamMap able to redirect the name. For X:SprzedazKSeFTylkoFiskalna the result
		 * is PCM with the pcmparSprzedazKSeFTylkoFiskalna name. A key without a colon throws.
		 */
		private String[] parseParam(Struct.Field2 item) {

			String[] keyParts = item.getName().split(":");

			String valor = (String) item.getValue();

			String grupa = keyParts[0];
			String nombre = keyParts[1];

			String[] mapped = pcmParamMap.get(keyParts[1]);

			if (mapped != null) {

				grupa = mapped[0];
				nombre = mapped[1];
			}

			return new String[] {grupa, nombre, valor};

		}

		/**
		 * Writes every KsefKonfig field as a triple, through parseParam.
		 */
		private void applyKsefConfig(Struct confware) {

			Iterator<Struct.Field2> it = confware.getStruct("KsefKonfig").fields();

			while (it.hasNext()) {

				String[] param = parseParam(it.next());
				database.writeTriple(param[0], param[1], param[2]);
			}
		}

		/**
		 * Copies loyalty URLs from the server params. The host is rewritten, and pushed to an
		 * active extension's data store, only when it has changed. Errors are only logged.
		 */
		private void applyLoyaltyConfig(Struct resWare) {

			try {
				Struct configRes = resWare.getStruct("SCServerConfigParams");

				if (configRes.hasField("PcLoyaltyResourcesUrl")) {
					AppContext.services().getDatabase2().writeTriple(
							"PCLoyaltyService",
							ImportOption.resourcesUrl.toString(),
							configRes.getString("PcLoyaltyResourcesUrl"));
				}

				if (configRes.hasField("PclUrl")) {

					String servWAR = AppContext.services().getDatabase2().readKeyValue("PCLoyaltyService", LoyaltyKeys.comHostKey);
					String thisAdd = configRes.getString("PclUrl");

					if (!EntryMap.equalStrings(thisAdd, servWAR)) {
						AppContext.services().getDatabase2().writeTriple("PCLoyaltyService", LoyaltyKeys.comHostKey, thisAdd);

						if (TAppAndroPos.getInstance().hasActiveExtension()) {
							TAppAndroPos.getInstance();
							TAppAndroPos.getDataStore().updateUrl(thisAdd);
						}
					}
				}
			} catch (Exception e) {
				logger.logWithCause(Level.SEVERE, e.getMessage(), e);
			}
		}

		/**
		 * Applies serialization parameters only when the server checksum differs from the stored
		 * PcmSerialParamsMD5, where a missing value counts as empty. The new checksum is stored
		 * even when no parameter table came with it. Errors are only logged.
		 */
		private void applySerialInfo(Struct answerWare) {

			try {

				if (answerWare.hasField("SCServerConfigParams")) {

					Struct configRes = answerWare.getStruct("SCServerConfigParams");

					if (configRes.hasField("SerialInfo")) {

						Struct serialInfo = configRes.getStruct("SerialInfo");

						if (serialInfo.hasField("SerialInfoChecksum")) {

							String sMD5 = StringUtils.normalize(serialInfo.getString("SerialInfoChecksum"));

							PosDatabase dbParams = AppContext.services().getDatabase2();

							String pcmMD5 = dbParams.readKeyValue("-", "PcmSerialParamsMD5");
							if (pcmMD5 == null)
								pcmMD5 = "";

							if (!pcmMD5.equals(sMD5)) {

								logger.log(Level.INFO, "SerialInfoChecksum(MD5) != PcmSerialParamsMD5");

								if (serialInfo.hasField("SerialInfoParams")) {

									Table serialParams = serialInfo.getTable("SerialInfoParams");

									logger.log(Level.INFO, "Liczba parametrów serializacji do importu: " + serialParams.getCount());

									AppContext.services().getDeviceInfoStore().applyTable(serialParams);

									logger.log(Level.INFO, "Serializacja programu zakończona");

									TAppAndroPos.getInstance().getSerialization().setChanged(true);

								}
								else logger.log(Level.INFO, "SerialInfoParams = brak");

								dbParams.writeTriple("-", "PcmSerialParamsMD5", sMD5);
							}
						}
						else logger.log(Level.INFO, "SerialInfoChecksum = brak");
					}
					else logger.log(Level.INFO, "SerialInfo = brak");

				}
			}
			catch (Exception e) {

				logger.logWithCause(Level.SEVERE, e.getMessage(), e);
			}
		}

		/**
		 * Runs one cycle under the client lock: the reset check, connect and compatibility check,
		 * early exits for a "Tylko KSeF" account or a server-side TransmisjaStop, then synchronize
		 * and close. Connection problems are counted and may delay the worker; other errors are
		 * reported. The finally block clears the status flags and disconnects in every case.
		 */
		@Override
		protected void run() {

			synchronized (client) {

				try {

					resetImportIfNeeded();

					Struct dataInit;

					// Failures while connecting are treated as connection failures.
					try {

		                reportInfo("------------------------------", false, true);

						reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_connecting), false, true);

						dataInit = client.open();

						if (!checkCompatibility(dataInit)) {

							reportWarning("Brak zgodności wersji SCServera i mPOSa, checkCompatibility() == false. Zatrzymuję wymianę danych", true, false);
							// A failed check stops the whole exchange, not only this run.
							stopDataExchange(null,false);
							return;

						}
					} catch (Throwable e) {
						throw new ExchangeWrapperException(e);
					}

					if (dataInit != null) {

						if (dataInit.hasField("UdrInitCloudConnection") && applyCloudAccountFlags(dataInit.getStruct("UdrInitCloudConnection"))) {

							reportInfo("Komunikacja 'Tylko KSeF'. Wyłączenie wymiany danych.", true, true);
							return;
						}

						Struct params = dataInit.getStruct("SCServerConfigParams");

						if (params.hasField("TransmisjaStop") && params.getBoolean("TransmisjaStop")) {

							reportInfo("Wymiana wyłączona na serwerze.", true, true);
							return;
						}
					}

					// Reset here, once the connect and all checks have passed.
					failureCount = 0;

					if (connectionLost) {
						exchanger.status().setConnectionError(false);
					}

					reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_connectedWithSCServer), false, true);
					reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_synchronizationStarted), false, true);

					applyLoyaltyConfig(dataInit);
					applySerialInfo(dataInit);

					exchanger.status().setSynchronizing(true);
					exchanger.status().setConnected(true);

					synchronize(true);

					try {
						client.close();
					} catch (Throwable e) {
						throw new ExchangeWrapperException(e);
					}

					exchanger.status().setConnected(false);
					exchanger.status().setSynchronizing(false);

					reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_disconnectedWithSCServer), false, true);
					reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_synchronizationFinished), false, true);
				}

				catch (ExchangeWrapperException e) {

					logError(TAppAndroPos.getInstance().getString(R.string.dataExchange_connectionFailure), e, true, true);
					failureCount++;

					if (!connectionLost) {

						connectionLost = true;
						exchanger.status().setConnectionError(true);
					}

					// After more than ten failures in a row, wait up to two minutes unless cancelled.
					if (failureCount > 10) {

						long startTime = System.currentTimeMillis();
						while (System.currentTimeMillis() - startTime < 120000L) {

							if (cancelled)
								break;

							StringUtils.sleep(100);
						}
					}

				} catch (ExchangeException e) {

					String errorInfo;

					if (e.getCause() != null && e.getCause() instanceof ServerException) {

						errorInfo = TAppAndroPos.getInstance().getString(R.string.dataExchange_synchronizationError) + "\n" + TAppAndroPos.getInstance().getString(R.string.dataExchange_remoteServerError) + " \"" + e.getMessage() + "\"";

						logError(errorInfo, e, true, true);

					} else {

						errorInfo = TAppAndroPos.getInstance().getString(R.string.dataExchange_synchronizationError);

						logError(errorInfo, e, true, true);
					}

				} catch (Throwable by) {

					String descr = TAppAndroPos.getInstance().getString(R.string.dataExchange_synchronizationError) + "\n" + TAppAndroPos.getInstance().getString(R.string.dataExchange_throwableError);

					logError(descr, by, true, true);

				} finally {

					if (exchanger.status().isConnected()) {

						exchanger.status().setConnected(false);
						reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_disconnectedWithSCServer), false, true);
					}

					if (exchanger.status().isSynchronizing()) {

						exchanger.status().setSynchronizing(false);
						reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_synchronizationFinished), false, true);
					}

					client.disconnect();
				}
			}
		}

	}
}
