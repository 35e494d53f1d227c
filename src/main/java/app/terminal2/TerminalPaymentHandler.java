/*
 * Drives a card payment terminal over a TerminalLink, one TransactionContext per call. onEvent
 * logs the operation, creates a ReceiptBuilder and calls processTransaction, then writes either
 * the success flags or the CardPaymentException message and error type back into the context.
 * processTransaction opens a new link and sends day-report and last-transaction requests to
 * printDayReport and fetchLastTransaction. For sale, refund and reversal it builds a TLV start
 * request, sends it, and reads terminal messages until an end-of-transaction code decides the
 * result. The operationData field carries the cashback amount from processTransaction to onEvent,
 * and runCashierDialog blocks the message loop while a background task handles a cashier dialog.
 */
package app.terminal2;

import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentException.ErrorType;
import app.tlv.CardPaymentUi;
import app.tlv.CardPaymentUi.DisplayTarget;
import app.tlv.CardSlipPrinter;
import app.tlv.DailyReport;
import app.tlv.DailyReport.ReportView;
import app.tlv.EventHandler;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import app.tlv.PaymentTerminal.AuthorizationResult;
import app.tlv.PaymentTerminal.ReceiptFormat;
import app.tlv.PaymentTerminal.TransactionData;
import app.tlv.TransactionContext;
import app.tlv.TransactionContext.OperationType;
import tlv.Tlv;
import decimal.Decimal;
import decimal.Amounts;
import fiscal.text.StringUtils;
import fiscal.text.StringUtils.Encoding;
import datetime.DateUtils;
import app.terminal2.TerminalLink.Direction;
import app.terminal2.TerminalLink.TaskType;
import app.terminal2.TerminalLink.TerminalMessage;

/**
 * Event handler for card operations. One instance holds the shared UI and terminal settings, and
 * each processTransaction call builds its own TerminalLink, so connection state is not shared
 * between operations.
 */
class TerminalPaymentHandler implements EventHandler {

    /**
     * Public constant. The label TLV in processTransaction passes the same literal to joinFields
     * directly instead of reading this field.
     */
    public final String companyName = "Example Vendor Ltd.";

    /**
     * Display used for progress text, yes/no questions to the cashier, wait dialogs and clearing
     * the screen after each operation.
     */
    private final CardPaymentUi ui;

    /**
     * Terminal settings and services: the connection parameters for TerminalLink, the sepPort and
     * auxLogger logs, receipt and print settings, the reject flag for logging, and the device
     * label and session tag sent with each payment.
     */
    private final PepTerminal ctx;

    /**
     * runCashierDialog sets this to false when it starts and to true when the terminal returns the
     * dialog result or the 60-second limit passes. It is package-visible, and CancelCheck receives
     * this handler while the flag changes.
     */
    boolean cashierDone;
    /**
     * Cashback amount returned by askCashbackAmount; null means no cashback. processTransaction
     * uses it to choose the sale type and add the cashback TLV, and passes it to fillReceipt and
     * the receipt printer. After a successful run, onEvent copies a non-null value into the
     * context amount.
     */
    private Decimal operationData = null;


    /**
     * Stores the collaborators only. No link is opened and nothing is sent until onEvent runs.
     */
    TerminalPaymentHandler(CardPaymentUi ui, PepTerminal ctx) {
        this.ui = ui;
        this.ctx = ctx;
    }


