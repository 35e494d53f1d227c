/*
 * Drives a card payment terminal through a polled status protocol for sale, refund, day-report and
 * last-transaction operations. onEvent picks a routine by the transaction's operation type. Each
 * routine calls readStatus on the shared connection again and again, reacts to the reported
 * TerminalStatus, and sleeps between polls until a final state, an exception or a time limit ends
 * it. Results go back by setting flags and identifiers on the TransactionContext, while slips and
 * day reports go to the printer held in the context. Terminal questions during a sale are answered
 * through a dialog on a separate thread while the connection keeps being polled.
 */
package payment.terminal2;

import java.util.ArrayList;
import java.util.logging.Level;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import app.tlv.DailyReport;
import app.tlv.EventHandler;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import app.tlv.TransactionContext;
import tlv.Tlv;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

/**
 * Handles one TransactionContext per onEvent call; all terminal I/O, printing, settings and
 * logging come from the shared TerminalContext, and all operator messages and prompts go through
 * the CardPaymentUi.
 */
final class TerminalTransactionHandler implements EventHandler
{
    private final CardPaymentUi display;
    /**
     * Supplies the connection, printers, logger, settings such as copyMode, silentMode and
     * cashbackEnabled, and the directory where day reports are written.
     */
    private final TerminalContext context;

    public TerminalTransactionHandler(CardPaymentUi display, TerminalContext context)
    {
        this.display = display;
        this.context = context;
    }

    /**
     * Answers the terminal's current status message with the escape reply, the same reply
     * handleDisplayMessage sends to refuse a question; runLastTransaction and printSignatureSlip
     * use it when the terminal is in a state they do not handle.
     */
    private void sendEscape() throws TerminalErrorException, TerminalIOException
    {
        StatusResponse response = context.connection.readStatus();
        context.connection.sendReply(response.getMessage(), "\\e");
    }

    /**
     * Fetches the terminal's day report. Any completed batch still pending is first drained with
     * readDayReports, then acknowledge is sent and the status is polled every 600 ms, for at most
     * three minutes, until the next completed batch appears and is read. Every Exception,
     * including the timeout, is caught at the end and shown as a message, so none leaves the
     * method.
     */
    private void runDayReport(TransactionContext transaction)
    {
        try
        {
            // Drain loop: while the terminal still reports a completed batch, that batch is read.
            // Error code 8 is swallowed here, the same code readDayReports takes as the end of the
            // records.
            while (context.connection.readStatus().getStatus() == TerminalStatus.ts0D_BatchCompleted)
            {
                try
                {
                    readDayReports();
                }
                catch (TerminalErrorException ex)
                {
                    if (ex.getCode() != 8)
                    {
                        throw ex;
                    }
                }
            }

            // Sent only once no completed batch is pending; the loop below then waits for the
            // terminal to report the next completed batch.
            context.connection.acknowledge();

            // Start of the three-minute window checked at the end of each poll.
            long startTime = System.currentTimeMillis();

            while (true)
            {
                StatusResponse status = context.connection.readStatus();

                switch (status.getStatus())
                {
                    case Unknown:
                    case ts81_ReconciliationNeeded:
                        throw new CardPaymentException("Terminal jest w niewłaściwym trybie: \"" + status.getStatus().getDescription() + "\"");

                    case ts80_AppInErrorState:
                        throw new CardPaymentException(status.getStatus().getDescription());

                    case ts0D_BatchCompleted:
                        try
                        {
                            readDayReports();
                        }
                        catch (TerminalErrorException ex)
                        {
                            if (ex.getCode() != 8)
                            {
                                throw ex;
                            }
                        }

                        // Success: the context is marked silent, needing confirmation, with both
                        // identifiers cleared; the error path and runLastTransaction apply the
                        // same four settings.
                        transaction.setSilent(true);
                        transaction.setRequireConfirm(true);
                        transaction.setTerminalId("");
                        transaction.setMerchantId("");

                        display.showMessage("Raport wydrukowany.");
                        // The confirmation stays on screen for 1.5 s before the screen is cleared.
                        StringUtils.sleep(1500);
                        display.clearScreen();
                        return;

                    // A result left on the terminal is read off. Only a rejected one stops the
                    // report; an accepted one is dropped and polling continues.
                    case ts06_WaitTrEnd:
                        TransactionResponse trr = context.connection.readTransactionResponse();
                        if (trr.result != TransactionResult.tr00_Accepted)
                        {
                            throw new TerminalResponseException(trr);
                        }
                }

                // Remaining time is 180000 ms minus the time elapsed; for example, 181000 ms after
                // startTime it is -1000 and the wait is abandoned with an exception.
                long timeout = 3 * 60 * 1000 - (System.currentTimeMillis() - startTime);
                if (timeout <= 0)
                {
                    throw new CardPaymentException("Upłynął maksymalny czas trwania transakcji. Coś się musiało zaciąć... Zobacz, co się dzieje z terminalem i uruchom płatność kartą jeszcze raz...");
                }

                StringUtils.sleep(600);
            }
        }
        catch (Exception ex)
        {
            transaction.setSilent(true);
            transaction.setRequireConfirm(true);
            transaction.setTerminalId("");
            transaction.setMerchantId("");

            display.showMessage(ex.getMessage());
            display.hideWaitDialog();
        }
    }

