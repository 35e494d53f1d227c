/*
 * Runs one card-terminal operation per incoming event and prints the matching slips. onEvent
 * resets the per-event state, sends the request to the processor according to its operation type,
 * prints or reports the outcome from the returned DeviceState, and finally updates the request's
 * confirm, silent, merchant and terminal fields. While the processor works, it calls back into
 * prepareRequest for operator codes, accepts to print receipts, and isConnected to confirm the
 * signature or the tear-off. These callbacks share state with onEvent: accepts reads
 * currentRequest, isConnected reads the verification that accepts stored, and onEvent reads the
 * receiptPrinted flag that isConnected set.
 */
package app.device;

import xml.PayloadCodec;
import app.report.PrefStore;
import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import app.tlv.EventHandler;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import app.tlv.ReceiptTerminal;
import app.tlv.TransactionContext;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;

import java.util.GregorianCalendar;
import java.util.Random;

class PaymentFlow implements EventHandler, DeviceOperations {

    /**
     * Reset to false at the start of every onEvent and set true by isConnected. When a failed
     * result has a non-success capability code, onEvent prints a copy only if this flag is true.
     */
    private boolean receiptPrinted = false;
    /**
     * Set first thing in onEvent. accepts reads its response text, PIN tries, attempts, currency
     * code and card, so accepts needs onEvent to have run before it.
     */
    private TransactionContext currentRequest = null;
    /**
     * Holds whatever askCashbackAmount returned. It is handed to setPaymentOptions together with
     * the BLIK code and the DCC answer.
     */
    private Decimal cardData = null;
    /**
     * Starts as PIN, so isConnected takes the non-signature branch if accepts has not yet stored a
     * response result.
     */
    private CardholderVerification cardholderVerification = CardholderVerification.eEFTClientAPI_CHV_PIN;
    /**
     * Replaced with a new instance on every prepareRequest call, so answers never carry over
     * between prompts.
     */
    private PromptAnswers promptAnswers = null;
    /**
     * The primary printer, used for every print call. The secondary one is used for first PIN
     * receipts when printFirstPinReceipt is false, and is passed along to
     * CardSlipPrinter.printReceipt.
     */
    private final PaymentTerminal printer;
    private final ReceiptTerminal secondaryPrinter;
    private final DeviceFactory processor;
    private final CardPaymentUi dialogs;
    private final PrefStore settings;
    private PayloadCodec dayReport;
    /**
     * These two flags are read once in the constructor. Tear-off dialogs in isConnected need both
     * of them to be true.
     */
    private final boolean printFirstPinReceipt;
    private final boolean showCutWindow;
    /**
     * Read only in the constructor. The shown code never changes this flag or the two flags below
     * it afterwards.
     */
    private boolean demoQuestions;
    private boolean signatureQuestion;
    private boolean authorizeOnline;

    /**
     * Each settings read supplies its own fallback value: true for PrintFirstPINReceipt,
     * DEMOQuestions and SignatureQuestion, and false for ShowCutWindow.
     */
    PaymentFlow(DeviceFactory processor, PaymentTerminal printer, ReceiptTerminal secondaryPrinter,
                CardPaymentUi dialogs, PrefStore settings, PayloadCodec dayReport, boolean authorizeOnline) {
        this.printer = printer;
        this.secondaryPrinter = secondaryPrinter;
        this.processor = processor;
        this.dialogs = dialogs;
        this.settings = settings;
        this.dayReport = dayReport;
        printFirstPinReceipt = settings.readBooleanOr("PrintFirstPINReceipt", true);
        showCutWindow = settings.readBooleanOr("ShowCutWindow", false);
        demoQuestions = settings.readBooleanOr("DEMOQuestions", true);
        signatureQuestion = settings.readBooleanOr("SignatureQuestion", true);
        this.authorizeOnline = authorizeOnline;
        // Registered last, so any callback the processor makes already sees every field assigned.
        processor.setListener(this);
    }

