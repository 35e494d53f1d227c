/*
 * Runs one operation per onEvent call and reports its outcome through the context and the
 * callback. runTransaction queues a request chosen by operation type, then polls the device's
 * connection in a loop. It answers terminal prompts through the callback until a key exchange
 * completes, or until a result has arrived and a quiet period has passed. onEvent logs the start,
 * runs the transaction, then writes back either success flags and any cashback amount, or the
 * error message. cashbackAmount carries state from the transaction into that write-back.
 */
package app.melteto;

import java.util.logging.Level;

import decimal.Amounts;
import decimal.Decimal;

import fiscal.text.StringUtils;

import app.terminal3.TerminalException;
import app.terminal4.TerminalProtocol;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import app.tlv.EventHandler;
import app.tlv.TransactionContext;

import frob.data.OutcomePacket;
import frob.data.DeviceInfoPacket;
import frob.data.DeviceModuleInfoPacket;
import frob.data.DisplayInputPacket;
import frob.data.EventPacket;
import frob.data.ExtraOnlyPacket;
import frob.data.FrobDataI1;
import frob.data.FrobDataK1;
import frob.data.InputFieldPacket;
import frob.data.PaymentResponseData;
import frob.data.QuestionAnswerPacket;
import frob.data.SalePacket;
import frob.data.TerminalPacket;

/**
 * Runs a single operation on a MELTETO terminal. Failures are reported as {@link CardPaymentException};
 * all other exceptions are converted to {@link CardPaymentException}.
 */
class MeltetoTransactionHandler implements EventHandler
{

    /**
     * Both timeouts count from the most recent S2 result: 2.5 seconds normally, 20 seconds while
     * the receipt printer reports it has finished.
     */
    private final int  shortTimeoutMs;
    private final int   longTimeoutMs;
    /**
     * Null until askCashbackAmount runs; an S2 result may replace it with the terminal's reported
     * amount, and onEvent copies any non-null value into the context amount.
     */
    private       Decimal cashbackAmount;
    private final CardPaymentUi callback;
    private final MeltetoDevice   device;


    MeltetoTransactionHandler(CardPaymentUi callback, MeltetoDevice device)
    {
        this.shortTimeoutMs = 2500;
        this.longTimeoutMs = 20000;
        this.cashbackAmount = null;
        this.callback = callback;
        this.device = device;
    }


