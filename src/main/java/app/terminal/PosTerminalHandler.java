/*
 * Runs one card-terminal operation for a point-of-sale dialog. onEvent logs which operation was
 * requested, calls process, and then writes the outcome back into the TransactionContext and the
 * dialog. process sends the opening packet for the operation type and then polls the driver's
 * client in a loop. It dispatches each received packet by type to UI prompts or protocol checks
 * and enqueues any replies, until a terminating packet, a timeout or an error ends the loop. The
 * client's queueing, busy and event-suppression flags and the driver's stored key bytes are shared
 * state that process changes, and its finally block turns queueing off, clears the queues and
 * disconnects on every exit. The cashBack field carries the cashback amount from process to
 * onEvent.
 */
package app.terminal;

import java.util.logging.Level;

import fiscal.text.StringUtils;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import app.tlv.EventHandler;
import app.tlv.TransactionContext;

import app.terminal4.TerminalProtocol;

import decimal.Amounts;
import decimal.Decimal;

import frob.data.DeviceInfoPacket;
import frob.data.DeviceModuleInfoPacket;
import frob.data.DisplayInputPacket;
import frob.data.EventPacket;
import frob.data.ExtraAttributePacket;
import frob.data.ExtraOnlyPacket;
import frob.data.FrobDataI1;
import frob.data.FrobDataK1;
import frob.data.FrobDataSB;
import frob.data.InputFieldPacket;
import frob.data.ItemListPacket;
import frob.data.MenuPacket;
import frob.data.OutcomePacket;
import frob.data.PaymentResponseData;
import frob.data.QuestionAnswerPacket;
import frob.data.ResultPacket;
import frob.data.SalePacket;
import frob.data.TerminalPacket;

/**
 * Implementacja wzorca EventHandler do przetworzenia operacji i odbierania wyniku transakcji z
 * terminala.
 */
class PosTerminalHandler implements EventHandler {

    /**
     * Dialog used for all status text, the wait dialog and the user prompts; it is also polled for
     * cancel requests on every pass of the receive loop.
     */
    private final CardPaymentUi view;
    /**
     * Driver supplying the client connection, logger, debug flag, config directory and the current
     * key bytes in pathBytes.
     */
    private final ElbeVikDriver context;
    /**
     * Assigned only in the sale branch and in the S2 case, so on other operations it keeps
     * whatever value an earlier call on this instance left; onEvent copies it into the transaction
     * amount whenever it is non-null.
     */
    private Decimal cashBack = null;

    PosTerminalHandler(CardPaymentUi dialog, ElbeVikDriver driver) {
        view = dialog;
        context = driver;
    }

