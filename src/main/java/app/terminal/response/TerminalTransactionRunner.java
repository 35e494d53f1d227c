/*
 * Drives a card payment terminal over context.connection for sales, refunds, reversals, day-end
 * reports and reprints of the last transaction, and shows progress through CardPaymentUi. onEvent
 * is the entry point and routes each request by its operation type. For payments, runTransaction
 * polls the terminal status every two seconds, starts the operation once the terminal is idle,
 * answers terminal prompts through handleTerminalPrompt and returns the accepted transaction end.
 * Receipts and reports are printed through context.settings and CardSlipPrinter, and the outcome
 * is written back into the TransactionContext. The cancelled flag links runTransaction's polling
 * loop to its final accept check, and the connection is disconnected when every onEvent call ends.
 */
package app.terminal.response;

import java.util.ArrayList;
import java.util.logging.Level;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.CardPaymentUi.DialogButton;
import app.tlv.CardPaymentUi.DialogType;
import app.tlv.CardPaymentUi.InputType;
import app.tlv.CardPaymentUi.OperatorRole;
import app.tlv.CardSlipPrinter;
import app.tlv.DailyReport;
import app.tlv.EventHandler;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import app.tlv.PaymentTerminal.AuthorizationResult;
import app.tlv.PaymentTerminal.TransactionData;
import app.tlv.TransactionContext;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

/**
 * Handles one terminal operation per onEvent call by holding no per-call state except the
 * cancelled flag, so calls are expected to run one at a time on the same instance.
 */
final class TerminalTransactionRunner implements EventHandler
{
    /**
     * Set while polling when the terminal's detail text reports a cancelled transaction; an
     * accepted result read afterwards is then raised as TransactionAbortedException with the flag
     * passed along.
     */
    private boolean cancelled = false;

	private final CardPaymentUi ui;
	/**
	 * Supplies the terminal connection, the printer settings, the log sink and the feature flags
	 * (enabled, IPNetwork, printMode) that steer every branch below.
	 */
	private final ElbeVikTerminal context;

	public TerminalTransactionRunner(CardPaymentUi ui, ElbeVikTerminal context) {
		this.ui = ui;
		this.context = context;
	}

	/**
	 * Replies to whatever message the terminal is showing now with the "\e" code, which is the
	 * same reply handleTerminalPrompt sends when a dialog is not answered Yes or Ok; used for
	 * unexpected statuses and when the printer cannot be set up for a signature slip.
	 */
	private void abort() throws TerminalErrorException, PaymentException {
		StatusResponse fr = context.connection.readStatus(); // status -> response
		context.connection.confirm(fr.getMessage(), "\\e"); // confirm -> response
	}

