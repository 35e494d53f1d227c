/*
 * Runs one card-terminal operation for each event. onEvent logs the start, calls runTransaction,
 * then writes the outcome into the TransactionContext and the CardPaymentUi. runTransaction clears
 * and connects the FrobDevice connection and enqueues one request packet chosen by operation type.
 * It then polls received packets, answering terminal prompts through TerminalProtocol, until a
 * finishing packet, a thrown exception, a timeout or a menu close ends it. The cashback field
 * carries the amount asked before a sale into onEvent, where it can replace the transaction
 * amount. Key parameters exchanged during the B2/B4 steps reach the device, its connection and
 * disk only after the loop breaks on B4.
 */
package app.terminal4;

import java.util.logging.Level;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import app.tlv.EventHandler;
import app.tlv.TransactionContext;
import app.tlv.TransactionContext.OperationType;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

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

//============================================================//
class TerminalSessionHandler implements EventHandler {
    /**
     * UI used for status text, the wait dialog, the cancel check and every prompt the terminal
     * drives through TerminalProtocol.
     */
    private final CardPaymentUi view;
    /**
     * Device whose connection, logger, key params, enabled flag and key directory are all read
     * here; its params field is overwritten after a B4 packet is accepted.
     */
    private final FrobDevice context;
    //------------------------------------------------------------
    private Decimal cashback = null;
    //------------------------------------------------------------

    TerminalSessionHandler(CardPaymentUi view, FrobDevice context) {
        super();
        this.view = view;
        this.context = context;
    }

