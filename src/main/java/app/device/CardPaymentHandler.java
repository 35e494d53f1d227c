/*
 * Simulates a card payment device without any hardware. createDevice and createDemoDevice set the
 * transaction type to sale or refund and then run tryAuthorization. That method copies the
 * configuration values into fields, waits, sometimes asks the listener whether to interrupt, and
 * otherwise hands the listener a response and works out an approval flag. The returned state and
 * transaction data are anonymous objects that read the instance fields and the static verification
 * method on every call, so later authorizations or setPaymentOptions calls change what earlier
 * objects report. setListener must run before any authorization, and configure prints a fixed
 * daily summary through the payment terminal.
 */
package app.device;

import xml.PayloadCodec;
import app.tlv.CardPaymentException;
import app.tlv.DailyReport;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import app.tlv.PaymentTerminal.TransactionData;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * Implementacja mechanizmu autoryzacji płatności kartami płatniczymi, który zwraca losowo dane lub odmowę.
 * Implementacja pozwala na sprawdzenie prezentacji i wydruku zbiorczego.
 */
class CardPaymentHandler implements DeviceFactory {
    /**
     * Every returned state reports this success code through getCapabilities, whether the
     * authorization was approved or cancelled.
     */
    private static final ResultCode resultCode = ResultCode.eEFTClientAPI_RC_Success;
    /**
     * Set through setListener; tryAuthorization dereferences it directly, so it must be set before
     * createDevice or createDemoDevice is called.
     */
    private DeviceOperations listener;
    /**
     * Copied from the configuration's retry count on each authorization; reported as receipt
     * copies and, when loyaltyCard is set, divided by 100 to scale the tip.
     */
    private int amount = 0;
    /**
     * Holds the configuration's port value, which the transaction data returns from getRetryCount.
     */
    private int cashBack = 0;
    /**
     * Holds the configuration's timeout value, which the transaction data returns from
     * getTimeoutSeconds.
     */
    private int transactionType = 0;
    /**
     * Configuration model text, returned as the transaction data message.
     */
    private String description = "";
    /**
     * Configuration settings object, returned by getCard of the transaction data.
     */
    private FiscalSettings transactionData = null;
    /**
     * Approval flag read by the returned state: true makes isReady true and the receipt reason
     * None, while false gives the client-cancellation reason.
     */
    private boolean cardError = false;
    /**
     * True only when the random interruption request was sent and the listener's answer reported
     * enabled; the response step is then skipped.
     */
    private boolean requestError = false;
    /**
     * Transaction code from setPaymentOptions; when non-null it replaces the masked card value and
     * the issuer and switches the payment scheme string.
     */
    private String uniqueCode = null;
    /**
     * DCC amount from setPaymentOptions; null is reported as zero.
     */
    private Decimal fixedAmount = null;
    /**
     * Set from amountAccept in setPaymentOptions; when false the amount, receipt number, getAid
     * and cashback in the transaction data are null and the tip is zero.
     */
    private boolean loyaltyCard = false;
    /**
     * Set to sale by createDevice and to refund by createDemoDevice before each authorization;
     * getLanguage reports S only for sale.
     */
    TransactionType type = null;

    private DeviceState tryAuthorization(final DeviceConfig operation) {
        // Both flags are cleared first so a previous call's result cannot carry over, because
        // requestError is assigned again only when the random draw hits zero.
        this.requestError = false;
        cardError = false;

        // Values are copied into fields because the anonymous result objects read them later, at
        // call time, not at creation.
        amount = operation.getRetries();
        transactionType = operation.getTimeout();
        cashBack = operation.getPort();
        description = operation.getModel();
        transactionData = operation.getSettings();

        try {
            // Simulates terminal latency; an interrupt is swallowed and the authorization
            // continues.
            Thread.sleep(1500);
        } catch (InterruptedException ignore) {
        }
        // w około 1% przypadków wysyłane jest żądanie przerwania
        int code = new Random().nextInt() % 100;
        // Random.nextInt can be negative and Java's remainder keeps the sign, so the value is made
        // non-negative: -250 gives -50 and then 50, while 300 gives 0 and triggers the request.
        if (code < 0) {
            code = code * -1;
        }
        if (code == 0) {
            // The interruption counts only if the listener's answer reports enabled; otherwise the
            // normal response path still runs.
            requestError = listener.prepareRequest(buildRequest()).isEnabled();
        }
        if (!requestError) {
            // The listener receives the verification method and live transaction data before the
            // approval flag is decided.
            listener.accepts(new DeviceOperations.DeviceResponse() {
                @Override
                public CardholderVerification getResult() {
                    return verificationMethod;
                }

                @Override
                public TransactionData getStatus() {
                    return buildTransactionData();
                }
            });
            // Only signature verification asks the listener, so isConnected decides approval; PIN
            // or no verification approves outright.
            cardError = verificationMethod == CardholderVerification.eEFTClientAPI_CHV_Signature ? listener.isConnected() : true;
        } else {
            // An accepted interruption always ends as not ready with the client-cancellation
            // reason.
            cardError = false;
        }

        // The cancellation text, error code 125 and the success result code are fixed whatever the
        // outcome; only isReady and getReceipt depend on cardError.
        return new DeviceState() {
            @Override
            public CardholderVerification getState() {
                return verificationMethod;
            }

            @Override
            public String getSerialNumber() {
                return "Przerwano operację";
            }

            @Override
            public int getErrorCode() {
                return 125;
            }

            @Override
            public TransactionData getStatus() {
                return buildTransactionData();
            }

            @Override
            public String getMessage() {
                return "";
            }

            @Override
            public NonRepudiationReason getReceipt() {
                return cardError ? NonRepudiationReason.eEFTClientAPI_NRR_None : NonRepudiationReason.eEFTClientAPI_NRR_Rev_ClientCancellation;
            }

            @Override
            public boolean isReady() {
                return cardError;
            }

            @Override
            public String getVersion() {
                return "4000000000000002";
            }

            @Override
            public ResultCode getCapabilities() {
                return resultCode;
            }
        };

    }

