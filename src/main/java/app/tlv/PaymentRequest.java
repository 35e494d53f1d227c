/*
 * Mutable holder for one card transaction's data. The constructor fixes identifiers, amounts and
 * the operation type, setters record later values, and getters expose both. Several getters read
 * fields whose names differ from the getter's, so the constructor and setters below are the map of
 * which value ends up where.
 */
package app.tlv;

import decimal.Amounts;
import decimal.Decimal;
import datetime.CalendarDate;
import document.display.DocumentManager;
import fiscal.settings.FiscalSettings;

class PaymentRequest implements TransactionContext {
  private final CardholderAction source;
  private final int transactionNumber;
  private final int batchNumber;
  private final int transactionCount;
  private final String merchantId;
  private final FiscalSettings card;
  private Decimal originalAmount;
  private final DocumentManager options;
  private final boolean online;
  private String currencyCode;
  private String countryCode;
  private CalendarDate cardData;
  private boolean completed;

  private Decimal tipAmount = null;
  private final Decimal cashBackAmount;
  private final Decimal surcharge;
  private final Decimal dccAmount;

  private boolean cancelled = false;
  private boolean printed = false;

  private String authorizationCode = "";
  private String terminalSerial = "";
  private String approvalText = "";
  private String authData = "";
  private String terminalCode = "";

  /**
   * Starts as UNKNOWN and changes only through setErrorType.
   */
  private CardPaymentException.ErrorType status = CardPaymentException.ErrorType.UNKNOWN;

  private String authorizationCodeText = "";
  private final OperationType mode;
  private final boolean reversal;

  /**
   * merchantId must be non-null, since new String on null throws NullPointerException. Mapping:
   * grade is returned by getPinTries, transNo by getAttempts, amount by getDccAmount,
   * secondaryAmount by getOriginalAmount, terminalRequired by isReversal, confirmReq by isSigned,
   * merchantId by getCurrencyCode, curr by getMessage and custname by getCardholderName.
   */
  public PaymentRequest(OperationType opertype, boolean terminalRequired,
                        Decimal amount, Decimal secondaryAmount,
                        int grade, int transNo, int batchNo,
                        String merchantId, FiscalSettings payload,
                        String reference, DocumentManager payParams,
                        String curr, String custname, CalendarDate timestamp,
                        CardholderAction source, boolean confirmReq,
                        Decimal amount3, Decimal amount4, Decimal amt5) {
    this.mode = opertype;
    // Only amount goes through Amounts.copyOf; the other Decimal arguments are stored as given.
    this.dccAmount = Amounts.copyOf(amount);
    this.transactionNumber = grade;
    this.transactionCount = transNo;
    this.batchNumber = batchNo;
    this.merchantId = new String(merchantId);
    this.card = payload;
    this.authorizationCodeText = reference;
    this.reversal = terminalRequired;
    this.originalAmount = secondaryAmount;
    this.options = payParams;
    this.currencyCode = curr;
    this.countryCode = custname;
    this.cardData = timestamp;
    this.source = source;
    this.tipAmount = amount3;
    this.online = confirmReq;
    this.surcharge = amount4;
    this.cashBackAmount = amt5;
  }

  @Override
  public void setAmount(Decimal amount) {
    this.originalAmount = amount;
  }

  @Override
  public OperationType getOperationType() {
    return mode;
  }

  @Override
  public CardholderAction getCardholderAction() {
    return source;
  }

  @Override
  public int getPinTries() {
    return transactionNumber;
  }

  /**
   * The stored flag is what isDcc returns.
   */
  @Override
  public void setSilent(boolean isconfirmed) {
    this.printed = isconfirmed;
  }

  @Override
  public Decimal getDccAmount() {
    return dccAmount;
  }

  @Override
  public Decimal getTipAmount() {
    return tipAmount;
  }

  /**
   * getReceiptText returns this value.
   */
  @Override
  public void setReference(String refnumber) {
    this.approvalText = refnumber;
  }

  @Override
  public void setMerchantId(String merchid) {
    // A null merchid is ignored and the previous value kept, starting from an empty string; the
    // stored value is returned by getResponseText and leads getTerminalId.
    if (merchid != null) {
      authorizationCode = new String(merchid);
    }
  }

  @Override
  public int getBatchNumber() {
    return batchNumber;
  }

  @Override
  public void setTerminalId(String termid) {
    // Same null rule as setMerchantId; the value comes back from getAuthCode.
    if (termid != null) {
      terminalCode = new String(termid);
    }
  }

  @Override
  public String getAuthCode() {
    return terminalCode;
  }

  @Override
  public void setRequireConfirm(boolean confirmreq) {
    // isOffline returns this flag.
    this.cancelled = confirmreq;
  }

  @Override
  public void setCustomerMessage(String message) {
    this.terminalSerial = message;
  }

  @Override
  public void setOperatorId(String operid) {
    this.authData = operid;
  }

  @Override
  public String getResponseText() {
    return authorizationCode;
  }

  /**
   * Joins the values from setMerchantId, setCustomerMessage and setOperatorId with semicolons, so
   * "M1", "X" and "op" give "M1;X;op". Parts never set stay empty: setting only the first gives
   * "M1;;". A null passed to setCustomerMessage or setOperatorId, which have no null check,
   * appears as the text null.
   */
  @Override
  public String getTerminalId() {
    String result = "" + authorizationCode;
    result += ";";
    result += terminalSerial;
    result += ";";
    result += authData;
    return result;
  }

  @Override
  public void setErrorType(CardPaymentException.ErrorType resptype) {
    this.status = resptype;
  }

  @Override
  public boolean isReversal() {
    return reversal;
  }

  @Override
  public Decimal getOriginalAmount() {
    return originalAmount;
  }

  @Override
  public FiscalSettings getCard() {
    return card;
  }

  @Override
  public boolean isDcc() {
    return printed;
  }

  @Override
  public String getMessage() {
    return currencyCode;
  }

  @Override
  public String getCardholderName() {
    return countryCode;
  }

  @Override
  public boolean isConfirmed() {
    return completed;
  }

  @Override
  public int getAttempts() {
    return transactionCount;
  }

  @Override
  public boolean isSigned() {
    return online;
  }

  @Override
  public String getCardNumber() {
    return terminalSerial;
  }

  @Override
  public String getReceiptText() {
    return approvalText;
  }

  @Override
  public CalendarDate getDateTime() {
    return cardData;
  }

  @Override
  public boolean isOffline() {
    return cancelled;
  }

  @Override
  public String getCurrencyCode() {
    return merchantId;
  }

  @Override
  public Decimal getSurcharge() {
    return surcharge;
  }

  @Override
  public Decimal getCashBackAmount() {
    return cashBackAmount;
  }
}