	/**
	 * Runs the day-end report: it first drains any batch the terminal already has ready, then
	 * requests a new report and polls every two seconds for up to three minutes until the batch is
	 * completed and fetched. Every failure is caught here and shown to the user rather than
	 * thrown.
	 */
	private void runDayReport(TransactionContext transactionData)
	{
		try {

			// A report already pending on the terminal is fetched first, so that the new request
			// below starts from a terminal with no finished batch waiting.
			while (context.connection.readStatus().getStatus() == TerminalStatus.ts0D_BatchCompleted) {
				try {
					fetchDayReport();
				} catch (TerminalErrorException e) {
					// Error code 8 is the same code fetchDayReport treats as "no more records", so
					// it is not treated as a failure here either.
					if (e.getCode() != 8)
						throw e;
				}
			}

			// After this request the terminal changes status asynchronously, so the loop below
			// keeps polling rather than waiting for one reply.
			context.connection.requestDayReport();

			// czekaj na zmianę statusu
			long timeSpent = System.currentTimeMillis();
			// 180000 ms is three minutes; with a two second pause per round that allows about
			// ninety status reads before giving up.
			long timeoutMs = 180000;

			while (true)
			{
				StatusResponse fr = context.connection.readStatus(); // status -> response

				switch (fr.getStatus())
				{
					case ts0D_BatchCompleted:
						try {
							fetchDayReport();
						} catch (TerminalErrorException e) {
							if (e.getCode() != 8)
								throw e;
						}

                        // Marks the context as finished quietly but still needing confirmation,
                        // with empty terminal and merchant ids, which is the same pattern the
                        // failure path uses.
                        transactionData.setSilent(true);
                        transactionData.setRequireConfirm(true);
                        transactionData.setTerminalId("");
                        transactionData.setMerchantId("");
                        ui.showMessage("Raport wydrukowany.");

						// Keeps the "report printed" message visible for 1.5 s before the screen
						// is cleared.
						StringUtils.sleep(1500);

						ui.clearScreen();
						return;

					case ts81_ReconciliationNeeded:
					case Unknown:
						throw new CardPaymentException("Terminal jest w niewłaściwym trybie: \"" + fr.getStatus().getDescription() + "\"");
					case ts80_AppInErrorState:
						throw new CardPaymentException(fr.getStatus().getDescription());
					// A transaction end left over on the terminal is read here to clear it; a
					// non-accepted one stops the report, while an accepted one falls through to
					// default and polling continues.
					case ts06_WaitTrEnd: {
						TransactionEndResponse r = context.connection.readTransactionEnd(); // status -> response
						if (r.result != TransactionResult.tr00_Accepted)
							throw new TransactionAbortedException(r, false);
					} // case

					default:
						break;
				}

				// Elapsed time is measured from just before polling began, for example a start at
				// t=0 and a check at t=181000 gives -1000 remaining and ends the loop.
				long timeRemaining = timeoutMs - (System.currentTimeMillis() - timeSpent);
				if (timeRemaining <= 0)
					throw new CardPaymentException("Upłynął maksymalny czas trwania transakcji. Coś się musiało zaciąć... Zobacz, co się dzieje z terminalem i uruchom płatność kartą jeszcze raz...");

				StringUtils.sleep(2000);
			} // while


		}
		catch (Exception err) {
            // On any error the message goes to the user and the wait dialog is hidden; the context
            // gets the same silent and confirm flags as on success.
            transactionData.setSilent(true);
            transactionData.setRequireConfirm(true);
            transactionData.setTerminalId("");
            transactionData.setMerchantId("");
            ui.showMessage(err.getMessage());
            ui.hideWaitDialog();
		}
	}

