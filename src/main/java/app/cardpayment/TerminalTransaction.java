/*
 * Runs one payment operation per event: onEvent resets per-operation state, dispatches by
 * operation type to pairing, sale, refund or day report, and writes the outcome back onto the
 * TransactionContext. Sale and refund submit a request through the session's API client, poll its
 * status every two seconds until a final state, allow one cancel attempt and a retry after errors,
 * then print the receipt. When a call fails with a special code, pairing fetches and saves a new
 * auth token and the call is retried once. Errors from any step reach onEvent's catch, which
 * stores the message on the request.
 */
package app.cardpayment;

import java.util.logging.Level;

import org.json.JSONException;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import app.tlv.EventHandler;
import app.tlv.TransactionContext;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Decimal;
import fiscal.text.StringUtils;

class TerminalTransaction implements EventHandler {

    private final CardPaymentUi dialogs;
    /**
     * Shared session supplying the API client, printer context, logger, token directory, device
     * details and the simulated flag.
     */
    private final HoppayPaymentService session;
    /**
     * Kept in fields during one operation; onEvent copies them into the request after success.
     */
    private Decimal cashback = null;
    /**
     * Set only by runSale when a non-empty code was entered; runRefund uses a local of the same
     * name and leaves this null.
     */
    private String loyaltyCode = null;


    TerminalTransaction(CardPaymentUi dialogs, HoppayPaymentService session) {
        this.dialogs = dialogs;
        this.session = session;
    }

    /**
     * Every exception, checked or not, is rewrapped as CardPaymentException that carries only the
     * message, so onEvent sees a single exception type.
     */
    private void runRequest(TransactionContext request) throws CardPaymentException {
        try {
            if (request.getOperationType() == TransactionContext.OperationType.CPD_Pairing) {
                runPairing(request);
            } else if (request.getOperationType() == TransactionContext.OperationType.CPD_Sale) {
                runSale(request);
            } else if (request.getOperationType() == TransactionContext.OperationType.CPD_Refund) {
                runRefund(request);
            } else if (request.getOperationType() == TransactionContext.OperationType.CPD_DayReport) {
                runDayReport(request);
            } else
                throw new CardPaymentException("Operacja nie jest wspierana.");
        } catch (Exception e) {
            throw new CardPaymentException(e.getMessage());
        }
    }

    /**
     * Lists all payments from 00:00:00 to 23:59:59 of the current day. After a special-code error
     * it pairs and retries once, and a second failure propagates.
     */
    private void runDayReport(TransactionContext request) throws JSONException, PaymentException {
        CalendarDate start = DateUtils.now();
        CalendarDate finish = DateUtils.now();
        start.setTimeOfDay(0, 0, 0);
        finish.setTimeOfDay(23, 59, 59);
        PaymentResponse r;

        dialogs.showMessage("Pobieranie raportu transakcji...");

        try {
            r = session.client.listPayments(start, finish);
        } catch (PaymentException e) {
            if (e.hasSpecialCode()) {
                runPairing(request);
                r = session.client.listPayments(start, finish);
            } else throw e;
        }

        dialogs.showMessage("Wydruk...");
        PaymentUtils.printDayReport(session.context, dialogs, r);
    }

    /**
     * Registers the device, takes the token from the response's value key, saves it to disk for
     * later runs and sets it on the client, so the retry that follows already uses it.
     */
    private void runPairing(TransactionContext request) throws JSONException, PaymentException {

        dialogs.showMessage("Pobieranie tokenu autoryzującego...");
        PaymentResponse r = session.client.registerDevice(session.deviceName, session.deviceVendor, session.terminalId);
        dialogs.showMessage("Zapis tokenu autoryzującego...");
        String auth = r.getString(PaymentResponse.valueKey);
        PaymentUtils.saveToken(session.directory, auth);
        session.client.setAuthToken(auth);
    }