    /**
     * Builds the fixed request used only for the random interruption; it is marked silent and
     * neither verbose nor a dry run.
     */
    private DeviceOperations.DeviceRequest buildRequest() {
        return new DeviceOperations.DeviceRequest() {
            @Override
            public String getCommand() {
                return "(000) 555-01-00";
            }

            @Override
            public boolean isSilent() {
                return true;
            }

            @Override
            public boolean isVerbose() {
                return false;
            }

            @Override
            public boolean isDryRun() {
                return false;
            }
        };
    }

    /**
     * Each call returns a new view whose getters read the handler's fields when called, so values
     * follow the latest authorization and options.
     */
    private TransactionData buildTransactionData() {
        return new TransactionData() {

            @Override
            public String getCardName() {
                return "UPOS ETF";
            }

            @Override
            public Decimal getAmount() {
                // With loyaltyCard set this fixed 0.2347 is also the multiplier in getTip;
                // otherwise null.
                return loyaltyCard ? Amounts.parse("0.2347") : null;
            }

            @Override
            public FiscalSettings getCard() {
                return transactionData;
            }

            @Override
            public String getCardNumberMasked() {
                return "";
            }

            @Override
            public int getStatusCode() {
                return 124;
            }

            @Override
            public int getOperationCode() {
                return 0;
            }

            @Override
            public String getAuthorizationCode() {
                return "";
            }

            @Override
            public String getReceiptNumber() {
                // Formats the parsed 3.00 with two decimals, giving the text 3.00, or null without
                // loyaltyCard.
                return (loyaltyCard ? Amounts.parse("3.00").format("0.00") : null);
            }

            @Override
            public String getTerminalId() {
                return "M";
            }

            @Override
            public Decimal getDccAmount() {
                return fixedAmount == null ? Amounts.ZERO : fixedAmount;
            }

            @Override
            public String getMerchantName() {
                return "";
            }

            @Override
            public String getCardExpiry() {
                return uniqueCode != null ? uniqueCode : "40000000********";
            }

            @Override
            public String getAuthorizationMethod() {
                return "S";
            }

            @Override
            public String getResponseCode() {
                return "A0000000032010";
            }

            @Override
            public GregorianCalendar getTransactionDate() {
                // A new calendar is made per call, so the transaction date is the moment of the
                // call, not of the authorization.
                return new GregorianCalendar();
            }

            @Override
            public String getProcessorName() {
                return "DEMO";
            }

            @Override
            public String getOperator() {
                return "1234";
            }

            @Override
            public int getSequenceNumber() {
                return 1352;
            }

            @Override
            public int getRetryCount() {
                return cashBack;
            }

            @Override
            public int getTimeoutSeconds() {
                return transactionType;
            }

            @Override
            public int getReceiptCopies() {
                return amount;
            }

            @Override
            public String getCurrencyName() {
                return "4E41698BC32A6A50";
            }

            @Override
            public String getMessage() {
                return description;
            }

            @Override
            public String getInvoiceNumber() {
                return "";
            }

            @Override
            public String getPaymentScheme() {
                return uniqueCode != null ? "BLIK" : "VISA";
            }

            @Override
            public String getCardBrand() {
                return "";
            }

            @Override
            public String getIssuer() {
                return uniqueCode != null ? uniqueCode : "";
            }

            @Override
            public String getCardholderName() {
                return "210987654321";
            }

            @Override
            public GregorianCalendar getDateTime() {
                // Fixed calendar value; the GregorianCalendar month argument is zero-based.
                return new GregorianCalendar(2030, 11, 15);
            }

            @Override
            public String getMerchantAddress() {
                return "";
            }

            @Override
            public String getDescription() {
                return "3";
            }

            @Override
            public Decimal getTip() {
                // The tip is amount divided by 100, rounded half-up to two places, times
                // getAmount; for amount 250 that is 2.50 times 0.2347. Without loyaltyCard it is
                // zero.
                return loyaltyCard ? Amounts.fromInt(amount).divideHalfUp(Amounts.HUNDRED, 2).multiply(getAmount()) : Amounts.ZERO;
            }

            @Override
            public TransactionData.CardholderVerification getVerificationMethod() {
                // Always UNKNOWN here, independent of the verificationMethod that decides
                // approval.
                return TransactionData.CardholderVerification.UNKNOWN;
            }

            @Override
            public String getReferenceNumber() {
                return "123456789012";
            }

            @Override
            public String getLanguage() {
                // Reflects the type set by the last createDevice or createDemoDevice call, read
                // when this getter runs.
                return type == TransactionType.eEFTClientAPI_TT_Sale ? "S" : "R";
            }

            @Override
            public String getSignature() {
                return "";
            }

            @Override
            public String getAid() {
                return loyaltyCard ? "EUR" : null;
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
                // Cashback is the tip times 3.00/100, that is 0.03; for amount 250 it is (2.50
                // times 0.2347) times 0.03. getTip is evaluated fresh, so both follow the current
                // fields.
                return loyaltyCard ? getTip().multiply(Amounts.parse("3.00").divideHalfUp(Amounts.HUNDRED, 2)) : null;
            }

            @Override
            public String getErrorMessage() {
                return "";
            }

        };
    }

