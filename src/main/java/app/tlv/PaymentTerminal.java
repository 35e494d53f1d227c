/*
 * Describes a payment terminal that exchanges raw data with card readers and prints payment
 * receipts and reports. Byte-level, availability and readiness calls throw PrinterException. The
 * print, configure and display operations throw PaymentProcessException. Receipts take a
 * TransactionData view of one transaction, and reports take a ReportData view such as
 * DailyReport.ReportView. The nested enums name the verification methods, authorization outcomes,
 * report formats and receipt copy modes that these values carry.
 */
package app.tlv;

import datetime.CalendarDate;
import decimal.Decimal;
import fiscal.printer2.PrintLine;
import fiscal.printer2.PrinterException;
import fiscal.settings.FiscalSettings;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public interface PaymentTerminal {

    byte[] readData(int index) throws PrinterException;

    void writeData(int index, byte[] data) throws PrinterException;

    int getReaderCount();

    int getMaxLength();

    int getStatus();

    int getTimeout();

    /**
     * Receipt-style print methods share one shape: the transaction to print plus a flag for
     * whether a signature is printed on the receipt.
     */
    void printTransactionReceipt(TransactionData transactionData, boolean signatureOnEFT) throws PaymentProcessException;

    void printSummary(TransactionData transactionData, boolean signatureOnEFT) throws PaymentProcessException;

    /**
     * Report printing takes the aggregated figures and the level of detail to print them with.
     */
    void printReport(ReportData reportData, ReceiptFormat receiptFormat) throws PaymentProcessException;



    void configure(boolean reprint, boolean cvm, String receiptCopy) throws PaymentProcessException;

    boolean isAvailable(int type) throws PrinterException;

    int getCount2();

    void printLines(PrintLine[] lines) throws PaymentProcessException;

    void printCancellation(TransactionData transactionData, boolean signatureOnEFT) throws PaymentProcessException;

    void printCopy(TransactionData transactionData, boolean signatureOnEFT) throws PaymentProcessException;
    int getBatchNumber();

    boolean isOnline2();

    int getStatusCode();

    boolean isReady() throws PrinterException;

    void printZReport(TransactionData transactionData, boolean signatureOnEFT) throws PaymentProcessException;

    void printLastTransaction(TransactionData transactionData, boolean signatureOnEFT) throws PaymentProcessException;

    void displayText(String[] lines, String token) throws PaymentProcessException;

    /**
     * Read-only view of one completed transaction. It supplies every field a receipt may print,
     * from merchant and card details to amounts, verification method, response codes and the
     * number of copies.
     */
    interface TransactionData {

        enum CardholderVerification {
            SIGNATURE,
            PIN,
            CONTACTLESS,
            BLIK,
            MOBILE,
            UNKNOWN
        };

        String getLanguage();

        int getOperationCode();

        String getProcessorName();

        String getMerchantName();

        String getInvoiceNumber();

        String getMerchantAddress();

        String getMessage();

        int getTimeoutSeconds();

        String getErrorMessage();

        int getRetryCount();

        String getTvr();

        String getAid();

        String getCardBrand();

        String getIssuer();

        String getPaymentScheme();

        String getCardholderName();

        String getCardName();

        String getCardExpiry();

        String getTerminalId();

        FiscalSettings getCard();

        String getCardNumberMasked();

        String getOperator();

        int getSequenceNumber();

        GregorianCalendar getTransactionDate();

        Decimal getAmount();

        Decimal getCashback();

        Decimal getTip();

        String getCurrencyName();

        String getDescription();

        CardholderVerification getVerificationMethod();

        String getResponseCode();

        String getReferenceNumber();

        String getAuthorizationCode();

        String getReceiptNumber();

        int getStatusCode();

        String getAuthorizationMethod();

        GregorianCalendar getDateTime();

        String getSignature();

        String getAtc();

        Decimal getDccAmount();

        int getReceiptCopies();

    }

    /**
     * Level of detail requested from printReport.
     */
    public enum ReceiptFormat {
        SIMPLIFIED,
        NORMAL,
        EXTENDED,
        UNKNOWN
    }

    /**
     * Aggregated figures for a settlement report. DailyReport.ReportView implements it: it returns
     * empty strings for an unset begin or end time and computes the transaction count and total
     * from the per-type sums.
     */
    public interface ReportData {

        String getTerminalId();

        String getBeginTime();

        int getTransactionCount();

        Decimal getTotalAmount();

        int getSaleCount();

        Decimal getSaleAmount();

        int getRefundCount();

        Decimal getRefundAmount();

        int getSaleCancelCount();

        Decimal getSaleCancelAmount();

        int getRefundCancelCount();

        Decimal getRefundCancelAmount();

        String getEndTime();

        CalendarDate getClock();

        Decimal getCashBackAmount();

        Decimal getDccRefundAmount();

        int getDccSaleCount();

        Decimal getDccSaleAmount();

        int getDccRefundCount();

        int getCashBackCount();

        ArrayList<DailyReport.Transaction> getTransactions();

        String getMerchantId();

    }

    /**
     * Outcome of an authorization: the two verification forms, followed by the non-approval,
     * decline, error and cancel cases.
     */
    public enum AuthorizationResult {
        SIGNATURE,
        PIN,
        NON_APPROVAL,
        DECLINE,
        ERROR,
        CANCEL
    };

    /**
     * Receipt copy policies, ranging from printing both original and copy to printing nothing; the
     * variants ending in ASK_FOR_COPY ask before producing the copy.
     */
    public enum ReceiptCopyMode {
        ORIGINAL_AND_COPY,
        ORIGINAL_AND_ASK_FOR_COPY,
        ORGINAL_ONLY,
        NO_ORIGINAL_AND_ASK_FOR_COPY,
        SCO,
        SCO_ASK_FOR_COPY,
        NONE
    }

}
