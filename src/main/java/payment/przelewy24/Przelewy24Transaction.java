/*
 * Runs one BLIK sale as an event handler. onEvent shows progress, delegates to executeSale and
 * maps the outcome onto the TransactionContext. executeSale builds a client from the payment
 * method's settings, fills a ReceiptData and optionally asks for an email. It then registers the
 * transaction to get a token, asks for the BLIK code and charges it to get an order id. Finally it
 * polls verification until the sale succeeds, fails or the cashier gives up, and prints the slips.
 * ReceiptData carries the state between steps, and every failure becomes a CardPaymentException
 * that onEvent reports.
 */
package payment.przelewy24;

import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.json.JSONException;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentMessages;
import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import app.tlv.EventHandler;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import app.tlv.TransactionContext;
import datetime.DateUtils;
import decimal.Decimal;
import fiscal.text.StringUtils;

class Przelewy24Transaction implements EventHandler {

    private final CardPaymentUi dialogs;
    private final Przelewy24PaymentMethod paymentMethod;

    /**
     * How long verification may go unconfirmed before the cashier is asked whether to keep
     * waiting.
     */
    final int timeoutMillis = 30000;

    Przelewy24Transaction(CardPaymentUi ui,
            Przelewy24PaymentMethod paymentMethod) {
        this.dialogs = ui;
        this.paymentMethod = paymentMethod;
    }

    private void askEmail(ReceiptData receipt) {

        // The receipt email stays null, and the client then uses the configured address, when the
        // question is disabled, the customer declines, the UI returns no answer, or the dialog
        // ends without Ok or Yes.
        if (this.paymentMethod.skipEmailQuestion) {
            return;
        }

        CardPaymentUi.DialogButton answer;
        if (this.dialogs.requestInput(
                "Czy podać email do potwierdzenia płatności?",
                null,
                CardPaymentUi.DisplayTarget.CUSTOMER)) {
            answer = this.dialogs.createPaymentOperation(
                    CardPaymentUi.DialogType.OkCancel,
                    CardPaymentMessages.getInstance().getText("TCardPaymentTools.Platnosc_karta"),
                    "Podaj email",
                    null,
                    CardPaymentUi.InputType.All,
                    50,
                    0,
                    CardPaymentUi.OperatorRole.CUSTOMER,
                    null
            );

            if (answer == null) {
                return;
            }
        } else {
            return;
        }

        if (answer.getResult() == CardPaymentUi.ButtonResult.Ok
                || answer.getResult() == CardPaymentUi.ButtonResult.Yes) {
            receipt.setEmail(answer.getLabel());
        }
    }

    private void askBlikCode(
            Przelewy24Client client, 
            ReceiptData receipt) throws Przelewy24Exception, JSONException {
        
        // A null answer means the running UI cannot ask questions. A blank code or any other
        // button ends the sale.
        CardPaymentUi.DialogButton answer = this.dialogs.createPaymentOperation(
                CardPaymentUi.DialogType.OkCancel,
                CardPaymentMessages.getInstance().getText("TCardPaymentTools.Platnosc_karta"),
                "Podaj kod BLIK",
                null,
                CardPaymentUi.InputType.Num,
                9,
                0,
                CardPaymentUi.OperatorRole.CUSTOMER,
                null
        );

        if (answer == null) {
            throw new Przelewy24Exception("Brak wsparcia pytań dla uruchomionego interfejsu");
        }
        else if (answer.getResult() == CardPaymentUi.ButtonResult.Ok
                || answer.getResult() == CardPaymentUi.ButtonResult.Yes) {

            if (answer.getLabel() == null || answer.getLabel().length() == 0) {
                throw new Przelewy24Exception("Nie podano kodu BLIK");
            } else {
                
                this.dialogs.showMessage("Przetwarzanie...");
                // The code is stored only after chargeByBlik returns, because a rejected charge
                // throws first. The orderId is 0 when the reply data has none.
                Przelewy24Response blikResponse = client.chargeByBlik(
                        receipt.getToken(), 
                        answer.getLabel());
                receipt.setBlikCode(answer.getLabel());
                receipt.setOrderId(blikResponse.getDataLong("orderId"));
            }
        } else {
            throw new Przelewy24Exception("Nie podano kodu BLIK");
        }
    }
    