    /**
     * Returns normally only when a terminating packet (SB, B4 or S2) arrives, after the day-report
     * pause, or when a menu session goes quiet; every failure leaves as a CardPaymentException.
     */
    private void process(TransactionContext t) throws CardPaymentException {
        // Key bytes waiting to be committed. They start as the driver's current key, so they are
        // replaced only when a B2 packet arrives before the B4 packet.
        byte[] fTempBytes;

        try {
            //aktualny komunikat wysyłany do terminala, do porównywania z odpowiedzią
            String sendData = "";

            //bieżący klucz do zapisu po zakończeniu transakcji
            fTempBytes = context.pathBytes;

            // Queues are cleared before connecting so packets left from an earlier session are not
            // read as replies to this one.
            context.client.clearQueues();
            context.client.startConnecting(false);

            // Queueing stays on for the whole session and is switched off in the finally block.
            context.client.setQueueing(true);

            // The day report sends its event, pauses 1.5 s and returns without entering the
            // receive loop, so no terminal reply is read or checked for it.
            if (t.getOperationType() == TransactionContext.OperationType.CPD_DayReport) {
                EventPacket out = new EventPacket();
                out.setEvent("20");
                out.setMessage("Zamknięcie dnia na kasie");
                sendData = out.getToken();
                view.showMessage("Wysyłanie zlecenia na terminal...");
                context.client.enqueue(out);
                view.showMessage("Przetwarzanie...");
                StringUtils.sleep(1500);
                return;
            } else if (t.getOperationType() == TransactionContext.OperationType.CPD_Pairing) {
                // Pairing announces the client's version, vendor, type and id. Its token is kept
                // in sendData so the A2 and B2 checks compare replies against this request.
                DeviceInfoPacket out = new DeviceInfoPacket();
                out.setVersion(context.client.version.getCode());
                out.setManufacturer(context.client.vendor);
                out.setDeviceType(context.client.typeName);
                out.setDeviceId(context.client.terminalId);
                sendData = out.getToken();
                context.client.enqueue(out);
            }
            else if (t.getOperationType() == TransactionContext.OperationType.CPD_Menu) {
                // The menu request is an ExtraAttributePacket with no fields set; its session ends
                // through the K2 timing rule at the bottom of the loop.
                ExtraAttributePacket out = new ExtraAttributePacket();
                context.client.enqueue(out);
                sendData = out.getToken();
            }
            else if (t.getOperationType() == TransactionContext.OperationType.CPD_Sale) {
                // The cashback prompt runs before the packet is built, and its result is kept in
                // the field for the S2 check and for onEvent.
                cashBack = CardSlipPrinter.askCashbackAmount(view, t, context.debug);
                SalePacket out = new SalePacket();
                out.setOperationType("S");
                // The transaction's attempt count is sent as the sale document id.
                out.setSaleDocumentId(Integer.toString(t.getAttempts()));
                out.setEcrId(context.client.terminalId);
                out.setSaleAmountGross(TerminalProtocol.getTlvValue(t.getDccAmount()));
                out.setNetSaleAmount(TerminalProtocol.getTlvValue((t.getSurcharge() != null) ? t.getSurcharge(): Amounts.ZERO));
                out.setVat(TerminalProtocol.getTlvValue((t.getCashBackAmount() != null) ? t.getCashBackAmount() : Amounts.ZERO));
                out.setCurrencyCode("PLN");
                // With no cashback, "0" is sent, and the maximum cashback comes from the tip only
                // in debug mode and only when the tip is positive. For example, debug on with a
                // tip of 5.00 sends getTlvValue(5.00), while a negative tip or debug off sends
                // "0". With a cashback amount, the maximum is left unset.
                if (cashBack == null || cashBack.isZero()) {
                    out.setCashbackAmount("0");
                    out.setMaxCashbackAmount((context.debug && t.getTipAmount() != null) ? TerminalProtocol.getTlvValue( t.getTipAmount().isPositive() ? t.getTipAmount() : Amounts.ZERO ): "0");
                } else
                    out.setCashbackAmount(TerminalProtocol.getTlvValue(cashBack));
                sendData = out.getToken();
                context.client.enqueue(out);
            }
            else if (t.getOperationType() == TransactionContext.OperationType.CPD_Refund || t.getOperationType() == TransactionContext.OperationType.CPD_Reversal)
                throw new CardPaymentException("Operacja nie jest wspierana bezpośrednim wywołaniem. Konieczne użycie wywołania menu aplikacji terminala.");
            else
                throw new CardPaymentException("Operacja nie jest wspierana.");

            // Start time for the sale timeouts checked at the end of each pass.
            long T0 = System.currentTimeMillis();
            // Set by the first I1 status packet, which marks that the terminal has started the
            // sale and disables both sale timeouts.
            boolean received_I1 = false;
            // Cleared by K2 and set by K1, so a menu session stays open while the terminal keeps
            // sending K1 after K2.
            boolean received_K1 = false;
            // Limits a cancel request to one ExtraOnly packet until the next I1 arrives.
            boolean fExtraSent = false;
            // Time of the last K2; zero means no K2 has arrived yet, which keeps the menu timeout
            // inactive.
            long t_open_menu = 0;
            view.showMessage("Przetwarzanie...");
            //Obsługa komunikatów wejściowych
            do {
                // An EMPTY packet changes nothing, but the cancel, connection and timeout checks
                // below still run on that pass.
                TerminalPacket event = context.client.pollReceived();
                switch (event.getType()) {
                    case EMPTY:
                        break;
                    // Each status update resets fExtraSent, so a cancel request that is still
                    // pending can send another ExtraOnly after it.
                    case I1:
                        view.showWaitDialog();
                        FrobDataI1 objI1 = (FrobDataI1) event;
                        view.showMessage(objI1.getStateDescription());
                        //wyzerowanie flagi wysłania extra only
                        fExtraSent = false;
                        received_I1 = true;
                        break;
                    // The busy flag is held while the confirmation reply is built from the dialog
                    // and enqueued.
                    case K1:
                        view.showWaitDialog();
                        context.client.setBusy(true);
                        FrobDataK1 objK1 = (FrobDataK1) event;
                        TerminalPacket packet = TerminalProtocol.buildOkReply(view, objK1);
                        context.client.enqueue(packet);
                        context.client.setBusy(false);
                        view.showWaitDialog();
                        received_K1 = true;
                        break;
                    // Starts the 1 s menu-end window, which a following K1 cancels by setting
                    // received_K1 again.
                    case K2:
                        t_open_menu = System.currentTimeMillis();
                        //wyzerowanie flagi K1
                        received_K1 = false;
                        break;
                    case K3:
                        view.showWaitDialog();
                        context.client.setBusy(true);
                        DisplayInputPacket okDisplayPacket = (DisplayInputPacket) event;
                        TerminalPacket reply = TerminalProtocol.handleDisplayOperation(view, okDisplayPacket);
                        context.client.enqueue(reply);
                        context.client.setBusy(false);
                        view.showWaitDialog();
                        break;
                    // Busy and event suppression are held while the modal menu is shown and its
                    // answer enqueued, then released; K5, K6 and K7 follow the same pattern.
                    case K4:
                        view.showWaitDialog();
                        context.client.setBusy(true);
                        context.client.setSuppressEvents(true);
                        QuestionAnswerPacket askPacket = (QuestionAnswerPacket) event;
                        reply = TerminalProtocol.showMenu(view, context.client, askPacket);
                        context.client.enqueue(reply);
                        context.client.setBusy(false);
                        context.client.setSuppressEvents(false);
                        view.showWaitDialog();
                        break;
                    case K5:
                        view.showWaitDialog();
                        context.client.setBusy(true);
                        context.client.setSuppressEvents(true);
                        MenuPacket listSingleMenu = (MenuPacket) event;
                        reply = TerminalProtocol.showMenuCancel(view, context.client, listSingleMenu);
                        context.client.enqueue(reply);
                        context.client.setBusy(false);
                        context.client.setSuppressEvents(false);
                        view.showWaitDialog();
                        break;
                    case K6:
                        view.showWaitDialog();
                        context.client.setBusy(true);
                        context.client.setSuppressEvents(true);
                        ItemListPacket listMultiMenu = (ItemListPacket) event;
                        reply = TerminalProtocol.showListMenu(view, context.client, listMultiMenu);
                        context.client.enqueue(reply);
                        context.client.setBusy(false);
                        context.client.setSuppressEvents(false);
                        view.showWaitDialog();
                        break;
                    case K7:
                        view.showWaitDialog();
                        context.client.setBusy(true);
                        context.client.setSuppressEvents(true);
                        InputFieldPacket textPacket = (InputFieldPacket) event;
                        reply = TerminalProtocol.requestInput(view, context.client, textPacket);
                        context.client.enqueue(reply);
                        context.client.setBusy(false);
                        context.client.setSuppressEvents(false);
                        view.showWaitDialog();
                        break;
                    // The finish packet is checked against the last request and ends the session.
                    case SB:
                        view.showWaitDialog();
                        FrobDataSB objSB = (FrobDataSB) event;
                        TerminalProtocol.checkTransactionFinish(objSB, sendData);
                        return;
                    // The start acknowledgement is only checked; the loop keeps waiting for the
                    // outcome.
                    case A2:
                        view.showWaitDialog();
                        ResultPacket objA2 = (ResultPacket) event;
                        TerminalProtocol.checkStartAck(objA2, sendData);
                        break;
                    // A new AES key is generated and sent in the auth reply. sendData is updated
                    // so the B4 check compares against this reply, and the key stays in fTempBytes
                    // until B4 arrives.
                    case B2:
                        view.showWaitDialog();
                        DeviceModuleInfoPacket objB2 = (DeviceModuleInfoPacket) event;
                        TerminalProtocol.checkOperationEnd(objB2, sendData);
                        byte[] out = TerminalProtocol.generateAesKey();
                        TerminalPacket pack = TerminalProtocol.buildAuthReply(objB2, out);
                        sendData = pack.getToken();
                        context.client.enqueue(pack);
                        view.showWaitDialog();
                        fTempBytes = out;
                        break;
                    // The key is committed to the driver field, the client and the key file only
                    // after checkOperationFinish returns.
                    case B4:
                        view.showWaitDialog();
                        OutcomePacket objB4 = (OutcomePacket) event;
                        TerminalProtocol.checkOperationFinish(objB4, sendData);
                        context.pathBytes = fTempBytes;
                        context.client.setParams(fTempBytes);
                        try {
                            // If encrypting the key for the log throws, the exception message is
                            // logged instead and the commit carries on.
                            context.log.log(Level.FINE, String.format("FROB_PARAMS[" + TerminalProtocol.encryptString(StringUtils.bytesToString(fTempBytes)) + "]"));
                        } catch (Exception e) {
                            context.log.log(Level.FINE, String.format("FROB_PARAMS[" + e.getMessage() + "]"));
                        }
                        TerminalProtocol.saveAesKey(context.directory, fTempBytes);
                        return;
                    // The terminal's cashback replaces the declared one only when both are
                    // present. For example, declaring 50.00 and receiving 20.00 shows the mismatch
                    // status and leaves cashBack at 20.00, which onEvent then writes into the
                    // transaction amount.
                    case S2:
                        view.showWaitDialog();
                        PaymentResponseData objS2 = (PaymentResponseData) event;
                        TerminalProtocol.checkTransactionEnd(objS2, sendData);
                        if (objS2.getCashbackAmount().length() > 0 && cashBack != null) {
                            Decimal cash = TerminalProtocol.parseTlv(objS2.getCashbackAmount());
                            if (cash.compareTo2(cashBack) != 0)
                                view.showStatus("Kwota CashBack inna niż zadeklarowana");
                            cashBack = cash;
                        }
                        return;
                    // Unknown packet types are logged and skipped, and the loop continues.
                    default:
                        view.showWaitDialog();
                        context.log.log(Level.WARNING, "    Nieobsługiwany: " + event.getType());
                }
                //żądanie anulowania - jednorazowe wysłanie extra only
                if (view.isCancelRequested() && !fExtraSent) {
                    //wysłanie extra only
                    ExtraOnlyPacket out = new ExtraOnlyPacket();
                    // Cancellation asks the terminal to stop with an ExtraOnly packet instead of
                    // breaking the loop; the loop still waits for a terminating packet.
                    context.client.enqueue(out);
                    fExtraSent = true;
                }
                // A lost connection ends the session on any pass, including passes that only
                // received EMPTY.
                if (!context.client.isConnected())
                    throw new CardPaymentException("Brak połączenia z terminalem");
                // For a sale on an already paired client, a missing I1 fails after 30 s. For
                // example, a paired client with no I1 fails at 30 s with this message, while an
                // unpaired one keeps waiting.
                if (context.client.hasParams() && !received_I1 && t.getOperationType() == TransactionContext.OperationType.CPD_Sale && (System.currentTimeMillis() - T0) >= 30000)
                    throw new CardPaymentException("Brak potwierdzenia rozpoczęcia płatności na terminalu, zweryfikuj urządzenie i powtórz operację lub sprawdź parowanie");
                // This limit is reached only when the client has no params, because a paired
                // client already fails at 30 s.
                if (!received_I1 && t.getOperationType() == TransactionContext.OperationType.CPD_Sale && (System.currentTimeMillis() - T0) >= 60000)
                    throw new CardPaymentException("Brak potwierdzenia rozpoczęcia płatności na terminalu.");
                //dla menu zakończenie po 1 s od K2 bez kolejnego K1
                if (t.getOperationType() == TransactionContext.OperationType.CPD_Menu && !received_K1 && t_open_menu > 0 && (System.currentTimeMillis() - t_open_menu) >= 1000)
                    return;
            } while (true);

        //obsługa błędów
        } catch (CardPaymentException ex) {
            // Payment exceptions pass through unchanged; any other throwable is wrapped and keeps
            // only its message, which may be null.
            throw ex;
        } catch (Throwable ex) {
            throw new CardPaymentException(ex.getMessage());
        } finally {
            // Reached on success, on timeout and on any error, so the client is always left
            // unqueued, cleared and disconnected.
            context.client.setQueueing(false);
            view.showWaitDialog();
            context.client.clearQueues();
            //gotowość do pracy
            context.client.disconnect(true);
        }
    }