    /**
     * Brings the terminal to idle, starts the sale or refund, then follows it until an accepted
     * result can be returned. Before the start, completed batches are cleared. A result left from
     * an earlier purchase may be taken as this one if its amount matches and the cashier agrees. A
     * declined result comes back as TerminalResponseException and a wrong terminal mode as
     * CardPaymentException. A 15-minute limit runs from the start command.
     */
    private TransactionResponse waitForPurchaseResult(TransactionContext tx)
            throws CardPaymentException, TerminalResponseException, TerminalErrorException, TerminalIOException
    {
        // Set once the cashier agrees to download a report, so later completed batches in this
        // call are read without asking again.
        boolean dayReportPrintRequested = false;
        StatusResponse status;

        while (true)
        {
            status = context.connection.readStatus();

            switch (status.getStatus())
            {
                case ts81_ReconciliationNeeded:
                    throw new CardPaymentException("Terminal nie może wykonać żadnej operacji - zgłasza, że konieczne jest wykonanie zamknięcia dnia.");

                case ts80_AppInErrorState:
                    throw new CardPaymentException("Terminal nie może wykonać żadnej operacji - zgłasza, że jest w trybie błędu.");

                case ts0D_BatchCompleted:
                    try
                    {
                        // In silent mode, or after the cashier has already agreed, the report is
                        // read without a prompt; refusing the prompt aborts the sale.
                        if (context.silentMode || dayReportPrintRequested)
                        {
                            readDayReports();
                        }
                        else
                        {
                            if (display.requestInput("Terminal zgłasza gotowy raport. Czy ściągnąć raport z terminala?", null, CardPaymentUi.DisplayTarget.CASHIER))
                            {
                                readDayReports();
                                dayReportPrintRequested = true;
                            }
                            else
                            {
                                throw new CardPaymentException("Transakcja odrzucona - koniecznie pobranie raportu z terminala.");
                            }
                        }
                    }
                    catch (TerminalErrorException ex)
                    {
                        if (ex.getCode() != 8)
                            throw ex;
                    }
                    break;

                // A result from an earlier transaction is still waiting on the terminal. It is
                // offered to the cashier only if it is accepted and positive, is a purchase or
                // cashback, and its amount equals getDccAmount; otherwise it is read and dropped,
                // and polling goes on. For example, a pending 25.00 purchase while the current
                // sale is also 25.00 raises the question, while a pending 30.00 one is dropped.
                case ts06_WaitTrEnd:
                    TransactionResponse trr = context.connection.readTransactionResponse();
                    if (trr.result == TransactionResult.tr00_Accepted)
                    {
                        if (trr.getAmount().isPositive())
                        {
                            if ((trr.getTransactionType() == TransactionType.tt01_Purchase || trr.getTransactionType() == TransactionType.tt03_Cashback)
                                    && trr.getAmount().equals(tx.getDccAmount()))
                            {
                                context.logger.log(Level.FINE, "OKNO \"" + "Terminala zgłasza zakończoną płatność" + "\" ");
                                if (display.requestInput(String.format("Terminal zgłasza zakończenie wcześniejszej płatności na kwotę %s.\nCzy akceptować płatność jak bieżącą?", trr.getAmount().format("0.00")), null, CardPaymentUi.DisplayTarget.CASHIER))
                                {
                                    return trr;
                                }
                            }
                        }
                    }
                    break;

                // Idle terminal: the operation is started here and the inner loop follows it. That
                // loop leaves only by return or exception, so this case never falls through to
                // ts08_WaitBusy.
                case ts00_Idle:
                    String blikCode = null;

                    if (tx.getOperationType() == TransactionContext.OperationType.CPD_Sale)
                    {
                        // For a sale the operator may enter a BLIK code. A non-empty code is
                        // wrapped as a TLV string tag, and the tag's value bytes, turned back into
                        // a string, become the extra request data; with no code the request data
                        // stays empty.
                        blikCode = CardSlipPrinter.askBlikCode(display, tx);

                        String blikCodeRequestData = "";
                        if (blikCode != null && blikCode.length() > 0)
                        {
                            blikCodeRequestData += StringUtils.fromBytes(Tlv.stringTag((byte) -33, (byte) 2, blikCode, StringUtils.Encoding.UTF8).getValue());
                        }

                        context.connection.startSale(tx.getDccAmount(), "", blikCodeRequestData);
                    }
                    else if (tx.getOperationType() == TransactionContext.OperationType.CPD_Refund)
                    {
                        display.showMessage("Rozpoczęcie zwrotu na terminalu");
                        // A refund passes the context's attempt count to the terminal instead of
                        // request data.
                        context.connection.startRefund(tx.getDccAmount(), tx.getAttempts());
                    }
                    else
                    {
                        // waitForPurchaseResult is reached from onEvent only for sale and refund,
                        // so any other type stops here with an error.
                        throw new CardPaymentException("Błąd programisty - nieprawidłowy typ operacji");
                    }

                    // The 15-minute limit is measured from the start command, not from entry to
                    // this method.
                    long startTime = System.currentTimeMillis();

                    while (true)
                    {
                        status = context.connection.readStatus();

                        switch (status.getStatus())
                        {
                            // Once the operation has started, an idle, batch-completed,
                            // reconciliation or unknown state means the terminal is not in the
                            // transaction, so it is aborted.
                            case Unknown:
                            case ts81_ReconciliationNeeded:
                            case ts00_Idle:
                            case ts0D_BatchCompleted:
                                throw new CardPaymentException("Terminal jest w niewłaściwym trybie: \"" + status.getStatus().getDescription() + "\"");

                            case ts80_AppInErrorState:
                                throw new CardPaymentException(status.getStatus().getDescription());

                            // The terminal waits for a signature, so the slip is printed for the
                            // customer to sign and polling continues.
                            case ts05_WaitSign:
                                printSignatureSlip(tx);
                                break;

                            // Final result of the started operation. An accepted result is
                            // returned to onEvent; any other result becomes a
                            // TerminalResponseException carrying the response, which onEvent uses
                            // for the decline or cancel slip.
                            case ts06_WaitTrEnd:
                                TransactionResponse trRes2 = context.connection.readTransactionResponse();
                                if (trRes2.result != TransactionResult.tr00_Accepted)
                                    throw new TerminalResponseException(trRes2);
                                else
                                    return trRes2;

                            case ts0E_DCCCurrency:
                                display.showMessage("Wybór waluty");
                                break;

                            case ts01_WaitCard:
                                // The terminal's detail text, when present, is shown instead of
                                // the generic description of the status.
                                display.showMessage(status.getDetailText().isEmpty() ? status.getStatus().getDescription() : status.getDetailText());
                                // podczas oczekiwania na kartę bez obsługi pytań terminala i limitu czasu
                                StringUtils.sleep(600);
                                continue;

                            case ts02_WaitPIN:
                            case ts03_WaitEMVApp:
                            case ts04_WaitHost:
                            case ts07_WaitNoCard:
                            case ts08_WaitBusy:
                            case ts09_InProgress:
                            case ts0B_WaitAuthCode:
                            case ts0C_WaitAction:
                            case ts0A_WaitCopy:
                            case ts0F_CashBackAmount:
                            case ts10_CheckCardCompleted:
                            case ts12_TransactionAccepted:
                                display.showMessage(status.getDetailText().isEmpty() ? status.getStatus().getDescription() : status.getDetailText());
                                break;

                            default:
                                break;
                        }

                        // A status with detail fields may be a question from the terminal;
                        // handleDisplayMessage decides whether to ask the operator, refuse the
                        // question or ignore it.
                        if (status.hasDetails())
                        {
                            handleDisplayMessage(status, tx);
                        }

                        // Remaining time is 900000 ms minus the time elapsed since the start
                        // command; at 900001 ms elapsed it is -1 and the operation is abandoned
                        // with an exception.
                        long timeout = 15 * 60 * 1000 - (System.currentTimeMillis() - startTime);
                        if (timeout <= 0)
                        {
                            throw new CardPaymentException("Upłynął maksymalny czas trwania transakcji. Coś się musiało zaciąć... Zobacz, co się dzieje z terminalem i uruchom płatność kartą jeszcze raz...");
                        }

                        StringUtils.sleep(600);
                    }

                // A busy terminal before the start aborts at once instead of waiting.
                case ts08_WaitBusy:
                    throw new CardPaymentException("Terminal zgłasza zajętość, zweryfikuj jego stan i ponów operację.");

                // Any other state before the start waits one more second, on top of the 600 ms
                // below, then polls again.
                default:
                    StringUtils.sleep(1000);
                    break;
            }
            StringUtils.sleep(600);
        }
    }

