/*
 * Connects the card-payment API to native EFT methods. performSale and performRefund log the
 * request and copy its card info, system number, raw text and sequence number into a new output
 * adapter. They then pass that adapter, a request wrapper and new print-approval and info adapters
 * to the native sale or refund method. The output adapter is returned as the TransactionResult,
 * and its getReceipt builds a PaymentReceipt view over the adapter's fields, with empty strings,
 * the default currency or fixed markers for the fields it does not hold. Any Throwable from the
 * native call or from result logging is logged at SEVERE and rethrown as CardPaymentException.
 */
package pl.com.galnolix.cardpayment.uposeft;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;

import pl.com.galnolix.card.data.CardInfo;
import pl.com.galnolix.common.money.Currency;
import pl.com.galnolix.common.money.Money;
import pl.com.galnolix.common.context.PaymentContext;
import pl.com.galnolix.cardpayment.CardPaymentException;
import pl.com.galnolix.cardpayment.PaymentRequest;
import pl.com.galnolix.cardpayment.PaymentRequest.PaymentReceipt;
import pl.com.galnolix.cardpayment.PaymentRequest.PaymentReceipt.ReceiptStatus;
import pl.com.galnolix.cardpayment.uposeft.EftCodes.EftAmountType;
import pl.com.galnolix.cardpayment.uposeft.EftCodes.EftCardInputMode;
import pl.com.galnolix.cardpayment.uposeft.EftCodes.EftResponse;
import pl.com.galnolix.cardpayment.uposeft.EftCodes.EftTransactionType;
import pl.com.galnolix.cardpayment.uposeft.EftCodes.EntryMode;
import pl.com.galnolix.cardpayment.uposeft.EftListener.EftInfo;
import pl.com.galnolix.cardpayment.uposeft.EftListener.EftPrintApproval;
import pl.com.galnolix.log.Logger;

/**
 * Implementacja interfejsu UposEftApi w postaci wywołań metod natywnych.
 */
class TUposEft implements UposEftApi {

    /**
     * Wraps the SaleRequest so the native methods receive it as a single object; it holds the
     * request and nothing else.
     */
    private class TSaleInputAdapter {

        SaleRequest request;

        TSaleInputAdapter(SaleRequest request) {
            this.request = request;
        }
    }

    /**
     * Holds print-approval data as native integer codes and strings, and exposes it as an entry
     * mode and a PaymentReceipt. Each performSale or performRefund creates a new instance and
     * keeps no reference to it after the native call returns.
     */
    private class TPrintApprovalInputAdapter implements EftPrintApproval {

        /**
         * Read by the receipt's getType: 1 maps to "S", 2 to "R", and any other value, including
         * the initial 0, to "?".
         */
        private int approvalType = 0;
        private int resultCode = 0;
        private String issuerName = "";
        private String cardNumber = "";
        private String cardholderName = "";
        private int transactionNumber = 0;
        private int authCode = 0;
        private int amountCode = 0;
        private int responseCode = 0;
        private int statusCode = 0;
        private String receiptLine1 = "";
        private String receiptLine2 = "";
        private String receiptLine3 = "";
        private String receiptLine4 = "";
        private String expiryDate = "";
        private int terminalId = 0;
        private String merchantId = "";
        private String operatorId = "";
        private int batchNumber = 0;

        @Override
        public EntryMode getResultCode() {
            return EftCodes.toEntryMode(resultCode);
        }

