/*
 * Runs one card operation on the device's terminal. onEvent logs the start, calls runTransaction,
 * then writes the outcome into the TransactionContext and the UI. runTransaction builds one
 * request from the operation type, enqueues it, and polls incoming packets, answering terminal
 * prompts through TerminalProtocol helpers until a finishing packet arrives or the connection
 * drops. The cashback amount is kept in responseAmount, may be replaced by the terminal's figure,
 * and is copied into the context amount on success.
 */
package ecr.itcard;

import java.util.logging.Level;

import fiscal.text.StringUtils;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import app.tlv.EventHandler;
import app.tlv.TransactionContext;

import app.terminal4.TerminalProtocol;

import decimal.Decimal;
import decimal.Amounts;

import frob.data.DisplayInputPacket;
import frob.data.QuestionAnswerPacket;
import frob.data.InputFieldPacket;
import frob.data.ExtraOnlyPacket;
import frob.data.SalePacket;
import frob.data.PaymentResponseData;
import frob.data.FrobDataSA;
import frob.data.FrobDataSB;
import frob.data.FrobDataDD;
import frob.data.FrobDataI1;
import frob.data.PrinterStatusPacket;
import frob.data.TerminalPacket;

class ITCard2Session implements EventHandler {

    private final CardPaymentUi progress;

    private final ITCard2Device device;

    /**
     * Set from the cashier prompt for every non-report operation, possibly overwritten by the S2
     * reply; a day report leaves whatever value an earlier call set.
     */
    private Decimal responseAmount = null;

    ITCard2Session(CardPaymentUi data, ITCard2Device device) {
        progress = data;
        this.device = device;
    }

