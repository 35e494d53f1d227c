/*
 * Holds the outcome of one card terminal transaction as plain mutable fields and exposes it
 * through the PaymentTerminal.TransactionData getters, so that receipt printing can read it. A
 * caller builds an instance with the no-argument constructor and then fills it through the
 * setters. On a fresh instance only device is null; the other reference fields hold empty strings,
 * Amounts.ZERO, the current time or UNKNOWN. Several getters read a field whose name differs from
 * the getter, so the pairing of each setter with its getter matters more than the names. No rule
 * ties fields together; only the attempt count and the amount are clamped on input.
 */
package app.tlv;

import java.util.Date;
import java.util.GregorianCalendar;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;

public class CardPaymentData implements PaymentTerminal.TransactionData {
    private FiscalSettings device = null;
    private int attempts = 0;
    private String firstLine = "";
    private String secondLine = "";
    private int transactionType = 0;
    private String maskedPan = "";
    private String expiryDate = "";
    private String terminalId = "";
    private String merchantId = "";
    private String batchNumber = "";
    private String authCode = "";
    /**
     * Both timestamps default to the moment the object is built, so a transaction whose dates are
     * never set reports its construction time.
     */
    private CalendarDate dateTime = DateUtils.now();
    private CalendarDate transactionDate = DateUtils.now();
    private String rrn = "";
    private String stan = "";
    private int statusCode = 0;
    private int sequenceNumber = 0;
    private String aid = "";
    private String cardholderName = "";
    private int serviceFee = 0;
    private int amountCents = 0;
    private String applicationLabel = "";
    private Decimal amount;
    private Decimal balance;
    private Decimal cashback;
    private String operatorId;
    private Decimal totalAmount;
    private String receiptFooter;
    private String cardType;
    private String issuerName;
    private String acquirerName;
    private String cardScheme;
    private String printLine;
    private String statusText;
    private String errorText;
    private String currency;
    private PaymentTerminal.TransactionData.CardholderVerification status;
    private String receiptNumber;
    private String terminalSerial;
    private String reference;
    private String customerCopyText;

    /**
     * Initialises the fields that have no declaration initializer, so that no getter except
     * getCard returns null on a fresh instance.
     */
    public CardPaymentData() {
        this.amount = Amounts.ZERO;
        this.balance = Amounts.ZERO;
        this.cashback = Amounts.ZERO;
        this.operatorId = "";
        this.totalAmount = Amounts.ZERO;
        this.receiptFooter = "";
        this.cardType = "";
        this.issuerName = "";
        this.acquirerName = "";
        this.cardScheme = "";
        this.printLine = "";
        this.statusText = "";
        this.errorText = "";
        this.currency = "";
        this.status = PaymentTerminal.TransactionData.CardholderVerification.UNKNOWN;
        this.receiptNumber = "";
        this.terminalSerial = "";
        this.reference = "";
        this.customerCopyText = "";
    }

    @Override
    public String getLanguage() {
        // Returns the text stored by setTransactionKind, the only writer of this field.
        return this.reference;
    }

    @Override
    public String getMerchantName() {
        // Merchant name and address come from setFirstLine and setSecondLine respectively.
        return this.firstLine;
    }

    @Override
    public int getOperationCode() {
        // Returns the integer given to setResponseCode; no other setter writes this field.
        return this.amountCents;
    }

    @Override
    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    @Override
    public int getStatusCode() {
        return this.statusCode;
    }

    @Override
    public int getReceiptCopies() {
        // Returns the value of setAttempts, which is never negative.
        return this.attempts;
    }

    @Override
    public String getErrorMessage() {
        return this.errorText;
    }

    @Override
    public String getInvoiceNumber() {
        // Returns the text given to setStan.
        return this.stan;
    }

    @Override
    public String getReceiptNumber() {
        return this.receiptNumber;
    }

    @Override
    public String getPaymentScheme() {
        // Returns the text given to setBatchNumber.
        return this.batchNumber;
    }

    @Override
    public String getAuthorizationCode() {
        return this.authCode;
    }

    @Override
    public String getResponseCode() {
        // Returns the text given to setTerminalSerial, not the integer passed to setResponseCode,
        // which feeds getOperationCode.
        return this.terminalSerial;
    }

    @Override
    public String getCardNumberMasked() {
        return this.maskedPan;
    }

    @Override
    public GregorianCalendar getDateTime() {
        // Converts the stored date through toCalendar at each call; the stored value changes only
        // through setDateTime.
        return this.dateTime.toCalendar();
    }

    @Override
    public String getMessage() {
        return this.customerCopyText;
    }

    @Override
    public String getMerchantAddress() {
        return this.secondLine;
    }

    @Override
    public Decimal getTip() {
        // Returns the amount given to setBalance.
        return this.balance;
    }

    @Override
    public PaymentTerminal.TransactionData.CardholderVerification getVerificationMethod() {
        return this.status;
    }

    @Override
    public String getCardExpiry() {
        return this.expiryDate;
    }

    @Override
    public String getTvr() {
        // Returns the text given to setApplicationLabel.
        return this.applicationLabel;
    }

    @Override
    public String getIssuer() {
        return this.issuerName;
    }

    @Override
    public String getOperator() {
        return this.operatorId;
    }

    @Override
    public String getCardBrand() {
        return this.cardScheme;
    }

    @Override
    public String getCardName() {
        return this.cardType;
    }

    @Override
    public Decimal getDccAmount() {
        // Returns the amount given to setTotalAmount.
        return this.totalAmount;
    }

    @Override
    public String getAtc() {
        // Returns the text given to setStatusText.
        return this.statusText;
    }

    @Override
    public String getProcessorName() {
        return this.acquirerName;
    }

