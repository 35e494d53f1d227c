package app.dataexchange2;
import android.util.SparseArray;

import datasync.ActivityObserverHub;
import datasync.ExchangeException;
import datasync.ImportRecord;
import datasync.Importer;
import datasync.ServerConnection;
import datasync.SyncItem;
import datasync.SyncTimes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import app.catalog.ColumnDef;
import app.catalog.DocNumberRecord;
import app.catalog.OperatorList;
import app.catalog.ProductGroupList2;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.result.ArrayTable;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.version.Version;
import app.version.Versions;
import app.ui.AppContext;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import fiscal3.InvoiceType;
import fiscal3.ReceiptKind;
import velmevan.IdFactories;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Imports data from the synchronisation server into the local POS database, and builds the
 * documents sent back for VAT invoices. The cancelled and paused flags are volatile so that
 * another thread can set them while an import loop is running.
 */
class DataExchangeImporter implements ActivityObserverHub {
    private final ServerConnection client;
    private final PosDatabase database;
    private final SyncTimes configStore;
    private final Importer exchanger;
    private final boolean allowOverwrite;

    private ExchangeContext callback;

    private volatile boolean cancelled;
    private volatile boolean paused;

    private ServerInfo serverInfo;

    /**
     * Informacje o serwerze: wersja serwera oraz UUID bazy danych POS
     */
    private class ServerInfo {
        private final Version serverVersion;
        private final UUID posDbUuid;

