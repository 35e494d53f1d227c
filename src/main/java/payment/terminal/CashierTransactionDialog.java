/*
 * Runs a card transaction that also sends the attempt count and the contactless setting, handles
 * refunds as well as sales, and answers the terminal's cashier dialog about paying in the card's
 * currency. runCardTransaction builds a sale (with or without cashback) or refund start message,
 * then reads blocks like the base class. When the terminal opens a cashier dialog,
 * handleCashierDialog starts a CashierDialogTask thread that shows the conversion offer to the
 * customer, while the calling thread polls the connection with a short timeout. The two threads
 * share the cashierDone field, read through CancelFlag, and the task's response field. The poller
 * sends the response once it appears, or stops when the terminal reports a dialog result or the
 * configured wait runs out.
 */
package payment.terminal;

import java.util.Date;
import java.util.logging.Level;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import tlv.Tlv;
import app.tlv.TransactionContext;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import lombok.SneakyThrows;

class CashierTransactionDialog extends BaseTransactionDialog {

//////////////////////////////////////////////////////////////////////////////// <editor-fold defaultstate="collapsed" desc="Pola">

boolean cashierDone;

//</editor-fold>
//////////////////////////////////////////////////////////////////////////////// <editor-fold defaultstate="collapsed" desc="Konstruktor">

    CashierTransactionDialog(CardPaymentUi display, PaymentTerminal config) {
        super(display, config);
    }

//</editor-fold>
//////////////////////////////////////////////////////////////////////////////// <editor-fold defaultstate="collapsed" desc="Warsztat">

    /**
     * Obsługa "Dialog kasjerski" wypływający z trybu Cashier transakcji
     * kartowej.
     */
    private synchronized void handleCashierDialog(TerminalConnection conn, ResponsePacket request2) throws CardPaymentException {
        // The flag reads cashierDone on this instance, so the customer prompt can give up once the
        // polling loop below sets it.
        final CancelFlag cancel = new CancelFlag(this);
        final CashierDialogTask task = new CashierDialogTask(conn, request2, cancel);
        // The prompt runs on its own thread so this thread can keep reading frames and notice if
        // the terminal closes the dialog by itself.
        new Thread(task, "TPePTransactionDialogTread").start();

        // Reset before polling; it becomes true only when the terminal reports a dialog result or
        // the wait times out.
        cashierDone = false;
        Date t0 = DateUtils.now().getDate();
        // A timeout of 100 makes reads end often, so the loop can check the task's response
        // between them; restoreTimeout puts the normal value back on both return paths.
        conn.setTimeout(100);
        for (;;) {
            try {
                byte[] responseData = conn.receiveFrame();
                ResponsePacket rsp = new ResponsePacket(responseData);
                if (rsp.direction != TerminalConnection.Direction.UP1_toPC) {
                    continue;
                }
                if (rsp.transactionType != TerminalConnection.TransactionType.tt_01CardPayment) {
                    continue;
                }
                switch (rsp.operation) {
                    // The terminal closed the dialog itself; setting cashierDone makes the
                    // customer prompt stop, and any reply the task builds is never sent.
                    case op_71CashierDialogResult:
                        conn.restoreTimeout();
                        cashierDone = true;
                        return;
                    default:
                        break;
                }
            } catch (CardPaymentException ex) {
                // Each CardPaymentException from the read serves as a poll tick; if the customer
                // has answered, the built reply is sent and the dialog ends.
                if (task.getResponse() != null) {
                    // Wysłanie odpowiedzi kasjera kończy obsługę dialogu
                    conn.restoreTimeout();
                    conn.send(task.getResponse());
                    return;
                } else if ((int) (DateUtils.now().getDate().getTime() - t0.getTime()) > config.timeoutSec * 1000) {
                    cashierDone = true;
                    throw ex;
                }
            }
        }
    }

    /**
     * Stop condition handed to the customer prompt: isValid turns true once the polling side has
     * finished the dialog.
     */
    private class CancelFlag implements CardPaymentUi.InputValidator {

        private CashierTransactionDialog dialog;

        private CancelFlag(CashierTransactionDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public boolean isValid() {
            return dialog.cashierDone;
        }
    }

    /**
     * Reads the currency conversion offer from the terminal's request, asks the customer, and
     * leaves the encoded reply in response.
     */
    private class CashierDialogTask implements Runnable {

        private byte[] response = null;
        private TerminalConnection session;
        private ResponsePacket message;
        private CancelFlag cancelFlag;

        public CashierDialogTask(TerminalConnection session, ResponsePacket message, CancelFlag cancelFlag) {
            this.session = session;
            this.message = message;
            this.cancelFlag = cancelFlag;
        }

        /**
         * Polled by handleCashierDialog; null until run has built a reply, and stays null if the
         * prompt was cancelled.
         */
        public byte[] getResponse() {
            return response;
        }