        @Override
        public PaymentReceipt getReceiptInfo() {

            // Each call returns a new anonymous receipt, but its getters read this adapter's
            // fields when they are called rather than a copy, so a receipt obtained earlier
            // reports values changed later.
            return new PaymentReceipt() {
                @Override
                public String getType() {
                    switch (approvalType) {
                        case 1:
                            return "S";
                        case 2:
                            return "R";
                        default:
                            return "?";
                    }
                }

                @Override
                public GregorianCalendar getDate() {
                    // Builds a calendar for the moment of the call, so two calls give different
                    // instants and neither comes from the adapter's fields.
                    return new GregorianCalendar();
                }

                @Override
                public String getMerchantName() {
                    return cardNumber;
                }

                @Override
                public String getCardholderName() {
                    return cardholderName;
                }

                @Override
                public int getTransactionNumber() {
                    return transactionNumber;
                }

                @Override
                public int getExtraCode1() {
                    return authCode;
                }

                @Override
                public int getExtraCode2() {
                    return amountCode;
                }

                @Override
                public String getAuthorizationCode() {
                    return receiptLine1;
                }

                @Override
                public String getReceiptLine3() {
                    return receiptLine2;
                }

                @Override
                public String getReceiptLine4() {
                    return receiptLine3;
                }

                @Override
                public String getReceiptFooter() {
                    return receiptLine4;
                }

                @Override
                public GregorianCalendar getExpiry() {
                    // Data ważności w formacie RRMM; zwracany jest ostatni dzień miesiąca.
                    try {
                        // Throws StringIndexOutOfBoundsException when the text is shorter than
                        // four characters, as with the initial empty string; the catch below turns
                        // that into the current time.
                        String strYear = expiryDate.substring(0, 2);
                        String strMonth = expiryDate.substring(2, 4);
                        // Calendar c exists only to learn how many days the month has; the year is
                        // 2000 plus the two digits, so "2402" gives month index 1 of 2024, and
                        // getActualMaximum yields 29.
                        GregorianCalendar c = new GregorianCalendar(Integer.valueOf(strYear) + 2000, Integer.valueOf(strMonth) - 1, 1);
                        // Month text outside 01–12 is not rejected, because the default lenient
                        // calendar rolls it over, so "2413" becomes January of the following year.
                        return new GregorianCalendar(Integer.valueOf(strYear) + 2000, Integer.valueOf(strMonth) - 1, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                    } catch (Throwable th) {
                        return new GregorianCalendar();
                    }
                }

                @Override
                public int getExtraCode3() {
                    return terminalId;
                }

                @Override
                public String getCardholderId() {
                    return merchantId;
                }

                @Override
                public String getReceiptLine1() {
                    return operatorId;
                }

                @Override
                public String getTipAmount() {
                    // Converts the int, so the initial 0 becomes "0" and never an empty string.
                    return String.valueOf(batchNumber);
                }

                @Override
                public String getReceiptLine6() {
                    return "";
                }

                @Override
                public String getSecondaryText() {
                    return "";
                }

                @Override
                public int getSequenceNumber() {
                    // This receipt reports fixed -1 sequence and batch numbers, while the sale
                    // receipt returns the values copied from the request.
                    return -1;
                }

                @Override
                public int getBatchNumber() {
                    return -1;
                }

                @Override
                public String getRawResponse() {
                    // Returns null rather than an empty string, as getCardInfo below also does, so
                    // a caller must null-check both on this receipt.
                    return null;
                }

                @Override
                public CardInfo getCardInfo() {
                    return null;
                }

                @Override
                public Currency getPrimaryCurrency() {
                    return Money.DEFAULT_CURRENCY;
                }

                @Override
                public Currency getSecondaryCurrency() {
                    return Money.DEFAULT_CURRENCY;
                }

                @Override
                public Currency getTertiaryCurrency() {
                    return Money.DEFAULT_CURRENCY;
                }

                @Override
                public String getReserved11() {
                    return "";
                }

                @Override
                public String getReserved1() {
                    return "";
                }

                @Override
                public String getReserved2() {
                    return "";
                }

                @Override
                public String getReserved3() {
                    return "";
                }

                @Override
                public String getReserved4() {
                    return "";
                }

                @Override
                public String getReserved5() {
                    return "";
                }

                @Override
                public String getReserved6() {
                    return "";
                }

                @Override
                public String getReserved7() {
                    return "";
                }

                @Override
                public String getReserved8() {
                    return "";
                }

                @Override
                public String getReserved9() {
                    return "";
                }

                @Override
                public String getReserved10() {
                    return "";
                }

                @Override
                public Currency getCurrency() {
                    return Money.DEFAULT_CURRENCY;
                }

                @Override
                public String getAmountText() {
                    // Always the "0.00" pattern in the default currency, since this adapter
                    // carries no amount.
                    return Money.DEFAULT_CURRENCY.format("0.00");
                }

                @Override
                public ReceiptStatus getStatus() {
                    return ReceiptStatus.UNKNOWN;
                }

                @Override
                public String getHeader() {
                    return "";
                }

                @Override
                public String getProvider() {
                    return "UPOS ETF";
                }

            };
        }
    }

