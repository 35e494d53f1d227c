package receipt;

import android.annotation.SuppressLint;
import android.app.Application;
import app.catalog.CustomerList;
import app.catalog.EntityList;
import app.catalog.GastroTransition;
import app.catalog.GastroTransitionList;
import app.catalog.Operator;
import app.catalog.Phrase;
import app.catalog.Product;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.PosDatabase.DocumentRelationType;
import app.db.PosDatabase.DocumentType;
import app.db.PosDatabase.ModuleCode;
import app.db.PosDatabase.OrderStatus;
import app.db.PosDatabase.PaymentType;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.document.DocumentListReader.DocumentPosition;
import app.document.DocumentListReader.DocumentRecord;
import app.loyalty.LoyaltyTicket.OptionEntry;
import app.resources.ResourceIds2;
import app.session2.SaleDocument;
import app.ui.AppContext;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import discount.ReceiptTypes.DiscountType;
import fiscal.text.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

@SuppressLint("DefaultLocale")
public class Receipt extends ReceiptBase implements Cloneable {
    private ReceiptItem[] items;
    private ArrayList<ReceiptItem> lines = new ArrayList<>();
    private ArrayList<ReceiptItem> deletedItems = new ArrayList<>();
    private ArrayList<Integer> numberList = new ArrayList<>();
    private String documentName;
    private Decimal totalAmount;
    private Decimal discountAmount;
    private Decimal paymentAmount;
    private Decimal changeAmount;
    private int statusCode;
    private int typeCode;
    private int sourceCode;
    private int sequenceNo;
    private int modeCode;
    private String externalId;
    private String externalNumber;
    private int externalType;
    private String referenceText;
    private String remarkText;
    private String captionText;
    private Phrase phrase;
    private ArrayList<ReceiptDescriptor> descriptors;
    private boolean modified;
    private String headerText;
    private String footerText;
    private String noteText;
    private String commentText;
    private ArrayList<SaleDocument> attachments;
    private ArrayList<OptionEntry> optionEntries;
    private String cachedLabel;
    private String extraInfo;
    private String customerInfo;
    private String orderInfo;
    private String deliveryInfo;
    private String textInfo;
    private String printName;
    private String printNip;
    private String printStreet;
    private String buyerPostCode2;
    private String printCity;
    private String printAddress;
    private String printBank;
    private String printAccount;
    private String printHouseNo;
    private String printFlatNo;
    private String printVoivodeship;
    private String printCounty;
    private String printCommune;
    private String printPostOffice;
    private String printCountryName;
    private String printCountryCode;
    private String payerPrintName;
    private String payerPrintNip;
    private String payerPrintStreet;
    private String buyerPostCode;
    private String payerPrintCity;
    private String payerPrintAddress;
    private String payerPrintBank;
    private String payerPrintAccount;
    private String payerPrintHouseNo;
    private String payerPrintFlatNo;
    private String payerPrintVoivodeship;
    private String payerPrintCounty;
    private String payerPrintCommune;
    private String payerPrintPostOffice;
    private String payerPrintCountryName;
    private String payerPrintCountryCode;

    public enum ReturnPackType {
        rp0_RetPack_Normal(0),
        rp3_RetPack_DRS(3);

        private final int value;

        ReturnPackType(int value) {
            this.value = value;
        }

        /**
         * Unknown values fall back to rp0_RetPack_Normal.
         */
        public static ReturnPackType fromValue(int value) {
            for (ReturnPackType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return rp0_RetPack_Normal;
        }
    }

    public enum GastroType {
        gt_Normal,
        gt_Gastro,
        gt_Cather,
    }

    public enum TransactionType {

        tp00_Common(0),
        tp01_CashierShiftOpen(1),
        tp02_CashierShiftClose(2),
        tp14_Cashback(14),
        tp26_DepositCouponExchange(26);

        private final int code;