    /**
     * Prints a day report view on the payment printer; a printing failure is only logged, so the
     * caller carries on.
     */
    private void printDayReport(DailyReport.ReportView report)
    {
        try
        {
            context.paymentTerminal.configure(false, false, "");
            context.paymentTerminal.printReport(report, PaymentTerminal.ReceiptFormat.UNKNOWN);
        }
        catch (PaymentProcessException ex)
        {
            context.logger.log(Level.SEVERE, "Wystapił błąd podczas wydruku raportu zakmnięcia dnia: " + ex.toString());
        }
    }

    /**
     * Reprints the slip of the terminal's last transaction. The terminal is polled until it is
     * idle: completed batches are read as day reports, pending results are read and dropped, and
     * any other state gets the escape reply. Once the terminal is idle, the last transaction is
     * fetched and its slip is printed by result and authorisation method. Failures are shown to
     * the operator, and no Exception leaves the method.
     */
    private void runLastTransaction(TransactionContext transaction)
    {
        try
        {
            while (true)
            {
                StatusResponse status = context.connection.readStatus();

                switch (status.getStatus())
                {
                    case ts81_ReconciliationNeeded:
                        throw new CardPaymentException("Terminal nie może wykonać żadnej operacji - zgłasza, że konieczne jest wykonanie uzgodnienie (ang.: reconciliation).");

                    case ts80_AppInErrorState:
                        throw new CardPaymentException("Terminal nie może wykonać żadnej operacji - zgłasza, że jest w trybie błędu.");

                    case ts0D_BatchCompleted:
                        try
                        {
                            readDayReports();
                        }
                        catch (TerminalErrorException ex)
                        {
                            if (ex.getCode() != 8)
                            {
                                throw ex;
                            }
                        }
                        break;

                    // A pending result is read only to clear it from the terminal; it is not
                    // printed.
                    case ts06_WaitTrEnd:
                        context.connection.readTransactionResponse();
                        break;

                    case ts00_Idle:
                        display.showMessage("Pobieranie ostatniej transakcji...");
                        TransactionResponse transactionResponse = context.connection.readLastTransaction();

                        try
                        {
                            // The printer is set up with the account label before printing; if
                            // that fails, the method aborts with a message rather than trying to
                            // print.
                            context.paymentTerminal.configure(false, false, transactionResponse.accountLabel);
                        }
                        catch (PaymentProcessException ex)
                        {
                            context.logger.log(Level.SEVERE, "Nie udało się zwolnienie drukarki.", ex);
                            throw new CardPaymentException("Nie udało się zwolnienie drukarki.");
                        }

                        display.showMessage("Drukowanie potwierdzenia...");
                        try
                        {
                            // Slip type by result: an accepted contactless result gives
                            // NON_APPROVAL; an accepted contact result follows PIN or signature,
                            // with NON_APPROVAL for other methods; a user interruption gives
                            // CANCEL; every other result gives DECLINE.
                            if (transactionResponse.result == TransactionResult.tr00_Accepted)
                            {
                                if (transactionResponse.isContactless())
                                {
                                    CardSlipPrinter.printByResultType(PaymentTerminal.AuthorizationResult.NON_APPROVAL, context.paymentTerminal, transactionResponse.receiptFor(transaction), false);
                                }
                                else
                                {
                                    switch (transactionResponse.getAuthMethod())
                                    {
                                        case am_PIN:
                                            CardSlipPrinter.printByResultType(PaymentTerminal.AuthorizationResult.PIN, context.paymentTerminal, transactionResponse.receiptFor(transaction), false);
                                            break;

                                        case am_Signature:
                                            CardSlipPrinter.printByResultType(PaymentTerminal.AuthorizationResult.SIGNATURE, context.paymentTerminal, transactionResponse.receiptFor(transaction), false);
                                            break;

                                        default:
                                            CardSlipPrinter.printByResultType(PaymentTerminal.AuthorizationResult.NON_APPROVAL, context.paymentTerminal, transactionResponse.receiptFor(transaction), false);
                                            break;
                                    }
                                }
                            }
                            else if (transactionResponse.result == TransactionResult.tr07_TransactionInterruptedByUser)
                            {
                                CardSlipPrinter.printByResultType(PaymentTerminal.AuthorizationResult.CANCEL, context.paymentTerminal, transactionResponse.receiptFor(transaction), false);
                            }
                            else
                            {
                                CardSlipPrinter.printByResultType(PaymentTerminal.AuthorizationResult.DECLINE, context.paymentTerminal, transactionResponse.receiptFor(transaction), false);
                            }
                        }
                        catch (PaymentProcessException ex)
                        {
                            context.logger.log(Level.SEVERE, "Nie udał się wydruk ostatniej transakcji.", ex);
                            throw new CardPaymentException("Nie udał się wydruk ostatniej transakcji.");
                        }

                        transaction.setSilent(true);
                        transaction.setRequireConfirm(true);
                        transaction.setTerminalId("");
                        transaction.setMerchantId("");

                        display.showMessage("Operacja zakończona.");
                        StringUtils.sleep(1500);
                        display.hideWaitDialog();
                        return;

                    // Any other state gets the escape reply and is polled again after about 1.6 s
                    // in total, the 1000 ms here plus the 600 ms below.
                    default:
                        sendEscape();
                        StringUtils.sleep(1000);
                        break;
                }

                StringUtils.sleep(600);
            }
        }
        catch (Exception ex)
        {
            // Failure path: same closing settings as success, with the exception text shown to the
            // operator.
            transaction.setSilent(true);
            transaction.setRequireConfirm(true);
            transaction.setTerminalId("");
            transaction.setMerchantId("");

            display.showMessage(ex.getMessage());
            display.hideWaitDialog();
        }
    }