	/**
	 * Polls the terminal until a transaction end can be returned as the current payment. It
	 * handles reports pending on the terminal and results left over from earlier payments, starts
	 * the requested operation from the idle state, and then follows it through an inner loop of
	 * prompts until it is accepted, aborted or times out.
	 */
	private TransactionEndResponse runTransaction(TransactionContext transactionData)
            throws TransactionAbortedException, TerminalErrorException, PaymentException, CardPaymentException
    {
        // Lets the cashier's answer to the pending report question count only once per call; once
        // a report has been fetched after a yes, later pending reports are fetched without asking.
        boolean dayReportPrinted = false;
        // Reset for each new transaction so that a cancellation seen during an earlier call cannot
        // reject this one.
        cancelled = false;
		while (true)
		{
			StatusResponse fr = context.connection.readStatus(); // status -> response

            switch (fr.getStatus())
            {
                case ts0D_BatchCompleted:
                    try {
                        // With context.enabled set, pending reports are fetched automatically;
                        // otherwise the cashier must agree, and refusing cancels the payment
                        // because the terminal will not go on while the batch waits.
                        if (context.enabled || dayReportPrinted) {
                            fetchDayReport();
                        } else {
                            boolean printReport = ui.requestInput("Terminal zgłasza gotowy raport. Czy ściągnąć raport z terminala?", null, CardPaymentUi.DisplayTarget.CASHIER);
                            if (printReport) {
                                fetchDayReport();
                                dayReportPrinted = true;
                            }
                            else {
                                throw new CardPaymentException("Transakcja odrzucona - koniecznie pobranie raportu z terminala.");
                            }
                            // Leaves the switch after the interactive fetch; the automatic fetch
                            // reaches the break below instead, and both then wait two seconds
                            // before polling again.
                            break;
                        }
                    } catch (TerminalErrorException e) {
                        if (e.getCode() != 8)
                            throw e;
                    }

                    break;

                case ts81_ReconciliationNeeded:
                    throw new CardPaymentException("Terminal nie może wykonać żadnej operacji - zgłasza, że konieczne jest wykonanie uzgodnienie (ang.: reconciliation).");
                case ts80_AppInErrorState:
                    throw new CardPaymentException("Terminal nie może wykonać żadnej operacji - zgłasza, że jest w trybie błędu.");
                // A transaction end found before this call started anything belongs to an earlier
                // payment. Only an accepted purchase or cashback with a positive amount is offered
                // to the cashier as this payment; anything else, or a refusal, is consumed and
                // polling continues.
                case ts06_WaitTrEnd:
                {
                    TransactionEndResponse r = context.connection.readTransactionEnd(); // status -> response
                    if(r.result == TransactionResult.tr00_Accepted &&
                            r.getEffectiveAmount().isPositive() &&
                            (r.getTransactionType() == TransactionType.tt01_Purchase || r.getTransactionType() == TransactionType.tt03_Cashback) ){
                        context.logSink.log(Level.FINE, "OKNO \"Terminala zgłasza zakończoną płatność\" ");
                        // Example: an effective amount of 25 is shown as "25.00" in the question
                        // to the cashier.
                        String msg = String.format("Terminal zgłasza zakończenie wcześniejszej płatności na kwotę %s.\nCzy akceptować płatność jak bieżącą?", r.getEffectiveAmount().format("0.00"));
                        boolean confirm = ui.requestInput(msg, null, CardPaymentUi.DisplayTarget.CASHIER);
                        if(confirm){
                            return r;
                        }
                    }
                    break;
                }
                // From idle the requested operation is started with the DCC amount; refunds and
                // reversals also pass getAttempts(). Any other operation type is rejected before
                // the terminal is touched.
                case ts00_Idle:
                {
                    if (transactionData.getOperationType() == TransactionContext.OperationType.CPD_Sale) {
                        // rozpocznij
                        context.connection.startSale(transactionData.getDccAmount(), ""); // status -> status
                    }
                    else if (transactionData.getOperationType() == TransactionContext.OperationType.CPD_Refund) {
                        // rozpocznij zwrot
                        ui.showMessage("Rozpoczęcie zwrotu na terminalu");
                        context.connection.startRefund(transactionData.getDccAmount(),
                                transactionData.getAttempts()); // status -> status
                    }
                    else if (transactionData.getOperationType() == TransactionContext.OperationType.CPD_Reversal) {
                        // rozpocznij uniewaznienie
                        ui.showMessage("Rozpoczęcie unieważnienia na terminalu");
                        context.connection.startReversal(transactionData.getDccAmount(), transactionData.getAttempts()); // status -> status
                    }
                    else {
                        throw new CardPaymentException("Błąd programisty - nieprawidłowy typ operacji");
                    }

                    // czekaj na zmianę statusu
                    long timeSpent = System.currentTimeMillis();
                    // The three-minute limit is counted from just after the operation is started
                    // and covers the whole card, PIN and host exchange.
                    long timeoutMs = 180000;

                    while (true) {
                        fr = context.connection.readStatus(); // status -> response

                        switch (fr.getStatus())
                        {
                            case ts0D_BatchCompleted:
                            case ts81_ReconciliationNeeded:
                            case Unknown:
                            case ts00_Idle:
                                // While an operation is in progress, these statuses mean the
                                // terminal left the transaction, so the operation is abandoned
                                // instead of restarted.
                                throw new CardPaymentException("Terminal jest w niewłaściwym trybie: \"" + fr.getStatus().getDescription() + "\"");
                            case ts80_AppInErrorState:
                                throw new CardPaymentException(fr.getStatus().getDescription());
                            case ts06_WaitTrEnd:
                                final TransactionEndResponse r = context.connection.readTransactionEnd(); // status -> response
                                // Only an accepted result with no cancellation seen is returned;
                                // every other result, accepted ones after a cancellation included,
                                // goes to onEvent as TransactionAbortedException so that it prints
                                // a slip.
                                if (r.result == TransactionResult.tr00_Accepted && !cancelled)
                                    return r;
                                throw new TransactionAbortedException(r, cancelled);

                            // Shows the detail text, or the status description when the detail
                            // text is empty. Continue then starts the next round at once, so this
                            // status skips the prompt, cancellation and timeout checks below.
                            case ts01_WaitCard:
                                ui.showMessage(fr.getDetailText().isEmpty() ? fr.getStatus().getDescription() : fr.getDetailText());
                                // od razu do kolejnego odpytania terminala
                                StringUtils.sleep(2000);
                                continue;
                            // The terminal waits for a signature, so the slip the customer signs
                            // is printed now, before the transaction completes.
                            case ts05_WaitSign:
                                printSignatureSlip(transactionData);
                                break;

                            case ts02_WaitPIN:
                            case ts03_WaitEMVApp:
                            case ts04_WaitHost:
                            case ts07_WaitNoCard:
                            case ts08_WaitBusy:
                            case ts09_InProgress:
                            case ts0A_WaitCopy:
                            case ts0B_WaitAuthCode:
                            case ts0C_WaitAction:
                            case ts10_CheckCardCompleted:
                            case ts0F_CashBackAmount:
                            case ts0E_DCCCurrency:
                                // The terminal's "WAITING FOR CONNECTION" text is replaced by a
                                // local message; any other detail text, or the status description
                                // when it is empty, is shown as it comes.
                                if (!fr.getDetailText().isEmpty() && (fr.getDetailText().equals("WAITING FOR CONNECTION"))) {
                                    ui.showMessage("Czekam na połączenie");
                                } else {
                                    ui.showMessage(fr.getDetailText().isEmpty() ? fr.getStatus().getDescription() : fr.getDetailText());
                                }
                                break;

                            default:
                                break;
                        }

                        // Extended info means the terminal expects or offers a dialog, so it is
                        // answered before the next poll.
                        if (fr.hasExtendedInfo()) {
                            handleTerminalPrompt(fr, transactionData);
                        }

                        // The flag is reset when each transaction starts: once any status text
                        // mentions the cancellation, a later accepted result in the same
                        // transaction is treated as aborted.
                        if(fr.getDetailText().toLowerCase().contains("transakcja unieważniona")){
                            cancelled = true;
                        }

                        long timeRemaining = timeoutMs - (System.currentTimeMillis() - timeSpent);
                        if (timeRemaining <= 0)
                            throw new CardPaymentException("Upłynął maksymalny czas trwania transakcji. Coś się musiało zaciąć... Zobacz, co się dzieje z terminalem i uruchom płatność kartą jeszcze raz...");

                        StringUtils.sleep(2000);
                    } // while
                } // case

                // Any other top-level status is answered with the "\e" reply and followed by an
                // extra one second pause before the usual two second wait.
                default:
                    abort();

                    StringUtils.sleep(1000);
                break;
            }

			StringUtils.sleep(2000);
		}
	}