    private void runSale(TransactionContext request) throws Exception {
        // Cashback is kept in the field so that onEvent can apply the amount the server confirms.
        cashback = CardSlipPrinter.askCashbackAmount(dialogs, request, session.simulated);
        HoppayApiClient.PaymentMethod method = null;
        // A signed request goes straight to BLIK without showing the method menu.
        if (request.isSigned()) {
            method = HoppayApiClient.PaymentMethod.BLIK;
        } else
            method = PaymentUtils.askPaymentMethod(dialogs);
        // The attempts count, as a string, serves as terminalId for requestPayment and for every
        // status poll.
        String terminalId = Integer.toString(request.getAttempts());


        Decimal dccAmount = request.getDccAmount();
        // Only one of the two codes is asked: the loyalty code for APPLICATION and the BLIK code
        // for BLIK; the other stays empty.
        String loyaltyCode = PaymentUtils.askLoyaltyCode(dialogs, method, request);
        String blikCode = PaymentUtils.askBlikCode(dialogs, method);
        // E.g. pin tries 3 and attempts 7 give Nr transakcji 3/7.
        String operationNumber = "Nr transakcji "+request.getPinTries()+"/"+request.getAttempts();

        PaymentResponse r;

        // Storing only a non-empty code makes onEvent leave the operator id unchanged for BLIK.
        if (loyaltyCode != null && !loyaltyCode.isEmpty()) {
            this.loyaltyCode = loyaltyCode;
        }

        dialogs.showMessage("Zlecanie operacji...");

        try {
            r = session.client.requestPayment(method, terminalId, dccAmount, loyaltyCode, blikCode, cashback, operationNumber);
        } catch (PaymentException e) {
            if (e.hasSpecialCode()) {
                runPairing(request);
                r = session.client.requestPayment(method, terminalId, dccAmount, loyaltyCode, blikCode, cashback, operationNumber);
            } else throw e;
        }
        int paymentId = r.getInt(PaymentResponse.paymentIdKey);
        dialogs.refreshScreen();
        dialogs.showMessage("Weryfikacja statusu operacji...");

        boolean cancel = false;

        // Each pass honours at most one cancel request: a successful cancelPayment ends the loop
        // with its response, while a failed one leaves cancel true so polling continues. A
        // PaymentException while polling aborts at once; other exceptions ask the cashier whether
        // to go on.
        while (true) {
            try {
                if (dialogs.isCancelRequested() && !cancel) {
                    cancel = true;
                    try {
                        r = session.client.cancelPayment(paymentId);
                        break;
                    } catch (PaymentException e) {

                    }
                }
                r = session.client.paymentStatus(paymentId, terminalId);
                if (PaymentUtils.isFinished(r)) break;
                StringUtils.sleep(2000);
            } catch (PaymentException e) {
                throw e;
            } catch (Exception e) {
                session.logger.log(Level.FINE, "OKNO \"Błąd przetwarzania:" + e.getLocalizedMessage() + "\"");
                PaymentUtils.askContinueAfterError(dialogs, e);
            }
        }

        dialogs.showWaitDialog();

        // A COMPLETED payment is confirmed with markCompleted and read again, so the receipt and
        // the check below see the updated status.
        if (r.getStatus() == PaymentResponse.PaymentStatus.COMPLETED) {
            session.client.markCompleted(paymentId);
            r = session.client.paymentStatus(paymentId, terminalId);
        }
        dialogs.showMessage("Wydruk...");
        PaymentUtils.printTransactionReceipt(session.context, dialogs, r);

        // Any status other than FULLY_COMPLETED fails after printing, including a payment ended by
        // cancelPayment.
        if (r.getStatus() != PaymentResponse.PaymentStatus.FULLY_COMPLETED) {
            throw new PaymentException("Płatność odrzucona: " + r.getErrorMessage());
        } else {
            // Compares the requested cashback with the confirmed amount: zero clears it, so
            // onEvent keeps the request amount, and any other difference replaces it; e.g. asking
            // 50.00 with 20.00 confirmed sets cashback to 20.00 and shows it.
            if (cashback != null) {
                Decimal cb = r.getMoney(PaymentResponse.cashbackAmountKey);
                if (cb.compareTo2(cashback) != 0) {
                    if (cb.isZero()) {  cashback = null; dialogs.showStatus("Płatność wykonana poprawnie, CashBack nie został potwierdzony."); }
                    else  { cashback = cb; dialogs.showStatus("Płatność wykonana poprawnie, wartość CashBack uległa zmianie. Kwota cashback "+cashback.format("0.00"));}
                }
            }
        }
    }


