package app.dataexchange2;

import android.util.SparseArray;

import app.catalog.DiscountDefined;
import app.catalog.EntityList;
import app.catalog.Operator;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.QueryFilter;
import app.db.result.ArrayTable;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.document.DocumentListReader;
import app.document.DocumentQuery;
import app.document.DocumentRequest;
import app.events.RefreshRequest;
import fiscal3.FiscalChecks;
import app.money.Amount;
import app.receipt.PaymentPlan;
import app.receipt.Receipt;
import app.receipt.ReceiptHeader;
import normetor.ReturnReasons;
import app.report.PrefStore;
import app.ui.AppContext;
import fiscal.text.StringUtils;
import app.version.Version;
import app.version.Versions;

import datasync.ActivityObserverHub;
import datasync.ExchangeException;
import datasync.ImportRecord;
import datasync.Importer;
import datasync.ServerConnection;
import datasync.SyncItem;
import datasync.SyncTimes;

import io.printer.connection.AppLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

class DataExchangeImporter implements ActivityObserverHub {
    private final static String SETTING_FIRST_SYNC_FINISHED = "FirstSyncAfterInitRemoteDbFinished";

    private final PosDatabase database;
    private final SyncTimes configStore;
    private final Importer exchanger;
    private final int batchSize;
    private final boolean allowOverwrite;
    private final AppLogger logger;
    private final PrefStore settings;
    private final ServerConnection client;

    private volatile  boolean cancelled, paused;
    private boolean fiscalMode;
    private boolean legacyMode;

    private ServerInfo serverInfo;

    private int failureCount;


    /**
     * The flag is stored as "0" until the first sync finishes. A missing value is created as "0"
     * and treated as pending. A read failure also counts as pending, so a sync after init is never
     * skipped because of a storage error.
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

    private boolean canExportDocument(Receipt doc) {
        try {
            return StringUtils.isExportable(TAppAndroPos.getInstance().getDatabase2(), doc);
        } catch (Throwable failure) {
            logError(failure.getMessage(), failure, true, true);
            return false;
        }
    }

    /**
     * The input is uppercased first, so each accented letter only needs its uppercase form
     * checked. Any other character is copied through unchanged. The result is always upper case.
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
     * Blocks the worker thread and polls every 100 ms until it is resumed or cancelled. The busy
     * flag is set for the whole wait and cleared afterwards.
     */
    private void waitWhilePaused() {
        exchanger.setBusy(true);
        while (paused && !cancelled) {
            StringUtils.sleep(100);
        }
        exchanger.setBusy(false);
    }

    /**
     * A formula document is sent only with the identity of its base document. The base is the
     * first relation name, parsed as a receipt id. If the relation is missing, the id is not
     * positive, or the base document cannot be read, a severe entry is reported and the export is
     * aborted with an exception.
     */
    private MapStruct addConnectedWzInfo(Receipt doc, MapStruct payload) throws ExchangeException {
        final List<String> ids = database.getRelationNames(doc.getReceiptId(), PosDatabase.DocumentRelationType.rtr04_formulaToReceipt);
        if (ids == null || ids.isEmpty()) {
            String msg = String.format("Nie można wysłać dokumentu receptury ReceiptId=%d. Brak powiązanego dokumentu bazowego.", doc.getReceiptId());
            reportSevere(msg, true, true);
            throw new ExchangeException(msg);
        } else {
            int receiptId = StringUtils.toInt(ids.get(0), 0);
            if (receiptId <= 0) {
                String msg = String.format("Nie można wysłać dokumentu receptury ReceiptId=%d. Niepoprawne ReceiptId dokumentu bazowego.", doc.getReceiptId());
                reportSevere(msg, true, true);
                throw new ExchangeException(msg);
            } else {
                Receipt connectedDoc = database.getDocumentAt(receiptId, doc.getPosId());
                if (connectedDoc == null) {
                    String msg = String.format("Nie można wysłać dokumentu receptury ReceiptId=%d. Nie odczytano dokumentu bazowego ReceiptId=%d.", doc.getReceiptId(), receiptId);
                    reportSevere(msg, true, true);
                    throw new ExchangeException(msg);
                } else {
                    payload.putInteger("posIdConnectedWz", connectedDoc.getPosId());
                    payload.putInteger("idConnectedWz", connectedDoc.getReceiptId());
                    payload.putString("docNrConnectedWz", connectedDoc.getDocNumber());
                    // The external id is sent only when the base document has already been
                    // exported, which means it is positive.
                    if (connectedDoc.getExtId() > 0) {
                        payload.putString("externalIdConnectedWz", String.valueOf(connectedDoc.getExtId()));
                    }

                    return payload;
                }
            }
        }
    }

