/*
 * Defines the contract a fiscal printer driver fulfils, together with the value types passed to
 * and from it. A sale starts with beginTransaction, which returns a Receipt handle. printItem,
 * printRecPackage, printAdvance and their storno counterparts take that handle, and finishReceipt
 * closes the receipt with payments and extra lines, returning a PrintResult. Operator login,
 * reports, VAT programming, the clock, the drawer and raw data access sit beside this receipt
 * path. The nested interfaces are read-only views: CashStatusReport feeds printCashStatus, and
 * DeviceStatus, which StatusInfo implements from a device reply, comes back from getFiscalReport.
 */
package fiscal.printer2;

import app.info.Handler2;
import app.tlv.PaymentTerminal;
import coupon.CouponProcessor;
import datetime.CalendarDate;
import decimal.Decimal;
import item.ItemHandler;
import item.ItemListener;
import item.ItemObserver;
import service.Executor;
import app.db.PosDatabase;

/**
 * The interface used for fiscal printer integration and receipt construction.
 */
public interface FiscalPrinter extends Executor, PaymentTerminal, FiscalPrinter2, CouponProcessor, ItemHandler,
        ItemObserver, ItemListener, Handler2, ReceiptRenderer {
    int getDefaultWidth();

    /** The most lines a receipt may hold (the sale path's line limit; a printer that knows none answers 1000). */
    int getMaxLinesCount();

    /**
     * operatorLogOn and operatorLogOff take the same cashier and ECR number pair. Temo101Printer
     * prints a cashier block on a sale only while it holds both a logged-on cashier and an ECR
     * number.
     */
    void operatorLogOff(Cashier cashier, String ecrNumber) throws PrinterException;

    boolean isDisplayAvailable();

    void operatorLogOn(Cashier cashier, String ecrNumber) throws PrinterException;

    /**
     * requestId is an Acceptable, the one-method interface declared below.
     */
    void printNonFiscalItems(Acceptable requestId, PrintLine[] printerLines) throws PrinterException;

    /**
     * Each VatRate in newRates carries its own symbol, value and exempt flag.
     */
    void programVatRates(VatRate[] newRates) throws PrinterException;

    void closeConnection();

    void displayMessage(String message, boolean operatorOnly) throws PrinterException;

    void joinFiscalThread() throws PrinterException;

    void startFiscalThread();

    /**
     * Payment types come back as Callback.NamedId pairs of id and name.
     */
    Callback.NamedId[] getAvailablePaymentTypes();

    void printCashierReport(ReceiptInfo receiptInfo) throws PrinterException;

    void setOwner(PrinterControl owner);

    void setListener(LinePrinter listener);

    void printSubTotal() throws PrinterException;

    void feedPaper(int lineCount) throws PrinterException;

    int getPaperLength();

    boolean isCashCalculated();

    /**
     * StatusInfo is one implementation of the returned DeviceStatus. It is built from the device's
     * reply, and most of its values come with a flag saying whether the device reported them.
     */
    DeviceStatus getFiscalReport(int flags) throws PrinterException;

    @Override
    void prepare();

    void printTotalCash() throws PrinterException;

    interface Acceptable {
        boolean canContinue();
    }

    interface StringPair {

        String getFirst();

        String getSecond();
    }

    interface NameHolder {
        String getName();

        String getAlias();
    }

    /**
     * StatusInfo maps the device's WorkMode text to FISCAL only when that text equals "FISCAL",
     * ignoring case. Any other text, for example "Test", gives TRAINING.
     */
    enum DocumentMode {
        TRAINING, FISCAL
    }

    /**
     * Groups one count and one total value with their payment form entries. CashStatusReport
     * returns arrays of these for cash-in and cash-out by external type.
     */
    interface Group {

        PaymentFormEntry[] getItems();

        int getId();

        int getCount();

        Decimal getValue();

        /** The operation type of a cash-in/out group (its id), as the shift reports name it. */
        default int getType() { return getId(); }

    }

    interface WzEntry {

        String getName();

        String getValueText();
    }

    /**
     * One payment form line: its code, database payment type, description, count and value.
     */
    interface PaymentFormEntry {

        String getCode();

        PosDatabase.PaymentType getPaymentType();

        String getDescription();

        int getCount();

        Decimal getValue();

    }

    /**
     * Payment2 pairs a rate like this with gross and tax amounts, and programVatRates sends arrays
     * of them.
     */
    interface VatRate {
        boolean isExempt();

        char getSymbol();

        Decimal getValue();
    }

    enum DiscountType {
        NONE, RATE, VALUE
    }

    /**
     * Carries both a value and an amount. SaleItem uses arrays of these for cards, coupons and
     * extra amounts.
     */
    interface NamedAmount {
        String getName();

        Decimal getValue();

        Decimal getAmount();
    }

    /**
     * A cashier offers several identities: display name, first and family name, database id and
     * external id.
     */
    interface Cashier {
        String getName();

        String getFirstName();

        String getFamilyName();

        String getDbId();

        String getExternalId();
    }

    interface Discount {

        DiscountType getType();

        String getName();

        Decimal getValue();

    }

    /**
     * The data printCashStatus prints. The Integer-typed getters, such as
     * getTotalReceiptItemsCount and getFakturyWithDiscountCount, can return null, unlike their int
     * neighbours, so readers must check them as getItemsPerReceipt does.
     */
    interface CashStatusReport {
        Cashier getOperator();

        String getECRNumber();

        CalendarDate getShiftBeginTime();

        CalendarDate getShiftEndTime();

        Decimal getTotalIncome();

        Decimal getTotalOutcome();

        SaleItem[] getPaymentInfo();

        Decimal getTotalCashIn();

        Decimal getTotalCashOut();

        Decimal getTotalCash();

        Decimal getTotalCashInForBill();

        Decimal getTotalChange();

        int getTotalReceiptCount();

        int getTotalCanceledReceiptCount();

        int getTotalStornoCount();

        Integer getTotalReceiptItemsCount();

        Decimal getTotalDeposit();

        Decimal getTotalDepositReturned();

        Decimal getTotalKaucjaDrs();

        Decimal getTotalKaucjaDrsReturned();

        Decimal getTotalKaucjaDrsCount();

        Decimal getTotalKaucjaDrsReturnedCount();

        int getCouponCount();

        Decimal getCouponValue();

        Decimal getTotalPrepaid();

        int getPrepaidCount();

        Decimal getTotalBill();

        Decimal getTotalBillsRegular();

        Decimal getTotalBillsEnergy();

        Decimal getTotalBillsNrb();

        Decimal getTotalBillsPaySafeCard();

        Decimal getTotalCashSale();

        Decimal getTotalSale();

        Decimal getTotalDiscountRazem();

        Decimal getTotalDiscountParagony();

        Decimal getTotalDiscountFaktury();

        Decimal getTotalPercentDiscount();

        Decimal getTotalValueDiscount();

        int getReceiptWithDiscountCount();

        Integer getFakturyWithDiscountCount();

        int getBillCount();

        Group[] getCashInByExtType();

        Group[] getCashOutByExtType();

        WzEntry[] getWzEntries();

        // Values of the extended cashier report (EXTENDED shift report type) that the shift data
        // read from the database does not carry (CustomShiftReportDef: "no data for the
        // zero-valued interface members"): zero, so the report leaves their lines out.
        default boolean isDetailed() { return false; }

        /**
         * Defaults to null, so callers must allow for a report with no subtitle.
         */
        default String getSubtitle() { return null; }

        /** Items sold per receipt. */
        default Decimal getItemsPerReceipt() {
            // Returns ZERO when the item count is null or no receipts were counted, which avoids a
            // division by zero. Otherwise it divides items by receipts to four decimal places; for
            // example, 45 items over 10 receipts gives 4.5000.
            Integer items = getTotalReceiptItemsCount();
            return items == null || getTotalReceiptCount() == 0 ? decimal.Amounts.ZERO
                    : decimal.Amounts.fromInt(items).divide(decimal.Amounts.fromInt(getTotalReceiptCount()), 4);
        }

        default int getInvoiceCount() { return 0; }

        default Decimal getInvoiceValue() { return decimal.Amounts.ZERO; }

        default Decimal getInvoicesPaidCash() { return decimal.Amounts.ZERO; }

        default Decimal getInvoicesPaidCard() { return decimal.Amounts.ZERO; }

        default Decimal getInvoicesPaidDebitCard() { return decimal.Amounts.ZERO; }

        default Decimal getInvoicesPaidCreditCard() { return decimal.Amounts.ZERO; }

        default Decimal getInvoicesPaidTransfer() { return decimal.Amounts.ZERO; }

        /**
         * Unlike its zero-valued neighbours, this counts the entries getWzEntries actually
         * returns. A null array gives 0, and three entries give 3.
         */
        default Integer getWzCount() { return getWzEntries() == null ? 0 : getWzEntries().length; }

        default Decimal getWzValue() { return decimal.Amounts.ZERO; }

        default Integer getWzReceiptCount() { return 0; }

        default Decimal getWzReceiptValue() { return decimal.Amounts.ZERO; }

        default Integer getRwCount() { return 0; }

        default Decimal getRwValue() { return decimal.Amounts.ZERO; }

        default Integer getGlobkurierShipmentCount() { return 0; }

        default Integer getOwnShipmentCount() { return 0; }

        default Decimal getOwnShipmentValue() { return decimal.Amounts.ZERO; }

        default Integer getExternalShipmentCount() { return 0; }

        default Decimal getExternalShipmentValue() { return decimal.Amounts.ZERO; }

        default Decimal getReturnsTotal() { return decimal.Amounts.ZERO; }

        default Decimal getVoidsTotal() { return decimal.Amounts.ZERO; }

        default Decimal getMarkupsTotal() { return decimal.Amounts.ZERO; }

        /** Whether the cashier counted the drawer at the shift's close (SaleItem.getClosing*). */
        default boolean hasClosingCount() { return false; }
    }

    /**
     * Selects the report variant for printPeriodicReport, which works by dates, and for
     * printFiscalReportByNumbers, which works by report numbers.
     */
    enum ReportType {
        FULL, SUMMARY, MONTHLY_FULL, MONTHLY_SUMMARY
    }

    void printPeriodicReport(CalendarDate startDate, CalendarDate endDate, ReportType type) throws PrinterException;

    int getBatchNumber();

    void printFiscalReportByNumbers(int startNumber, int endNumber, ReportType type) throws PrinterException;

    /**
     * setClock and getClock exchange the device time as a CalendarDate.
     */
    void setClock(CalendarDate date) throws PrinterException;

    CalendarDate getClock() throws PrinterException;

    @Override
    int getStatusCode();

    /**
     * Tells callers which DiscountMode, declared at the end of this interface, the device works
     * in.
     */
    DiscountMode getDiscountMode();

    /**
     * Returns a Receipt handle that later record calls on the same receipt must pass back.
     */
    Receipt beginTransaction(Cashier cashier, String number, String systemNumber, boolean fiscal, Flight header, Callback buffer,
            String description) throws PrinterException;

    boolean isDepositInFirstLineAllowed();

    void initialize() throws PrinterException;

    StringPair getDeviceVersion() throws PrinterException;

    /**
     * Call only after beginTransaction, passing the receipt handle it returned.
     */
    void stornoRecItem(Receipt marker, String name, String unit, VatRate vat, Decimal quantity, Decimal price, Discount discount)
            throws PrinterException;

    /**
     * A package line takes only a name, quantity, price and discount, with no VAT rate or unit,
     * unlike printItem.
     */
    void printRecPackage(Receipt marker, String name, Decimal quantity,  Decimal price,  Discount discount) throws PrinterException;


    /**
     * Finishing a receipt uses its handle; cancelReceipt abandons an open receipt instead.
     */
    PrintResult finishReceipt(Receipt marker, Decimal total, Discount discount, SaleItem[] payments, AdditionalInfo[] additionalInfos)
            throws PrinterException;

    /**
     * Each Payment2 totalizer pairs a VAT rate with its gross and tax amounts.
     */
    void printDailyReport(Payment2[] totalizers, Cashier cashier, String ecrNumber) throws PrinterException;

    void cancelReceipt() throws PrinterException;

    @Override
    int getReaderCount();

    boolean isZeroTotalizersAllowed();

    /**
     * printSale and printPaymentWithMethods both receive the payment lines as Payment values.
     * Temo101Printer picks one line with selectPaymentMethod and uses only that line's value.
     */
    void printSale(Cashier cashier, String customerId, String terminal, String sale, Payment[] items) throws PrinterException;

    void printPaymentWithMethods(Cashier cashier, String number, String customerId, String terminal, Payment[] items) throws PrinterException;

    /**
     * Mirrors printRecPackage, but takes no discount.
     */
    void stornoRecPackage(Receipt marker, String name, Decimal quantity, Decimal price) throws PrinterException;

    /**
     * printAdvance and printAdvanceCopy take identical arguments: the receipt handle, a fixed
     * flag, text, a VAT rate and two amounts.
     */
    void printAdvance(Receipt marker, boolean fixed, String text, VatRate vat, Decimal amount, Decimal s) throws PrinterException;

    void printAdvanceCopy(Receipt marker, boolean fixed, String text, VatRate vat, Decimal amount, Decimal s) throws PrinterException;

    /**
     * The ReportSource supplies receipt, invoice and totalizer item views, plus payment entries.
     */
    void printPreliminaryBill(ReportSource src) throws PrinterException;

    void openDrawer() throws PrinterException;

    boolean isPackageFractionalQuantityAllowed();

    boolean isOnline();

    ReceiptItemInfo getShopInfo() throws PrinterException;

    void printCashStatus(CashStatusReport report) throws PrinterException;

    /**
     * readData and writeData move raw bytes under a numeric id, and isAvailable asks about a
     * single id.
     */
    @Override
    byte[] readData(int id) throws PrinterException;

    @Override
    void writeData(int id, byte[] data) throws PrinterException;

    @Override
    int getMaxLength();

    @Override
    boolean isAvailable(int id) throws PrinterException;

    boolean isDepositAsOnlyItemAllowed();

    @Override
    int getTimeout();

    boolean isSpecialMode() throws PrinterException;

    boolean isDepositReturnedInFirstLineAllowed();

    @Override
    boolean isReady() throws PrinterException;

    /**
     * The fullest item call. infoLines carries extra text for the item, productCode identifies it,
     * and voidLine flags the line as void.
     */
    void printItem(Receipt marker, String name, String unit, VatRate vat, Decimal quantity, Decimal price, Discount discount,
            String[] infoLines, String productCode, boolean voidLine) throws PrinterException;

    /**
     * printPlnPayment and printPaymentPln share one parameter list. Temo101Printer routes
     * printPaymentWithMethods through printPlnPayment.
     */
    void printPlnPayment(Cashier cashier, String number, Decimal amount, String currency, String userText) throws PrinterException;

    void printPaymentPln(Cashier cashier, String number, Decimal amount, String currency, String userText) throws PrinterException;

    boolean isReceiptOpen();

    int getCharsPerLine();

    enum ItemType {
        cnIdentifier, cnFullName, cnDbId, cnDbExternalId
    }

    /**
     * One VAT totalizer: a rate with its gross and tax amounts. StatusInfo fills arrays of these
     * from the device's Totalizers and TotalizersFV tables.
     */
    interface Payment2 {
        VatRate getVatRate();

        Decimal getGross();

        Decimal getTax();
    }

    interface Address {
        String getCity();

        String getZipCode();

        String getNip();

        String getStreetBuildingApartment();

        String getName();

        String getNameAbbrev();
    }

    /**
     * The nested PrintLineType is a different enum from PrintLine.PrintLineType despite sharing
     * the simple name, so code that uses both must qualify the one it means.
     */
    interface AdditionalInfo {
        public enum PrintLineType {
            CUSTOMER_CARD,
            LS_POINTS,
            LS_POINTS_TOTAL,
            TRANSACTION_NUMBER,
            NIP_NUMBER,
            CUSTOMER_REGON,
            CUSTOMER_PESEL,
            CUSTOMER_OTHERID,
            CAR_LICENSE_PLATE,
            CAR_DRIVER_NAME,
            CAR_MILEAGE,
            CUSTOMER_NAME,
            LS_POINTS_INCOME,
            LS_POINTS_OUTCOME,
            ADDITIONAL_TEXT,
            MARKETING_TEXT,
            BDO_NUMBER,
            INVOICE_COMMENT,
            GTU_GROUPS,
            PHRASE_TRAIN,
            SIGNATURE_FISKALTRUST,
            RECEIPT_ADVANCE_ID,
            ORDER_FROM_CUSTOMER_NUMBER,
            ORDER_KITCHEN_NUMBER
        }

        PrintLineType getType();

        String getValue();

        boolean isBold();

        boolean isUnderlined();

        boolean isCentered();
    }

    /**
     * Each tender comes as an amount in the default currency plus a matching InCurrency amount,
     * with getCurrencyCode, getCurrencyRate and isDefaultCurrency describing that currency.
     * Residual, total and change follow the same pairing.
     */
    interface SaleItem {
        String getCurrencyCode();

        Decimal getCurrencyRate();

        boolean isDefaultCurrency();

        Decimal getCash();

        Decimal getCashInCurrency();

        Decimal getMoneyTransfer();

        Decimal getMoneyTransferInCurrency();

        Decimal getCard();

        Decimal getCardInCurrency();

        NamedAmount[] getCards();

        String getCardCode();

        Decimal getCheck();

        Decimal getCheckInCurrency();

        String getCheckNumber();

        Decimal getCredit();

        Decimal getCreditInCurrency();

        String getCreditCardCode();

        Decimal getCoupon();

        Decimal getCouponInCurrency();

        NamedAmount[] getCoupons();

        NamedAmount[] getExtraAmounts();

        Decimal getResidual();

        Decimal getResidualInCurrency();

        Decimal getTotal();

        Decimal getTotalInCurrency();

        Decimal getChange();

        Decimal getChangeInCurrency();

        // Amounts the cashier counted at the shift's close (CashStatusReport.hasClosingCount);
        // the shift data read from the database carries none.
        default Decimal getClosingPaymentCards() { return decimal.Amounts.ZERO; }

        default Decimal getClosingCreditCards() { return decimal.Amounts.ZERO; }

        default Decimal getClosingCheques() { return decimal.Amounts.ZERO; }

        default Decimal getClosingVouchers() { return decimal.Amounts.ZERO; }

        default Decimal getClosingTransfers() { return decimal.Amounts.ZERO; }

        default Decimal getClosingOtherPayments() { return decimal.Amounts.ZERO; }

        default Decimal getClosingCashBalance() { return decimal.Amounts.ZERO; }
    }

    interface InvoiceInfo {
        Decimal getExtraAmount();

        String getExtraAmountLabel();

        String getSaleType();
    }

    /**
     * Most values come with an is-prefixed flag saying whether the device reported them.
     * getExtraCount and isPending have no such flag.
     */
    interface DeviceStatus {

        String getUniqueNumber();

        boolean isInvoiceCount();

        boolean isWorkMode();

        int getReceiptFinishedCount();

        Decimal getCash();

        boolean isVersionInfo();

        int getReceiptCount();

        String getFirmwareVersion();

        boolean isCash();

        boolean isUniqueNumber();

        boolean isReceiptCount();

        boolean isTotalizersFV();

        boolean isReceiptFinishedCount();

        boolean isReportCount();

        int getInvoiceCount();

        Payment2[] getTotalizersFV();

        Payment2[] getTotalizers();

        int getExtraCount();

        DocumentMode getWorkMode();

        boolean isRamClearCount();

        boolean isTotalizers();

        String getDeviceType();

        int getRamClearCount();

        int getReportCount();

        boolean isPending();
    }

    /**
     * Passed as the header to beginTransaction. Each ticket carries a flight number, a boarding
     * pass number and a ticket number.
     */
    interface Flight {

        String getStartingAirportCode();

        String getDestinationAirportCode();

        Ticket[] getTickets();

        interface Ticket {

            String getFlightNumber();

            String getBoardingPassNo();

            String getTicketNo();
        }
    }

    /**
     * Given to beginTransaction as the buffer. Its lines are read and written by index through
     * getLine and setLine.
     */
    interface Callback {

        interface NamedId {
            int getId();

            String getName();
        }

        String getLine(int i);

        void setLine(int position, String text);
    }

    /**
     * Each payment line gives getValue and getValueInDefaultCurrency side by side, together with
     * its rate and its default flag.
     */
    interface Payment {
        String getCode();

        String getName();

        String getNameAbbrev();

        boolean isDefault();

        Decimal getRate();

        Decimal getValue();

        Decimal getValueInDefaultCurrency();
    }

    /**
     * An opaque handle returned by beginTransaction; it has no members.
     */
    interface Receipt {
    }

    /**
     * An empty marker type returned by finishReceipt.
     */
    interface PrintResult {
    }

    /**
     * The values getDiscountMode can report.
     */
    public enum DiscountMode {
        DISCOUNT_IN_VALUE_1,
        DISCOUNT_IN_VALUE_2,
        DISCOUNT_IN_PRICE
    }

}
