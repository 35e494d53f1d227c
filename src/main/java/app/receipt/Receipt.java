package app.receipt;

import android.annotation.SuppressLint;
import app.catalog.Customer;
import app.catalog.EntityList;
import app.catalog.Phrase;
import app.catalog.ReceiptPaymentBon;
import app.catalog.Store;
import app.db.DatabaseException;
import app.db.PosDatabase.DocumentType;
import app.db.PosDatabase.TaxIdType;
import app.db.QueryFilter;
import app.db.result.Identifier;
import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import app.loyalty.LoyaltyTicket.OptionEntry;
import app.loyalty.PrinterCallbacks;
import app.session2.SaleDocument;
import app.ui.AppContext;
import datetime.CalendarDate;
import datetime.DateUtils;
import datetime.Period;
import decimal.Amounts;
import decimal.Decimal;
import discount.ReceiptTypes.DiscountType;
import fiscal.printer2.FiscalPrinter.Callback;
import fiscal.text.StringUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import app.db.PosDatabase;
import discount.ReceiptTypes;
import java.util.Iterator;
import app.catalog.Operator;
import app.db.PosDatabase.PaymentType;
import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Table;
import app.db.result.UdrException;
import app.version.Version;
import app.version.Versions;
import android.content.SharedPreferences;
import app.catalog.ProductType;
import app.catalog.TerminalMode;
import app.db.QueryService;
import app.loyalty.LoyaltyTicket;
import app.print.template.TemplateContext;
import datetime.DateException;
import document.display.DocumentManager;
import fiscal.printer2.FiscalPrinter;
import io.printer.connection.AppLogger;
import app.catalog.Currency2;
import app.customer.CustomerAccount;
import app.report.PrefStore;
import document.display.DisplayData;
import fiscal.printer2.LineType;
import fiscal.printer2.PrinterModel;
import fiscal.settings.FiscalSettings;
import app.journal.ReceiptLine;
import tax.TaxSummary;
import app.catalog.Product;
import app.catalog.UnitName;
import app.catalog.VatRate;
import app.resources.ResourceIds2;
import device2.DeviceTypeDetector;
import android.app.Application;
import app.catalog.CustomerList;
import app.catalog.GastroTransition;
import app.catalog.GastroTransitionList;
import app.db.PosDatabase.DocumentRelationType;
import app.db.PosDatabase.ModuleCode;
import app.db.PosDatabase.OrderStatus;
import app.document.DocumentListReader.DocumentPosition;
import app.document.DocumentListReader.DocumentRecord;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import app.db.param.NamedValue;
import app.db.param.TypedValue2;
import app.db.param.ValueFactory;
import app.catalog.ProductGroup;
import app.catalog.ProductGroupList2;
import static app.db.PosDatabase.DocumentType.dtInvoiceCorrection;
import static app.db.PosDatabase.DocumentType.dtInvoiceFromReceipt;
import static app.db.PosDatabase.DocumentType.dtReturnToReceipt;

/**
 * Klasa obiektow paragonow
 */
@SuppressLint("DefaultLocale")
public class Receipt extends ReceiptBase implements Cloneable {


    /**
     * Stan eksportu paragonu.
     */
    public enum ExportState {
        /**
         * Paragon do eksportu.
         */
        TO_EXPORT(1),
        /**
         * Paragon wyeksportowany.
         */
        EXPORTED(2);

        /**
         * Numeric code stored in the DescInventDocSendStatus descriptor. buildInfos writes it and
         * applyDescriptors turns it back into a constant through fromCode.
         */
        private final int code;

        private ExportState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search over the two states. Any other code gives null, including the -1 that
         * applyDescriptors uses for unparsable text, and a null exportState makes buildInfos skip
         * the record entirely.
         */
        static public ExportState fromCode(int code) {
            for (ExportState s : ExportState.values()) {
                if (s.code == code) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * Paragon moze byc normalny, gastronomiczny albo kateringowy.
     */
    public enum GastroType {
        /**
         * Paragon normalny.
         */
        gt_Normal,
        /**
         * Paragon gastronomiczny.
         */
        gt_Gastro,
        /**
         * Paragon kateringowy.
         */
        gt_Cather
    }

    /**
     * Numeric codes for transaction kinds. The ReceiptType enum further down carries the same
     * constant names and the same codes.
     */
    public enum TransactionType {
        tp00_Common(0),
        tp01_CashierShiftOpen(1),
        tp02_CashierShiftClose(2),
        tp14_Cashback(14),
        tp26_DepositCouponExchange(26);

        private final int code;

        private TransactionType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Stan paragonu.
     */
    public enum SendState {
        /**
         * Paragon otwarty.
         */
        et0_Open(0),
        /**
         * Paragon zamkniety.
         */
        et1_Closed(1),
        /**
         * Paragon wyslany.
         */
        et2_Sent(2);

        private final int code;

        private SendState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Which application a receipt came from. applyDescriptors fills it from the
     * DescApplicationType record and sets Unknown when that record is absent or holds a name other
     * than the two recognised ones.
     */
    public enum SourceSystem {
        PcPos, AndroBiller, Unknown
    }

    /**
     * Status paragonu pod katem fiskalizacji.
     */
    public enum FiscalStatus {
        /**
         * Paragon jeszcze nie zafiskalizowany.
         */
        ps0_NotFiscalized(0),
        /**
         * Paragon zafiskalizowany.
         */
        ps1_Fiscalized(1),
        /**
         * Blad DRS.
         */
        ps2_drsError(2);

        private final int code;

        private FiscalStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Unknown codes fall back to ps0_NotFiscalized rather than null, so a receipt loaded with
         * an unexpected PrinterStatus value counts as not yet fiscalized, and buildSyncPayload and
         * the writers send code 0 for it.
         */
        static public FiscalStatus fromCode(int code) {
            for (FiscalStatus item : values()) {
                if (item.code == code) {
                    return item;
                }
            }
            return FiscalStatus.ps0_NotFiscalized;
        }
    }

    /**
     * Status zamowienia w kuchni z paragonu gastronomicznego.
     */
    public enum KitchenStatus {
        /**
         * Nie wyslano jeszcze zamowienia.
         */
        ksNotSent("NOTSENT"),

        /**
         * Zamowienie zlecone.
         */
        ksRequested("REQUESTED"),

        /**
         * Zamowienie oczekuje.
         */
        ksWaiting("WAITING"),

        /**
         * Zamowienie gotowe.
         */
        ksDone("DONE"),
        ksPartialDone("PARTIALDONE"),

        /**
         * The text "NULL" matches this constant in fromString, so a stored "NULL" comes back as
         * ksNull rather than as the ksNotSent fallback.
         */
        ksNull("NULL"),
        /**
         * Blad polaczenia z kuchnia.
         */
        ksErrorKitchenConnection("ERROR_KITCHEN_CONNECTION"),
        /**
         * Blad polaczenia z urzadzeniem gastronomicznym.
         */
        ksErrorGastroConnection("ERROR_GASTRO_CONNECTION"),;

        /**
         * Text form of the status, written into the DescFrozenKOSOrderStatus descriptor and into
         * the FrozenKOSOrderStatus field of the GastroDescription struct. fromString matches it
         * exactly, case included.
         */
        private final String code;

        private KitchenStatus(String code) {
            this.code = code;
        }

        /**
         * Exact, case-sensitive lookup on the stored text. An unmatched value yields ksNotSent,
         * and so does null, because String.equals(null) is false.
         */
        static KitchenStatus fromString(String value) {
            for (KitchenStatus item : values()) {
                if (item.code.equals(value)) {
                    return item;
                }
            }
            return KitchenStatus.ksNotSent;
        }

        String getValue() {
            return code;
        }
    }

    /**
     * Cap used by setCoupons, which rejects a list of MAX_ITEMS or more entries. While this value
     * is 18, 17 coupons is the largest count accepted.
     */
    private static int MAX_ITEMS = 18;

    private Identifier operator;
    private String docTitle;
	/**
	 * Transition lines built by loadItems for gastro and catering orders. getItems returns this
	 * array, which stays empty until loadItems has run at least once.
	 */
	private ReceiptItem[] items = new ReceiptItem[0];
    /**
     * Top-level positions. Totals, counts, VAT grouping and printing all iterate this list. Gastro
     * child items hang under their parent item and are reached only through getAllItems.
     */
    private ArrayList<ReceiptItem> lines = new ArrayList<ReceiptItem>();
    /**
     * Original lines held aside while the order type is gastro or catering. switchOrderType moves
     * lines here and back, and loadItems sums them into transition lines.
     */
    private ArrayList<ReceiptItem> deletedItems = new ArrayList<ReceiptItem>();
    /**
     * Extra ids added through addExtraIds. clone gives the copy its own list holding the same
     * values.
     */
    private ArrayList<Integer> extraIds = new ArrayList<Integer>();
    private String postalCode = "";
    private Decimal totalBrutto = Amounts.ZERO;
    private Decimal totalNetto = Amounts.ZERO;
    private Decimal totalDiscount = Amounts.ZERO;
    private Decimal depositSold = Amounts.ZERO;
    private Decimal depositReturned = Amounts.ZERO;
    /**
     * recalculateTotals fills this with the gross of sold v10_PACKAGE_DRS lines. It is written out
     * under the name KaucjaDRSSold and is removed from gross amounts in buildSyncPayload and
     * computeGrossSum.
     */
    private Decimal cashTotal = Amounts.ZERO;
    /**
     * recalculateTotals fills this with the negated gross of returned v10_PACKAGE_DRS lines, which
     * makes it a positive amount when returned lines carry negative gross. It is written out as
     * KaucjaDRSReturned.
     */
    private Decimal cardTotal = Amounts.ZERO;
    private Decimal totalPrepaid = Amounts.ZERO;
    private Decimal totalBill = Amounts.ZERO;
    private Decimal totalToPay = Amounts.ZERO;
    private FiscalStatus fiscalStatus = FiscalStatus.ps0_NotFiscalized;
    /**
     * Document-level discount. recalculateTotals adds it on top of the line discounts when it
     * builds totalDiscount.
     */
    private Decimal valueDiscount = Amounts.ZERO;
    private DiscountType discountRoundupMethod = DiscountType.DISCOUNT_IN_VALUE_1;
    /**
     * All three timestamps start as the device time. buildInsertQuery and buildUpdateSql replace
     * some of them with the database time just before a write.
     */
    private CalendarDate operationDate = DateUtils.now();
    private CalendarDate closeDate = DateUtils.now();
    private CalendarDate lastUpdate = DateUtils.now();
    /**
     * Extended type code. getReceiptType reads it as an OrderStatus, and setPrintMode and
     * setReceiptTypeCode write it. On a dtInvoice, a value of 1 makes the database constructor
     * mark the document cancelled.
     */
    private int extType = 0;
    /**
     * Set by the database constructor for a dtInvoice with ExtType 1, and also by setExported.
     * isExported and the ds_DocMPPHeader row count both read this flag.
     */
    private boolean cancelled = false;
    private Decimal adjustment = valueDiscount;
    private int externalId = 0;
    private int printerReportNumber = 0;
    private int printerNumber = 0;
    private int printoutNumber = 0;
    private int destroyedCount = 0;
    /**
     * 0 means the receipt has no kitchen order number yet. nextKitchenOrderNo assigns one lazily,
     * and buildInfos writes the kitchen descriptors only when this is non-zero.
     */
    private int kitchenOrderNo = 0;
    /**
     * Written to a descriptor as epoch milliseconds and read back through DateUtils.fromMillis.
     * buildSyncPayload sends it in compact form.
     */
    private CalendarDate kitchenOrderTime = DateUtils.now();
    private int gastroTableNumber = 0;
    private String textInfo = "";
    private String kitchenComment = "";
    /**
     * Persisted as the DescFrozenKOSOrderStatus descriptor, which buildInfos writes on every call
     * whatever the status.
     */
    private KitchenStatus kitchenStatus = KitchenStatus.ksNotSent;
    /**
     * Holds the text of the DescFrozenKOSOperatorLogin descriptor. buildInfos writes it on every
     * call, even when empty.
     */
    private String buyerTaxId = "";
    /**
     * Holds the DescFrozenKOSDoneMessage text. buildInfos replaces an empty value with "NULL", and
     * buildSyncPayload treats "NULL" the same as no message.
     */
    private String buyerName = "";
    /**
     * -1 means no value has been drawn yet. getCachedIndex draws a random value on first use, and
     * buildInfos stores it as the fifth field of DescRecEditorInfo so that it survives a save and
     * reload.
     */
    private int cachedIndex = -1;
    /**
     * extRecFirst and dokId travel in the DescExtRecInfo descriptor as its third and fourth
     * fields. An extRecFirst of 0 is written as the text "null", which parses back to 0.
     */
    private int extRecFirst = 0;
    private int dokId = 0;
    /**
     * New receipts start with the constant set here. applyDescriptors overwrites it on load,
     * setting Unknown when no application record is present.
     */
    private SourceSystem applicationType = SourceSystem.AndroBiller;
    private String textComment = "";
    private String cashierShiftType = "";
    /**
     * Written as a descriptor only on advance receipts. getRandomCode creates it on demand, and
     * printPostOffice reports whether it is set.
     */
    private String receiptAdvanceId = "";
    /**
     * Selected phrase object. When set, buildSyncPayload takes the external id and the text from
     * it instead of looking phraseId up.
     */
    private Phrase customer2 = null;
    /**
     * phraseId and phraseText are kept in step by setCustomer. getCustomerName and
     * getDisplayNumber return phraseText.
     */
    private int phraseId = 0;
    private String phraseText = "";
    /**
     * Payment plan for the document. getDocumentStatus returns it. Where it is null, the sync and
     * print code treat the document as paid, due on its start date.
     */
    private PaymentPlan currentShift = null;
    /**
     * Descriptor records that have no dedicated field. They are kept in load order, and buildInfos
     * writes them back first.
     */
    private ArrayList<ReceiptDescriptor> comments = new ArrayList<ReceiptDescriptor>();
    /**
     * Set by most setters that change persisted text. setModified sets or clears it from outside
     * the class.
     */
    private boolean modified = false;
    private boolean locked = false;
    private String displayName = "";
    /**
     * Current order mode. switchOrderType is the only method here that changes it, and it keeps
     * lines and deletedItems consistent with the mode.
     */
    private GastroType orderType = GastroType.gt_Normal;
    /**
     * May be null. buildInfos writes it as a descriptor in every case.
     */
    private String lastEditedPosId = null;
    /**
     * randomText1 to randomText10 are the info lines addressed by number through getInfoLine and
     * setInfoLine. Each one is written through addWrappedLines in 255-character descriptor
     * records.
     */
    private String randomText1 = "";
    private String randomText2 = "";
    private String randomText3 = "";
    private String randomText4 = "";
    private String randomText5 = "";
    private String randomText6 = "";
    private String randomText7 = "";
    private String randomText8 = "";
    private String randomText9 = "";
    private String randomText10 = "";
    private String drsFractionCode = "";
    private String drsPackBagCode = "";
    /**
     * Holds the DRS bag close date. It is stored as DescDRSPackBagDateClose and sent as
     * DataZamkWorkaDRS.
     */
    private CalendarDate changePayment = null;
    private boolean drsCouponEmitted = false;
    private String drsMixFractions = "";
    /**
     * -1 means no status has been set. buildInfos writes the descriptor only for values of 0 or
     * above.
     */
    private int drsCouponSendStatus = -1;
    /**
     * Flag switched by setAllItemsFlag. It is stored in the VatMarkup column (only with
     * withNewFields on insert) and sent as VatMarkup in the sync payload.
     */
    private boolean vatMarkup = false;
    private PrinterCallbacks discountInfo = new ReceiptBlocks();
    private ArrayList<SaleDocument> attachments = new ArrayList<SaleDocument>();
    private HashSet<Identifier> documentIds = new HashSet<Identifier>();
    /**
     * Coupon entries whose names go into the AdditionalLoyaltyCoupon table. setCoupons limits how
     * many there can be.
     */
    private List<DocumentManager.ReceiptItem> coupons = new ArrayList<DocumentManager.ReceiptItem>();

    /**
     * Mirrors the IsPending column. The database constructor reads it, and both parameter builders
     * write it back.
     */
    private int fiscalRevision = 0;
    /**
     * Written as the ServiceRequestId descriptor when not null. setRemarks assigns it.
     */
    private String fiscalHash = null;
    private List<ReceiptPaymentBon> paymentTypes = new ArrayList<ReceiptPaymentBon>();

    private ArrayList<OptionEntry> discountList = new ArrayList<>();

    /**
     * Cached comma-joined GTU code list built by joinSourceNames. recalculateTotals resets it to
     * null so that the next getReceiptNumber call rebuilds it.
     */
    private String cachedLabel = null;
    private Store printer = null;
    private Customer customer = null;
    private String dataDodania = "";

    private String complement = "";
    private String inventInfo = "";
    private String ksefSessionNumber = "";
    private String ksefReference = "";

    /**
     * Holds the KSeF element reference number: descriptor DescNrReferencyjnyElementuKseF, payload
     * field zntxNrReferencyjnyElementuKSeF.
     */
    private String buyerAddress = "";

    private String ksefError = "";

    /**
     * KSeF send status as text. InvoicePrintModel parses it as an integer, and a value of 4 or
     * more makes getCity return the invoice link.
     */
    private String ksefSendStatus = "";
    private String ksefAcquisitionTimestamp = "";
    private String ksefInvoiceNumber = "";
    /**
     * Holds the UPO number: descriptor DescNrUPO, payload field zntxNrUPO.
     */
    private String buyerCodeLabel = "";

    /**
     * KSeF send kind as text. getInvoiceType returns it, and the print model parses it, where any
     * value above 0 means the receipt has an invoice.
     */
    private String ksefSendType = "";

    private String ksefInvoiceLink = "";
    /**
     * null means there is no export state. Only a non-null value is written as a descriptor.
     */
    private ExportState exportState = null;

    private String stockReservation = "";
    private String salesWithoutStock = "";
    private String completer = "";

    private Callback calcSettings = null;

    /**
     * The print* fields are print data that loadPrintData fills from the tax payer record and
     * buildSyncPayload sends as CustomerPrintData. Each one becomes its own descriptor when not
     * empty.
     */
    private String printName = "", printNip = "";

    private String printStreet = "";

    /**
     * Post code of the print* group: descriptor DescDrukKod, struct key DrukKod.
     */
    private String buyerPostCode2 = "";

    private String printCity = "";

    private String printAddress = "";

    private String printBank = "";
    private String printAccount = "";

    private String printHouseNo = "", printFlatNo = "";
    private String printVoivodeship = "", printCounty = "", printCommune = "", printPostOffice = "";
    private String printCountryName = "", printCountryCode = "";

    /**
     * The payerPrint* fields are filled from the customer record by loadBuyerData and sent as
     * taxpayerprintdata.
     */
    private String payerPrintName = "", payerPrintNip = "";

    private String payerPrintStreet = "";
    /**
     * Post code of the payerPrint* group: descriptor DescPlatnikDrukKod, struct key DrukKod.
     */
    private String buyerPostCode = "";
    private String payerPrintCity = "";

    private String payerPrintAddress = "";

    private String payerPrintBank = "";
    private String payerPrintAccount = "";

    private String payerPrintHouseNo = "", payerPrintFlatNo = "";
    private String payerPrintVoivodeship = "", payerPrintCounty = "", payerPrintCommune = "",
            payerPrintPostOffice = "";
    private String payerPrintCountryName = "", payerPrintCountryCode = "";

    /** Tworzy nowy paragon. */
    public Receipt(int gastronomyTable, int gastronomyNumber, int gastronomyTableVersion, int operatorId,
                   int shiftId, DiscountType discountRoundupMethod, DocumentType docType) {
        super();

        // The gastro arguments map onto the same inherited fields the database constructor fills:
        // the order number goes to number and the table version to version. The operator id goes
        // to operatorId and the shift id to shiftId.
        this.gastroTableNumber = gastronomyTable;
        this.number = gastronomyNumber;
        this.version = gastronomyTableVersion;
        this.documentType = docType;
        this.operatorId = operatorId;
        this.shiftId = shiftId;
        // Decides which DiscountType code the writers store in the DiscountRoundupMethod column
        // and getDiscountType reports.
        this.discountRoundupMethod = discountRoundupMethod;

        // Each receipt made here gets a fresh random UUID. buildInfos stores it as
        // DescTransactionUUID and applyDescriptors restores it, so a reloaded receipt keeps the
        // same transaction id.
        this.uuid = UUID.randomUUID();
    }

    /** Tworzy paragon z rekordu bazy danych. */
    public Receipt(Struct data) {
        super();

        // Columns are copied into the inherited fields as follows: PosId to number, PosNo to
        // version, ReceiptId to receiptId, OperatorId to operatorId, Type to documentType. The first
        // constructor uses the same fields, so both paths must stay in step.
        number = data.getInteger("PosId");
        version = data.getInteger("PosNo");
        receiptId = data.getInteger("ReceiptId");
        operatorId = data.getInteger("OperatorId");
        // ShiftId, CustomerId, StoreId and TaxPayerId may be null in the row and are checked. The
        // other integer columns are read here without a null check.
        Integer shiftId = data.getInteger("ShiftId");
        // A missing ShiftId is stored as -1, not 0. Code reading shiftId can then tell "no shift"
        // apart from a real shift id.
        this.shiftId = shiftId != null ? shiftId : -1;
        // A missing customer, store or tax payer id becomes 0, which is the value toInsertParams
        // and toUpdateParams turn back into a typed SQL null.
        Integer customerId = data.getInteger("CustomerId");
        this.customerId = customerId == null ? 0 : customerId;
        Integer storeId = data.getInteger("StoreId");
        this.storeId = storeId == null ? 0 : storeId;
        Integer taxPayerId = data.getInteger("TaxPayerId");
        this.taxPayerId = taxPayerId == null ? 0 : taxPayerId;
        // IsActive is unboxed for the comparison, so the row must carry a non-null value. Any
        // value other than 1 means inactive.
        active = data.getInteger("IsActive") == 1;

        // Type is converted through DocumentType.fromValue. It is read before the ExtType check
        // below, which depends on it.
        documentType = DocumentType.fromValue(data.getInteger("Type"));
        // VatMarkup, PrintoutNumber, CustomerId2Type, CustomerId2 and IsPending are optional
        // columns, read only when the row has them. Rows from narrower queries still load, with
        // the defaults kept.
        if (data.hasField("VatMarkup")) {
            vatMarkup = data.getInteger("VatMarkup") == 1;
        }

        code = data.getInteger("DocCounter");
        label = data.getString("DocNr");
        operationDate = DateUtils.fromDate(data.getDate("OperationDate"));
        note = data.getString("CustomerCard");
        postalCode = data.getString("PostalCode");

        // Amounts are converted from BigDecimal. Only TotalDiscount is null-checked, and it keeps
        // its zero default when the column is null.
        totalBrutto = Amounts.fromDecimal(data.getBigDecimal("TotalBrutto"));
        totalNetto = Amounts.fromDecimal(data.getBigDecimal("TotalNetto"));
        BigDecimal totalDiscount = data.getBigDecimal("TotalDiscount");
        if (totalDiscount != null) {
            this.totalDiscount = Amounts.fromDecimal(totalDiscount);
        }
        depositSold = Amounts.fromDecimal(data.getBigDecimal("DepositSold"));
        depositReturned = Amounts.fromDecimal(data.getBigDecimal("DepositReturned"));
        totalPrepaid = Amounts.fromDecimal(data.getBigDecimal("TotalPrepaid"));
        totalBill = Amounts.fromDecimal(data.getBigDecimal("TotalBill"));
        totalToPay = Amounts.fromDecimal(data.getBigDecimal("TotalToPay"));
        // An unknown PrinterStatus code maps to ps0_NotFiscalized through fromCode.
        fiscalStatus = FiscalStatus.fromCode(data.getInteger("PrinterStatus"));
        valueDiscount = Amounts.fromDecimal(data.getBigDecimal("ValueDiscount"));
        discountRoundupMethod = DiscountType.fromCode(data.getInteger("DiscountRoundupMethod"));
        closeDate = DateUtils.fromDate(data.getDate("Creation"));
        lastUpdate = DateUtils.fromDate(data.getDate("LastUpdate"));

        Integer extTypeValue = data.getInteger("ExtType");
        extType = extTypeValue != null ? extTypeValue : 0;

        // ExtType 1 marks a plain invoice as cancelled. For other document types ExtType has no
        // effect here.
        if ((documentType == DocumentType.dtInvoice) && (extType == 1)) {
            cancelled = true;
        }

        Integer printerNumberValue = data.getInteger("PrinterNumber");
        printerNumber = printerNumberValue != null ? printerNumberValue : 0;

        if (data.hasField("PrintoutNumber")) {
            Integer printoutNumberValue = data.getInteger("PrintoutNumber");
            printoutNumber = printoutNumberValue != null ? printoutNumberValue : 0;
        } else {
            printoutNumber = 0;
        }

        Integer printerReportNumberValue = data.getInteger("PrinterReportNumber");
        printerReportNumber = printerReportNumberValue != null ? printerReportNumberValue : 0;
        // the numbers the fiscalizer/status dialog keep as printCopies/copies, as the exports and the receipt details read them
        printCopies = printerNumber;
        copies = printerReportNumber;
        // ExternalId is stored as text. A non-numeric value falls back to 0 through toInt, and an
        // id of 0 makes buildSyncPayload send IsDocUpdated as 0.
        String externalId = data.getString("ExternalId");
        this.externalId = externalId != null ? StringUtils.toInt(externalId, 0) : 0;

        // Without the column, or with a null value in it, the tax id type is id00_None.
        // CustomerId2 keeps the inherited typeName when its column is absent.
        if (data.hasField("CustomerId2Type")) {
            Integer typeValue = data.getInteger("CustomerId2Type");
            type = typeValue != null ? TaxIdType.fromValue(typeValue) : TaxIdType.id00_None;
        } else {
            type = TaxIdType.id00_None;
        }

        if (data.hasField("CustomerId2")) {
            String id = data.getString("CustomerId2");
            typeName = id != null ? id : "";
        }

        if (data.hasField("IsPending")) {
            if (data.getInteger("IsPending") != null) {
                fiscalRevision = data.getInteger("IsPending");
            }
        }
    }

    // True when no active frozen receipt uses the given gastro order number.
    private boolean isNotFrozen(int id) {
        // The filter limits the search to active frozen receipts over the whole date range that
        // carry the given gastro order number.
        QueryFilter[] filter = new QueryFilter[]{QueryFilter.forDocType(DocumentType.dtFrozenReceipt),
                QueryFilter.forDatePeriod(DateUtils.createPeriodOfType(Period.PeriodType.ALL)),
                QueryFilter.forIsActive(true), QueryFilter.forGastroOrderNo(id)};

        EntityList entities;
        // A database error is logged and counts as "in use", so nextKitchenOrderNo moves on to the
        // next number instead of taking one it could not check.
        try {
            entities = AppContext.getInstance().getDatabase().getReceiptHeaders(filter);
        } catch (DatabaseException ex) {
            AppContext.getLogger().logWithCause(Level.SEVERE, ex.getMessage(), ex);
            return false;
        }
        // A null list is treated like an empty one, so the number counts as free.
        return entities == null || entities.size() <= 0;
    }

    /**
     * Get all available fields from receipt.
     *
     * @return field names mapped to their types
     */
    public static HashMap<String, FieldType> getFieldTypes() {
        // Lists the Receipt columns with their types. It covers the columns the Struct constructor
        // reads plus the KaucjaDRSSold and KaucjaDRSReturned pair that the insert writes.
        HashMap<String, FieldType> types = new HashMap<String, FieldType>();

        types.put("PosId", FieldType.INTEGER);
        types.put("PosNo", FieldType.INTEGER);
        types.put("ReceiptId", FieldType.INTEGER);
        types.put("OperatorId", FieldType.INTEGER);
        types.put("ShiftId", FieldType.INTEGER);
        types.put("CustomerId", FieldType.INTEGER);
        types.put("StoreId", FieldType.INTEGER);
        types.put("TaxPayerId", FieldType.INTEGER);
        types.put("IsActive", FieldType.INTEGER);
        types.put("Type", FieldType.INTEGER);
        types.put("ExtType", FieldType.INTEGER);
        types.put("VatMarkup", FieldType.INTEGER);

        types.put("DocCounter", FieldType.INTEGER);
        types.put("DocNr", FieldType.STRING);
        types.put("OperationDate", FieldType.DATE);
        types.put("CustomerCard", FieldType.STRING);
        types.put("PostalCode", FieldType.STRING);
        types.put("TotalBrutto", FieldType.BIGDECIMAL);
        types.put("TotalNetto", FieldType.BIGDECIMAL);
        types.put("TotalDiscount", FieldType.BIGDECIMAL);
        types.put("DepositSold", FieldType.BIGDECIMAL);
        types.put("DepositReturned", FieldType.BIGDECIMAL);
        types.put("TotalPrepaid", FieldType.BIGDECIMAL);
        types.put("TotalBill", FieldType.BIGDECIMAL);
        types.put("TotalToPay", FieldType.BIGDECIMAL);
        types.put("PrinterStatus", FieldType.INTEGER);

        types.put("PrinterNumber", FieldType.INTEGER);
        types.put("PrinterReportNumber", FieldType.INTEGER);
        types.put("PrintoutNumber", FieldType.INTEGER);
        types.put("ValueDiscount", FieldType.BIGDECIMAL);
        types.put("DiscountRoundupMethod", FieldType.INTEGER);

        types.put("Creation", FieldType.DATE);
        types.put("LastUpdate", FieldType.DATE);
        types.put("ExternalId", FieldType.STRING);
        types.put("CustomerId2Type", FieldType.INTEGER);
        types.put("CustomerId2", FieldType.STRING);
        types.put("KaucjaDRSSold", FieldType.BIGDECIMAL);
        types.put("KaucjaDRSReturned", FieldType.BIGDECIMAL);

        return types;
    }

    /**
     * Get all available fields from position.
     *
     * @return field names mapped to their types
     */
    public static HashMap<String, FieldType> getItemFieldTypes() {
        // Types of the descriptor row columns. findDescription reads DescType and Description back
        // from the rows buildInfos produces.
        HashMap<String, FieldType> types = new HashMap<String, FieldType>();

        types.put("DescType", FieldType.INTEGER);
        types.put("Ordinal", FieldType.INTEGER);
        types.put("Description", FieldType.STRING);

        return types;
    }


    /**
     * Turns every descriptor-backed field into descriptor rows, one Struct per record;
     * applyDescriptors is its inverse. It also changes state: an empty buyerName becomes "NULL",
     * and getCachedIndex may draw and keep a random index. Because of this, even a lookup such as
     * findDescription modifies the receipt.
     */
    public Struct[] buildInfos()
    {
        ArrayList<Struct> sourceData = new ArrayList<>();
        // Unrecognised records kept from the last load come first, so they survive a load and save
        // round trip unchanged.
        for (ReceiptDescriptor desc : comments)
            sourceData.add(desc.toRecord());

        if (!textComment.isEmpty())
        {
            // The comment passes through limitLength and splitByLength with 255. Each resulting
            // piece becomes a record whose ordinal is its index, and applyDescriptors joins the
            // pieces back together in ordinal order.
            String[] lines = StringUtils.splitByLength(StringUtils.limitLength(textComment, 255),
                255);
            for (int i = 0; i < lines.length; i++)
            {
                ReceiptDescriptor descr = new ReceiptDescriptor(this,
                    DescriptionType.DescDocumentTextComment, i, lines[i]);
                sourceData.add(descr.toRecord());
            }
        }

        // The gastro info text is written the same way under DescTextInfo. applyDescriptors
        // rejoins it into textInfo, and buildSyncPayload sends it as Description for frozen
        // receipts.
        if(!textInfo.isEmpty())
        {
            String[] lines = StringUtils.splitByLength(StringUtils.limitLength(textInfo, 255),
                    255);
            for (int i = 0; i < lines.length; i++)
            {
                ReceiptDescriptor descr = new ReceiptDescriptor(this,
                        DescriptionType.DescTextInfo, i, lines[i]);
                sourceData.add(descr.toRecord());
            }
        }

        // The position number and order time are written only while the order is at the kitchen or
        // has failed there, and only when an order number exists. ksNotSent, ksNull and
        // ksErrorGastroConnection skip both records.
        KitchenStatus kos = kitchenStatus;
        if (((kos == KitchenStatus.ksDone) || (kos == KitchenStatus.ksWaiting)
                || (kos == KitchenStatus.ksErrorKitchenConnection)
                || (kos == KitchenStatus.ksRequested) || (kos == KitchenStatus.ksPartialDone))
            && (kitchenOrderNo != 0))
        {
            ReceiptDescriptor descr = new ReceiptDescriptor(this,
                DescriptionType.DescKitchenInfoPosNo, 0, docTitle);
            sourceData.add(descr.toRecord());

            // The order time goes out as the decimal digits of its epoch milliseconds. On load,
            // DateUtils.fromMillis turns it back into a date, and unparsable text becomes 0
            // milliseconds.
            descr = new ReceiptDescriptor(this,
                DescriptionType.DescKitchenInfoOrderTime, 0,
                String.format("%d", kitchenOrderTime.toCalendar().getTimeInMillis()));
            sourceData.add(descr.toRecord());
        }

        // %02d pads small numbers, so order 7 is stored as "07". parseInt reads it back as 7.
        if (kitchenOrderNo != 0)
        {
            ReceiptDescriptor descr = new ReceiptDescriptor(this,
                DescriptionType.DescKitchenInfoOrderNo, 0, String.format("%02d", kitchenOrderNo));
            sourceData.add(descr.toRecord());
        }

        // The kitchen comment is written as a single record with ordinal 0, however long it is.
        if( kitchenComment.length() != 0 )
        {
            ReceiptDescriptor descr = new ReceiptDescriptor(this,
                DescriptionType.DescKitchenComment, 0, kitchenComment);
            sourceData.add(descr.toRecord());
        }

        // Table number, kitchen status, operator login and done message are written on every call,
        // even when they hold their defaults.
        ReceiptDescriptor descr = new ReceiptDescriptor(this,
            DescriptionType.DescGastroTableNumber, 0, String.valueOf(gastroTableNumber));
        sourceData.add(descr.toRecord());

        descr = new ReceiptDescriptor(this, DescriptionType.DescFrozenKOSOrderStatus, 0,
            kitchenStatus.getValue());
        sourceData.add(descr.toRecord());

        descr = new ReceiptDescriptor(this, DescriptionType.DescFrozenKOSOperatorLogin, 0,
            buyerTaxId);
        sourceData.add(descr.toRecord());
        // This changes the field itself: after the first buildInfos call an empty done message is
        // "NULL" in memory too. buildSyncPayload skips "NULL" when it builds GastroDescription.
        if (buyerName.length() == 0)
            buyerName = "NULL";

        descr = new ReceiptDescriptor(this, DescriptionType.DescFrozenKOSDoneMessage, 0, buyerName);
        sourceData.add(descr.toRecord());

        // Unknown writes nothing here. An unrecognised application name read on load is already
        // held in comments and is written back from there.
        switch (applicationType)
        {
            case PcPos:
                descr = new ReceiptDescriptor(this, DescriptionType.DescApplicationType, 0, "PcPos");
                sourceData.add(descr.toRecord());
                break;
            case AndroBiller:
                descr = new ReceiptDescriptor(this, DescriptionType.DescApplicationType, 0, "AndroBiller");
                sourceData.add(descr.toRecord());
                break;
        }

        // lastEditedPosId may be null and is passed on as null.
        descr = new ReceiptDescriptor(this, DescriptionType.DescFrozenReceiptLastEditedPosId, 0,
            lastEditedPosId);
        sourceData.add(descr.toRecord());

        // Only the fifth field carries data. getCachedIndex draws the index on first use, so the
        // stored text looks like "NONE;0;1;false;48213", with the drawn number last.
        String tmp = String.format("NONE;0;1;false;%d", getCachedIndex());
        descr = new ReceiptDescriptor(this, DescriptionType.DescRecEditorInfo, 0, tmp);
        sourceData.add(descr.toRecord());

        // applyDescriptors reads back the third and fourth fields. The last field is the current
        // time in milliseconds, so this record differs on every call. With extRecFirst 0 and dokId
        // 17 the text starts "null;null;null;17;".
        tmp = String.format(
            "null;null;%s;%d;%d",
            ((extRecFirst == 0) ? "null" : String.valueOf(extRecFirst)),
            dokId,
            DateUtils.now().toCalendar().getTimeInMillis());
        descr = new ReceiptDescriptor(this, DescriptionType.DescExtRecInfo, 0, tmp);
        sourceData.add(descr.toRecord());

        // The UUID descriptor is skipped only when uuid is null, which does not happen for
        // receipts made by the gastro constructor.
        if (uuid != null)
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescTransactionUUID, 0, uuid.toString());
            sourceData.add(descr.toRecord());
        }

        if (cashierShiftType.length() != 0)
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescCashierShiftType, 0,
                cashierShiftType);
            sourceData.add(descr.toRecord());
        }

        addWrappedLines(sourceData, randomText1, DescriptionType.DescRandomText1);
        addWrappedLines(sourceData, randomText2, DescriptionType.DescRandomText2);
        addWrappedLines(sourceData, randomText3, DescriptionType.DescRandomText3);
        addWrappedLines(sourceData, randomText4, DescriptionType.DescRandomText4);
        addWrappedLines(sourceData, randomText5, DescriptionType.DescRandomText5);
        addWrappedLines(sourceData, randomText6, DescriptionType.DescRandomText6);
        addWrappedLines(sourceData, randomText7, DescriptionType.DescRandomText7);
        addWrappedLines(sourceData, randomText8, DescriptionType.DescRandomText8);
        addWrappedLines(sourceData, randomText9, DescriptionType.DescRandomText9);
        addWrappedLines(sourceData, randomText10, DescriptionType.DescRandomText10);

        // The advance ID is stored only for receipts whose documentType is an advance receipt; on any
        // other document it is dropped even when set.
        if ((receiptAdvanceId.length() != 0)
            && (getDocumentType() == PosDatabase.DocumentType.dtReceiptAdvance))
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescReceiptAdvanceID, 0,
                receiptAdvanceId);
            sourceData.add(descr.toRecord());
        }

