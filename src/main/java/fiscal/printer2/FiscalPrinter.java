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
import tax.TaxGroup;

/**
 * The interface used for fiscal printer integration and receipt construction.
 */
public interface FiscalPrinter extends Executor, PaymentTerminal, FiscalPrinter2, CouponProcessor, ItemHandler,
        ItemObserver, ItemListener, Handler2, ReceiptRenderer {
    /**
     * Interface that receipt printing and fiscal printer control go through; many of its methods
     * declare PrinterException for device failures.
     */
    int getDefaultWidth();

    void printInfoLine(Receipt receipt, String infoText) throws PrinterException;

    boolean isDisplayEnabled();

    void printTitle(Receipt receipt, String title) throws PrinterException;

    void printNonFiscalItems(Acceptable requestId, PrintLine[] printerLines) throws PrinterException;

    void programVatRates(Vat[] newRates) throws PrinterException;

    void closeConnection();

    void setOption(String optionName, boolean enabled) throws PrinterException;

    void resetOutput();

    LineBuffer.NamedId[] getAvailablePaymentTypes();

    void printCashierReport2(ReceiptInfo receiptInfo) throws PrinterException;

    void setOwner(PrinterControl owner);

    void setObserver(PrinterObserver observer);

    void endDocument() throws PrinterException;

    void setPrintTimeout(int newTimeout) throws PrinterException;

    int getReceiptCount();

    boolean supportsLogos();

    Status getFiscalReport(int status) throws PrinterException;

    @Override
    void prepare();

    void resetPrinter() throws PrinterException;

    interface Acceptable {
        boolean isAcceptable();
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
     * Status parsing treats any value other than FISCAL as TRAINING.
     */
    enum WorkMode {
        TRAINING, FISCAL
    }

    interface Group {

        Item[] getItems();

        int getIndex();

        int getCount();

        Decimal getValue();

    }

    interface Item {

        String getCode();

        TaxGroup getTaxGroup();

        String getLabel();

        int getCount();

        Decimal getValue();

    }

    interface Vat {
        boolean isActive();

        char getSymbol();

        Decimal getValue();
    }

    enum DiscountKind {
        NONE, RATE, VALUE
    }

    interface Tax {
        Decimal getRate();

        String getName();

        Decimal getValue();
    }

    interface Receipt {
        String getNumber();

        String getCashierName();

        String getTerminal();

        String getOwner();

        String getName();
    }

    interface Discount {

        DiscountKind getKind();

        String getName();

        Decimal getValue();

    }

    interface Report {

        Decimal getCardAmount();

        Decimal getCashAmount();

        String getCashierName();

        Decimal getCheckAmount();

        int getReceiptCount();

        CalendarDate getReportDate();

        Receipt getReceipt();

        Decimal getDiscountAmount();

        Decimal getTaxAmount();

        Decimal getNetAmount();

        Decimal getGrossAmount();

        Decimal getRoundingAmount();

        Decimal getChangeAmount();

        Decimal getCouponAmount();

        Decimal getDepositAmount();

        Decimal getAdvanceAmount();

        Decimal getRefundAmount();

        Decimal getVoidAmount();

        Decimal getTipAmount();

        Decimal getBalanceAmount();

        Integer getFirstNumber();

        Decimal getPaidAmount();

        Integer getLastNumber();

        Decimal getSubtotalAmount();

        int getLineCount();

        CalendarDate getStartDate();

        Group[] getGroups();

        Decimal getCustomerAmount();

        Decimal getMarginAmount();

        boolean isCancelled();

        Decimal getSurchargeAmount();

        NameHolder[] getNameHolders();

        Decimal getPointsAmount();

        Decimal getBonAmount();

        Decimal getRateAmount();

        Decimal getUnitAmount();

        Decimal getMinAmount();

        Decimal getMaxAmount();

        Decimal getCashbackAmount();

        int getPageCount();

        Decimal getAverageAmount();

        Integer getOpenNumber();

        Decimal getCreditAmount();

        Integer getCloseNumber();

        boolean isInvoiceReport();

        int getLinesPerPage();

        Group[] getTotalizerGroups();

        Integer getStartNumber();

        int getColumnCount();

        Integer getEndNumber();

        int getRowCount();

        Decimal getDebitAmount();

        Decimal getOtherAmount();

        Decimal getFeeAmount();

        int getSectionCount();

        Decimal getTransferAmount();

        Decimal getCommissionAmount();

        Decimal getRebateAmount();

        Decimal getDiscountRate();

        Integer getTotalNumber();

        Decimal getExtraAmount();

        String getTitle();

        Integer getSequence();

        Decimal getUnitPrice();

        Decimal getWeightAmount();

        Invoice[] getInvoices();
    }

    enum ReportType {
        FULL, SUMMARY, MONTHLY_FULL, MONTHLY_SUMMARY
    }

    void printPeriodReport(CalendarDate startDate, CalendarDate endDate, ReportType type) throws PrinterException;

    int getBatchNumber();

    void printFiscalReportByNumbers(int startNumber, int endNumber, ReportType type) throws PrinterException;

    void setClock(CalendarDate date) throws PrinterException;

    CalendarDate getClock() throws PrinterException;

    @Override
    int getStatusCode();

    DiscountType getDiscountType();

    /**
     * Returns a Marker that later record calls on the same receipt must pass back.
     */
    Marker openReceipt(Receipt receipt, String number1, String s3, boolean fiscal, Header header, LineBuffer buffer,
            String s2) throws PrinterException;

    boolean isInvoiceBeforeSalesEnabled();

    void startSession() throws PrinterException;

    StringPair createReceipt() throws PrinterException;

    /**
     * Call only after openReceipt, passing the marker it returned.
     */
    void printItemRecord(Marker marker, String s1, String s2, Vat vat, Decimal amount, Decimal s3, Discount s4)
            throws PrinterException;

    void printCashRecord(Marker marker, String number0, Decimal amount,  Decimal number1,  Discount discount) throws PrinterException;


    /**
     * Finishing a receipt uses its marker; cancelDocument abandons an open receipt instead.
     */
    Document2 finishReceipt(Marker marker, Decimal d, Discount discount, Invoice[] invoices, CustomField[] fields)
            throws PrinterException;

    void printTotalizers(Totalizers[] vatBreakdown, Receipt receipt, String totalText) throws PrinterException;

    void cancelDocument() throws PrinterException;

    @Override
    int getReaderCount();

    boolean isDayOpen();

    void printSale(Receipt receipt, String customerId, String terminal, String sale, Line[] items) throws PrinterException;

    void printPaymentWithMethods(Receipt receipt, String number, String customerId, String terminal, Line[] items) throws PrinterException;

    void printAmountLine(Marker marker, String text, Decimal amount, Decimal s) throws PrinterException;

    void printAdvance(Marker marker, boolean fixed, String text, Vat vat, Decimal amount, Decimal s) throws PrinterException;

    void printAdvanceCopy(Marker marker, boolean fixed, String text, Vat vat, Decimal amount, Decimal s) throws PrinterException;

    void printReports(ReportSource src) throws PrinterException;

    void openDrawer() throws PrinterException;

    boolean isPrinting();

    boolean isOnline();

    ReceiptItemInfo createStatus() throws PrinterException;

    void printReport(Report report) throws PrinterException;

    @Override
    byte[] readData(int id) throws PrinterException;

    @Override
    void writeData(int id, byte[] data) throws PrinterException;

    @Override
    int getMaxLength();

    @Override
    boolean isAvailable(int id) throws PrinterException;

    @Override
    boolean isPrinterReady();

    @Override
    int getTimeout();

    boolean isSpecialMode() throws PrinterException;

    boolean isReasonRequired();

    @Override
    boolean isReady() throws PrinterException;

    void printRecordChecked(Marker marker, String s1, String s2, Vat vat, Decimal amount, Decimal s3, Discount s4,
            String[] s5, String s6, boolean sale) throws PrinterException;

    void printPlnPayment(Receipt receipt, String s1, Decimal amount, String s2, String s3) throws PrinterException;

    void printPaymentPln(Receipt receipt, String s1, Decimal amount, String s2, String s3) throws PrinterException;

    boolean isReceiptOpen();

    @Override
    int getErrorCode();

    enum ItemType {
        cnIdentifier, cnFullName, cnDbId, cnDbExternalId
    }

    /**
     * VAT breakdown for one rate: the base and the tax amount for that Vat.
     */
    interface Totalizers {
        Decimal getBase();

        Decimal getTaxAmount();

        Vat getVat();
    }

    interface Totalizer {
        String getCode();

        String getLabel();

        String getGroup();

        String getUnit();

        String getName();

        String getSymbol();
    }

    interface CustomField {
        public enum CustomFieldType {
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

        CustomFieldType getType();

        String getText();

        boolean isRequired();

        boolean isPrintable();

        boolean isEditable();
    }

    interface Invoice {

        Decimal getTotalAmount();

        boolean isPaid();

        String getBuyerName();

        Decimal getDueAmount();

        Decimal getPaidAmount();

        Decimal getVatAmount();

        Decimal getDiscountAmount();

        Decimal getRoundedAmount();

        Decimal getSubtotal();

        String getNumber();

        Decimal getTaxBase();

        String getSellerName();

        Decimal getCreditAmount();

        Decimal getAdvanceAmount();

        Decimal getChangeAmount();

        Decimal getDepositAmount();

        Decimal getUnitAmount();

        Decimal getWeightAmount();

        Decimal getQuantityAmount();

        Decimal getRateAmount();

        Decimal getPriceAmount();

        Decimal getMarginAmount();

        Tax[] getTaxes();

        String getIssuer();

        Decimal getRefundAmount();

        Tax[] getTaxLines();

        Decimal getServiceAmount();

        Decimal getTipAmount();

        Decimal getCommissionAmount();

        Decimal getBonusAmount();

        Decimal getExtraAmount();

        Tax[] getSurchargeLines();

        Decimal getLoyaltyAmount();

        Decimal getBalanceAmount();
    }

    interface Amount {
        Decimal getValue();

        String getLabel();

        String getCode();
    }

    /**
     * Each "is..." flag tells whether the value next to it was reported by the device.
     */
    interface Status {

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

        Totalizers[] getTotalizersFV();

        Totalizers[] getTotalizers();

        int getExtraCount();

        WorkMode getWorkMode();

        boolean isRamClearCount();

        boolean isTotalizers();

        String getDeviceType();

        int getRamClearCount();

        int getReportCount();

        boolean isPending();
    }

    interface Header {

        String getTitle();

        String getSubtitle();

        HeaderCell[] getCells();

        interface HeaderCell {

            String getName();

            String getValue();

            String getAlign();

            String getStyle();
        }
    }

    interface LineBuffer {

        interface NamedId {
            int getId();

            String getName();
        }

        String getLine(int i);

        void setLine(int position, String text);
    }

    interface Line {

        String getCode();

        Decimal getQuantity();

        String getName();

        Decimal getValue();

        String getUnit();

        boolean isDiscounted();

        Decimal getPrice();
    }

    /**
     * An opaque handle returned by openReceipt; it has no members.
     */
    interface Marker {
    }

    interface Document2 {
    }

    public enum DiscountType {
        DISCOUNT_IN_VALUE_1,
        DISCOUNT_IN_VALUE_2,
        DISCOUNT_IN_PRICE
    }

}