    /**
     * Static, so setPaymentOptions on any instance changes the method for every handler; it starts
     * as signature, which makes approval depend on the listener's isConnected.
     */
    private static CardholderVerification verificationMethod = CardholderVerification.eEFTClientAPI_CHV_Signature;

    @Override
    public DeviceState createDevice(DeviceConfig operation) {
        // The type is set before tryAuthorization so transaction data built during the listener
        // call already reports S.
        type = TransactionType.eEFTClientAPI_TT_Sale;
        return tryAuthorization(operation);
    }

    /**
     * Builds a fixed summary of six transactions numbered 120 to 125, four sales, one sale
     * cancellation and one refund, and prints it through the given terminal; the codec is only
     * handed to the DailyReport constructor.
     */
    @Override
    public void configure(PaymentTerminal report, PayloadCodec codec) throws CardPaymentException {

        DailyReport dailyReport = new DailyReport(codec);

        dailyReport.setDateFormatter(DateUtils.now());
        dailyReport.setMerchantId("210987654321");
        dailyReport.setTerminalId("123456789012");
        // These begin and end values equal the first and last transaction numbers added below.
        dailyReport.setBeginTime("120");
        dailyReport.setEndTime("125");
        DailyReport.Transaction transaction;
        transaction = new DailyReport.Transaction();
        transaction.setAmount(Amounts.parse("12.49"));
        transaction.setAuthorizationCode("123");
        transaction.setAuthorizationMethod("R");
        transaction.setCardName("VISA");
        transaction.setCardNumber("**********123");
        transaction.setCardReadMethod("C");
        transaction.setCashBackAmount(Amounts.ZERO);
        transaction.setDccAmount(Amounts.ZERO);
        transaction.setCurrencyName("");
        transaction.setDate(DateUtils.now());
        transaction.setTransactionNumber("120");
        transaction.setType(DailyReport.TransactionType.SALE);
        dailyReport.addTransaction(transaction);
        transaction = new DailyReport.Transaction();
        transaction.setAmount(Amounts.parse("1099.99"));
        transaction.setAuthorizationCode("781923");
        transaction.setAuthorizationMethod("R");
        transaction.setCardName("MASTERCARD");
        transaction.setCardNumber("**********879");
        transaction.setCardReadMethod("C");
        transaction.setCashBackAmount(Amounts.ZERO);
        // This entry alone carries a DCC amount with a currency name; the others use zero and an
        // empty name.
        transaction.setDccAmount(Amounts.parse("260.05"));
        transaction.setCurrencyName("EUR");
        transaction.setDate(DateUtils.now());
        transaction.setTransactionNumber("121");
        transaction.setType(DailyReport.TransactionType.SALE);
        dailyReport.addTransaction(transaction);
        transaction = new DailyReport.Transaction();
        transaction.setAmount(Amounts.parse("2.19"));
        transaction.setAuthorizationCode("2345343");
        transaction.setAuthorizationMethod("C");
        transaction.setCardName("MASTERCARD");
        transaction.setCardNumber("**********123");
        transaction.setCardReadMethod("@");
        transaction.setCashBackAmount(Amounts.ZERO);
        transaction.setDccAmount(Amounts.ZERO);
        transaction.setCurrencyName("");
        transaction.setDate(DateUtils.now());
        transaction.setTransactionNumber("122");
        transaction.setType(DailyReport.TransactionType.SALE_CANCEL);
        dailyReport.addTransaction(transaction);
        transaction = new DailyReport.Transaction();
        transaction.setAmount(Amounts.parse("187.59"));
        transaction.setAuthorizationCode("9278933");
        transaction.setAuthorizationMethod("R");
        transaction.setCardName("MASTERCARD");
        transaction.setCardNumber("**********123");
        transaction.setCardReadMethod("C");
        // The only entry with a non-zero cash back amount.
        transaction.setCashBackAmount(Amounts.parse("20.00"));
        transaction.setDccAmount(Amounts.ZERO);
        transaction.setCurrencyName("");
        transaction.setDate(DateUtils.now());
        transaction.setTransactionNumber("123");
        transaction.setType(DailyReport.TransactionType.SALE);
        dailyReport.addTransaction(transaction);
        transaction = new DailyReport.Transaction();
        transaction.setAmount(Amounts.parse("14.50"));
        transaction.setAuthorizationCode("847123");
        transaction.setAuthorizationMethod("C");
        transaction.setCardName("VISA");
        transaction.setCardNumber("**********678");
        transaction.setCardReadMethod("S");
        transaction.setCashBackAmount(Amounts.ZERO);
        transaction.setDccAmount(Amounts.ZERO);
        transaction.setCurrencyName("");
        transaction.setDate(DateUtils.now());
        transaction.setTransactionNumber("124");
        transaction.setType(DailyReport.TransactionType.SALE);
        dailyReport.addTransaction(transaction);
        transaction = new DailyReport.Transaction();
        // Same amount and card as entry 124 but recorded as a refund, so the report holds a
        // matching sale and refund pair.
        transaction.setAmount(Amounts.parse("14.50"));
        transaction.setAuthorizationCode("847124");
        transaction.setAuthorizationMethod("C");
        transaction.setCardName("VISA");
        transaction.setCardNumber("**********678");
        transaction.setCardReadMethod("S");
        transaction.setCashBackAmount(Amounts.ZERO);
        transaction.setDccAmount(Amounts.ZERO);
        transaction.setCurrencyName("");
        transaction.setDate(DateUtils.now());
        transaction.setTransactionNumber("125");
        transaction.setType(DailyReport.TransactionType.REFUND);
        dailyReport.addTransaction(transaction);
        try {
            // The terminal is configured before printing; a PaymentProcessException from either
            // call is rethrown as CardPaymentException carrying only its localized message.
            report.configure(false, false, "");
            report.printReport(dailyReport.asReportView(), PaymentTerminal.ReceiptFormat.UNKNOWN);
        } catch (PaymentProcessException e) {
            throw new CardPaymentException(e.getLocalizedMessage());
        }
    }

