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

class DataExchangeImporter implements ActivityObserverHub {

    private class ServerInfo {
        private final Version serverVersion;
        private final UUID posDbUuid;      // identyfikator bazy sprzedaży na serwerze

        ServerInfo(Struct aServerInfo) throws Exception {
            // A server that sends no version is treated as version 0.0.0.0.
            serverVersion = aServerInfo.hasField("ServerVersion") ? Versions.parse(aServerInfo.getString("ServerVersion")) : Versions.of(0, 0, 0, 0);
            Struct config = aServerInfo.getStruct("SCServerConfigParams");
            String posDbUuidText = config.hasField("PosDbUUID") ? config.getString("PosDbUUID") : null;
            // A missing or empty PosDbUUID leaves the id null. Text that is not a valid UUID makes
            // UUID.fromString throw, which fails the whole constructor.
            posDbUuid = posDbUuidText == null || posDbUuidText.isEmpty() ? null : UUID.fromString(posDbUuidText);
        }
    }

    private class CodedValue {
        final int code;
        final String label;

        private CodedValue(int aCode, String aLabel) {
            this.code = aCode;
            this.label = aLabel;
        }
    }

    /**
     * Maps a server parameter name to its local category and key. Every entry is stored under the
     * PCM category.
     */
    private static final HashMap<String, String[]> pcmParamMap = new HashMap<String, String[]>() {{
        put("SprzedazKSeFTylkoFiskalna", new String[]{"PCM", SettingKey.pcmparSprzedazKSeFTylkoFiskalna.name()});
        put("SprzedazObslugaKSeFWTrybie", new String[]{"PCM", SettingKey.pcmparSprzedazObslugaKSeFWTrybie.name()});
        put("SprzedazWysylajFViKOFVDoKSeFOdDaty", new String[]{"PCM", SettingKey.pcmparSprzedazWysylajFViKOFVDoKSeFOdDaty.name()});
    }};

    private ImportJob task;
    private ImportBuffer buffer;
    private ServerInfo serverInfo;
    private volatile boolean cancelled = false;
    private volatile boolean paused = false;
    private int maxTimeDiffMinutes = -1;
    private boolean connectionLost = false;
    private int failureCount = 0;
    private boolean legacyMode = false;
    private boolean fakt33Enabled = false;
    private boolean fiscalMode = true;
    private CodedValue cachedVirtualRule = null;