    /**
     * Reads the current transaction response and prints it as a SIGNATURE slip. If printer setup
     * fails, the escape reply is sent but printing is still tried. A print failure is only logged
     * and the caller keeps polling; terminal errors from the read or the escape still propagate.
     */
    private void printSignatureSlip(TransactionContext tx)
            throws TerminalErrorException, TerminalIOException
    {
        TransactionResponse trRes2 = context.connection.readTransactionResponse();

        try
        {
            context.paymentTerminal.configure(false, false, trRes2.accountLabel);
        }
        catch (PaymentProcessException ex)
        {
            context.logger.log(Level.SEVERE, "Nie udało się zwolnienie drukarki (wydruk potwierdzenia do podpisu).", ex);
            sendEscape();
        }

        try
        {
            CardSlipPrinter.printByResultType(PaymentTerminal.AuthorizationResult.SIGNATURE, context.paymentTerminal, trRes2.receiptFor(tx), false);
        }
        catch (PaymentProcessException ex)
        {
            context.logger.log(Level.SEVERE, "Nie udał się wydruk pokwitowania do podpisu.", ex);
        }
    }

    /**
     * Turns a terminal status with detail fields into an operator dialog and sends the answer back
     * as a reply to that status message. The detail count chooses the dialog type, the first
     * character of the detail code chooses the input type, and the detail level serves as the
     * maximum input length. Some questions are refused without a dialog. The dialog runs on its
     * own thread while this method keeps polling the terminal.
     */
    private void handleDisplayMessage(final StatusResponse status, final TransactionContext tx)
            throws CardPaymentException, TerminalErrorException, TerminalIOException
    {
        CardPaymentUi.DialogType dialogType;
        CardPaymentUi.InputType inputMode;
        // The reply suffix defaults to escape, which is kept for any button other than Yes or Ok;
        // Yes maps to newline, and Ok appends nothing.
        String result = "\\e";

        // A detail count of 1 is ignored; 0 or 2 return when the detail code is empty; 3 becomes a
        // yes/no question; any other count is an Ok dialog. For example, count 2 with an empty
        // code returns without replying.
        switch (status.getDetailCount())
        {
            default:
                dialogType = CardPaymentUi.DialogType.Ok;
                break;

            case 0:
            case 2:
                if (status.getDetailCode().length() == 0)
                {
                    return;
                }
                dialogType = CardPaymentUi.DialogType.Ok;
                break;

            case 1:
                return;

            case 3:
                dialogType = CardPaymentUi.DialogType.YesNo;
                break;

        }

        // During currency selection the detail text is shown as a menu, whatever the count.
        if (status.getStatus() == TerminalStatus.ts0E_DCCCurrency)
        {
            dialogType = CardPaymentUi.DialogType.Menu;
        }

        // The input type comes from the first character of the detail code: N or n is numeric, or
        // an amount when the detail level exceeds 2; A or a is Capital; S and anything else is
        // AlphaNum. For example, code N with level 3 gives Amount.
        if (status.getDetailCode().length() == 0)
        {
            inputMode = CardPaymentUi.InputType.None;
        }
        else
        {
            switch (status.getDetailCode().charAt(0))
            {
                case 'N':
                case 'n':
                    if (status.getDetailLevel() > 2)
                    {
                        inputMode = CardPaymentUi.InputType.Amount;
                    }
                    else
                    {
                        inputMode = CardPaymentUi.InputType.Num;
                    }
                    break;

                case 'S':
                    inputMode = CardPaymentUi.InputType.AlphaNum;
                    break;

                case 'A':
                    inputMode = CardPaymentUi.InputType.Capital;
                    break;

                case 'a':
                    inputMode = CardPaymentUi.InputType.Capital;
                    break;

                default:
                    inputMode = CardPaymentUi.InputType.AlphaNum;
                    break;
            }
        }

        // Press-any-key prompts are left unanswered here.
        if (status.getDetailText().contains("naciśnij dowolny klawisz"))
        {
            return;
        }

        // Cashback questions, matched in the lowercased detail text, get the escape reply unless
        // cashback is enabled and this is a sale that is not a reversal.
        if ((status.getDetailText().toLowerCase().contains("cashback") || status.getDetailText().toLowerCase().contains("wypłatą gotówki"))
                && (!(context.cashbackEnabled)
                || tx.getOperationType() != TransactionContext.OperationType.CPD_Sale
                || tx.isReversal()))
        {
            this.context.connection.sendReply(status.getMessage(), "\\e");
            return;
        }

        // A currency-change question during a refund gets the escape reply without asking the
        // operator.
        if (tx.getOperationType() == TransactionContext.OperationType.CPD_Refund && status.getDetailText().toLowerCase().contains("zmiana waluty?"))
        {
            this.context.connection.sendReply(status.getMessage(), "\\e");
            return;
        }

        TransactionDialogTask result2 = new TransactionDialogTask(dialogType, status.getDetailText(), inputMode, status.getDetailLevel(), status.getStatus());

        // The dialog blocks its own thread so that this thread can keep polling the terminal while
        // the operator decides.
        new Thread(result2, "TESV2TransactionDialogTread").start();

        // Polls every 2 s while the dialog is open. A declined transaction aborts with an
        // exception. A transaction-result state returns without replying, leaving the dialog
        // thread to finish on its own.
        while (!result2.isFinished())
        {
            StatusResponse x = this.context.connection.readStatus();

            if (x.getDetailText().toLowerCase().contains("transakcja odrzucona"))
            {
                display.showMessage("Transakcja odrzucona");
                throw new CardPaymentException("Transakcja odrzucona naciśnij dowolny klawisz");
            }

            if (this.context.connection.readStatus().getStatus() == TerminalStatus.ts06_WaitTrEnd)
            {
                return;
            }

            StringUtils.sleep(2000);
        }

        switch (result2.getResult().getResult())
        {
            case Yes:
                result = "\\n";
                break;

            case Ok:
                result = "";
                break;

            default:
                break;
        }

        // The typed or chosen label becomes the reply text, adjusted below for amounts and menus.
        String chosen = result2.getResult().getLabel();

        // Amounts are formatted with two decimals and the dots removed, so an entry of 12.5
        // becomes 12.50 and is sent as 1250.
        if (inputMode == CardPaymentUi.InputType.Amount)
        {
            chosen = Amounts.parse(chosen).format("0.00");
            chosen = chosen.replaceAll("\\.", "");
        }

        // A menu answer is sent as the 1-based position of the chosen label in the
        // semicolon-separated detail text, or 0 if no entry matches; for example, choosing B from
        // A;B;C sends 2.
        if (dialogType == CardPaymentUi.DialogType.Menu)
        {
            String[] values = StringUtils.split(status.getDetailText(), ";");
            int nChosen = 0;

            for (int i = 0; i < values.length; i++)
            {
                if (values[i].equals(result2.getResult().getLabel()))
                {
                    nChosen = (i + 1);
                    break;
                }
            }
            chosen = Integer.toString(nChosen);
        }

        // A failed reply is logged as a warning and not rethrown, so the caller keeps polling.
        try
        {
            this.context.connection.sendReply(status.getMessage(), chosen + result);
        }
        catch (Exception e)
        {
            this.context.logger.log(Level.WARNING, "Błąd odbioru potwierdzenia odpowiedzi: " + e.getLocalizedMessage());
        }
    }