        ServerInfo(Struct data) throws Exception {
            serverVersion = data.hasField("ServerVersion") ? Versions.parse(data.getString("ServerVersion")) : Versions.of(0, 0, 0, 0);

            // SCServerConfigParams is read without a hasField check, unlike the two optional
            // fields around it.
            final Struct configParams = data.getStruct("SCServerConfigParams");
            if (configParams.hasField("PosDbUUID")) {
                String strUuid = configParams.getString("PosDbUUID");

                UUID tempUuid = null;
                if (strUuid != null && !strUuid.isEmpty()) {
                    tempUuid = UUID.fromString(strUuid);
                }
                posDbUuid = tempUuid;
            } else {
                posDbUuid = null;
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
        // Only dtInvoice documents produce a structure; every other type returns null before any
        // document counter is touched.
        if (doc.getDocumentType() != PosDatabase.DocumentType.dtInvoice)
            return null;

     
        // utworz dokument
            String invNumber = null;
            if (print)
                invNumber = doc.getDocNumber();
                    
            // A WZ document takes the next WZ number and saves the advanced counter straight away.
            // Each call with print false therefore uses up one WZ number, even if the returned
            // structure is never sent.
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
            invDoc.putInteger("PosId", doc.getPosId());
            invDoc.putInteger("PosNumber", doc.getPosId());
            invDoc.putBoolean("NotChangeStockOnPcmSynchronization", part.getBoolean("NotChangeStockOnPcmSynchronization"));

            invDoc.putString("DocNumberPart", invNumber);
            invDoc.putString("DocNumber", invNumber);

            invDoc.putDecimal("TotalRetailBrutto", part.getBigDecimal("TotalBrutto"));

            invDoc.putBoolean("issourceretailvaluebrutto", true);
            invDoc.putString("MiniMarketId", Integer.toString(doc.getReceiptId()));
            // The document type and status depend on print: an invoice uses type 31 and status 1,
            // a WZ uses type 0x3F7 and status 0.
            invDoc.putInteger("DocumentType", print ? 31 : 0x3F7);
            invDoc.putDate("DateTime", part.getDate("DateTime"));
            invDoc.putDate("CreationDateTime", part.getDate("DateTime"));
            invDoc.putDate("IssueDateTime", part.getDate("issuedate"));
            invDoc.putDate("DeliveryDateTime", part.getDate("issuedate"));
            invDoc.putBoolean("DisableEditOnPCM", true);
            invDoc.putInteger("Status", print ? 1 : 0);
            invDoc.putIdentifier("CustomerId", IdFactories.create().toId(part.getInteger("CustomerId")));

            invDoc.putBoolean("isSourceRetailVatFromValue", false);
            invDoc.putString("Description", part.getString("Description"));
            invDoc.putInteger("Part", 0);
            invDoc.putDecimal("TotalRetailVat", part.getBigDecimal("TotalVat"));
            // MMid joins the POS id and receipt id with a semicolon, for example POS 3 and receipt
            // 120 give "3;120". Each item adds its own item id after a second semicolon, as set
            // further down.
            invDoc.putString("MMid", String.format("%d;%d", doc.getPosId(), doc.getReceiptId()));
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
            // When print is true this passes a null Integer, so the PriceLevel field exists but
            // holds no value.
            invDoc.putInteger("PriceLevel", print ? null : 0);
            if (doc.getDocumentType() == PosDatabase.DocumentType.dtInvoice)
                invDoc.putInteger("ExtType", doc.isSplitPayment() ? 1 : 0);

            String externalId = part.getString("CustomerExtId");
            // identyfikator platnika ma pierwszenstwo przed identyfikatorem klienta
            String taxPayerId = part.getString("TaxPayerExtId");
            // The payer's external id, when present, goes into CustomerExternalId. On a printed
            // invoice the customer's own external id then moves to TaxPayerExternalId.
            invDoc.putString("CustomerExternalId", taxPayerId != null ? taxPayerId : externalId);
            if (print)
                invDoc.putString("TaxPayerExternalId", externalId);            
            
            // dodaj grupy stawek vat
            Table vatTab = part.getTable("VatRateInfo");
            Collection<Struct> tmp;
            // Each VatRateInfo row is copied into the server's field names; the source field
            // vatvalue becomes vatrate.
            tmp = new ArrayList<>(vatTab.getCount());

            for (int i = 0; i < vatTab.getCount(); ++i) {
                final Struct info = (Struct) vatTab.getItem(i);
                final MapStruct retailVatInfo = new MapStruct();

                retailVatInfo.putDecimal("netto", info.getBigDecimal("netto"));
                retailVatInfo.putDecimal("vat", info.getBigDecimal("vat"));
                retailVatInfo.putDecimal("brutto", info.getBigDecimal("brutto"));
                retailVatInfo.putDecimal("vatrate", info.getBigDecimal("vatvalue"));
                tmp.add(retailVatInfo);
            }
            invDoc.putTable("VatRateRetailInfo", RecordUtils.tableFromCollection(tmp));

            // dodaj pozycje dokumentu
            ProductGroupList2 groupList = database.loadPaymentOptions(true, false, true, true, false );
            OperatorList opList = database.getOperators(true, true, true);
            Collection<Struct> itemList = new ArrayList<>(doc.getItems().size());
            for (ReceiptItem item : doc.getItems()) {
                // correctedtotalretailnetto and originaltotalretailnetto carry this value. It is
                // the item's net total rounded half up to 2 places and made positive, so storno
                // lines also give a non-negative net amount.
                BigDecimal quantity = item.getTotalNetto().roundHalfUp(2).toBigDecimal().abs();
                BigDecimal value = item.getTotalBrutto().roundHalfUp(2).toBigDecimal();
                // These lookups are dereferenced directly, so a group or unit id that is missing
                // from the loaded lists fails the whole document. The unit is looked up in the
                // operator list, and the group in the list returned by loadPaymentOptions.
                String gname = groupList.findById(item.getProductInfo().getGroupId()).getName();
                String unitname = opList.findById(item.getProductInfo().getUnitId()).getName();
                Decimal netto = item.getProductInfo().getRetailPrice();
                // The retail net price is the retail price passed through applyPercentage with the
                // product's VAT rate.
                netto = applyPercentage(netto, item.getProductInfo().getVatRate().getRate());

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
                docItem.putInteger("discounttype", item.getDiscountType().getValue());  
                docItem.putDecimal("originaltotalretailbrutto", value);
                docItem.putString("index", "");
                docItem.putDecimal("vatratevalue", item.getVatRate().getRate().toBigDecimal());
                docItem.putDecimal("correctedtotalpurchasebrutto", new BigDecimal(0.0));
                docItem.putString("MMid", String.format("%d;%d;%d", doc.getPosId(), doc.getReceiptId(), item.getItemId()));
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
                docItem.putIdentifier("receiptitemid", IdFactories.create().toId(item.getItemId()));
                docItem.putDecimal("originaltotalpurchasenetto", new BigDecimal(0.0));
                docItem.putDecimal("oldretailpricebrutto", item.getPrice().toBigDecimal());
                docItem.putString("ExternalId", item.getProductInfo().getExternalId());
                docItem.putInteger("pricelevel", item.getProductInfo().getPriceLevel().getValue());

                // This flag is put on the document header, not on the item. It is set again on
                // every pass of the loop.
                if (print)
                    invDoc.putString("linkitemtoorderfromcustomeritem", "");

                docItem.putDecimal("correctedtotalretailnetto", quantity);
                docItem.putIdentifier("productid", IdFactories.create().toId(item.getProductInfo().getId()));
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
                docItem.putInteger("vatratetaxfree", item.getVatRate().isTaxFree() ? 1 : 0);
                docItem.putString("changedpriceretail", null);
                docItem.putDecimal("overvalue", new BigDecimal(0.0));
                docItem.putInteger("calctype", 0);
                docItem.putDecimal("correcteddeliveryquantity", item.getQuantity().toBigDecimal());
                // extreceiptitemid gets a new identifier on every build, so building the same
                // receipt twice gives different values.
                docItem.putIdentifier("extreceiptitemid", IdFactories.create().newId());
                docItem.putDecimal("originaldeliveryquantity", new BigDecimal(0.0));
                docItem.putString("comment1", null);
                docItem.putString("comment2", null);
                docItem.putInteger("producttype", item.getProductInfo().getProductType().getValue());
                docItem.putIdentifier("groupid", IdFactories.create().toId(item.getProductInfo().getGroupId()));
                docItem.putDecimal("purchasepricenetto", new BigDecimal(0.0));
                docItem.putDecimal("originaltotalpurchasebrutto", new BigDecimal(0.0));
                docItem.putDate("expiredate", null);
                docItem.putDecimal("originaltotalretailnetto", quantity);
                docItem.putBoolean("splitpayment", doc.isSplitPayment() && item.getProductInfo().isSplitPayment());

                itemList.add(docItem);
            }
            invDoc.putTable("DocItems", RecordUtils.tableFromCollection(itemList));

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

                // CurrencyInfo from the source replaces the empty table set earlier, but only when
                // the source has that field.
                if (part.hasField("CurrencyInfo"))
                    invDoc.putTable("CurrencyInfo", part.getTable("CurrencyInfo"));

                invDoc.putDate("PaymentToDate", part.getDate("PaymentToDate"));
                invDoc.putDecimal("PaidInPos", part.getBigDecimal("PaidInPos"));
                invDoc.putInteger("PaymentFormType", part.getInteger("PaymentFormType"));

                // For a money transfer, Value1 is overwritten with the number of days between
                // issue and payment due date. For example, issued on the 1st and due on the 15th
                // gives 14. Other payment forms keep Value1 at 0.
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
            // ExtDokId is the trigger for this method. Without it nothing is saved, even when
            // DocItems is present.
            String extDokId = part.getString("ExtDokId");
            SparseArray<String> extItemIds = new SparseArray<>();
            if (part.hasField("DocItems")) {
                Table doaItemList = part.getTable("DocItems");
                for (int i = 0; i < doaItemList.getCount(); ++i) {
                    Struct docItem = (Struct) doaItemList.getItem(i);
                    // The item external ids are keyed by ReceiptItemId. append expects ascending
                    // keys; if the keys arrive out of order, SparseArray still stores them
                    // correctly, only more slowly.
                    extItemIds.append(docItem.getInteger("ReceiptItemId"), docItem.getString("ExtId"));
                }
            }

            database.saveExternalIds(
                    TAppAndroPos.getInstance().getAppStatus().getId(),
                    doc.getReceiptId(),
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
        MapStruct cashInDoc = new MapStruct();

        // The cash-in is tied to the VAT receipt by its receipt id, with link type 18 and ext type
        // 19. ConnectedFiscalVAT repeats the link with the VAT document type 31.
        cashInDoc.putInteger("linktoanotherdoc", doc.getReceiptId());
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

        final MapStruct connectedFiscalVat = new MapStruct();
        connectedFiscalVat.putInteger("relatedtype", 18);
        connectedFiscalVat.putInteger("relatedposid", part.getInteger("PosId"));
        connectedFiscalVat.putInteger("relateddoctype", 31);
        connectedFiscalVat.putInteger("relatedposnumber", part.getInteger("LocalPosId"));
        connectedFiscalVat.putDate("relateddatetime", part.getDate("DateTime"));
        // The key names releateddocnumber and releatedexternalid are spelled as the receiving side
        // reads them, so they must not be corrected.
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

        cashInDoc.putIdentifier("shiftid", IdFactories.create().toId(part.getInteger("ShiftId")));

        cashInDoc.putStruct("TaxPayerPrintData", new MapStruct());
        cashInDoc.putString("addoperatorextid", "");
        cashInDoc.putStruct("vatrateinfo", new MapStruct());
        // brak platnika - uzyj danych klienta
        Integer taxPayerId = part.getInteger("TaxPayerId");
        if (taxPayerId == null)
            taxPayerId = part.getInteger("CustomerId");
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
     * Collects document number formats from the server cursor and the NumDok system table, then
     * hands them to the context in one batch. Nothing is processed if the import is cancelled part
     * way through.
     */
    private void applyNumberFormats( ExchangeContext ctx ) throws ExchangeException {
        // nie importuj tych danych, jeśli obsługiwana baza danych należy do serwera PCMarket
        if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket)
            return;

        Collection<SyncItem> importItems = new ArrayList<SyncItem>();

        Cursor2 cursor = client.current();
        int lastPos;
        try {
            while (cursor.next()) {
                // The short sleep on each row spaces out the work per row so the loop does not run
                // flat out.
                StringUtils.sleep(2);

                // Returning here drops every format collected so far, because processItems is only
                // reached after the loop.
                if (cancelled)
                    return;

                if (paused)
                    waitWhilePaused();

                Struct docFormat = cursor.current();
                // Server type codes not listed here leave the type null and the row is skipped.
                // Codes 36 and 40 both map to dtInvoice and are told apart by the invoice subtype.
                // Code 38 reuses dtInvoiceFromReceipt with the receipt kind code as its number.
                PosDatabase.DocumentType[] docTypeLst = {null};
                int invNo = 0;
                // getInteger returns a boxed value, so a row without DocumentType causes a
                // NullPointerException here. That error is not turned into an ExchangeException.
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

            Struct sysParams = client.getSystemParams();
            if (sysParams.hasValue("NumDok")) {
                final Table docNum = sysParams.getTable("NumDok");
                for (lastPos = 0; lastPos < docNum.getCount(); ++lastPos) {
                    Struct dn = (Struct) docNum.getItem(lastPos);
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
     * synchronized stops two sync runs from overlapping on the same importer.
     */
    private synchronized void synchronize(boolean readSysConfigOnly) throws Exception {
        final CalendarDate startTime = DateUtils.now();
        // The server's last sync time is cached as the start marker before any work is done. It is
        // written as final only after every step below succeeds, because an exception skips the
        // last line.
        final CalendarDate lastSyncTime = client.getLastSyncTime(startTime);
        configStore.cacheTime(SyncTimes.SyncTimeKey.t00_SyncStart, lastSyncTime);

        warnIfTimeDiffers(startTime, lastSyncTime);

        try {
            // The parameter name reads the opposite way from what it controls: true adds reading
            // from the server and updating document headers. Export and import of documents run in
            // both cases.
            if (readSysConfigOnly) {
                readFromServer();

                updateDocumentHeaders();
            }

            exportData();

            importDocuments();

            // The after-init import runs once. The flag is cleared only after importAfterInit
            // returns normally, so a failure repeats the step on the next sync.
            if( ServerRegistration.isFirstSyncAfterInit() ) {
                exchanger.importAfterInit( callback );
                ServerRegistration.setFirstSyncAfterInit(false);
            }

            // zapamiętaj, że dane serwera synchronizowanego zostały już wczytane
            database.writeTriple( "DataExchange", "FirstSyncAfterInitRemoteDbFinished", "1" );
        } finally {
            // The callback is cleared even on failure, so a later run cannot use a stale context.
            callback = null;
        }

        configStore.writeTime(SyncTimes.SyncTimeKey.t00_SyncStart, lastSyncTime);
    }
}