	/**
	 * Sends a built report view to the printer settings; printing failures are logged and not
	 * passed on, so a report that fails to print does not stop the payment that triggered it.
	 */
	private void printDayReport(DailyReport.ReportView report)
	{
        try {
            context.settings.configure(false, false, "");
            context.settings.printReport(report, PaymentTerminal.ReceiptFormat.UNKNOWN);
        } catch (PaymentProcessException e) {
            context.logSink.log(Level.SEVERE, "Wystapił błąd podczas wydruku raportu zakmnięcia dnia: " + e.toString());
        }
    }

    /**
     * Reprints the slip for the terminal's last transaction. It works only when the terminal is
     * idle, and like runDayReport it catches every failure and shows the message instead of
     * throwing.
     */
    private void printLastTransaction(TransactionContext transactionData)
    {
        try {
            StatusResponse fr = context.connection.readStatus(); // status -> response
            if (fr.getStatus() != TerminalStatus.ts00_Idle){
                throw new CardPaymentException("Terminal zajęty.");
            }

            ui.showMessage("Pobieranie ostatniej transakcji...");

            TransactionEndResponse txEndResponse = context.connection.readLastTransaction();

            try {
                // The printer is set up with the transaction's reference number before the slip is
                // built; if that fails the reprint stops with a message.
                context.settings.configure(false, false, txEndResponse.referenceNumber);
            } catch (PaymentProcessException e) {
                context.logSink.logException(Level.SEVERE, "Nie udało się zwolnienie drukarki.", e);
                throw new CardPaymentException("Nie udało się zwolnienie drukarki.");
            }

            ui.showMessage("Drukowanie potwierdzenia...");

            try {

                AuthorizationResult authResult;
                PaymentTerminal paymentTerminal;
                TransactionData slipData;

                // The slip type follows the stored result: accepted batch-mode and other accepted
                // transactions print as NON_APPROVAL unless authorised by PIN or signature, a user
                // interruption prints as CANCEL and every other result as DECLINE.
                if (txEndResponse.result == TransactionResult.tr00_Accepted) {

                    if (txEndResponse.isBatchMode()) {
                        authResult = AuthorizationResult.NON_APPROVAL;
                        paymentTerminal = context.settings;
                        slipData = txEndResponse.createReceiptData(transactionData);
                    } else {
                        switch (txEndResponse.getAuthMethod()) {
                            case am_PIN:
                                authResult = AuthorizationResult.PIN;
                                paymentTerminal = context.settings;
                                slipData = txEndResponse.createReceiptData(transactionData);
                                break;
                            case am_Signature:
                                authResult = AuthorizationResult.SIGNATURE;
                                paymentTerminal = context.settings;
                                slipData = txEndResponse.createReceiptData(transactionData);
                                break;
                            default:
                                authResult = AuthorizationResult.NON_APPROVAL;
                                paymentTerminal = context.settings;
                                slipData = txEndResponse.createReceiptData(transactionData);
                                break;
                        }
                    }

                } else if (txEndResponse.result == TransactionResult.tr07_TransactionInterruptedByUser) {
                    authResult = AuthorizationResult.CANCEL;
                    paymentTerminal = context.settings;
                    slipData = txEndResponse.createReceiptData(transactionData);
                } else {
                    authResult = AuthorizationResult.DECLINE;
                    paymentTerminal = context.settings;
                    slipData = txEndResponse.createReceiptData(transactionData);
                }

                // The final false matches the signature-slip call in printSignatureSlip, while
                // onEvent passes true for a signature receipt after a completed sale.
                CardSlipPrinter.printByResultType(authResult, paymentTerminal, slipData, false);

            } catch (PaymentProcessException e) {
                context.logSink.logException(Level.SEVERE, "Nie udał się wydruk ostatniej transakcji.", e);
                throw new CardPaymentException("Nie udał się wydruk ostatniej transakcji.");
            }

            // Success leaves the context in the same silent state used elsewhere, with both ids
            // cleared.
            transactionData.setSilent(true);
            transactionData.setRequireConfirm(true);
            transactionData.setTerminalId("");
            transactionData.setMerchantId("");
            ui.showMessage("Operacja zakończona.");

            StringUtils.sleep(1500);

            ui.hideWaitDialog();
        }
        catch (Exception err) {
            transactionData.setSilent(true);
            transactionData.setRequireConfirm(true);
            transactionData.setTerminalId("");
            transactionData.setMerchantId("");
            ui.showMessage(err.getMessage());
            ui.hideWaitDialog();
        }
	}