    /**
     * Sends the operation to the terminal and processes its replies until the operation ends.
     *
     * @param context operation to run
     * @throws CardPaymentException when the operation fails
     */
    private void runTransaction(TransactionContext context) throws CardPaymentException
    {
        // Starts as the device's current key; a B2 packet replaces it with a freshly generated
        // key, which is committed to the device only when B4 arrives.
        byte[] aesKey;
        PaymentResponseData pr = null;
        try
        {
            // lastReceivedTime is refreshed on each S2; startTime is set once the request is
            // queued and drives the start watchdog.
            long lastReceivedTime = -1, startTime = -1;
            aesKey = device.encryptionKey;
            // Queues are cleared before connecting so that packets left from an earlier session
            // are not read as replies to this one.
            device.terminal.clearQueues();
            device.terminal.startConnecting(false);
            device.terminal.setBusy(true);
            device.terminal.setQueueing(true);
            callback.showMessage("Zlecanie operacji...");
            String token;
            // Day report sends event 20, waits a fixed 15 seconds and returns without reading
            // replies; the finally block still disconnects.
            if (context.getOperationType() == TransactionContext.OperationType.CPD_DayReport)
            {
                EventPacket e = new EventPacket();
                e.setEvent("20");
                e.setMessage("Zamknięcie dnia na kasie");
                token = e.getToken();
                callback.showMessage("Wysyłanie zlecenia na terminal...");
                device.terminal.enqueue(e);
                callback.showMessage("Przetwarzanie...");
                StringUtils.sleep(15000);
                return;
            }
            // Pairing announces the connection's version code, vendor, type name and terminal id;
            // its token is the one the first reply is checked against.
            if (context.getOperationType() == TransactionContext.OperationType.CPD_Pairing)
            {
                DeviceInfoPacket d = new DeviceInfoPacket();
                d.setVersion(device.terminal.version.getCode());
                d.setManufacturer(device.terminal.vendor);
                d.setDeviceType(device.terminal.typeName);
                d.setDeviceId(device.terminal.terminalId);
                token = d.getToken();
                device.terminal.enqueue(d);
            }
            else
            {
                // Asked for sale, refund, last transaction and also an unsupported type, before
                // that type is rejected below.
                cashbackAmount = CardSlipPrinter.askCashbackAmount(callback, context, device.encryptionEnabled);
                SalePacket s = new SalePacket();
                if (context.getOperationType() == TransactionContext.OperationType.CPD_Sale)
                {
                    // Code "S" marks a sale; the attempt count is sent as the document id.
                    s.setOperationType("S");
                    s.setSaleDocumentId(Integer.toString(context.getAttempts()));
                }
                else
                {
                    if (context.getOperationType() == TransactionContext.OperationType.CPD_Refund)
                    {
                        // Code "Z" marks a refund, also numbered by the attempt count.
                        s.setOperationType("Z");
                        s.setSaleDocumentId(Integer.toString(context.getAttempts()));
                    }
                    else if (context.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction)
                    {
                        // Code "C" asks for the last transaction and sends an empty document id.
                        s.setOperationType("C");
                        s.setSaleDocumentId("");
                    }
                    else throw new CardPaymentException("Operacja nie jest wspierana.");
                }
                // The PIN-try count, as text, fills the ECR id field.
                s.setEcrId(Integer.toString(context.getPinTries()));
                // The gross amount comes from the DCC amount, converted by getTlvValue.
                s.setSaleAmountGross(TerminalProtocol.getTlvValue(context.getDccAmount()));
                s.setNetSaleAmount("");
                s.setVat("");
                s.setCurrencyCode("PLN");
                // A non-zero cashback is sent as is. Otherwise cashback is "0" and the maximum
                // comes from the tip. For example, with encryption enabled a tip of 10.00 sends
                // 10.00, and a tip of zero or less sends the zero amount. Without encryption, or
                // with no tip, the maximum is "0".
                if (cashbackAmount != null && !cashbackAmount.isZero())
                    s.setCashbackAmount(TerminalProtocol.getTlvValue(cashbackAmount));
                else
                {
                    s.setCashbackAmount("0");
                    s.setMaxCashbackAmount(device.encryptionEnabled && context.getTipAmount() != null
                            ? TerminalProtocol.getTlvValue(context.getTipAmount().isPositive()
                            ? context.getTipAmount()
                            : Amounts.ZERO)
                            : "0");
                }
                // The request's token is what checkTransactionEnd and the B2 check compare replies
                // against.
                token = s.getToken();
                // Waits 2 seconds before a refund or last-transaction request and 0.6 seconds
                // before a sale.
                if (context.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction
                        || context.getOperationType() == TransactionContext.OperationType.CPD_Refund)
                    StringUtils.sleep(2000);
                else StringUtils.sleep(600);
                device.terminal.enqueue(s);
            }
            // Busy is cleared only after the request is queued; reply handlers set it again while
            // they build their answers.
            device.terminal.setBusy(false);
            startTime = System.currentTimeMillis();
            callback.showMessage("Przetwarzanie...");
            // cancelSent keeps a single cancel packet per terminal state and is reset on each I1;
            // started records that at least one I1 arrived.
            boolean cancelSent = false, started = false;
            TerminalException ex = null;
            while (true)
            {
                // An EMPTY packet means nothing arrived; the checks after the switch still run for
                // it.
                TerminalPacket tp = device.terminal.pollReceived();
                switch (tp.getType())
                {
                    case EMPTY:
                        break;
                    case B4:
                        callback.showWaitDialog();
                        // The outcome is checked against the token of the B3 reply sent on B2, not
                        // against the original request.
                        TerminalProtocol.checkOperationFinish((OutcomePacket) tp, token);
                        // key exchange confirmed: keep and store the new key
                        device.encryptionKey = aesKey;
                        device.terminal.setParams(aesKey);
                        try
                        {
                            device.logger.log(Level.FINE, String.format("MELTETO_PARAMS["
                                    + TerminalProtocol.encryptString(StringUtils.toHex(aesKey)) + "]"));
                        }
                        catch (Exception ee)
                        {
                            device.logger.log(Level.FINE, String.format("MELTETO_PARAMS["
                                    + ee.getMessage() + "]"));
                        }
                        TerminalProtocol.saveAesKey(device.directory, aesKey);
                        return;
                    case S2:
                        callback.showWaitDialog();
                        lastReceivedTime = System.currentTimeMillis();
                        // A later S2 overwrites the stored result and restarts the quiet period.
                        pr = (PaymentResponseData) tp;
                        try
                        {
                            // An end-check failure is kept rather than thrown, so polling and
                            // cashback reconciliation continue. Once set, it is not cleared by a
                            // later S2 and is thrown after the loop.
                            TerminalProtocol.checkTransactionEnd(pr, token);
                        }
                        catch (TerminalException ex1)
                        {
                            ex = ex1;
                        }
                        // The reported cashback wins over the declared one. For example, a
                        // declared 50.00 against a reported 20.00 shows a status, and 20.00
                        // becomes the amount onEvent writes back.
                        if (pr.getCashbackAmount().length() > 0 && cashbackAmount != null)
                        {
                            Decimal reportedCashback = TerminalProtocol.parseTlv(pr.getCashbackAmount());
                            if (reportedCashback.compareWith(cashbackAmount) != 0)
                                callback.showStatus("Kwota CashBack inna niż zadeklarowana");
                            cashbackAmount = reportedCashback;
                        }
                        break;
                    case K1:
                        callback.showWaitDialog();
                        // Busy stays set while buildOkReply consults the callback, then clears
                        // after the reply is queued.
                        device.terminal.setBusy(true);
                        FrobDataK1 k1 = (FrobDataK1) tp;
                        TerminalPacket okReply = TerminalProtocol.buildOkReply(callback, k1);
                        device.terminal.enqueue(okReply);
                        device.terminal.setBusy(false);
                        callback.showWaitDialog();
                        break;
                    case B2:
                        callback.showWaitDialog();
                        DeviceModuleInfoPacket b2 = (DeviceModuleInfoPacket) tp;
                        // Checks the device-module info against the current token, then starts a
                        // key exchange: a new AES key is generated and sent in an auth reply.
                        TerminalProtocol.checkOperationEnd(b2, token);
                        aesKey = TerminalProtocol.generateAesKey();
                        TerminalPacket b3 = TerminalProtocol.buildAuthReply(b2, aesKey);
                        // From here on, replies are matched against the auth reply's token, which
                        // is the one the B4 check uses.
                        token = b3.getToken();
                        device.terminal.enqueue(b3);
                        callback.showWaitDialog();
                        break;
                    case I1:
                        callback.refreshScreen();
                        FrobDataI1 i1 = (FrobDataI1) tp;
                        // Terminal state text is normalized and shown; receiving it marks the
                        // payment as started and allows a new cancel.
                        callback.showMessage(TerminalProtocol.normalizeText(i1.getStateDescription()));
                        cancelSent = false;
                        started = true;
                        break;
                    case K3:
                        callback.showWaitDialog();
                        device.terminal.setBusy(true);
                        DisplayInputPacket k3 = (DisplayInputPacket) tp;
                        TerminalPacket displayReply = TerminalProtocol.handleDisplayOperation(callback, k3
                        );
                        device.terminal.enqueue(displayReply);
                        device.terminal.setBusy(false);
                        callback.showWaitDialog();
                        break;
                    case K4:
                        callback.showWaitDialog();
                        device.terminal.setBusy(true);
                        // Events stay suppressed while the callback shows the menu and are
                        // restored once the answer is queued; K7 below follows the same order.
                        device.terminal.setSuppressEvents(true);
                        QuestionAnswerPacket qap = (QuestionAnswerPacket) tp;
                        TerminalPacket menuResp = TerminalProtocol.showMenu(callback, device.terminal, qap);
                        device.terminal.enqueue(menuResp);
                        device.terminal.setBusy(false);
                        device.terminal.setSuppressEvents(false);
                        callback.showWaitDialog();
                        break;
                    case K7:
                        callback.showWaitDialog();
                        device.terminal.setBusy(true);
                        device.terminal.setSuppressEvents(true);
                        InputFieldPacket ifp = (InputFieldPacket) tp;
                        TerminalPacket inputPacket = TerminalProtocol.requestInput(callback, device.terminal, ifp);
                        device.terminal.enqueue(inputPacket);
                        device.terminal.setBusy(false);
                        device.terminal.setSuppressEvents(false);
                        callback.showWaitDialog();
                        break;
                    default:
                        callback.showWaitDialog();
                        // Unknown packet types are logged and otherwise ignored.
                        device.logger.log(Level.WARNING, "Nieobsługiwany: " + tp.getType());
                        break;
                }
                // A cancel request sends one ExtraOnlyPacket, and another only after the next I1
                // resets the flag.
                if (callback.isCancelRequested() && !cancelSent)
                {
                    ExtraOnlyPacket pEoS = new ExtraOnlyPacket();
                    device.terminal.enqueue(pEoS);
                    cancelSent = true;
                }
                if (!device.terminal.isConnected()) throw new CardPaymentException("Brak połączenia z terminalem");
                // Sales only: when the connection has key parameters and no I1 arrives within 30
                // seconds, the pairing hint is raised. Without parameters the limit is 60 seconds.
                // Pairing and refunds have no such watchdog.
                if (device.terminal.hasParams() && !started
                        && context.getOperationType() == TransactionContext.OperationType.CPD_Sale
                        && System.currentTimeMillis() - startTime >= 30000)
                {
                    throw  new CardPaymentException("Brak potwierdzenia rozpoczęcia płatności na terminalu, " +
                                                             "zweryfikuj parowanie urządzenia");
                }
                else if (!started
                        && context.getOperationType() == TransactionContext.OperationType.CPD_Sale
                        && System.currentTimeMillis() - startTime >= 60000)
                {
                    throw  new CardPaymentException("Brak potwierdzenia rozpoczęcia płatności na terminalu.");
                }
                // after the result arrives, wait the short timeout, or the long one while the receipt handler is finished
                if (pr != null && System.currentTimeMillis() - lastReceivedTime >= shortTimeoutMs
                        && (!device.terminalHandler.isFinished() || System.currentTimeMillis()
                        - lastReceivedTime >= longTimeoutMs))
                    break;
            }
            // Reached only through the break after an S2. For example, a result at time t exits at
            // t+2.5 s if the receipt printer is not finished, or at t+20 s if it is. A stored
            // end-check failure is thrown only now.
            if (ex != null) throw ex;
        }
        catch (CardPaymentException ex)
        {
            throw ex;
        }
        catch (Throwable t)
        {
            // Any other throwable is reduced to its message, which may be null.
            throw new CardPaymentException(t.getMessage());
        }
        finally
        {
            // Runs on every exit, including the day-report and B4 returns: queueing stops, queues
            // are cleared and the connection is dropped.
            device.terminal.setQueueing(false);
            callback.showWaitDialog();
            device.terminal.clearQueues();
            device.terminal.disconnect(true);
        }
    }