    /**
     * Result of one sale or refund, returned to the caller as TransactionResult. The perform
     * methods set four fields from the request before the native call; the remaining fields keep
     * their initial values unless the native method writes them.
     */
    private class TSaleOutputAdapter implements TransactionResult {

        private int systemNumber = 0;
        private int approvedFlag = 0;
        private int entryModeCode = 0;
        private String maskedCardNumber = "";
        private String cardholderName = "";
        private String currencyCode = "";
        private String merchantName = "";
        private String terminalName = "";
        private String transactionType = "";
        private String cardType = "";
        private String issuerName = "";
        private String receiptHeader = "";
        private String receiptMerchant = "";
        private String receiptTerminal = "";
        private String authorizationCode = "";
        private String referenceNumber = "";
        private String receiptFooter = "";
        private int responseCode = 0;
        private String expiryText = "";
        private String cardholderAddress = "";
        private String cardholderPhone = "";
        private int statusCode = 0;
        private String cardholderId = "";
        private String cardholderEmail = "";
        private int transactionNumber = 0;
        private int extraCode1 = 0;
        private int extraCode2 = 0;
        private int extraCode3 = 0;
        private String extraText1 = "";
        private int extraNumber1 = 0;
        private int cardInputMode = 0;
        private int extraNumber2 = 0;
        private int tipAmountCode = 0;
        private String receiptLine1 = "";
        private String receiptLine2 = "";
        private String receiptLine3 = "";
        private String receiptLine4 = "";
        private String receiptLine5 = "";
        private String receiptLine6 = "";

        /**
         * Stays -1 until setSequenceNumber is called; both perform methods call it, so their
         * results carry the request's sequence number.
         */
        private int sequenceNumber = -1;
        /**
         * The perform methods set this from request.getSystemNumber(), so the receipt's batch
         * number is the request's system number.
         */
        private int batchNumber = -1;
        private String rawResponse = "";
        private CardInfo cardInfo = null;
        /**
         * Fixed at construction; it is the only input to the receipt's type letter.
         */
        private final EftTransactionType requestType;

        TSaleOutputAdapter(EftTransactionType requestType) {
            this.requestType = requestType;
        }

        @Override
        public EftResponse getResponse() {
            // Converts the raw code through EftCodes; getResponseText reads the same systemNumber,
            // so both describe the same code.
            return EftCodes.toResponse(systemNumber);
        }

        void setSequenceNumber(int requestSequenceNumber) {
            this.sequenceNumber = requestSequenceNumber;
        }

        void setRawResponse(String requestRawText) {
            this.rawResponse = requestRawText;
        }

        void setCardInfo(CardInfo requestCardInfo) {
            this.cardInfo = requestCardInfo;
        }

        @Override
        public String getResponseText() {
            return EftCodes.toResponseText(systemNumber);
        }

        void setBatchNumber(int requestBatchNumber) {
            this.batchNumber = requestBatchNumber;
        }

        @Override
        public boolean isApproved() {
            // Only an exact 1 counts as approved; the initial 0 and any other value mean declined,
            // which selects the refusal branch of logResult.
            return approvedFlag == 1;
        }

        @Override
        public EftAmountType getAmountType() {
            // The amount type is derived from entryModeCode.
            return EftCodes.toAmountType(entryModeCode);
        }

        @Override
        public String getAuthorizationCode() {
            return authorizationCode;
        }

        @Override
        public String getReferenceNumber() {
            return referenceNumber;
        }