    /**
     * Turns the rule rows into import records and returns the newest change time seen. The result
     * starts from the stored import time, so it never moves backwards. Rows with an unhandled type
     * produce no record and do not move the time.
     */
    private CalendarDate collectDiscountRules(Cursor2 cur, ArrayList<ImportRecord> records, ImportRecord.ImportAction action) throws UdrException {
        CalendarDate latestChange = configStore.getTime(SyncTimes.SyncTimeKey.t07_DiscountRulesImport);
        while (cur.next()) {
            // A short sleep per row, and the checks that follow, let cancel and pause take effect
            // between rows. A cancel leaves the loop with the time reached so far.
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

            // Type 4000 becomes a local predefined discount, except in PCMarket mode. In that mode
            // the payload stays null and the row is skipped. Int1 and Int2 values other than 1 or
            // 2 leave the type or purpose unset.
            if (ruleType == 4000) {
                if (TAppAndroPos.getInstance().getConnectionMode() != TAppAndroPos.ConnectionMode.PCMarket) {
                    DiscountDefined discountDefined = new DiscountDefined();
                    payload = discountDefined;
                    discountDefined.setName(row.getString("Nazwa"));
                    discountDefined.setExternalId(Integer.toString(row.getInteger("RegulaId")));
                    discountDefined.setDefaultValue(Amount.fromDecimal(row.getDecimal("Number1")));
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
            } else if (FiscalChecks.isDiscountRule(ruleType) || ruleType == 1500 || ruleType == 1501) {
                payload = row;
                // Inactive rows of these types become single-item deletes instead of using the
                // action passed in.
                if (row.getInteger("Aktywny") == 0) {
                    softDelete = true;
                }
            }

            if (payload != null) {
                CalendarDate recordChange = DateUtils.toCalendarDate(row.getDateTime("Zmiana"));
                if (recordChange.compareTo(latestChange) > 0) {
                    latestChange = recordChange;
                }

                ImportRecord.ImportAction importAction = action;
                if (softDelete) {
                    importAction = ImportRecord.ImportAction.DELETE_ONE_ITEM;
                }

                // Only raw rows that are being deleted are rewritten with the rule's external id.
                // DiscountDefined payloads are passed on unchanged.
                if (payload instanceof Struct && importAction == ImportRecord.ImportAction.DELETE_ONE_ITEM) {
                    payload = withRuleExtId((Struct) payload);
                }

                records.add(new SyncItem(ImportRecord.ImportEntityType.DISCOUNT_DEFINED, payload, importAction));
            }
        }

        return latestChange;
    }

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
     * A null extIds array sends an empty ExtId table, never a missing field. Any failure while
     * building the request is rethrown as an ExchangeException before the server is called.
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

    private ArrayList<Integer> reorderFormulaIds(ArrayList<Integer> ids) throws DatabaseException {
        // An empty list is returned as it is, so the receipt-id filter is never built from an
        // empty array.
        if (ids.isEmpty()) {
            return ids;
        } else {
            int[] idArray = ids.stream().mapToInt(Integer::intValue).toArray();
            EntityList formulas = database.queryReceiptHeaders(
                    QueryFilter.forReceiptIds(idArray),
                    QueryFilter.forDocTypes(new PosDatabase.DocumentType[]{PosDatabase.DocumentType.dtFormula})
            );
            // When none of the ids is a formula, the caller's list is returned unchanged, in its
            // original order.
            if (formulas == null || formulas.size() == 0) {
                return ids;
            }

            // The map keeps the order in which formulas are returned by the query. That order
            // decides the order in which they are reinserted.
            LinkedHashMap orderMap = new LinkedHashMap<>();
            Iterator itr = formulas.getItems().iterator();

            while(itr.hasNext()) {
                ReceiptHeader formula = (ReceiptHeader)itr.next();
                List<String> relations = database.getRelationNames(formula.getReceiptId(), PosDatabase.DocumentRelationType.rtr04_formulaToReceipt);
                // Zero means there is no usable base document. Zero is never in the id list, so
                // the formula is appended.
                int bazDocId = 0;
                if (relations != null && !relations.isEmpty()) {
                    bazDocId = StringUtils.toInt(relations.get(0), 0);
                }

                orderMap.put(formula.getReceiptId(), bazDocId);
            }

            ArrayList<Integer> orderedFormulaIds = new ArrayList<>(ids);
            // All formulas are removed first so that a formula never counts as its own anchor when
            // indexOf runs below.
            orderedFormulaIds.removeAll(orderMap.keySet());
            itr = orderMap.entrySet().iterator();

            while(itr.hasNext()) {
                Map.Entry<Integer, Integer> entry = (Map.Entry)itr.next();
                int formId = entry.getKey();
                int baseDocId = entry.getValue();
                // A base that is itself a formula is found here only if it was already reinserted
                // earlier in the loop.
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
     * Nothing is sent when buildDocumentPayload returns null. Loyalty points and formula relations
     * are added before the type switch, so every send path carries them.
     */
    private void exportDocument(Receipt doc) throws ExchangeException, DatabaseException, UdrException {
        MapStruct payload = buildDocumentPayload(doc);
        if (payload != null) {
            Struct response = null;
            putLoyaltyPoints(doc, payload);
            addFormulaRelations(doc, payload);
            switch (doc.getType()) {
                case dtReceiptExternalRelease:
                    response = client.sendReceipt(payload);
                    break;
                case dtReturnToReceipt:
                case dtInvoiceCorrection:
                    response = buildReturnDocument(doc);
                    break;
                case dtInvoiceFromReceipt:
                    // Customer and tax payer are swapped only for invoices created from a receipt,
                    // before sending.
                    swapCustomerAndTaxPayer(payload);
                    response = client.sendInvoiceFromReceipt(payload);
                    break;
                case dtInvoice:
                    // In PCMarket or legacy mode an invoice is sent in two steps. First a header
                    // is requested to obtain ExtDokId. Then the paid invoice is built with that id
                    // and sent.
                    if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket || legacyMode) {
                        Struct invoiceDoc = buildInvoiceDoc(doc, payload, false, null);
                        Struct extId = null;
                        if (invoiceDoc != null) {
                            extId = client.getHeader(invoiceDoc);
                            invoiceDoc = buildInvoiceDoc(doc, payload, true, extId.getString("ExtDokId"));
                            if (invoiceDoc != null) {
                                response = client.sendPaidInvoice(invoiceDoc);
                                PaymentPlan pp = doc.getDocumentStatus();
                                // A cash-in document follows unless the payment is an unpaid money
                                // transfer. With no payment plan, a cash-in is always sent.
                                if (pp == null || pp.getPaymentType() != PosDatabase.PaymentType.pt05_Moneytransfer
                                        || pp.getPaymentType() == PosDatabase.PaymentType.pt05_Moneytransfer && pp.isPaid()) {
                                    TAppAndroPos.DocInfo docInfo = TAppAndroPos.getInstance().describeDocument(PosDatabase.DocumentType.dtCashIn, 0);
                                    Struct cashIn = this.buildCashInDoc(doc, payload, response.getString("ExtDokId"), docInfo);
                                    client.sendDocument(cashIn);
                                    database.updateNumbering(PosDatabase.DocumentType.dtCashIn, 0, docInfo.counter);
                                }
                            }
                        }

                        // A null response is replaced by an empty struct, after a warning. This
                        // keeps the steps after the switch working on a non-null value.
                        if (response == null) {
                            reportWarning(String.format(AppContext.getContext().getString(R.string.dataExchange_problemExportFVWZ), doc.getReceiptId()), true, true);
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
                    // Returnable packaging is sent only for the normal and DRS kinds. Other kinds
                    // leave the response null.
                    switch (Receipt.RetPackType.fromCode(doc.getRetPackCode())) {
                        case rp0_RetPack_Normal:
                        case rp3_RetPack_DRS:
                            response = client.sendReturnablePackaging(payload);
                            break;
                    }
                    break;
                default:
                    response = client.sendDocument(payload);
            }

            saveExtDocIds(doc, response);
            updateRegulaRule(response);
            // "-" is logged when the server returned no external id.
            String extId = response.hasField("ExtDokId") ? response.getString("ExtDokId") : "-";
            String message = String.format("...%s (Nr:%s,Id:%d,ExtId:%s)",
                    AppContext.getContext().getString(R.string.dataExchange_progressReceiptExportItem),
                    doc.getDocNumber(),
                    doc.getReceiptId(),
                    extId);
            reportInfo(message, false, true);
            logger.log(Level.INFO, message);
        }
    }

    /**
     * Builds and sends a correction document together with the data of its single related
     * document. Other document types, or a relation count other than one, return an empty struct
     * and send nothing.
     */
    private Struct buildReturnDocument(Receipt doc) throws ExchangeException, DatabaseException, UdrException {
        if (doc.getType() == PosDatabase.DocumentType.dtReturnToReceipt ||
                doc.getType() == PosDatabase.DocumentType.dtInvoiceCorrection) {

            MapStruct payload = RecordUtils.toMapStruct(doc.buildSyncPayload(
                    database,
                    serverInfo.serverVersion,
                    TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud
            ));

            MapStruct annexInfo = new MapStruct();
            PosDatabase.DocumentRelationType relType = PosDatabase.DocumentRelationType.rtr02_refundToReciept;
            if (doc.getType() == PosDatabase.DocumentType.dtInvoiceCorrection) {
                relType = PosDatabase.DocumentRelationType.rtr21_invoiceCorrectionToInvoice;
            }

            EntityList relatedDocs = database.getRelatedDocs(doc.getReceiptId(), doc.getPosId(), relType);
            if (relatedDocs.size() != 1) {
                String message = String.format("Dokument korygujący (%s) zawiera niepoprawną liczbę przypisanych paragonów/faktur: %d",
                        doc.getDocNumber(), relatedDocs.size());

                logError(message, new ExchangeException(message), true, false);
                logError(message, null, false, true);
                message = "Dokument zostanie pominięty";
                reportInfo(String.format("%s (%s, Id: %d)", message, doc.getDocNumber(), doc.getReceiptId()), true, true);
                return new MapStruct();
            }

            Receipt anchor = (Receipt) relatedDocs.get(0);
            MapStruct relatedDocInfo = new MapStruct();
            relatedDocInfo.putInteger("RelatedType", anchor.getType().getGroup().getCode());
            relatedDocInfo.putInteger("RelatedPosId", anchor.getPosId());
            relatedDocInfo.putInteger("RelatedDocType", anchor.getType().getCode());
            relatedDocInfo.putInteger("RelatedPosNumber", anchor.getPrinterNumber());
            relatedDocInfo.putDate("RelatedDateTime", anchor.getStartTime().toDate());
            relatedDocInfo.putString("RelatedDocNumber", anchor.getDocNumber());
            relatedDocInfo.putInteger("RelatedSystemNumber", anchor.getReceiptId());
            relatedDocInfo.putString("RelatedExternalId", Integer.toString(anchor.getExtId()));
            Table relatedDocs2 = RecordUtils.singletonTable(relatedDocInfo);
            annexInfo.putTable("RelatedReceipts", relatedDocs2);

            annexInfo.putInteger("OriginalSystemNumber", anchor.getReceiptId());
            annexInfo.putString("OriginalReceiptExtId", null);
            annexInfo.putInteger("OriginalPosId", anchor.getPosId());
            annexInfo.putDate("OriginalReceiptDateTime", anchor.getStartTime().toDate());
            annexInfo.putStruct("CustomerPrintData", new MapStruct());
            annexInfo.putInteger("OriginalPosNumber", anchor.getPrinterNumber());
            annexInfo.putString("Description2", null);
            // Stock is left unchanged only when the anchor's reason code is the return
            // confirmation.
            annexInfo.putInteger("ChangeProductStock", ReturnReasons.reasonFromCode(anchor.getRetPackCode()) == ReturnReasons.ReturnReasonCode.izwPotwierdzenieZwrotu ? 0 : 1);

            Table items = payload.getTable("DocItems");
            for (int i = 0; i < items.getCount(); i++) {
                MapStruct item = RecordUtils.toMapStruct((Struct) items.getItem(i));
                item.putInteger("ParentReceiptItemId", null);

            }

            items = payload.getTable("VatRateInfo");
            ArrayList<Struct> replacements = new ArrayList<>(items.getCount());

            // Each VAT value is multiplied by 100 and rounded to 2 places. For example, 0.23
            // becomes 23.00. Rows are copied, and the whole table is replaced below.
            for (int i = 0; i < items.getCount(); i++) {
                MapStruct vat = RecordUtils.toMapStruct((Struct) items.getItem(i));
                Amount vatValue = Amount.fromDecimal(vat.getDecimal("vatvalue"));
                vatValue = vatValue.multiply(Amount.HUNDRED).round(2);
                vat.putDecimal("vatvalue", vatValue.toBigDecimal());
                replacements.add(vat);
            }

            payload.putTable("VatRateInfo", RecordUtils.toTable(replacements));
            payload.putInteger("Type", doc.getType().getCode());
            Struct syncRequest = RecordUtils.merge(payload, annexInfo);
            Struct response = client.sendReturnDocument(syncRequest);
            return response;
        } else {
            return new MapStruct();
        }
    }

    /**
     * Eksport dokumentu inwentaryzacji
     */
    private void exportFrozenInventory(Receipt doc) throws DateException, ExchangeException, DatabaseException, UdrException {
        int docWarehouseId = 0;
        try {
            docWarehouseId = getDocumentWarehouseId(doc);
        } catch (Throwable failure) {
            logError("Nie można wysłać dokumentu inwentaryzacji", failure, true, true);
            return;
        }
        String docTextInfo = String.format("%s %d", AppContext.getContext().getString(R.string.app_docNameFrozenInventory), doc.getSequenceNo());
        final Operator operator = this.database.getOperatorById(doc.getOperatorId());
        int docType = PosDatabase.DocumentType.dtFrozenInventory.getCode();
        // The operator's external id must be numeric. Otherwise parseInt throws out of this
        // method.
        int operatorIdWz = Integer.parseInt(operator.getExternalId());
        doc.setTextInfo(docTextInfo);
        doc.applyMelviLix(AppContext.getSession().getMelviLix());
        MapStruct payload = RecordUtils.toMapStruct(doc.toDocument(docType, 0, docWarehouseId, operatorIdWz));
        MapStruct packetInfo = new MapStruct();
        // Inventory is always sent as one packet, marked as the last one.
        packetInfo.putInteger("NrPakietu", 1);
        packetInfo.putInteger("CzyOstatniPakiet", 1);
        payload.putStruct("PacketInfo", packetInfo);
        Struct response = client.sendFrozenInventory(payload);
        // The document is marked exported as soon as the send call returns, whether or not the
        // response has a DokId.
        doc.setExportState(Receipt.ExportState.EXPORTED);
        database.countByDocument(doc);
        String extId = "-";
        Struct header;
        // The external id is stored only when the response has a Header containing DokId.
        // Otherwise "-" is logged.
        if (response.hasField("Header") && (header = response.getStruct("Header")).hasField("DokId")) {
            extId = String.valueOf(header.getInteger("DokId"));
            SparseArray<String> externalIds = new SparseArray<>();
            this.database.storeDocumentId(doc.getPosId(), doc.getReceiptId(), extId, externalIds);
        }

        exchanger.notifyDataChanged(RefreshRequest.RefreshType.rt17_frozenInventories);
        String message = String.format("...%s (Nr:%s,Id:%d,ExtId:%s)",
                AppContext.getContext().getString(R.string.dataExchange_progressReceiptExportItem),
                doc.getDocNumber(),
                doc.getReceiptId(),
                extId);
        this.reportInfo(message, false, true);
    }

    private void exportDocumentStatus(Receipt doc) throws ExchangeException {
        // In fiscal mode, status changes are never sent.
        if (fiscalMode) {
            return;
        }

        MapStruct status = new MapStruct();
        status.putInteger("DokId", doc.getExtId());
        status.putInteger("Aktywny", doc.isEnabled() ? 1 : 0);
        DocumentRequest docRequest = new DocumentRequest();
        docRequest.dok = status;
        client.sendDocumentStatus(docRequest.toStruct());
        String message = String.format("%s (Nr:%s,Id:%d,ExtId:%s)",
                AppContext.getContext().getString(R.string.dataExchange_progressReceiptExportStatus),
                doc.getDocNumber(),
                doc.getReceiptId(),
                doc.getExtId());
        reportInfo(message, false, true);
        logger.log(Level.FINE, message);
    }

    private class ServerInfo {
        private final UUID posDbUuid;
        private final Version serverVersion;

        /**
         * A missing ServerVersion defaults to 0.0.0.0. A missing, null or empty PosDbUUID leaves
         * the uuid null. An unparsable uuid throws from the constructor.
         */
        ServerInfo(Struct response) throws Exception {
            if (response.hasField("ServerVersion")) {
                this.serverVersion = Versions.parse(response.getString("ServerVersion"));
            } else {
                this.serverVersion = Versions.of(0, 0, 0, 0);
            }

            Struct data = response.getStruct("SCServerConfigParams");
            if (!data.hasField("PosDbUUID")) {
                this.posDbUuid = null;
            } else {
                String uuidStr = data.getString("PosDbUUID");
                if (uuidStr != null && !uuidStr.isEmpty()) {
                    this.posDbUuid = UUID.fromString(uuidStr);
                } else {
                    this.posDbUuid = null;
                }

            }
        }
    }
}