        @Override
        public void run() {
            // Defaults used when a tag is absent: zero amounts, empty currency and exponent 0; dsc
            // and dvi then stay null when the reply is built.
            Decimal dccAmount = Amounts.ZERO;
            Tlv dsc = null;
            Tlv dvi = null;
            String dccCurrency = "";
            int dccExponent = 0;
            Decimal exchangeRate = Amounts.ZERO;
            Decimal dccAmountAfterConvert = Amounts.ZERO;
            // Tags are matched by number; unknown tags are ignored, and a repeated tag keeps its
            // last value.
            for (Tlv tlv : message.items) {
                switch (tlv.getTag()) {
                    case 57090:
                        // The tag's hex text is parsed as a number and divided by 100 with half-up
                        // rounding to two places, so 12345 becomes 123.45.
                        dccAmount = Amounts.parse(tlv.getHex()).divideHalfUp(Amounts.HUNDRED, 2);
                        break;
                    case 57178:
                        // dsc and dvi are kept whole so the reply can send them back to the
                        // terminal.
                        dsc = tlv;
                        break;
                    case 57179:
                        dvi = tlv;
                        break;
                    case 57232:
                        // Kept as an unscaled number; it is divided by 10 to the power dccExponent
                        // only when shown, so 4567 with exponent 2 displays 45.67.
                        dccAmountAfterConvert = Amounts.parse(tlv.getHex());
                        break;
                    case 57233:
                        dccExponent = tlv.getNumber();
                        break;
                    case 57234:
                        dccCurrency = tlv.getString();
                        break;
                    case 57235:
                        // Pierwsza cyfra to liczba miejsc po przecinku, reszta to wartość kursu
                        String digits = Integer.toString(tlv.getNumber());
                        String decimalsText = digits.substring(0, 1);
                        int decimals = Integer.parseInt(decimalsText);
                        String rateText = digits.substring(1, digits.length());

                        Decimal rateValue = Amounts.parse(rateText);
                        exchangeRate = rateValue.divideHalfUp(Amounts.fromDouble(Math.pow(10, decimals)), decimals);
                        break;
                }
            }

            // Shown on the customer display; cancelFlag lets the prompt stop once the polling side
            // has finished.
            boolean ok = display.requestInput("Czy płatność w walucie karty?\n"
                    + "Kwota transakcji: " + dccAmount.format("0.00") + " PLN\n"
                    + "Kurs wymiany: " + exchangeRate.toString() + "\n"
                    + "Kwota transakcji po przewalutowaniu: "
                    + dccAmountAfterConvert.divideHalfUp(Amounts.fromDouble(Math.pow(10, dccExponent)), dccExponent).format("0.00") + " " + dccCurrency,
                    cancelFlag, CardPaymentUi.DisplayTarget.CUSTOMER);

            // If the polling side already finished, because of a dialog result or a timeout, no
            // reply is built and response stays null.
            if (cancelFlag.isValid()) {
                return;
            }
            // Accept and decline differ only in the BCD value of the result tag, 2 versus 1; both
            // send back the dsc and dvi tags received.
            if (ok) {
                Tlv dccResult = Tlv.bcdTag((byte) -33, (byte) 93, 2, 1);
                response = session.buildMessage(TerminalConnection.Direction.UP0_toTerminal, TerminalConnection.TransactionType.tt_01CardPayment,
                        TerminalConnection.Operation.op_71CashierDialogResult, "", dsc, dvi, dccResult);
            } else {
                Tlv dccResult = Tlv.bcdTag((byte) -33, (byte) 93, 1, 1);
                response = session.buildMessage(TerminalConnection.Direction.UP0_toTerminal, TerminalConnection.TransactionType.tt_01CardPayment,
                        TerminalConnection.Operation.op_71CashierDialogResult, "", dsc, dvi, dccResult);
            }
        }
    }

//</editor-fold>
//////////////////////////////////////////////////////////////////////////////// <editor-fold defaultstate="collapsed" desc="BaseTransactionDialog">