    /**
     * CardPaymentExceptions from the transaction are caught here and turned into context fields
     * and a message, so they never reach the caller.
     */
    @Override
    public void onEvent(TransactionContext context)
    {
        callback.hideMessage();
        callback.showMessage("Komunikacja z terminalem...");
        try
        {
            if (context.getOperationType() == TransactionContext.OperationType.CPD_Sale)
                device.logger.log(Level.FINE, String
                                          .format("-> Rozpoczęcie transakcji na kwotę %szł",
                                                  context.getDccAmount().format("0.00")));
            else if (context.getOperationType() == TransactionContext.OperationType.CPD_Refund)
                device.logger.log(Level.FINE, String
                                          .format("-> Rozpoczęcie transakcji zwrotu na kwotę %szł",
                                                  context.getDccAmount().format("0.00")));
            else if (context.getOperationType() == TransactionContext.OperationType.CPD_DayReport)
                device.logger.log(Level.FINE, "-> Rozpoczęcie operacji pobrania raportu zamknięcia dnia");
            else if (context.getOperationType() == TransactionContext.OperationType.CPD_Pairing)
                device.logger.log(Level.FINE, "-> Rozpoczęcie operacji parowania urządzenia");
            else if (context.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction)
                device.logger.log(Level.FINE, "-> Rozpoczęcie operacji pobrania ostatniej transakcji");
            else
                device.logger.log(Level.FINE, "-> Rozpoczęcie operacji");
            runTransaction(context);
            if (context.getOperationType() == TransactionContext.OperationType.CPD_DayReport
                    || context.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction
                    || context.getOperationType() == TransactionContext.OperationType.CPD_Pairing)
                device.logger.log(Level.FINE, String.format("<- Zakończono operację"));
            else device.logger.log(Level.FINE, String.format("<- Zakończono transakcję"));
            // On success the context is silent, asks for confirmation and has its terminal and
            // merchant ids blanked.
            context.setSilent(true);
            context.setRequireConfirm(true);
            context.setTerminalId("");
            context.setMerchantId("");
            if(cashbackAmount != null) context.setAmount(cashbackAmount);
            if (context.getOperationType() == TransactionContext.OperationType.CPD_DayReport
                    || context.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction)
            {
                callback.showMessage("Transakcja zakończona.");
                // A confirmed context clears the screen; otherwise only the wait dialog is hidden.
                if (context.isConfirmed()) callback.clearScreen();
                else callback.hideWaitDialog();
            }
            else if (context.getOperationType() == TransactionContext.OperationType.CPD_Pairing)
            {
                callback.showMessage("Parowanie zakończone.");
                callback.hideWaitDialog();
            }
            else
            {
                callback.showMessage("Transakcja zaakceptowana.");
                // Holds the acceptance message for 1.5 seconds before clearing the screen.
                StringUtils.sleep(1500);
                callback.clearScreen();
            }
        }
        catch (CardPaymentException e)
        {
            device.logger.log(Level.WARNING, "<- Operacja odrzucona: " + e.getMessage());
            // On failure the context is not silent, and the error text is placed in the
            // terminal-id field when non-null and shown to the user.
            context.setSilent(false);
            context.setRequireConfirm(true);
            if (e.getMessage() != null)
                context.setTerminalId(e.getMessage());
            context.setMerchantId("");
            callback.showMessage(e.getMessage());
            callback.hideWaitDialog();
        }
    }
}