        TransactionType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum AutoburnMode {
        ca0_Autoburn_NO(0),
        ca1_Autoburn_YES(1);

        private final int value;

        AutoburnMode(int value) {
            this.value = value;
        }

        /**
         * Unknown values fall back to ca0_Autoburn_NO.
         */
        public static AutoburnMode fromValue(int value) {
            for (AutoburnMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return ca0_Autoburn_NO;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PackState {
        bp0_Created(0),
        bp1_Open(1),
        bp2_Closed(2),
        bp3_Reported(3),
        bp4_Spent(4),
        bp5_Destroyed(5),
        bp6_Correcting(6);

        private final int value;

        PackState(int value) {
            this.value = value;
        }

        /**
         * Unknown values fall back to bp0_Created.
         */
        public static PackState fromValue(int value) {
            for (PackState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return bp0_Created;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SourceType {
        et2_Common(0),
        et2_FrozenFromCloud(1);

        private final int code;

        SourceType(int code) {
            this.code = code;
        }

        /**
         * Unknown codes fall back to et2_Common.
         */
        public static SourceType fromValue(int code) {
            for (SourceType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return et2_Common;
        }

        public int getCode() {
            return code;
        }
    }

    public enum OriginApp {
        PcPos,
        AndroBiller,
        Unknown
    }


    private void addInvoiceDetails(PosDatabase database, MapStruct receiptData) throws DatabaseException, UdrException {
        DocumentType docType = getDocumentType();
        if (!docType.isAnyOf(DocumentType.dtInvoice,DocumentType.dtInvoiceFromReceipt))
            return;

        EntityList relatedDocs = database.getRelatedDocuments(getPrintCopies(), getDocumentStatus(), DocumentRelationType.rtr01_invoiceToReceipt);
        // The receipt date is the start time of the first related document, or this document's own
        // start time when none is related.
        CalendarDate originDate = relatedDocs.size() > 0 ? ((Receipt)relatedDocs.get2(0)).getStartTime() : getStartTime();
        receiptData.putDate("ReceiptDate",originDate.toDate());

        if (getDocumentType() == DocumentType.dtInvoiceFromReceipt) {
            ArrayList<Struct> structList = new ArrayList<Struct>();
            // Only related documents of type dtReceipt are listed. Any other related type is left
            // out of RelatedReceipts.
            for (Receipt receiptX : (List<Receipt>) relatedDocs.getItems2()) {
                if (receiptX.getDocumentType() == DocumentType.dtReceipt) {
                    MapStruct struct = new MapStruct();
                    struct.putDate("RelatedDateTime", receiptX.getStartTime().toDate());
                    struct.putInteger("RelatedType", DocumentRelationType.rtr01_invoiceToReceipt.getValue() );
                    struct.putInteger("RelatedDocType", receiptX.getDocumentType().getValue());
                    struct.putString("ReleatedDocNumber", receiptX.getDocNumber());
                    struct.putInteger("RelatedPosNumber", receiptX.getPosNumber());
                    struct.putInteger("RelatedPosId", receiptX.getDocumentStatus());
                    struct.putInteger("RelatedSystemNumber", receiptX.getPrintCopies());
                    structList.add(struct);
                }
            }
            receiptData.putTable("RelatedReceipts",RecordUtils.tableFromCollection(structList));
        }

        // Payment totals are built only when the currency info is present; without it no
        // InvoicePayment struct is added at all.
        if (!receiptData.hasField("CurrencyInfo"))
            return;

        Decimal paymentCash = Amounts.ZERO;
        Decimal paymentCreditCard = Amounts.ZERO;
        Decimal paymentCard = Amounts.ZERO;
        Decimal paymentCheque = Amounts.ZERO;
        Decimal paymentCoupon = Amounts.ZERO;
        Decimal paymentMoneyTransfer = Amounts.ZERO;
        Decimal paymentOther = Amounts.ZERO;

        Table currencyInfo = receiptData.getTable("CurrencyInfo");
        // Amounts are summed across all currency rates, so each total mixes every currency's rows
        // of that payment form.
        for (int rateNo = 0; rateNo < currencyInfo.getCount(); rateNo++) {
            Struct rate = (Struct)currencyInfo.getRow(rateNo);
            Table ratePayments = rate.getTable("PaymentForms");
            for (int payNo = 0; payNo < ratePayments.getCount(); payNo++) {
                Struct formAmount = (Struct)ratePayments.getRow(payNo);
                PaymentType paymentType = PaymentType.fromValue(formAmount.getInteger("PaymentFormType"));
                Decimal formValue = Amounts.fromDecimal(formAmount.getBigDecimal("Value"));
                Decimal paymentChange = Amounts.fromDecimal(formAmount.getBigDecimal("Change"));
                // Each form contributes its value minus its change. For example, 100.00 paid in
                // cash with 20.00 change adds 80.00 to the cash total. Payment forms outside the
                // seven listed types are ignored.
                switch (paymentType) {
                    case pt00_Cash:
                        paymentCash = paymentCash.add2(formValue.subtract(paymentChange));
                        break;
                    case pt01_Credit:
                        paymentCreditCard = paymentCreditCard.add2(formValue.subtract(paymentChange));
                        break;
                    case pt02_Card:
                        paymentCard = paymentCard.add2(formValue.subtract(paymentChange));
                        break;
                    case pt03_Check:
                        paymentCheque = paymentCheque.add2(formValue.subtract(paymentChange));
                        break;
                    case pt04_Coupon:
                        paymentCoupon = paymentCoupon.add2(formValue.subtract(paymentChange));
                        break;
                    case pt05_Moneytransfer:
                        paymentMoneyTransfer = paymentMoneyTransfer.add2(formValue.subtract(paymentChange));
                        break;
                    case pt06_Other:
                        paymentOther = paymentOther.add2(formValue.subtract(paymentChange));
                        break;
                    default:
                        break;
                }
            }
        }
        MapStruct invoicePayment = new MapStruct();
        invoicePayment.putDecimal("PaymentCash", paymentCash.toBigDecimal());
        invoicePayment.putDecimal("PaymentCreditCard", paymentCreditCard.toBigDecimal());
        invoicePayment.putDecimal("PaymentCard", paymentCard.toBigDecimal());
        invoicePayment.putDecimal("PaymentCheque", paymentCheque.toBigDecimal());
        invoicePayment.putDecimal("PaymentCoupon", paymentCoupon.toBigDecimal());
        invoicePayment.putDecimal("PaymentMoneyTransfer", paymentMoneyTransfer.toBigDecimal());
        invoicePayment.putDecimal("PaymentOther", paymentOther.toBigDecimal());
        receiptData.putStruct("InvoicePayment", invoicePayment);
    }

    private String labelForCode(int code) {
        Application application = AppContext.getApplication();
        switch (code) {
            case 1:
                return application.getString(ResourceIds2.labelCode1);
            case 2:
                return application.getString(ResourceIds2.labelCode2);
            case 3:
                return application.getString(ResourceIds2.labelCode3);
            case 4:
                return application.getString(ResourceIds2.labelCode4);
            case 5:
                return application.getString(ResourceIds2.labelCode5);
        }
        // Codes outside 1 to 5 give an empty label.
        return "";
    }

    private void addWrappedLines(ArrayList<Struct> records, String value, DescriptionType type) {
        // An empty value adds no records. Otherwise the text is wrapped and split into pieces of
        // at most 255 characters, and each piece becomes one descriptor numbered from zero in
        // order.
        if (!value.isEmpty()) {
            String[] lines = StringUtils.splitChunks(StringUtils.wrapLines(value, 255), 255);
            for (int i = 0; i < lines.length; ++i) {
                ReceiptDescriptor descriptor = new ReceiptDescriptor(this, type, i, lines[i]);
                records.add(descriptor.toRecord());
            }
        }
    }


    private String joinSourceNames() {
        EnumSet<ModuleCode> sources = EnumSet.noneOf(ModuleCode.class);

        // Storno items and items with no module are skipped. The EnumSet keeps each module only
        // once.
        for (ReceiptItem item : getAllItems()) {
            if (!item.isStorno()) {
                ModuleCode source = item.getProductInfo().getModule();
                if (source != null) {
                    sources.add( source);
                }
            }
        }

        String result = "";
        if (sources.size() > 0) {
            ArrayList<ModuleCode> moduleList = new ArrayList<>();
            moduleList.addAll(sources);
            // Modules are listed by ascending id rather than by enum order. For example, modules
            // with ids 3 and 1 come out as the code of id 1, a comma, then the code of id 3.
            Collections.sort(moduleList, new Comparator<ModuleCode>() {
                @Override
                public int compare(ModuleCode a, ModuleCode b) {
                    return a.getId() - b.getId();
                }
            });
            String[] names = new String[ moduleList.size()];
            for (int i = 0; i < moduleList.size(); ++i)
                names[i] = moduleList.get(i).getCode();
            result = StringUtils.join(",", names);
        }
        // The joined label is stored in cachedLabel as well as returned. When no module is found
        // it is the empty string.
        cachedLabel = result;
        return cachedLabel;
    }


    private int randomNumber() {
        // Returns a random value bounded by 1000000000, as given to StringUtils.randomInt.
        return StringUtils.randomInt(1000000000);
    }

    // ------------------------------------------------------------- Importer zamówienia

    /**
     * Builds an order-from-customer receipt from an imported document.
     */
    public static Receipt importOrder(DocumentRecord record,
            PosDatabase database, CustomerList customers,
            int idDesk, int sequence, DiscountType discountType)
            throws Exception {
        Receipt receipt = new Receipt(0, idDesk, sequence, 0, 0,
                discountType, DocumentType.dtOrderFromCustomer);
        // Every position must resolve to a product by its goods id, or the whole import fails with
        // an exception. Items are added in position order, each taking its position's sequence as
        // its external id.
        for (DocumentPosition p : record.positions) {
            String extId = String.valueOf(p.goodsId);
            Product productInfo = database.findOneByName(extId);
            if (productInfo == null) {
                throw new Exception(String.format("Podczas importu zam\u00f3wienia nie znaleziono towaru o ExternalId = %d. Zapewne towar, kt\u00f3ry znajduje si\u0119 na importowanym dokumencie nie jest przydzielony do kasy.", p.goodsId));
            }
            Product product = database.loadProduct( productInfo.getProductId());
            ReceiptItem item = new ReceiptItem(receipt, product, null);
            item.setQuantity(p.quantityPlus);
            // The imported discounted price passes through the product's VAT rate conversion
            // before it is set on the item.
            item.setPrice(product.getVatRate().convertPrice(p.discountedPrice), false);
            item.setExternalId(String.valueOf(p.sequence));
            receipt.addItem(item, true);
        }
        Operator operator = customers.findByName(String.valueOf(record.userId));
        // The import fails unless the document's user maps to a known operator.
        if (operator == null) {
            throw new Exception("Operator przydzielony do importowanego dokumentu nie jest zaprogramowany na kasie. ExternalId = " + record.userId);
        }
        receipt.setQuantity(operator.getOperatorId());
        int controlId = database.getLineCount(record.controlId);
        // The level is set only for a positive result, so zero or a negative value leaves the
        // default in place.
        if (controlId > 0) {
            receipt.setLevel(controlId);
        }
        int idx = database.findDocumentIndex(record.docId,
                DocumentType.dtOrderFromCustomer, true, true);
        // The same rule applies to the index: only a positive value is stored.
        if (idx > 0) {
            receipt.setDecimals(idx);
        }
        receipt.setCodeAndLabel(0, record.docNumber);
        receipt.setShiftNumber(record.docId);
        receipt.setPrintMode(OrderStatus.fromValue(record.option1));
        // Texts 71 to 74 fill info lines 1 to 4. A missing entry leaves its line untouched, while
        // an entry with a null value sets the line to the empty string.
        if (record.texts.get(71) != null) {
            String line1 = record.texts.get(71).value;
            receipt.setInfoLine(1, line1 == null ? "" : line1);
        }
        if (record.texts.get(72) != null) {
            String line2 = record.texts.get(72).value;
            receipt.setInfoLine(2, line2 == null ? "" : line2);
        }
        if (record.texts.get(73) != null) {
            String line3 = record.texts.get(73).value;
            receipt.setInfoLine(3, line3 == null ? "" : line3);
        }
        if (record.texts.get(74) != null) {
            String line4 = record.texts.get(74).value;
            receipt.setInfoLine(4, line4 == null ? "" : line4);
        }
        // Totals are recalculated only after all items and header fields are set.
        receipt.recalculateTotals();
        return receipt;
    }

    public static Receipt importFrozenReceipt(DocumentRecord record,
            PosDatabase database, CustomerList customers,
            int idDesk, int sequence, DiscountType discountType)
            throws Exception {
        Receipt receipt = new Receipt(0, idDesk, sequence, 0, 0,
                discountType, DocumentType.dtFrozenReceipt);
        for (DocumentPosition p : record.positions) {
            String extId = String.valueOf(p.goodsId);
            Product productInfo = database.findOneByName(extId);
            if (productInfo == null) {
                throw new Exception(String.format("Podczas importu zamro\u017cenia nie znaleziono towaru o ExternalId = %d. Zapewne towar, kt\u00f3ry znajduje si\u0119 na importowanym dokumencie nie jest przydzielony do kasy.", p.goodsId));
            }
            Product product = database.loadProduct(productInfo.getProductId());
            ReceiptItem item = new ReceiptItem(receipt, product, null);
            item.setQuantity(p.quantityPlus);
            item.setPrice(product.getVatRate().convertPrice(p.discountedPrice), false);
            item.setExternalId(String.valueOf(p.sequence));
            receipt.addItem(item, true);
        }
        Operator operator = customers.findByName(String.valueOf(record.userId));
        if (operator == null) {
            throw new Exception("Operator przydzielony do importowanego dokumentu nie jest zaprogramowany na kasie. ExternalId = " + record.userId);
        }
        receipt.setQuantity(operator.getOperatorId());
        int controlId = database.getLineCount(record.controlId);
        if (controlId > 0) {
            receipt.setLevel(controlId);
        }
        int idx = database.findDocumentIndex(record.docId,
                DocumentType.dtFrozenReceipt, true, true);
        if (idx > 0) {
            receipt.setDecimals(idx);
        }
        receipt.setCodeAndLabel(0, record.docNumber);
        receipt.setShiftNumber(record.docId);
        // This marks the receipt as frozen from the cloud, unlike the order import, which keeps
        // the default source.
        receipt.setReceiptTypeCode(SourceType.et2_FrozenFromCloud.getCode());
        // Unlike the texts 71 to 74 in importOrder, entry 223 is read without a null check on the
        // entry, so a record lacking it fails here rather than being skipped.
        String frozenComment = record.texts.get(223).value;
        if (frozenComment != null) {
            receipt.setTextInfo(frozenComment);
        }
        receipt.recalculateTotals();
        return receipt;
    }

    private void loadItems(GastroType type, GastroTransitionList transitions, PosDatabase database) throws DatabaseException {
        List<GastroTransition> transitionList = type == GastroType.gt_Cather ? transitions.getCateringTransitions() : transitions.getGastroTransitions();
        int n = transitionList.size();
        ReceiptItem[] lineTotals = new ReceiptItem[n];
        // Each transition line starts at quantity one and price zero, so its price becomes the sum
        // of the gross totals folded into it. For example, items of 10.00 and 5.50 at the same
        // rate give a line priced 15.50.
        for (int i = 0; i < n; ++i) {
            Product product = database.loadProduct(transitionList.get(i).getProductId());
            ReceiptItem totals = new ReceiptItem(this, product, product.getDefaults());
            totals.setQuantity(Amounts.ONE);
            totals.setPrice(Amounts.ZERO, true);
            lineTotals[i] = totals;
        }
        // Only enabled deleted items are carried over. A non-deposit item is added into the price
        // of every transition line whose VAT rate id matches its own, so two transitions sharing a
        // rate would each receive the full amount.
        for (ReceiptItem item : deletedItems) {
            if (((AmountState)item.getAttached()).isEnabled()) {
                if (!item.getProductInfo().getProductType().isDeposit()) {
                    boolean carriedOver = false;
                    for (int j = 0; j < transitionList.size(); ++j) {
                        // add the item to every transition line with the same VAT rate
                        GastroTransition transition = transitionList.get(j);
                        int lineCode = item.getVatRate().getRateId();
                        int rateCode = transition.getVatRate().getRateId();
                        if (lineCode == rateCode) {
                            Decimal currentPrice = lineTotals[j].getPrice();
                            Decimal itemTotal = item.getTotalBrutto();
                            Decimal newPrice = currentPrice.add2(itemTotal);
                            lineTotals[j].setPrice(newPrice, true);
                            lineTotals[j].appendRelatedInfo(item.getItemRelatedInfo());
                            carriedOver = true;
                        }
                    }
                    // An item whose VAT rate matches no transition line is kept as its own line,
                    // so its value still shows on the receipt.
                    if (!carriedOver) {
                        this.lines.add(item);
                    }
                } else {
                    this.lines.add(item);
                }
            }
        }
        // items always holds every transition line, one per transition in list order, including
        // those that collected nothing.
        this.items = lineTotals;
        // Only transition lines that gathered a positive gross total are shown. A line left at its
        // starting price of zero, or brought to zero or below by negative items, is dropped.
        for (ReceiptItem lineTotal : lineTotals) {
            if (lineTotal.getTotalBrutto().isPositive()) {
                this.lines.add(lineTotal);
            }
        }
    }

    private MapStruct buildBuyerPrintData() {
        MapStruct st = new MapStruct();
        // Only non-empty fields are written, so every buyer print field must be non-null before
        // this is called.
        if (!printName.isEmpty()) st.putString("DrukNazwa",printName);
        if (!printNip.isEmpty()) st.putString("DrukNip",printNip);
        if (!printStreet.isEmpty()) st.putString("DrukUlica",printStreet);
        if (!buyerPostCode2.isEmpty()) st.putString("DrukKod",buyerPostCode2);
        if (!printCity.isEmpty()) st.putString("DrukMiasto",printCity);
        if (!printAddress.isEmpty()) st.putString("DrukAdres",printAddress);
        if (!printBank.isEmpty()) st.putString("DrukBank",printBank);
        if (!printAccount.isEmpty()) st.putString("DrukKonto",printAccount);
        if (!printHouseNo.isEmpty()) st.putString("DrukNrDomu", printHouseNo);
        if (!printFlatNo.isEmpty()) st.putString("DrukNrLokalu", printFlatNo);
        if (!printVoivodeship.isEmpty()) st.putString("DrukWojewodztwo", printVoivodeship);
        if (!printCounty.isEmpty()) st.putString("DrukPowiat", printCounty);
        if (!printCommune.isEmpty()) st.putString("DrukGmina", printCommune);
        if (!printPostOffice.isEmpty()) st.putString("DrukPoczta", printPostOffice);
        if (!printCountryName.isEmpty()) st.putString("DrukKrajNazwa", printCountryName);
        if (!printCountryCode.isEmpty()) st.putString("DrukKrajKod", printCountryCode);
        return  st;
    }


    private MapStruct buildSellerPrintData() {
        MapStruct sellerData = new MapStruct();
        // Only non-empty fields are written, so every payer print field must be non-null before
        // this is called.
        if (!payerPrintName.isEmpty()) sellerData.putString("DrukNazwa",payerPrintName);
        if (!payerPrintNip.isEmpty()) sellerData.putString("DrukNip",payerPrintNip);
        if (!payerPrintStreet.isEmpty()) sellerData.putString("DrukUlica",payerPrintStreet);
        if (!buyerPostCode.isEmpty()) sellerData.putString("DrukKod",buyerPostCode);
        if (!payerPrintCity.isEmpty()) sellerData.putString("DrukMiasto",payerPrintCity);
        if (!payerPrintAddress.isEmpty()) sellerData.putString("DrukAdres",payerPrintAddress);
        if (!payerPrintBank.isEmpty()) sellerData.putString("DrukBank",payerPrintBank);
        if (!payerPrintAccount.isEmpty()) sellerData.putString("DrukKonto",payerPrintAccount);
        if (!payerPrintHouseNo.isEmpty()) sellerData.putString("DrukNrDomu", payerPrintHouseNo);
        if (!payerPrintFlatNo.isEmpty()) sellerData.putString("DrukNrLokalu", payerPrintFlatNo);
        if (!payerPrintVoivodeship.isEmpty()) sellerData.putString("DrukWojewodztwo", payerPrintVoivodeship);
        if (!payerPrintCounty.isEmpty()) sellerData.putString("DrukPowiat", payerPrintCounty);
        if (!payerPrintCommune.isEmpty()) sellerData.putString("DrukGmina", payerPrintCommune);
        if (!payerPrintPostOffice.isEmpty()) sellerData.putString("DrukPoczta", payerPrintPostOffice);
        if (!payerPrintCountryName.isEmpty()) sellerData.putString("DrukKrajNazwa", payerPrintCountryName);
        if (!payerPrintCountryCode.isEmpty()) sellerData.putString("DrukKrajKod", payerPrintCountryCode);
        return  sellerData;
    }


    /**
     * Returns the description of the given type from {@link #buildInfos()},
     * or an empty string when there is none or reading fails.
     */
    public String findDescription(DescriptionType type) {
        try {
            for (Struct st : buildInfos()) {
                // The DescType value is parsed through its string form. Any failure, here or while
                // building the infos, is logged and the method returns an empty string.
                DescriptionType rowType = DescriptionType.fromCode(Integer.parseInt(st.getValue2("DescType").toString()));
                if (rowType == type) return st.getString("Description");
            }
        } catch (Exception e) {
            AppContext.getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
        return "";
    }

    // === group items by VAT rate / deposit flag ===

    @SuppressLint("UseSparseArrays")
    public List<ReceiptVat> groupItemsByOwner(boolean returned, boolean includeDeposit) {
        HashMap<Object, ReceiptVat> groups = new HashMap<>();
        for (ReceiptItem line : lines) {
            // Lines are kept only when their storno flag equals returned, so each call covers
            // either returned lines or ordinary lines, never both.
            if (line.isStorno() != returned) continue;          // skip opposite group
            if (!includeDeposit && line.getProductInfo().getProductType().isDeposit()) continue; // skip deposit unless included
            // Lines are grouped by VAT rate symbol, and the first line seen with a symbol supplies
            // the rate for that group.
            ReceiptVat total = groups.get( line.getVatRate().getSymbol() );
            if (total == null) {
                total = new ReceiptVat( this, line.getVatRate() );
                groups.put( line.getVatRate().getSymbol(), total );
            }
            total.addAmount( line.getTotalBrutto() );
        }
        ArrayList<ReceiptVat> result = new ArrayList<>( groups.values() );
        // The first sort has no lasting effect. The list is then ordered by the reverse of
        // ReceiptVat's natural order.
        Collections.sort(result);
        Collections.sort(result,Collections.reverseOrder());
        return result;
    }

    public void setDiscounts(ArrayList<SaleDocument> discounts) {
        // The given list is stored as passed, not copied.
        this.attachments = discounts;
    }
}
