/*
 * Answers the terminal's transaction-data interface when there is no card result: text fields come
 * back empty, amounts and codes as zero, and the processor name is fixed. A handful of getters
 * instead delegate to the wrapped TransactionContext on every call, so they follow whatever state
 * the context has at that moment. The two date getters read the clock anew on each call.
 */
package payment.terminal2;

import java.util.GregorianCalendar;

import app.tlv.PaymentTerminal;
import app.tlv.TransactionContext;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;

/**
 * EmptyDocumentData.
 */
class EmptyDocumentData implements PaymentTerminal.TransactionData {
    /**
     * Held for the object's lifetime and read on each call by getCard, getRetryCount,
     * getTimeoutSeconds, getReceiptCopies, getCurrencyName and getOperationType; nothing here
     * checks it for null, so a null context fails only when one of those getters is called.
     */
    private final TransactionContext source;

    EmptyDocumentData(TransactionContext source) {
        this.source = source;
    }

    @Override
    public String getCardName() {
        return "";
    }

    @Override
    public Decimal getAmount() {
        return Amounts.ZERO;
    }

    @Override
    public FiscalSettings getCard() {
        return source.getCard();
    }

    @Override
    public String getCardNumberMasked() {
        return "";
    }

    @Override
    public int getStatusCode() {
        return 0;
    }

    @Override
    public int getOperationCode() {
        return 0;
    }

    @Override
    public String getAuthorizationCode() {
        return "";
    }

    /**
     * Returns the text 0.00, not an empty string like the other text fields.
     */
    @Override
    public String getReceiptNumber() {
        return "0.00";
    }

    @Override
    public String getTerminalId() {
        return "";
    }

    @Override
    public Decimal getDccAmount() {
        return Amounts.ZERO;
    }

    @Override
    public String getMerchantName() {
        return "";
    }

    @Override
    public String getCardExpiry() {
        return "";
    }

    @Override
    public String getAuthorizationMethod() {
        return "";
    }

    @Override
    public String getResponseCode() {
        return "";
    }

    /**
     * Builds a new calendar from the current time on each call, so this and getDateTime, or two
     * calls to either, can give different instants.
     */
    @Override
    public GregorianCalendar getTransactionDate() {
        return DateUtils.now().toCalendar();
    }

    @Override
    public String getProcessorName() {
        return "eService";
    }

    @Override
    public String getOperator() {
        return "";
    }

    @Override
    public int getSequenceNumber() {
        return 0;
    }

    /**
     * Reports the context's attempt count as it stands when called.
     */
    @Override
    public int getRetryCount() {
        return source.getAttempts();
    }

    @Override
    public int getTimeoutSeconds() {
        return source.getPinTries();
    }

    @Override
    public int getReceiptCopies() {
        return source.getDccAmount().multiply(Amounts.HUNDRED).intValue();
    }

    @Override
    public String getCurrencyName() {
        return source.getCurrencyCode();
    }

    @Override
    public String getMessage() {
        return "";
    }

    @Override
    public String getInvoiceNumber() {
        return "";
    }

    @Override
    public String getPaymentScheme() {
        return "";
    }

    @Override
    public String getCardBrand() {
        return "";
    }

    @Override
    public String getIssuer() {
        return "";
    }

    @Override
    public String getCustomerName() {
        return "";
    }

    @Override
    public GregorianCalendar getDateTime() {
        return DateUtils.now().toCalendar();
    }

    @Override
    public String getMerchantAddress() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public Decimal getTip() {
        return Amounts.ZERO;
    }

    /**
     * Always UNKNOWN, as this object holds no verification data.
     */
    @Override
    public CardholderVerification getVerificationMethod() {
        return CardholderVerification.UNKNOWN;
    }

    @Override
    public String getReferenceNumber() {
        return "";
    }

    @Override
    public String getSignature() {
        return "";
    }

    @Override
    public String getAid() {
        return "";
    }

    @Override
    public String getAtc() {
        return "";
    }

    @Override
    public String getTvr() {
        return "";
    }

    @Override
    public Decimal getCashback() {
        return Amounts.ZERO;
    }

    @Override
    public String getErrorMessage() {
        return "";
    }

    @Override
    public String getOperationType() {
        // Maps the context's operation to one letter: CPD_Sale gives S, CPD_Refund gives R, and
        // every other operation gives a dash.
        switch (source.getOperationType()) {
            case CPD_Sale:
                return "S";
            case CPD_Refund:
                return "R";
            default:
                return "-";
        }
    }
}