    @Override
    public void onEvent(TransactionContext request) {

        currentRequest = request;

        String cardInfo;
        try {
            cardInfo = dialogs.translate("Odczytaj kartę...");
        } catch (Exception ex) {
            return;
        }

        // The wait message is shown and then hidden again at the start of the try block.
        dialogs.showMessage("Czekaj...");

        DeviceState status = null;
        try {
            dialogs.hideMessage();
            // Per-event state is cleared here, so a result from an earlier request cannot leak
            // into this one.
            receiptPrinted = false;
            cardData = null;
            request.setTerminalId("");
            // Only texts of 16 or more characters set the merchant id. A 20-character text gives
            // its first 16 characters; a 10-character text leaves the merchant id unchanged.
            if (cardInfo.length() >= 16)
                request.setMerchantId(cardInfo.substring(0, 16));
            // Only Sale and Refund assign status. For Reversal, DayReport and LastTransaction,
            // status stays null, so both print branches below are skipped.
            switch (request.getOperationType()) {

                case CPD_Sale:
                    if (processor instanceof CardPaymentHandler) {
                        String blikCode = null;
                        // A signed request with a null or empty BLIK code aborts the sale, and the
                        // catch block reports it. This check runs only when demo questions are
                        // enabled.
                        if (demoQuestions) {
                            blikCode = CardSlipPrinter.askBlikCode(dialogs, request);
                            if (currentRequest.isSigned() && (blikCode == null || blikCode.length() == 0))
                                throw new CardPaymentException("Anulowano płatność BLIK");
                        }
                        // Cashback is asked only when no BLIK code was obtained, so a BLIK payment
                        // never carries a cashback amount.
                        if (demoQuestions && blikCode == null)
                            cardData = CardSlipPrinter.askCashbackAmount(dialogs, request, authorizeOnline);
                        // The && chain short-circuits, so the customer sees the DCC question only
                        // when demo questions are on and there is no BLIK code.
                        boolean dcc = demoQuestions && blikCode == null && dialogs.requestInput("Czy transakcja w walucie karty (DCC)?", null, CardPaymentUi.DisplayTarget.CUSTOMER);
                        // Always four zero-padded digits from 0000 to 9999; for example, a draw of
                        // 42 becomes "0042".
                        request.setCustomerMessage(String.format("%04d", new Random().nextInt(10000)));
                        ((CardPaymentHandler) processor).setPaymentOptions(signatureQuestion, blikCode, cardData, dcc);
                    }
                    status = processor.createDevice(new TransactionWrapper(cardInfo, request));
                    break;

                case CPD_Refund:
                    // Refunds go through createDemoDevice, without any of the sale prompts.
                    status = processor.createDemoDevice(new TransactionWrapper(cardInfo, request));
                    break;

                case CPD_Reversal:
                    if (processor instanceof CardPaymentHandler) {
                        // The card number is parsed as an int, with 0 when parsing fails, and
                        // compared with the number the cashier enters. A mismatch aborts with an
                        // exception, and so does refusing the confirmation on the next line.
                        if (StringUtils.toInt(currentRequest.getCardNumber(), 0) != CardSlipPrinter.askTransactionNumber(dialogs, request))
                            throw new CardPaymentException("Brak transakcji o podanym numerze");
                        if (!dialogs.requestInput("Czy wykonać unieważnienie transakcji?", null, CardPaymentUi.DisplayTarget.CASHIER))
                            throw new CardPaymentException("Operacja przerwana");
                        dialogs.showMessage("Operacja zakończona.");
                        request.setSilent(true);
                        request.setRequireConfirm(true);
                    }
                    break;

                case CPD_DayReport:
                    // Only configures the processor with the printer and the day-report codec; the
                    // receipt branches below never run for this case.
                    processor.configure(printer, dayReport);
                    dialogs.showMessage("Operacja zakończona.");
                    request.setSilent(true);
                    request.setRequireConfirm(true);
                    break;

                case CPD_LastTransaction:
                    if (processor instanceof CardPaymentHandler) {
                        // The returned state is discarded, so nothing below prints for this case.
                        // The break sits inside the if, and without a CardPaymentHandler the
                        // method returns with no cleanup.
                        processor.createDevice(new TransactionWrapper(cardInfo, request));
                        dialogs.showMessage("Operacja zakończona.");
                        request.setSilent(true);
                        request.setRequireConfirm(true);
                        break;
                    } else {
                        return;
                    }

                default:
                    return;
            }
        } catch (CardPaymentException ex) {
            // On failure the request is left unsilenced and needing confirmation, with an empty
            // merchant id. The return also skips the amount copy and the final dialog handling.
            dialogs.hideWaitDialog();
            dialogs.showMessage("Spróbuj jeszcze raz.\n" + ex.getMessage());
            request.setRequireConfirm(true);
            request.setSilent(false);
            request.setMerchantId("");
            if (processor instanceof CardPaymentHandler) {
                request.setErrorType(CardPaymentException.ErrorType.UNKNOWN);
            }
            return;
        }

        // Print logic
        if (status != null && status.isReady()) {
            // A ready status counts as success. The merchant id receives the status version and
            // the terminal id is cleared before printing.
            request.setRequireConfirm(true);
            request.setSilent(true);
            request.setMerchantId(status.getVersion());
            request.setTerminalId("");
            dialogs.showMessage("Trwa wydruk...");
            try {
                // The slip depends on the cardholder verification. PIN variants get a PIN receipt
                // (or printLastTransaction without a handler), signature variants get a SIGNATURE
                // receipt (or printCancellation), and everything else gets a PIN receipt (or
                // printSummary).
                switch (status.getState()) {
                    case eEFTClientAPI_CHV_PIN:
                    case eEFTClientAPI_CHV_PIN_Identity:
                    case eEFTClientAPI_CHV_PIN_Signature:
                    case eEFTClientAPI_CHV_PIN_Signature_Identity:
                        if (processor instanceof CardPaymentHandler) {
                            CardSlipPrinter.printReceipt(PaymentTerminal.ReceiptCopyMode.NO_ORIGINAL_AND_ASK_FOR_COPY,
                                    PaymentTerminal.AuthorizationResult.PIN, printer, secondaryPrinter, status.getStatus(), dialogs);
                        } else {
                            printer.printLastTransaction(status.getStatus(), false);
                        }
                        break;

                    case eEFTClientAPI_CHV_Signature:
                    case eEFTClientAPI_CHV_Signature_Identity:
                        if (processor instanceof CardPaymentHandler) {
                            CardSlipPrinter.printReceipt(PaymentTerminal.ReceiptCopyMode.NO_ORIGINAL_AND_ASK_FOR_COPY,
                                    PaymentTerminal.AuthorizationResult.SIGNATURE, printer, secondaryPrinter, status.getStatus(), dialogs);
                        } else {
                            printer.printCancellation(status.getStatus(), false);
                        }
                        break;

                    default:
                        if (processor instanceof CardPaymentHandler) {
                            CardSlipPrinter.printReceipt(PaymentTerminal.ReceiptCopyMode.NO_ORIGINAL_AND_ASK_FOR_COPY,
                                    PaymentTerminal.AuthorizationResult.PIN, printer, secondaryPrinter, status.getStatus(), dialogs);
                        } else {
                            printer.printSummary(status.getStatus(), false);
                        }
                        break;
                }
            } catch (PaymentProcessException ex) {
                // A print failure is only logged. The transaction is still reported as completed
                // on the next lines.
                dialogs.logError("Transakcja UDANA! Pieniądze z konta pobrane. Nie udało się tylko wydruk potwierdzenia z powodu problemu z drukarką.", ex);
            }
            dialogs.showMessage("Zrealizowano");
            // Keeps the completion message visible for one second before the screen is cleared. An
            // interruption only shortens the pause.
            try { Thread.sleep(1000); } catch (InterruptedException ex) {}
            dialogs.clearScreen();
        } else if (status != null && !status.isReady()) {
            // A status that is not ready counts as a failure. The printer is reset with configure,
            // and any exception from that reset is discarded.
            request.setRequireConfirm(true);
            request.setSilent(false);
            request.setMerchantId("");
            try {
                printer.configure(false, false, "");
            } catch (PaymentProcessException ex) {}
            dialogs.showMessage("Błąd. Trwa wydruk...");
            // For a non-success capability code, the terminal id takes the status message. A copy
            // is printed only if isConnected already marked a receipt as printed.
            if (status.getCapabilities() != ResultCode.eEFTClientAPI_RC_Success) {
                request.setTerminalId(status.getMessage());
                try {
                    if (receiptPrinted)
                        printer.printCopy(status.getStatus(), false);
                } catch (PaymentProcessException ex) {
                    dialogs.logError("Transakcja nieudana.", ex);
                }
            } else {
                // With a success capability code, a client-cancellation reason prints a Z report.
                // Any other reason prints a transaction receipt, but only when the error code is
                // positive.
                request.setTerminalId(status.getSerialNumber());
                if (status.getReceipt() == NonRepudiationReason.eEFTClientAPI_NRR_Rev_ClientCancellation) {
                    try {
                        printer.printZReport(status.getStatus(), false);
                    } catch (PaymentProcessException ex) {
                        dialogs.logError("Transakcja przerwana.", ex);
                    }
                } else {
                    try {
                        if (status.getErrorCode() > 0)
                            printer.printTransactionReceipt(status.getStatus(), false);
                    } catch (PaymentProcessException ex) {
                        dialogs.logError("Transakcja nieudana.", ex);
                    }
                }
            }
            // Every failure path ends with this refusal message, which shows the request's
            // authorization code.
            dialogs.showMessage("Odmowa !!!\n" + request.getAuthCode());
        }

        // cardData is a field and is only assigned on a sale with demo questions. It is cleared
        // at the start of each event, so it applies only to the request that assigned it.
        if (cardData != null)
            request.setAmount(cardData);

        // Only a confirmed day report clears the screen; every other case just hides the wait
        // dialog.
        if (request.getOperationType() != TransactionContext.OperationType.CPD_DayReport || !currentRequest.isConfirmed())
            dialogs.hideWaitDialog();
        else
            dialogs.clearScreen();
    }

