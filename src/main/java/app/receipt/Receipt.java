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
import document.display.DocumentManager.DocumentEntry;
import fiscal.printer2.FiscalPrinter.LineBuffer;
import fiscal.text.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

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

        private final int code;

        private ExportState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Unknown codes return null, unlike FiscalStatus.fromCode. Callers must handle a null
         * export state.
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
     * The numeric codes are fixed values, not ordinals, so they have gaps (0, 1, 2, 14, 26). New
     * constants must keep their codes unique.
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
        /**
         * ksPartialDone and ksNull have their own stored codes. ksNull is the literal text "NULL",
         * not a Java null.
         */
        ksPartialDone("PARTIALDONE"),

        ksNull("NULL"),
        /**
         * Blad polaczenia z kuchnia.
         */
        ksErrorKitchenConnection("ERROR_KITCHEN_CONNECTION"),
        /**
         * Blad polaczenia z urzadzeniem gastronomicznym.
         */
        ksErrorGastroConnection("ERROR_GASTRO_CONNECTION"),;

        private final String code;

        private KitchenStatus(String code) {
            this.code = code;
        }

        /**
         * Any unrecognised string, including null, maps to ksNotSent. An unknown status therefore
         * reads as "not sent yet" rather than as ksNull.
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
     * This is the item limit for a receipt.
     */
    private static int MAX_ITEMS = 18;

    private Identifier operator;
    private String docTitle;
    private ReceiptItem[] items;
    private ArrayList<ReceiptItem> lines = new ArrayList<ReceiptItem>();
    private ArrayList<ReceiptItem> deletedItems = new ArrayList<ReceiptItem>();
    private ArrayList<Integer> extraIds = new ArrayList<Integer>();
    private String postalCode = "";
    private Decimal totalBrutto = Amounts.ZERO;
    private Decimal totalNetto = Amounts.ZERO;
    private Decimal totalDiscount = Amounts.ZERO;
    private Decimal depositSold = Amounts.ZERO;
    private Decimal depositReturned = Amounts.ZERO;
    private Decimal cashTotal = Amounts.ZERO;
    private Decimal cardTotal = Amounts.ZERO;
    private Decimal totalPrepaid = Amounts.ZERO;
    private Decimal totalBill = Amounts.ZERO;
    private Decimal totalToPay = Amounts.ZERO;
    private FiscalStatus fiscalStatus = FiscalStatus.ps0_NotFiscalized;
    private Decimal valueDiscount = Amounts.ZERO;
    private DiscountType discountRoundupMethod = DiscountType.DISCOUNT_IN_VALUE_1;
    /**
     * The date fields default to the moment of construction. The database constructor then
     * overwrites operationDate, closeDate and lastUpdate.
     */
    private CalendarDate operationDate = DateUtils.now();
    private CalendarDate closeDate = DateUtils.now();
    private CalendarDate lastUpdate = DateUtils.now();
    private int extType = 0;
    private boolean cancelled = false;
    /**
     * The initial adjustment is the same ZERO instance as valueDiscount. Loading a new
     * valueDiscount does not change adjustment.
     */
    private Decimal adjustment = valueDiscount;
    private int externalId = 0;
    private int printerReportNumber = 0;
    private int printerNumber = 0;
    private int printoutNumber = 0;
    private int destroyedCount = 0;
    private int kitchenOrderNo = 0;
    private CalendarDate kitchenOrderTime = DateUtils.now();
    private int gastroTableNumber = 0;
    private String textInfo = "";
    private String kitchenComment = "";
    private KitchenStatus kitchenStatus = KitchenStatus.ksNotSent;
    private String buyerTaxId = "";
    private String buyerName = "";
    /**
     * -1 means no cached index yet.
     */
    private int cachedIndex = -1;
    private int extRecFirst = 0;
    private int dokId = 0;
    private SourceSystem applicationType = SourceSystem.AndroBiller;
    private String textComment = "";
    private String cashierShiftType = "";
    private String receiptAdvanceId = "";
    private Phrase customer2 = null;
    private int phraseId = 0;
    private String phraseText = "";
    private PaymentPlan currentShift = null;
    private ArrayList<ReceiptDescriptor> comments = new ArrayList<ReceiptDescriptor>();
    private boolean modified = false;
    private boolean locked = false;
    private String displayName = "";
    private GastroType orderType = GastroType.gt_Normal;
    private String lastEditedPosId = null;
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
    private CalendarDate changePayment = null;
    private boolean drsCouponEmitted = false;
    private String drsMixFractions = "";
    /**
     * -1 means the DRS coupon send status has not been set.
     */
    private int drsCouponSendStatus = -1;
    private boolean vatMarkup = false;
    private PrinterCallbacks discountInfo = new Tlv();
    private ArrayList<SaleDocument> attachments = new ArrayList<SaleDocument>();
    private HashSet<Identifier> documentIds = new HashSet<Identifier>();
    private List<DocumentEntry> coupons = new ArrayList<DocumentEntry>();

    private int fiscalRevision = 0;
    private String fiscalHash = null;
    private List<ReceiptPaymentBon> paymentTypes = new ArrayList<ReceiptPaymentBon>();

    private ArrayList<OptionEntry> discountList = new ArrayList<>();

    private String cachedLabel = null;
    private Store printer = null;
    private Customer customer = null;
    private String dataDodania = "";

    private String complement = "";
    private String inventInfo = "";
    private String ksefSessionNumber = "";
    private String ksefReference = "";

    private String buyerAddress = "";

    private String ksefError = "";

    private String ksefSendStatus = "";
    private String ksefAcquisitionTimestamp = "";
    private String ksefInvoiceNumber = "";
    private String buyerCodeLabel = "";

    private String ksefSendType = "";

    private String ksefInvoiceLink = "";
    private ExportState exportState = null;

    private String stockReservation = "";
    private String salesWithoutStock = "";
    private String completer = "";

    private LineBuffer calcSettings = null;

    private String printName = "", printNip = "";

    private String printStreet = "";

    private String buyerPostCode2 = "";

    private String printCity = "";

    private String printAddress = "";

    private String printBank = "";
    private String printAccount = "";

    private String printHouseNo = "", printFlatNo = "";
    private String printVoivodeship = "", printCounty = "", printCommune = "", printPostOffice = "";
    private String printCountryName = "", printCountryCode = "";

    private String payerPrintName = "", payerPrintNip = "";

    private String payerPrintStreet = "";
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
        // to quantity and the shift id to rounding.
        this.gastroTableNumber = gastronomyTable;
        this.number = gastronomyNumber;
        this.version = gastronomyTableVersion;
        this.parent = docType;
        this.quantity = operatorId;
        this.rounding = shiftId;
        this.discountRoundupMethod = discountRoundupMethod;

        this.uuid = UUID.randomUUID();
    }

    /** Tworzy paragon z rekordu bazy danych. */
    public Receipt(Struct data) {
        super();

        // Columns are copied into the inherited fields as follows: PosId to number, PosNo to
        // version, ReceiptId to decimals, OperatorId to quantity, Type to parent. The first
        // constructor uses the same fields, so both paths must stay in step.
        number = data.getInteger("PosId");
        version = data.getInteger("PosNo");
        decimals = data.getInteger("ReceiptId");
        quantity = data.getInteger("OperatorId");
        Integer shiftId = data.getInteger("ShiftId");
        // A missing ShiftId is stored as -1, not 0. Code reading rounding can then tell "no shift"
        // apart from a real shift id.
        rounding = shiftId != null ? shiftId : -1;
        Integer customerId = data.getInteger("CustomerId");
        // A null CustomerId, StoreId or TaxPayerId becomes 0, so these inherited fields never hold
        // null after loading.
        level = customerId == null ? 0 : customerId;
        Integer storeId = data.getInteger("StoreId");
        status = storeId == null ? 0 : storeId;
        Integer taxPayerId = data.getInteger("TaxPayerId");
        limit = taxPayerId == null ? 0 : taxPayerId;
        // IsActive is compared to 1 after auto-unboxing, so a null IsActive column throws
        // NullPointerException here. The record must always carry a non-null value.
        enabled = data.getInteger("IsActive") == 1;

        parent = DocumentType.fromValue(data.getInteger("Type"));
        // VatMarkup is read only when the record has the column. Without it the field keeps its
        // default of false.
        if (data.hasField("VatMarkup")) {
            vatMarkup = data.getInteger("VatMarkup") == 1;
        }

        code = data.getInteger("DocCounter");
        label = data.getString("DocNr");
        // Creation is loaded into closeDate, and OperationDate into operationDate.
        operationDate = DateUtils.fromDate(data.getDate("OperationDate"));
        note = data.getString("CustomerCard");
        postalCode = data.getString("PostalCode");

        totalBrutto = Amounts.fromDecimal(data.getBigDecimal("TotalBrutto"));
        totalNetto = Amounts.fromDecimal(data.getBigDecimal("TotalNetto"));
        // TotalDiscount is the only total checked for null. If it is null, the field keeps its
        // Amounts.ZERO default. The other totals go straight to Amounts.fromDecimal.
        BigDecimal totalDiscount = data.getBigDecimal("TotalDiscount");
        if (totalDiscount != null) {
            this.totalDiscount = Amounts.fromDecimal(totalDiscount);
        }
        depositSold = Amounts.fromDecimal(data.getBigDecimal("DepositSold"));
        depositReturned = Amounts.fromDecimal(data.getBigDecimal("DepositReturned"));
        totalPrepaid = Amounts.fromDecimal(data.getBigDecimal("TotalPrepaid"));
        totalBill = Amounts.fromDecimal(data.getBigDecimal("TotalBill"));
        totalToPay = Amounts.fromDecimal(data.getBigDecimal("TotalToPay"));
        // FiscalStatus.fromCode falls back to ps0_NotFiscalized for unknown codes. A stored status
        // outside 0..2 therefore loads as not fiscalized rather than failing.
        fiscalStatus = FiscalStatus.fromCode(data.getInteger("PrinterStatus"));
        valueDiscount = Amounts.fromDecimal(data.getBigDecimal("ValueDiscount"));
        discountRoundupMethod = DiscountType.fromCode(data.getInteger("DiscountRoundupMethod"));
        closeDate = DateUtils.fromDate(data.getDate("Creation"));
        lastUpdate = DateUtils.fromDate(data.getDate("LastUpdate"));

        Integer extTypeValue = data.getInteger("ExtType");
        extType = extTypeValue != null ? extTypeValue : 0;

        // An invoice whose ExtType is 1 loads as cancelled. For every other document type the
        // ExtType value is kept but cancelled stays false.
        if ((parent == DocumentType.dtInvoice) && (extType == 1)) {
            cancelled = true;
        }

        Integer printerNumberValue = data.getInteger("PrinterNumber");
        printerNumber = printerNumberValue != null ? printerNumberValue : 0;

        // When the PrintoutNumber column is missing or null, the count is 0.
        if (data.hasField("PrintoutNumber")) {
            Integer printoutNumberValue = data.getInteger("PrintoutNumber");
            printoutNumber = printoutNumberValue != null ? printoutNumberValue : 0;
        } else {
            printoutNumber = 0;
        }

        Integer printerReportNumberValue = data.getInteger("PrinterReportNumber");
        printerReportNumber = printerReportNumberValue != null ? printerReportNumberValue : 0;
        String externalId = data.getString("ExternalId");
        // ExternalId is stored as text but kept as an int. Null or non-numeric text gives 0
        // through StringUtils.toInt with default 0.
        this.externalId = externalId != null ? StringUtils.toInt(externalId, 0) : 0;

        // A missing column and a null value both map to TaxIdType.id00_None, so type is never null
        // after loading.
        if (data.hasField("CustomerId2Type")) {
            Integer typeValue = data.getInteger("CustomerId2Type");
            type = typeValue != null ? TaxIdType.fromValue(typeValue) : TaxIdType.id00_None;
        } else {
            type = TaxIdType.id00_None;
        }

        // A null CustomerId2 becomes an empty string. When the column is absent, typeName keeps
        // whatever the base class set.
        if (data.hasField("CustomerId2")) {
            String id = data.getString("CustomerId2");
            typeName = id != null ? id : "";
        }

        // The IsPending column fills fiscalRevision. A null value leaves it at 0.
        if (data.hasField("IsPending")) {
            if (data.getInteger("IsPending") != null) {
                fiscalRevision = data.getInteger("IsPending");
            }
        }
    }

    // True when no active frozen receipt uses the given gastro order number.
    private boolean isNotFrozen(int id) {
        // This looks only at active frozen receipts for this order number, across the whole date
        // range, since the period is ALL.
        QueryFilter[] filter = new QueryFilter[]{QueryFilter.forDocType(DocumentType.dtFrozenReceipt),
                QueryFilter.forDatePeriod(DateUtils.createPeriodOfType(Period.PeriodType.ALL)),
                QueryFilter.forIsActive(true), QueryFilter.forGastroOrderNo(id)};

        EntityList entities;
        try {
            entities = AppContext.getInstance().getDatabase().findDocuments(filter);
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return false;
        }
        // A null result and an empty list both mean no frozen receipt uses the number.
        return entities == null || entities.size() <= 0;
    }

    /**
     * Get all available fields from receipt.
     *
     * @return field names mapped to their types
     */
    public static HashMap<String, FieldType> getFieldTypes() {
        // These names and types must match the columns that Receipt(Struct) reads. A column read
        // there but missing here may load as null or fail, depending on Struct.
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
        // The KaucjaDRS columns are declared here but not read by Receipt(Struct).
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
        HashMap<String, FieldType> types = new HashMap<String, FieldType>();

        // These are the columns for receipt descriptor lines.
        types.put("DescType", FieldType.INTEGER);
        types.put("Ordinal", FieldType.INTEGER);
        types.put("Description", FieldType.STRING);

        return types;
    }

}