	/**
	 * Reads the transaction data the terminal holds while it waits for a signature and prints a
	 * SIGNATURE slip for it. If the printer cannot be set up, the terminal's prompt is answered
	 * with abort(), yet the print is still tried; print errors are only logged, so polling in
	 * runTransaction goes on.
	 */
	private void printSignatureSlip(TransactionContext transactionData) throws TerminalErrorException, PaymentException {
        TransactionEndResponse txEndResponse = context.connection.readTransactionEnd();
        try {
            context.settings.configure(false, false, txEndResponse.referenceNumber);
        } catch (PaymentProcessException e)
        {
            context.logSink.logException(Level.SEVERE, "Nie udało się zwolnienie drukarki.", e);
            abort();
        }

        try {
            CardSlipPrinter.printByResultType(AuthorizationResult.SIGNATURE, context.settings, txEndResponse.createReceiptData(transactionData), false);
        } catch (PaymentProcessException e2)
        {
            context.logSink.logException(Level.SEVERE, "Nie udał się wydruk pokwitowania do podpisu.", e2);
        }
    }

	/**
	 * Turns a terminal prompt into a local dialog and sends the reply through confirm.
	 * getRetryCount picks the dialog type and the first character of getDetailCode picks the input
	 * mask. Some texts are answered automatically without showing anything.
	 */
	private void handleTerminalPrompt(StatusResponse fr, TransactionContext transactionData) throws TerminalErrorException, PaymentException {
        String value;

		DialogType type;
		switch (fr.getRetryCount())
		{
			// Retry counts 0 and 2 need a detail code before a dialog is shown; count 1 never
			// shows one, count 3 always asks yes or no, and any other count falls back to an Ok
			// dialog.
			case 0: // zwykljne powiadomienie
				if (fr.getDetailCode().length() == 0)
					return;
				type = DialogType.Ok;
				break;
			case 1: // autoinfo
				return;
			case 2:
				if (fr.getDetailCode().length() == 0)
					return;
				type = DialogType.Cancel;
				break;
			case 3: // pytanie o tak/nie
				type = DialogType.YesNo;
				break;
			default:
				type = DialogType.Ok;
				break;
		}

		InputType mask;

		if (fr.getDetailCode().length() == 0)
		{
			mask = InputType.None;
		}
		else
		{
			switch (fr.getDetailCode().charAt(0))
			{
				case 'a':
					mask = InputType.Capital;
					break;
				case 'A':
					mask = InputType.Capital;
					break;
				case 'n':
				case 'N':
					// Numeric prompts become amount input only when getDetailVersion() is above 2;
					// with 2 or less they stay plain digits.
					if (fr.getDetailVersion() > 2)
						mask = InputType.Amount;
					else
						mask = InputType.Num;
					break;
				case 's':
				case 'S':
					mask = InputType.AlphaNum;
					break;
				default:
					mask = InputType.AlphaNum;
					break;
			}
		}

        // A "press any key" prompt gets no reply from here at all.
        if (fr.getDetailText().toLowerCase().contains("naciśnij dowolny klawisz")) {
            return;
        }

        String buttonCode = "\\e";
        // Cashback prompts are shown to the operator only for an IP network sale that is not a
        // reversal; in every other case the prompt is declined at once with "\e".
        if (fr.getDetailText().toLowerCase().contains("cashback")
                || fr.getDetailText().toLowerCase().contains("wypłatą gotówki")) {

            if (context.IPNetwork && transactionData.getOperationType() == TransactionContext.OperationType.CPD_Sale && !transactionData.isReversal()) {
                buttonCode = "\\e";
            } else {
                context.connection.confirm(fr.getMessage(), "\\e"); // confirm -> response
                return;
            }
        }
        // During a refund the currency change question is always declined, so the refund stays in
        // its starting currency.
        if (transactionData.getOperationType() == TransactionContext.OperationType.CPD_Refund &&
                fr.getDetailText().toLowerCase().contains("zmiana waluty?")) {

            context.connection.confirm(fr.getMessage(), "\\e"); // confirm -> response
            return;
        }
        // The copy question is always answered with "\n", the same code a Yes in the dialog
        // produces.
        if (fr.getDetailText().toLowerCase().contains("czy wydrukować kopię?")) {
            context.connection.confirm(fr.getMessage(), "\\n"); // confirm -> response
            return;
        }

        context.logSink.log(Level.FINE, "OKNO \"" + fr.getDetailText() + "\"");

        DialogButton dr = ui.createPaymentOperation(type, "Terminal pyta...", fr.getDetailText(), null, mask, fr.getDetailVersion(), 26, OperatorRole.OPERATOR, null);

        // Yes maps to "\n" and Ok to an empty code; any other result keeps the "\e" default, so
        // the reply is the entered label with that code added.
        switch (dr.getResult())
        {
            case Yes:
                buttonCode = "\\n";
                break;
            case Ok:
                buttonCode = "";
                break;
        }

        value = dr.getLabel();

        // Amount input is sent as a string of digits without a decimal point, for example a label
        // of "12.5" is formatted as "12.50" and sent as "1250".
        if (mask == InputType.Amount)
            value = Amounts.parse(value).format("0.00").replaceAll("\\.", "");

		context.connection.confirm(fr.getMessage(), value + buttonCode); // confirm -> response
	}