    private void executeSale(
            Decimal amount, 
            int pinTries, 
            TransactionContext.OperationType operation,
            TransactionContext transaction) throws CardPaymentException {

        ReceiptData receipt = new ReceiptData();

        // Every exception raised inside is rewrapped at the end as a CardPaymentException that
        // keeps only the message, which onEvent then shows.
        try {
            // Only sales are supported; any other operation type is refused before any service
            // call.
            if (operation != TransactionContext.OperationType.CPD_Sale) {
                throw new CardPaymentException("Operacja nie jest wspierana.");
            }

            Przelewy24Client client = new Przelewy24Client(
                    this.paymentMethod.logger,
                    this.paymentMethod.serviceAddress,
                    this.paymentMethod.merchantId,
                    this.paymentMethod.posId,
                    this.paymentMethod.email,
                    this.paymentMethod.crc,
                    this.paymentMethod.secretId);
            
            receipt.setMerchantId(this.paymentMethod.merchantId);
            receipt.setTerminalId(this.paymentMethod.posId);
            receipt.setClock(DateUtils.now());
            receipt.setAmount(amount);
            // The session id is the attempt count, a slash and a random positive long, so repeated
            // attempts are very unlikely to reuse an id. With 3 attempts it reads 3/ followed by
            // the random number.
            receipt.setSessionId(transaction.getAttempts() + "/" + ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
            receipt.setDescription("Nr transakcji " + transaction.getPinTries() + "/" + transaction.getAttempts());

            // Asked before registration because the chosen email is sent in the register request.
            this.askEmail(receipt);

            // Rejestracja platnosci  (rejestracja sesji platnosci)
            Przelewy24Response registerTransactionResponse = client.registerTransaction(
                    receipt.getSessionId(),
                    receipt.getEmail(),
                    receipt.getAmount(),
                    receipt.getDescription());
            
            // The token links registration to the BLIK charge; an empty string is stored when the
            // reply has none.
            receipt.setToken(registerTransactionResponse.getDataString("token"));

            // Przetworzenie płatności (Kod BLIK)
            this.askBlikCode(client, receipt);

            // A Przelewy24Exception from verify, meaning a non-2xx reply, counts as not yet
            // confirmed and is retried after waitForConfirmation. With the 30 second window and
            // 2.5 second pauses, that is roughly a dozen attempts before the cashier is asked.
            // Communication errors leave the loop through the generic catch.
            long startWaitingTime = System.currentTimeMillis();

            boolean transactionFinished = false;
            while (!transactionFinished) {
                try {
                    // Weryfikacja transakcji
                    Przelewy24Response verifyTransactionResponse = client.verifyTransaction(
                            receipt.getSessionId(),
                            receipt.getAmount(),
                            receipt.getOrderId());
                    
                    String verifyTransactionStatus = verifyTransactionResponse.getDataString("status");
                    // Any 2xx reply ends polling; a status other than success is turned into a
                    // CardPaymentException.
                    transactionFinished = true;
                    
                    if (verifyTransactionStatus.equals("success")) {
                    } else {
                        throw new CardPaymentException("Brak potwierdzenia operacji z serwisu.");
                    }
                }
                catch (final Przelewy24Exception ex) {
                    startWaitingTime = waitForConfirmation(startWaitingTime);
                }
                catch (Exception ex) {
                    throw ex;
                }
            }

            this.printReceipt(receipt);
        } catch (final Exception ex) {
            throw new CardPaymentException(ex.getMessage());
        }
    }

    /**
     * The value returned by the register's getStatus is passed as the line width of both slips.
     * Print failures are logged and shown but not rethrown, so a verified payment still counts as
     * a success.
     */
    private void printReceipt(ReceiptData receipt) {
        try {
            final String[] copy = receipt.buildCopyLines(this.paymentMethod.cashRegister.getStatus());
            final String[] ori = receipt.buildOriginalLines(this.paymentMethod.cashRegister.getStatus());

            // The register is configured only when some printing is requested.
            if (this.paymentMethod.printMode != PaymentTerminal.ReceiptCopyMode.NONE) {
                this.paymentMethod.cashRegister.configure(false, true, "");
            }
            
            CardSlipPrinter.printLinesWithCopy(
                    this.paymentMethod.printMode,
                    this.paymentMethod.cashRegister,
                    ori,
                    copy,
                    this.dialogs
            );

        } catch (PaymentProcessException ex) {
            this.paymentMethod.logger.logWithCause(Level.WARNING, "Błąd wydruku dokumentu", ex);
            this.dialogs.logError("Transakcja zakończona pomyślnie! Nie udał się tylko wydruk z powodu problemu z drukarką.", ex);
        }
    }

    // Returns the start time to use for the next wait
    private long waitForConfirmation(long startTime) throws CardPaymentException {
        // Before the window runs out, it pauses 2.5 seconds and keeps the start time. For example,
        // 31 seconds after the start the cashier is asked: Yes restarts a full 30 second window
        // from now, and No ends the sale with an exception.
        long now = System.currentTimeMillis();
        if (now - startTime < timeoutMillis) {
            StringUtils.sleep(2500);
        } else {
            this.paymentMethod.logger.log(Level.FINE, "OKNO \"Przekroczono czas oczekiwania na potwierdzenie operacji\" ");
            boolean confirmed = this.dialogs.showConfirmation("Przekroczono czas oczekiwania na potwierdzenie operacji. Czy czekać dalej?");
            if (confirmed) {
                this.dialogs.showMessage("Przetwarzanie...");
                startTime = System.currentTimeMillis();
            } else {
                throw new CardPaymentException("Operacja odrzucona przez kasjera po timeoucie");
            }
        }
        return startTime;
    }

    @Override
    public void onEvent(TransactionContext transaction) {

        // Clears any earlier message before the progress text is shown.
        this.dialogs.hideMessage();
        this.dialogs.showMessage("Komunikacja...");

        try {
            this.paymentMethod.logger.log(
                    Level.FINE,
                    String.format(
                            "-> Rozpoczęcie transakcji na kwotę %sz\u0142",
                            transaction.getDccAmount().format("0.00")
                    ));

            this.dialogs.translate("");
            this.executeSale(
                    transaction.getDccAmount(),
                    transaction.getPinTries(),
                    transaction.getOperationType(),
                    transaction
            );

            this.paymentMethod.logger.log(
                    Level.FINE,
                    String.format("<- Zakończono transakcję")
            );

            // On success the context is marked silent with empty ids; both outcomes require
            // confirmation.
            transaction.setSilent(true);
            transaction.setRequireConfirm(true);
            transaction.setTerminalId("");
            transaction.setMerchantId("");

            this.dialogs.showMessage("Transakcja zaakceptowana.");
            // The acceptance message stays visible for 1.5 seconds before the screen is cleared.
            StringUtils.sleep(1500);
            this.dialogs.clearScreen();

        } catch (final CardPaymentException ex) {
            this.paymentMethod.logger.log(Level.WARNING, "<- " + ex.getMessage());

            transaction.setSilent(false);
            transaction.setRequireConfirm(true);
            // On failure the error text is handed back to the caller through the terminal id
            // field.
            transaction.setTerminalId(ex.getMessage());
            transaction.setMerchantId("");

            this.dialogs.showMessage(ex.getMessage());
            this.dialogs.hideWaitDialog();
        }
    }
}