    @Override
    public Checkable prepareRequest(DeviceRequest options) {
        promptAnswers = new PromptAnswers();
        try {
            boolean ok;
            if (options.isSilent()) {
                CardPaymentUi.MenuItem reply = dialogs.openTerminal("Dzwoń do centrum!   Zatrzymaj kartę!\nNr tel.: " + options.getCommand() + "\nWpisz kod podany przez centrum.");
                ok = reply.isEnabled();
                if (ok)
                    promptAnswers.setCallCenterCode(reply.getText());
            } else {
                ok = true;
            }
            if (ok && options.isDryRun()) {
                CardPaymentUi.MenuItem reply = dialogs.openTerminal("Wpisz hasło kierownika");
                ok = reply.isEnabled();
                if (ok)
                    promptAnswers.setManagerPassword(reply.getText());
            }
            if (ok && options.isVerbose()) {
                CardPaymentUi.MenuItem reply = dialogs.openTerminal("Wpisz \"Commercial code\"");
                ok = reply.isEnabled();
                if (ok)
                    promptAnswers.setCommercialCode(reply.getText());
            }
            promptAnswers.setAccepted(!ok);
        } catch (Throwable t) {
            t.printStackTrace();
            promptAnswers.setAccepted(false);
        }
        return promptAnswers;
    }