	/**
	 * Reads every report record from the terminal by sequence number, clears the report on the
	 * terminal, then builds a DailyReport that is written to context.devName and printed. Only a
	 * record error with code 8 ends reading normally; other terminal errors leave the report on
	 * the terminal.
	 */
	private void fetchDayReport() throws TerminalErrorException, PaymentException {
		ArrayList<TransactionEndResponse> txEndResponses = new ArrayList<>();

		// Numbering starts at 1; with three stored records, reads 1 to 3 succeed, read 4 fails
		// with code 8 and three records are kept.
		int seq = 1;
		while (true)
		{
			try
			{
				ui.showMessage(String.format("Odczyt raportu dziennego z terminala [%d] ...", seq));

				txEndResponses.add(context.connection.readReportRecord(seq));
			}
			catch (TerminalErrorException err)
			{
				// kod 8 kończy odczyt rekordów
				if (err.getCode() != 8)
					throw err;
				break;
			}

			++seq;
		}

		ui.showMessage("Kasowanie raportu na terminalu...");

		// Usuwa raport z PinPada
        ReconInfoResponse ir = context.connection.closeReport(); // status -> response
        ui.showMessage("Wydruk raportu dziennego...");

		// konwersja rekordow do raportu fiskalnego
		DailyReport rpt = new DailyReport(context.transactionPage);
		// The reconciliation date from the close reply sets the report's date formatter, so the
		// close must come before the report is built.
		rpt.setDateFormatter(ir.reconDate);

        // Header fields are copied from the first record and the range from the first and last
        // sequence numbers; with no records the report keeps its defaults.
        if(txEndResponses.size() > 0){
                TransactionEndResponse r0 = txEndResponses.get(0);
                rpt.setMerchantId(r0.authCode);
                rpt.setTerminalId(r0.terminalSerial);
            rpt.setBeginTime(String.valueOf(txEndResponses.get(0).sequenceNumber));
            rpt.setEndTime(String.valueOf(txEndResponses.get(txEndResponses.size()-1).sequenceNumber));
        }

		for (TransactionEndResponse txEndResponse : txEndResponses)
			rpt.addTransaction(txEndResponse.buildReport());

		// A failure to write to the device is logged, and the printout below is still tried.
		try {
            rpt.writeTo(context.devName);
        } catch (Exception e) {
            context.logSink.log(Level.SEVERE, "Wystapił błąd podczas wydruku raportu zakmnięcia dnia: " + e.toString());
        }

        // Printing is skipped when the built view has no transactions, so an empty batch yields no
        // paper report.
        if(rpt.asReportView().getTransactions().size() > 0) {
            printDayReport(rpt.asReportView());
        }

	}