    /**
     * Whatever the outcome, the finally block turns queueing off, clears the queues and
     * disconnects, so every call starts from a fresh connection.
     */
    private void runTransaction(TransactionContext context) throws CardPaymentException {
        try {
            // Queues are cleared before connecting so no packet left from an earlier operation is
            // polled as a reply; busy stays set while the request is built and enqueued.
            device.terminal.clearQueues();
            device.terminal.startConnecting(false);
            device.terminal.setBusy(true);
            device.terminal.setQueueing(true);

            String saleId;
            if (context.getOperationType() == TransactionContext.OperationType.CPD_DayReport) {
                FrobDataSA request = new FrobDataSA();
                request.setOperationType("R");
                // The request token is kept as saleId and later passed to the checks on the
                // finishing packet.
                saleId = request.getToken();
                device.terminal.enqueue(request);
            } else {

                // A null or zero result means no cashback is requested; see the branch below.
                responseAmount = CardSlipPrinter.askCashbackAmount(progress, context, device.cashBackEnabled);

                SalePacket request = new SalePacket();
                if (context.getOperationType() == TransactionContext.OperationType.CPD_Sale) {
                    request.setOperationType("S");
                    // The document id is context.getAttempts() as a decimal string, e.g. 3 becomes
                    // "3".
                    request.setSaleDocumentId(Integer.toString(context.getAttempts()));
                } else if (context.getOperationType() == TransactionContext.OperationType.CPD_Refund) {
                    request.setOperationType("Z");
                    request.setSaleDocumentId(Integer.toString(context.getAttempts()));
                } else if (context.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction) {
                    request.setOperationType("K");
                    request.setSaleDocumentId("");
                } else {
                    // Thrown before anything is enqueued; the finally block still disconnects.
                    throw new CardPaymentException("Operacja nie jest wspierana.");
                }
                // The ECR id comes from getPinTries and the gross amount from getDccAmount, both
                // converted to text for the request.
                request.setEcrId(Integer.toString(context.getPinTries()));
                request.setSaleAmountGross(TerminalProtocol.getTlvValue(context.getDccAmount()));
                request.setNetSaleAmount("");
                request.setVat("");
                request.setCurrencyCode("PLN");
                // With no cashback chosen, cashback is "0" and a maximum is sent: the tip amount
                // when cashback is enabled and a tip exists and is positive, otherwise zero.
                // Example: enabled with tip 50 gives getTlvValue(50); tip 0 or -5 gives
                // getTlvValue(ZERO); disabled gives "0".
                if (responseAmount == null || responseAmount.isZero()) {
                    request.setCashbackAmount("0");
                    if (device.cashBackEnabled && context.getTipAmount() != null) {
                        request.setMaxCashbackAmount(TerminalProtocol.getTlvValue(context.getTipAmount().isPositive() ? context.getTipAmount() : Amounts.ZERO));
                    } else {
                        request.setMaxCashbackAmount("0");
                    }
                } else {
                    // When a cashback amount is chosen, no maximum is set on the request.
                    request.setCashbackAmount(TerminalProtocol.getTlvValue(responseAmount));
                }

                saleId = request.getToken();
                device.terminal.enqueue(request);
            }
            // Busy drops once the request is queued and is raised again only around the prompts
            // answered in the loop.
            device.terminal.setBusy(false);

            progress.showMessage("Przetwarzanie...");
            // Cleared again by every I1 packet, which lets a later cancel request go out.
            boolean alreadySentCancel = false;
            do {

                TerminalPacket packet = device.terminal.pollReceived();

                switch (packet.getType()) {
                    // Nothing to handle; the loop still runs the cancel check and the connection
                    // check.
                    case EMPTY: {
                        break;
                    }
                    // Ends the operation. checkTransactionFinish gets saleId, and any exception it
                    // throws reaches onEvent as CardPaymentException.
                    case SB: {
                        progress.showWaitDialog();
                        FrobDataSB response = (FrobDataSB) packet;
                        TerminalProtocol.checkTransactionFinish(response, saleId);
                        return;
                    }
                    case I1: {
                        progress.refreshScreen();
                        FrobDataI1 response = (FrobDataI1) packet;
                        progress.showMessage(response.getStateDescription());
                        // A new state re-arms cancelling, so a cancel requested after this can be
                        // sent again.
                        alreadySentCancel = false;
                        break;
                    }
                    // The menu prompt blocks on the UI; busy and event suppression are raised
                    // around it and lowered only after the reply is enqueued.
                    case K4: {
                        progress.showWaitDialog();
                        device.terminal.setBusy(true);
                        device.terminal.setSuppressEvents(true);
                        QuestionAnswerPacket request = (QuestionAnswerPacket) packet;
                        TerminalPacket response = TerminalProtocol.showMenu(progress, device.terminal, request);
                        device.terminal.enqueue(response);
                        device.terminal.setBusy(false);
                        device.terminal.setSuppressEvents(false);
                        progress.showWaitDialog();
                        break;
                    }
                    // Same pattern as K4, but TerminalProtocol.requestInput collects the typed
                    // input.
                    case K7: {
                        progress.showWaitDialog();
                        device.terminal.setBusy(true);
                        device.terminal.setSuppressEvents(true);
                        InputFieldPacket request = (InputFieldPacket) packet;
                        TerminalPacket response = TerminalProtocol.requestInput(progress, device.terminal, request);
                        device.terminal.enqueue(response);
                        device.terminal.setBusy(false);
                        device.terminal.setSuppressEvents(false);
                        progress.showWaitDialog();
                        break;
                    }
                    // Like K4 but without event suppression; only busy is raised around the
                    // display handling.
                    case K3: {
                        progress.showWaitDialog();
                        device.terminal.setBusy(true);
                        DisplayInputPacket request = (DisplayInputPacket) packet;
                        TerminalPacket response = TerminalProtocol.handleDisplayOperation(progress, request);
                        device.terminal.enqueue(response);
                        device.terminal.setBusy(false);
                        progress.showWaitDialog();
                        break;
                    }
                    // Answered at once, without any UI prompt: a PrinterStatusPacket carrying the
                    // incoming token with result "1".
                    case DD: {
                        progress.showWaitDialog();
                        FrobDataDD request = (FrobDataDD) packet;
                        PrinterStatusPacket response = new PrinterStatusPacket(request.getToken());
                        response.setResult("1");
                        device.terminal.enqueue(response);
                        break;
                    }
                    // Ends the operation after checkTransactionEnd compares with saleId. When the
                    // reply has a cashback value and responseAmount is non-null (zero included),
                    // the terminal's value wins: asked 20.00, terminal 10.00 shows the mismatch
                    // status and keeps 10.00.
                    case S2: {
                        progress.showWaitDialog();
                        PaymentResponseData response = (PaymentResponseData) packet;
                        TerminalProtocol.checkTransactionEnd(response, saleId);
                        if (response.getCashbackAmount().length() > 0 && responseAmount != null) {
                            Decimal cb = TerminalProtocol.parseTlv(response.getCashbackAmount());
                            if (cb.compareTo(responseAmount) != 0) {
                                progress.showStatus("Kwota CashBack inna niż zadeklarowana");
                            }
                            responseAmount = cb;
                        }
                        return;
                    }
                    // Unknown packet types are only logged; polling continues.
                    default: {
                        progress.showWaitDialog();
                        device.logger.log(Level.WARNING, "Nieobsługiwany: " + packet.getType());
                        break;
                    }
                }
                // Send the cancel request only once until the terminal reports a new state
                if (progress.isCancelRequested() && !alreadySentCancel) {
                    ExtraOnlyPacket request = new ExtraOnlyPacket();
                    device.terminal.enqueue(request);
                    alreadySentCancel = true;
                }
            } while (device.terminal.isConnected());

            throw new CardPaymentException("Brak połączenia z terminalem");
        } catch (CardPaymentException e) {
            throw e;
        } catch (Throwable ex) {
            throw new CardPaymentException(ex.getMessage());
        } finally {
            device.terminal.setQueueing(false);
            progress.showWaitDialog();
            device.terminal.clearQueues();
            device.terminal.disconnect(true);
        }
    }