        // Only a positive phrase id is stored. On load, an unparsable id becomes -1, which this
        // condition then leaves unwritten.
        if (phraseId > 0)
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPhraseId, 0, String.valueOf(phraseId));
            sourceData.add(descr.toRecord());
        }

        // The phrase text is written as one record, while applyDescriptors also accepts it split
        // over several ordinals.
        if (!phraseText.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPhraseText, 0, phraseText);
            sourceData.add(descr.toRecord());
        }

        if (!dataDodania.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDateRealizationShoper, 0, dataDodania);
            sourceData.add(descr.toRecord());
        }

        if (!complement.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescComplement, 0, complement);
            sourceData.add(descr.toRecord());
        }

        if (!inventInfo.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescInventInfo, 0, inventInfo);
            sourceData.add(descr.toRecord());
        }

        // The export state goes out as its numeric code; for example, EXPORTED is written as "2".
        if (exportState != null) {
            descr = new ReceiptDescriptor(this, DescriptionType.DescInventDocSendStatus, 0, String.valueOf(exportState.getCode()));
            sourceData.add(descr.toRecord());
        }

        if (!stockReservation.isEmpty()) {
            descr = new ReceiptDescriptor(this, DescriptionType.DescStockReservation, 0, stockReservation);
            sourceData.add(descr.toRecord());
        }

        if (!salesWithoutStock.isEmpty()) {
            descr = new ReceiptDescriptor(this, DescriptionType.DescSalesWithoutStock, 0, salesWithoutStock);
            sourceData.add(descr.toRecord());
        }

        if (!completer.isEmpty()) {
            descr = new ReceiptDescriptor(this, DescriptionType.DescCompleter, 0, completer);
            sourceData.add(descr.toRecord());
        }

        // fiscalHash is stored under the ServiceRequestId description type.
        if( fiscalHash != null)
        {
            descr = new ReceiptDescriptor(this, DescriptionType.ServiceRequestId, 0, fiscalHash);
            sourceData.add(descr.toRecord());
        }

        if(!drsFractionCode.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDRSFractionCode, 0, drsFractionCode);
            sourceData.add(descr.toRecord());
        }
        if(!drsPackBagCode.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDRSPackBagCode, 0, drsPackBagCode);
            sourceData.add(descr.toRecord());
        }
        // The bag close date is stored in compact form and read back with DateUtils.parseCompact.
        // If parsing fails on load, the date is left null.
        if(changePayment != null)
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDRSPackBagDateClose, 0, changePayment.formatCompact());
            sourceData.add(descr.toRecord());
        }
        // Only a set flag is written, as "1". When the record is absent, the flag reads back as
        // false.
        if(drsCouponEmitted)
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDRSCouponEmitted, 0, "1");
            sourceData.add(descr.toRecord());
        }
        if(!drsMixFractions.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDRSMixFractions, 0, drsMixFractions);
            sourceData.add(descr.toRecord());
        }
        // Each KSeF field is written only when it holds text. ksefAcquisitionTimestamp is the only
        // one also checked for null, since setAcquisitionTimestamp accepts any value.
        if(!ksefSessionNumber.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescNrSesjiKsef, 0, ksefSessionNumber);
            sourceData.add(descr.toRecord());
        }
        if(!ksefReference.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescNrReferencyjnyKsef, 0, ksefReference);
            sourceData.add(descr.toRecord());
        }
        if(!buyerAddress.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescNrReferencyjnyElementuKseF, 0, buyerAddress);
            sourceData.add(descr.toRecord());
        }
        if(!ksefError.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescBladKsef, 0, ksefError);
            sourceData.add(descr.toRecord());
        }
        if(!ksefSendStatus.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescStatusWysylkiKsef, 0, ksefSendStatus);
            sourceData.add(descr.toRecord());
        }
        if(ksefAcquisitionTimestamp != null && !ksefAcquisitionTimestamp.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescAcquisitionTimestampKsef, 0, ksefAcquisitionTimestamp);
            sourceData.add(descr.toRecord());
        }

        if(!ksefInvoiceNumber.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescNrFakturyKSeF, 0, ksefInvoiceNumber);
            sourceData.add(descr.toRecord());
        }

        if (!buyerCodeLabel.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescNrUPO, 0, buyerCodeLabel);
            sourceData.add(descr.toRecord());
        }

        if (!ksefSendType.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescRodzajWysylkiDokumentuDoKsef, 0, ksefSendType);
            sourceData.add(descr.toRecord());
        }

        if (!ksefInvoiceLink.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescLinkFakturyKsef, 0, ksefInvoiceLink);
            sourceData.add(descr.toRecord());
        }

        // The DRS coupon send status is written only for 0 and above, which leaves -1 to mean
        // "never set".
        if(drsCouponSendStatus >= 0)
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDRSCouponSendStatus, 0, String.valueOf(drsCouponSendStatus));
            sourceData.add(descr.toRecord());
        }

        // Each print field becomes its own descriptor, and only when it is not empty, so an empty
        // field produces no record at all.
        if (!printName.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukNazwa, 0, printName);
            sourceData.add(descr.toRecord());
        }

        if (!printNip.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukNIP, 0, printNip);
            sourceData.add(descr.toRecord());
        }

        if (!printStreet.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukUlica, 0, printStreet);
            sourceData.add(descr.toRecord());
        }

        if (!buyerPostCode2.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukKod, 0, buyerPostCode2);
            sourceData.add(descr.toRecord());
        }

        if (!printCity.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukMiasto, 0, printCity);
            sourceData.add(descr.toRecord());
        }

        if (!printAddress.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukAdres, 0, printAddress);
            sourceData.add(descr.toRecord());
        }

        if (!printBank.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukBank, 0, printBank);
            sourceData.add(descr.toRecord());
        }

        if (!printAccount.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukKonto, 0, printAccount);
            sourceData.add(descr.toRecord());
        }

        if (!printHouseNo.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukNrDomu, 0, printHouseNo);
            sourceData.add(descr.toRecord());
        }

        if (!printFlatNo.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukNrLokalu, 0, printFlatNo);
            sourceData.add(descr.toRecord());
        }

        if (!printVoivodeship.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukWojewodztwo, 0, printVoivodeship);
            sourceData.add(descr.toRecord());
        }

        if (!printCounty.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukPowiat, 0, printCounty);
            sourceData.add(descr.toRecord());
        }

        if (!printCommune.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukGmina, 0, printCommune);
            sourceData.add(descr.toRecord());
        }

        if (!printPostOffice.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukPoczta, 0, printPostOffice);
            sourceData.add(descr.toRecord());
        }

        if (!printCountryName.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukKrajNazwa, 0, printCountryName);
            sourceData.add(descr.toRecord());
        }

        if (!printCountryCode.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescDrukKrajKod, 0, printCountryCode);
            sourceData.add(descr.toRecord());
        }

        // The payer print fields follow the same rule under the DescPlatnikDruk types.
        if (!payerPrintName.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukNazwa, 0, payerPrintName);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintNip.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukNIP, 0, payerPrintNip);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintStreet.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukUlica, 0, payerPrintStreet);
            sourceData.add(descr.toRecord());
        }

        if (!buyerPostCode.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukKod, 0, buyerPostCode);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintCity.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukMiasto, 0, payerPrintCity);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintAddress.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukAdres, 0, payerPrintAddress);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintBank.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukBank, 0, payerPrintBank);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintAccount.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukKonto, 0, payerPrintAccount);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintHouseNo.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukNrDomu, 0, payerPrintHouseNo);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintFlatNo.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukNrLokalu, 0, payerPrintFlatNo);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintVoivodeship.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukWojewodztwo, 0, payerPrintVoivodeship);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintCounty.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukPowiat, 0, payerPrintCounty);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintCommune.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukGmina, 0, payerPrintCommune);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintPostOffice.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukPoczta, 0, payerPrintPostOffice);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintCountryName.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukKrajNazwa, 0, payerPrintCountryName);
            sourceData.add(descr.toRecord());
        }

        if (!payerPrintCountryCode.isEmpty())
        {
            descr = new ReceiptDescriptor(this, DescriptionType.DescPlatnikDrukKrajKod, 0, payerPrintCountryCode);
            sourceData.add(descr.toRecord());
        }

        // The records keep the order in which they were added above.
        return sourceData.toArray(new Struct[0]);
    }

    /**
     * Applies a new VAT markup flag to every item, gastro children included because the items come
     * from getAllItems, and then recomputes the totals. Calling it with the current value does
     * nothing.
     */
    public void setAllItemsFlag(boolean value)
    {
        if (vatMarkup != value)
        {
            // Only the changeVatRate call is inside the loop. Each item receives the new value and
            // the old one, because vatMarkup still holds the old value until the loop finishes.
            // After that the field is updated once and the totals are recomputed once.
            for (ReceiptItem parentItem : getAllItems())
                parentItem.changeVatRate(value, vatMarkup);
                vatMarkup = value;
                recalculateTotals();
        }
    }

    public DiscountType getDiscountType()
    {
        return discountRoundupMethod;
    }

    public boolean isModified()
    {
        return modified;
    }

    /**
     * Returns the INSERT text with named parameters. As a side effect it stamps lastUpdate,
     * operationDate and closeDate with the database time, or with the device clock if that read
     * fails. Call toInsertParams afterwards so the parameters carry these stamps.
     */
    public String buildInsertQuery(boolean withNewFields) {
        try {
            lastUpdate = AppContext.getInstance().getDatabase().getCurrentDate();
        } catch (DatabaseException ignored) {
            lastUpdate = DateUtils.now();
        }

        // All three timestamps take the same value for a new row.
        operationDate = lastUpdate;
        closeDate = lastUpdate;

        // withNewFields adds VatMarkup, PrinterReportNumber, CustomerId2Type and CustomerId2 to
        // both the column list and the value list, in the same order. PrinterReportNumber is not a
        // parameter: SQL computes it as the largest FiscalReportLastNum in Config plus one, so 41
        // gives 42 and a missing row gives 1.
        return "INSERT INTO Receipt (" +
            "PosId, OperatorId, ShiftId, CustomerId, StoreId, TaxPayerId, IsActive, " +
            "Type, " + (withNewFields ? "VatMarkup, " : "") +
            "DocCounter, DocNr, OperationDate, CustomerCard, PostalCode, TotalBrutto, TotalNetto, TotalDiscount, " +
            "DepositSold, DepositReturned, TotalPrepaid, TotalBill, TotalToPay, PrinterStatus, " +
            "PrinterNumber, " +
            (withNewFields ? "PrinterReportNumber, " : "") +
            "ValueDiscount, DiscountRoundupMethod, Creation, LastUpdate, " +
            (withNewFields ? "CustomerId2Type, " : "") +
            (withNewFields ? "CustomerId2, " : "") +
            "ExtType, KaucjaDRSSold, KaucjaDRSReturned)" +
            "VALUES (" +
            ":PosId, :OperatorId, :ShiftId, :CustomerId, :StoreId, :TaxPayerId, :IsActive, " +
            ":Type, " + (withNewFields ? ":VatMarkup, " : "") +
            ":DocCounter, :DocNr, :OperationDate, :CustomerCard, :PostalCode, :TotalBrutto, :TotalNetto, :TotalDiscount, " +
            ":DepositSold, :DepositReturned, :TotalPrepaid, :TotalBill, :TotalToPay, :PrinterStatus, " +
            ":PrinterNumber, " +
            (withNewFields ? "(SELECT ifnull(MAX(ParamValue), 0) + 1 FROM Config" +
                " WHERE ParamName = 'FiscalReportLastNum'), " : "") +
            ":ValueDiscount, :DiscountRoundupMethod, :Creation, :LastUpdate, " +
            (withNewFields ? ":CustomerId2Type, " : "") +
            (withNewFields ? ":CustomerId2, " : "") +
            ":ExtType, :KaucjaDRSSold, :KaucjaDRSReturned)";
    }

    public String getDocumentText()
    {
        return textComment;
    }

    /**
     * True only when the non-storno items, gastro children included, are all v10_PACKAGE_DRS
     * packages and there is at least one of them. An empty receipt, or one holding only storno
     * items, gives false.
     */
    public boolean hasOnlyOneKindOfItems()
    {
        boolean containsDrsItem = false;
        boolean containsRegularItem = false;

        ArrayList<ReceiptItem> allItems = getAllItems();
        Iterator<ReceiptItem> iterator = allItems.iterator();
        while (iterator.hasNext())
        {
            ReceiptItem item = iterator.next();
            if (!item.isStorno())
            {
                if (item.getProductInfo().getProductType() == ProductType.v10_PACKAGE_DRS)
                {
                    containsDrsItem = true;
                } else
                {
                    containsRegularItem = true;
                }
            }

            // Stops as soon as both kinds have been seen, because the answer is then false.
            if (containsDrsItem && containsRegularItem)
            {
                return false;
            }
        }
        return containsDrsItem && !containsRegularItem;
    }

	private ArrayList<ReceiptItem> removedItems = new ArrayList<>();
	private ArrayList<Integer> itemIds = new ArrayList<>();
	private int reportNumber;
	private int sequenceNumber;
	private SourceSystem sourceSystem;
	private String additionalInfo;
	private int printCount;
	private String referenceNumber;
	private String remarks;
	private String ksefReferenceNumber;
	private String ksefElementReferenceNumber;
	private String upoNumber;
	private String ksefSendMode;
	private String extraInfo;
	private String customerPrintText;
	private String taxPayerPrintText;
	private String orderReference;
	private String deliveryInfo;

	public enum AutoburnMode
	{
		ca0_Autoburn_NO(0),
		ca1_Autoburn_YES(1);

		private final int code;

		AutoburnMode(int value){code = value;}

		public int getCode(){return this.code;}

		/**
		 * Unknown codes fall back to ca0_Autoburn_NO.
		 */
		public static AutoburnMode fromCode(int code)
		{
			for(AutoburnMode v : values())
			{
				if (v.getCode() == code)
				{
					return v;
				}
			}
			return ca0_Autoburn_NO;
		}
	}

	public enum RetPackType
	{
		rp0_RetPack_Normal(0), //paragon zwykly
		rp3_RetPack_DRS(3); //paragon DRS

		private final int code;

		RetPackType(int value){code = value;}

		/**
		 * Unknown codes fall back to rp0_RetPack_Normal.
		 */
		public static RetPackType fromCode(int code)
		{
			for (RetPackType v : values())
			{
				if (v.code == code)
				{
					return v;
				}
			}
			return rp0_RetPack_Normal;
		}
	}

	/**
	 * Paragon jest otwarty, zamknięty, zrapotowany
	 */
	public enum PackageState {
		bp0_Created(0),
		/**
		 * W trakcie otwarcia
		 */
		bp1_Open(1),
		/**
		 * Zamknięty
		 */
		bp2_Closed(2),
		bp3_Reported(3),
		/**
		 * Wydano
		 */
		bp4_Spent(4),
		/**
		 * Zniszczony
		 */
		bp5_Destroyed(5),
		/**
		 * Korygowany
		 */
		bp6_Correcting(6);

		private final int code;

		PackageState(int code) {
			this.code = code;
		}

		/**
		 * Unknown codes fall back to bp0_Created.
		 */
		public static PackageState fromCode(int code) {
			for (PackageState value : values()) {
				if (value.code == code)
					return value;
			}
			return bp0_Created;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Tworzenie obiektu struktury wysylkowej dokumentu
	 *
	 * @param db          Baza danych
	 * @param kidsVersion Wersja KIDSa - starsze wersje dostaja pozycje stornowane w DeletedDocItems
	 * @param forKids     Nieuzywany
	 * @return struktura dokumentu
	 * @throws DatabaseException
	 */
	public Struct buildSyncPayload(PosDatabase db, Version kidsVersion, boolean forKids) throws DatabaseException, UdrException
	{
		// Receivers at or above this version get storno lines inside DocItems. Older receivers get
		// them separately in DeletedDocItems, and in that case DocItems leaves them out.
		final Version minKidsVersionWithStorno = Versions.of(7, 8, 64, 161);

		// dt collects the whole payload. For returnable packaging, some keys put early are
		// overwritten further down.
		MapStruct dt = new MapStruct();

		// Gastro set items get their products assigned before any line is turned into payload.
		loadGastroSets(db);

		// The operator record is dereferenced below without a null check, so operatorId must name
		// an operator that exists in the database.
		Operator rec_op = db.findOperatorById(operatorId);
		OperatorShift rec_sh = null;
		try
		{
			// Frozen receipts have no cashier shift, so no shift is loaded and the shift fields
			// are sent as null.
			if (this.documentType != PosDatabase.DocumentType.dtFrozenReceipt)
			{
				rec_sh = db.loadShift(shiftId);
			}
		}
		catch (DatabaseException ex)
		{
			// Brak zmiany kasjera - logujemy blad i tworzymy zastepcza otwarta zmiane
			final String s = String.format("Błąd odczytu informacji o otwartej zmianie kasjera (ReceiptId=%d, ShiftId=%d)", receiptId, shiftId);
			AppContext.getLogger().logWithCause(Level.SEVERE, s, ex);
			final CalendarDate now = DateUtils.now();
			// The substitute shift carries the receipt's own operator and shift ids, with the
			// current time as both start and end. It feeds OperatorShiftType and ShiftExtId below.
			rec_sh = new OperatorShift(this.operatorId, this.shiftId, now, now, OperatorShift.ShiftStatus.st00_Open, OperatorShift.OperatorType.tp00_Cashier);
		}

		Customer cl = null;
		Customer tp = null;
		String cus = null;
		String cusNip = null;
		String tpy = null;
		// Customer and tax payer headers are looked up only for positive ids. A missing record
		// leaves the external ids and the NIP null, and those nulls are sent as they are.
		if (customerId > 0)
		{
			cl = db.loadDocumentHeader(customerId, false);
			if (cl != null)
			{
				cus = cl.getExternalId();
				cusNip = cl.getNip();
			}
		}

		if (taxPayerId > 0)
		{
			tp = db.loadDocumentHeader(taxPayerId, false);
			if (tp != null)
			{
				tpy = tp.getExternalId();
			}
		}

		// A receipt with an external id counts as an update of a document the receiver already
		// knows.
		dt.putInteger("IsDocUpdated", this.externalId == 0 ? 0 : 1);
		dt.putInteger("SystemNumber", this.receiptId);
		dt.putString("DocNumber", this.label);
		// docType and isActive are local copies, so the rewrite below changes only what is sent,
		// not the receipt.
		int docType = this.documentType.getValue();
		int isActive = this.active ? 1 : 0;
		if (this.documentType == PosDatabase.DocumentType.dtReceipt && isActive == 0)
		{
			// nieaktywny paragon wysylany jako aktywny dokument typu 2
			docType = 2;
			isActive = 1;
		}
		dt.putInteger("Type", docType);
		dt.putInteger("ExtType", this.extType);
		dt.putInteger("VatMarkup", this.vatMarkup ? 1 : 0);
		dt.putInteger("IsActive", isActive);
		// number goes out as PosId and version as LocalPosId, the same pairing both constructors
		// use.
		dt.putInteger("PosId", this.number);
		dt.putInteger("LocalPosId", this.version);
		dt.putDate("LastUpdate", this.lastUpdate.toDate());
		dt.putDate("DateTime", this.closeDate.toDate());

		dt.putInteger("OperatorId", this.operatorId);
		dt.putInteger("ShiftId", this.shiftId);
		dt.putString("OperatorExtId", rec_op.getExternalId());
		dt.putString("OperatorName", rec_op.getFullName());
		if (this.documentType == PosDatabase.DocumentType.dtFrozenReceipt)
		{
			dt.putInteger("OperatorShiftType", null);
			dt.putInteger("ShiftExtId", null);
		}
		else
		{
			// For non-frozen documents, ShiftExtId is null when the shift's external id is empty;
			// otherwise it is parsed, with -1 as the default.
			dt.putInteger("OperatorShiftType",
					rec_sh.operatorType.getCode());
			dt.putInteger("ShiftExtId", rec_sh.externalId.isEmpty()
					? null : StringUtils.parseIntOrDefault(rec_sh.externalId, -1));
		}
		dt.putString("PostalCode", this.postalCode);
		// Description carries the gastro info text for frozen receipts and displayName for returns
		// and DRS coupon issues. ReasonDescription below repeats displayName for those same two
		// types.
		String uwagi = "";
		switch (this.documentType)
		{
			case dtFrozenReceipt:
				uwagi = this.textInfo;
				break;
			case dtReturnToReceipt:
			case dtDRSCouponIssue:
				uwagi = this.displayName;
				break;
		}
		dt.putString("Description", uwagi);
		// Returnable packaging overwrites this with true further down.
		dt.putBoolean("NotChangeStockOnPcmSynchronization", false);
		dt.putInteger("LinkToAnotherDoc", 0);
		dt.putBoolean("IsIncludeReturnProductVatInVatRateInfo", false);

		// Returnable packaging sends only the customer's external id. An external release sends no
		// customer fields. Every other type sends the id (null for 0), the external id and an
		// empty CustomerInfo.
		if (this.documentType == PosDatabase.DocumentType.dtReturnablePackaging)
		{
			dt.putString("CustomerExternalId", cus);
		}
		else if (this.documentType != PosDatabase.DocumentType.dtReceiptExternalRelease)
		{
			dt.putInteger("CustomerId", this.customerId == 0 ? null : this.customerId);
			dt.putString("CustomerExtId", cus);
			dt.putStruct("CustomerInfo", new MapStruct());
		}
		// Tax payer fields are sent for every type, with an id of 0 sent as null.
		dt.putInteger("TaxPayerId", this.taxPayerId == 0 ? null : this.taxPayerId);
		dt.putString("TaxPayerExtId", tpy);

		// PrinterReportNumber and FiscalNumber carry the printer counters as loaded or set on this
		// receipt.
		dt.putInteger("PrinterStatus", this.fiscalStatus.getCode());
		dt.putInteger("PrinterReportNumber", this.printerReportNumber);
		dt.putInteger("FiscalNumber", this.printerNumber);
		dt.putString("CustomerCardCode", this.note);
		String powod = "";
		switch (this.documentType)
		{
			case dtReturnToReceipt:
			case dtDRSCouponIssue:
				powod = this.displayName;
				break;
		}
		dt.putString("ReasonDescription", powod);
		// The keys from AddOperatorExtId to AnotherDocOperationDate carry fixed values,
		// independent of the receipt.
		dt.putString("AddOperatorExtId", "");
		dt.putInteger("LinkType", 0);
		dt.putDecimal("CCRate", new BigDecimal(0));
		dt.putString("CCCustomerNumber", null);
		dt.putDecimal("TotalPrepaid", new BigDecimal(0));
		dt.putDate("AnotherDocOperationDate", null);
		dt.putInteger("DiscountRoundupMethod", this.discountRoundupMethod.getCode());
		// issuedate is the operation date, not closeDate.
		dt.putDate("issuedate", this.getStartTime().toDate());
		dt.putDate("PaymentToDate", null);

		// For invoices and receipts, PaidInPos is the amount to pay, and PaymentFormType is the
		// first payment's form, or cash when there are no payments. Other types send the first
		// payment's own value and form, or neither field when unpaid.
		if (getDocumentType() == PosDatabase.DocumentType.dtInvoiceFromReceipt || getDocumentType() == PosDatabase.DocumentType.dtInvoice
				|| getDocumentType() == PosDatabase.DocumentType.dtReceipt)
		{
			dt.putDecimal("PaidInPos", this.totalToPay.toBigDecimal());
			final PaymentType formType = this.payments.size() > 0 ? this.payments.get(0).getPaymentForm()
					.getType() : PaymentType.pt00_Cash;
			dt.putInteger("PaymentFormType", formType.getValue());

			// With a payment plan, the due date is sent and, while the plan is not completed,
			// PaidInPos is replaced by zero. Without a plan, PaymentToDate stays null.
			PaymentPlan paymentPlan = getDocumentStatus();
			if (paymentPlan != null)
			{
				dt.putDate("PaymentToDate", paymentPlan.getPaymentDate().toDate());
				if (!paymentPlan.isCompleted())
					dt.putDecimal("PaidInPos", Amounts.ZERO.toBigDecimal());
			}
		}
		else
		{
			if (this.payments.size() > 0)
			{
				dt.putDecimal("PaidInPos", this.payments.get(0).getValue().toBigDecimal());
				dt.putInteger("PaymentFormType",
						this.payments.get(0).getPaymentForm().getType().getValue());
			}
		}

		// ReceiptAdvanceID is sent only for advance receipts, matching the rule in buildInfos.
		if (documentType == PosDatabase.DocumentType.dtReceiptAdvance)
			dt.putString("ReceiptAdvanceID", this.receiptAdvanceId);

		// A selected phrase object wins. Otherwise a stored phrase id with text is looked up among
		// the phrases, and the stored text is sent rather than the phrase's own. An id that is not
		// found adds no PhraseDescription.
		if (customer2 != null)
		{
			MapStruct phraseInfo = new MapStruct();
			phraseInfo.putString("PhraseExternalId", customer2.getExternalId());
			phraseInfo.putString("PhraseText", customer2.getText());
			dt.putStruct("PhraseDescription", phraseInfo);
		}
		else if ((this.phraseId > 0) && !this.phraseText.isEmpty())
		{
			final Phrase descr = db.getPhrases(true, true, true, null).findById(this.phraseId);
			if (descr != null)
			{
				MapStruct phraseInfo = new MapStruct();
				phraseInfo.putString("PhraseExternalId", descr.getExternalId());
				phraseInfo.putString("PhraseText", this.phraseText);
				dt.putStruct("PhraseDescription", phraseInfo);
			}
		}

		// The GTU codes come from the cached getReceiptNumber result, rebuilt first if
		// recalculateTotals has cleared it.
		String grupyGTU = getReceiptNumber();
		if (!grupyGTU.isEmpty())
		{
			dt.putString("GrupyGTU", grupyGTU);

		}

		// wartosc kaucji, ktora odejmujemy od sum netto i brutto
		Decimal depositTotal = depositSold.subtract(depositReturned).add2(
				(cashTotal.subtract(cardTotal)));

		// Deposit amounts are removed from both sums: depositTotal is deposits sold minus
		// returned, plus DRS sold minus returned. With 5 sold, 2 returned, 1 DRS sold and 0.5 DRS
		// returned it is 3.5, so a totalBrutto of 103.50 is sent as 100.00. A DRS coupon issue
		// instead sends its totals negated, with no subtraction.
		Decimal wysylkaTotalNetto = (this.getDocumentType() == PosDatabase.DocumentType.dtDRSCouponIssue) ?
				this.totalNetto.negate() : this.totalNetto.subtract(depositTotal);
		Decimal wysylkaTotalBrutto = (this.getDocumentType() == PosDatabase.DocumentType.dtDRSCouponIssue) ?
				this.totalBrutto.negate() : this.totalBrutto.subtract(depositTotal);
		// VAT comes from the stored totals, before any deposit subtraction.
		Decimal wysylkaTotalVAT = this.totalBrutto.subtract(this.totalNetto);
		// Returns and invoice corrections send all three totals negated; for example, a 50.00
		// return goes out as -50.00.
		if (this.getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt || this.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection)
		{
			wysylkaTotalVAT = wysylkaTotalVAT.negate();
			wysylkaTotalBrutto = wysylkaTotalBrutto.negate();
			wysylkaTotalNetto = wysylkaTotalNetto.negate();
		}
		// Deposit amounts go out unchanged, even where the totals above are negated.
		dt.putDecimal("DepositSold", this.depositSold.toBigDecimal());
		dt.putDecimal("DepositReturned", this.depositReturned.toBigDecimal());

		dt.putDecimal("TotalNetto", wysylkaTotalNetto.toBigDecimal());
		dt.putDecimal("TotalVat", wysylkaTotalVAT.toBigDecimal());
		dt.putDecimal("TotalBrutto", wysylkaTotalBrutto.toBigDecimal());

		// totalToPay is sent as stored, which recalculateTotals has already negated for returns
		// and corrections.
		dt.putDecimal("TotalDiscount", this.totalDiscount.toBigDecimal());
		dt.putDecimal("TotalToPay", this.totalToPay.toBigDecimal());
		dt.putDecimal("ValueDiscount", this.valueDiscount.toBigDecimal());

		// TotalBillCount is sent as 0, while TotalBill carries the stored bill total.
		dt.putInteger("TotalBillCount", 0);
		dt.putDecimal("TotalBill", this.totalBill.toBigDecimal());



		// DRS bag fields are sent only for the bag document type, with nulls turned into empty
		// strings.
		if (this.documentType == PosDatabase.DocumentType.dtDRSPackBag)
		{
			final String initdata = this.changePayment != null ? this.changePayment
					.formatCompact() : "";
			dt.putString("DataZamkWorkaDRS", initdata);
			String initstr = this.drsFractionCode == null ? "" : this.drsFractionCode;
			dt.putString("KodFrakcjiWorkaDRS", initstr);
			initstr = this.drsPackBagCode == null ? "" : this.drsPackBagCode;
			dt.putString("KodWorkaDRS", initstr);
		}

		if (this.drsCouponEmitted)
		{
			dt.putBoolean("EmisjaKuponuDRS", true);
		}

		// The DRS deposit sums from recalculateTotals go out under the KaucjaDRS names, whatever
		// the document type.
		dt.putDecimal("KaucjaDRSSold", this.cashTotal.toBigDecimal());
		dt.putDecimal("KaucjaDRSReturned", this.cardTotal.toBigDecimal());

		// Dane faktury KSeF
		if (getDocumentType().isOneOf(PosDatabase.DocumentType.dtInvoiceFromReceipt))
		{
			// KSeF and print data are sent only for invoices created from receipts.
			dt.putString("zntxNrSesjiKSeF", this.ksefSessionNumber);
			dt.putString("zntxNrReferencyjnyKSeF", this.ksefReference);
			dt.putString("zntxNrReferencyjnyElementuKSeF", this.buyerAddress);
			dt.putString("zntxBladKSeF", this.ksefError);
			dt.putString("zntxNrFakturyKSeF", this.ksefInvoiceNumber);
			dt.putString("zntxNrUPO", this.buyerCodeLabel);
			dt.putString("zntxLinkFakturyKSeF", this.ksefInvoiceLink);
			dt.putString("statusWysylkiKsef", this.ksefSendStatus);
			dt.putString("acquisitionTimestampKsef", this.ksefAcquisitionTimestamp);
			dt.putString("rodzajWysylkiDokumentuDoKsef", this.ksefSendType);
			// buildCustomerPrintData reads the print* fields filled by loadPrintData, and
			// buildTaxPayerPrintData reads the payerPrint* fields filled by loadBuyerData. Those
			// loaders must have run for any print data to be present.
			MapStruct customerPrintData = buildCustomerPrintData();
			dt.putStruct("CustomerPrintData", customerPrintData);
			MapStruct taxPayerPrintData = buildTaxPayerPrintData();
			dt.putStruct("taxpayerprintdata", taxPayerPrintData);
			// bez danych klienta drukujemy dane platnika
			if (customerPrintData.isEmpty())
			{
				dt.putStruct("CustomerPrintData", taxPayerPrintData);
			}
		}

		//Line items
		ArrayList<ReceiptItem> lines = getAllItems();
		// The lines come from getAllItems, so each gastro child follows its parent and carries the
		// parent's item id.
		var quickList = new ArrayList();
		for (ReceiptItem line : lines)
		{
			// Newer receivers get every line. Older receivers get only non-storno lines here.
			if (kidsVersion.compareTo(minKidsVersionWithStorno) >= 0 || !line.isStorno())
			{
				MapStruct rec = RecordUtils.toMutableStruct(line.toPayload(db));

				// ParentReceiptItemId is set only in DocItems. The DeletedDocItems rows below do
				// not get it.
				if (line.getParentItem() != null)
				{
					rec.putInteger("ParentReceiptItemId", line.getParentItem().getItemId());
				}
				quickList.add(rec);
			}
		}

		dt.putTable("DocItems", RecordUtils.tableFromCollection(quickList));

		//DeletedDocItems - dla starszych wersji KIDSa
		lines = getAllItems();
		quickList = new ArrayList();
		// For newer receivers this table is sent empty.
		if (kidsVersion.compareTo(minKidsVersionWithStorno) < 0)
		{
			for (ReceiptItem deletedLine : lines)
			{
				if (deletedLine.isStorno())
				{
					quickList.add(deletedLine.toPayload(db));
				}
			}
		}

		dt.putTable("DeletedDocItems", RecordUtils.tableFromCollection(quickList));

		// VatRateInfo groups non-storno lines and DeletedVatRateInfo groups storno lines, both
		// without packages. groupItemsByOwner reads only top-level lines.
		var listWithVat = this.groupItemsByOwner(false, false);
		ArrayList zbior = new ArrayList();
		for (var elem : listWithVat)
		{
			zbior.add(elem.toRecord());
		}
		dt.putTable("VatRateInfo", RecordUtils.tableFromCollection(zbior));

		listWithVat = this.groupItemsByOwner(true, false);
		zbior = new ArrayList();
		for (var elem : listWithVat)
		{
			zbior.add(elem.toRecord());
		}
		dt.putTable("DeletedVatRateInfo", RecordUtils.tableFromCollection(zbior));

		//Payment forms
		Table tzbior = buildPaymentForms();
		// Payment rows are rewritten only for returns, corrections and invoices: totals and values
		// are rounded half up to two places and, for returns and corrections, negated. For every
		// other type, the buildPaymentForms output is sent as is.
		if (this.getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt || this.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection || this.getDocumentType() == PosDatabase.DocumentType.dtInvoice)
		{
			final int rowCount = tzbior.getCount();
			var newRes = new ArrayList(rowCount);
			for (int i = 0; i < rowCount; i++)
			{
				MapStruct zbiorPF = RecordUtils.toMutableStruct((Struct) tzbior.getRow(i));
				Decimal newTotal = Amounts.fromDecimal(zbiorPF.getBigDecimal("Total")).roundHalfUp(2);
				Decimal newTotalInCurrency = Amounts.fromDecimal(zbiorPF.getBigDecimal("TotalInCurrency")).roundHalfUp(2);

				if (this.getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt || this.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection)
				{
					newTotal = newTotal.negate();
					newTotalInCurrency = newTotalInCurrency.negate();
				}

				zbiorPF.putDecimal("Total", newTotal.toBigDecimal());
				zbiorPF.putDecimal("TotalInCurrency", newTotalInCurrency.toBigDecimal());

				Table payments = zbiorPF.getTable("PaymentForms");

				final int paymentCount = payments.getCount();
				var newPayments = new ArrayList(paymentCount);
				for (int j = 0; j < paymentCount; j++)
				{
					MapStruct payment = RecordUtils.toMutableStruct((Struct) payments.getRow(j));
					Decimal newValue, newValueInCurrency;
					// For invoices, values are zeroed when the payment plan's form is money
					// transfer and the current time is still before the plan's payment date. A
					// transfer due next week is sent as 0.00; the same transfer after its due date
					// is sent with its real value.
					if (this.getDocumentType() == PosDatabase.DocumentType.dtInvoice)
					{
						final PaymentType formType = this.payments.size() > 0 ? this.payments.get(0).getPaymentForm().getType() : PaymentType.pt00_Cash;
						final int formTypeInt = formType.getValue();
						PaymentPlan paymentPlan = getDocumentStatus();
						boolean dateOk = true;
						if (paymentPlan != null)
						{
							final CalendarDate paymentDate = paymentPlan.getPaymentDate();
							final CalendarDate now = DateUtils.now();
							if (now.compareTo(paymentDate) < 0)
								dateOk = false;
						}
						// przelew przed terminem platnosci - wartosci zerowe
						if (paymentPlan != null && paymentPlan.getPaymentFormType() == PaymentType.pt05_Moneytransfer &&
								(paymentPlan.getPaymentFormType() != PaymentType.pt05_Moneytransfer || !dateOk))
						{
							newValue = Amounts.ZERO;
							newValueInCurrency = Amounts.ZERO;
						}
						else
						{
							newValue = Amounts.fromDecimal(payment.getBigDecimal("Value")).roundHalfUp(2);
							newValueInCurrency = Amounts.fromDecimal(payment.getBigDecimal("ValueInCurrency")).roundHalfUp(2);
						}
					}
					else
					{
						newValue = Amounts.fromDecimal(payment.getBigDecimal("Value")).roundHalfUp(2);
						newValueInCurrency = Amounts.fromDecimal(payment.getBigDecimal("ValueInCurrency")).roundHalfUp(2);
					}
					// The row total above was negated as well, so row and payment amounts keep the
					// same sign.
					if (this.getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt || this.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection)
					{
						newValue = newValue.negate();
						newValueInCurrency = newValueInCurrency.negate();
					}
					payment.putDecimal("Value", newValue.toBigDecimal());
					payment.putDecimal("ValueInCurrency", newValueInCurrency.toBigDecimal());
					newPayments.add(payment);
				}
				zbiorPF.putTable("PaymentForms", RecordUtils.tableFromCollection(newPayments));

				newRes.add(zbiorPF);
			}
			tzbior = RecordUtils.tableFromCollection(newRes);
		}
		// CurrencyInfo has to be in place before addInvoiceDetails runs further down, because that
		// method returns early without it.
		dt.putTable("CurrencyInfo", tzbior);

		MapStruct docDesc = new MapStruct();

		// The UUID goes both into DocumentDescription and onto the top level, except for
		// returnable packaging.
		if (uuid != null && this.documentType != PosDatabase.DocumentType.dtReturnablePackaging)
		{
			docDesc.putString("TransactionUUID", uuid.toString());
			dt.putString("TransactionUUID", uuid.toString());
		}

		// CustomerNip prefers the tax id entered on the receipt (typeName) over the NIP of the
		// customer record.
		if (this.typeName != null && !this.typeName.isEmpty())
		{
			docDesc.putString("CustomerNip", this.typeName);
		}
		else if (cusNip != null && !cusNip.isEmpty())
		{
			docDesc.putString("CustomerNip", cusNip);
		}

		dt.putStruct("DocumentDescription", docDesc);


		// Gastro fields are added only when set. KitchenInfoOrderTime and FrozenKOSOrderStatus are
		// sent whenever the field is non-null, which their defaults are.
		MapStruct gastro = new MapStruct();
		if (this.textInfo != null && !this.textInfo.isEmpty())
		{
			gastro.putString("GastroInfo", this.textInfo);
		}

		if (this.kitchenComment != null && !this.kitchenComment.isEmpty())
		{
			gastro.putString("KitchenComment", this.kitchenComment);
		}

		if (this.gastroTableNumber != 0)
		{
			gastro.putString("GastroTableNumber", String.valueOf(this.gastroTableNumber));
		}

		if (this.kitchenOrderNo != 0)
		{
			gastro.putString("KitchenInfoOrderNo", String.valueOf(this.kitchenOrderNo));
		}

		if (this.kitchenOrderTime != null)
		{
			gastro.putString("KitchenInfoOrderTime", this.kitchenOrderTime.formatCompact());
		}

		if (this.kitchenStatus != null)
		{
			gastro.putString("FrozenKOSOrderStatus", this.kitchenStatus.getValue());
		}
		// The "NULL" placeholder that buildInfos writes for an empty done message is filtered out
		// here.
		if (this.buyerName != null && !this.buyerName.isEmpty() && !this.buyerName.equals("NULL"))
		{
			gastro.putString("FrozenKOSDoneMessage", this.buyerName);
		}

		dt.putStruct("GastroDescription", gastro);


		//Komentarz wolny
		if (!this.textComment.isEmpty())
			dt.putString("TextComment", this.textComment);

		// Only the coupon names are sent, one row per coupon.
		String[] couponNumbers = new String[this.coupons.size()];
		for (int i = 0; i < this.coupons.size(); i++)
			couponNumbers[i] = this.coupons.get(i).getName();
		dt.putTable("AdditionalLoyaltyCoupon", RecordUtils.createTable(couponNumbers));

		// These five tables are always sent empty.
		dt.putTable("AutomatyczneRecepturyDoParagonu", RecordUtils.createTable());
		dt.putTable("ConnectedDocument", RecordUtils.createTable());
		dt.putTable("BillInfo", RecordUtils.createTable());
		dt.putTable("LoyaltyPointsTable", RecordUtils.createTable());
		dt.putTable("ReceiptRateLogEntries", RecordUtils.createTable());

		// Adds ReceiptDate, RelatedReceipts and InvoicePayment for invoices, reading the
		// CurrencyInfo table already in dt.
		this.addInvoiceDetails(db, dt);

		// Returnable packaging gets a second set of keys. Some of them overwrite values put
		// earlier, such as NotChangeStockOnPcmSynchronization and CustomerPrintData.
		if (getDocumentType() == PosDatabase.DocumentType.dtReturnablePackaging)
		{
			dt.putBoolean("ObrotDlaFaktury", true);
			dt.putBoolean("NotChangeStockOnPcmSynchronization", true);

			dt.putInteger("DocumentType", this.getDocumentType().getValue());
			dt.putInteger("DocumentSource", 2);

			dt.putDate("IssueDateTime", this.getCloseDate().toDate());
			dt.putDate("DeliveryDateTime", this.getCloseDate().toDate());
			dt.putDate("CreationDateTime", this.getCloseDate().toDate());

			// MMId and IsPending here come from getDecimals and a fixed 4, not from
			// fiscalRevision.
			dt.putString("MMId", Integer.toString(this.getDecimals()));
			dt.putInteger("IsPending", 4);
			dt.putString("dokOpcjaAll",
					"1;0;0;1;1;1;0;0");
			// The retail totals repeat the sent net, VAT and gross from above, after the deposit
			// subtraction.
			dt.putDecimal("TotalRetailNetto", wysylkaTotalNetto.toBigDecimal());
			dt.putDecimal("TotalRetailVat", wysylkaTotalVAT.toBigDecimal());
			dt.putDecimal("TotalRetailBrutto", wysylkaTotalBrutto.toBigDecimal());

			dt.putStruct("CustomerPrintData", new MapStruct());
			dt.putBoolean("isSourceRetailVatFromValue", false);
			dt.putString("ExternalDocNumber", "");
			Decimal value0 = Amounts.ZERO;
			dt.putDecimal("Value1", value0.toBigDecimal());
			dt.putDecimal("Value2", value0.toBigDecimal());
			dt.putInteger("Value3", 0);

			dt.putBoolean("LastPart", true);
			dt.putInteger("Part", 0);

			// Only the first document found through the rtr08 relation is linked, and only when
			// its getDecimals value is non-zero.
			final int mmId = this.getDecimals();
			final int rotationNumber = this.getNumber();
			final List<Receipt>
					allRelated = db.listRelated(mmId, rotationNumber, PosDatabase.DocumentRelationType.rtr08_packagesRotationToReceipt);

			if(!allRelated.isEmpty())
			{
				final Receipt firstInvoice = allRelated.get(0);
				final int oId = firstInvoice.getDecimals();
				final int oType = firstInvoice.getDocumentType().getValue();

				if(oId != 0)
				{
					dt.putInteger("ObrotOpakFaktDoParWiazanie", oId);
					dt.putInteger("connDocumentType", oType);
					dt.putString("ObrotOpakFaktVATDocNr", firstInvoice.getLabel());

					// The table holds the single link built here.
					ArrayTable links = new ArrayTable(Struct.FieldType.STRUCT);
					MapStruct l1 = new MapStruct();
					l1.putString("DocId", Integer.toString(oId));
					l1.putInteger("DocumentType", oType);
					l1.putInteger("Type", PosDatabase.DocumentRelationType.rtr08_packagesRotationToReceipt.getValue());
					links.add(l1);

					if (links.getCount() > 0)
					{
						dt.putTable("ConnectedDocumentTable", links);
					}
				}
			}
		}

		return dt;

	}

	private int shiftNumber;
	private Store store;
	private boolean drsEmitted;
	private String ksefElementReference;
	private String textComment2;

	private String kitchenOperatorLogin;
	private String kitchenDoneMessage;

	/**
	 * Counts non-storno top-level lines. Gastro children and set components are not counted,
	 * unlike in countAllPositions.
	 */
	public int countActiveItems (){
		int count = 0;
		for(ReceiptItem item: lines){
			if (!item.isStorno()){
				count ++;
			}
		}
		return count;
	}

	public int getShiftNumber() {
		return this.shiftNumber;
	}

	/**
	 * Assigns products to the components of each top-level v06_MELVILIX item. buildSyncPayload
	 * calls it before reading any line.
	 */
	public void loadGastroSets(QueryService queryService) throws DatabaseException {
		for (ReceiptItem item : this.lines) {
			if (item.getProductInfo().getProductType() == ProductType.v06_MELVILIX) {
				item.getMelviLix().assignProduct(queryService);
			}
		}
	}

	// Active positions; a gastro set counts as the number of its components.
	public int countAllPositions() {
		int count = 0;
		for (ReceiptItem item : this.lines) {
			if (item.isStorno()) {
				continue;
			}
			if (item.getProductInfo().getProductType() == ProductType.v06_MELVILIX) {
				count += item.getMelviLix().getPaidLines().size();
				continue;
			}
			count++;
		}
		return count;
	}
	public List<DocumentManager.ReceiptItem> getCoupons() {
		return coupons;
	}

	/**
	 * Inverse of buildInfos. Each descriptor row updates its field, texts split over several
	 * ordinals are joined again, and rows with no field go to comments. Loading the same rows
	 * twice appends the unrecognised ones to comments a second time.
	 */
	public void applyDescriptors(Struct[] records) {
		ReceiptDescriptor rec;
		// Tracks whether an application type record was seen; without one, the receipt ends up as
		// Unknown.
		boolean appdeskApl = false;
		for (Struct r : records) {
			rec = new ReceiptDescriptor(this, r);

			// texts split into several records are joined by their ordinal
			switch (rec.type) {
			// UUID.fromString throws IllegalArgumentException on malformed text, which ends the
			// whole load.
			case DescTransactionUUID:
				this.uuid = UUID.fromString(rec.description);
				break;
			case DescDateRealizationShoper:
				this.dataDodania = rec.description;
				break;
			case DescCashierShiftType:
				this.cashierShiftType = rec.description;
				break;
			case DescReceiptAdvanceID:
				this.receiptAdvanceId = rec.description;
				break;
			case DescPhraseId:
				// A phrase id that is not a number becomes -1, which buildInfos will not write
				// back, since it needs a positive id.
				this.phraseId = StringUtils.parseInt(rec.description, -1);
				break;
			case DescPhraseText:
				// Ordinal 0 starts the text anew and each later ordinal appends to it, so pieces
				// must arrive in ordinal order: "abc" at 0 and "def" at 1 give "abcdef". Split
				// texts handled this way are also passed through normalize.
				this.phraseText = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.phraseText + StringUtils.normalize(rec.description);
				break;
			case DescStockReservation:
				this.stockReservation = rec.description;
				break;
			case DescComplement:
				this.complement = rec.description;
				break;
			case DescInventInfo:
				this.inventInfo = rec.description;
				break;
			case DescInventDocSendStatus:
				// Unparsable text gives -1, which fromCode maps to null, meaning no export state.
				this.exportState = ExportState.fromCode(StringUtils.parseInt(rec.description, -1));
				break;
			case DescSalesWithoutStock:
				this.salesWithoutStock = rec.description;
				break;
			case DescCompleter:
				this.completer = rec.description;
				break;
			case DescNrSesjiKsef:
				this.ksefSessionNumber = rec.description;
				break;
			case DescNrReferencyjnyKsef:
				this.ksefReference = rec.description;
				break;
			case DescNrReferencyjnyElementuKseF:
				this.buyerAddress = rec.description;
				break;
			case DescBladKsef:
				this.ksefError = rec.description;
				break;
			case DescStatusWysylkiKsef:
				this.ksefSendStatus = rec.description;
				break;
			case DescAcquisitionTimestampKsef:
				this.ksefAcquisitionTimestamp = rec.description;
				break;
			case DescNrFakturyKSeF:
				this.ksefInvoiceNumber = rec.description;
				break;
			case DescNrUPO:
				this.buyerCodeLabel = rec.description;
				break;
			case DescRodzajWysylkiDokumentuDoKsef:
				this.ksefSendType = rec.description;
				break;
			case DescLinkFakturyKsef:
				this.ksefInvoiceLink = rec.description;
				break;
			case DescRecEditorInfo: {
				// The editor info is a semicolon list, and only its fifth field is used here: the
				// cached index buildInfos wrote. With fewer than five fields, cachedIndex keeps its
				// previous value. A fifth field that does not parse gives -1 (drawn again).
				String[] parts=StringUtils.split(rec.description,";");
				if(parts.length>=5) {
					this.cachedIndex = StringUtils.parseInt(parts[4],-1);
				}
				break;
			}
			// Only the third and fourth fields are read. A text with fewer than four fields leaves
			// both values unchanged. "null" in the third field parses to 0.
			case DescExtRecInfo:{
				String[] parts=StringUtils.split(rec.description,";");
				if(parts.length>=4) {
					this.extRecFirst=StringUtils.parseInt(parts[2],0);
					this.dokId=StringUtils.parseInt(parts[3],0);
				}
				break;
			}
			case DescDRSFractionCode:
				this.drsFractionCode = rec.description;
				break;
			case DescDRSPackBagCode:
				this.drsPackBagCode = rec.description;
				break;
			case DescDRSPackBagDateClose:
				try {
					this.changePayment = DateUtils.parseCompact(rec.description);
				} catch (Exception ex) {
					this.changePayment = null;
				}
				break;
			// Only the exact text "1" counts as emitted.
			case DescDRSCouponEmitted:
				this.drsCouponEmitted = rec.description.equals("1");
				break;
			case DescDRSCouponSendStatus:
				// Unparsable text gives -1, the value meaning "never set".
				this.drsCouponSendStatus = StringUtils.parseInt(rec.description, -1);
				break;
			case DescDRSMixFractions:
				this.drsMixFractions = rec.description;
				break;
			// Each print and payer-print descriptor fills exactly one field. No record for a field
			// leaves its previous value in place.
			case DescDrukNazwa:
				this.printName = rec.description;
				break;
			case DescDrukNIP:
				this.printNip = rec.description;
				break;
			case DescDrukUlica:
				this.printStreet = rec.description;
				break;
			case DescDrukKod:
				this.buyerPostCode2 = rec.description;
				break;
			case DescDrukMiasto:
				this.printCity = rec.description;
				break;
			case DescDrukAdres:
				this.printAddress = rec.description;
				break;
			case DescDrukBank:
				this.printBank = rec.description;
				break;
			case DescDrukKonto:
				this.printAccount = rec.description;
				break;
			case DescDrukNrDomu:
				this.printHouseNo = rec.description;
				break;
			case DescDrukNrLokalu:
				this.printFlatNo = rec.description;
				break;
			case DescDrukWojewodztwo:
				this.printVoivodeship = rec.description;
				break;
			case DescDrukPowiat:
				this.printCounty = rec.description;
				break;
			case DescDrukGmina:
				this.printCommune = rec.description;
				break;
			case DescDrukPoczta:
				this.printPostOffice = rec.description;
				break;
			case DescDrukKrajNazwa:
				this.printCountryName = rec.description;
				break;
			case DescDrukKrajKod:
				this.printCountryCode = rec.description;
				break;
			case DescPlatnikDrukNazwa:
				this.payerPrintName = rec.description;
				break;
			case DescPlatnikDrukNIP:
				this.payerPrintNip = rec.description;
				break;
			case DescPlatnikDrukUlica:
				this.payerPrintStreet = rec.description;
				break;
			case DescPlatnikDrukKod:
				this.buyerPostCode = rec.description;
				break;
			case DescPlatnikDrukMiasto:
				this.payerPrintCity = rec.description;
				break;
			case DescPlatnikDrukAdres:
				this.payerPrintAddress = rec.description;
				break;
			case DescPlatnikDrukBank:
				this.payerPrintBank = rec.description;
				break;
			case DescPlatnikDrukKonto:
				this.payerPrintAccount = rec.description;
				break;
			case DescPlatnikDrukNrDomu:
				this.payerPrintHouseNo = rec.description;
				break;
			case DescPlatnikDrukNrLokalu:
				this.payerPrintFlatNo = rec.description;
				break;
			case DescPlatnikDrukWojewodztwo:
				this.payerPrintVoivodeship = rec.description;
				break;
			case DescPlatnikDrukPowiat:
				this.payerPrintCounty = rec.description;
				break;
			case DescPlatnikDrukGmina:
				this.payerPrintCommune = rec.description;
				break;
			case DescPlatnikDrukPoczta:
				this.payerPrintPostOffice = rec.description;
				break;
			case DescPlatnikDrukKrajNazwa:
				this.payerPrintCountryName = rec.description;
				break;
			case DescPlatnikDrukKrajKod:
				this.payerPrintCountryCode = rec.description;
				break;
			case DescTextInfo:
				this.textInfo = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.textInfo + StringUtils.normalize(rec.description);
				break;
			// A non-numeric table number becomes 0.
			case DescGastroTableNumber:
				this.gastroTableNumber = StringUtils.parseInt(rec.description, 0);
				break;
			// These record types are read but deliberately not stored, and are not copied into
			// comments.
			case DescGastroComments:
			case DescExtRecItemsInfo:
				break;
			case DescDocumentTextComment:
				this.textComment = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.textComment + StringUtils.normalize(rec.description);
				break;
			case DescKitchenComment:
				// Kitchen comment pieces are joined without normalize, unlike the other split
				// texts.
				this.kitchenComment = rec.ordinal == 0 ? rec.description : this.kitchenComment + rec.description;
				break;
			case DescFrozenKOSOrderStatus:
				// Unmatched status text falls back to ksNotSent.
				this.kitchenStatus = KitchenStatus.fromString(rec.description);
				break;
			case DescFrozenKOSOperatorLogin:
				this.buyerTaxId = rec.description;
				break;
			case DescFrozenKOSDoneMessage:
				this.buyerName = rec.description;
				break;
			case DescRandomText1:
				this.randomText1 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText1 + StringUtils.normalize(rec.description);
				break;
			// Boolean.valueOf gives true only for "true", case ignored.
			case DescLockedForEditionGastro:
				this.locked = Boolean.valueOf(rec.description);
				break;
			case DescRandomText2:
				this.randomText2 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText2 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText3:
				this.randomText3 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText3 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText4:
				this.randomText4 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText4 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText5:
				this.randomText5 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText5 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText6:
				this.randomText6 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText6 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText7:
				this.randomText7 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText7 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText8:
				this.randomText8 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText8 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText9:
				this.randomText9 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText9 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText10:
				this.randomText10 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText10 + StringUtils.normalize(rec.description);
				break;
			case DescFrozenReceiptLastEditedPosId:
				this.lastEditedPosId = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.lastEditedPosId + StringUtils.normalize(rec.description);
				break;
			// docTitle holds the kitchen position number that buildInfos writes back under the
			// same type.
			case DescKitchenInfoPosNo:
				docTitle = StringUtils.normalize(rec.description);
				break;
			case DescKitchenInfoOrderNo:
				kitchenOrderNo = StringUtils.parseInt(rec.description, 0);
				break;
			// A non-numeric time becomes 0 milliseconds.
			case DescKitchenInfoOrderTime:
				long timeStamp = StringUtils.parseLong(rec.description, 0L);
				kitchenOrderTime = DateUtils.fromMillis(timeStamp);
				break;
			// Fills displayName, which buildSyncPayload sends as the description and the reason of
			// returns and DRS coupon issues.
			case DescReceipRefundCashOutDescription:
				this.displayName = rec.ordinal == 0 ? rec.description : this.displayName + rec.description;
				break;
			case DescApplicationType:
				if (rec.description.equals("PcPos")) {
					this.applicationType = SourceSystem.PcPos;
				} else if (rec.description.equals("AndroBiller")) {
					this.applicationType = SourceSystem.AndroBiller;
				} else {
					// Any value other than the two known names is kept as Unknown, and its record
					// is also kept in comments, which buildInfos writes back.
					this.applicationType = SourceSystem.Unknown;
					this.comments.add(rec);
				}
				appdeskApl = true;
				break;
			// Record types with no field of their own are kept in comments in the order they
			// arrived.
			default:
				this.comments.add(rec);
			}
		}
		if (!appdeskApl) {
			this.applicationType = SourceSystem.Unknown;
		}
	}


	/**
	 * Returns totalBrutto minus what the active lines would cost at their reference price: the
	 * minimum price for open-price products, the price otherwise. With totalBrutto 120.00, an
	 * open-price line at minimum 10.00 × 2 and a line at 50.00 × 2, the result is 0.00.
	 */
	public Decimal calculateTotal() {
		Decimal s = Amounts.ZERO;
		for (ReceiptItem item : getActiveItems()) {
			Decimal gross;
			if (!item.isStorno() && item.getProductInfo().getPriceModifyLevel().equals(TerminalMode.pml1_Open)) {
				gross = item.getPriceMin();
			} else if (!item.isStorno() && !item.getProductInfo().getPriceModifyLevel().equals(TerminalMode.pml1_Open)){
				gross = item.getPrice();
			} else {
				continue;
			}
			s = s.add2(gross.multiply(item.getQuantity()));
		}
		// A positive result means the receipt total lies above that reference.
		return getNormalSum().subtract(s);
	}

	public void setDocumentComment(String textComment) {
		this.modified = true;
		this.textComment = textComment;
	}

	/**
	 * pageWidth is handed to LineItemProvider as its mode, which passes it on to each item's
	 * createItemInfo.
	 */
	public app.journal.Receipt createReceiptWriter(int pageWidth, PosDatabase database) {
		return new LineItemProvider(pageWidth, database);
	}

	public void setCalcSettings(FiscalPrinter.Callback calcSettings) {
		this.calcSettings = calcSettings;
	}

	public FiscalPrinter.Callback getCalcSettings() {
		return calcSettings;
	}


	/**
	 * Only invoices made from a receipt, with a positive tax payer id, load their print fields from the
	 * customer header. The address is empty when the customer has no street address; otherwise it
	 * reads "Street 1, 00-000 City". The post code field is filled from the customer's internal
	 * id. A database error is rethrown unchecked.
	 */
	public void loadPrintData() {
		try {
			if (getTaxPayerId() > 0) {
				if (getDocumentType().isOneOf(PosDatabase.DocumentType.dtInvoiceFromReceipt)) {
					Customer customer = AppContext.getSession().getDatabase().loadDocumentHeader(getTaxPayerId(), false);
					this.printName = customer.getName();
					this.printNip = customer.getNip();
					this.printStreet = customer.getStreet();
					this.buyerPostCode2 = customer.getInternalId();
					this.printCity = customer.getCityName();
					this.printAddress = customer.getAddress().isEmpty() ? "" : customer.getAddress() + ", " + customer.getInternalId() + " " + customer.getCityName();
					this.printAccount = customer.getBankAccount();
					this.printHouseNo = customer.getHouse();
					this.printFlatNo = customer.getApartmentNo();
					this.printVoivodeship = customer.getVoivodeship();
					this.printCounty = customer.getCounty();
					this.printCommune = customer.getCommune();
					// printPostOffice takes the customer's getCity, while printCity takes
					// getCityName.
					this.printPostOffice = customer.getCity();
					this.printCountryName = customer.loadCountryDictionary().getNameById(customer.getCountryId());
					this.printCountryCode = customer.loadCountryDictionary().getCodeById(customer.getCountryId());
				}
			}
		} catch (DatabaseException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Builds a template context that reads shop, operator, customer and tax payer data from the
	 * database. createPrintJob is the variant that needs no database.
	 */
	public TemplateContext createSender(SharedPreferences preferences, PosDatabase database) {
		return new ReceiptPrintLayout(this, preferences, database);
	}

	public void setDrsFractionCode(String drsFractionCode) {
		this.modified = true;
		this.drsFractionCode = drsFractionCode;
	}

	public void setDrsCouponEmitted(boolean drsCouponEmitted) {
		this.modified = true;
		this.drsCouponEmitted = drsCouponEmitted;
	}

	public void setDrsMixFractions(String drsMixFractions) {
		this.modified = true;
		this.drsMixFractions = drsMixFractions;
	}

	public ArrayList<LoyaltyTicket.OptionEntry> getDiscountList() {
		return discountList;
	}

	private String cachedName;

	public int getTableNumber() {
		return gastroTableNumber;
	}


	public void setAcquisitionTimestamp(String acquisitionTimestamp) {
		this.ksefAcquisitionTimestamp = acquisitionTimestamp;
	}

	public void setCashierShiftType(String cashierShiftType) {
		this.modified = true;
		this.cashierShiftType = cashierShiftType;
	}

	/**
	 * Returns the transition array built by loadItems, not the positions held in lines.
	 */
	public ReceiptItem[] getItems() {
		return items;
	}

	private Identifier shiftManager;
	public Identifier getShiftManager() {
		return this.shiftManager;
	}

	public String getKitchenComment() {
		return kitchenComment;
	}

	/**
	 * With includeVAT, the first line equal to the given one is only marked storno and stays in
	 * lines, so storno-aware output still shows it. Without it, the line is removed outright. Both
	 * paths mark the receipt modified and recompute the totals.
	 */
	public void removeItem(ReceiptItem line, boolean includeVAT) {
		this.modified = true;
		if (includeVAT) {
			for(int i = 0; i < lines.size(); i++){
				ReceiptItem item = lines.get(i);
				if (item.equals(line)) {
					item.setStorno(true);
					break;
				}
			}
		} else {
			this.lines.remove(line);
		}
		this.recalculateTotals();
	}

	public ExportState getInventDocSendStatus() {
		return exportState;
	}

	public KitchenStatus getKitchenSendStatus() {
		return kitchenStatus;
	}

	public boolean isExported() {
		return cancelled;
	}

	// Assigns the next free kitchen order number (1..99) on first use; 0 when none is free.
	public int nextKitchenOrderNo(boolean single) {
		// An existing number is returned unchanged, so a receipt keeps the first number it
		// obtained.
		if (this.kitchenOrderNo == 0) {
			// A number is drawn only for a single order in that session variant; otherwise 0, or
			// the existing value, comes back.
			if (single && AppContext.getSession().getVariant().equals("AndroPos")) {
				try {
					PosDatabase database = AppContext.getSession().getDatabase();
					// The candidate is the stored dtKitchenOrder counter plus one, wrapped back to
					// 1 past 99: a stored 41 gives 42, a stored 99 gives 1.
					this.kitchenOrderNo = 1 + database.findIntValue(PosDatabase.DocumentType.dtKitchenOrder, 0);
					if (kitchenOrderNo > 99) {
						this.kitchenOrderNo = 1;
					}
					int retries = 0;
					// Each number held by an active frozen receipt is skipped by adding one. After
					// more than 100 tries the number is cleared and 0 returned. The loop does not
					// wrap, so skipping from 99 moves on to 100.
					while (!isNotFrozen(kitchenOrderNo)) {
						this.kitchenOrderNo += 1;
						retries++;
						if (retries > 100) {
							this.kitchenOrderNo = 0;
							return 0;
						}
					}
					// The chosen number becomes the new counter value, so the next receipt starts
					// its search after it.
					database.updateNumbering(PosDatabase.DocumentType.dtKitchenOrder, 0, kitchenOrderNo);
				} catch (DatabaseException ex) {
				}
			}
		}
		// A database error inside the block skips the counter update, and the number reached so
		// far is kept and returned.
		return this.kitchenOrderNo;
	}

	/**
	 * Adds each sold line's quantity and gross to the product stock totals. minus undoes an
	 * earlier call. Returns and corrections flip the sign again, so a return passed with minus
	 * adds back. Gastro set parents and storno lines are skipped, while set children are counted.
	 */
	public void updateTotalizers(boolean minus, PosDatabase database, AppLogger logger) {
		for (ReceiptItem item : this.getAllItems()) {
			if (!(item.getProductInfo().getProductType() == ProductType.v06_MELVILIX || item.isStorno())) {
				int currentProductId = item.getProductInfo().getProductId();
				Decimal quantityValue = item.getQuantity();
				if (minus) {
					quantityValue = quantityValue.negate();
				}
				// Quantity is rounded to 3 places and value to 2 places before any scaling.
				Decimal soldAmount = quantityValue.roundHalfUp(3);
				Decimal totalBrutto = item.getTotalBrutto();
				if (minus) {
					totalBrutto = totalBrutto.negate();
				}
				Decimal soldValue = totalBrutto.roundHalfUp(2);
				// A set child is scaled by its parent's quantity: child quantity 2 and gross 10.00
				// under a parent of 3 give 6.000 and 30.00.
				if (item.getParentItem() != null) {
					soldAmount = soldAmount.multiply(item.getParentItem().getQuantity()).roundHalfUp(3);
					soldValue = soldValue.multiply(item.getParentItem().getQuantity()).roundHalfUp(2);
				}
				if (this.getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt || this.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection) {
					soldAmount = soldAmount.negate();
					soldValue = soldValue.negate();
				}
				// A failing product is logged if a logger is given, and the loop carries on, so
				// updates already made stay applied.
				try {
					database.updateProductStock(currentProductId, soldAmount, soldValue, soldAmount, Amounts.ZERO);
				} catch (DatabaseException de) {
					if (logger != null) {
						String errorMsg = String.format("Błąd modyfikacji totalizerów: ProductId=%d, SoldAmount=%s, SoldValue=%s",
								currentProductId, soldAmount.toString(), soldValue.toString());
						logger.logWithCause(Level.SEVERE, errorMsg, de);
					}
				}
			}
		}
	}

	/**
	 * Counts non-storno top-level lines whose product type is a package.
	 */
	public int countFiscalItems() {
		int result = 0;
		for (ReceiptItem item : this.lines) {
			if (!item.isStorno() && item.getProductInfo().getProductType().isPackage()) {
				result += 1;
			}
		}
		return result;
	}


	public void onCommitted() {

	}

	public void setTextInfo(String textInfo) {
		this.modified = true;
		this.textInfo = textInfo;
	}
	/**
	 * The number is built once and then reused from cachedLabel on later calls.
	 */
	public String getReceiptNumber() {
		if(cachedLabel == null){
			joinSourceNames();
		}
		return cachedLabel;
	}
	public List<ReceiptPaymentBon> getPaymentTypes() {
		return paymentTypes;
	}
	public void setKitchenComment(String comment) {
		this.modified = true;
		this.kitchenComment = comment;
	}

	/**
	 * Returns the payment plan set through setOwner, or null.
	 */
	public PaymentPlan getDocumentStatus() {
		return this.currentShift;
	}

	public void setKitchenOrderNo(int orderNo) {
		this.modified = true;
		this.kitchenOrderNo = orderNo;
	}

	/**
	 * Counts every top-level line, storno ones included.
	 */
	public int getItemCount() {
		return this.lines.size();
	}

	public void setShiftNumber(int shiftNumber) {
		this.shiftNumber = shiftNumber;
	}

	public void setExternalId(int externalId) {
		this.externalId = externalId;
	}

	public void setReceiptTypeCode(int receiptTypeCode) {
		this.extType = receiptTypeCode;
	}

	/**
	 * Reads extType as an OrderStatus; setPrintMode and setReceiptTypeCode write it.
	 */
	public PosDatabase.OrderStatus getReceiptType() {
		return PosDatabase.OrderStatus.fromValue(this.extType);
	}

	public void setExported(boolean inventReportExportEnabled, Decimal drsInventReportMaxValue) {
		this.cancelled = inventReportExportEnabled;
		this.adjustment = drsInventReportMaxValue;
	}

	public void addDiscount(LoyaltyTicket.OptionEntry discountItem) {
		this.discountList.add(discountItem);
	}


	/**
	 * The operation date serves as the start time. setPrimaryPayment and the SQL builders
	 * overwrite it.
	 */
	public CalendarDate getStartTime() {
		return this.operationDate;
	}
	public CalendarDate getEndTime() {
		return this.lastUpdate;
	}

	public String getTextInfo() {
		return textInfo;
	}

	public enum BillingEvent {
		be0_Creation(0),
		be1_Closing(1),
		be2_Reporting(2);

		private final int code;

		BillingEvent(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}


	public enum WzKind {
		et3_WZPar_Common(0),
		et3_WZPar_WarsSprzedaz(1),
		et3_WZPar_WarsRozchod(2),
		et3_WZPar(3);

		private final int code;

		WzKind(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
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
		 * Unknown codes fall back to et2_Common. importFrozenReceipt writes et2_FrozenFromCloud
		 * into extType.
		 */
		public static SourceType fromCode(int code) {
			for (SourceType value : values()) {
				if (value.code == code)
					return value;
			}
			return et2_Common;
		}

		public int getCode() {
			return code;
		}
	}
	private int sourceNumber;

	/**
	 * Data source for print templates. formatValue answers per-row fields by index, measureHeight
	 * gives the row count of each data source, and resolveValue answers single fields. Row counts
	 * and row values are built from the same lists; if they drifted apart, a template would ask
	 * for indexes that do not exist.
	 */
	private class ReceiptPrintLayout implements TemplateContext {
        /**
         * Three footer lines from the FiscalPrinter settings. ds_Footer reports three rows, even
         * for empty lines.
         */
        private String addLines[] = new String[3];
		private SharedPreferences prefs;
		private PosDatabase dataContext;
		private Operator formatter;
		private Customer buyerRecord;
		private FiscalSettings printer;
		private PrefStore settings;
		private Customer buyer;
		/**
		 * Address and tax id lines of the customer, read as if_CustomerText rows.
		 */
		private ArrayList<String> additionalTabs;
        /**
         * Marketing lines. Only the print-job constructor fills them, from randomText1 split at
         * newlines.
         */
        private String extraLines[] = new String[0];
		/**
		 * Chooses which product text is appended to each line. It stays NONE when the setting is
		 * missing or is not a LineType name.
		 */
		private LineType descriptionMode = LineType.NONE;
		/**
		 * Non-storno lines printed as product rows.
		 */
		private ArrayList<ReceiptItem> lineItems = new ArrayList<>();
		/**
		 * Package totals grouped by product group. collectLines fills it; collectPlainLines leaves
		 * it empty.
		 */
		private ArrayList<LineAmounts> groupList = new ArrayList<>();
		protected final String[] narrowLines;
		protected final String[] shopNameLinesA4;
		/**
		 * Address and tax id lines of the tax payer, read as if_TaxPayerText rows.
		 */
		private ArrayList<String> rightNames;

		/**
		 * Loads the shop, operator, customer (getCustomerId) and tax payer (getTaxPayerId)
		 * records. A database error is only logged and leaves that record and the ones after it
		 * null.
		 */
		private ReceiptPrintLayout(Receipt receipt, SharedPreferences sharedPrefs, PosDatabase db) {
			this.prefs = sharedPrefs;
			this.dataContext = db;
			additionalTabs = new ArrayList<>();
			rightNames = new ArrayList<>();
			try {
				printer = dataContext.readShopInfo();
				formatter = dataContext.findOperatorById(receipt.getOperatorId());
				buyerRecord = dataContext.loadDocumentHeader(getCustomerId(), false);
				buyer = dataContext.loadDocumentHeader(getTaxPayerId(), false);
			} catch (DatabaseException ex) {
				AppContext.getLogger().log(Level.SEVERE, ex.toString());
			}
			// Footer lines and the description mode come from the FiscalPrinter settings store.
			settings = AppContext.getSettings().getStore("FiscalPrinter");
			addLines[0] = settings.readStringOr("AddLine1", "");
			addLines[1] = settings.readStringOr("AddLine2", "");
			addLines[2] = settings.readStringOr("AddLine3", "");
			// The setting is upper-cased before valueOf, so "desc1" selects DESC1. Any failure
			// keeps NONE.
			try {
				descriptionMode = LineType.valueOf(settings.readStringOr(
						"PrintLineDescription", "NONE").toUpperCase());
			} catch (Throwable ignored) {
			}
			// The shop name is split into 33-character lines for narrow templates and 90-character
			// lines for A4. ds_ShopName and ds_ShopNameA4 report these two counts.
			narrowLines = StringUtils.splitLines(printer.getName(), 33);
			shopNameLinesA4 = StringUtils.splitLines(printer.getName(), 90);
			// The buyer and payer texts are built here, before measureHeight counts them.
			addCustomerTexts(buyerRecord);
			addTaxPayerTexts();

			// Packages are split off into groupList here, so product rows never include them.
			collectLines();
		}

		/**
		 * Print-job variant with the settings and operator supplied and no database. dataContext,
		 * buyerRecord and buyer stay null, packages are not grouped, and the customer and tax
		 * payer texts stay empty.
		 */
		private ReceiptPrintLayout(Receipt receipt, FiscalSettings fiscal, PrefStore store, Operator op) {
			printer = fiscal;
			settings = store;
			addLines[0] = settings.readStringOr("AddLine1", "");
			addLines[1] = settings.readStringOr("AddLine2", "");
			addLines[2] = settings.readStringOr("AddLine3", "");
			try {
				descriptionMode = LineType.valueOf(settings.readStringOr(
						"PrintLineDescription", "NONE").toUpperCase());
			} catch (Throwable ignored) {
			}
			// randomText1 is split at "\n", so a two-line info text gives two marketing rows.
			if (randomText1 != null)
				extraLines = StringUtils.split(randomText1, "\n");
			formatter = op;
			narrowLines = StringUtils.splitLines(fiscal.getName(), 33);
			shopNameLinesA4 = StringUtils.splitLines(fiscal.getName(), 90);

			collectPlainLines();
		}

		/**
		 * Merges a package line into the group with the same product group id, or starts a new
		 * group. Returned lines add quantity to discountTotal and an amount to vatTotal. Sold
		 * lines add to grossTotal and netTotal. The template reads the returned totals as "in" and
		 * the sold totals as "out".
		 */
		private void addPackage(ReceiptItem item) {
			if (groupList.isEmpty()) {
				groupList.add(new LineAmounts(item));
				return;
			}
			for (int i = 0; i < groupList.size(); i++) {
				if (item.getProductInfo().getGroupId() == groupList.get(i).getLine().getProductInfo().getGroupId()) {
					if (item.isReturned()) {
						groupList.get(i).addDiscount(item.getQuantity());
						groupList.get(i).addVat(item.getTotalNetto());
					} else {
						groupList.get(i).addGross(item.getQuantity());
						groupList.get(i).addNet(item.getTotalNetto());
					}
					return;
				}
			}
			groupList.add(new LineAmounts(item));
		}

		/**
		 * Sums VAT over the non-storno, non-package rate groups for uf_VatTotal.
		 */
		private Decimal sumAmounts() {
			Decimal subtotal = Amounts.ZERO;
			for (ReceiptVat stat : groupItemsByOwner(false, false)) {
				subtotal = subtotal.add2(stat.getVat());
			}
			return subtotal;
		}

		/**
		 * Row index into lineItems, within the count that measureHeight reports.
		 */
		private ReceiptItem itemAt(int index) {
			return lineItems.get(index);
		}

		/**
		 * The package balance is removed from the printed sums: with totalBrutto 104.00, packages
		 * sold for 6.00 and returned for 2.00, the gross line prints 100.00.
		 */
		private String formatGross() {
			return totalBrutto.subtract(getNetAmount()).format("0.00");
		}

		private String formatNet() {
			return totalNetto.subtract(getNetAmount()).format("0.00");
		}

		/**
		 * The VAT sum is the difference of the stored totals, without package adjustment.
		 */
		private String formatDiff() {
			return totalBrutto.subtract(totalNetto).format("0.00");
		}

        /**
         * Bare constructor that sets only the shop name lines. The lists that are not initialised
         * in their declarations stay null.
         */
        private ReceiptPrintLayout(String narrowLines[], String shopNameLinesA4[])
        {
            this.narrowLines = narrowLines;
            this.shopNameLinesA4 = shopNameLinesA4;
        }



        /**
         * token_ is the row index within the data source whose size measureHeight reported. An
         * index past the end throws from the list or array.
         */
        @Override
        public String formatValue(String tableName, int token_, int width_, String valueType_)
        {
            if(valueType_.equals("uf_ShopName"))
            {
                return narrowLines[token_];
            }
            else if(valueType_.equals("uf_ShopNameA4"))
            {
                return shopNameLinesA4[token_];
            }
            else if(valueType_.equals("uf_ProdName"))
            {
                // Product rows index lineItems, so they skip storno lines and, after collectLines,
                // packages.
                return itemAt(token_).getProductInfo().getName();
            }
            else if(valueType_.equals("uf_ProdQuantity"))
            {
                return itemAt(token_).getQuantity().formatWithDigits(3);
            }
            else if(valueType_.equals("uf_ProdUnitName"))
            {
                // Any failure while looking up the unit name prints an empty string.
                try
                {
                    return AppContext.getInstance().getDatabase().getUnitNames(true, true, true).findById(itemAt(token_).getProductInfo().getUnitNameId()).getName4();
                }
                catch(Exception e)
                {
                    return "";
                }
            }
            else if(valueType_.equals("uf_ProdPrice"))
            {
                return itemAt(token_).getPrice().format("0.00");
            }
            else if(valueType_.equals("uf_ProdValue"))
            {
                // The value is price times quantity computed here, not the line's stored total.
                return itemAt(token_).getPrice().multiply(itemAt(token_).getQuantity()).format("0.00");
            }
            else if(valueType_.equals("uf_ProdVatRate"))
            {
                // A zero-rate VAT prints its own text; other rates get a percent sign.
                if(itemAt(token_).getVatRate().isZeroRate())
                {
                    return itemAt(token_).getVatRate().toString();
                }
                else
                {
                    return itemAt(token_).getVatRate().toString() + "%";
                }
            }
            else if(valueType_.equals("uf_ProdDescription"))
            {
                // Appends the product text that descriptionMode chooses, ending in a carriage
                // return.
                return buildDescription(itemAt(token_).getProductInfo());
            }
            else if(valueType_.equals("uf_ProdDiscountValue"))
            {
                // Rate and value discounts both print the total discount negated. Any other type
                // prints nothing.
                switch(itemAt(token_).getDiscountType())
                {
                case dt1_Rate:
                    return itemAt(token_).getTotalDiscount().negate().format( "0.00");
                case dt2_Value:
                    return itemAt(token_).getTotalDiscount().negate().format("0.00");
                default:
                    return "";
                }
            }
            else if(valueType_.equals("uf_ProdDiscountDescription"))
            {
                // A rate discount without a name prints its percentage, such as " 10%". Otherwise
                // the discount name is used.
                String a = "";
                if(itemAt(token_).getDiscountType().equals(ReceiptItem.DiscountType.dt1_Rate) && itemAt(token_).getDiscountName().length() == 0)
                    a =  " " + itemAt(token_).getDiscountValue().format("0") + "%";
                else
                    a=  " " + itemAt(token_).getDiscountName();
                // The label is the surcharge label when the negated total discount is positive,
                // and the discount label otherwise.
                switch(itemAt(token_).getDiscountType())
                {
                case dt1_Rate:
                    // A negative total discount, printed as a positive amount, is a surcharge
                    // and gets the positive label.
                    if(itemAt(token_).getTotalDiscount().negate().signum() > 0)
                        return AppContext.getContext().getResources().getString(ResourceIds2.discountLabelPositive) + a;
                    else
                        return AppContext.getContext().getResources().getString(ResourceIds2.discountLabel) + a;
                case dt2_Value:
                    // An advance-sourced value discount prints the product name when the discount
                    // type's code is positive, and the discount label otherwise.
                    if(itemAt(token_).getDiscountSource() == ReceiptItem.DiscountSource.dsAdvance)
                    {
                        if(Amounts.fromInt(itemAt(token_).getDiscountType().getCode()).signum() > 0)
                            return itemAt(token_).getProductInfo().getName();
                        else
                            return AppContext.getContext().getResources().getString(ResourceIds2.discountLabel) + a;
                    }
                    else
                    {
                        if(itemAt(token_).getTotalDiscount().negate().signum() > 0)
                            return AppContext.getContext().getResources().getString(ResourceIds2.discountLabelPositive) + a;
                        else
                            return AppContext.getContext().getResources().getString(ResourceIds2.discountLabel) + a;
                    }
                case dt0_None:
                    return "";
                }
                // Reached only for a discount type that the switch does not list.
                return "---";
            }
            else if(valueType_.equals("uf_PackQuantity"))
            {
                // The package quantity, price and value fields print "0".
                return "0";
            }
            else if(valueType_.equals("uf_PackPrice"))
            {
                return "0";
            }
            else if(valueType_.equals("uf_PackValue"))
            {
                return "0";
            }
            else if(valueType_.equals("uf_PmtCash"))
            {
                // Payment rows pick the token_-th payment of one form. measureHeight reports at
                // most one row per form, so only index 0 is requested.
                return paymentAmount(PosDatabase.PaymentType.pt00_Cash, token_);
            }
            else if(valueType_.equals("uf_PmtCard"))
            {
                return paymentAmount(PosDatabase.PaymentType.pt02_Card, token_);
            }
            else if(valueType_.equals("uf_PmtCredit"))
            {
                return paymentAmount(PosDatabase.PaymentType.pt01_Credit, token_);
            }
            else if(valueType_.equals("uf_PmtCheck"))
            {
                return paymentAmount(PosDatabase.PaymentType.pt03_Check, token_);
            }
            else if(valueType_.equals("uf_PmtCoupon"))
            {
                return paymentAmount(PosDatabase.PaymentType.pt04_Coupon, token_);
            }
            else if(valueType_.equals("uf_PmtMoneyTransfer"))
            {
                return paymentAmount(PosDatabase.PaymentType.pt05_Moneytransfer, token_);
            }
            else if(valueType_.equals("uf_PmtResidual"))
            {
                return paymentAmount(PosDatabase.PaymentType.pt06_Other, token_);
            }
            else if(valueType_.equals("uf_VatRate"))
            {
                // An exempt VAT group prints its rate as 0.00.
                VatRate vatRate = groupItemsByOwner(false, false).get(token_).getVatRate();
                return  vatRate.isExempt() ? "0.00" : vatRate.toString();
            }
            else if(valueType_.equals("uf_VatBrt"))
            {
                return groupItemsByOwner(false, false).get(token_).getBrutto().format("0.00");
            }
            else if(valueType_.equals("uf_VatNet"))
            {
                return groupItemsByOwner(false, false).get(token_).getNetto().format("0.00");
            }
            else if(valueType_.equals("uf_VatVat"))
            {
                return groupItemsByOwner(false, false).get(token_).getVat().format("0.00");
            }
            else if(valueType_.equals("uf_CurrAmount"))
            {
                // Currency rows index the payments in a non-default currency, as counted for
                // ds_Currency.
                return regularPayments().get(token_).getValueInCurrency().format("0.00");
            }
            else if(valueType_.equals("uf_CurrRate"))
            {
                return regularPayments().get(token_).getCurrency().getRate().format("0.0000");
            }
            else if(valueType_.equals("uf_CurrValue"))
            {
                return regularPayments().get(token_).getValue().format("0.00");
            }
            else if(valueType_.equals("uf_CurrName"))
            {
                return regularPayments().get(token_).getCurrency().getName();
            }
            else if(valueType_.equals("uf_Footer"))
            {
                return addLines[token_];
            }
            else if(valueType_.equals("uf_MarketingText"))
            {
                return extraLines[token_];
            }
            else if(valueType_.equals("uf_DocNumber"))
            {
                return getLabel();
            }
            else if(valueType_.equals("uf_CustomerName"))
            {
                // Like uf_TaxPayerName, a missing buyerRecord prints an empty name.
                return buyerRecord != null ? buyerRecord.getName() : "";
            }
            else if(valueType_.equals("if_CustomerText"))
            {
                // additionalTabs is filled only by the database constructor. With the print-job
                // constructor it stays empty, and ds_AdditionalTab reports no rows.
                return additionalTabs.get(token_);
            }
            else if(valueType_.equals("uf_TaxPayerName"))
            {
                return buyer != null ? buyer.getName() : "";
            }
            else if(valueType_.equals("if_TaxPayerText"))
            {
                return rightNames.get(token_);
            }
            else if(valueType_.equals("if_LineLp"))
            {
                // Row numbers are one-based.
                return String.valueOf(token_ + 1);
            }
            else if(valueType_.equals("if_LinePkwiu"))
            {
                return "";
            }
            else if(valueType_.equals("if_LineProductName"))
            {
                return itemAt(token_).getProductInfo().getName();
            }
            else if(valueType_.equals("if_LineProductName_1"))
            {
                // Names are split into 32-character parts: a 40-character name gives its first 32
                // characters in _1 and the last 8 in _2. A short name leaves _2 empty.
                return StringUtils.splitByLength(itemAt(token_).getProductInfo().getName(), 32)[0];
            }
            else if(valueType_.equals("if_LineProductName_2"))
            {
                String a[] = StringUtils.splitByLength(itemAt(token_).getProductInfo().getName(), 32);
                if(a.length > 1)
                    return a[1];
                else
                    return "";
            }
            else if(valueType_.equals("if_LineUnitName"))
            {
                // A database error is logged, and the unit prints empty.
                UnitName unit = null;
                try
                {
                    unit = dataContext.getUnitNames(false, true, false).findById(itemAt(token_).getProductInfo().getUnitNameId());
                }
                catch(DatabaseException e)
                {
                    AppContext.getLogger().log(Level.SEVERE, e.toString());
                }
                if(unit != null)
                    return unit.getName4();
                else
                    return "";
            }
            else if(valueType_.equals("if_LineQuantity"))
            {
                return itemAt(token_).getQuantity().format("0.00");
            }
            else if(valueType_.equals("if_LineDiscount"))
            {
                return itemAt(token_).getTotalDiscount().format("0.00");
            }
            else if(valueType_.equals("if_LinePriceBrt"))
            {
                return itemAt(token_).getPrice().format("0.00");
            }
            else if(valueType_.equals("if_LineAmountNet"))
            {
                return itemAt(token_).getTotalNetto().format("0.00");
            }
            else if(valueType_.equals("if_LineVatRate"))
            {
                // A zero rate prints its own text. Other rates print the rate value through
                // formatWithDigits(2), without a percent sign.
                if(itemAt(token_).getVatRate().isZeroRate())
                {
                    return itemAt(token_).getVatRate().toString();
                }
                else
                {
                    return itemAt(token_).getVatRate().getValue().formatWithDigits(2);
                }
            }
            else if(valueType_.equals("if_LineAmountVat"))
            {
                // Line VAT is the line's gross minus its net.
                return  itemAt(token_).getTotalBrutto().subtract(itemAt(token_).getTotalNetto()).format("0.00");
            }
            else if(valueType_.equals("if_LineAmountBrt"))
            {
                return itemAt(token_).getTotalBrutto().format("0.00");
            }
            else if(valueType_.equals("uf_SumLinesNet"))
            {
                // The line sums and the VAT sums print the same package-adjusted figures.
                return formatNet();
            }
            else if(valueType_.equals("uf_SumLinesVat"))
            {
                return formatDiff();
            }
            else if(valueType_.equals("uf_SumLinesBrt"))
            {
                return formatGross();
            }
            else if(valueType_.equals("if_VatRate"))
            {
                VatRate vatRate = groupItemsByOwner(false, false).get(token_).getVatRate();
                return vatRate.isExempt() ? "0.00" : vatRate.toString();
            }
            else if(valueType_.equals("if_VatNet"))
            {
                return groupItemsByOwner(false, false).get(token_).getNetto().format("0.00");
            }
            else if(valueType_.equals("if_VatVat"))
            {
                return groupItemsByOwner(false, false).get(token_).getVat().format("0.00");
            }
            else if(valueType_.equals("if_VatBrt"))
            {
                return groupItemsByOwner(false, false).get(token_).getBrutto().format("0.00");
            }
            else if(valueType_.equals("uf_SumVatNet"))
            {
                return formatNet();
            }
            else if(valueType_.equals("uf_SumVatVat"))
            {
                return formatDiff();
            }
            else if(valueType_.equals("uf_SumVatBrt"))
            {
                return formatGross();
            }
            else if(valueType_.equals("uf_Comment"))
            {
                // Comment text is printed in chunks of 90 characters
                String a = (getDocumentText() + " " + getCustomerName()).trim();
                // Token 0 covers characters 0 to 89 and token 1 covers 90 to 179. For a
                // 200-character text, token 2 returns the last 20. A token past the end throws
                // from substring.
                int b = (token_ + 1) * 90;
                if(b > a.length())
                    return a.substring(token_ * 90, a.length());
                else
                    return a.substring(token_ * 90, b);
            }
            else if(valueType_.equals("if_PackageLp"))
            {
                return String.valueOf(token_ + 1);
            }
            else if(valueType_.equals("if_PackageName"))
            {
                // Package rows index groupList. OutQuantity and OutAmount read the sold totals;
                // InQuantity and InAmount read the returned totals.
                return groupList.get(token_).getLine().getProductInfo().getName();
            }
            else if(valueType_.equals("if_PackagePrice"))
            {
                return groupList.get(token_).getLine().getPrice().format("0.00");
            }
            else if(valueType_.equals("if_PackageOutQuantity"))
            {
                return groupList.get(token_).getGrossTotal().format("0");
            }
            else if(valueType_.equals("if_PackageOutAmount"))
            {
                return groupList.get(token_).getNetTotal().format("0.00");
            }
            else if(valueType_.equals("if_PackageInQuantity"))
            {
                return groupList.get(token_).getDiscountTotal().format("0");
            }
            else if(valueType_.equals("if_PackageInAmount"))
            {
                return groupList.get(token_).getVatTotal().format("0.00");
            }
            else if(valueType_.equals("uf_PackageAmountInSum"))
            {
                return sumInAmounts().format("0.00");
            }
            else if(valueType_.equals("uf_PackageAmountOutSum"))
            {
                return sumOutAmounts().format("0.00");
            }
            else if(valueType_.equals("uf_PackageAmountBalance"))
            {
                // The balance is the sum of the out and in amounts as stored.
                return sumOutAmounts().add2(sumInAmounts()).format("0.00");
            }


            // An unrecognised field comes back as "%" followed by its name, which keeps it visible
            // on the printout.
            return "%" + valueType_;
        }

        /**
         * Every field is reported as known; unknown ones are handled by the fallback strings.
         */
        @Override
        public boolean isKnown(String valueType_)
        {
            return true;
        }


        @Override
        public int measureWidth(String formatExpression_)
        {
            return 1;
        }

        /**
         * Returns the chosen product text plus "\r". NONE and any failure give an empty string,
         * and TEXT prints the barcode, the same as CODE.
         */
        private String buildDescription(Product prod)
        {
            String res = "";

            try
            {
                switch(descriptionMode)
                {
                case DESC1:
                    res = prod.getDescription1() + "\r";
                    break;
                case DESC2:
                    res = prod.getDescription2() + "\r";
                    break;
                case DESC3:
                    res = prod.getDescription3() + "\r";
                    break;
                case DESC4:
                    res = prod.getDescription4() + "\r";
                    break;
                case DESC5:
                    res = prod.getDescription5() + "\r";
                    break;
                case TEXT:
                case CODE:
                    res =  prod.getDefaultBarcode() + "\r";
                    break;
                }
            }
            catch(Throwable e)
            {
            }
            return res;
        }
        private FiscalSettings bs;
        private Operator shop;


        /**
         * Unlike collectLines, packages are not split off here, so they print as product rows and
         * groupList stays empty.
         */
        private void collectPlainLines() {
            for (ReceiptItem lc1 : lines) {
                if (!lc1.isStorno()) {
                    lineItems.add(lc1);
                }
            }
        }

        /**
         * Sold package amount minus returned package amount, which is removed from the printed
         * sums.
         */
        private Decimal getNetAmount()
        {
            return sumOutAmounts().subtract(sumInAmounts());
        }

        private Decimal sumInAmounts()
        {
            Decimal sum = Amounts.ZERO;
            for(LineAmounts amt : groupList)
            {
                sum = sum.add2(amt.getVatTotal());
            }
            return sum;
        }

        private Decimal sumOutAmounts()
        {
            Decimal sum = Amounts.ZERO;
            for(LineAmounts amt : groupList)
            {
                sum = sum.add2(amt.getNetTotal());
            }
            return sum;
        }


        /**
         * Builds up to two lines: the street address with post code and town, and the tax id,
         * using the missing-tax-id text when the NIP is empty. The parameter is not read;
         * buyerRecord is used directly.
         */
        private void addCustomerTexts(Customer customer)
        {
            if(buyerRecord != null)
            {
                String a = "";
                if(!buyerRecord.getAddress().equals(""))
                {
                    a += buyerRecord.getAddress() + ", ";
                }

                // The post code and town part is added only when both are set. "Main 1" with post
                // code and town gives "Main 1, 12-345 Town"; without both it ends in ", ".
                if(!buyerRecord.getPostalCode().equals("") && !buyerRecord.getTown().equals(""))
                {
                    a += buyerRecord.getPostalCode() + " " + buyerRecord.getTown();
                }

                if(!a.isEmpty())
                {
                    additionalTabs.add(a);
                }
                if(!buyerRecord.getNip().equals(""))
                {
                    additionalTabs.add(AppContext.getInstance().getString(ResourceIds2.taxIdLabel) + " " + buyerRecord.getNip());
                }
                else
                {
                    additionalTabs.add(AppContext.getInstance().getString(ResourceIds2.taxIdLabel) + " " + AppContext.getInstance().getString(ResourceIds2.taxIdMissing));
                }
            }



        }


        /**
         * Same layout as addCustomerTexts, for the tax payer record, filling rightNames.
         */
        private void addTaxPayerTexts()
        {
            if(buyer != null)
            {
                String s="";
                if(!buyer.getAddress().equals(""))
                {
                    s += buyer.getAddress() + ", ";
                }
                if(!buyer.getPostalCode().equals("") && !buyer.getTown().equals(""))
                {
                    s += buyer.getPostalCode() + " " + buyer.getTown();
                }

                if(!s.isEmpty())
                {
                    rightNames.add(s);
                }
                if(!buyer.getNip().equals(""))
                {
                    rightNames.add(AppContext.getInstance().getString(ResourceIds2.taxIdLabel) + " " + buyer.getNip());
                }
                else
                {
                    rightNames.add(AppContext.getInstance().getString(ResourceIds2.taxIdLabel) + " " + AppContext.getInstance().getString(ResourceIds2.taxIdMissing));
                }
            }
        }

        /**
         * Only non-storno top-level lines are used. Packages go into groupList and everything else
         * into lineItems.
         */
        private void collectLines() {
            for (ReceiptItem lc1 : lines) {
                if (!lc1.isStorno()) {
                    if (lc1.getProductInfo().getProductType().isPackage()) {
                        addPackage(lc1);
                    } else {
                        lineItems.add(lc1);
                    }
                }
            }
        }

        // Number of rows the template prints for the given data source.
        @Override
        public int measureHeight(String fieldName) {
            // Among the counts below, ds_Comment takes the trimmed document text length divided by
            // 90, rounded up to two decimals, truncated, plus one. 200 characters give 2.23, so 3
            // rows; 180 characters give 2.00, also 3 rows.
            if (fieldName.equals("ds_ShopName")) {return narrowLines.length;}
            else if (fieldName.equals("ds_ShopNameA4")) {return shopNameLinesA4.length;}
            else if (fieldName.equals("ds_LineWithoutDiscount")) {
                // Exactly one of the with-discount and without-discount sources is non-zero,
                // depending on whether totalDiscount is zero.
                return totalDiscount.isZero() ? lineItems.size() : 0;
            }
            else if (fieldName.equals("ds_LineWithDiscount")) {
                return totalDiscount.isZero() ? 0 : lineItems.size();
            }
            else if (fieldName.equals("ds_ProductLine")) {
                // The four product-line sources split by discount and description mode. With no
                // discount and NONE, only ds_ProductLine has rows.
                return totalDiscount.isZero() && descriptionMode == LineType.NONE ? lineItems.size() : 0;
            }
            else if (fieldName.equals("ds_ProductLineWithDescription")) {
                return totalDiscount.isZero() && descriptionMode != LineType.NONE ? lineItems.size() : 0;
            }
            else if (fieldName.equals("ds_ProductLineWithDiscount")) {
                return !totalDiscount.isZero() && descriptionMode == LineType.NONE ? lineItems.size() : 0;
            }
            else if (fieldName.equals("ds_ProductLineWithDescriptionAndDiscount")) {
                return !totalDiscount.isZero() && descriptionMode != LineType.NONE ? lineItems.size() : 0;
            }
            else if (fieldName.equals("ds_VatLine")) {return groupItemsByOwner(false, false).size();}
            else if (fieldName.equals("ds_Summa")) {return 0;}
            else if (fieldName.equals("ds_PackageLineSold")) {return 0;}
            else if (fieldName.equals("ds_PackageLineReturned")) {return 0;}
            else if (fieldName.equals("ds_PmtCash")) {return countPayments(PosDatabase.PaymentType.pt00_Cash);}
            else if (fieldName.equals("ds_PmtCard")) {return countPayments(PosDatabase.PaymentType.pt02_Card);}
            else if (fieldName.equals("ds_PmtCredit")) {return countPayments(PosDatabase.PaymentType.pt01_Credit);}
            else if (fieldName.equals("ds_PmtCheck")) {return countPayments(PosDatabase.PaymentType.pt03_Check);}
            else if (fieldName.equals("ds_PmtMoneyTransfer")) {return countPayments(PosDatabase.PaymentType.pt05_Moneytransfer);}//Przelew
            else if (fieldName.equals("ds_PmtResidual")) {return countPayments(PosDatabase.PaymentType.pt06_Other);}//Pozostałe
            else if (fieldName.equals("ds_PmtCoupon")) {return countPayments(PosDatabase.PaymentType.pt04_Coupon);}
            else if (fieldName.equals("ds_Currency")) {return regularPayments().size();}
            else if (fieldName.equals("ds_TotalDiscount")) {
                return !totalDiscount.isZero() ? 1 : 0;
            }
            else if (fieldName.equals("ds_AddTransactionNo")) {return 0;}
            else if (fieldName.equals("ds_AddPoints")) {return 0;}
            else if (fieldName.equals("ds_AddPointsTotal")) {return 0;}
            else if (fieldName.equals("ds_AddCustomerCard")) {return 0;}
            else if (fieldName.equals("ds_AddCarLicensePlate")) {return 0;}
            else if (fieldName.equals("ds_AddCarDriverName")) {return 0;}
            else if (fieldName.equals("ds_AddCarMileage")) {return 0;}
            else if (fieldName.equals("ds_AddNip")) {return (getTaxIdType() == PosDatabase.TaxIdType.id01_Nip) ? 1 : 0;}
            else if (fieldName.equals("ds_AddPesel")) {return (getTaxIdType() == PosDatabase.TaxIdType.id02_Pesel) ? 1 : 0;}
            else if (fieldName.equals("ds_AddRegon")) {return (getTaxIdType() == PosDatabase.TaxIdType.id03_Regon) ? 1 : 0;}
            else if (fieldName.equals("ds_AddCustomerID")) {return (getTaxIdType() == PosDatabase.TaxIdType.id09_Other) ? 1 : 0;}
            else if (fieldName.equals("ds_Footer")) {return addLines.length;}
            else if (fieldName.equals("ds_MarketingText")) {return extraLines.length;}
            else if (fieldName.equals("ds_ProductTable")) {
                // The table variants split only by description mode.
                return descriptionMode == LineType.NONE ? lineItems.size() : 0;
            }
            else if (fieldName.equals("ds_ProductTableWithDescription")) {
                return descriptionMode != LineType.NONE ? lineItems.size() : 0;
            }
            else if (fieldName.equals("ds_VatTable")) {return groupItemsByOwner(false, false).size();}
            else if (fieldName.equals("ds_PackageTable")) {return groupList.size();}
            else if (fieldName.equals("ds_Comment")) {return Amounts.fromInt(getDocumentText().trim().length()).divide(Amounts.fromInt(90), 2, Decimal.Rounding.CEILING).intValue() + 1;}
            else if (fieldName.equals("ds_AdditionalTab")) {return additionalTabs.size();}
            else if (fieldName.equals("ds_TaxPayerTab")) {return rightNames.size();}
            else if (fieldName.equals("ds_TaxPayerName")) {return (buyer != null ? 1 : 0);}
            else if (fieldName.equals("ds_DocMPPHeader")) {return cancelled ? 1 : 0;}
            else if (fieldName.equals("ds_GTUGroups")) {
                // The GTU row prints only when at least one active line has a GTU code.
                return !getReceiptNumber().isEmpty() ? 1 : 0;
            }
            // An unknown data source prints once.
            return 1;
        }

        // Text the template prints for the given field; unknown fields come back as "@name?".
        @Override
        public String resolveValue(String elementType, String fieldName) {
            // Documents other than receipts append the postal code and the city getters to the
            // shop address line.
            if (fieldName.equals("uf_ShopAddress")) {
                return documentType == PosDatabase.DocumentType.dtReceipt
                        ? printer.getTimezone()
                        : printer.getTimezone() + ", " + printer.getTrailer() + " " + printer.getHeader();
            }
            else if (fieldName.equals("uf_ShopPostalCode")) {
                return printer.getTrailer();
            }
            else if (fieldName.equals("uf_ShopCity")) {
                return printer.getHeader();
            }
            else if (fieldName.equals("uf_ShopPostalCodeCity")) {
                return printer.getTrailer() + " " + printer.getHeader();
            }
            else if (fieldName.equals("uf_ShopNip")) {return printer.getWebsite();}
            else if (fieldName.equals("uf_ShopBankAccount")) {return printer.getCountry();}
            else if (fieldName.equals("uf_ShopPhone")) {return printer.getLanguage();}
            else if (fieldName.equals("uf_DocDate")) {return getStartTime().format2("yyyy-MM-dd");}
            else if (fieldName.equals("uf_DocTime")) {return getStartTime().format2("HH:mm:ss");}
            else if (fieldName.equals("uf_DocNumber")) {return getLabel();}
            else if (fieldName.equals("uf_DocPosName")) {return Integer.toString(getNumber());}
            else if (fieldName.equals("uf_DocCashierName")) {return formatter.getFullName().toString();}
            else if (fieldName.equals("uf_Barcode")) {return "";}
            else if (fieldName.equals("uf_VatTotal")) {return sumAmounts().format("0.00");}
            else if (fieldName.equals("uf_Total")) {return "0";}
            else if (fieldName.equals("uf_TotalWithPackages")) {return totalBrutto.format("0.00");}
            else if (fieldName.equals("uf_PmtChange")) {return paidAmount();}
            else if (fieldName.equals("uf_GTUGroups")) {return getReceiptNumber();}
            else if (fieldName.equals("uf_TotalDiscount")) {return totalDiscount.format("0.00");}
            else if (fieldName.equals("uf_AddNip") && getTaxIdType() == PosDatabase.TaxIdType.id01_Nip) {return getTypeName();}
            else if (fieldName.equals("uf_AddPesel") && getTaxIdType() == PosDatabase.TaxIdType.id02_Pesel) {return getTypeName();}
            else if (fieldName.equals("uf_AddRegon") && getTaxIdType() == PosDatabase.TaxIdType.id03_Regon) {return getTypeName();}
            else if (fieldName.equals("uf_AddCustomerID") && getTaxIdType() == PosDatabase.TaxIdType.id09_Other) {return getTypeName();}
            else if (fieldName.equals("uf_AddTransactionNo")) {return "";}
            else if (fieldName.equals("uf_AddPoints")) {return "";}
            else if (fieldName.equals("uf_AddPointsTotal")) {return "";}
            else if (fieldName.equals("uf_AddCustomerCard")) {return "";}
            else if (fieldName.equals("uf_AddCarLicensePlate")) {return "";}
            else if (fieldName.equals("uf_AddCarDriverName")) {return "";}
            else if (fieldName.equals("uf_AddCarMileage")) {return "";}
            else if (fieldName.equals("uf_DocDateOfSale")) {
                // For invoices made from receipts, the sale date lists each related receipt's date
                // as yyyy-MM-dd, separated by commas. Any error prints an empty string.
                if (getDocumentType() == PosDatabase.DocumentType.dtInvoiceFromReceipt) {
                    String dateVal = "";
                    try {
                        EntityList linkedReceipts = dataContext.getRelatedDocs(getDecimals(), getNumber(), PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt);
                        for (int i = 0; i < linkedReceipts.size(); i++) {
                            dateVal += ((Receipt) linkedReceipts.get(i)).getStartTime().format2("yyyy-MM-dd") + ",";
                        }
                        if (dateVal.length() > 0) {
                            dateVal = dateVal.substring(0, dateVal.length() - 1);
                        }
                    }
                    catch (Exception ex) {
                        dateVal = "";
                    }
                    return dateVal;
                }
                else if (getDocumentType() == PosDatabase.DocumentType.dtInvoice) {
                    // Plain invoices use the first document linked through their type's relation,
                    // falling back to their own start date.
                    CalendarDate saleDate = null;
                    try {
                        PosDatabase.DocumentRelationType r = getDocumentType().getRelation();
                        if (r != null) {
                            EntityList linkedReceipts = dataContext.getRelatedDocs(getDecimals(), getNumber(), r);
                            if (linkedReceipts.size() > 0)
                                saleDate = ((Receipt) linkedReceipts.get(0)).getStartTime();
                        }
                    }
                    catch (DatabaseException ex) {
                        // brak dokumentu nadrzędnego - ok
                    }
                    if (saleDate == null)
                        saleDate = getStartTime();
                    return saleDate.format2("yyyy-MM-dd");
                }
                return "";
            }
            else if (fieldName.equals("uf_BaseReceiptDocNumber")) {
                // Prints the getDecimals value of the first related document. No relation, no
                // related document, or any error prints an empty string.
                try {
                    PosDatabase.DocumentRelationType r = getDocumentType().getRelation();
                    if (r != null) {
                        EntityList<Receipt> linkedReceipts = dataContext.getRelatedDocs(getDecimals(), getNumber(), r);
                        return String.valueOf(linkedReceipts.get(0).getDecimals());
                    }
                    else {
                        return "";
                    }
                }
                catch (Exception ex) {
                    return "";
                }
            }
            else if (fieldName.equals("uf_BaseReceiptFiscalNumber")) {
                // Each related receipt prints as F followed by its printCopies padded to six
                // digits, so 123 becomes F000123. The entries are joined by commas.
                String receiptsList = "";
                try {
                    EntityList linkedReceipts = dataContext.getRelatedDocs(getDecimals(), getNumber(), PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt);
                    for (int i = 0; i < linkedReceipts.size(); i++) {
                        receiptsList += "F" + StringUtils.padLeft(String.valueOf(((Receipt) linkedReceipts.get(i)).getPrintCopies()), 6, '0') + ",";
                    }
                    if (receiptsList.length() > 0) {
                        receiptsList = receiptsList.substring(0, receiptsList.length() - 1);
                    }
                }
                catch (Exception ex) {
                    receiptsList = "";
                }
                return receiptsList;
            }
            else if (fieldName.equals("uf_BaseReceiptFiscalNumberDescription")) {
                if (getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection) {
                    return AppContext.getContext().getResources().getString(ResourceIds2.base_receipt_fiscal_number_correction);
                }
                else if (getDocumentType() == PosDatabase.DocumentType.dtInvoiceFromReceipt) {
                    return AppContext.getContext().getResources().getString(ResourceIds2.base_receipt_fiscal_number_from_receipt);
                }
                else
                    return "";
            }
            else if (fieldName.equals("uf_BaseReceiptFiscalReportNumber")) {
                // The related receipts' copies values, joined by commas.
                String receiptsList = "";
                    try {
                        EntityList linkedReceipts = dataContext.getRelatedDocs(getDecimals(), getNumber(), PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt);
                        for (int i = 0; i < linkedReceipts.size(); i++) {
                            receiptsList += ((Receipt) linkedReceipts.get(i)).getCopies() + ",";
                        }
                        if (receiptsList.length() > 0) {
                            receiptsList = receiptsList.substring(0, receiptsList.length() - 1);
                        }
                    }
                    catch (Exception ex) {
                        receiptsList = "";
                    }
                return receiptsList;
            }
            else if (fieldName.equals("uf_BaseReceiptFiscalReportNumberDescription")) {
                if (getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection) {
                    return AppContext.getContext().getResources().getString(
                            ResourceIds2.base_receipt_fiscal_report_number);
                }
                else if (getDocumentType() == PosDatabase.DocumentType.dtInvoiceFromReceipt)
                    return AppContext.getContext().getResources().getString(
                            ResourceIds2.base_receipt_fiscal_report_number);
                else
                    return "";
            }
            else if (fieldName.equals("uf_DocValueTotal")) {return getNormalSum().format("0.00");}
            else if (fieldName.equals("uf_DocValueTotalVerbal")) {//Wartość faktury słownie
                // With Polish as the interface language the total prints in Polish words; any
                // other language prints digits. The default is "pl".
                String language = prefs.getString("Basic/Language", "pl");
                if(language.equals("pl")) {
                    return Amounts.toPolishWords(getNormalSum());
                }
                else {
                    return Amounts.toDigits(getNormalSum());
                }
            }
            else if (fieldName.equals("uf_DocValueTotalVerbal")) {return getNormalSum().format("0.00");}
            else if (fieldName.equals("uf_DocPaymentName")) {return getDocumentStatus() != null ? getDocumentStatus().getPaymentFormType().name() : "";}
            else if (fieldName.equals("uf_DocPaymentDate")) {
                // Without a payment plan, the due date is the document date.
                if (getDocumentStatus() != null) {
                    return getDocumentStatus().getPaymentDate().format2("yyyy-MM-dd");
                }
                else {
                    return getStartTime().format2("yyyy-MM-dd");
                }
            }
            else if (fieldName.equals("uf_DocPaymentForm")) {
                // The payment form names are joined with ", ".
                if (!getPayments().isEmpty()) {
                    StringBuilder paymentsList = new StringBuilder();
                    for (int i = 0; i < getPayments().size(); i++){
                        paymentsList = paymentsList.append(getPayments().get(i).getPaymentForm().getName());
                        if (i != getPayments().size() - 1) {
                            paymentsList.append(", ");
                        }
                    }
                    return paymentsList.toString();
                }
                else {
                    return "";
                }
            }
            else if (fieldName.equals("uf_DocValuePaid")) {
                // The paid total adds up the payments' amounts in their own currencies.
                Decimal totalPaid = Amounts.ZERO;
                for (int i = 0; i < getPayments().size(); i++){
                    totalPaid = totalPaid.add2(getPayments().get(i).getValueInCurrency());
                }
                return totalPaid.format("0.00");
            }
            else if (fieldName.equals("uf_DocRightCashierName")) {return formatter.getFullName().length() < 40 ? formatter.getFullName() : formatter.getFullName().substring(0, 40);}//Sprzedający
            else if (fieldName.equals("uf_DocRightPersonName")) {return "";}
            else if (fieldName.equals("uf_DiscountTitle")) {return "";}
            else if (fieldName.equals("uf_DiscountValue")) {return "";}
            else if (fieldName.equals("uf_DiscountCurrenct")) {return "";}

            else if (fieldName.equals("uf_DeviceType"))  {
                // Maps the detected device type to a printed model name, with a generic name for
                // any other type.
                DeviceTypeDetector deviceTypeDetector = AppContext.getInstance().getDeviceTypeDetector();
                if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.K17_Next) {
                    return "ACME NEXT";
                }
                else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.K17_NextOnline) {
                    return "ACME NEXT ONLINE";
                }
                else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.K19_One) {
                    return "ACME ONE";
                }
                else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.K31_OnePro) {
                    return "ACME ONE PRO";
                }
                else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.NexGo) {
                    return "NEXGO";
                }
                else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.Pax) {
                    return "Pax";
                }
                else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.AldelinSDF64) {
                    return "Acme SDF64";
                }
                else {
                    return "mPOS";
                }
            }
            return "@" + fieldName + "?";
        }

        /**
         * Change due: the sum of the payment values minus totalToPay. For example, 50.00 paid on
         * 42.30 prints 7.70.
         */
        public String paidAmount() {
            Decimal paymentsSum = Amounts.fromInt(0);
            for (ReceiptPayment p : getPayments()) {
                paymentsSum = paymentsSum.add2(p.getValue());
            }
            return paymentsSum.subtract(totalToPay).format("0.00");
        }

        /**
         * Payments made in a currency other than the default one.
         */
        public ArrayList<ReceiptPayment> regularPayments() {
            ArrayList<ReceiptPayment> payments = new ArrayList<>();
            for (ReceiptPayment p : getPayments()) {
                if (!p.getCurrency().isDefault()) {
                    payments.add(p);
                }
            }
            return payments;
        }

        /**
         * Collects the payments of one form and returns the amount of the passcount-th one in its
         * currency. passcount must be below that count.
         */
        public String paymentAmount(PosDatabase.PaymentType form, int passcount) {
            ArrayList<ReceiptPayment> paymentList = new ArrayList<>();
            for (ReceiptPayment p : getPayments()) {
                if(p.getPaymentForm().getType().equals(form)) {
                paymentList.add(p);
                }
            }
            return paymentList.get(passcount).getValueInCurrency().format("0.00");
        }

        /**
         * Reports 1 when at least one payment of the form exists, however many there are.
         */
        public int countPayments(PosDatabase.PaymentType form) {
            for (ReceiptPayment p : getPayments()) {
                if (p.getPaymentForm().getType() == form) {
                    return 1;
                }
            }
            return 0;
        }

        // Totals of one line, kept apart for returned and for sold lines.
        private class LineAmounts {
            /**
             * The group's first line; package rows print its name and price.
             */
            private ReceiptItem line;
            /**
             * discountTotal and vatTotal hold the returned quantity and amount; grossTotal and
             * netTotal hold the sold quantity and amount.
             */
            private Decimal discountTotal = Amounts.ZERO;
            private Decimal grossTotal = Amounts.ZERO;
            private Decimal vatTotal = Amounts.ZERO;
            private Decimal netTotal = Amounts.ZERO;

            /**
             * The first line of a group seeds the totals with its quantity and gross amount, split
             * by whether it is returned.
             */
            public LineAmounts(ReceiptItem line) {
                this.line = line;
                if (line.isReturned()) {
                    addDiscount(line.getQuantity());
                    addVat(line.getTotalBrutto());
                }
                else {
                    addGross(line.getQuantity());
                    addNet(line.getTotalBrutto());
                }
            }
            public void addDiscount(Decimal d) {
                discountTotal = discountTotal.add2(d);
            }
            public void addGross(Decimal d) {
                grossTotal = grossTotal.add2(d);
            }
            public void addVat(Decimal d) {
                vatTotal = vatTotal.add2(d);
            }
            public void addNet(Decimal d) {
                netTotal = netTotal.add2(d);
            }

            public ReceiptItem getLine() {
                return line;
            }

            public Decimal getDiscountTotal() {
                return discountTotal;
            }

            public Decimal getGrossTotal() {
                return grossTotal;
            }

            public Decimal getVatTotal() {
                return vatTotal;
            }

            public Decimal getNetTotal() {
                return netTotal;
            }
        }


}

	/**
	 * Journal view of the receipt: totals, payments and items exposed through app.journal.Receipt.
	 */
	public class LineItemProvider implements app.journal.Receipt {
		private PosDatabase context;
		private ArrayList<ReceiptItem.ItemInfo> itemRows = new ArrayList<>();
		private int mode;

		/**
		 * m is passed to each item's createItemInfo as its mode.
		 */
		public LineItemProvider(int m, PosDatabase db) {
			this.mode = m;
			this.context = db;
		}

		@Override
		public Decimal getTotal() {
			return getNormalSum();
		}

		@Override
		public app.journal.Receipt.ReceiptPayment[] getPayments() {
			// The POS currency is the first currency from the database. A failed lookup leaves its
			// code empty.
			Currency2 posCurrency = null;
			try {
				posCurrency = context.getCurrencies(true, true, false).first();
			} catch (DatabaseException ignored) {
			}
			ArrayList<app.journal.Receipt.ReceiptPayment> entries = new ArrayList<>();

			for (app.receipt.ReceiptPayment value : Receipt.this.getPayments()) {
				// Only payments whose getChange is non-zero are listed, with getChange as the
				// amount.
				if (!value.getChange().isZero()) {
					app.journal.Receipt.ReceiptPayment receiptPayment = new app.journal.Receipt.ReceiptPayment(
							value.getPaymentForm().getName(), value.getChange(),
							value.getValueInCurrency(), posCurrency == null ? "" : posCurrency.getCode(),
							value.getCurrency().getCode());
					entries.add(receiptPayment);
				}
			}
			return entries.toArray(new app.journal.Receipt.ReceiptPayment[0]);
		}

		@Override
		public ReceiptLine[] getItems(boolean deletedPackages) {
			// With deletedPackages, storno lines are included; otherwise only active lines become
			// rows.
			for (int i = 0; i <= getItemCount() - 1; i++) {
				ReceiptItem package2 = Receipt.this.getItem(i);
				if (deletedPackages || !package2.isStorno()) {
					itemRows.add((ReceiptItem.ItemInfo) Receipt.this.getItem(i).createItemInfo(mode, this.context));
				}
			}
			return itemRows.toArray(new ReceiptItem.ItemInfo[0]);
		}

		@Override
		public Decimal getDiscountTotal() {
			return totalDiscount;
		}

		@Override
		public boolean isLocked() {
			return false;
		}

		@Override
		public String getCardNumber() {
			return null;
		}

		/**
		 * Returns the transaction UUID as text, or an empty string without one.
		 */
		@Override
		public String getOperatorId() {
			UUID uuid = getUuid();
			return uuid == null ? "" : uuid.toString();
		}

		/**
		 * The receipt id as text.
		 */
		@Override
		public String getTransactionId() {
			return String.valueOf(receiptId);
		}

		@Override
		public CustomerAccount getClient() {
			return null;
		}
	}

	/**
	 * Invoice print data. At construction, positions are split into invoice lines and sold and
	 * returned packages. Most header texts depend on whether the receipt has a KSeF invoice
	 * (hasAnyInvoice) and on the configured print mode.
	 */
	public class InvoicePrintModel implements PrinterModel {

		private ArrayList<Line> invoiceEntries;
		private PrinterModel.Details recipientInfo;
		private PrinterModel.ReceiptDetails payerInfo;
		private ArrayList<Payment> regularPackages;
		private ArrayList<Payment> simplifiedPackages;
		private String kseFMode;
		/**
		 * Set for duplicate printouts. Combined with an invoice type of 0, it switches on the
		 * duplicate texts.
		 */
		private boolean duplicate;
		private Operator sellerRecord;
		private Receipt document;
		private PosDatabase context;
		private ItemDetails formatInfo;
		/**
		 * Copy counts read from the Basic settings; copyCountFor chooses between them.
		 */
		private int simplifiedCopies;
		private int visualizationCopies;
		private int invoiceCopies;

		private InvoicePrintModel(Receipt receipt, PosDatabase db, boolean dup) {

			this.invoiceEntries = new ArrayList<>();
			this.regularPackages = new ArrayList<>();
			this.simplifiedPackages = new ArrayList<>();
			this.sellerRecord = null;
			this.formatInfo = null;
			this.payerInfo = null;
			this.recipientInfo = null;

			document = receipt;
			context = db;
			duplicate = dup;
			// A database error is logged. Records loaded before it stay, and the rest remain null.
			try {
				sellerRecord = context.findOperatorById(receipt.getOperatorId());
				formatInfo = (ItemDetails) context.readShopInfo();
				Customer payerRecord = context.loadDocumentHeader(document.getCustomerId(), false);
				payerInfo = payerRecord;
				// Tags the loaded header as buyer; the recipient below is loaded only when a
				// non-zero tax payer id is set.
				if (payerRecord != null && payerRecord instanceof Customer) {
					payerRecord.setContextCode("Nabywca");

				}
				// A tax payer id of 0 leaves the recipient null.
				if (document.getTaxPayerId() != 0) {
					Customer recipientRecord = context.loadDocumentHeader(document.getTaxPayerId(), false);
					recipientInfo = recipientRecord;
					if (recipientRecord != null && recipientRecord instanceof Customer) {
						recipientRecord.setContextCode("Odbiorca");
					}
				}
			} catch (DatabaseException ex) {
				AppContext.getLogger().log(Level.SEVERE, ex.toString());
			}
			PrefStore prefs = AppContext.getSettings().getStore("Basic");
			// Print mode text. FULL is the default, and SIMPLIFIED and NONE are compared without
			// regard to case.
			kseFMode = prefs.readStringOr("PrintInvoiceKSeFMode", "FULL");
			// Unparsable copy counts fall back to the defaults 0, 1 and 1.
			simplifiedCopies = StringUtils.toInt(prefs.readStringOr("InvoiceKSeFSimplifiedCopies", "0"), 0);
			visualizationCopies = StringUtils.toInt(prefs.readStringOr("InvoiceKSeFWizualizationCopies", "1"), 1);
			invoiceCopies = StringUtils.toInt(prefs.readStringOr("InvoiceCopies", "1"), 1);

			// Lines and packages are collected once, here at construction.
			collectPackages();
		}

		/**
		 * Sum of the sold and returned package amounts, subtracted from the totals of invoices not
		 * made from receipts.
		 */
		private Decimal sumAdjustments() {
			return getPackagesSoldAmount().add2(getPackagesReturnedAmount());
		}

		private void collectPackages() {

			// An invoice made from receipts takes its packages from the documents linked through
			// the packages-rotation relation, and leaves out its own package lines.
			if (getDocumentType().isOneOf(PosDatabase.DocumentType.dtInvoiceFromReceipt)) {
				try {
					//Faktura wystawiona z paragonu
					for (ReceiptItem entry : document.getAllItems()) {
						if (!entry.isStorno() && !entry.getProductInfo().getType().isPackage()) {
							invoiceEntries.add(entry.createRowAdapter());
						}
					}
					EntityList<Receipt> relatedProtId = context.getRelatedDocs(document.getDecimals(), document.getNumber(), PosDatabase.DocumentRelationType.rtr08_packagesRotationToReceipt);
					for (Receipt entry : relatedProtId.getItems()) {
						for (ReceiptItem arrayItem : entry.getActiveItems()) {
							if (!arrayItem.isStorno() && arrayItem.getProductInfo().getType().isPackage() && !arrayItem.isReturned()) {
								regularPackages.add(arrayItem.createDiscountAdapter());
							}
							if (!arrayItem.isStorno() && arrayItem.getProductInfo().getType().isPackage() && arrayItem.isReturned()) {
								simplifiedPackages.add(arrayItem.createDiscountAdapter());
							}
						}
					}
				} catch (DatabaseException ex) {
					AppContext.getLogger().log(Level.SEVERE, ex.toString());
				}
			} else {
				// Any other document takes goods and packages from its own non-storno lines,
				// splitting packages by the returned flag.
				for (ReceiptItem entry : document.getAllItems()) {
					if (!entry.isStorno()) {
						if (!entry.getProductInfo().getType().isPackage()) {
							invoiceEntries.add(entry.createRowAdapter());
						}
						if (entry.getProductInfo().getType().isPackage() && !entry.isReturned()) {
							regularPackages.add(entry.createDiscountAdapter());
						}
						if (entry.getProductInfo().getType().isPackage() && entry.isReturned()) {
							simplifiedPackages.add(entry.createDiscountAdapter());
						}
					}
				}
			}
		}

		/**
		 * With an invoice, simplified mode uses the simplified count and any other mode the
		 * visualisation count; without an invoice, the plain invoice count applies. With the
		 * defaults, an invoice in FULL mode gives 1.
		 */
		public int copyCountFor() {
			int count;
			if (hasAnyInvoice()) {
				count = isSimplifiedMode() ? simplifiedCopies : visualizationCopies;
			} else {
				count = invoiceCopies;
			}
			return count;
		}

		@Override
		public boolean isSourceRetailValueBrutto() {
			return true;
		}

		@Override
		public Details getTaxPayerInfo() {
			return recipientInfo;
		}

		@Override
		public Decimal getTotalNettoSp() {
			return Amounts.ZERO;
		}

		/**
		 * Related relation names joined by commas; any error returns null.
		 */
		@Override
		public String getFooter() {
			String separator = ",";
			try {
				List<String> invoices = context.getRelationNames(document.getDecimals(), PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt);
				StringBuilder names = new StringBuilder();
				for (String tmp : invoices) {
					names.append(tmp).append(separator);
				}
				if (names.length() > 0) {
					names = new StringBuilder(names.substring(0, names.length() - separator.length()));
				}
				return names.toString();
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public String getDate() {
			return hasAnyInvoice() ? "" : "";
		}

		@Override
		public String getLabel() {
			return sellerRecord.getName();
		}

		@Override
		public List<Line> getItems() {
			return invoiceEntries;
		}

		@Override
		public String getText() {
			return "";
		}

		/**
		 * Related receipts as F followed by printCopies padded to six digits, joined by commas;
		 * null on error.
		 */
		@Override
		public String getName2() {
			String names = "";
			String separator = ",";
			try {
				EntityList<Receipt> invoices = context.getRelatedDocs(document.getDecimals(), document.getNumber(), PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt);
				for (int i = 0; i < invoices.size(); i++) {
					names += "F" + StringUtils.padLeft(String.valueOf(invoices.get(i).getPrintCopies()), 6, '0') + separator;
				}
				if (names.length() > 0) {
					names = names.substring(0, names.length() - separator.length());
				}
				return names;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public String getStatus() {
			String names = "";
			String separator = ",";
			try {
				EntityList<Receipt> receipts = context.getRelatedDocs(document.getDecimals(), document.getNumber(), PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt);
				for (int i = 0; i < receipts.size(); i++) {
					// The receipts' daily report numbers (the printers' "Nr raportu dobowego",
					// BaseReportFiscalNumber), zero-padded to four digits, e.g. 7 becomes 0007,
					// and joined with commas.
					names += StringUtils.padLeft(String.valueOf(receipts.get(i).getDailyReportNumber()), 4, '0') + separator;
				}
				if (names.length() > 0) {
					names = names.substring(0, names.length() - separator.length());
				}
				return names;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public String getOperator() {
			return "";
		}

		@Override
		public String getDocumentNumber() {
			return document.getLabel();
		}

		/**
		 * Prints the KSeF number only when there is an invoice and a number; otherwise the result
		 * is empty.
		 */
		@Override
		public String getNote() {
			return hasAnyInvoice() && (getVatNumber() != null && !getVatNumber().isEmpty()) ? getVatNumber() : "";
		}

		/**
		 * A duplicate without an invoice type shows label 2. Otherwise the KSeF send status
		 * chooses the label, with unparsable text counted as 0, which labelForCode maps to an
		 * empty string.
		 */
		@Override
		public String getKsefStatus() {
			int invoiceType = StringUtils.toInt(Receipt.this.getInvoiceType(), 0);
			return Receipt.this.labelForCode(duplicate && invoiceType == 0 ? 2 : StringUtils.toInt(ksefSendStatus, 0));
		}

		@Override
		public String getInvoiceSaleType() {
			return "";
		}

		@Override
		public String getTitle() {
			return "";
		}

		/**
		 * Due date from the payment plan, otherwise the document date.
		 */
		@Override
		public CalendarDate getPaymentDate() {
			if (document.getDocumentStatus() != null){
				return document.getDocumentStatus().getPaymentDate();
			} else return document.getStartTime();
		}

		@Override
		public CalendarDate getDocumentDate() {
			return document.getStartTime();
		}

		/**
		 * The first document linked through the type's relation gives the sale date. A missing
		 * relation, no link, or a database error falls back to the document date.
		 */
		@Override
		public CalendarDate getDocumentDateOfSale() {
			PosDatabase.DocumentRelationType type;
			CalendarDate responseDate = null;
			try {
				type = document.getDocumentType().getRelation();

				if (type != null) {
					EntityList<Receipt> invoices = context.getRelatedDocs(document.getDecimals(), document.getNumber(), type);
					if (invoices.size() > 0) {
						responseDate = invoices.get(0).getStartTime();
					}
				}
			} catch (DatabaseException e) {
			}
			return responseDate == null ? document.getStartTime() : responseDate;
		}

		@Override
		public Decimal getPackagesDocTotalValue() {
			return Amounts.ZERO;
		}

		/**
		 * Gross total of the invoice lines, packages excluded.
		 */
		@Override
		public Decimal getValueToPay() {
			Decimal amount = Amounts.ZERO;
			for (Line invoiceEntry : invoiceEntries) {
				amount = amount.add2(invoiceEntry.getAmountBrutto());
			}
			return amount;
		}

		@Override
		public Decimal getTotal() {
			return getValueToPay();
		}

		@Override
		public Decimal getPackagesSoldAmount() {
			Decimal amount = Amounts.ZERO;
			for (Payment item : regularPackages) {
				amount = amount.add2(item.getAmount());
			}
			return amount;
		}

		@Override
		public Decimal getTotalPackages() {
			return getPackagesSoldAmount().add2(getPackagesReturnedAmount());
		}

		/**
		 * recalculateTotals already keeps package lines out of totalBrutto for invoices made from
		 * receipts, so nothing is subtracted there. Other documents subtract the package sums:
		 * totalBrutto 110.00 with packages of 10.00 prints 100.00.
		 */
		@Override
		public Decimal getVatTotalBrutto() {
			if (getDocumentType().isOneOf(PosDatabase.DocumentType.dtInvoiceFromReceipt)) {
				return totalBrutto;
			}
			return totalBrutto.subtract(sumAdjustments());
		}

		/**
		 * VAT comes from the stored totals, without package adjustment.
		 */
		@Override
		public Decimal getVatTotalVat() {
			return totalBrutto.subtract(totalNetto);
		}

		@Override
		public Decimal getDeposit() {
			return totalDiscount;
		}

		@Override
		public String getComment() {
			return phraseText;
		}

		@Override
		public ItemDetails getShopInfo() {
			return formatInfo;
		}

		@Override
		public String getCashier() {
			return document.getReceiptNumber();
		}

		/**
		 * Line gross plus the sold and returned package amounts.
		 */
		@Override
		public Decimal getMargin() {
			return getValueToPay().add2(getPackagesSoldAmount()).add2(getPackagesReturnedAmount());
		}

		@Override
		public String getSerialNumber() {
			return String.valueOf(document.getNormalSum());
		}

		@Override
		public Decimal getTotalVatSp() {
			return Amounts.ZERO;
		}

		@Override
		public List<Payment> getPackagesSold() {
			return regularPackages;
		}

		@Override
		public Decimal getPackagesReturnedAmount() {
			Decimal amount = Amounts.ZERO;
			for (Payment item : simplifiedPackages){
				amount = amount.add2(item.getAmount());
			}
			return amount;
		}

		@Override
		public List<Payment> getPackagesReturned() {
			return simplifiedPackages;
		}

		@Override
		public boolean isDuplicate() {
			return false;
		}

		@Override
		public String getPhone() {
			return "";
		}

		@Override
		public String getUnit() {
			return "";
		}

		@Override
		public String getPosName() {
			return String.valueOf(document.getVersion());
		}

		@Override
		public String getGroup() {
			return hasAnyInvoice() && (getVatNumber() != null && !getVatNumber().isEmpty()) ? "" : "";
		}

		@Override
		public String getCustomer() {
			return getPosName();
		}

		@Override
		public String getPaymentMethod() {
			return document.getPayments().size() > 0 ? document.getPayments().get(0).getPaymentForm().getName() : "-";
		}

		/**
		 * A duplicate without an invoice type prints "-" instead of the KSeF number. getNote,
		 * getMemo and getPrefix all test this value.
		 */
		@Override
		public String getVatNumber() {
			int invoiceType = StringUtils.toInt(Receipt.this.getInvoiceType(), 0);
			return duplicate && invoiceType == 0 ? "-" : ksefInvoiceNumber;
		}

		@Override
		public Decimal getVatTotalNetto() {
			if (getDocumentType().isOneOf(PosDatabase.DocumentType.dtInvoiceFromReceipt)) {
				return totalNetto;
			}
			return totalNetto.subtract(sumAdjustments());
		}

		@Override
		public PeriodType getPaymentType() {
			return PeriodType.DAY;
		}

		@Override
		public String getPackagesDocNo() {
			return "";
		}

		/**
		 * The timestamp is stored in compact form and printed as yyyy-MM-dd HH:mm:ss. A parse
		 * failure is logged and prints an empty string.
		 */
		@Override
		public String getKsefDate() {
			try {
				return DateUtils.parseCompact(ksefAcquisitionTimestamp).format2("yyyy-MM-dd HH:mm:ss");
			} catch (Exception e) {
				AppContext.getLogger().log(Level.SEVERE, e.toString());
			}
			return "";
		}

		/**
		 * An incomplete payment plan prints zero paid; no plan at all counts as fully paid.
		 */
		@Override
		public Decimal getValuePaid() {
			if (document.getDocumentStatus() != null){
				return document.getDocumentStatus().isCompleted() ? getTotal() : Amounts.ZERO;
			} else return getTotal();
		}

		/**
		 * With an invoice, simplified mode prints the transaction-confirmation title and any other
		 * mode the visualisation title. Without an invoice, nothing is printed.
		 */
		@Override
		public String getAddress() {
			if (hasAnyInvoice()) {
				return isSimplifiedMode() ?
						"Potwierdzenie zawarcia transakcji" :
						"WIZUALIZACJA FAKTURY";
			} else return "";
		}

		/**
		 * The invoice link prints only once the send status is 4 or higher.
		 */
		@Override
		public String getCity() {
			return StringUtils.toInt(ksefSendStatus, 0) >= 4 ? ksefInvoiceLink : "";
		}

		/**
		 * The invoice label appears when there is no invoice, and with an invoice only in
		 * simplified mode.
		 */
		@Override
		public String getPostCode() {
			if (hasAnyInvoice()) {
				return isSimplifiedMode() ? "FAKTURA" : "";
			} else return "FAKTURA";
		}

		@Override
		public DisplayData[] getPayments() {
			return new DisplayData[0];
		}

		/**
		 * One tax summary per non-storno, non-package VAT group, in groupItemsByOwner order.
		 */
		@Override
		public TaxSummary[] getVatInfo() {
			List<ReceiptVat> vatStatistics = groupItemsByOwner(false, false);
			TaxSummary[] entries = new TaxSummary[vatStatistics.size()];
			for (int i = 0; i < vatStatistics.size(); i++) {
				entries[i] = vatStatistics.get(i).createContext();
			}
			return entries;
		}

		@Override
		public ReceiptDetails getCustomerInfo() {
			return payerInfo;
		}

		/**
		 * With an invoice but no KSeF number, a hint to check the invoice in KSeF prints.
		 * getPrefix adds a hint to verify the issuer under the same condition.
		 */
		@Override
		public String getMemo() {
			if (hasAnyInvoice()) {
				return getVatNumber() != null && !getVatNumber().isEmpty() ? "" : "Sprawd\u017a faktur\u0119 w KSeF";
			} else return "";
		}

		@Override
		public String getPrefix() {
			if (hasAnyInvoice()) {
				return getVatNumber() != null && !getVatNumber().isEmpty() ? "" : "Zweryfikuj wystawc\u0119 faktury";
			} else return "";
		}

		/**
		 * A duplicate whose invoice type is 0 is never simplified. Otherwise the mode must be
		 * SIMPLIFIED and an invoice must exist.
		 */
		public boolean isSimplifiedMode() {
			int invoiceType = StringUtils.toInt(Receipt.this.getInvoiceType(), 0);
			return !duplicate || invoiceType != 0 ? hasAnyInvoice() && kseFMode.equalsIgnoreCase("SIMPLIFIED") : false;
		}

		public boolean isBuyerNone() {
			int invoiceType = StringUtils.toInt(Receipt.this.getInvoiceType(), 0);
			return !duplicate || invoiceType != 0 ? hasAnyInvoice() && kseFMode.equalsIgnoreCase("NONE") : false;
		}

		/**
		 * Czy istnieje faktura do paragonu
		 */
		public boolean hasAnyInvoice() {
			// Duplicates always count as having an invoice.
			if (duplicate) {
				return true;
			}
			// ksefSendType is parsed as a number; an empty or non-numeric value gives 0, meaning
			// no invoice.
			int invoiceType2 = StringUtils.toInt(Receipt.this.getInvoiceType(), 0);
			return invoiceType2 > 0;
		}
	}

    private String uniqueId;
    private ArrayList<ReceiptItem> savedLines = new ArrayList<>();
    private ArrayList<Integer> lineNumbers = new ArrayList<>();
    private String title;
    private Decimal totalAmount;
    private Decimal paidAmount;
    private Decimal changeAmount;

    private CalendarDate date;
    private boolean closed;
    private Decimal depositAmount;
    private int stationId;
    private String reference;
    private Phrase phrase;
    private int statusCode;
    private String description;
    private String documentText;
    private String customerName;
    private String header;
    private String footer;
    private String signature;
    private String cardNumber;
    private String orderNumber;
    private String barcode;

    public enum ReceiptType
    {
        tp00_Common(0),
        tp01_CashierShiftOpen(1),
        tp02_CashierShiftClose(2),
        tp14_Cashback(14),
        tp26_DepositCouponExchange(26);

        private final int code;

        ReceiptType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }







    private String transactionId;

    private String gvnoid;

    private int transactionNumber;


    private String contractorsZbsId;

    private String serverDocumentNumber;

    private String transactionServerId;

    private String paidReceipt;

    private String transactionDrsNumber;

    private String receiptLogoPath;

    private ArrayList<Integer> numberList = new ArrayList<>();
    private String documentName;
    private Decimal discountAmount;
    private Decimal paymentAmount;
    private int typeCode;
    private int sourceCode;
    private int sequenceNo;
    private int modeCode;
    private String externalNumber;
    private int externalType;
    private String referenceText;
    private String remarkText;
    private String captionText;
    private ArrayList<ReceiptDescriptor> descriptors;
    private String headerText;
    private String footerText;
    private String noteText;
    private String commentText;
    private ArrayList<OptionEntry> optionEntries;
    private String customerInfo;
    private String orderInfo;





    /**
     * Adds the invoice-only parts to the sync payload: the receipt date, the list of related
     * receipts, and the payment totals per form.
     */
    private void addInvoiceDetails(PosDatabase database, MapStruct receiptData) throws DatabaseException, UdrException {
        DocumentType docType = getDocumentType();
        if (!docType.isOneOf(DocumentType.dtInvoice,DocumentType.dtInvoiceFromReceipt))
            return;

        // Related documents are read through the invoice-to-receipt relation. The first one's date
        // becomes ReceiptDate; without one, the invoice's own date is used.
        EntityList relatedDocs = database.getRelatedDocs(getDecimals(), getNumber(), DocumentRelationType.rtr01_invoiceToReceipt);
        CalendarDate originDate = relatedDocs.size() > 0 ? ((Receipt)relatedDocs.get(0)).getStartTime() : getStartTime();
        receiptData.putDate("ReceiptDate",originDate.toDate());

        if (getDocumentType() == DocumentType.dtInvoiceFromReceipt) {
            ArrayList<Struct> structList = new ArrayList<Struct>();
            for (Receipt receiptX : (List<Receipt>) relatedDocs.getItems()) {
                // Only related documents of type dtReceipt are listed. RelatedSystemNumber carries
                // each one's printCopies.
                if (receiptX.getDocumentType() == DocumentType.dtReceipt) {
                    MapStruct struct = new MapStruct();
                    struct.putDate("RelatedDateTime", receiptX.getStartTime().toDate());
                    struct.putInteger("RelatedType", DocumentRelationType.rtr01_invoiceToReceipt.getValue() );
                    struct.putInteger("RelatedDocType", receiptX.getDocumentType().getValue());
                    struct.putString("ReleatedDocNumber", receiptX.getLabel());
                    struct.putInteger("RelatedPosNumber", receiptX.getVersion());
                    struct.putInteger("RelatedPosId", receiptX.getNumber());
                    struct.putInteger("RelatedSystemNumber", receiptX.getPrintCopies());
                    structList.add(struct);
                }
            }
            receiptData.putTable("RelatedReceipts",RecordUtils.tableFromCollection(structList));
        }

        // Without CurrencyInfo there is nothing to total. buildSyncPayload always puts that table
        // in before calling.
        if (!receiptData.hasField("CurrencyInfo"))
            return;

        Decimal paymentCash = Amounts.ZERO;
        Decimal paymentCreditCard = Amounts.ZERO;
        Decimal paymentCard = Amounts.ZERO;
        Decimal paymentCheque = Amounts.ZERO;
        Decimal paymentCoupon = Amounts.ZERO;
        Decimal paymentMoneyTransfer = Amounts.ZERO;
        Decimal paymentOther = Amounts.ZERO;

        // Each payment row adds its value minus its change under its form, across all currency
        // rows: cash of 100.00 with change of 20.00 adds 80.00 to PaymentCash. For plain invoices
        // these values were already rounded when CurrencyInfo was built.
        Table currencyInfo = receiptData.getTable("CurrencyInfo");
        for (int rateNo = 0; rateNo < currencyInfo.getCount(); rateNo++) {
            Struct rate = (Struct)currencyInfo.getRow(rateNo);
            Table ratePayments = rate.getTable("PaymentForms");
            for (int payNo = 0; payNo < ratePayments.getCount(); payNo++) {
                Struct formAmount = (Struct)ratePayments.getRow(payNo);
                // Forms outside the seven listed are ignored.
                PaymentType paymentType = PaymentType.fromValue(formAmount.getInteger("PaymentFormType"));
                Decimal formValue = Amounts.fromDecimal(formAmount.getBigDecimal("Value"));
                Decimal paymentChange = Amounts.fromDecimal(formAmount.getBigDecimal("Change"));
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

    /**
     * Maps status codes 1 to 5 to their string resources. Any other code gives an empty string.
     */
    private String labelForCode(int code) {
        Application application = AppContext.getInstance();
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
        return "";
    }

    /**
     * Writes one descriptor per 255-character chunk, with ordinals counting from 0, which is the
     * form applyDescriptors joins again. An empty text writes nothing.
     */
    private void addWrappedLines(ArrayList<Struct> records, String value, DescriptionType type) {
        if (!value.isEmpty()) {
            String[] lines = StringUtils.splitChunks(StringUtils.wrapPadded(value, 255), 255);
            for (int i = 0; i < lines.length; ++i) {
                ReceiptDescriptor descriptor = new ReceiptDescriptor(this, type, i, lines[i]);
                records.add(descriptor.toRecord());
            }
        }
    }


    /**
     * Builds the GTU list: the distinct codes of non-storno items, gastro children included,
     * sorted by id and joined with commas. Items with GTU ids 3, 1 and 3 give the code of 1
     * followed by the code of 3. The result is empty when no item has a code.
     */
    private String joinSourceNames() {
        EnumSet<ModuleCode> sources = EnumSet.noneOf(ModuleCode.class);

        for (ReceiptItem item : getAllItems()) {
            if (!item.isStorno()) {
                ModuleCode source = item.getProductInfo().getGtu();
                if (source != null) {
                    sources.add( source);
                }
            }
        }

        String result = "";
        if (sources.size() > 0) {
            ArrayList<ModuleCode> moduleList = new ArrayList<>();
            moduleList.addAll(sources);
            // Sorting by getId makes the text independent of item order.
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
        // Even an empty result is cached, so the scan runs once until recalculateTotals clears
        // cachedLabel.
        cachedLabel = result;
        return cachedLabel;
    }


    /**
     * Passes a bound of 1000000000 to StringUtils.randomInt. It is called once per receipt, to
     * fill cachedIndex.
     */
    private int randomNumber() {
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
        // Gastro table 0, idDesk as the number, sequence as the version; operator and shift stay 0
        // until set below.
        Receipt receipt = new Receipt(0, idDesk, sequence, 0, 0,
                discountType, DocumentType.dtOrderFromCustomer);
        for (DocumentPosition p : record.positions) {
            String extId = String.valueOf(p.goodsId);
            // Products are looked up by their external id as text. A missing product aborts the
            // whole import with an exception naming the goods id.
            Product productInfo = database.findOneByName(extId);
            if (productInfo == null) {
                throw new Exception(String.format("Podczas importu zam\u00f3wienia nie znaleziono towaru o ExternalId = %d. Zapewne towar, kt\u00f3ry znajduje si\u0119 na importowanym dokumencie nie jest przydzielony do kasy.", p.goodsId));
            }
            Product product = database.getProduct( productInfo.getProductId());
            ReceiptItem item = new ReceiptItem(receipt, product, null);
            item.setQuantity(p.quantityPlus);
            // The imported price is the net price after discount. grossFromNet of the product's
            // VAT rate turns it into the gross price the item keeps.
            item.setPrice(product.getVatRate().grossFromNet(p.discountedPrice), false);
            // The position's sequence becomes the item's external id, linking it back to the
            // source position.
            item.setExternalId(String.valueOf(p.sequence));
            // Totals are recalculated after each added line and once more at the end.
            receipt.addItem(item, true);
        }
        // The operator is found by the record's user id as text. An unknown operator aborts the
        // import.
        Operator operator = customers.findByName(String.valueOf(record.userId));
        if (operator == null) {
            throw new Exception("Operator przydzielony do importowanego dokumentu nie jest zaprogramowany na kasie. ExternalId = " + record.userId);
        }
        receipt.setOperatorId(operator.getOperatorId());
        int controlId = database.getLineCount(record.controlId);
        // The customer id is set only for a positive result, so zero or a negative value leaves the
        // default in place.
        if (controlId > 0) {
            receipt.setCustomerId(controlId);
        }
        // An existing receipt with the same external id and type gives its receipt id. Otherwise
        // the receipt id is left as it is.
        int idx = database.getReceiptIdByExternalId(record.dokId,
                DocumentType.dtOrderFromCustomer, true, true);
        if (idx > 0) {
            receipt.setReceiptId(idx);
        }
        // Document counter 0, with the source document number as the label.
        receipt.setCodeAndLabel(0, record.docNumber);
        receipt.setExternalId(record.dokId);
        // option1 is stored in extType through OrderStatus.
        receipt.setPrintMode(OrderStatus.fromValue(record.option1));
        if (record.texts.get(71) != null) {
            String line1 = record.texts.get(71).text;
            receipt.setInfoLine(1, line1 == null ? "" : line1);
        }
        if (record.texts.get(72) != null) {
            String line2 = record.texts.get(72).text;
            receipt.setInfoLine(2, line2 == null ? "" : line2);
        }
        if (record.texts.get(73) != null) {
            String line3 = record.texts.get(73).text;
            receipt.setInfoLine(3, line3 == null ? "" : line3);
        }
        if (record.texts.get(74) != null) {
            String line4 = record.texts.get(74).text;
            receipt.setInfoLine(4, line4 == null ? "" : line4);
        }
        receipt.recalculateTotals();
        return receipt;
    }

    /**
     * Takes the same steps as importOrder for a frozen receipt, except that it marks the result as
     * coming from the cloud and takes text 223 as gastro info instead of filling the info lines.
     */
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
            Product product = database.getProduct(productInfo.getProductId());
            ReceiptItem item = new ReceiptItem(receipt, product, null);
            item.setQuantity(p.quantityPlus);
            item.setPrice(product.getVatRate().grossFromNet(p.discountedPrice), false);
            item.setExternalId(String.valueOf(p.sequence));
            receipt.addItem(item, true);
        }
        Operator operator = customers.findByName(String.valueOf(record.userId));
        if (operator == null) {
            throw new Exception("Operator przydzielony do importowanego dokumentu nie jest zaprogramowany na kasie. ExternalId = " + record.userId);
        }
        receipt.setOperatorId(operator.getOperatorId());
        int controlId = database.getLineCount(record.controlId);
        if (controlId > 0) {
            receipt.setCustomerId(controlId);
        }
        int idx = database.getReceiptIdByExternalId(record.dokId,
                DocumentType.dtFrozenReceipt, true, true);
        if (idx > 0) {
            receipt.setReceiptId(idx);
        }
        receipt.setCodeAndLabel(0, record.docNumber);
        receipt.setExternalId(record.dokId);
        receipt.setReceiptTypeCode(SourceType.et2_FrozenFromCloud.getCode());
        // As with the texts 71 to 74 in importOrder, a missing entry 223 is skipped.
        String frozenComment = record.texts.get(223) != null ? record.texts.get(223).text : null;
        if (frozenComment != null) {
            receipt.setTextInfo(frozenComment);
        }
        receipt.recalculateTotals();
        return receipt;
    }

    /**
     * Rebuilds lines for gastro or catering mode from deletedItems: one zero-priced line per
     * transition, into which the gross of the enabled non-package items is summed by VAT rate.
     */
    private void loadItems(GastroType type, GastroTransitionList transitions, PosDatabase database) throws DatabaseException {
        // Catering uses the catering transitions; gastro uses the gastro ones.
        List<GastroTransition> transitionList = type == GastroType.gt_Cather ? transitions.getCateringTransitions() : transitions.getGastroTransitions();
        int n = transitionList.size();
        ReceiptItem[] lineTotals = new ReceiptItem[n];
        for (int i = 0; i < n; ++i) {
            Product product = database.getProduct(transitionList.get(i).getProductId());
            ReceiptItem totals = new ReceiptItem(this, product, product.getDefaultBarcode());
            // Each transition line starts at quantity 1 and price 0, so its price becomes the
            // running gross sum.
            totals.setQuantity(Amounts.ONE);
            totals.setPrice(Amounts.ZERO, true);
            lineTotals[i] = totals;
        }
        for (ReceiptItem item : deletedItems) {
            // Only items whose attached AmountState is enabled are carried over. The others are
            // left out of lines but stay in deletedItems.
            if (((AmountState)item.getAttached()).isEnabled()) {
                if (!item.getProductInfo().getProductType().isPackage()) {
                    boolean carriedOver = false;
                    // An item is added to every transition with its VAT rate id, not only the
                    // first. Items of 10.00 and 5.00 at one rate and 3.00 at another give
                    // transition lines of 15.00 and 3.00.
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
                    // An item whose VAT rate matches no transition stays in lines as its own line.
                    if (!carriedOver) {
                        this.lines.add(item);
                    }
                } else {
                    // Packages are never merged and stay as separate lines.
                    this.lines.add(item);
                }
            }
        }
        // items keeps every transition line, while lines receives only those with a positive
        // gross, so empty transitions are not sold.
        this.items = lineTotals;
        for (ReceiptItem lineTotal : lineTotals) {
            if (lineTotal.getTotalBrutto().isPositive()) {
                this.lines.add(lineTotal);
            }
        }
    }

    /**
     * Only non-empty print* fields become keys, so an empty struct means there is no customer
     * print data, and buildSyncPayload then uses the payer data instead.
     */
    private MapStruct buildCustomerPrintData() {
        MapStruct st = new MapStruct();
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


    /**
     * Same keys as buildCustomerPrintData, filled from the payerPrint* fields.
     */
    private MapStruct buildTaxPayerPrintData() {
        MapStruct sellerData = new MapStruct();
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
        // Builds all descriptor rows through buildInfos, side effects included, and returns the
        // description of the first row of the given type.
        try {
            for (Struct st : buildInfos()) {
                // DescType is read as text and parsed. A failing parse is logged and ends the
                // search with an empty result.
                DescriptionType rowType = DescriptionType.fromCode(Integer.parseInt(st.getValue2("DescType").toString()));
                if (rowType == type) return st.getString("Description");
            }
        } catch (Exception e) {
            AppContext.getLogger().logWithCause(Level.SEVERE, e.getMessage(), e);
        }
        return "";
    }

    // === group items by VAT rate / deposit flag ===

    @SuppressLint("UseSparseArrays")
    public List<ReceiptVat> groupItemsByOwner(boolean returned, boolean includeDeposit) {
        // Groups top-level lines whose storno flag equals returned, keyed by the VAT rate's text,
        // so two rates with the same text share one group.
        HashMap<Object, ReceiptVat> groups = new HashMap<>();
        for (ReceiptItem line : lines) {
            if (line.isStorno() != returned) continue;          // skip opposite group
            if (!includeDeposit && line.getProductInfo().getProductType().isPackage()) continue; // skip deposit unless included
            ReceiptVat total = groups.get( line.getVatRate().toString() );
            if (total == null) {
                total = new ReceiptVat( this, line.getVatRate() );
                groups.put( line.getVatRate().toString(), total );
            }
            // Each group accumulates its lines' gross through addAmount.
            total.addAmount( line.getTotalBrutto() );
        }
        ArrayList<ReceiptVat> result = new ArrayList<>( groups.values() );
        // The second sort alone decides the final order: descending by ReceiptVat's natural order.
        // Templates index this list row by row across calls, so the order must stay the same from
        // one call to the next.
        Collections.sort(result);
        Collections.sort(result,Collections.reverseOrder());
        return result;
    }

    public void setDiscounts(ArrayList<SaleDocument> discounts) {
        this.attachments = discounts;
    }

    private boolean itemsChanged;
    private FiscalSettings printerSettings;
    private String externalName;
    private String externalNote;
    private String externalRef;

    /**
     * Returns the UPDATE text and stamps lastUpdate and operationDate with the database time, or
     * with the device time on error; closeDate is left alone. Call toUpdateParams afterwards so
     * the parameters carry these stamps.
     */
    public String buildUpdateSql(boolean includeCustomerName) {
        // jeśli trzeba, dodaje fragment SQL z CustomerId2Type oraz CustomerId2
        try {
            lastUpdate = AppContext.getSession().getDatabase().getCurrentDate();
        }  catch (DatabaseException e) {
            lastUpdate = DateUtils.now();
        }
        operationDate = lastUpdate;
        StringBuilder b = new StringBuilder();

        b.append("UPDATE Receipt SET ");
        b.append("OperatorId = :OperatorId, ");
        b.append("Type = :Type, ");
        b.append("ShiftId = :ShiftId, ");
        b.append("CustomerId = :CustomerId, ");
        b.append("TaxPayerId = :TaxPayerId, ");
        b.append("IsActive = :IsActive, ");
        b.append("DocCounter = :DocCounter, ");
        b.append("DocNr = :DocNr, ");
        b.append("OperationDate = :OperationDate, ");
        b.append("TotalBrutto = :TotalBrutto, ");
        b.append("TotalNetto = :TotalNetto, ");
        b.append("TotalDiscount = :TotalDiscount, ");
        b.append("TotalToPay = :TotalToPay, ");
        // includeCustomerName adds the tax id type and value to the SET list. toUpdateParams
        // supplies both parameters either way.
        b.append(includeCustomerName ? "CustomerId2Type = :CustomerId2Type, " : "");
        b.append(includeCustomerName ? "CustomerId2 = :CustomerId2, " : "");
        b.append("ExtType = :ExtType, ");
        b.append("LastUpdate = :LastUpdate ");
        // Rows are matched on ReceiptId and PosId together.
        b.append("WHERE ReceiptId = :ReceiptId AND PosId = :PosId");

        return b.toString();
    }

    /**
     * Parameters for buildInsertQuery, by name. Returns and corrections store TotalBrutto,
     * TotalNetto and TotalDiscount negated, while TotalToPay goes out as held, which
     * recalculateTotals has already negated.
     */
    public ArrayList<NamedValue> toInsertParams() {
        ArrayList<NamedValue> params = new ArrayList<>();
        boolean reverse = getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt ||
                getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection;

        params.add(ValueFactory.createIntValue("PosId", this.number));
        params.add(ValueFactory.createIntValue("OperatorId", this.operatorId));

        // Frozen and unknown documents are written with a typed null ShiftId instead of the
        // shiftId field.
        if (this.documentType == PosDatabase.DocumentType.dtFrozenReceipt || this.documentType == PosDatabase.DocumentType.dtUnknown)
            params.add(ValueFactory.createValue("ShiftId", TypedValue2.ValueType.INTEGER));
        else
            params.add(ValueFactory.createIntValue("ShiftId", this.shiftId));

        // A customer, store or tax payer id of 0 becomes a typed SQL null.
        if (this.customerId == 0)
            params.add(ValueFactory.createValue("CustomerId", TypedValue2.ValueType.INTEGER));
        else
            params.add(ValueFactory.createIntValue("CustomerId", this.customerId));

        if (this.storeId == 0)
            params.add(ValueFactory.createValue("StoreId", TypedValue2.ValueType.INTEGER));
        else
            params.add(ValueFactory.createIntValue("StoreId", this.storeId));

        if (this.taxPayerId == 0)
            params.add(ValueFactory.createValue("TaxPayerId", TypedValue2.ValueType.INTEGER));
        else
            params.add(ValueFactory.createIntValue("TaxPayerId", this.taxPayerId));

        params.add(ValueFactory.createIntValue("IsActive", this.active ? 1 : 0));
        params.add(ValueFactory.createIntValue("Type", this.documentType.getValue()));
        params.add(ValueFactory.createIntValue("VatMarkup", this.vatMarkup ? 1 : 0));
        params.add(ValueFactory.createIntValue("DocCounter", this.code));

        params.add(ValueFactory.createString("DocNr", this.label));
        params.add(ValueFactory.createString("CustomerCard", this.note));
        params.add(ValueFactory.createString("PostalCode", this.postalCode));

        params.add(ValueFactory.createNumber("DepositSold", this.depositSold));
        params.add(ValueFactory.createNumber("DepositReturned", this.depositReturned));
        params.add(ValueFactory.createNumber("TotalPrepaid", this.totalPrepaid));

        params.add(ValueFactory.createNumber("TotalBill", this.totalBill));
        params.add(ValueFactory.createNumber("TotalToPay", this.totalToPay));
        params.add(ValueFactory.createIntValue("PrinterStatus", this.fiscalStatus.getCode()));
        params.add(ValueFactory.createIntValue("PrinterNumber", this.printerNumber));

        params.add(ValueFactory.createNumber("ValueDiscount", this.valueDiscount));
        params.add(ValueFactory.createIntValue("IsPending", this.fiscalRevision));
        params.add(ValueFactory.createIntValue("DiscountRoundupMethod", discountRoundupMethod.getCode()));
        params.add(ValueFactory.createIntValue("ExternalId", externalId));
        params.add(ValueFactory.createIntValue("ExtType", extType));

        // The tax id type and value entered on the receipt.
        params.add(ValueFactory.createIntValue("CustomerId2Type", type.getValue()));
        params.add(ValueFactory.createString("CustomerId2", typeName));

        Decimal v;

        v = this.totalBrutto;
        params.add(ValueFactory.createNumber("TotalBrutto", reverse ? v.negate() : v));

        v = this.totalNetto;
        params.add(ValueFactory.createNumber("TotalNetto", reverse ? v.negate() : v));

        v = this.totalDiscount;
        params.add(ValueFactory.createNumber("TotalDiscount", reverse ? v.negate() : v));

        // The DRS deposit sums from recalculateTotals go to the KaucjaDRS columns.
        params.add(ValueFactory.createNumber("KaucjaDRSSold", this.cashTotal));
        params.add(ValueFactory.createNumber("KaucjaDRSReturned", this.cardTotal));

        // Timestamps as last stamped by buildInsertQuery.
        params.add(ValueFactory.createTimestamp("OperationDate", this.operationDate));
        params.add(ValueFactory.createTimestamp("LastUpdate", this.lastUpdate));
        params.add(ValueFactory.createTimestamp("Creation", this.closeDate));

        return params;
    }

    public FiscalSettings getPrinterSettings() {
        return printerSettings;
    }

    public int getExtType() {
        return extType;
    }

    public boolean isVatMarkup() {
        return vatMarkup;
    }

    /**
     * Parameters for buildUpdateSql. The same sign and null rules as toInsertParams apply, plus
     * ReceiptId and PosId for the WHERE clause.
     */
    public ArrayList<NamedValue> toUpdateParams() {
        ArrayList<NamedValue> params = new ArrayList<>();
        boolean reverse = getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt ||
                getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection;

        params.add(ValueFactory.createIntValue("OperatorId", this.operatorId));

        if (this.documentType == PosDatabase.DocumentType.dtFrozenReceipt || this.documentType == PosDatabase.DocumentType.dtUnknown)
            params.add(ValueFactory.createValue("ShiftId", TypedValue2.ValueType.INTEGER));
        else
            params.add(ValueFactory.createIntValue("ShiftId", this.shiftId));

        if (this.customerId == 0)
            params.add(ValueFactory.createValue("CustomerId", TypedValue2.ValueType.INTEGER));
        else
            params.add(ValueFactory.createIntValue("CustomerId", this.customerId));

        if (this.taxPayerId == 0)
            params.add(ValueFactory.createValue("TaxPayerId", TypedValue2.ValueType.INTEGER));
        else
            params.add(ValueFactory.createIntValue("TaxPayerId", this.taxPayerId));

        params.add(ValueFactory.createIntValue("IsActive", this.active ? 1 : 0));
        params.add(ValueFactory.createIntValue("Type", this.documentType.getValue()));

        params.add(ValueFactory.createIntValue("DocCounter", this.code));
        params.add(ValueFactory.createString("DocNr", this.label));
        params.add(ValueFactory.createNumber("TotalToPay", totalToPay));
        params.add(ValueFactory.createIntValue("ExtType", extType));

        params.add(ValueFactory.createIntValue("CustomerId2Type", type.getValue()));
        params.add(ValueFactory.createString("CustomerId2", typeName));

        params.add(ValueFactory.createIntValue("IsPending", this.fiscalRevision));

        // where clause
        params.add(ValueFactory.createIntValue("ReceiptId", receiptId));
        params.add(ValueFactory.createIntValue("PosId", number));

        Decimal v;

        v = this.totalBrutto;
        params.add(ValueFactory.createNumber("TotalBrutto", reverse ? v.negate() : v));

        v = this.totalNetto;
        params.add(ValueFactory.createNumber("TotalNetto", reverse ? v.negate() : v));

        v = this.totalDiscount;
        params.add(ValueFactory.createNumber("TotalDiscount", reverse ? v.negate() : v));

        params.add(ValueFactory.createTimestamp("OperationDate", this.operationDate));
        params.add(ValueFactory.createTimestamp("LastUpdate", this.lastUpdate));

        return params;
    }

    public int getExternalId() {
        return externalId;
    }

    /**
     * With recalculate false, the totals and the cached GTU list stay stale until
     * recalculateTotals runs. The import methods pass true.
     */
    public void addItem(ReceiptItem item, boolean recalculate) {
        lines.add(item);
        if (recalculate) {
            recalculateTotals();
        }
        itemsChanged = true;
    }

    /**
     * Builds a header-and-items document struct. Type, customer, store and operator come from the
     * arguments, not from the fields.
     */
    public Struct toDocument(int documentType,
                             int customerId,
                             int storeId,
                             int operatorId) throws DateException, UdrException {
        Decimal t;

        MapStruct document = new MapStruct();
        MapStruct header = new MapStruct();
        MapStruct headerId = new MapStruct();
        MapStruct headerData = new MapStruct();

        headerId.putInteger("NrSystemowy", receiptId);
        headerId.putString("NrDok", label);
        // NrKasy is sent as -1.
        headerId.putInteger("NrKasy", -1);
        headerId.putInteger("TypDokumentu", documentType);
        headerId.putDate("CzasDokumentu", closeDate.toDate());
        headerId.putString("NazwaDokumentu", textInfo);

        // DokId is sent only when the descriptor load or a caller gave a non-zero value.
        if (dokId != 0)
            headerId.putInteger("DokId", dokId);

        // t is deposits sold minus returned, and it is removed from net and total: netto 90.00,
        // brutto 110.00 and a 10.00 deposit give Netto 80.00, Podatek 20.00 and Razem 100.00.
        t = depositSold.subtract(depositReturned);

        // dataDodania must be yyyy-MM-dd text; anything else throws DateException out of this
        // method.
        if (!dataDodania.isEmpty())
            headerData.putDate("DataDod", DateUtils.parse("yyyy-MM-dd", dataDodania).toDate());

        headerData.putDecimal("Netto", totalNetto.subtract(t).toBigDecimal());
        headerData.putDecimal("Podatek", totalBrutto.subtract(totalNetto).toBigDecimal());
        headerData.putDecimal("Razem", totalBrutto.subtract(t).toBigDecimal());
        headerData.putInteger("UzId", operatorId);
        headerData.putInteger("MagId", storeId);

        // KontrId is left out when the customer id is 0.
        if (customerId != 0)
            headerData.putInteger("KontrId", customerId);

        if (!textComment.isEmpty())
            headerData.putString("TextComment", textComment);

        header.putStruct("HeaderId", headerId);
        header.putStruct("HeaderData", headerData);
        document.putStruct("Header", header);

        ArrayList<ReceiptItem> items = getAllItems();
        ArrayList<Struct> rows = new ArrayList<>();
        for (ReceiptItem item: items) {
            if (!item.isStorno())
                rows.add(RecordUtils.toMutableStruct(item.toCateringRecord()));
        }

        // The items are the non-storno lines from getAllItems, gastro children included, each
        // turned into a record through toCateringRecord.
        document.putTable("Items", RecordUtils.tableFromCollection(rows));
        return document;
    }

    /**
     * Index into the top-level lines, storno ones included.
     */
    public ReceiptItem getItem(int index) {
        return lines.get(index);
    }

    /**
     * True when an advance receipt id has been set or generated.
     */
    public boolean printPostOffice() {
        return !StringUtils.isEmpty(receiptAdvanceId);
    }
                   //сумма скидок по документу
    private int copies;
    private int facilityId;
    private String orderNote;
    private boolean printed;
    private String tableName;
    private String ksefSendDate;
    private String ksefErrorMessage;
    private String ksefUpoNumber;
    private String exportFileName;
    private String exportMessage;
    private String exportDate;
    private String buyerNip;
    private String buyerStreet;
    private String buyerCity;
    private String buyerAccount;
    private String buyerCountryName;
    private String buyerCountryCode;
    private int printCopies;

    /**
     * Rebuilds all totals from the non-storno top-level lines. It must run after any change to the
     * lines, because the writers, the sync payload and the print views read these fields.
     */
    public void recalculateTotals()
    {
        totalBrutto = Amounts.ZERO;
        totalNetto = Amounts.ZERO;
        totalDiscount = Amounts.ZERO;
        // Collects package gross for invoices made from receipts. It is added only to totalToPay,
        // which keeps totalBrutto free of packages.
        Decimal codeTypeDocument = Amounts.ZERO;
        depositSold = Amounts.ZERO;
        depositReturned = Amounts.ZERO;
        cashTotal = Amounts.ZERO;
        cardTotal = Amounts.ZERO;


        for (ReceiptItem line : lines)
        {
            if (line.isStorno()) continue;
            // On invoices made from receipts, package lines count toward neither totalBrutto nor
            // totalDiscount.
            if (getDocumentType().isOneOf(dtInvoiceFromReceipt) && line.getProductInfo().getType().isPackage())
            {
                codeTypeDocument = codeTypeDocument.add2(line.getTotalBrutto());
            }
            else
            {
                totalBrutto = totalBrutto.add2(line.getTotalBrutto());
                totalDiscount = totalDiscount.add2(line.getTotalDiscount());
            }
            ProductType type = line.getProductInfo().getType();
            // Other documents split package gross into four sums. Returned DRS goes into cardTotal
            // and other returned packages into depositReturned, both negated. Sold DRS goes into
            // cashTotal and other sold packages into depositSold.
            if ((!getDocumentType().isOneOf(dtInvoiceFromReceipt)) && type.isPackage())
            {
                if (line.isReturned())
                {
                    if (type == ProductType.v10_PACKAGE_DRS)
                    {
                        cardTotal = cardTotal.add2(line.getTotalBrutto().negate());
                    }
                    else
                    {
                        depositReturned = depositReturned.add2(line.getTotalBrutto().negate());
                    }
                }
                else
                {
                    if (type == ProductType.v10_PACKAGE_DRS)
                    {
                        cashTotal = cashTotal.add2(line.getTotalBrutto());
                    }
                    else
                    {
                        depositSold = depositSold.add2(line.getTotalBrutto());
                    }
                }
            }
        }

        // Net comes from the VAT groups. Packages are included, except on invoices made from
        // receipts, matching the gross rule above.
        List<ReceiptVat> list = getDocumentType().isOneOf(dtInvoiceFromReceipt) ? this.groupItemsByOwner(false, false) : groupItemsByOwner(false, true);
        this.totalNetto = Amounts.ZERO;

        for (ReceiptVat nr : list)
        {
            this.totalNetto = this.totalNetto.add2(nr.getNetto());
        }

        // The document-level discount is added after the line discounts.
        this.totalDiscount = this.totalDiscount.add2(this.valueDiscount);
        // On an invoice made from receipts, goods of 100.00 plus packages of 2.00 give totalBrutto
        // 100.00 and totalToPay 102.00. Other types pay totalBrutto.
        this.totalToPay = getDocumentType().isOneOf(dtInvoiceFromReceipt) ? (this.totalBrutto.add2(codeTypeDocument)) : this.totalBrutto;
        // Returns and corrections hold a negative amount to pay, for example -50.00 for a 50.00
        // return.
        if (getDocumentType() == dtReturnToReceipt || getDocumentType() == dtInvoiceCorrection)
        {
            this.totalToPay = totalToPay.negate();
        }
        // Clears the GTU cache, because the set of lines may have changed.
        this.cachedLabel = null;
    }

    /**
     * Returns the phrase text, not the name from a customer record.
     */
    public String getCustomerName()
    {
        return this.phraseText;
    }

    public void setTableNumber(int tableNumber)
    {
        modified = true;
        this.gastroTableNumber = tableNumber;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Receipt)
        {
            Receipt r = (Receipt) obj;
            // Two receipts are equal when both receiptId and number match, and no other field is
            // compared. hashCode is not overridden alongside this.
            return receiptId == r.receiptId && number == r.number;
        }
        return false;
    }

    // убираем из чека позиции, входящие в гастросеты
    public void removeGastroItems()
    {
        // Iterates over a copy because the second loop removes items from lines; removing from an
        // ArrayList while iterating over it would throw ConcurrentModificationException.
        ArrayList<ReceiptItem> copyItems = new ArrayList<>();
        for (ReceiptItem item : lines)
        {
            copyItems.add(item);

            // гастросет сворачиваем
            if (item.getProductInfo().getType() == ProductType.v06_MELVILIX)
            {
                item.getMelviLix().resetLines(false);
            }
        }

        for (ReceiptItem item : copyItems)
        {
            // Only child items whose parent is a melvilix and which that set still contains are
            // removed. Top-level lines and the melvilix line itself stay.
            if (item.getParentItem() == null) continue;
            if (item.getParentItem().getProductInfo().getType() == ProductType.v06_MELVILIX)
            {
                if (item.getParentItem().getMelviLix().applyPaymentResult(item))
                {
                    lines.remove(item);
                }
            }
        }
        // The totals then reflect the removed lines.
        recalculateTotals();
    }

    /**
     * Returns the amount in currency of the first payment of the given type. Later payments of the
     * same type are not added, and no match gives zero.
     */
    public Decimal findAmount(PosDatabase.PaymentType paymentType)
    {
        Decimal decimal = Amounts.copyOf(Amounts.ZERO);
        for (ReceiptPayment rp : getPayments())
        {
            if (rp.getPaymentForm().getType().equals(paymentType))
            {
                decimal = rp.getValueInCurrency();
                break;
            }
        }
        return decimal;
    }

    public void setExportState(ExportState state)
    {
        this.modified = true;
        this.exportState = state;
    }

    public void clearPaymentLog()
    {
        discountList.clear();
    }

    public InvoicePrintModel createView(PosDatabase databaseService, boolean extendedItems)
    {
        return new InvoicePrintModel(this, databaseService, extendedItems);
    }

    public void setKsefInvoiceLink(String ksefInvoiceLink)
    {
        this.ksefInvoiceLink = ksefInvoiceLink;
    }

    /**
     * Copies the lines item by item, pointing each copy at the new receipt, and duplicates the
     * dates and comment records. Fields not reassigned here are those produced by super.clone().
     */
    @Override
    public Receipt clone() throws CloneNotSupportedException
    {
        Receipt copy = (Receipt) super.clone();

        //Копирование строк чека
        copy.lines = new ArrayList<>();
        for (ReceiptItem item : lines)
        {
            ReceiptItem itemCopy = item.clone();
            // Each item copy must point to the copy, because applyItemRecords builds keys through
            // getReceipt.
            itemCopy.setReceipt(copy);
            copy.lines.add(itemCopy);
        }
        //Копирование дат чека
        copy.operationDate = this.operationDate.duplicate();
        copy.closeDate = this.closeDate.duplicate();
        copy.lastUpdate = this.lastUpdate.duplicate();
        copy.kitchenOrderTime = this.kitchenOrderTime.duplicate();

        //Копирование данных
        copy.comments = new ArrayList<>();
        for (ReceiptDescriptor c : this.comments)
        {
            ReceiptDescriptor dd = c.clone();
            dd.setReceiptRef(copy);
            copy.comments.add(dd);
        }

        // The copy gets its own extraIds list, so addExtraIds on one receipt does not change the
        // other.
        copy.extraIds = new ArrayList<>();
        copy.extraIds.addAll(extraIds);

        return copy;
    }

    public TemplateContext createPrintJob(FiscalSettings settings, PrefStore store, Operator op)
    {
        return new ReceiptPrintLayout(this, settings, store, op);
    }

    /**
     * Rejects lists of MAX_ITEMS or more entries: a list of 17 is accepted, a list of 18 throws.
     */
    public void setCoupons(List<DocumentManager.ReceiptItem> lst) throws Exception
    {
        if (lst.size() >= MAX_ITEMS)
            throw new Exception("Dozwolona maksymalna ilość kuponów to: " + MAX_ITEMS);
        this.coupons = lst;
    }

    /**
     * Sum of the change over all payments; frozen receipts give zero.
     */
    public Decimal computeDiscountSum()
    {
        if (this.getDocumentType() == PosDatabase.DocumentType.dtFrozenReceipt) return Amounts.ZERO;
        Decimal amnt = Amounts.ZERO;
        for (ReceiptPayment payment : getPayments())
        {
            amnt = amnt.add2(payment.getChange());
        }
        return amnt;
    }

    /**
     * The sequence number is held in printoutNumber, which maps to the PrintoutNumber column.
     */
    public int getSequenceNo()
    {
        return printoutNumber;
    }

    public void setModified(boolean b)
    {
        this.modified = b;
    }

    public int getPrintCopies()
    {
        return printCopies;
    }

    public void addExtraIds(List<Integer> ids)
    {
        extraIds.addAll(ids);
    }

    public int getCopies()
    {
        return copies;
    }

    public void setKsefInvoiceNumber(String ksefInvoiceNumber)
    {
        this.ksefInvoiceNumber = ksefInvoiceNumber;
    }

    public FiscalStatus getFiscalStatus()
    {
        return fiscalStatus;
    }

    /**
     * null sets the operation date to the current time.
     */
    public void setPrimaryPayment(CalendarDate paymentTime)
    {
        this.operationDate = paymentTime == null ?
                DateUtils.now()
                :
                paymentTime;
    }

    public GastroType getOrderType()
    {
        return orderType;
    }

    public String getInfoLine(int lineNumber)
    {
        switch(lineNumber)
        {
            case 1:
                return randomText1;
            case 2:
                return randomText2;
            case 3:
                return randomText3;
            case 4:
                return randomText4;
            case 5:
                return randomText5;
            case 6:
                return randomText6;
            case 7:
                return randomText7;
            case 8:
                return randomText8;
            case 9:
                return randomText9;
            case 10:
                return randomText10;
            default:
                return "";
        }
    }

    /**
     * Stores the status value in extType, the field that getReceiptType reads back.
     */
    public void setPrintMode(PosDatabase.OrderStatus status)
    {
        this.extType = status.getValue();
    }

    /**
     * Changes between normal, gastro and catering mode while keeping the original lines in
     * deletedItems.
     */
    public void switchOrderType(GastroType order, GastroTransitionList trs, PosDatabase db) throws DatabaseException
    {
        // The same mode changes nothing.
        if (orderType == order) return;
        // Normal to gastro or catering: the current lines are parked in deletedItems, and
        // loadItems rebuilds lines from them.
        if ((order == GastroType.gt_Gastro || order == GastroType.gt_Cather) && (orderType == GastroType.gt_Normal))
        {
            deletedItems.clear();
            deletedItems.addAll(lines);
            lines.clear();
            loadItems(order, trs, db);
            recalculateTotals();
        }
        else if (order == GastroType.gt_Normal && (orderType == GastroType.gt_Gastro || orderType == GastroType.gt_Cather))
        {
            // Back to normal: the parked lines replace the transition lines, which are dropped.
            lines.clear();
            lines.addAll(deletedItems);
            deletedItems.clear();
            recalculateTotals();

        }
        else if ((order == GastroType.gt_Gastro || order == GastroType.gt_Cather) && (orderType == GastroType.gt_Gastro || orderType == GastroType.gt_Cather))
        {
            // Gastro to catering, or back, goes through normal, so the transition lines are
            // rebuilt from the parked originals, not from the previous transition lines.
            switchOrderType(GastroType.gt_Normal, trs, db);
            switchOrderType(order, trs, db);
        }
        // The recursive calls have already set orderType; this sets it to the final target.
        orderType = order;
    }

    /**
     * Returns the advance receipt id, creating a six-digit zero-padded one on first use, so a draw
     * of 4821 gives "004821". The receipt is marked modified on every call.
     */
    public String getRandomCode()
    {
        modified = true;
        if (receiptAdvanceId.length() == 0)
            receiptAdvanceId = String.format("%06d", StringUtils.randomInt(999999));
        return receiptAdvanceId;
    }

    public void setOperator(Identifier userId)
    {
        operator = userId;
    }

    /**
     * Non-storno top-level lines, in their original order, as a new list.
     */
    public ArrayList<ReceiptItem> getActiveItems()
    {
        ArrayList<ReceiptItem> list = new ArrayList<>(lines.size());
        for (ReceiptItem item : lines)
        {
            if (item.isStorno()) continue;
            list.add(item);
        }
        return list;
    }

    /**
     * Wraps each coupon name in a ReceiptCoupon with index 0.
     */
    public List<ReceiptCoupon> getCouponList()
    {
        List<ReceiptCoupon> qq = new ArrayList<ReceiptCoupon>();
        for (DocumentManager.ReceiptItem item : this.coupons)
            qq.add(new ReceiptCoupon(this, 0, item.getName()));
        return qq;
    }

    public void setPaymentTypes(List<ReceiptPaymentBon> lst)
    {
        this.paymentTypes = lst;
    }

    /**
     * Each top-level line is followed directly by its gastro children, storno ones included, in a
     * new list built on each call.
     */
    public ArrayList<ReceiptItem> getAllItems()
    {
        ArrayList<ReceiptItem> items = new ArrayList<>();
        for (ReceiptItem item : lines)
        {
            items.add(item);
            items.addAll(item.getGastroChildren());
        }
        return items;
    }

    public PrinterCallbacks getPriceCalc()
    {
        return this.discountInfo;
    }

    public void setOwner(PaymentPlan cashierShift)
    {
        this.currentShift = cashierShift;
    }

    public String getCashierShiftType()
    {
        return cashierShiftType;
    }

    public HashSet<Identifier> getOperatorSet()
    {
        return documentIds;
    }

    /**
     * Sets the phrase and keeps phraseId and phraseText in step; null clears both.
     */
    public void setCustomer(Phrase phrase)
    {
        this.customer2 = phrase;
        if (phrase != null)
        {
            phraseId = phrase.getId();
            phraseText = phrase.getText();
        }
        else
        {
            phraseId = 0;
            phraseText = "";
        }
    }

    /**
     * Counts active lines whose product has the closed price-modify level.
     */
    public int countClosedItems()
    {
        int cnt = 0;
        for (ReceiptItem ri : this.getActiveItems())
        {
            if (ri.isStorno()) continue;
            if (ri.getProductInfo().getPriceModifyLevel().equals(TerminalMode.pml0_Closed))
            {
                ++cnt;
            }
        }
        return cnt;
    }

    public String getKsefSendStatus()
    {
        return ksefSendStatus;
    }

    /** The KSeF send kind (description DescRodzajWysylkiDokumentuDoKsef); above 0 the receipt has an invoice. */
    public String getInvoiceType()
    {
        return ksefSendType;
    }

    public void setSequenceNo(int serialNumber)
    {
        this.printoutNumber = serialNumber;
    }

    /** Number of the fiscal (daily) report the receipt was printed under (PrinterReportNumber). */
    public void setReportNumber(int reportNumber)
    {
        this.reportNumber = reportNumber;
    }

    /**
     * The phrase text when set, otherwise the document comment.
     */
    public String getDisplayNumber()
    {
        if (StringUtils.isEmpty(this.getCustomerName()))
            return this.getDocumentText();
        else
            return this.getCustomerName();
    }

    public Store getPrinter()
    {
        return this.printer;
    }

    public void setPrintCopies(int c)
    {
        this.printCopies = c;
    }

    /**
     * Draws once and keeps the value. buildInfos persists it and applyDescriptors reloads it, so
     * it stays the same across a save and load.
     */
    public int getCachedIndex()
    {
        if (cachedIndex == -1) cachedIndex = randomNumber();
        return cachedIndex;
    }

    /**
     * Gross total. It includes package lines, except on invoices made from receipts.
     */
    public Decimal getNormalSum()
    {
        return this.totalBrutto;
    }

    public void setCopies(int copies)
    {
        this.copies = copies;
    }

    @Override
    public String toString()
    {
        return String.format("ReceiptId: %d, ExternalId: %d", this.receiptId, this.externalId);
    }

    public CalendarDate getCloseDate()
    {
        return this.closeDate;
    }

    /**
     * Gross without deposits: totalBrutto 110.00 with 5.00 deposit sold, 1.00 returned, 2.00 DRS
     * sold and 0.50 DRS returned gives 110 - 5 + 1 - 2 + 0.5 = 104.50.
     */
    public Decimal computeGrossSum()
    {
        return totalBrutto
                .subtract(depositSold)
                .add2(depositReturned)
                .subtract(cashTotal)
                .add2(cardTotal);
    }                             //внешний ID документа

    public void setFiscalStatus(FiscalStatus fiscalStatus)
    {
        this.fiscalStatus = fiscalStatus;
    }

    public Customer getCustomerRecord()
    {
        return this.customer;
    }

    /**
     * Gross of the non-storno top-level lines that are neither packages nor excisable, whether by
     * product or by product group.
     */
    public Decimal computeTaxableSum()
    {
        Decimal totalToPay = Amounts.ZERO;
        ProductGroupList2 paymentGroups = null;
        try
        {
            paymentGroups = AppContext.getInstance().getDatabase().getProductGroupTree(true, false, true, true, false);
        }
        catch (DatabaseException e)
        {
            // без групп решаем только по признаку товара
        }
        for (ReceiptItem item : lines)
        {
            if (item.isStorno()) continue;

            ProductGroup pgrp;
            boolean groupWaived;
            // Without the group tree, or when the product's group is not found, only the product's
            // own excise flag counts.
            if (paymentGroups == null || (pgrp = paymentGroups.findById(item.getProductInfo().getGroupId())) == null)
                groupWaived = item.getProductInfo().isExcisable();
            else
                groupWaived = pgrp.isExisable() || item.getProductInfo().isExcisable();

            boolean packageWaived = item.getProductInfo().getType().isPackage();
            if (groupWaived || packageWaived) continue;

            totalToPay = totalToPay.add2(item.getTotalBrutto());
        }
        return totalToPay;
    }

    public void setInfoLine(int lineNumber, String text)
    {
        switch(lineNumber)
        {
            case 1:
                randomText1 = text;
                break;
            case 2:
                randomText2 = text;
                break;
            case 3:
                randomText3 = text;
                break;
            case 4:
                randomText4 = text;
                break;
            case 5:
                randomText5 = text;
                break;
            case 6:
                randomText6 = text;
                break;
            case 7:
                randomText7 = text;
                break;
            case 8:
                randomText8 = text;
                break;
            case 9:
                randomText9 = text;
                break;
            case 10:
                randomText10 = text;
                break;
            default:
                break;
        }
    }

    public int getDrsCouponSendStatus()
    {
        return this.drsCouponSendStatus;
    }

    public Decimal getTotalNetto()
    {
        return this.totalNetto;
    }

    /**
     * Attaches extra item rows to their items. Rows are first merged into one record per type and
     * item id, and each merged record is then applied to the top-level line with that item id.
     */
    public void applyItemRecords(final Struct[] rows)
    {
        ArrayList<ReceiptItem2> staged = new ArrayList<>();
        ReceiptItem owner = null;

        ReceiptItem2 previous = null;
        for (Struct row : rows)
        {
            int itemId = row.getInteger("ReceiptItemId");
            ReceiptItem2 candidate = new ReceiptItem2(0, 0, itemId, row);

            // Ordinal 0 starts a new record.
            if (candidate.ordinal == 0)
            {
                staged.add(candidate);
                previous = candidate;
            }
            else if (previous != null && previous.type == candidate.type && previous.getReceiptItemId() == candidate.getReceiptItemId())
            {
                // A continuation row of the same type and item as the last record extends that
                // record directly.
                previous.appendItemIndex(candidate.itemIndex);
            }
            else
            {
                // Otherwise the continuation is matched against all staged records; one with no
                // match is dropped.
                for (ReceiptItem2 t : staged)
                {
                    if (t.type == candidate.type && t.getReceiptItemId() == candidate.getReceiptItemId())
                    {
                        t.appendItemIndex(candidate.itemIndex);
                        previous = t;
                        break;
                    }
                }
            }
        }

        for (ReceiptItem2 item2 : staged)
        {
            // Consecutive records for the same item reuse the last line found instead of searching
            // again.
            if (owner != null && owner.getItemId() == item2.getReceiptItemId())
            {
                item2.setKeys(owner.getReceipt().getNumber(), owner.getReceipt().getDecimals(), owner.getItemId());
                owner.applyExtraRecord(item2);
            }
            else
            {
                // Only top-level lines are searched. A record whose item id matches no line is not
                // applied.
                for (ReceiptItem item : lines)
                {
                    if (item.getItemId() != item2.getReceiptItemId()) continue;

                    item2.setKeys(item.getReceipt().getNumber(), item.getReceipt().getDecimals(), item.getItemId());
                    item.applyExtraRecord(item2);
                    owner = item;
                    break;
                }
            }
        }
    }

    public String getDrsFractionCode()
    {
        return this.drsFractionCode;
    }

    public int getPrinterNumber() {
        return printerNumber;
    }

    /** The number of the printer's daily report the receipt falls in (PrinterReportNumber). */
    public int getDailyReportNumber() {
        return printerReportNumber;
    }

    /**
     * Stores the text in fiscalHash, which buildInfos writes as the ServiceRequestId descriptor.
     */
    public void setRemarks(String remarksText)
    {
        fiscalHash = remarksText;
    }

    public String getDrsPackBagCode()
    {
        return this.drsPackBagCode;
    }

    public void setKsefSendStatus(String ksefSendStatus)
    {
        this.ksefSendStatus = ksefSendStatus;
    }

    public CalendarDate getChangePayment()
    {
        return this.changePayment;
    }

    public ArrayList<SaleDocument> getAttachments()
    {
        return attachments;
    }

    /**
     * For invoices made from receipts that have a customer, fills the payerPrint* fields from the
     * customer record. A database error is rethrown unchecked.
     */
    public void loadBuyerData()
    {
        if (getCustomerId() > 0 && getDocumentType().isOneOf(dtInvoiceFromReceipt))
        {
            try
            {
                Customer customer = AppContext.getInstance().getDatabase().loadDocumentHeader(getCustomerId(), false);
                this.payerPrintName = customer.getName();
                this.payerPrintNip = customer.getNip();
                this.payerPrintStreet = customer.getStreet();
                this.buyerPostCode = customer.getInternalId();
                this.payerPrintCity = customer.getCityName();
                // The address is empty when the customer has no street address; otherwise it reads
                // street, post code and city, with the post code taken from getInternalId.
                this.payerPrintAddress = customer.getAddress().isEmpty() ? "" : customer.getAddress() + ", " + customer.getInternalId() + " " + customer.getCityName();
                this.payerPrintAccount = customer.getBankAccount();
                this.payerPrintHouseNo = customer.getHouse();
                this.payerPrintFlatNo = customer.getApartmentNo();
                this.payerPrintVoivodeship = customer.getVoivodeship();
                this.payerPrintCounty = customer.getCounty();
                this.payerPrintCommune = customer.getCommune();
                this.payerPrintPostOffice = customer.getCity();
                // The country name and code are looked up by the customer's country id in its
                // country dictionary.
                this.payerPrintCountryName = customer.loadCountryDictionary().getNameById(customer.getCountryId());
                this.payerPrintCountryCode = customer.loadCountryDictionary().getCodeById(customer.getCountryId());
            }
            catch (DatabaseException err)
            {
                throw new RuntimeException(err);
            }
        }
    }
}