    @Override
    @SneakyThrows
    protected void runCardTransaction(Decimal amount, int pinTries, int attempts, TransactionContext context, TransactionContext.OperationType operation) {

        // A new connection per call, closed in the finally block on every exit path.
        final TerminalConnection tpepConnection = new TerminalConnection(config.connection, config.logger, config.connectString,
                config.timeoutSec, config.connectionMode, config.terminalId, config.ethIp, config.ethBroadcast);

        try {
            tpepConnection.open();
            this.cashbackAmount = CardSlipPrinter.askCashbackAmount(display, context, config.autoStart);
            Tlv ta = Tlv.amountWithFlagTag((byte) -33, (byte) 2, amount, 4, true);
            // The attempt count travels as ASCII text and the contactless setting as BCD 1 or 0.
            Tlv attemptsTag = Tlv.stringTag((byte) -33, (byte) 10,
                    String.valueOf(attempts), StringUtils.Encoding.ASCII);
            Tlv useContacless = Tlv.bcdTag((byte) -33, (byte) 11,
                    config.useContactless ? 1 : 0, 2);
            TerminalConnection.TransactionType type = TerminalConnection.TransactionType.tt_01CardPayment;
            byte[] data = null;

            // Sales use type 8 plus a cashback tag when cashback was chosen, otherwise type 1; the
            // refund message uses type 3 and carries no cashback tag. Any other operation returns
            // without sending, and onEvent then takes the success path.
            if (operation == TransactionContext.OperationType.CPD_Sale) {
                if (this.cashbackAmount != null) {
                    Tlv tt = Tlv.transactionTypeTag((byte) 0, (byte) 8);
                    Tlv ccd = Tlv.amountWithFlagTag((byte) -33, (byte) 12, cashbackAmount, 4, true);
                    data = tpepConnection.buildMessage(TerminalConnection.Direction.UP0_toTerminal, type, TerminalConnection.Operation.op_01StartApplication, "", tt, ta, attemptsTag, useContacless, ccd);
                } else {
                    Tlv tt = Tlv.transactionTypeTag((byte) 0, (byte) 1);
                    data = tpepConnection.buildMessage(TerminalConnection.Direction.UP0_toTerminal, type, TerminalConnection.Operation.op_01StartApplication, "", tt, ta, attemptsTag, useContacless);
                }
            } else if (operation == TransactionContext.OperationType.CPD_Refund) {
                Tlv tt = Tlv.transactionTypeTag((byte) 0, (byte) 3);
                data = tpepConnection.buildMessage(TerminalConnection.Direction.UP0_toTerminal, type, TerminalConnection.Operation.op_01StartApplication, "", tt, ta, attemptsTag, useContacless);
            } else {
                return;
            }
            tpepConnection.send(data);
            for (;;) {
                byte[] responseData = tpepConnection.receiveBlock();
                ResponsePacket rsp = new ResponsePacket(responseData);
                if (rsp.direction == TerminalConnection.Direction.UP1_toPC) {
                    if (rsp.transactionType == TerminalConnection.TransactionType.tt_01CardPayment) {
                        // 9999 remains when the end text is not a number, so the default branch
                        // reports code 9999.
                        int val = 9999;
                        switch (rsp.operation) {
                            case op_51EndTransaction:
                                try {
                                    val = Integer.valueOf(rsp.text);
                                } catch (NumberFormatException ex) {
                                }
                                // Here codes 3 and 6 have their own texts, while codes the base
                                // class names, such as 95 to 99, reach the generic default.
                                switch (val) {
                                    case 0:
                                        return;
                                    case 1:
                                        throw new CardPaymentException("Transakcja odrzucona. Przez centrum autoryzacyjne.");
                                    case 2:
                                        throw new CardPaymentException("Transakcja odrzucona. Inna przyczyna.");
                                    case 6:
                                        throw new CardPaymentException("Transakcja odrzucona przez host autoryzacyjny z powodu wpisania niepoprawnego PIN karty.");
                                    case 3:
                                        throw new CardPaymentException("Transakcja odrzucona prawdopodobnie z powodu braku obsługi sprzedaży z wypłatą gotówki dla danej karty. Spróbuj powtórzyć zapłatę bez wypłaty gotówki.");
                                    default:
                                        throw new CardPaymentException("Transakcja przerwana. Kod błędu: " + val);
                                }

                            default:
                                break;
                            // Handled inline: block reading resumes only after the dialog is
                            // answered or closed by the terminal, or a timeout throws out of the
                            // transaction.
                            case op_70CashierDialog:
                                handleCashierDialog(tpepConnection, rsp);
                                break;
                            case op_52Progress:
                                try {
                                    val = Integer.valueOf(rsp.text);
                                } catch (NumberFormatException ex) {
                                }

                                String info = "";
                                switch (val) {
                                    case 1:
                                        info = "Oczekiwanie na odczyt karty.";
                                        break;
                                    case 2:
                                        info = "Weryfikacja PIN, podpisu, dowodu, itp...";
                                        break;
                                    case 3:
                                        info = "Trwa drukowanie.";
                                        break;
                                    case 4:
                                        info = "Głosowa autoryzacja transakcji.";
                                        break;
                                    case 0:
                                        info = "Inicjacja terminala.";
                                        break;
                                    default:
                                        if ((val >= 10) && (val <= 19)) {
                                            info = "Łączenie. " + ordinalWord(val - 10) + " próba.";
                                        }
                                        break;
                                }

                                // Same threshold as in the base class: codes from 14 upward,
                                // including an unparsed 9999, get the second cancel hint.
                                if (val < 14) {
                                    display.showMessage(info + "\n\nJeśli chcesz przerwać - naciśnij CANCEL.");
                                } else {
                                    display.showMessage(info + "\n\nZnudzony(a)? Naciśnij CANCEL.");
                                }
                        }
                    }
                }
            }
        } catch (CardPaymentException ex) {
            // Passed through untouched so the Throwable catch below does not wrap it.
            throw ex;
        } catch (Throwable ex) {
            // Other failures are logged only at FINE, then wrapped in a brief generic exception
            // that keeps the cause.
            config.logger.log(Level.FINE, "<-! Throwable: " + ex.toString());
            throw new CardPaymentException("Błąd", ex);
        } finally {
            tpepConnection.close();
        }
    }

//</editor-fold>    
}