    @Override
    public void onEvent(TransactionContext t) {
        // Any earlier message is hidden before the new session's status is shown.
        view.hideMessage();
        view.showMessage("Komunikacja z terminalem...");
        try {
            // Sales and refunds log their DCC amount formatted to two decimals; other types log a
            // fixed line.
            if (t.getOperationType() == TransactionContext.OperationType.CPD_Sale)
                context.log.log(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %szł", t.getDccAmount().format("0.00")));
            else if (t.getOperationType() == TransactionContext.OperationType.CPD_Refund)
                context.log.log(Level.FINE, String.format("-> Rozpoczęcie transakcji zwrotu na kwotę %szł", t.getDccAmount().format("0.00")));
            else if (t.getOperationType() == TransactionContext.OperationType.CPD_DayReport)
                context.log.log(Level.FINE, "-> Rozpoczęcie operacji pobrania raportu zamknięcia dnia");
            else if (t.getOperationType() == TransactionContext.OperationType.CPD_Pairing)
                context.log.log(Level.FINE, "-> Rozpoczęcie operacji parowania urządzenia");
            else if (t.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction)
                context.log.log(Level.FINE, "-> Rozpoczęcie operacji pobrania ostatniej transakcji");
            else if (t.getOperationType() == TransactionContext.OperationType.CPD_Menu)
                context.log.log(Level.FINE, "-> Rozpoczęcie operacji wywołania menu terminala");
            else
                context.log.log(Level.FINE, "-> Rozpoczęcie operacji");
            // Any failure inside process jumps straight to the rejection handling below, skipping
            // all the success updates.
            process(t);
            if (t.getOperationType() == TransactionContext.OperationType.CPD_DayReport
                    || t.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction
                    || t.getOperationType() == TransactionContext.OperationType.CPD_Pairing
                    || t.getOperationType() == TransactionContext.OperationType.CPD_Menu)
                context.log.log(Level.FINE, String.format("<- Zakończono operację"));
            else
                context.log.log(Level.FINE, String.format("<- Zakończono transakcję"));
            // On success the result is marked silent, confirmation is required, and the terminal
            // and merchant ids are cleared.
            t.setSilent(true);
            t.setRequireConfirm(true);
            t.setTerminalId("");
            t.setMerchantId("");
            // A cashback amount from this or an earlier call replaces the transaction amount.
            if (cashBack != null)
                t.setAmount(cashBack);
            if (t.getOperationType() == TransactionContext.OperationType.CPD_DayReport
                    || t.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction) {
                view.showMessage("Transakcja zakończona.");
                // For reports, a confirmed context clears the screen; otherwise only the wait
                // dialog is hidden and the message stays visible.
                if (t.isConfirmed())
                    view.clearScreen();
                else
                    view.hideWaitDialog();
            }
            else if (t.getOperationType() == TransactionContext.OperationType.CPD_Pairing) {
                view.showMessage("Parowanie zakończone.");
                view.hideWaitDialog();
            }
            else if (t.getOperationType() == TransactionContext.OperationType.CPD_Menu) {
                view.showMessage("Operacja zakończona.");
                view.hideWaitDialog();
            }
            else {
                view.showMessage("Transakcja zaakceptowana.");
                view.clearScreen();
            }

        } catch (CardPaymentException ex) {
            // On rejection the context is marked not silent, and the exception text is stored in
            // the terminal id field and shown in the dialog.
            context.log.log(Level.WARNING, "<- Operacja odrzucona: " + ex.getMessage());
            t.setSilent(false);
            t.setRequireConfirm(true);
            if (ex.getMessage() != null) {
                t.setTerminalId(ex.getMessage());
            }
            t.setMerchantId("");
            view.showMessage(ex.getMessage());
            view.hideWaitDialog();
        }
    }

}