    private final PrefStore settings;
    private final Importer exchanger;
    private final ServerConnection client;
    private final PosDatabase database;
    private final int batchSize;
    private final boolean allowOverwrite;
    private final ImportListener listener;
    private final AppLogger logger;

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
        // Only the exact value "1" turns this on. Any other non-empty value, or a missing key,
        // leaves it off.
        String m = AppContext.getContext().getDatabase().readKeyValue("PCM", SettingKey.pcmparFaktFiskTyp33.name());
        if (!StringUtils.isEmpty(m)) {
            fakt33Enabled = "1".equals(m);
        }

    }

    private void putLoyaltyPoints(Receipt aReceipt, MapStruct aRecord) throws DatabaseException {
        if (aReceipt.getDocumentType() == PosDatabase.DocumentType.dtReceipt) {
            // Loyalty points go only on receipts. If any item has a RAD discount source, the
            // points come from the receipt itself; otherwise they are read from the database.
            aRecord.putTable("LoyaltyPointsTable", hasRadSource(aReceipt) ? buildLoyaltyPointsPackage(aReceipt)
                    : database.buildLoyaltyPointsFromDb(aReceipt));
        }
    }

    private void importCurrencies(ImportBuffer aBuffer) throws ExchangeException {

        ArrayList<ImportRecord> vatRateDataList = new ArrayList<>();

        Cursor2 curRates = client.getCurrencies();
        try {
            while (curRates.next()) {
                StringUtils.tick(2);
                // Cancelling returns without handing anything to the buffer, so no partial list is
                // ever set. The same holds in the other import loops.
                if (cancelled) return;
                if (paused) waitWhilePaused();
                Struct curRate = curRates.current();

                MapStruct vatRateData = new MapStruct();

                vatRateData.putString("ExternalId", String.valueOf(curRate.getInteger("walid")));
                vatRateData.putBoolean("IsActive", curRate.getInteger("aktywny") == 1);
                vatRateData.putString("Name", curRate.getString("nazwa"));
                vatRateData.putString("Code", curRate.getString("kod"));
                vatRateData.putDecimal("Rate", curRate.getBigDecimal("kurs"));
                // Bit 0 of Znaczenie marks the default currency and bit 1 allows payouts.
                final int bits = curRate.getInteger("Znaczenie");
                vatRateData.putBoolean("IsDefault", NamedBitSet.isSet(bits, 0));
                vatRateData.putBoolean("IsPayoutAllowed", NamedBitSet.isSet(bits, 1));

                vatRateDataList.add(new SyncItem(ImportEntityType.CURRENCY, vatRateData, ImportAction.UPDATE));
            }

            aBuffer.setVatRates(vatRateDataList.iterator());

        } catch (UdrException e) {
            throw new ExchangeException(AppContext.getContext().getString(R.string.dataExchange_curConversionError), e);
        } finally {
            // The null check cannot hide a failed getCurrencies call, because that call runs
            // before the try block.
            if (curRates != null) {
                curRates.close();
            }
        }
    }

    private Struct withRuleExtId(Struct dbRow) {
        // RuleExtId is added only when RegulaId has a value. That case works on a mutable copy;
        // without a value, the row passed in is returned unchanged.
        if (dbRow.hasValue("RegulaId")) {
            MapStruct extIdRow = RecordUtils.toMutableStruct(dbRow);
            extIdRow.putString("RuleExtId", dbRow.getInteger("RegulaId").toString());
            return extIdRow;
        }

        return dbRow;
    }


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

                // indexOf gives -1 for a missing marker, so adding 1 turns every position into a
                // 1-based index where 0 means absent. For example, with mask "0011223333" the
                // prefix position is 3 and the date position is 7. The IsExpireDate,
                // IsControlDigit and IsAutoRecognize flags depend on that 0.
                int ppos = mask.indexOf('1') + 1; // pozycja prefiksu numeru karty w masce
                int dpos = mask.indexOf('3') + 1; // pozycja daty waznosci w masce
                int cciPos = mask.indexOf('2') + 1; // pozycja kodu klienta
                int didPos = mask.indexOf('4') + 1; // pozycja identyfikatora rabatu
                int ssdPos = mask.indexOf('5') + 1; // pozycja cyfry kontrolnej

                MapStruct cardFormatData = new MapStruct();

                cardFormatData.putString("ExternalId", format.getString("CardFormatExtId"));
                cardFormatData.putBoolean("IsActive", true);
                cardFormatData.putString("Name", format.getString("Name"));
                // The whole code length is the mask length, so each mask character stands for one
                // character of the card number.
                cardFormatData.putInteger("CodeLength", mask.length());
                cardFormatData.putInteger("PrefixLength", prefix.length());
                cardFormatData.putInteger("PrefixPosition", ppos);
                cardFormatData.putString("Prefix", prefix);
                cardFormatData.putBoolean("IsExpireDate", dpos > 0);
                cardFormatData.putInteger("YearLength", expDate.length());
                cardFormatData.putInteger("DatePosition", dpos);
                cardFormatData.putInteger("CustomerCodeLength", customerCode.length());
                cardFormatData.putInteger("CustomerCodePosition", cciPos);
                cardFormatData.putInteger("DiscountIdPosition", didPos);
                // A date field four characters long is taken to include the month. Any other
                // length is treated as year only.
                cardFormatData.putBoolean("IsMonth", expDate.length() == 4);
                cardFormatData.putBoolean("IsControlDigit", ssdPos > 0);
                cardFormatData.putBoolean("IsAutoRecognize", ppos != 0);

                cardFormatDataList.add(new SyncItem(ImportEntityType.CUSTOMER_CARD_FORMAT, cardFormatData, ImportAction.UPDATE));
            }
            aBuffer.setIngredients(cardFormatDataList.iterator());
        } catch (UdrException e) {
            throw new ExchangeException(AppContext.getContext().getString(R.string.dataExchange_curConversionError), e);
        }
    }

    private boolean hasRadSource(Receipt aReceipt) {
        // A single item with a RAD discount source is enough. The loop returns true at the first
        // one it finds.
        for (ReceiptItem item : aReceipt.getAllItems()) {
            if (item.getDiscountSource() == ReceiptItem.DiscountSource.dsFromRAD) {
                return true;
            }
        }

        return false;
    }

    private void importCustomers(ImportBuffer aBuffer) throws ExchangeException {
        CalendarDate lastImport = aBuffer.getSettings().getTime(SyncTimes.SyncTimeKey.t03_CustomersImport);
        // Only customers changed since the stored import time are requested. The reader is handed
        // to the buffer to be read later, not consumed here.
        aBuffer.setCustomerReader(client.getCustomers(lastImport, true));
    }


    private void resetImportIfNeeded() {

        final String DB_TYPE_CATEGORY = "SQLite";
        final String DB_TYPE_KEY = "DatabaseType";
        final String DB_TYPE_DATAEXCHANGE_AGAIN = "DataExchangeImportAgain";
        final String CURRENT_DB_TYPE = database.readKeyValue(DB_TYPE_CATEGORY, DB_TYPE_KEY);

        // The marker value is matched ignoring case. The enabled sync times are reset first, and
        // only then is the marker cleared. This makes the full re-import happen once, not on every
        // run.
        if (DB_TYPE_DATAEXCHANGE_AGAIN.equalsIgnoreCase(CURRENT_DB_TYPE)) {
            configStore.syncEnabledTimes();
            database.writeTriple(DB_TYPE_CATEGORY, DB_TYPE_KEY, "");
        }

    }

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

                // The server numbers levels from zero and the local level numbers start at one.
                // For example, server level 0 becomes LevelNumber 1.
                dlData.putInteger("LevelNumber", dl.getInteger("LevelNumber") + 1);
                dlData.putBoolean("IsActive", true);
                dlData.putString("Name", "");
                dlData.putDecimal("DiscountRate", Amounts.fromDecimal(dl.getBigDecimal("DiscountValue")).toDecimal());

                dlDataList.add(new SyncItem(ImportEntityType.DISCOUNT_LEVEL, dlData, ImportAction.UPDATE));
            }

            aBuffer.setStocks(dlDataList.iterator());
        } catch (UdrException e) {
            throw new ExchangeException(AppContext.getContext().getString(R.string.dataExchange_dlConversionError), e);
        } finally {
            dlReader.close();
        }
    }

    private void warnIfTimeDiffers(CalendarDate aLocalTime, CalendarDate aServerTime) {
        if (maxTimeDiffMinutes != -1) {
            // The difference is whole minutes, truncated. A gap of 119 seconds counts as 1 minute,
            // so the warning fires only once the truncated value passes the limit. A limit of -1
            // turns the check off.
            long diff = Math.abs(aLocalTime.toDate().getTime() - aServerTime.toDate().getTime()) / 60000;
            if (diff > maxTimeDiffMinutes) {
                String s = String.format(AppContext.getActivity().getResources().getString(R.string.dataExchange_timeDifferenceWarning),
                        String.valueOf(maxTimeDiffMinutes),
                        aServerTime.format2("HH:mm:ss"),
                        aLocalTime.format2("HH:mm:ss"));

                reportWarning(s, true, true);
            }
        }
    }

    private void importDiscountRules(ImportBuffer aBuffer) throws ExchangeException {
        // In PCMarket mode without a loyalty service there are no rules to import. The method
        // returns before reading or writing the import time.
        if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket && !TAppAndroPos.getInstance().hasAnyLoyaltyService()) {
            return;
        }

        CalendarDate lastImport = configStore.getTime(SyncTimes.SyncTimeKey.t07_DiscountRulesImport);
        boolean skipRegulasFromShop = AppContext.getContext().getSettings().readBoolean("PCLoyaltyService", "ImportRuleSkipShop", false);
        String[] incompletedRuleNames = null;
        if (TAppAndroPos.getInstance().hasAnyLoyaltyService()) {
            // A failure to fetch incomplete rule names is only logged. The import goes on with a
            // null list.
            try {
                incompletedRuleNames = getIncompletedRuleNames();
            } catch (Exception e) {
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            }
        }

        ArrayList<ImportRecord> rdDataList = new ArrayList<>();
        Cursor2 drDataReader = createImportQuery(lastImport, incompletedRuleNames, false, skipRegulasFromShop, false);
        CalendarDate finalLastImportTime = lastImport;
        try {
            CalendarDate lastImportedTransactionTime = collectDiscountRules(drDataReader, rdDataList, ImportAction.UPDATE);

            drDataReader.close();
            // Move the saved import time forward only. A rule batch whose newest transaction is
            // older than the stored time never moves the checkpoint back.
            if (lastImportedTransactionTime.compareTo(lastImport) > 0) {
                finalLastImportTime = lastImportedTransactionTime;
            }

            // The second query asks for the shop's rules with an empty id list and tags each row
            // DELETE_ONE_ITEM. It is compared against the time already advanced by the first pass,
            // so the later of the two passes wins.
            if (!skipRegulasFromShop) {
                String[] idsFromShop = new String[0];
                drDataReader = createImportQuery(lastImport, idsFromShop, false, false, true);
                lastImportedTransactionTime = collectDiscountRules(drDataReader, rdDataList, ImportAction.DELETE_ONE_ITEM);
                drDataReader.close();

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

}