    /**
     * Same authorization as createDevice, differing only in the refund type that the transaction
     * data reports.
     */
    @Override
    public DeviceState createDemoDevice(DeviceConfig operation) {
        type = TransactionType.eEFTClientAPI_TT_Refund;
        return tryAuthorization(operation);
    }

    /**
     * Ustala listenera dla obsługi transakcji.
     *
     * @param listener        obiekt listener
     */
    @Override
    public void setListener(DeviceOperations listener){
        this.listener = listener;
    }

    /**
     * Ustawianie metody weryfikacji i innych opcji zwrotu danych dla transakcji.
     * @param signature    czy weryfikacja podpisem (w przeciwnym razie PIN)
     * @param code         kod transakcji (BLIK)
     * @param markupAmount kwota DCC zwracana w danych transakcji
     * @param amountAccept czy mają być uzupełnione informacje o kwocie w danych transakcji?
     */
    public void setPaymentOptions(boolean signature, String code, Decimal markupAmount, boolean amountAccept) {
        // Options go into fields read at call time by transaction data, so they also affect data
        // objects already returned.
        uniqueCode = code;
        fixedAmount = markupAmount;
        loyaltyCard = amountAccept;
        // With signature true and no code or amount, signature verification is used.
        verificationMethod = signature ? CardholderVerification.eEFTClientAPI_CHV_Signature : CardholderVerification.eEFTClientAPI_CHV_PIN;
        // The checks run in order and the last match wins: a code forces none, then a DCC amount
        // forces PIN even when a code was given, so signature true with a code and an amount ends
        // as PIN.
        if (code != null) {
            verificationMethod = CardholderVerification.eEFTClientAPI_CHV_None;
        }
        if (markupAmount != null) {
            verificationMethod = CardholderVerification.eEFTClientAPI_CHV_PIN;
        }
    }

}
