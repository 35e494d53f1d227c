/*
 * Gives an event handler the state of the operation in progress: the operation type, card,
 * amounts, terminal data and authorization results. It also offers setters through which the
 * handler reports back identifiers, amount, messages, error type and whether confirmation is
 * required.
 */
package app.tlv;

import datetime.CalendarDate;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;

public interface TransactionContext  {

    public enum CardholderAction {
        CP_CB_ASK,
        CP_CB_SKIP,
        CP_CB_PROCESS
    }

    /**
     * Operation kinds the context can carry, from sales, refunds and reversals to reports, pairing
     * and the terminal menu.
     */
    public enum OperationType {
        CPD_Sale,
        CPD_Refund,
        CPD_DayReport,
        CPD_LastTransaction,
        CPD_Reversal,
        CPD_Pairing,
        CPD_Menu
    };

    /**
     * Lets the handler classify a failure with the same categories that CardPaymentException
     * carries.
     */
    void setErrorType(CardPaymentException.ErrorType errorType);

    void setSilent(boolean status);

    Decimal getOriginalAmount();

    OperationType getOperationType();

    FiscalSettings getCard();

    String getMessage();

    String getResponseText();

    void setCustomerMessage(String message);

    void setRequireConfirm(boolean require);

    boolean isSigned();

    String getReceiptText();

    int getBatchNumber();

    String getTerminalId();

    String getCardNumber();

    boolean isOffline();

    boolean isDcc();

    CalendarDate getDateTime();

    String getAuthCode();

    int getAttempts();

    void setReference(String reference);

    void setOperatorId(String operatorId);

    String getCurrencyCode();

    CardholderAction getCardholderAction();

    void setMerchantId(String merchantId);

    int getPinTries();

    void setAmount(Decimal amount);

    void setTerminalId(String terminalId);

    Decimal getSurcharge();

    Decimal getCashBackAmount();

    boolean isReversal();

    boolean isConfirmed();

    String getCardholderName();

    Decimal getTipAmount();

    Decimal getDccAmount();
}