    /**
     * Reads day-report records numbered from 1 until the terminal answers with error code 8, then
     * calls readReconciliation. It builds a DailyReport from the records, writes it to the context
     * directory, and prints it if it holds transactions. Terminal errors with other codes
     * propagate.
     */
    private void readDayReports()
            throws TerminalErrorException, TerminalIOException
    {
        int i = 1;
        ArrayList<TransactionResponse> transactionResponses = new ArrayList<>();
        while (true)
        {
            try
            {
                display.showMessage(String.format("Odczyt raportu dziennego z terminala [%d] ...", i));
                TransactionResponse trResponse = context.connection.readDayReport(i);
                transactionResponses.add(trResponse);
                // The index grows only after a record is read, so the first failing index ends the
                // sequence.
                i++;
            }
            catch (TerminalErrorException ex)
            {
                if (ex.getCode() == 8)
                {
                    break;
                }
                throw ex;
            }
        }

        display.showMessage("Kasowanie raportu na terminalu...");

        ReconciliationInfo recon = context.connection.readReconciliation();

        display.showMessage("Wydruk raportu dziennego...");

        DailyReport dailyReport = new DailyReport(context.xmlWriterProvider);
        // The report date format comes from the reconciliation data.
        dailyReport.setDateFormatter(recon.reconDate);

        // The header comes from the first record, and the trace-number range runs from the first
        // record to the last; with no records these fields stay unset.
        if (transactionResponses.size() > 0)
        {
            dailyReport.setMerchantId(transactionResponses.get(0).referenceNumber);
            dailyReport.setTerminalId(transactionResponses.get(0).footer);
            dailyReport.setBeginTime(String.valueOf(transactionResponses.get(0).traceNumber));
            dailyReport.setEndTime(String.valueOf(transactionResponses.get(transactionResponses.size() - 1).traceNumber));
        }

        for (TransactionResponse tr : transactionResponses)
        {
            dailyReport.addTransaction(tr.buildRecord());
        }

        // A failure writing the report file is only logged; printing still follows.
        try
        {
            dailyReport.writeTo(context.directory);
        }
        catch (Exception ex)
        {
            context.logger.log(Level.SEVERE, "Wystapił błąd podczas wydruku raportu zakmnięcia dnia: " + ex.toString());
        }

        // Printing is skipped when the report view has no transactions.
        if (dailyReport.asReportView().getTransactions().size() > 0)
        {
            printDayReport(dailyReport.asReportView());
        }
    }

