package app.dataexchange2;

import android.app.Application;
import datasync.ActivityObserverHub;
import datasync.Importer;
import datasync.ExchangeException;
import datasync.ServerConnection;
import datasync.SyncTimes;
import app.receipt.FiscalReport;
import app.version.Version;
import app.version.Versions;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.document.DocumentListReader;
import app.ui.AppContext;
import app.catalog.CustomerList;
import app.catalog.FractionRecord;
import app.catalog.MaterialList;
import app.catalog.Operator;
import catalog.VatRate;
import app.catalog.VatRateList;
import drs.SyncLock;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

// This file shows part of the class DataExchangeImporter. This part holds the steps that read
// data from the server, export daily and receipt reports, and update document headers.
// Members used here and declared in other parts:
//   private void importCurrencies(ImportBuffer buffer) throws ExchangeException
//   private void importCardFormats(ImportBuffer buffer) throws ExchangeException
//   private void importCustomers(ImportBuffer buffer) throws ExchangeException
//   private void importDiscountLevels(ImportBuffer buffer) throws ExchangeException
//   private void importDiscountRules(ImportBuffer buffer) throws ExchangeException
//   private void applyNumberFormats(ImportBuffer buffer) throws ExchangeException
//   private void readRecipes(ImportBuffer buffer) throws ExchangeException
//   private CalendarDate sendReceipt(int documentId) throws Exception
//   private int updateKsefHeaders(int documentId, DocumentListReader.DocumentRecord document, int updatedCount)
//   private List<Integer> findReceiptIdsByDate(CalendarDate date) throws DatabaseException
//   private void importKsefConfig() throws ExchangeException
//   private void exportOperatorProfiles(ImportBuffer buffer) throws ExchangeException
//   private void exportOperators(ImportBuffer buffer) throws ExchangeException
//   private void exportPaymentForms(ImportBuffer buffer) throws ExchangeException
//   private void importPhrases(ImportBuffer buffer) throws ExchangeException
//   private void importProductGroups(ImportBuffer buffer) throws ExchangeException
//   private static DocumentQuery buildReceiptFilter(int lastDocExtId, CalendarDate from, ArrayList<Integer> typeCodes, int terminalNumber)
//   private void importCompany(ImportBuffer buffer) throws ExchangeException
//   private ArrayList<Integer> findDocumentIds(int nextDailyReportId, PosDatabase.DocumentType[] types, CalendarDate from)
//   private void importUnits(ImportBuffer buffer) throws ExchangeException
//   private void importVatRates(ImportBuffer buffer) throws ExchangeException
//   private boolean isFirstSyncPending()
//   private DocumentListReader parseDocumentsResponse(DocumentQuery query) throws Exception
//   private ArrayList<Integer> reorderFormulaIds(ArrayList<Integer> ids) throws DatabaseException
//   private void importBarcodeFormats(ImportBuffer buffer) throws ExchangeException
//   private void importCodeDefinitions(ImportBuffer buffer) throws ExchangeException
//   private void importConfig() throws ExchangeException
//   private void importCountries(ImportBuffer buffer) throws ExchangeException
//   public void importStores(ImportBuffer buffer) throws ExchangeException
//   void reportInfo(String message, boolean visible, boolean logged)
//   void reportWarning(String message, boolean visible, boolean logged)
//   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
class DataExchangeImporter  implements ActivityObserverHub {

    private ImportBuffer callback;
    private final Importer exchanger;
    private final ServerConnection client;
    private final PosDatabase database;
    private final int batchSize;
    private final boolean allowOverwrite;
    private final AppLogger logger;
    private final SyncTimes configStore;
    // Wersja serwera oraz identyfikator bazy danych kasy
    private ServerInfo serverInfo;
    private boolean fiscalMode;

    private volatile boolean cancelled;

    private class ServerInfo {
        private final Version serverVersion;
        private final UUID posDbUuid;

        ServerInfo(Struct serverConfigParams) throws Exception {
            if (serverConfigParams.hasField("ServerVersion")) {
                serverVersion = Versions.parse(serverConfigParams.getString("ServerVersion"));
            } else {
                serverVersion = Versions.of(0, 0, 0, 0);
            }

            Struct paramsStruct = serverConfigParams.getStruct("SCServerConfigParams");
            if (paramsStruct.hasField("PosDbUUID")) {
                String uuidText = paramsStruct.getString("PosDbUUID");
                if (uuidText == null || uuidText.isEmpty()) {
                    posDbUuid = null;
                } else {
                    posDbUuid = UUID.fromString(uuidText);
                }
            } else {
                posDbUuid = null;
            }
        }
    }