        @Override
        public EntryMode getEntryMode() {
            // The entry mode is derived from statusCode.
            return EftCodes.toEntryMode(statusCode);
        }

        @Override
        public int getTransactionNumber() {
            return transactionNumber;
        }

        @Override
        public EftCardInputMode getCardInputMode() {
            // Converts cardInputMode through EftCodes; logResult calls toString on the result for
            // declined transactions.
            return EftCodes.toCardInputMode(cardInputMode);
        }

        @Override
        public String getReceiptLine1() {
            return receiptLine1;
        }

        @Override
        public String getReceiptLine5() {
            return receiptLine5;
        }

        @Override
        public String getReceiptLine6() {
            return receiptLine6;
        }

        @Override
        public PaymentReceipt getReceipt() {

            // As on the print-approval receipt, these getters read this adapter's live fields each
            // time they are called.
            return new PaymentReceipt() {

                @Override
                public String getType() {
                    // Only eEFTClientAPI_TT_Sale gives "S"; any other type gives "R", and in this
                    // class that is only the refund type.
                    return requestType == EftTransactionType.eEFTClientAPI_TT_Sale ? "S" : "R";
                }

                @Override
                public GregorianCalendar getDate() {
                    return new GregorianCalendar();
                }

                @Override
                public String getMerchantName() {
                    return receiptMerchant;
                }

                @Override
                public String getCardholderName() {
                    return cardholderName;
                }

                @Override
                public int getTransactionNumber() {
                    return transactionNumber;
                }

                @Override
                public int getExtraCode1() {
                    return extraCode1;
                }

                @Override
                public int getExtraCode2() {
                    return extraCode2;
                }

                @Override
                public String getAuthorizationCode() {
                    return authorizationCode;
                }

                @Override
                public String getReceiptLine3() {
                    return receiptLine3;
                }

                @Override
                public String getReceiptLine4() {
                    return receiptLine4;
                }

                @Override
                public String getReceiptFooter() {
                    return receiptFooter;
                }

                @Override
                public GregorianCalendar getExpiry() {
                    // Data ważności w formacie RRMM; zwracany jest ostatni dzień miesiąca.
                    try {
                        // Parses expiryText the same way as the print-approval expiry; while the
                        // text keeps its initial empty value, substring fails and the current date
                        // is returned.
                        String strYear = expiryText.substring(0, 2);
                        String strMonth = expiryText.substring(2, 4);
                        GregorianCalendar c = new GregorianCalendar(Integer.valueOf(strYear) + 2000, Integer.valueOf(strMonth) - 1, 1);
                        return new GregorianCalendar(Integer.valueOf(strYear) + 2000, Integer.valueOf(strMonth) - 1, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                    } catch (Throwable th) {
                        return new GregorianCalendar();
                    }
                }

                @Override
                public int getExtraCode3() {
                    return extraCode3;
                }

                @Override
                public String getCardholderId() {
                    return cardholderId;
                }

                @Override
                public String getReceiptLine1() {
                    return receiptLine1;
                }

                @Override
                public String getTipAmount() {
                    // String form of tipAmountCode, so the result is "0" unless the field is
                    // changed.
                    return String.valueOf(tipAmountCode);
                }

                @Override
                public String getReceiptLine6() {
                    return receiptLine6;
                }

                @Override
                public String getSecondaryText() {
                    return "";
                }

                @Override
                public int getSequenceNumber() {
                    // The request's sequence number as copied by the perform methods, or -1 if
                    // setSequenceNumber was never called.
                    return sequenceNumber;
                }

                @Override
                public int getBatchNumber() {
                    return batchNumber;
                }

                @Override
                public String getRawResponse() {
                    // The request's raw text as copied by the perform methods.
                    return rawResponse;
                }

                @Override
                public CardInfo getCardInfo() {
                    return cardInfo;
                }

                @Override
                public Currency getPrimaryCurrency() {
                    return Money.DEFAULT_CURRENCY;
                }

                @Override
                public Currency getSecondaryCurrency() {
                    return Money.DEFAULT_CURRENCY;
                }

                @Override
                public Currency getTertiaryCurrency() {
                    return Money.DEFAULT_CURRENCY;
                }

                @Override
                public String getReserved11() {
                    return "";
                }

                @Override
                public String getReserved1() {
                    return "";
                }

                @Override
                public String getReserved2() {
                    return "";
                }

                @Override
                public String getReserved3() {
                    return "";
                }

                @Override
                public String getReserved4() {
                    return "";
                }

                @Override
                public String getReserved5() {
                    return "";
                }

                @Override
                public String getReserved6() {
                    return "";
                }

                @Override
                public String getReserved7() {
                    return "";
                }

                @Override
                public String getReserved8() {
                    return "";
                }

                @Override
                public String getReserved9() {
                    return "";
                }

                @Override
                public String getReserved10() {
                    return "";
                }

                @Override
                public Currency getCurrency() {
                    return Money.DEFAULT_CURRENCY;
                }

                @Override
                public String getAmountText() {
                    // Always the "0.00" pattern in the default currency, whatever amount the
                    // transaction had.
                    return Money.DEFAULT_CURRENCY.format("0.00");
                }

                @Override
                public ReceiptStatus getStatus() {
                    return ReceiptStatus.UNKNOWN;
                }

                @Override
                public String getHeader() {
                    return "";
                }

                @Override
                public String getProvider() {
                    return "UPOS ETF";
                }

            };
        }

    }