    @Override
    public boolean accepts(DeviceResponse response) {
        cardholderVerification = response.getResult();

        boolean ok = true;

        try {
            try {
                dialogs.showMessage("Trwa wydruk paragonu...");
                // Only the two signature-only results turn the PIN flag off; every PIN variant and
                // any other result keep it on.
                boolean pin = response.getResult() != CardholderVerification.eEFTClientAPI_CHV_Signature
                        && response.getResult() != CardholderVerification.eEFTClientAPI_CHV_Signature_Identity;
                printer.configure(false, pin, currentRequest.getResponseText());
            } catch (PaymentProcessException ex) {
                dialogs.showMessage("Błąd podczas wydruku paragonu:\n" + ex.getMessage());
                return false;
            }

            dialogs.showMessage("Trwa wydruk pokwitowania...");
            // The response status is merged with fields from the current request. Note the
            // mapping: PIN tries and attempts become the wrapper's timeout and retry count, and
            // the currency code becomes its message.
            PrinterReceiptWrapper wrapper = new PrinterReceiptWrapper(response.getStatus(),
                    currentRequest.getPinTries(), currentRequest.getAttempts(),
                    currentRequest.getCurrencyCode(), currentRequest.getCard());
            switch (response.getResult()) {
                case eEFTClientAPI_CHV_PIN:
                case eEFTClientAPI_CHV_PIN_Identity:
                case eEFTClientAPI_CHV_PIN_Signature:
                case eEFTClientAPI_CHV_PIN_Signature_Identity:
                    (printFirstPinReceipt ? printer : secondaryPrinter).printLastTransaction(wrapper, false);
                    break;

                case eEFTClientAPI_CHV_Signature:
                case eEFTClientAPI_CHV_Signature_Identity:
                    printer.printCancellation(wrapper, false);
                    break;

                default:
                    printer.printSummary(wrapper, false);
                    break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            ok = false;
        }

        dialogs.showMessage("");
        return ok;
    }

    @Override
    public boolean isConnected() {
        boolean connected;
        try {
            if (cardholderVerification == CardholderVerification.eEFTClientAPI_CHV_Signature) {
                if (processor instanceof CardPaymentHandler)
                    connected = !signatureQuestion
                            || dialogs.requestInput("Czy zgadza się podpis, płeć właściciela i numer karty?", null, CardPaymentUi.DisplayTarget.CASHIER);
                else
                    connected = dialogs.requestInput("Czy zgadza się podpis, płeć właściciela i numer karty?", null, CardPaymentUi.DisplayTarget.CASHIER);
                receiptPrinted = true;
                dialogs.showMessage("Czekaj...");
            } else {
                if (showCutWindow && printFirstPinReceipt) {
                    dialogs.createPaymentOperation(CardPaymentUi.DialogType.Ok, "Oderwij", "Oderwij wydruk",
                            null, CardPaymentUi.InputType.None, 0, 110, CardPaymentUi.OperatorRole.OPERATOR, null);
                    dialogs.showMessage("Czekaj...");
                }
                receiptPrinted = true;
                connected = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            connected = false;
        }
        return connected;
    }

    /**
     * Adapts the request to the processor's config interface by renaming fields: settings come
     * from the card, the model from the currency code, the port from attempts, and the timeout
     * from PIN tries.
     */
    private class TransactionWrapper implements DeviceConfig {
        private final String transactionText;
        private final TransactionContext transactionData;

        TransactionWrapper(String text, TransactionContext request) {
            // Stores its own String copy of the translated text.
            transactionText = new String(text);
            transactionData = request;
        }

        @Override
        public FiscalSettings getSettings() {
            return transactionData.getCard();
        }

        @Override
        public String getModel() {
            return transactionData.getCurrencyCode();
        }

        @Override
        public int getPort() {
            return transactionData.getAttempts();
        }

        @Override
        public int getTimeout() {
            return transactionData.getPinTries();
        }

        @Override
        public int getRetries() {
            // The DCC amount is scaled by 100 and converted to int, so 12.34 gives 1234.
            return transactionData.getDccAmount().multiply(Amounts.fromInt(100)).intValue();
        }
    }

    /**
     * Delegates most getters to the wrapped status. It replaces the card, the retry count, the
     * timeout and the message with values taken from the request. The card name is a fixed
     * constant, and several text fields always return empty.
     */
    private class PrinterReceiptWrapper implements PaymentTerminal.TransactionData {
        private final PaymentTerminal.TransactionData data;
        private final int pinTries;
        private final int attempts;
        private final String message;
        private final FiscalSettings card;

        PrinterReceiptWrapper(PaymentTerminal.TransactionData status, int pinTries, int attempts, String message, FiscalSettings det) {
            data = status;
            this.pinTries = pinTries;
            this.attempts = attempts;
            this.message = message;
            card = det;
        }

        @Override
        public String getCardName() {
            // The same constant is returned for every transaction, regardless of the wrapped data.
            return "UPOS ETF";
        }

        @Override
        public Decimal getAmount() {
            return data.getAmount();
        }

        @Override
        public FiscalSettings getCard() {
            return card;
        }

        @Override
        public String getCardNumberMasked() {
            return data.getCardNumberMasked();
        }

        @Override
        public int getStatusCode() {
            return data.getStatusCode();
        }

        @Override
        public int getOperationCode() {
            return data.getOperationCode();
        }

        @Override
        public String getAuthorizationCode() {
            return data.getAuthorizationCode();
        }

        @Override
        public String getReceiptNumber() {
            return data.getReceiptNumber();
        }

        @Override
        public String getTerminalId() {
            return data.getTerminalId();
        }

        @Override
        public Decimal getDccAmount() {
            return data.getDccAmount();
        }

        @Override
        public String getMerchantName() {
            return data.getMerchantName();
        }

        @Override
        public String getCardExpiry() {
            return data.getCardExpiry();
        }

        @Override
        public String getAuthorizationMethod() {
            return data.getAuthorizationMethod();
        }

        @Override
        public String getResponseCode() {
            return data.getResponseCode();
        }

        @Override
        public GregorianCalendar getTransactionDate() {
            return data.getTransactionDate();
        }

        @Override
        public String getProcessorName() {
            return "";
        }

        @Override
        public String getOperator() {
            return data.getOperator();
        }

        @Override
        public int getSequenceNumber() {
            return data.getSequenceNumber();
        }

        /**
         * Holds the request's attempts value, passed in by accepts.
         */
        @Override
        public int getRetryCount() {
            return attempts;
        }

        @Override
        public int getTimeoutSeconds() {
            // Holds the request's PIN tries, as passed in by accepts.
            return pinTries;
        }

        @Override
        public int getReceiptCopies() {
            return data.getReceiptCopies();
        }

        @Override
        public String getCurrencyName() {
            return data.getCurrencyName();
        }

        @Override
        public String getMessage() {
            // Carries the currency code that accepts passed in as the message.
            return message;
        }

        @Override
        public String getInvoiceNumber() {
            return "";
        }

        @Override
        public String getPaymentScheme() {
            return data.getPaymentScheme();
        }

        @Override
        public String getCardBrand() {
            return data.getCardBrand();
        }

        @Override
        public String getIssuer() {
            return "";
        }

        @Override
        public String getCardholderName() {
            return data.getCardholderName();
        }

        @Override
        public GregorianCalendar getDateTime() {
            return data.getDateTime();
        }

        @Override
        public String getMerchantAddress() {
            return "";
        }

        @Override
        public String getDescription() {
            return data.getDescription();
        }

        @Override
        public Decimal getTip() {
            return data.getTip();
        }

        @Override
        public PaymentTerminal.TransactionData.CardholderVerification getVerificationMethod() {
            // Always UNKNOWN, whatever verification the wrapped status reports.
            return PaymentTerminal.TransactionData.CardholderVerification.UNKNOWN;
        }

        @Override
        public String getReferenceNumber() {
            return data.getReferenceNumber();
        }

        @Override
        public String getLanguage() {
            return data.getLanguage();
        }

        @Override
        public String getSignature() {
            return "";
        }

        @Override
        public String getAid() {
            return data.getAid();
        }

        @Override
        public String getAtc() {
            return data.getAtc();
        }

        @Override
        public String getTvr() {
            return data.getTvr();
        }

        @Override
        public Decimal getCashback() {
            return data.getCashback();
        }

        @Override
        public String getErrorMessage() {
            return "";
        }
    }

    /**
     * Collects the operator's answers from prepareRequest. Codes default to empty strings, and the
     * accepted flag defaults to true until prepareRequest sets it.
     */
    private class PromptAnswers implements Checkable {
        private boolean accepted = true;
        /**
         * The shown code never changes this value after it is initialized.
         */
        private ReversalReason reason = ReversalReason.eEFTClientAPI_RR_ClientCancellation;
        private String callCenterCode = "";
        private String managerPassword = "";
        private String commercialCode = "";

        @Override
        public boolean isEnabled() {
            return accepted;
        }

        void setCallCenterCode(String code) {
            callCenterCode = code;
        }

        void setManagerPassword(String password) {
            managerPassword = password;
        }

        void setCommercialCode(String code) {
            commercialCode = code;
        }

        void setAccepted(boolean value) {
            accepted = value;
        }
    }
}