    /**
     * Asks for the original payment id, requests the refund, then polls that payment's status with
     * an empty terminal id until the refund with the returned id is final. Cancellation, error
     * handling and the pairing retry match runSale. The receipt prints for any final state, and
     * anything but FULLY_COMPLETED throws.
     */
    private void runRefund(TransactionContext request) throws Exception {
        int paymentId = PaymentUtils.askPaymentId(dialogs);
        Decimal dccAmount = request.getDccAmount();
        // The loyalty code is always prompted as for APPLICATION but stays local, so it never
        // becomes the operator id.
        String loyaltyCode = PaymentUtils.askLoyaltyCode(dialogs, HoppayApiClient.PaymentMethod.APPLICATION, request);
        PaymentResponse r;
        String operationNumber = "Zwrot "+request.getPinTries()+"/"+request.getAttempts();

        dialogs.showMessage("Zlecanie operacji...");
        try {
            r = session.client.refundPayment(paymentId, loyaltyCode, dccAmount, operationNumber);
        } catch (PaymentException e) {
            if (e.hasSpecialCode()) {
                runPairing(request);
                r = session.client.refundPayment(paymentId, loyaltyCode, dccAmount, operationNumber);
            } else throw e;
        }

        int refundId = r.getInt(PaymentResponse.refundIdKey);
        dialogs.refreshScreen();
        dialogs.showMessage("Weryfikacja statusu operacji...");
        boolean cancel = false;

        while (true) {
            try {
                if (dialogs.isCancelRequested() && !cancel) {
                    cancel = true;
                    try {
                        r = session.client.cancelRefund(refundId);
                        break;
                    } catch (PaymentException e) {

                    }
                }
                r = session.client.paymentStatus(paymentId, "");
                if (PaymentUtils.isRefundFinished(r, refundId)) break;
                StringUtils.sleep(2000);
            } catch (PaymentException e) {
                throw e;
            } catch (Exception e) {
                session.logger.log(Level.FINE, "OKNO \"Błąd przetwarzania:" + e.getLocalizedMessage() + "\"");
                PaymentUtils.askContinueAfterError(dialogs, e);
            }
        }

        dialogs.showWaitDialog();
        dialogs.showMessage("Wydruk...");
        PaymentUtils.printRefundReceipt(session.context, dialogs, r, refundId);

        if (r.getRefundStatus(refundId) != PaymentResponse.PaymentStatus.FULLY_COMPLETED) {
            throw new PaymentException("Zwrot odrzucony");
        }
    }

    /**
     * Entry point for each operation: logs the start, runs it, and on success marks the request
     * silent with empty terminal and merchant ids. On failure the request is not silent, its
     * terminal id holds the error message, and the message is shown to the operator.
     */
    @Override
    public void onEvent(TransactionContext request) {
        dialogs.hideMessage();
        dialogs.showMessage("Komunikacja...");
        // Clearing both fields keeps values from an earlier operation from reaching this request.
        cashback = null;
        loyaltyCode = null;
        try {
            if (request.getOperationType() == TransactionContext.OperationType.CPD_Sale)
                session.logger.log(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %sz\u0142", request.getDccAmount().format("0.00")));
            else if (request.getOperationType() == TransactionContext.OperationType.CPD_Refund)
                session.logger.log(Level.FINE, String.format("-> Rozpoczęcie transakcji zwrotu na kwotę %sz\u0142", request.getDccAmount().format("0.00")));
            else if (request.getOperationType() == TransactionContext.OperationType.CPD_Pairing)
                session.logger.log(Level.FINE, "-> Rozpoczęcie operacji pobrania tokenu autoryzacyjnego");
            else if (request.getOperationType() == TransactionContext.OperationType.CPD_DayReport)
                session.logger.log(Level.FINE, "-> Rozpoczęcie operacji pobrania raportu transakcji");
            else session.logger.log(Level.FINE, "-> Rozpoczęcie operacji");


            runRequest(request);

            if (request.getOperationType() == TransactionContext.OperationType.CPD_Sale || request.getOperationType() == TransactionContext.OperationType.CPD_Refund)
                session.logger.log(Level.FINE, String.format("<- Zakończono transakcję"));
            else
                session.logger.log(Level.FINE, String.format("<- Zakończono operację"));

            if (loyaltyCode != null) request.setOperatorId(loyaltyCode);
            request.setSilent(true);
            request.setRequireConfirm(true);
            request.setTerminalId("");
            request.setMerchantId("");

            // Only a non-null cashback, possibly adjusted by runSale, overwrites the request
            // amount; a cashback cleared to null leaves the amount as it was.
            if (cashback != null) request.setAmount(cashback);

            // Pairing ends by hiding the wait dialog; every other operation clears the screen
            // instead.
            if (request.getOperationType() == TransactionContext.OperationType.CPD_Pairing) {
                dialogs.showMessage("Pobieranie tokenu autoryzującego zakończone.");
                dialogs.hideWaitDialog();
            } else {
                dialogs.showMessage("Transakcja zaakceptowana.");
                dialogs.clearScreen();
            }
        } catch (Exception ex) {
            session.logger.log(Level.WARNING, "<- Operacja odrzucona: " + ex.getMessage());
            request.setSilent(false);
            request.setRequireConfirm(true);
            // A null message, which runRequest passes on when the wrapped exception had none,
            // leaves the terminal id as it was.
            if (ex.getMessage() != null) {
                request.setTerminalId(ex.getMessage());
            }
            request.setMerchantId("");

            dialogs.showWaitDialog();
            dialogs.showMessage(ex.getMessage());
            dialogs.hideWaitDialog();

        }
    }
}