    /**
     * Informational data passed to the native call; its int flags read as booleans where any
     * nonzero value, for example 2 or -1, counts as true. Like the print-approval adapter, a new
     * instance is made per call and then discarded.
     */
    private class TInfoInputAdapter implements EftInfo {

        private String info1 = "";
        private String info2 = "";
        private String info3 = "";
        private String info4 = "";
        private String info5 = "";
        private String info6 = "";
        private String info7 = "";
        private String info8 = "";
        private String info9 = "";
        private String info10 = "";
        private String info11 = "";
        private String info12 = "";
        private String info13 = "";
        private String info14 = "";
        private String info15 = "";
        private int flagA = 0;
        private String text = "";
        private int flagC = 0;
        private int flagD = 0;
        private int flagB = 0;

        @Override
        public boolean isFlagA() {
            return flagA != 0;
        }

        @Override
        public String getText() {
            return this.text;
        }

        @Override
        public boolean isFlagC() {
            return flagC != 0;
        }

        @Override
        public boolean isFlagD() {
            return flagD != 0;
        }

    }

    /**
     * Assigned only through setListener, so it stays null if that method is never called.
     */
    private EftListener listener;
    /**
     * Given by the creator, as the other card drivers get theirs; logRequest, logResult and
     * logError write through it.
     */
    private final Logger logger;