    /**
     * Runs three phases on a link the caller has already opened. First a start request whose end
     * code must be 0, 5 or 99. Then a wait while the terminal sends management-module packets.
     * Then a report download, retried on the cashier's request with a fresh DailyReport each time.
     * Record messages are counted and checked against the total from the additional-data message
     * before anything is printed. CardPaymentException passes through unchanged; any other
     * Throwable is logged and wrapped as a communication error.
     */
    private void printDayReport(TerminalLink link) throws CardPaymentException {
        // Keeps the management-packet wait loop running. It is cleared by the
        // end-of-service-window code or by any failed or timed-out receive.
        boolean terminalActive = true;
        // Receive timeout in milliseconds for the wait loop. A timeout ends the wait, so the value
        // is raised to 60000 when a service window starts, letting the terminal stay silent longer
        // without the loop moving on.
        int timeout = 2500;
        try {
            ui.showMessage("Wykonanie raportu zamkni\u0119cia dnia...");
            // Transaction type tag built from bytes 0 and 114, sent alone with an empty payload to
            // start the first phase.
            Tlv ttype = Tlv.transactionTypeTag((byte) 0, (byte) 114);
            link.sendRequest(link.buildMessage(TerminalLink.Direction.UP0_toTerminal, TerminalLink.TaskType.tt_01CardPayment, TerminalLink.Operation.op_01StartApplication, "", ttype));
            boolean active = true;
            // Reads until an end-of-transaction message arrives. Messages with another direction,
            // task or operation are read and dropped. A receive error leaves the method through
            // the outer catch.
            while (active) {
                byte[] inp = link.receive();
                TerminalMessage msg = link.new TerminalMessage(inp);
                // Only messages addressed to the PC for the card-payment task are examined here.
                if (msg.direction == TerminalLink.Direction.UP1_toPC) {
                    if (msg.task == TerminalLink.TaskType.tt_01CardPayment) {
                        String msgMessage;
                        switch (msg.operation) {
                            case op_52Progress:
                                // An unparsable payload becomes 9999, which falls into the default
                                // branch and shows an empty message.
                                int code = StringUtils.parseIntOrDefault(msg.payload, 9999);
                                switch (code) {
                                    case 0: msgMessage = "Inicjacja terminala."; break;
                                    case 1: msgMessage = "Oczekiwanie na odczyt karty."; break;
                                    case 2: msgMessage = "Weryfikacja PIN, podpisu, dowodu, itp..."; break;
                                    case 3: msgMessage = "Trwa drukowanie."; break;
                                    case 4: msgMessage = "G\u0142osowa autoryzacja transakcji."; break;
                                    case 5: msgMessage = "Oczekiwanie na usuni\u0119cie karty procesorowej z czytnika."; break;
                                    default:
                                        msgMessage = "";
                                        // Codes 10 to 19 carry an attempt number. For example,
                                        // code 13 becomes 3 and shows "connecting… (attempt 3)".
                                        // Any other unknown code keeps the empty text.
                                        if (code >= 10 && code <= 19) {
                                            code -= 10;
                                            msgMessage = "\u0141\u0105czenie... (" + code + " pr\u00f3ba).";
                                            break;
                                        }
                                        break;
                                }
                                ui.showMessage(msgMessage);
                                break;
                            // The end message decides the first phase and leaves this loop.
                            case op_51EndTransaction:
                                code = StringUtils.parseIntOrDefault(msg.payload, 9999);
                                // Only end codes 0, 5 and 99 let the report continue. For example,
                                // code 1 throws OPERATION_REJECTED, and neither the management
                                // wait nor the download ever starts.
                                if (!(code == 0 || code == 5 || code == 99)) {
                                    throw new CardPaymentException(String.format("Wykonanie raportu zamkni\u0119cia dnia zako\u0144czone niepowodzeniem - kod b\u0142\u0119du (%s).", new Object[]{Integer.valueOf(code)}), ErrorType.OPERATION_REJECTED);
                                }
                                ui.showMessage("Wykonanie raportu zamkni\u0119cia dnia zako\u0144czone");
                                active = false;
                                break;
                        }
                    }
                }
            }
            // Management packets can follow the first phase, so they are consumed here before the
            // download request, keeping them out of the record loop below.
            ui.showMessage("Weryfikacja stanu terminala...");
            // Czekamy, aż terminal przestanie przysyłać pakiety modułu zarządzania (np. okno serwisowe)
            while (terminalActive) {
                // Any exception here, including the receive timeout, ends the wait instead of
                // failing the report. A terminal that stays silent for the current timeout
                // therefore moves straight on to the download.
                try {
                    byte[] sdata = link.receiveWithTimeout(timeout);
                    TerminalMessage msg = link.new TerminalMessage(sdata);
                    if (msg.direction == TerminalLink.Direction.UP1_toPC) {
                        // Only management-module progress messages are interpreted; payment-task
                        // messages that arrive during this wait are read and discarded.
                        if (msg.task == TerminalLink.TaskType.tt_00TerminalManagementModule) {
                            ctx.sepPort.log(Level.WARNING, "Terminal przysy\u0142a pakiet z modu\u0142u zarz\u0105dzania");
                            switch (msg.operation) {
                                case op_52Progress:
                                    int code = StringUtils.parseIntOrDefault(msg.payload, 9999);
                                    String msgMessage;
                                    switch (code) {
                                        case 0: msgMessage = "Analiza pakietu, wyb\u00f3r aplikacji do uruchomienia."; break;
                                        case 1:
                                            msgMessage = "Rozpocz\u0119cie okna \u201cserwisowego\u201d.";
                                            // From here on a single receive may wait up to 60
                                            // seconds, so a long service window does not end the
                                            // wait early.
                                            timeout = 60000;
                                            break;
                                        case 2:
                                            msgMessage = "Zako\u0144czenie okna \u201cserwisowego\u201d.";
                                            // The end-of-service-window code stops the loop once
                                            // its text has been shown.
                                            terminalActive = false;
                                            break;
                                        default:
                                            msgMessage = "Nieznany kod (" + code + ").";
                                            break;
                                    }
                                    ui.showMessage(msgMessage);
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    terminalActive = false;
                }
            }
            // A blank line and a timestamped header go to the auxiliary log before the record
            // handling below, which is given the same logger.
            ctx.auxLogger.log(Level.INFO, "");
            ctx.auxLogger.log(Level.INFO, String.format("RAPORT ZAMKNIECIA DNIA Z: {%s}", new Object[]{DateUtils.now().format("dd.MM.yyyy HH:mm:ss")}));
            // Accumulator for the records of one attempt. The retry branch replaces it, so records
            // from a broken attempt are not mixed into the next one.
            DailyReport report = new DailyReport(ctx.printConfig);
            // Cleared only on the successful end path. That path returns directly, so the loop
            // condition is tested only after a failure the cashier chose to retry.
            boolean gettingReport = true;
            do {
                // Set only when the record counts disagree. It selects the wording of the retry
                // question in the catch block.
                boolean checkTotals = false;
                try {
                    // A short 500 ms read discards at most one pending message before the new
                    // request. A timeout or error here is ignored.
                    link.receiveWithTimeout(500);
                } catch (Exception e2) {
                }
                try {
                    ui.showMessage("Pobieranie raportu zamkni\u0119cia dnia...");
                    // Download request: transaction type from bytes 0 and 112, plus a two-byte
                    // value under the same tag bytes that processTransaction uses for its date
                    // tag.
                    Tlv closeDayTransactionType = Tlv.transactionTypeTag((byte) 0, (byte) 112);
                    Tlv receiptNumber = Tlv.bytesTag((byte) -33, (byte) 11, new byte[]{(byte) 0, (byte) 8});
                    link.sendRequest(link.buildMessage(TerminalLink.Direction.UP0_toTerminal, TerminalLink.TaskType.tt_01CardPayment, TerminalLink.Operation.op_01StartApplication, "", closeDayTransactionType, receiptNumber));
                    // transactionCount counts the record messages actually received;
                    // reportTransactionCount is the total read from field 0 of the additional-data
                    // message. Three records with a stated total of 3 pass; two records with a
                    // stated total of 3 reject the attempt.
                    int transactionCount = 0;
                    int reportTransactionCount = 0;
                    // Loops until the end message. A failed receive or any exception thrown inside
                    // goes to the retry handler below.
                    while (true) {
                        byte[] inp = link.receive();
                        // Messages not addressed to the PC, or for another task, are skipped
                        // without touching the counters.
                        TerminalMessage msg = link.new TerminalMessage(inp);
                        if (msg.direction == TerminalLink.Direction.UP1_toPC) {
                            if (msg.task == TerminalLink.TaskType.tt_01CardPayment) {
                                switch (msg.operation) {
                                    case op_56RaportData:
                                        transactionCount++;
                                        // Field 0 of the record payload is shown as the number of
                                        // the record being fetched.
                                        ui.showMessage("Pobieranie transakcji raportu [" + StringUtils.parseIntField(msg.payload, 0) + "] ...");
                                        CardTransactions.processTransactionRecord(ctx.auxLogger, msg, report);
                                        break;
                                    case op_54AdditionalData:
                                        // The total is overwritten if several additional-data
                                        // messages arrive, so the last one is used in the
                                        // comparison.
                                        reportTransactionCount = StringUtils.parseIntField(msg.payload, 0);
                                        CardTransactions.logBalanceStatement(ctx.auxLogger, msg, report);
                                        break;
                                    case op_51EndTransaction:
                                        // The count check runs before the end code is read, so a
                                        // mismatch rejects the attempt even when the terminal
                                        // ended with code 0.
                                        if (reportTransactionCount != transactionCount) {
                                            checkTotals = true;
                                            throw new CardPaymentException("Wydruk raportu odrzucony. Nie zgadza si\u0119 liczba odebranych rekod\u00f3w raportu!");
                                        }
                                        ui.showMessage("Ko\u0144czenie raportu...");
                                        // An unreadable end code gives 9999, which is non-zero and
                                        // so also counts as a failed attempt.
                                        int code = StringUtils.parseIntOrDefault(msg.payload, 9999);
                                        // A non-zero end code fails this attempt, so the cashier
                                        // is asked whether to retry the download.
                                        if (code != 0) {
                                            throw new CardPaymentException(String.format("Pobieranie raportu zamkni\u0119cia dnia zako\u0144czone niepowodzeniem - kod b\u0142\u0119du (%s).", new Object[]{Integer.valueOf(code)}), ErrorType.OPERATION_REJECTED);
                                        } else {
                                            try {
                                                // A failure to write the report to paymentLabel is
                                                // logged only; the printout below still runs.
                                                report.writeTo(ctx.paymentLabel);
                                            } catch (Exception e3) {
                                                ctx.sepPort.log(Level.SEVERE, "Wystapi\u0142 b\u0142\u0105d podczas wydruku raportu zakmni\u0119cia dnia: " + e3.toString());
                                            }
                                            // printReport catches PaymentProcessException itself,
                                            // so a print failure does not cause the download to be
                                            // retried.
                                            printReport(ui, report.asReportView());
                                            ui.showMessage("Pobieranie raportu zamkni\u0119cia dnia zako\u0144czone.");
                                        }
                                        // Together with the check below, this makes the method
                                        // return right after the end message has been handled.
                                        gettingReport = false;
                                        break;
                                }
                            }
                        }
                        // The return ends the method directly; the do-while condition plays no
                        // part on the successful path.
                        if (!gettingReport) {
                            return;
                        }
                    }
                } catch (Exception ex) {
                    // Every failure of this attempt lands here: the count mismatch, a non-zero end
                    // code, and receive or parse errors.
                    ctx.sepPort.log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas pobierania raportu zamkni\u0119cia dnia: " + ex.getLocalizedMessage());
                    String question = "Wyst\u0105pi\u0142 problem podczas pobierania raportu zamkni\u0119cia. Mo\u017cliwe ze trwa aktualizacja, zweryfikuj i pon\u00f3w operacj\u0119 po zako\u0144czeniu na terminalu. Czy wykona\u0107 ponowny odczyt teraz?";
                    // The count-specific question replaces the general one that suggests an update
                    // may be running on the terminal.
                    if (checkTotals) {
                        question = "Nie zgadza si\u0119 liczba odebranych transakcji raportu. Czy chcesz powt\u00f3rzy\u0107 odczyt raportu?";
                    }
                    // Yes starts another attempt with a new DailyReport. No rethrows the original
                    // exception, which the outer catch passes on unchanged if it is a
                    // CardPaymentException and otherwise wraps as a communication error.
                    boolean repeatLastOp = ui.requestInput(question, null, DisplayTarget.CASHIER);
                    ui.showMessage("Przetwarzanie...");
                    if (!repeatLastOp) {
                        throw ex;
                    }
                    // The new report discards records gathered by the failed attempt before the
                    // request is sent again.
                    report = new DailyReport(ctx.printConfig);
                }
            } while (gettingReport);
        } catch (CardPaymentException be) {
            // Rejections and declined retries keep their own message and error type.
            throw be;
        } catch (Throwable e4) {
            // Any other Throwable is logged with its cause and reported as a communication error,
            // so callers only ever see CardPaymentException.
            ctx.sepPort.logWithCause(Level.SEVERE, "Wystapi\u0142 b\u0142\u0105d typu \"Throwable\"", e4);
            throw new CardPaymentException("B\u0142\u0105d podczas komunikacji z terminalem.", e4, ErrorType.COMMUNICATION_ERROR);
        }
    }

    /**
     * Opens a new TerminalLink built from ctx for every call and closes it in finally. Day-report
     * and last-transaction requests return after their helper. Sale, refund and reversal build a
     * start request and read terminal messages until the end message. Code 0 prints the receipt
     * and returns; every other code logs the rejection and throws OPERATION_REJECTED. A receive
     * failure can switch the loop into verification, where the terminal is asked for its last
     * transaction and its GUID must match the one sent.
     */
    private void processTransaction(Decimal assumedCost, int purposeOfPin, OperationType operationType, int attempts, int batchNumber, ReceiptBuilder receiptBuilder, TransactionContext transactionContext) throws CardPaymentException {
        PepTerminal pepTerminal = this.ctx;
        // Built from the context's connection settings on each call, so no open connection
        // survives between operations.
        TerminalLink link = new TerminalLink(pepTerminal.terminalLink,
                pepTerminal.sepPort,
                pepTerminal.connectionType,
                pepTerminal.tid,
                pepTerminal.rs232Port,
                pepTerminal.timeoutMs,
                pepTerminal.ethIp,
                pepTerminal.ethBroadcast);

        try {
            // Opening happens inside the try, so an open failure is wrapped as a communication
            // error and finally still calls close.
            link.open();

            // ------------------------------------------------------------
            // 1. Raport dzienny
            // ------------------------------------------------------------
            if (operationType == OperationType.CPD_DayReport) {
                // The day report reuses this open link and ends the call before any cashback
                // question or transaction id is created.
                printDayReport(link);
                return;
            }

            // The last-transaction request also returns early, so operationData is not assigned on
            // this path.
            if (operationType == OperationType.CPD_LastTransaction) {
                fetchLastTransaction(link, receiptBuilder);
                return;
            }

            // --- GUID transakcji ---
            UUID transactionId = UUID.randomUUID();

            // --- 2. CASHBACK ---
            operationData = CardSlipPrinter.askCashbackAmount(
                    ui, transactionContext, ctx.printOnSuccess
            );

            // The cashback answer has already been stored in operationData. A null answer leads to
            // a message without the cashback TLV.
            ui.showMessage("Przetwarzanie...");

            // ------------------------------------------------------------
            // 3. Typ transakcji
            // ------------------------------------------------------------
            Tlv tlvTransactionType;
            // Only sales can set a comment TLV. For refund and reversal it stays null and is
            // passed to buildMessage as null.
            Tlv tlvComment = null;

            // The sale type depends on two flags. Without cashback it is type byte 1, or 9 when
            // isDcc() is true. With cashback it is 8, or 16 with isDcc().
            if (operationType == OperationType.CPD_Sale) {
                if (operationData == null) {
                    tlvTransactionType = transactionContext.isDcc()
                            ? Tlv.transactionTypeTag((byte) 0, (byte) 9)
                            : Tlv.transactionTypeTag((byte) 0, (byte) 1);
                } else {
                    tlvTransactionType = transactionContext.isDcc()
                            ? Tlv.transactionTypeTag((byte) 0, (byte) 16)
                            : Tlv.transactionTypeTag((byte) 0, (byte) 8);
                }

                // A non-empty answer from askBlikCode is attached as a UTF-8 string tag; a null or
                // empty answer adds nothing.
                String rawComment = CardSlipPrinter.askBlikCode(ui, transactionContext);
                if (rawComment != null && rawComment.length() > 0) {
                    tlvComment = Tlv.stringTag((byte) -33, (byte) 19, rawComment, Encoding.UTF8);
                }
            } else if (operationType == OperationType.CPD_Refund) {
                // Refund and reversal types do not depend on cashback. A refund still gets the
                // cashback TLV below when operationData is set; a reversal never does.
                tlvTransactionType = Tlv.transactionTypeTag((byte) 0, (byte) 3);
            } else if (operationType == OperationType.CPD_Reversal) {
                tlvTransactionType = Tlv.transactionTypeTag((byte) 0, (byte) 2);
            } else {
                // Any other operation type returns without sending anything, and finally still
                // closes the link.
                return;
            }

            // --- Stałe TLV ---
            Tlv tlvPayedSum = Tlv.amountWithFlagTag(
                    (byte) -33,
                    (byte) 2,
                    assumedCost,
                    4,
                    true
            );

            // Uses the same tag bytes as the two-byte value sent with the day-report download
            // request.
            Tlv tlvTransactionDate = Tlv.bcdTag(
                    (byte) -33,
                    (byte) 11,
                    2,
                    2
            );

            // The label joins the fixed company text with ctx.deviceLabel and ctx.sessionTag and
            // is sent as UTF-8 text.
            Tlv tlvLabelId = Tlv.stringTag(
                    (byte) -33,
                    (byte) 17,
                    CardTransactions.joinFields(
                            "Example Vendor Ltd.",
                            ctx.deviceLabel,
                            ctx.sessionTag
                    ),
                    Encoding.UTF8
            );

            // --- GUID transakcji ---
            Tlv tlvTag9B = Tlv.stringTag(
                    (byte) -33,
                    (byte) -95,
                    CardTransactions.formatUuid(transactionId),
                    Encoding.UTF8
            );

            // ------------------------------------------------------------
            // 4. Budowanie komunikatu TLV
            // ------------------------------------------------------------
            byte[] messageByArray;

            // A reversal asks the cashier for the number of the transaction to cancel and sends it
            // as a BCD tag with length argument 6. The TLVs go to buildMessage in the order
            // listed.
            if (operationType == OperationType.CPD_Reversal) {
                Tlv tlvReversalNumber = Tlv.bcdTag(
                        (byte) -33,
                        (byte) 3,
                        CardSlipPrinter.askTransactionNumber(ui, transactionContext),
                        6
                );

                messageByArray = link.buildMessage(
                        TerminalLink.Direction.UP0_toTerminal,
                        TerminalLink.TaskType.tt_01CardPayment,
                        TerminalLink.Operation.op_01StartApplication,
                        "",
                        tlvTransactionType,
                        tlvPayedSum,
                        tlvReversalNumber,
                        tlvTransactionDate,
                        tlvLabelId,
                        tlvTag9B,
                        tlvComment
                );
            } else {
                // Without cashback, a sale or refund leaves out the cashback TLV altogether
                // instead of sending a zero amount.
                if (operationData == null) {
                    messageByArray = link.buildMessage(
                            TerminalLink.Direction.UP0_toTerminal,
                            TerminalLink.TaskType.tt_01CardPayment,
                            TerminalLink.Operation.op_01StartApplication,
                            "",
                            tlvTransactionType,
                            tlvPayedSum,
                            tlvTransactionDate,
                            tlvLabelId,
                            tlvTag9B,
                            tlvComment
                    );
                } else {
                    // The cashback amount uses the same encoding arguments, 4 and true, as the
                    // paid sum, under its own tag byte 12.
                    Tlv tlvCashbackSum = Tlv.amountWithFlagTag(
                            (byte) -33,
                            (byte) 12,
                            operationData,
                            4,
                            true
                    );

                    messageByArray = link.buildMessage(
                            TerminalLink.Direction.UP0_toTerminal,
                            TerminalLink.TaskType.tt_01CardPayment,
                            TerminalLink.Operation.op_01StartApplication,
                            "",
                            tlvTransactionType,
                            tlvPayedSum,
                            tlvTransactionDate,
                            tlvCashbackSum,
                            tlvLabelId,
                            tlvTag9B,
                            tlvComment
                    );
                }
            }

            // After sending, every reply for this transaction is read on the same link until the
            // end message.
            link.sendRequest(messageByArray);

            // Set once a last-transaction query has been sent after a failed receive. The end
            // message is then checked against transactionId before its result code is used.
            boolean verifyLastTransaction = false;
            // The most recent additional-data message, re-parsed from its bytes and passed to
            // every rejection log. It is null if none arrived.
            TerminalMessage transactionData = null;
            // True once an additional-data message held tag 57340 with a non-zero int value. It is
            // passed to printTransactionReceipt and never reset during this call.
            boolean isSign = false;
            // GUID reported by the terminal, taken from a record message or from the end message
            // while verifying.
            UUID confirmTransactionId = null;

            // Ends only through the return after code 0 or through an exception.
            while (true) {
                byte[] inp;
                try {
                    // A failed receive does not fail the transaction at once; the cashier decides
                    // whether to verify the last transaction instead.
                    inp = link.receive();
                } catch (Exception e) {
                    ctx.sepPort.log(
                            Level.WARNING,
                            "Wystapi\u0142 b\u0142\u0105d podczas przetwarzania operacji: " + e.getLocalizedMessage()
                    );

                    // The question warns that the terminal may still be processing. Yes leads to
                    // the reconnect-and-query path below.
                    boolean verifyLastTran = ui.requestInput(
                            "Wystapi\u0142 b\u0142\u0105d podczas przetwarzania operacji. Zweryfikuj stan terminala, poczekaj je\u017celi transakcja jeszcze trwa na terminalu.\nCzy wykona\u0107 weryfikacje ostatniej transakcji teraz?",
                            null,
                            DisplayTarget.CASHIER
                    );

                    // The question dialog replaced the progress text, so the processing message is
                    // shown again.
                    ui.showMessage("Przetwarzanie...");

                    // Declining rethrows the receive error. The outer catch wraps it as a
                    // communication error unless it is already a CardPaymentException.
                    if (!verifyLastTran) {
                        ctx.sepPort.log(Level.WARNING, "Zlecenie weryfikacji ostatniej transakcji odrzucone");
                        throw e;
                    }

                    // The verification request is logged before it is attempted, whether or not
                    // the reconnect below succeeds.
                    ctx.sepPort.log(Level.WARNING, "Zlecenie weryfikacji ostatniej transakcji");

                    try {
                        // A short 500 ms read comes first, in case the reply arrives late. If it
                        // succeeds, inp is handled below as a normal message and verification is
                        // not switched on.
                        inp = link.receiveWithTimeout(500);
                    } catch (Exception e2) {
                        // Ponowne połączenie i zapytanie terminala o wynik ostatniej transakcji
                        try {
                            // Reconnects and sends the query with type bytes 0 and 115 on the new
                            // connection. Failures are ignored; the next failed read brings the
                            // cashier's question back.
                            link.close();
                            link.open();

                            Tlv transactionType = Tlv.transactionTypeTag((byte) 0, (byte) 115);

                            link.sendRequest(
                                    link.buildMessage(
                                            TerminalLink.Direction.UP0_toTerminal,
                                            TerminalLink.TaskType.tt_01CardPayment,
                                            TerminalLink.Operation.op_01StartApplication,
                                            "",
                                            transactionType
                                    )
                            );
                            // Only set when the query was sent without error. From here on the end
                            // message must prove it belongs to this transaction.
                            verifyLastTransaction = true;
                        } catch (Exception e3) {
                        }
                        // Goes back to reading. The reply to the query arrives as ordinary
                        // messages handled below.
                        continue;
                    }
                }

                TerminalMessage msg = link.new TerminalMessage(inp);

                // Messages going toward the terminal are ignored.
                if (msg.direction != TerminalLink.Direction.UP1_toPC) continue;

                // Messages for other tasks are read and dropped without effect.
                if (msg.task == TerminalLink.TaskType.tt_01CardPayment) {
                    String transactionInfo;

                    switch (msg.operation) {
                        case op_53BatchInfo:
                            // Only a status text is shown; the loop keeps waiting for the end
                            // message.
                            ui.showMessage("Zapisu rekordu do bazy danych transakcji aplikacji p\u0142atniczej.");
                            break;

                        case op_56RaportData:
                            // Stores the GUID from a record message. During verification this
                            // value is compared with transactionId if the end message carries
                            // none.
                            confirmTransactionId = CardTransactions.extractUuid(msg);
                            break;

                        case op_52Progress:
                            // Same progress table as the day report, plus codes 6, 9 and 31. An
                            // unreadable payload gives 9999 and an empty line.
                            int progressCode = StringUtils.parseIntOrDefault(msg.payload, 9999);
                            transactionInfo = "";

                            switch (progressCode) {
                                case 0: transactionInfo = "Inicjacja terminala."; break;
                                case 1: transactionInfo = "Oczekiwanie na odczyt karty."; break;
                                case 2: transactionInfo = "Weryfikacja PIN, podpisu, dowodu, itp..."; break;
                                case 3: transactionInfo = "Trwa drukowanie."; break;
                                case 31: transactionInfo = "Wprowadzanie kodu BLIK."; break;
                                case 4: transactionInfo = "G\u0142osowa autoryzacja transakcji."; break;
                                case 5: transactionInfo = "Oczekiwanie na usuni\u0119cie karty procesorowej z czytnika."; break;
                                case 9: transactionInfo = "Ostateczne zako\u0144czenie przetwarzania transakcji."; break;
                                case 6: transactionInfo = "Oczekiwanie na wprowadzenie dodatkowych danych przez klienta."; break;
                                default:
                                    // For example, progress 11 shows "connecting… (attempt 1)".
                                    // Codes outside the table and outside 10 to 19 show an empty
                                    // message.
                                    if (progressCode >= 10 && progressCode <= 19) {
                                        progressCode -= 10;
                                        transactionInfo = "\u0141\u0105czenie... (" + progressCode + " pr\u00f3ba).";
                                    }
                                    break;
                            }
                            ui.showMessage(transactionInfo);
                            break;

                        case op_54AdditionalData:
                            // Every field is checked. Any readable non-zero value under the tag
                            // sets isSign; a field that cannot be read as int is skipped.
                            for (Tlv field : msg.fields) {
                                if (field.getTag() == 57340) {
                                    try {
                                        if (field.getInt() != 0) isSign = true;
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            // The receipt is filled from this message together with the cashback
                            // amount. inp is parsed again into a separate TerminalMessage that is
                            // kept for rejection logging.
                            receiptBuilder.fillReceipt(msg, false, operationData);
                            transactionData = link.new TerminalMessage(inp);
                            break;

                        case op_70CashierDialog:
                            // Blocks until the cashier dialog is answered or times out, then
                            // message reading continues here.
                            runCashierDialog(link, msg);
                            break;

                        case op_51EndTransaction:
                            // While verifying, the end message must carry a GUID, or one must have
                            // come from a record message, and it must equal transactionId.
                            // Otherwise an exception is thrown before the result code is read, so
                            // an earlier, unrelated transaction is not reported as this one.
                            if (verifyLastTransaction) {
                                if (CardTransactions.extractUuid(msg) != null) {
                                    confirmTransactionId = CardTransactions.extractUuid(msg);
                                }

                                // A GUID from the end message takes precedence; otherwise the one
                                // stored from a record message is used.
                                if (confirmTransactionId == null) {
                                    throw new CardPaymentException(
                                            "Wyst\u0105pi\u0142 b\u0142\u0105d podczas transakcji. Brak mo\u017cliwo\u015bci zweryfikowania wyniku ostatniej transakcji (brak GUID)."
                                    );
                                }

                                if (confirmTransactionId.compareTo(transactionId) != 0) {
                                    throw new CardPaymentException(
                                            "Wyst\u0105pi\u0142 b\u0142\u0105d podczas transakcji. Wynik ostatniej transakcji zwraca inne GUID. Transakcja niepotwierdzona na terminalu."
                                    );
                                }
                            }

                            // An unreadable end payload gives 9999 and lands in the default branch
                            // as an interrupted transaction.
                            int payResultCode =
                                    StringUtils.parseIntOrDefault(msg.payload, 9999);

                            // The result is announced before the code is examined. Only code 0
                            // counts as approved.
                            CardTransactions.showTransactionResult(
                                    ui,
                                    ctx.printMode,
                                    payResultCode == 0
                            );

                            switch (payResultCode) {
                                case 0: {
                                    // On approval, fields from the end message go into the context
                                    // and the receipt is printed. A false return from
                                    // printTransactionReceipt is treated as a signature mismatch:
                                    // the transaction is logged as rejected and the call throws.
                                    CardTransactions.applyReceiptFields(transactionContext, msg);

                                    if (!CardTransactions.printTransactionReceipt(
                                            ui,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.printMode,
                                            msg,
                                            link,
                                            assumedCost,
                                            receiptBuilder,
                                            isSign,
                                            transactionContext,
                                            operationData
                                    )) {
                                        CardTransactions.logRejectedTransaction(
                                                ui,
                                                ctx.auxLogger,
                                                ctx.sepPort,
                                                ctx.receiptConfig,
                                                ctx.connector,
                                                ctx.rejectTransactions,
                                                ctx.printMode,
                                                msg,
                                                transactionData,
                                                receiptBuilder,
                                                "Transakcja odrzucona. Niezgodno\u015b\u0107 podpisu."
                                        );

                                        throw new CardPaymentException(
                                                "Transakcja odrzucona. Niezgodno\u015b\u0107 podpisu.",
                                                ErrorType.OPERATION_REJECTED
                                        );
                                    }
                                    break;
                                }

                                // Each non-zero code follows the same pattern: log the rejection
                                // with the message, the stored additional data and the receipt,
                                // then throw OPERATION_REJECTED with the matching text.
                                case 1: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Transakcja odrzucona. Przez centrum autoryzacyjne."
                                    );

                                    throw new CardPaymentException(
                                            "Transakcja odrzucona. Przez centrum autoryzacyjne.",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 2: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Transakcja odrzucona - inna przyczyna"
                                    );

                                    // For this code the thrown text is longer than the logged
                                    // description and lists example causes.
                                    throw new CardPaymentException(
                                            "Transakcja odrzucona - inna przyczyna (np. operacja anulowana, u\u017cytkownik nie jest zalogowany lub niepoprawny odczyt karty).",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 3: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Transakcja odrzucona prawdopodobnie z powodu braku obs\u0142ugi sprzeda\u017cy z wyp\u0142at\u0105 got\u00f3wki dla danej karty. Spr\u00f3buj powt\u00f3rzy\u0107 zap\u0142at\u0119 bez wyp\u0142aty got\u00f3wki."
                                    );

                                    throw new CardPaymentException(
                                            "Transakcja odrzucona prawdopodobnie z powodu braku obs\u0142ugi sprzeda\u017cy z wyp\u0142at\u0105 got\u00f3wki dla danej karty. Spr\u00f3buj powt\u00f3rzy\u0107 zap\u0142at\u0119 bez wyp\u0142aty got\u00f3wki.",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 4: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Transakcja odrzucona \u2013 dane karty przekazano do innej aplikacji (flota)."
                                    );

                                    throw new CardPaymentException(
                                            "Transakcja odrzucona \u2013 dane karty przekazano do innej aplikacji (flota).",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 5: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Transakcja odrzucona z powodu braku pobrania raportu zamkni\u0119cia dnia."
                                    );

                                    // Code 5 offers to run the day report on the same open link.
                                    // Either way the payment is rejected; the message says whether
                                    // the report was fetched, so the cashier knows whether to
                                    // retry.
                                    boolean getReport2 = ui.requestInput(
                                            "Nie pobrano raportu zamkni\u0119cia dnia. Czy pobra\u0107 raport teraz?",
                                            null,
                                            DisplayTarget.CASHIER
                                    );

                                    if (getReport2) {
                                        // A failure inside the report propagates as its own
                                        // CardPaymentException, and the rejection text for this
                                        // code is not used.
                                        printDayReport(link);
                                        throw new CardPaymentException(
                                                "Transakcja odrzucona z powodu braku pobrania raportu zamkni\u0119cia dnia.\nRaport zosta\u0142 pobrany, mo\u017cna powt\u00f3rzy\u0107 p\u0142atno\u015b\u0107.",
                                                ErrorType.OPERATION_REJECTED
                                        );
                                    }

                                    throw new CardPaymentException(
                                            "Transakcja odrzucona z powodu braku pobrania raportu zamkni\u0119cia dnia.\nRaport nie zosta\u0142 pobrany, p\u0142atno\u015b\u0107 niemo\u017cliwa do czasu pobrania raportu.",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 6: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Transakcja odrzucona przez host autoryzacyjny z powodu wpisania niepoprawnego PIN karty."
                                    );

                                    throw new CardPaymentException(
                                            "Transakcja odrzucona przez host autoryzacyjny z powodu wpisania niepoprawnego PIN karty.",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 7: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Transakcja odrzucona \u2013 u\u017cyto karty FleetCor."
                                    );

                                    throw new CardPaymentException(
                                            "Transakcja odrzucona \u2013 u\u017cyto karty FleetCor.",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 20: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Pr\u00f3ba uniewa\u017cnienia transakcji ju\u017c uniewa\u017cnionej."
                                    );

                                    throw new CardPaymentException(
                                            "Pr\u00f3ba uniewa\u017cnienia transakcji ju\u017c uniewa\u017cnionej.",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 30: {
                                    // The rejection is logged with an empty description, while the
                                    // thrown message states that the cashier is not logged in.
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            ""
                                    );

                                    throw new CardPaymentException(
                                            "Kasjer niezalogowany.",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 80: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Niedozwolone uniewa\u017cnienie transakcji offline (dla kart VISA, nale\u017cy wykona\u0107 zwrot)."
                                    );

                                    throw new CardPaymentException(
                                            "Niedozwolone uniewa\u017cnienie transakcji offline (dla kart VISA, nale\u017cy wykona\u0107 zwrot).",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 81: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Pr\u00f3ba uniewa\u017cnienia transakcji, kt\u00f3ra jest uniewa\u017cnieniem."
                                    );

                                    throw new CardPaymentException(
                                            "Pr\u00f3ba uniewa\u017cnienia transakcji, kt\u00f3ra jest uniewa\u017cnieniem.",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 82: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Brak uniewa\u017cnianej transakcji (nieprawid\u0142owy STAN)."
                                    );

                                    throw new CardPaymentException(
                                            "Brak uniewa\u017cnianej transakcji (nieprawid\u0142owy STAN).",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 83: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Niezgodna kwota uniewa\u017cnienia (inna ni\u017c kwota uniewa\u017cnianej transakcji)"
                                    );

                                    throw new CardPaymentException(
                                            "Niezgodna kwota uniewa\u017cnienia (inna ni\u017c kwota uniewa\u017cnianej transakcji)",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 94: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Niedozwolony typ transakcji (np. wy\u0142\u0105czony w konfiguracji)."
                                    );

                                    throw new CardPaymentException(
                                            "Niedozwolony typ transakcji (np. wy\u0142\u0105czony w konfiguracji).",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 95: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Brak nr uniewa\u017cnianej transakcji w komunikacie"
                                    );

                                    throw new CardPaymentException(
                                            "Brak nr uniewa\u017cnianej transakcji w komunikacie",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 96: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Nieprawid\u0142owa kwota transakcji."
                                    );

                                    throw new CardPaymentException(
                                            "Nieprawid\u0142owa kwota transakcji.",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 97: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Nieprawid\u0142owy typ transakcji."
                                    );

                                    throw new CardPaymentException(
                                            "Nieprawid\u0142owy typ transakcji.",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 98: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Nieprawid\u0142owy format tag\u00f3w danych komunikatu."
                                    );

                                    throw new CardPaymentException(
                                            "Nieprawid\u0142owy format tag\u00f3w danych komunikatu.",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                case 99: {
                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            "Niepoprawny komunikat z systemu kasowego."
                                    );

                                    throw new CardPaymentException(
                                            "Niepoprawny komunikat z systemu kasowego.",
                                            ErrorType.OPERATION_REJECTED
                                    );
                                }

                                default: {
                                    // Unlisted codes, including 9999 from an unreadable payload,
                                    // report the raw number. For example, code 42 gives
                                    // "Transakcja przerwana. Kod błędu: 42".
                                    transactionInfo =
                                            "Transakcja przerwana. Kod b\u0142\u0119du: " + payResultCode;

                                    CardTransactions.logRejectedTransaction(
                                            ui,
                                            ctx.auxLogger,
                                            ctx.sepPort,
                                            ctx.receiptConfig,
                                            ctx.connector,
                                            ctx.rejectTransactions,
                                            ctx.printMode,
                                            msg,
                                            transactionData,
                                            receiptBuilder,
                                            transactionInfo
                                    );

                                    throw new CardPaymentException(transactionInfo, ErrorType.OPERATION_REJECTED);
                                }
                            }

                            // Reached only after code 0, because every other branch throws.
                            return;
                    }
                }
            }

        } catch (CardPaymentException be2) {
            // Rejections pass through unchanged and keep their error type.
            throw be2;
        } catch (Throwable e3) {
            // Everything else is logged with its cause and reported as a communication error.
            ctx.sepPort.logWithCause(Level.SEVERE, "Wystapi\u0142 b\u0142\u0105d typu \"Throwable\"", e3);
            throw new CardPaymentException(
                    "Powa\u017cny b\u0142\u0105d podczas komunikacji z terminalem.",
                    e3,
                    ErrorType.COMMUNICATION_ERROR
            );
        } finally {
            // Closes the link on every exit, including the early returns for reports and
            // unsupported types.
            link.close();
        }
    }
    /**
     * Prints the report view through printWithRetry with format UNKNOWN. A PaymentProcessException
     * is logged and not rethrown, so the report operation does not fail because of printing.
     */
    private void printReport(CardPaymentUi ui2, ReportView report) {
        try {
            CardSlipPrinter.printWithRetry(ui2, this.ctx.receiptConfig, report, ReceiptFormat.UNKNOWN);
        } catch (PaymentProcessException e) {
            this.ctx.sepPort.log(Level.SEVERE, "Wystapi\u0142 b\u0142\u0105d podczas wydruku raportu zakmni\u0119cia dnia: " + e.getLocalizedMessage());
        }
    }

    /**
     * Sends the query with type bytes 0 and 113 and keeps the latest record message. On end code 0
     * with a record present, it fills the receipt and prints it according to the value of tag
     * 57168. A non-zero end code only shows a message and the method returns without throwing.
     */
    private void fetchLastTransaction(TerminalLink link, ReceiptBuilder receiptBuilder) throws CardPaymentException {
        // The most recent record message. If the terminal sends none, it stays null and code 0
        // prints nothing.
        TerminalMessage transactionData = null;
        try {
            this.ui.showMessage("Pobieranie ostatniej transakcji...");
            Tlv transactionType = Tlv.transactionTypeTag((byte) 0, (byte) 113);
            link.sendRequest(link.buildMessage(Direction.UP0_toTerminal, TaskType.tt_01CardPayment, TerminalLink.Operation.op_01StartApplication, "", transactionType));
            boolean active = true;
            // Loops until the end message. A failed receive leaves through the outer catch as a
            // communication error.
            while (active) {
                byte[] inp = link.receive();
                TerminalMessage msg = link.new TerminalMessage(inp);
                if (msg.direction == Direction.UP1_toPC) {
                    if (msg.task == TaskType.tt_01CardPayment) {
                        switch (msg.operation) {
                            case op_51EndTransaction:
                                // An unreadable end payload gives 9999 and takes the failure
                                // message path.
                                int code = StringUtils.parseIntOrDefault(msg.payload, 9999);
                                if (code == 0) {
                                    String paymentMethod = "0";
                                    if (transactionData != null) {
                                        for (Tlv field : transactionData.fields) {
                                            // Later fields with this tag overwrite earlier ones.
                                            // The default "0" falls into the non-approval branch.
                                            if (field.getTag() == 57168) {
                                                paymentMethod = field.getString();
                                            }
                                        }
                                        AuthorizationResult result;
                                        PaymentTerminal receiptConfig;
                                        TransactionData receipt;
                                        // Filled with a zero cashback amount and the flag true,
                                        // unlike the payment path, which passes false and
                                        // operationData.
                                        receiptBuilder.fillReceipt(transactionData, true, Amounts.ZERO);
                                        // The receipt configuration is set with false, false and
                                        // an empty string before this reprint.
                                        this.ctx.receiptConfig.configure(false, false, "");
                                        this.ui.showMessage("Trwa wydruk pokwitowania...");
                                        // All three branches pass the same config and receipt;
                                        // only the authorization result differs. For example, a
                                        // record with value "5" prints as SIGNATURE.
                                        if (paymentMethod.equals("1")) {
                                            result = AuthorizationResult.PIN;
                                            receiptConfig = this.ctx.receiptConfig;
                                            receipt = receiptBuilder.getReceipt();
                                        } else if (paymentMethod.equals("5")) {
                                            result = AuthorizationResult.SIGNATURE;
                                            receiptConfig = this.ctx.receiptConfig;
                                            receipt = receiptBuilder.getReceipt();
                                        } else {
                                            result = AuthorizationResult.NON_APPROVAL;
                                            receiptConfig = this.ctx.receiptConfig;
                                            receipt = receiptBuilder.getReceipt();
                                        }
                                        CardSlipPrinter.printByResultType(result, receiptConfig, receipt, true);
                                    }
                                    this.ui.showMessage("Pobieranie ostatniej transakcji zako\u0144czone.");
                                    active = false;
                                    break;
                                }
                                // A failure is only displayed; active is cleared and the method
                                // returns normally.
                                this.ui.showMessage(String.format("Pobieranie ostatniej transakcji zako\u0144czone niepowodzeniem - kod b\u0142\u0119du (%s).", new Object[]{Integer.valueOf(code)}));
                                active = false;
                                break;
                            case op_56RaportData:
                                this.ui.showMessage("Pobieranie bazy transakcji z terminala...");
                                // Replaced by each new record, so only the last one is printed.
                                transactionData = msg;
                                break;
                        }
                    }
                }
            }
        } catch (CardPaymentException be) {
            throw be;
        } catch (Throwable e) {
            this.ctx.sepPort.logWithCause(Level.SEVERE, "Wystapi\u0142 b\u0142\u0105d typu \"Throwable\"", e);
            throw new CardPaymentException("Powa\u017cny b\u0142\u0105d podczas komunikacji z terminalem.", e, ErrorType.COMMUNICATION_ERROR);
        }
    }

    /**
     * Starts the CurrencyConversionTask on its own thread, then polls the link with a 100 ms
     * timeout. The wait ends on a dialog-result message from the terminal, when the task produces
     * a response (which is sent to the terminal), or after 60 seconds without one, when the
     * cashier is told to answer on the terminal. resetTimeout is called on each of the three
     * exits. The method is synchronized on the handler.
     */
    private synchronized void runCashierDialog(TerminalLink link, TerminalMessage msg) {
        // CancelCheck receives this handler, which is passed into the dialog task together with
        // the link and the triggering message.
        CardTransactions.CancelCheck cancel = new CardTransactions.CancelCheck(this);
        CardTransactions.CurrencyConversionTask dialogTask = new CardTransactions.CurrencyConversionTask(this.ui, link, msg, cancel);
        new Thread(dialogTask, "TPePTransactionDialogTread").start();
        // The flag is cleared after the thread has been started and is set again by the result and
        // timeout paths below.
        this.cashierDone = false;
        // Start time for the 60-second limit checked in the catch block.
        Date startTime = DateUtils.now().toDate();
        // A short timeout makes each receive return quickly, so the loop can check the task's
        // response and the elapsed time between reads.
        link.setTimeout(100);
        boolean active = true;
        while (true) {
            if (active) {
                try {
                    // Messages other than the dialog result are read and discarded.
                    byte[] inp = link.receiveResponse();
                    TerminalMessage msgCashier = link.new TerminalMessage(inp);
                    if (msgCashier.direction == Direction.UP1_toPC) {
                        if (msgCashier.task == TaskType.tt_01CardPayment) {
                            switch (msgCashier.operation) {
                                case op_71CashierDialogResult:
                                    link.resetTimeout();
                                    this.cashierDone = true;
                                    // The result from the terminal ends the wait without sending
                                    // anything from the task.
                                    active = false;
                                    break;
                            }
                        }
                    }
                } catch (CardPaymentException e) {
                    // Only a CardPaymentException from the receive is handled. A pending answer
                    // from the task is checked before the elapsed time.
                    if (dialogTask.getResponse() != null) {
                        link.resetTimeout();
                        try {
                            // Send errors are ignored; the wait ends either way.
                            link.sendRequest(dialogTask.getResponse());
                        } catch (Exception e2) {
                        }
                        active = false;
                    } else if (((int) (DateUtils.now().toDate().getTime() - startTime.getTime())) > 60000) {
                        link.resetTimeout();
                        this.ui.hideMessage();
                        this.ui.showMessage("Potwierd\u017a odpowied\u017a na terminalu");
                        // The notice stays visible for 2.5 seconds before control returns to the
                        // transaction loop.
                        StringUtils.sleep(2500);
                        this.cashierDone = true;
                        active = false;
                    }
                }
            } else {
                return;
            }
        }
    }


    /**
     * Handles one operation from start to finish. It logs what starts, runs processTransaction
     * with a new ReceiptBuilder, and records the outcome on the context. Success sets silent mode,
     * requires confirmation and clears terminalId. Failure stores the exception's message in
     * terminalId, sets its error type and an empty merchant id, and shows the message. Only
     * CardPaymentException is caught.
     */
    @Override
    public void onEvent(TransactionContext transactionContext) {
        // Any leftover message is hidden before the connection notice is shown.
        ui.hideMessage();
        ui.showMessage("Komunikacja z terminalem...");
        OperationType t = transactionContext.getOperationType();
        try {
            if (t == OperationType.CPD_DayReport) {
                this.ctx.sepPort.log(Level.FINE, "-> Rozpocz\u0119cie operacji pobrania raportu zamkni\u0119cia dnia");
            } else if (transactionContext.getOperationType() == OperationType.CPD_LastTransaction) {
                this.ctx.sepPort.log(Level.FINE, "-> Rozpocz\u0119cie raportu ostatniej transakcji");
            } else if (transactionContext.getOperationType() == OperationType.CPD_Reversal) {
                // Reversal, refund and sale log the getDccAmount() value in "0.00" format. For
                // example, 12.5 is logged as 12.50. The two report types log only the operation.
                this.ctx.sepPort.log(Level.FINE, String.format("-> Rozpocz\u0119cie transakcji uniewa\u017cnienia na kwot\u0119 %sz\u0142", new Object[]{transactionContext.getDccAmount().format("0.00")}));
            } else if (transactionContext.getOperationType() == OperationType.CPD_Refund) {
                this.ctx.sepPort.log(Level.FINE, String.format("-> Rozpocz\u0119cie transakcji zwrotu na kwot\u0119 %sz\u0142", new Object[]{transactionContext.getDccAmount().format("0.00")}));
            } else {
                this.ctx.sepPort.log(Level.FINE, String.format("-> Rozpocz\u0119cie transakcji na kwot\u0119 %sz\u0142", new Object[]{transactionContext.getDccAmount().format("0.00")}));
            }
            ui.translate("");

            // A new ReceiptBuilder per event, so receipt data from an earlier operation is not
            // reused.
            ReceiptBuilder receiptBuilder = new ReceiptBuilder(transactionContext);
            // The amount sent to the terminal is getDccAmount(), the same value that was logged
            // above.
            processTransaction(transactionContext.getDccAmount(), transactionContext.getPinTries(), transactionContext.getOperationType(), transactionContext.getAttempts(),
                    transactionContext.getBatchNumber(), receiptBuilder, transactionContext);

            if (transactionContext.getOperationType() == OperationType.CPD_DayReport || transactionContext.getOperationType() == OperationType.CPD_LastTransaction) {
                this.ctx.sepPort.log(Level.FINE, String.format("<- Zako\u0144czono operacj\u0119", new Object[0]));
            } else {
                this.ctx.sepPort.log(Level.FINE, String.format("<- Zako\u0144czono transakcj\u0119", new Object[0]));
            }
            // Success flags: silent display, confirmation required and an empty terminalId. The
            // error path sets silent to false and puts the error text into terminalId instead.
            transactionContext.setSilent(true);
            transactionContext.setRequireConfirm(true);
            transactionContext.setTerminalId("");

            // A cashback amount chosen during processTransaction replaces the context amount when
            // it is non-null.
            if (this.operationData != null) {
                transactionContext.setAmount(operationData);
            }
            // Reports clear the screen only when the context is confirmed; otherwise just the wait
            // dialog is hidden. Payments show the acceptance text for 1.5 seconds and then clear
            // the screen.
            if (transactionContext.getOperationType() == OperationType.CPD_DayReport || transactionContext.getOperationType() == OperationType.CPD_LastTransaction) {
                if (transactionContext.isConfirmed()) {
                    ui.clearScreen();
                } else {
                    ui.hideWaitDialog();
                }
            } else {
                ui.showMessage("Transakcja zaakceptowana.");
                StringUtils.sleep(1500);
                ui.clearScreen();
            }
        } catch (CardPaymentException e) {
            // Failures from processTransaction arrive here as CardPaymentException. The message is
            // logged with a "<-" prefix, stored in terminalId and shown to the cashier.
            this.ctx.sepPort.log(Level.WARNING, "<- " + e.getMessage());
            transactionContext.setSilent(false);
            transactionContext.setRequireConfirm(true);
            transactionContext.setTerminalId(e.getMessage());
            // The error type from the exception, such as OPERATION_REJECTED or
            // COMMUNICATION_ERROR, is passed to the context.
            transactionContext.setErrorType(e.getErrorType());
            transactionContext.setMerchantId("");
            ui.showMessage(e.getMessage());
            ui.hideWaitDialog();
        }
    }


}