    /**
     * Sends the request for the transaction's operation type and then drives the receive loop
     * until the operation ends. Any non-CardPaymentException failure is wrapped in one, and the
     * finally block disconnects on every exit path.
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    private void runTransaction(TransactionContext transaction)
            throws CardPaymentException {
        // Set by an I1 state packet; the Sale and LastTransaction timeouts below fire only while
        // it is still false.
        boolean startAck = false;
        // Set by an A2 packet; the CPD_Menu timeout fires only while it is still false.
        boolean menuAck = false;
        // Set true by K1 and false by K2; together with aborting it decides when a menu session
        // ends.
        boolean dialogOpen = false;
        // Limits a cancel request to one abort packet; I1 clears it, so a later cancel can send
        // another abort.
        boolean abortSent = false;

        byte[] keyParams;

        // Starts as the device's current params. B2 replaces it with a fresh key, and B4 commits
        // it, so a run that never reaches B4 leaves context.params unchanged.
        keyParams = context.params;

        try {
            // Drops anything still queued from an earlier run before connecting, so polling only
            // sees packets from this run.
            context.connection.clearQueues();
            context.connection.startConnecting(false);

            // Turned off again in the finally block.
            context.connection.setQueueing(true);

            // Token of the last packet sent; every TerminalProtocol check compares replies against
            // it. B2 switches it to the auth reply's token, so B4 is checked against that reply.
            String requestTransactionId = "0";
            // Default maximum cashback text used when the tip path does not apply.
            String cashbackAmount = "0";

            //------------------------------------------------------------
            // Przesłanie zlecenia
            //------------------------------------------------------------
            if (transaction.getOperationType() == OperationType.CPD_DayReport) {
                EventPacket request = new EventPacket();
                request.setEvent("20");
                request.setMessage("Zamknięcie dnia na kasie");
                requestTransactionId = request.getToken();

                view.showMessage("Wysyłanie zlecenia na terminal...");
                // Returning here still runs the finally block, which disconnects right after the
                // request is queued.
                context.connection.enqueue(request );
                // Raport dnia nie czeka na odpowiedzi terminala
                return;
            } else if (transaction.getOperationType() == OperationType.CPD_Pairing) {
                // Pairing announces the connection's version code, vendor, type name and terminal
                // id; the replies are handled in the loop, where B2 and B4 carry the key exchange.
                DeviceInfoPacket response = new DeviceInfoPacket();
                response.setVersion(context.connection.version.getCode());
                response.setManufacturer(context.connection.vendor);
                response.setDeviceType(context.connection.typeName);
                response.setDeviceId(context.connection.terminalId);
                requestTransactionId = response.getToken();
                context.connection.enqueue(response);
            } else if (transaction.getOperationType() == OperationType.CPD_Menu) {
                ExtraAttributePacket response = new ExtraAttributePacket();
                context.connection.enqueue(response);
                requestTransactionId = response.getToken();
            } else if (transaction.getOperationType() == OperationType.CPD_Sale
                    || transaction.getOperationType() == OperationType.CPD_LastTransaction) {

                // May return null or zero; either one selects the no-cashback branch below.
                cashback = CardSlipPrinter.askCashbackAmount(view, transaction, context.enabled);

                SalePacket request = new SalePacket();
                // A sale uses the attempt count as its document id, so a third attempt sends "3";
                // LastTransaction sends an empty id.
                if (transaction.getOperationType() == OperationType.CPD_Sale) {
                    final String saleDocId = Integer.toString(transaction.getAttempts());
                    request.setOperationType("S");
                    request.setSaleDocumentId(saleDocId);
                } else if (transaction.getOperationType() == OperationType.CPD_LastTransaction) {
                    request.setOperationType("C");
                    request.setSaleDocumentId("");
                }
                request.setEcrId(context.connection.terminalId);
                request.setSaleAmountGross(TerminalProtocol.getTlvValue(transaction.getDccAmount()));
                request.setNetSaleAmount(TerminalProtocol.getTlvValue((transaction.getSurcharge() != null)
                        ? transaction.getSurcharge() : Amounts.ZERO));
                request.setVat(TerminalProtocol.getTlvValue((transaction.getCashBackAmount() != null)
                        ? transaction.getCashBackAmount() : Amounts.ZERO));
                request.setCurrencyCode("PLN");
                // With an asked cashback such as 50.00, only the cashback amount is sent.
                // Otherwise cashback is "0" and the maximum is the tip when the device is enabled
                // and a tip exists: a tip of 5.00 is sent as 5.00, while a tip of -2.00 or zero is
                // sent as Amounts.ZERO converted to TLV text.
                if (cashback != null && !cashback.isZero()) {
                    request.setCashbackAmount(TerminalProtocol.getTlvValue(cashback));
                } else {
                    request.setCashbackAmount("0");

                    String tip = cashbackAmount;
                    if (context.enabled && transaction.getTipAmount() != null) {
                        tip = TerminalProtocol.getTlvValue(transaction.getTipAmount().isPositive()
                                ? transaction.getTipAmount() : Amounts.ZERO);
                    }
                    request.setMaxCashbackAmount(tip);
                }

                requestTransactionId = request.getToken();
                context.connection.enqueue(request);
            } else if (transaction.getOperationType() == OperationType.CPD_Refund
                    || transaction.getOperationType() == OperationType.CPD_Reversal) {
                // Refund and Reversal are rejected before anything is sent; the finally block
                // still disconnects.
                throw new CardPaymentException("Operacja nie jest wspierana bezpośrednim wywołaniem. Konieczne użycie wywołania menu aplikacji terminala.");
            } else {
                throw new CardPaymentException("Operacja nie jest wspierana.");
            }

            //------------------------------------------------------------
            // Oczekiwanie na odpowiedzi
            //------------------------------------------------------------
            long start = System.currentTimeMillis();
            // Time the last K2 arrived; 0 means none has arrived yet.
            long aborting = 0;

            view.showMessage("Przetwarzanie...");
            receiveLoop:
            for (;;) {
                final TerminalPacket packet;
                // The EMPTY case below does nothing, so the cancel, connection and timeout checks
                // still run on iterations that bring no packet.
                packet = context.connection.pollReceived();

                switch (packet.getType()) {
                // Shows the terminal's state text and marks the start as acknowledged, which
                // disables the start timeouts.
                case I1:
                    view.showWaitDialog();
                    final String stateDescription = ((FrobDataI1) packet).getStateDescription();
                    view.showMessage(stateDescription);
                    abortSent = false;
                    startAck = true;
                    break;

                // Checks the terminal's acknowledgement against the request token and records it
                // for the CPD_Menu timeout.
                case A2:
                    view.showWaitDialog();
                    ResultPacket greePacket = (ResultPacket) packet;
                    TerminalProtocol.checkStartAck(greePacket, requestTransactionId);
                    menuAck = true;
                    break;

                // Validates the finishing packet against the request token and ends the run; a
                // failed check throws out of the loop.
                case SB:
                    view.showWaitDialog();
                    FrobDataSB packetSB = (FrobDataSB)packet;
                    TerminalProtocol.checkTransactionFinish(packetSB, requestTransactionId);
                    return;

                // Validates the payment result. If the terminal reports a cashback and one was
                // asked, the terminal's value wins: asking 50.00 and receiving 20.00 shows a
                // status message and leaves cashback at 20.00, which onEvent then puts into the
                // transaction amount.
                case S2:
                    view.showWaitDialog();
                    final PaymentResponseData paymentData = (PaymentResponseData) packet;
                    TerminalProtocol.checkTransactionEnd(paymentData, requestTransactionId);
                    if (paymentData.getCashbackAmount().length() > 0 && cashback != null) {
                        final Decimal terminalCashback;
                        terminalCashback = TerminalProtocol.parseTlv(paymentData.getCashbackAmount());
                        if (terminalCashback.compareTo(cashback) != 0) {
                            view.showStatus("Kwota CashBack inna niż zadeklarowana");
                        }
                        cashback = terminalCashback;
                    }
                    return;

                // The connection is marked busy while the reply is built and queued, and the open
                // dialog is recorded for the menu-close rule.
                case K1:
                    view.showWaitDialog();
                    context.connection.setBusy(true);
                    FrobDataK1 packetk1 = (FrobDataK1) packet;
                    TerminalPacket responsePaket1 = TerminalProtocol.buildOkReply(view, packetk1);

                    context.connection.enqueue(responsePaket1);
                    context.connection.setBusy(false);

                    view.showWaitDialog();
                    dialogOpen = true;
                    break;

                // Starts the close timer; a CPD_Menu run returns 2500 ms later unless a K1 reopens
                // a dialog first.
                case K2:
                    aborting = System.currentTimeMillis();
                    dialogOpen = false;
                    break;

                // Display request answered through TerminalProtocol with busy set around building
                // and queueing the reply.
                case K3:
                    view.showWaitDialog();
                    context.connection.setBusy(true);
                    // Wyślij potwierdzenie
                    DisplayInputPacket k3 = (DisplayInputPacket) packet;
                    TerminalPacket responseK3 = TerminalProtocol.handleDisplayOperation(view, k3);
                    context.connection.enqueue(responseK3);
                    context.connection.setBusy(false);
                    view.showWaitDialog();
                    break;

                // K4 to K7 share one pattern: busy and event suppression are switched on while
                // TerminalProtocol builds the reply with the user, and switched off once the reply
                // is queued.
                case K4:
                    view.showWaitDialog();
                    context.connection.setBusy(true);
                    context.connection.setSuppressEvents(true);
                    QuestionAnswerPacket packetK4 = (QuestionAnswerPacket) packet;
                    TerminalPacket responseK4 = TerminalProtocol.showMenu(view, context.connection, packetK4);
                    context.connection.enqueue(responseK4);
                    context.connection.setBusy(false);
                    context.connection.setSuppressEvents(false);
                    view.showWaitDialog();
                    break;
    
                case K5:
                    view.showWaitDialog();
                    context.connection.setBusy(true);
                    context.connection.setSuppressEvents(true);
                    MenuPacket packetK5 = (MenuPacket) packet;
                    TerminalPacket responseK5 = TerminalProtocol.showMenuCancel(view, context.connection, packetK5);
                    context.connection.enqueue(responseK5);
                    context.connection.setBusy(false);
                    context.connection.setSuppressEvents(false);
                    view.showWaitDialog();
                    break;
    
                case K6:
                    view.showWaitDialog();
                    context.connection.setBusy(true);
                    context.connection.setSuppressEvents(true);
                    ItemListPacket packetK6 = (ItemListPacket) packet;
                    TerminalPacket responseK6 = TerminalProtocol.showListMenu(view, context.connection, packetK6);
                    context.connection.enqueue(responseK6);
                    context.connection.setBusy(false);
                    context.connection.setSuppressEvents(false);
                    view.showWaitDialog();
                    break;
    
                case K7:
                    view.showWaitDialog();
                    context.connection.setBusy(true);
                    context.connection.setSuppressEvents(true);
                    InputFieldPacket packetK7 = (InputFieldPacket) packet;
                    TerminalPacket responseK7 = TerminalProtocol.requestInput(view, context.connection, packetK7);
                    context.connection.enqueue(responseK7);
                    context.connection.setBusy(false);
                    context.connection.setSuppressEvents(false);
                    view.showWaitDialog();
                    break;

                // Validates the module info against the current token, then answers with a newly
                // generated key. The key stays only in keyParams until B4 confirms it.
                case B2:
                    view.showWaitDialog();
                    DeviceModuleInfoPacket b2 = (DeviceModuleInfoPacket) packet;
                    TerminalProtocol.checkOperationEnd(b2, requestTransactionId);

                    byte[] params = TerminalProtocol.generateAesKey();
                    TerminalPacket responseB2 = TerminalProtocol.buildAuthReply(b2, params);
                    requestTransactionId = responseB2.getToken();
                    context.connection.enqueue(responseB2);
                    keyParams = params;

                    view.showWaitDialog();
                    break;
    
                // Accepts the final confirmation of the auth reply and commits the new key to the
                // device and its connection. This is the only path that reaches the logging and
                // saving after the loop.
                case B4:
                    view.showWaitDialog();
                    OutcomePacket packetB4 = (OutcomePacket) packet;
                    TerminalProtocol.checkOperationFinish(packetB4, requestTransactionId);
                    context.params = keyParams;
                    context.connection.setParams(keyParams);
                    break receiveLoop;

                case EMPTY:
                    break;

                // Unknown packet types are logged and ignored, and the loop keeps waiting.
                default:
                    view.showWaitDialog();
                    context.log.log(Level.WARNING, "    Nieobsługiwany: " + packet.getType());
                    break;
                }

                // A cancel only queues an abort packet; the loop keeps running until the terminal
                // ends the operation or a check below fails.
                if (view.isCancelRequested() && !abortSent) {
                    ExtraOnlyPacket abort = new ExtraOnlyPacket();
                    context.connection.enqueue(abort);
                    abortSent = true;
                }

                // A lost connection ends the run with an error after dropping queued packets.
                if (!context.connection.isConnected()) {
                    context.connection.clearQueues();
                    throw new CardPaymentException("Brak połączenia z terminalem");
                }

                // With stored params, a sale without I1 fails after 30 s with a pairing hint;
                // without params the next check allows 60 s. For example, hasParams true and no I1
                // at 30000 ms throws here.
                if (context.connection.hasParams()
                        && !startAck && transaction.getOperationType() == OperationType.CPD_Sale
                        && System.currentTimeMillis() - start >= 30000) {
                    throw new CardPaymentException(
                            "Brak potwierdzenia rozpoczęcia płatności na terminalu, " +
                                    "zweryfikuj parowanie urządzenia");
                }

                if (!startAck && transaction.getOperationType() == OperationType.CPD_Sale
                        && System.currentTimeMillis() - start >= 60000) {
                    throw new CardPaymentException(
                            "Brak potwierdzenia rozpoczęcia płatności na terminalu.");
                }

                // LastTransaction gets 10 s to see I1, and a terminal that does not support the
                // operation is reported this way.
                if (!startAck && transaction.getOperationType() == OperationType.CPD_LastTransaction
                        && System.currentTimeMillis() - start >= 10000) {
                    throw new CardPaymentException(
                            "Brak potwierdzenia rozpoczęcia operacji na terminalu, " +
                                    "możliwy brak wsparcia dla operacji na terminalu.");
                }

                // The menu request gets 10 s for its A2 acknowledgement.
                if (!menuAck && transaction.getOperationType() == OperationType.CPD_Menu
                        && System.currentTimeMillis() - start >= 10000) {
                    throw new CardPaymentException(
                            "Brak potwierdzenia odebrania żądania uruchomienia aplikacji terminala, " +
                                    "możliwy brak wsparcia dla operacji na terminalu.");
                }

                // A menu session ends normally 2500 ms after the last K2 if no dialog is open.
                // aborting is never reset, so a later K2 restarts the timer.
                if (transaction.getOperationType() == OperationType.CPD_Menu
                        && !dialogOpen && aborting > 0 && System.currentTimeMillis() - aborting >= 2500) {
                    return;
                }
            }
            // Logs the key only through encryptString; if that throws, its message is logged
            // instead and saving still goes ahead.
            try {
                context.log.log(Level.FINE,
                        String.format("FROB_PARAMS[" + TerminalProtocol.encryptString(StringUtils.fromBytes(keyParams)) + "]"));
            } catch (Exception e) {
                context.log.log(Level.FINE,
                        String.format("FROB_PARAMS[" + e.getMessage() + "]"));
            }
            // Persisted only after a B4, since every other exit from the loop returns or throws.
            TerminalProtocol.saveAesKey(context.directory, keyParams);
        } catch (CardPaymentException e) {
            throw e;
        } catch (Throwable e) {
            // Any other failure becomes a CardPaymentException carrying only its message, which
            // may be null.
            throw new CardPaymentException(e.getMessage());
        } finally {
            // Runs on every exit, including the early DayReport return and the SB, S2 and menu
            // returns.
            context.connection.setQueueing(false);
            view.showWaitDialog();
            context.connection.disconnect(true);
        }
    }

    @Override
    public void onEvent(TransactionContext transaction) {
        // Entry point for each terminal event. It logs the start, runs the transaction, then marks
        // the context silent or not and writes the result or error into it.
        view.hideMessage();
        view.showMessage("Komunikacja z terminalem...");

        try {
            if (transaction.getOperationType() == OperationType.CPD_Sale) {
                context.log.log(Level.FINE,
                        String.format("-> Rozpoczęcie transakcji na kwotę %sz\u0142",
                                transaction.getDccAmount().format("0.00")));
            } else if (transaction.getOperationType() == OperationType.CPD_Refund) {
                context.log.log(Level.FINE,
                        String.format("-> Rozpoczęcie transakcji zwrotu na kwotę %sz\u0142",
                                transaction.getDccAmount().format("0.00")));
            } else if (transaction.getOperationType() == OperationType.CPD_DayReport) {
                context.log.log(Level.FINE, "-> Rozpoczęcie operacji pobrania raportu zamknięcia dnia");
            } else if (transaction.getOperationType() == OperationType.CPD_Pairing) {
                context.log.log(Level.FINE, "-> Rozpoczęcie operacji parowania urządzenia");
            } else if (transaction.getOperationType() == OperationType.CPD_LastTransaction) {
                context.log.log(Level.FINE, "-> Rozpoczęcie operacji pobrania ostatniej transakcji");
            } else if (transaction.getOperationType() == OperationType.CPD_Menu) {
                context.log.log(Level.FINE, "-> Rozpoczęcie operacji wywołania menu terminala");
            } else {
                context.log.log(Level.FINE, "-> Rozpoczęcie operacji");
            }

            // Throws CardPaymentException for rejected, timed-out or unsupported operations; that
            // is handled by the catch below.
            runTransaction(transaction);

            if (transaction.getOperationType() == OperationType.CPD_DayReport ||
                    transaction.getOperationType() == OperationType.CPD_LastTransaction ||
                    transaction.getOperationType() == OperationType.CPD_Pairing ||
                    transaction.getOperationType() == OperationType.CPD_Menu) {
                context.log.log(Level.FINE,
                        String.format("<- Zakończono operację"));
            } else {
                context.log.log(Level.FINE,
                        String.format("<- Zakończono transakcję"));
            }

            // A successful run leaves terminalId and merchantId empty, while a failure puts the
            // error message into terminalId.
            transaction.setSilent(true);
            transaction.setRequireConfirm(true);
            transaction.setTerminalId("");
            transaction.setMerchantId("");
            // Holds either the asked or the terminal-reported cashback, or a value kept from an
            // earlier event.
            if (cashback != null) {
                transaction.setAmount(cashback);
            }

            // For these two types the screen is cleared only when the context is already
            // confirmed; otherwise the wait dialog is hidden so the message stays visible.
            if (transaction.getOperationType() == OperationType.CPD_DayReport ||
                    transaction.getOperationType() == OperationType.CPD_LastTransaction) {
                view.showMessage("Transakcja zakończona.");
                if (transaction.isConfirmed()) {
                    view.clearScreen();
                } else {
                    view.hideWaitDialog();
                }
            } else if (transaction.getOperationType() == OperationType.CPD_Pairing) {
                view.showMessage("Parowanie zakończone.");
                view.hideWaitDialog();
            } else if (transaction.getOperationType() == OperationType.CPD_Menu) {
                view.showMessage("Operacja zakończona.");
                view.hideWaitDialog();
            } else {
                // Only CPD_Sale reaches this branch, because every other type either matches a
                // branch above or throws in runTransaction.
                view.showMessage("Transakcja zaakceptowana.");
                view.clearScreen();
            }
        } catch (CardPaymentException e) {
            context.log.log(Level.WARNING,
                    "<- Operacja odrzucona: " + e.getMessage());
            // On failure the context is not silent, still requires confirmation, and carries the
            // error text in terminalId.
            transaction.setSilent(false);
            transaction.setRequireConfirm(true);
            // Wrapped exceptions can have a null message, so terminalId keeps its old value in
            // that case.
            if (e.getMessage() != null) {
                transaction.setTerminalId(e.getMessage());
            }
            transaction.setMerchantId("");
            view.showMessage(e.getMessage());
            view.hideWaitDialog();
        }
    }

    //============================================================//
}
//============================================================//