    /**
     * Stores the logger as given; logRequest, logResult and logError all write through it.
     */
    TUposEft(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void setListener(EftListener listener) {
        this.listener = listener;
    }

    @Override
    public TransactionResult performSale(SaleRequest request) throws CardPaymentException {

        // Called before the try, so an exception from logRequest itself, such as a null request,
        // is not wrapped in CardPaymentException.
        logRequest(request);
        TSaleOutputAdapter output = new TSaleOutputAdapter(EftTransactionType.eEFTClientAPI_TT_Sale);
        try {
            // These values are copied before the native call, so they are present on the result
            // whatever the native method writes.
            output.setCardInfo(request.getCardInfo());
            output.setBatchNumber(request.getSystemNumber());
            output.setRawResponse(request.getRawText());
            output.setSequenceNumber(request.getSequenceNumber());
            // The print-approval and info adapters are created for this call only and never
            // returned, so only the output adapter's contents reach the caller.
            sale(new TSaleInputAdapter(request), output,
                    new TPrintApprovalInputAdapter(), new TInfoInputAdapter());
            // Inside the try, an exception from logResult is also caught, so a completed native
            // call can still end as a CardPaymentException and its result is lost.
            logResult(output);
            return output;
        } catch (Throwable e) {
            logError(e);
            throw new CardPaymentException(
                    "Wyjątek w funkcji TUposEftServer.sale()", e);
        }

    }

    @Override
    public TransactionResult performRefund(SaleRequest request) throws CardPaymentException {

        logRequest(request);
        // Same flow as performSale; only the transaction type and the native method differ, and
        // the type makes the receipt letter "R".
        TSaleOutputAdapter output = new TSaleOutputAdapter(EftTransactionType.eEFTClientAPI_TT_Refund);
        try {
            output.setCardInfo(request.getCardInfo());
            output.setBatchNumber(request.getSystemNumber());
            output.setRawResponse(request.getRawText());
            output.setSequenceNumber(request.getSequenceNumber());
            refund(new TSaleInputAdapter(request), output,
                    new TPrintApprovalInputAdapter(), new TInfoInputAdapter());
            logResult(output);
            return output;
        } catch (Throwable e) {
            logError(e);
            throw new CardPaymentException(
                    "Wyjątek w funkcji TUposEftServer.refund()", e);
        }

    }

    /**
     * Natywna realizacja zakupu; wynik transakcji trafia do adaptera wyjściowego.
     */
    private native void sale(
            TSaleInputAdapter request,
            TSaleOutputAdapter sale,
            TPrintApprovalInputAdapter print,
            TInfoInputAdapter info);

    /**
     * Natywna realizacja zwrotu; wynik transakcji trafia do adaptera wyjściowego.
     */
    private native void refund(
            TSaleInputAdapter request,
            TSaleOutputAdapter sale,
            TPrintApprovalInputAdapter print,
            TInfoInputAdapter info);

    /**
     * Writes one INFO line, with one format for approved results and another for declined ones, as
     * decided by isApproved.
     */
    private void logResult(TransactionResult result) {
        String str;
        if (result.isApproved()) {
            // The placeholders are filled in order from getAuthorizationCode, getReferenceNumber,
            // getTransactionNumber and getReceiptLine1.
            str = String.format(
                    "   OK (nr karty: %s %s, nr tran.: %d, kod aut.: %s)",
                    result.getAuthorizationCode(),
                    result.getReferenceNumber(),
                    result.getTransactionNumber(),
                    result.getReceiptLine1()
            );
        } else {
            // Calls toString on the response, amount type and card input mode, so a null from any
            // of these EftCodes conversions throws here, and inside the perform methods that
            // becomes a CardPaymentException.
            str = String.format(
                    "   Odmowa! (\"%s\", \"%s\", %s[\"%s\"], %s, %s)",
                    result.getReceiptLine6(),
                    result.getReferenceNumber(),
                    result.getResponse().toString(),
                    result.getResponseText(),
                    result.getAmountType().toString(),
                    result.getCardInputMode().toString()
            );
        }
        logger.log(Level.INFO, str);
    }

    private void logError(Throwable th) {
        // The message is fixed; the details come from the throwable, which is passed to the logger
        // at SEVERE.
        String str = String.format("   Odmowa! Poważna awaria podczas transakcji.");
        logger.log(Level.SEVERE, str, th);
    }

    private void logRequest(SaleRequest request) {
        // Rounds to two places with Money.ROUNDING_MODE before formatting, so the logged amount
        // always has two decimals whatever its scale.
        String str = Money.of(request.getAmount()).round(
                Money.ROUNDING_MODE, 2).format("0.00");
        // %08d pads with zeros, so system number 1234 logs as "00001234"; longer numbers print in
        // full.
        str = String.format("-> Nr syst.: %08d, kwota: %s",
                request.getSystemNumber(),
                str);
        logger.log(Level.INFO, str);
    }

    /**
     * Always throws, whatever the request and context, and does not read either argument.
     */
    @Override
    public void unsupportedOperation(PaymentRequest request,
            PaymentContext context) throws CardPaymentException {
        throw new CardPaymentException("Operacja nie jest wspierana!");
    }

}