	/**
	 * Entry point for one terminal request. Sales, refunds and reversals log their amount and run
	 * runTransaction, then print the receipt and record the result in transactionData. Day reports
	 * and last-transaction reprints return early; other operation types do nothing. The finally
	 * block disconnects in every case.
	 */
	@Override
	public void onEvent(TransactionContext transactionData)
	{
		ui.hideMessage();
		ui.showMessage("Łączenie z terminalem...");

		try {
			switch (transactionData.getOperationType())
			{
				case CPD_Sale:
					context.logSink.log(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %sz\u0142", transactionData.getDccAmount().format("0.00")));
                    break;

                case CPD_Refund:
                    context.logSink.log(Level.FINE, String.format("-> Rozpoczęcie zwrotu na kwotę %sz\u0142", transactionData.getDccAmount().format("0.00")));
                    break;

                case CPD_Reversal:
                    context.logSink.log(Level.FINE, String.format("-> Rozpoczęcie unieważnienia na kwotę %sz\u0142", transactionData.getDccAmount().format("0.00")));
                    break;

				case CPD_DayReport:
					context.logSink.log(Level.FINE, "-> Rozpoczęcie raportu zamknięcie dnia");
					runDayReport(transactionData);
                    return;

                case CPD_LastTransaction:
                    context.logSink.log(Level.FINE, "-> Rozpoczęcie raportu ostatniej transakcji");
                    printLastTransaction(transactionData);
                    return;

				default:
					return;
            }

            // przy tryb batch, jest otwierane okno
			TransactionEndResponse txEndResponse = runTransaction(transactionData);

			// Receipts are printed only when printMode is not NONE. A signature transaction gets
			// its signature slip with the final flag set, batch mode and non-PIN methods get
			// NON_APPROVAL and PIN gets PIN.
			if (context.printMode != PaymentTerminal.ReceiptCopyMode.NONE) {
				try {

					ui.showMessage("Trwa wydruk...");

					context.settings.configure(true, true, txEndResponse.referenceNumber);

					if (txEndResponse.isBatchMode()) {
						CardSlipPrinter.printReceipt(context.printMode, AuthorizationResult.NON_APPROVAL, context.settings, context.receiptPrint, txEndResponse.createReceiptData(transactionData), ui);
					} else {
						switch (txEndResponse.getAuthMethod()) {
							case am_PIN:
								CardSlipPrinter.printReceipt(context.printMode, AuthorizationResult.PIN, context.settings, context.receiptPrint, txEndResponse.createReceiptData(transactionData), ui);
								break;
							case am_Signature:
								CardSlipPrinter.printByResultType(AuthorizationResult.SIGNATURE, context.settings, txEndResponse.createReceiptData(transactionData), true);
								break;
							default:
								CardSlipPrinter.printReceipt(context.printMode, AuthorizationResult.NON_APPROVAL, context.settings, context.receiptPrint, txEndResponse.createReceiptData(transactionData), ui);
								break;
						}
					}
				} catch (PaymentProcessException e) {
					// The payment has already been accepted at this point, so a printing error is
					// reported but does not turn the transaction into a failure.
					ui.logError("Transakcja UDANA! Pieniądze z konta pobrane. Nie udał się tylko wydruk potwierdzenia z powodu problemu z drukarką.", e);
				}
			}

            transactionData.setSilent(true);
            transactionData.setRequireConfirm(true);
            transactionData.setTerminalId("");
            // On success the terminal's reference number goes into the merchant id field while the
            // terminal id stays empty; the failure path puts the error text in the terminal id
            // instead.
            transactionData.setMerchantId(txEndResponse != null ? txEndResponse.referenceNumber : "");

            // The surcharge amount is treated as cashback: it replaces the context amount only for
            // an IP network sale that is not a reversal, the same rule handleTerminalPrompt uses
            // for showing cashback prompts. Otherwise the cashier is warned and the amount is left
            // unchanged.
            Decimal cashbackAmount = txEndResponse.surchargeAmount;
            if (cashbackAmount != null && cashbackAmount.isPositive()) {

                if (context.IPNetwork && transactionData.getOperationType() == TransactionContext.OperationType.CPD_Sale && !transactionData.isReversal()) {
                    transactionData.setAmount(txEndResponse.surchargeAmount);
                } else {
                    context.logSink.log(Level.WARNING, "Uwaga! Terminal przysyła Cashback na kwotę " + txEndResponse.surchargeAmount.format("0.00") + ", ale moduł nie został zakupiony lub niewłaściwy tryb operacji. Cashback nie będzie zapisany w programie.");
                    ui.showStatus("Uwaga!\nTerminal przysyła Cashback na kwotę " + txEndResponse.surchargeAmount.format("0.00") + ", ale moduł nie został zakupiony lub niewłaściwy tryb operacji.\nCashback nie będzie zapisany w programie.");

                }
            }

            ui.showMessage("Transakcja zaakceptowana.");
            StringUtils.sleep(1500);

            ui.clearScreen();


		}catch (Exception e) {

			// Only an aborted transaction carries terminal data for a slip; other exceptions go
			// straight to the error fields below.
			context.logSink.log(Level.WARNING, "<- " + e.getMessage());
			try {
				if (e instanceof TransactionAbortedException)
				{
					context.settings.configure(true, false, "");
					TransactionAbortedException taex = (TransactionAbortedException)e;

					// drukuj pokwitowanie
					final TransactionData slipData = taex.getTransaction().createReceiptData(transactionData);

					// Reversals print a cancel or decline slip only when the terminal returned a
					// sequence number other than -1; sales and refunds always print one.
					if (transactionData.getOperationType() == TransactionContext.OperationType.CPD_Reversal && taex.getTransaction().sequenceNumber != -1
							|| transactionData.getOperationType() != TransactionContext.OperationType.CPD_Reversal) {
						if (taex.getTransaction().result == TransactionResult.tr07_TransactionInterruptedByUser) {
							CardSlipPrinter.printReceipt(context.printMode, AuthorizationResult.CANCEL, context.settings, context.receiptPrint, slipData, ui);
						} else {
							CardSlipPrinter.printReceipt(context.printMode, AuthorizationResult.DECLINE, context.settings, context.receiptPrint, slipData, ui);
						}
					}

				} // if taex
			} catch (PaymentProcessException e3) {
                ui.logError("Transakcja nieudana. ODMOWA. Nie udał się też wydruk pokwitowania odmowy. ", e);
            }

            // Failure is not silent, and the error message travels back in the terminal id field
            // for the caller to show.
            transactionData.setSilent(false);
            transactionData.setRequireConfirm(true);
            transactionData.setTerminalId(e.getMessage());
            transactionData.setMerchantId("");

			ui.showMessage(e.getMessage());
			ui.hideWaitDialog();


        } finally {
            // Disconnect errors are swallowed so they cannot replace the outcome already recorded
            // in transactionData.
            try {
                context.connection.disconnect();
            } catch (Exception e) {

            }
        }
    }

}