    private void updateDocumentHeaders() {
        try {
            Application appContext = TAppAndroPos.getInstance();
            int terminalNumber = TAppAndroPos.getInstance().getTerminal().getNumber();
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
                // With no stored document id and the document import time still at the 1970-01-01
                // 01:00 start value, the scan starts from the product import time instead. That
                // time is also saved as the document import time, so this branch runs only once.
                if (lastDocExtId == 0 && lastImportDate.toCalendar().compareTo(epoch.toCalendar()) == 0) {
                    lastImportDate = configStore.getTime(SyncTimes.SyncTimeKey.t01_Products);
                    configStore.writeTime(SyncTimes.SyncTimeKey.t14_DocImport, lastImportDate);
                }
            } catch (DateException e) {
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            }
            CalendarDate initialImportDate = lastImportDate.duplicate();
            CalendarDate queryFrom = lastImportDate.duplicate();
            // Once a real import time exists, the query starts one unit after it, so the last
            // document already seen is not fetched again. The stored document id is reset to 0
            // here, so the filter works by date rather than by id.
            if (lastImportDate.toDate().getTime() > 0L) {
                queryFrom.advance(1);
                lastDocExtId = 0;
            }
            int updatedCount = 0;
            try {
                ArrayList<Integer> typeCodes = new ArrayList<>();
                // Only documents with type code 36 are requested from the server.
                typeCodes.add(Integer.valueOf(36));
                DocumentListReader reader = parseDocumentsResponse(
                    buildReceiptFilter(lastDocExtId, queryFrom, typeCodes, terminalNumber)
                );
                List<DocumentListReader.DocumentRecord> documents = new ArrayList<>();
                documents.addAll(reader.getDocuments());
                // Sorting puts the documents in their natural order before matching. The first
                // server document with no local invoice-from-receipt then ends the loop.
                Collections.sort(documents);
                for (DocumentListReader.DocumentRecord document: documents) {
                    int documentId = TAppAndroPos.getInstance().getDatabase().findDocumentIdByNumber(
                        document.number,
                        PosDatabase.DocumentType.dtInvoiceFromReceipt,
                        true,
                        true
                    );
                    // The loop stops at the first document with no local match, not just skips it.
                    // The saved import time therefore never moves past a document that has not
                    // been applied yet.
                    if (documentId <= 0) {
                        break;
                    }
                    updatedCount = updateKsefHeaders(documentId, document, updatedCount);
                    // The import time only moves forward, so an out-of-order timestamp cannot roll
                    // it back.
                    if (document.timestamp.toDate().getTime() > lastImportDate.toDate().getTime()) {
                        lastImportDate = document.timestamp;
                    }
                }
            } catch (Exception e) {
                logger.logWithCause(
                    Level.SEVERE,
                    appContext.getString(R.string.dataExchange_progressDocUpdateHeadersError),
                    e
                );
            } finally {
                // This runs in the finally block, so the progress made so far is saved even when a
                // later document fails. Nothing is written when no document had a newer timestamp
                // than the starting point.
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
            // Every throwable, checked exceptions included, leaves the method without being
            // wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Checks that the daily report's operator and every VAT rate it uses have an external id, then
     * sends the report. Returns the report date so the caller can move the daily-report export
     * time forward. Any failed check is shown to the user and logged, then thrown, so an
     * incomplete report is never sent.
     */
    private CalendarDate exportDailyReport(
        int reportId,
        CustomerList operators,
        VatRateList allVatRates
    ) throws Exception {
        FiscalReport fiscalReport = database.loadPaymentTerm(reportId, 0);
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

        // An operator that exists but has a null or empty external id is rejected the same way as
        // an operator that is not found at all.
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
            // Negative rate values are passed through as they are. Non-negative rates are
            // multiplied by 100 before the lookup, for example 23 becomes 2300.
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

        // Invoice VAT entries go through the same checks as receipt entries. Both sections must
        // map to known rates that have external ids.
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
            Table invoiceVatTable = reportData.getTable("VatInfoInvoices");
            Table reportVatTable = reportData.getTable("VatInfo");

            // The report's VAT rows are keyed by VatExtId. Each invoice row is then added into the
            // row with the same id, and Brutto and VatValue are summed. For example, Brutto 100.00
            // from receipts plus 20.00 from invoices gives 120.00.
            HashMap<String, MapStruct> vatMap = new HashMap<>();
            for (int vatIndex = 0; vatIndex < reportVatTable.getCount(); ++vatIndex) {
                Struct rawVat = (Struct) reportVatTable.getRow(vatIndex);
                MapStruct mutableVat = RecordUtils.toMutableStruct(rawVat);
                vatMap.put(mutableVat.getString("VatExtId"), mutableVat);
            }

            for (int vatIndex = 0; vatIndex < invoiceVatTable.getCount(); ++vatIndex) {
                Struct invoiceVat = (Struct) invoiceVatTable.getRow(vatIndex);
                // Each invoice VAT id must also appear in VatInfo. If it does not, mappedVat is
                // null and the next line throws.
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

            // The merged table is built from HashMap values, so its row order does not follow the
            // original VatInfo order.
            Table mergedVatTable = RecordUtils.tableFromCollection(vatMap.values());
            MapStruct mutableReport = RecordUtils.toMutableStruct(reportData);
            mutableReport.putTable("VatInfo", mergedVatTable);
            mutableReport.remove("VatInfoInvoices");
        }

        //
        // Wysłanie do serwera
        //
        Struct serverResponse = client.sendDailyReport(reportData);

        // A returned ExtDokId is stored as the report's label. When the server returns no id or an
        // empty one, the label is left unchanged.
        if (
            serverResponse.hasField("ExtDokId")
            && !serverResponse.getString("ExtDokId").isEmpty()
        ) {
            database.setLabel(fiscalReport.getFiscalReportId(), serverResponse.getString("ExtDokId"));
        }

        return fiscalReport.getReportDate();
    }

    /**
     * Sends local DRS fractions to the server and applies its reply. The reply can hold links from
     * local ids to server ids, and fractions read from the server. All of this runs under the
     * shared SyncLock monitor, so it never overlaps with other DRS syncs that use that lock.
     */
    static void syncDrsFractions(
        ServerConnection connection,
        PosDatabase db
    ) throws ExchangeException {

        SyncLock drsLock = SyncLock.getInstance();

        synchronized (drsLock.getMonitor()) {
            try {
                MaterialList localFractions = db.listPaymentPlans(true, false);
                Struct outgoingFractions = localFractions.combineGeometries();

                Struct serverResponse = connection.syncFractions(outgoingFractions);

                // Każdy rekord WyslaneId wiąże lokalny ID frakcji z serwerowym (PcmFrakId).
                if (serverResponse.hasField("WyslaneId")) {
                    Table updateTable = serverResponse.getTable("WyslaneId");

                    for (int row = 0; row < updateTable.getCount(); ++row) {
                        Struct update = (Struct) updateTable.getRow(row);
                        Integer localFracId  = update.getInteger("PosFrakId");
                        Integer serverFracId = update.getInteger("PcmFrakId");

                        // A link is applied only to a local fraction that was part of the list
                        // just sent. Rows for unknown local ids are skipped.
                        if (
                            localFractions.findById(localFracId) != null
                        ) {
                            db.unlinkRows(localFracId, serverFracId);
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
                            && db.loadStore(StringUtils.toInt(serverRecord.getExternalId(), -1)) == null
                        ) {
                            db.countByCategory(serverRecord, false);
                        }

                        // Frakcja znana lokalnie tylko po kodzie - przypisujemy jej serwerowy ID
                        if (primaryRecord == null && aliasRecord != null) {
                            // A fraction known only by its code gets the server id. A missing or
                            // non-numeric id becomes 0 and is skipped.
                            int fractionId = StringUtils.toInt(serverRecord.getExternalId(), 0);
                            if (fractionId > 0) {
                                db.unlinkRows(aliasRecord.getId(), fractionId);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas synchronizacji frakcji DRS", e);
                // Every failure is logged with its cause, then reported as one generic
                // ExchangeException without the cause attached.
                throw new ExchangeException("Błąd podczas synchronizacji frakcji DRS");
            }
        }
    }

    /**
     * Eksportuje fiskalne raporty dobowe, o ile eksport jest włączony
     * i kasa nie pracuje w trybie PCMarket.
     */
    private final void exportFiscalDailyReports() {
        // The PCMarket connection mode counts as wholesale here, and fiscal export is skipped in
        // that mode.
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
     * Asks the server for images using the last image import time as ImportTime, and stores the
     * reply in the buffer. Despite the method's name, it does not write any time itself.
     */
    private void writeImportTime(ImportBuffer dest) throws ExchangeException {
        CalendarDate timestamp = dest.getSyncTimes().getTime(
            SyncTimes.SyncTimeKey.t10_ImagesImport
        );
        // Wysłanie do serwera
        MapStruct importRecord = new MapStruct();
        importRecord.putDate("ImportTime", timestamp.toDate());
        Struct importCallResult = client.fetchImages(importRecord);
        dest.setImages(importCallResult);
    }

    /**
     * Fiscal daily reports are exported before receipts. Receipt export then sends the non-fiscal
     * daily reports together with their receipts.
     */
    private void exportData() throws Exception {
        // Eksport fiskalnych raportów dobowych
        exportFiscalDailyReports();
        // Eksport paragonów
        exportReceipts();
    }

    private void readFromServer() {
        // A new buffer is made for each read. The import steps below fill it, and
        // exchanger.process applies it at the end.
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
            importCompany(callback);
            // Each step checks for cancellation afterwards. A cancelled read returns before
            // exchanger.process, so nothing collected so far is applied.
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

            // A failed fraction sync only produces warnings. The read goes on, because a server
            // without DRS fraction support must not block the rest of the import.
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
            // No cancellation check follows the recipes step. Once recipes are read, the buffer is
            // always processed.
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
     * Sends documents report by report, always in the same order: the report's documents first,
     * then the report itself. The last entry of dateReportIds stands for documents that have no
     * daily report yet, so only documents are sent for it.
     */
    private void exportReceipts() throws Exception {
        // Dobieramy paragony z wybranego przedziału i wysyłamy do serwera
        reportInfo(
            AppContext.getContext().getString(R.string.dataExchange_progressReceiptExportStart),
            true /* update GUI */,
            true /* add to log file */
        );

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

        // The result of isFirstSyncPending is stored in fiscalMode before any document is sent.
        fiscalMode = isFirstSyncPending();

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

            // The id of the next report marks where the current report's documents end. For the
            // last entry, -1 means no upper bound.
            Integer nextDailyReportId =
                reportNumber < dateReportIds.size() - 1
                ? dateReportIds.get(reportNumber + 1)
                : -1;

            // Documents are selected from the last committed export date, so documents sent by
            // earlier iterations of this loop are not picked again.
            ArrayList<Integer> docsOfReport = findDocumentIds(
                nextDailyReportId,
                types,
                lastCommittedExportDate
            );

            // Wykrywamy paragony pominięte z powodu przestawienia zegara do tyłu
            ArrayList<Integer> othersDocs = database.findSkippedDocuments(
                lastReceiptExportDate,
                types
            );

            if (!othersDocs.isEmpty()) {
                String message = "Wykryto pominięte paragony. Prawdopodobnie z " +
                    "powodu przestawienia zegara. Ilość: " + othersDocs.size();
                logger.log(Level.WARNING, message);
                // Skipped documents are added to the current report's batch, then sorted together
                // with it by id.
                docsOfReport.addAll(othersDocs);
            }

            Collections.sort(docsOfReport);

            // After the id sort, formula documents are reordered before sending.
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

                    CalendarDate maxReceiptDate = sendReceipt(receiptId);

                    if (maxReceiptDate != null) {
                        ++reportCount;
                        ++receiptsInReport;

                        // A skipped document may carry an older date than the date reached so far.
                        // Taking its date anyway means the export time can move backward, so later
                        // queries can cover that range again.
                        if (othersDocs.contains(receiptId)) {
                            lastCommittedExportDate = maxReceiptDate;
                        }

                        if (maxReceiptDate.compareTo(lastCommittedExportDate) > 0) {
                            lastCommittedExportDate = maxReceiptDate;
                        }
                    }
                }
            } finally {
                // This runs in the finally block, so the receipt export time keeps whatever
                // progress was made even when a send fails or the run is cancelled. It is written
                // only when it changed.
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

                    // The last entry has no report id, so it uses the message for current
                    // documents, which takes only the count.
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

            // A daily report is sent only after all of its documents were sent without an
            // exception. The last entry never sends one.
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

                // The daily-report export time only moves forward. It is written right after each
                // report, so a later failure does not cause that report to be sent again.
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
}