    /**
     * Entry point for one operation. For sale and refund, the accepted result is printed according
     * to copyMode and authorisation method, the context gets the account label and any positive
     * total amount, and the operator sees a confirmation. Any exception prints a cancel, decline
     * or error slip and leaves the context non-silent, with the message stored as terminal id. The
     * connection session is ended in every case.
     */
    @Override
    public void onEvent(TransactionContext tx)
    {
        display.hideMessage();
        display.showMessage("Łączenie z terminalem...");

        try
        {
            // Day report and last transaction catch their own Exceptions, so failures of those two
            // routines do not reach the catch below; other operation types do nothing but still
            // end the session.
            switch (tx.getOperationType())
            {
                case CPD_DayReport:
                    context.logger.log(Level.FINE, "-> Rozpoczęcie raportu zamknięcie dnia");
                    runDayReport(tx);
                    return;

                case CPD_LastTransaction:
                    context.logger.log(Level.FINE, "-> Rozpoczęcie raportu ostatniej transakcji");
                    runLastTransaction(tx);
                    return;

                case CPD_Sale:
                case CPD_Refund:
                    context.logger.log(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %szł", tx.getDccAmount().format("0.00")));
                    TransactionResponse trRes = waitForPurchaseResult(tx);
                    // With copy mode NONE nothing is printed. Any Throwable while printing is
                    // caught, so a print problem never turns the accepted transaction into a
                    // failure; the operator is told the payment itself went through.
                    if (context.copyMode != PaymentTerminal.ReceiptCopyMode.NONE)
                    {
                        try
                        {
                            display.showMessage("Trwa wydruk...");
                            context.paymentTerminal.configure(true, true, trRes.accountLabel);

                            if (trRes.isContactless())
                            {
                                CardSlipPrinter.printReceipt(context.copyMode, PaymentTerminal.AuthorizationResult.NON_APPROVAL, context.paymentTerminal, context.receiptTerminal, trRes.receiptFor(tx), display);
                            }
                            else
                            {
                                switch (trRes.getAuthMethod())
                                {
                                    case am_PIN:
                                        CardSlipPrinter.printReceipt(context.copyMode, PaymentTerminal.AuthorizationResult.PIN, context.paymentTerminal, context.receiptTerminal, trRes.receiptFor(tx), display);
                                        break;

                                    case am_Signature:
                                        CardSlipPrinter.printByResultType(PaymentTerminal.AuthorizationResult.SIGNATURE, context.paymentTerminal, trRes.receiptFor(tx), true);
                                        break;

                                    default:
                                        CardSlipPrinter.printReceipt(context.copyMode, PaymentTerminal.AuthorizationResult.NON_APPROVAL, context.paymentTerminal, context.receiptTerminal, trRes.receiptFor(tx), display);
                                        break;
                                }
                            }
                        }
                        catch (Throwable ex)
                        {
                            context.logger.log(Level.WARNING, "Błąd podczas wydruku potwiedzenia/paragonu", ex);
                            display.showStatus("Transakcja UDANA! Pieniądze z konta pobrane. Nie udał się tylko wydruk potwierdzenia z powodu problemu z drukarką lub akceptacją paragonu.");
                        }
                    }
                    tx.setSilent(true);
                    tx.setRequireConfirm(true);
                    tx.setTerminalId("");
                    tx.setMerchantId(trRes != null ? trRes.accountLabel : "");

                    // The terminal's totalAmount, when positive, replaces the context amount only
                    // if cashback is enabled and this is a sale that is not a reversal; otherwise
                    // a warning is logged and shown, and the amount stays. For example, with
                    // cashback disabled, a totalAmount of 50.00 only warns.
                    Decimal cashback = trRes.totalAmount;
                    if (cashback != null && cashback.isPositive())
                    {
                        if (context.cashbackEnabled
                                && tx.getOperationType() == TransactionContext.OperationType.CPD_Sale
                                && !tx.isReversal())
                        {
                            tx.setAmount(trRes.totalAmount);
                        }
                        else
                        {
                            context.logger.log(Level.WARNING, "Uwaga! Terminal przysyła Cashback na kwotę " + trRes.totalAmount.format("0.00") + ", ale moduł nie został zakupiony lub niewłaściwy tryb operacji. Cashback nie będzie zapisany w programie.");
                            display.showStatus("Uwaga!\nTerminal przysyła Cashback na kwotę " + trRes.totalAmount.format("0.00") + ", ale moduł nie został zakupiony lub niewłaściwy tryb operacji.\nCashback nie będzie zapisany w programie.");
                        }
                    }

                    display.showMessage("Transakcja zaakceptowana.");
                    StringUtils.sleep(1500);
                    display.clearScreen();
                    return;

                default:
                    break;
            }
        }
        catch (Exception ex)
        {
            // Failure path for sale and refund. The printer is set up again and a slip is printed:
            // CANCEL for a user interruption, DECLINE for any other terminal response, and ERROR
            // with empty document data for every other exception.
            context.logger.log(Level.WARNING, "<- " + ex.getMessage());
            try
            {
                context.paymentTerminal.configure(true, false, "");

                if (ex instanceof TerminalResponseException)
                {
                    TerminalResponseException ex2 = (TerminalResponseException) ex;
                    PaymentTerminal.TransactionData data = ex2.getResponse().receiptFor(tx);

                    if (ex2.getResponse().result == TransactionResult.tr07_TransactionInterruptedByUser)
                    {
                        CardSlipPrinter.printReceipt(context.copyMode, PaymentTerminal.AuthorizationResult.CANCEL, context.paymentTerminal, context.receiptTerminal, data, display);
                    }
                    else
                    {
                        CardSlipPrinter.printReceipt(context.copyMode, PaymentTerminal.AuthorizationResult.DECLINE, context.paymentTerminal, context.receiptTerminal, data, display);
                    }
                }
                else
                {
                    EmptyDocumentData data = new EmptyDocumentData(tx);
                    CardSlipPrinter.printReceipt(context.copyMode, PaymentTerminal.AuthorizationResult.ERROR, context.paymentTerminal, context.receiptTerminal, data, display);
                }

            }
            catch (PaymentProcessException ex2)
            {
                // If even the failure slip cannot be printed, the error is reported through the UI
                // and the context is still updated below.
                display.logError("Transakcja nieudana. ODMOWA. Nie udał się też wydruk pokwitowania odmowy. ", ex);
            }

            // Unlike the success path, silent is false and the error message is stored as the
            // terminal id.
            tx.setSilent(false);
            tx.setRequireConfirm(true);
            tx.setTerminalId(ex.getMessage());
            tx.setMerchantId("");

            display.showMessage(ex.getMessage());
            display.hideWaitDialog();
        }
        finally
        {
            // Runs after every operation type, whether it succeeded or failed.
            context.connection.endSession();
        }
    }

    // Okno z pytaniem terminala, wyświetlane w osobnym wątku
    private class TransactionDialogTask implements Runnable
    {
        /**
         * Fields are set once here and read by run on the dialog thread.
         */
        public TransactionDialogTask(CardPaymentUi.DialogType dialogType, String message, CardPaymentUi.InputType inputMode, int maxLength, TerminalStatus status)
        {
            this.dialogType = dialogType;
            this.message = message;
            this.inputMode = inputMode;
            this.maxLength = maxLength;
            this.status = status;
        }

        CardPaymentUi.DialogType dialogType;
        String message;
        CardPaymentUi.InputType inputMode;
        int maxLength;
        TerminalStatus status;

        /**
         * Set only after result is stored; handleDisplayMessage calls getResult only after
         * isFinished returns true.
         */
        private boolean finished = false;
        private CardPaymentUi.DialogButton result = null;

        public CardPaymentUi.DialogButton getResult()
        {
            return result;
        }

        public boolean isFinished()
        {
            return finished;
        }

        @Override
        public void run()
        {
            // The copy question gets a timeout of 55; every other dialog passes 0.
            int timeout = 0;

            if (status == TerminalStatus.ts0A_WaitCopy)
            {
                timeout += 55;
            }

            context.logger.log(Level.FINE, "OKNO \"" + message + "\"");
            // Blocks this thread until the operator answers; the returned button and its label
            // become the reply built in handleDisplayMessage.
            result = display.createPaymentOperation(dialogType, "Terminal pyta...", message, null, inputMode, maxLength, timeout, CardPaymentUi.OperatorRole.OPERATOR, null);
            finished = true;
        }
    }
}