    @Override
    public void onEvent(TransactionContext context) {
        progress.hideMessage();
        progress.showMessage("Komunikacja z terminalem...");
        try {
            if (context.getOperationType() == TransactionContext.OperationType.CPD_Sale) {
                device.logger.log(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %szł", context.getDccAmount().format("0.00")));
            } else if (context.getOperationType() == TransactionContext.OperationType.CPD_Refund) {
                device.logger.log(Level.FINE, String.format("-> Rozpoczęcie transakcji zwrotu na kwotę %szł", context.getDccAmount().format("0.00")));
            } else if (context.getOperationType() == TransactionContext.OperationType.CPD_DayReport) {
                device.logger.log(Level.FINE, "-> Rozpoczęcie operacji pobrania raportu zamknięcia dnia");
            } else if (context.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction) {
                device.logger.log(Level.FINE, "-> Rozpoczęcie operacji pobrania ostatniej transakcji");
            } else {
                device.logger.log(Level.FINE, "-> Rozpoczęcie operacji");
            }

            runTransaction(context);

            if (context.getOperationType() == TransactionContext.OperationType.CPD_DayReport || context.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction) {
                device.logger.log(Level.FINE, String.format("<- Zakończono operację"));
            } else {
                device.logger.log(Level.FINE, String.format("<- Zakończono transakcję"));
            }

            // On success the context is silent with empty terminal and merchant ids, while the
            // catch below sets silent false and puts the error text in the terminal id.
            context.setSilent(true);
            context.setRequireConfirm(true);
            context.setTerminalId("");
            context.setMerchantId("");
            // A null responseAmount leaves the context amount as it was.
            if (responseAmount != null) {
                context.setAmount(responseAmount);
            }

            if (context.getOperationType() == TransactionContext.OperationType.CPD_DayReport || context.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction) {
                progress.showMessage("Transakcja zakończona.");
                // Reports either clear the screen when already confirmed or just hide the wait
                // dialog, leaving the message shown.
                if (context.isConfirmed()) {
                    progress.clearScreen();
                } else {
                    progress.hideWaitDialog();
                }
            } else {
                progress.showMessage("Transakcja zaakceptowana.");
                // Pauses with the acceptance message shown before clearing the screen.
                StringUtils.sleep(1500);
                progress.clearScreen();
            }
        } catch (CardPaymentException ex) {
            device.logger.log(Level.WARNING, "<- Operacja odrzucona: " + ex.getMessage());
            context.setSilent(false);
            context.setRequireConfirm(true);
            // A wrapped throwable may have a null message, in which case the terminal id keeps its
            // previous value.
            if (ex.getMessage() != null) {
                context.setTerminalId(ex.getMessage());
            }
            context.setMerchantId("");
            progress.showMessage(ex.getMessage());
            progress.hideWaitDialog();
        }
    }

}