    @Override
    public Decimal getCashback() {
        return this.cashback;
    }

    @Override
    public FiscalSettings getCard() {
        // Returns whatever setDevice stored, and null until it is called.
        return this.device;
    }

    @Override
    public String getCurrencyName() {
        return this.currency;
    }

    @Override
    public int getTimeoutSeconds() {
        // Returns the integer given to setTransactionType.
        return this.transactionType;
    }

    @Override
    public int getRetryCount() {
        // Returns the integer given to setServiceFee.
        return this.serviceFee;
    }

    @Override
    public String getCardholderName() {
        return this.cardholderName;
    }

    @Override
    public String getSignature() {
        // Returns the text given to setReceiptFooter.
        return this.receiptFooter;
    }

    @Override
    public String getTerminalId() {
        return this.terminalId;
    }

    @Override
    public Decimal getAmount() {
        return this.amount;
    }

    @Override
    public String getReferenceNumber() {
        return this.rrn;
    }

    @Override
    public String getAid() {
        return this.aid;
    }

    @Override
    public String getDescription() {
        // Returns the text given to setMerchantId.
        return this.merchantId;
    }

    @Override
    public String getAuthorizationMethod() {
        // Returns the text given to setPrintLine.
        return this.printLine;
    }

    @Override
    public GregorianCalendar getTransactionDate() {
        return this.transactionDate.toCalendar();
    }

    /**
     * Unboxes the argument, so a null Integer throws NullPointerException; a negative count is
     * first stored and then replaced by 0, e.g. -3 ends as 0 while 2 stays 2.
     */
    public void setAttempts(Integer attempts) {
        this.attempts = attempts;
        if (attempts < 0) {
            this.attempts = 0;
        }
    }

    public void setFirstLine(String str) {
        // Copying through new String makes a null argument throw NullPointerException; the same
        // holds for every setter here that wraps its argument in new String, while the setters
        // that assign directly accept null and let the matching getter return it.
        this.firstLine = new String(str);
    }

    public void setCardholderVerification(PaymentTerminal.TransactionData.CardholderVerification cardholderVerification) {
        this.status = cardholderVerification;
    }

    public void setSecondLine(String str) {
        this.secondLine = new String(str);
    }

    public void setReceiptNumber(String str) {
        this.receiptNumber = str;
    }

    public void setTransactionType(int i) {
        this.transactionType = i;
    }

    public void setMaskedPan(String str) {
        this.maskedPan = new String(str);
    }

    public void setExpiryDate(String str) {
        this.expiryDate = new String(str);
    }

    public void setTerminalId(String str) {
        this.terminalId = new String(str);
    }

    public void setMerchantId(String str) {
        this.merchantId = new String(str);
    }

    public void setBatchNumber(String str) {
        this.batchNumber = new String(str);
    }

    public void setAmount(Decimal decimal) {
        // Negative amounts are replaced by zero, e.g. -12.50 is stored as Amounts.ZERO, and a null
        // argument fails on isNegative. setTotalAmount, setCashback and setBalance instead store
        // the value as given, including negatives and null.
        this.amount = decimal.isNegative() ? Amounts.ZERO : decimal;
    }

    public void setAuthCode(String str) {
        this.authCode = new String(str);
    }

    public void setTotalAmount(Decimal decimal) {
        this.totalAmount = decimal;
    }

    public void setReceiptFooter(String str) {
        this.receiptFooter = str;
    }

    public void setCardType(String str) {
        this.cardType = str;
    }

    public void setCashback(Decimal decimal) {
        this.cashback = decimal;
    }

    public void setBalance(Decimal decimal) {
        this.balance = decimal;
    }

    public void setOperatorId(String str) {
        this.operatorId = str;
    }

    public void setAcquirerName(String str) {
        this.acquirerName = str;
    }

    public void setIssuerName(String str) {
        this.issuerName = str;
    }

    public void setDateTime(Date date) {
        // Converts through DateUtils.fromDate; the result replaces the construction-time default.
        this.dateTime = DateUtils.fromDate(date);
    }

    public void setTransactionDate(Date date) {
        this.transactionDate = DateUtils.fromDate(date);
    }

    public void setErrorText(String str) {
        this.errorText = str;
    }

    public void setCardScheme(String str) {
        this.cardScheme = str;
    }

    public void setCurrency(String str) {
        this.currency = str;
    }

    public void setStatusText(String str) {
        this.statusText = str;
    }

    public void setPrintLine(String str) {
        this.printLine = str;
    }

    public void setCustomerCopyText(String str) {
        this.customerCopyText = str;
    }

    public void setRrn(String str) {
        this.rrn = new String(str);
    }

    public void setStan(String str) {
        this.stan = new String(str);
    }

    /**
     * Unboxes, so null throws NullPointerException; the same applies to setSequenceNumber,
     * setServiceFee and setResponseCode.
     */
    public void setStatusCode(Integer num) {
        this.statusCode = num;
    }

    public void setDevice(FiscalSettings fiscalSettings) {
        this.device = fiscalSettings;
    }

    public void setSequenceNumber(Integer num) {
        this.sequenceNumber = num;
    }

    public void setAid(String str) {
        this.aid = new String(str);
    }

    public void setTerminalSerial(String str) {
        this.terminalSerial = str;
    }

    public void setCardholderName(String str) {
        this.cardholderName = new String(str);
    }

    public void setServiceFee(Integer num) {
        this.serviceFee = num;
    }

    public void setTransactionKind(String str) {
        // Fills the field that getLanguage returns.
        this.reference = str;
    }

    public void setResponseCode(Integer num) {
        // Fills the field that getOperationCode returns.
        this.amountCents = num;
    }

    public void setApplicationLabel(String str) {
        this.applicationLabel = new String(str);
    }
}
