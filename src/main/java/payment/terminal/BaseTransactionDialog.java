/*
 * Runs one card payment on an external terminal as the UI's event handler. onEvent reports
 * progress, hands the terminal exchange to runCardTransaction and writes the outcome back into the
 * TransactionContext. runCardTransaction opens a fresh TerminalConnection and asks for an optional
 * cashback amount. It then sends one start-application message and reads blocks until an
 * end-transaction answer arrives, showing progress codes on screen and turning non-zero result
 * codes into CardPaymentException. The cashbackAmount field carries the cashback choice from
 * runCardTransaction back to onEvent, so onEvent reads it only after that call has returned.
 */
package payment.terminal;

import java.util.logging.Level;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import app.tlv.EventHandler;
import tlv.Tlv;
import app.tlv.TransactionContext;
import decimal.Decimal;
import fiscal.text.StringUtils;
import lombok.SneakyThrows;

class BaseTransactionDialog implements EventHandler {

//////////////////////////////////////////////////////////////////////////////// <editor-fold defaultstate="collapsed" desc="Pola">

    protected final CardPaymentUi display;
    protected final PaymentTerminal config;
    /**
     * Cashback chosen during the latest runCardTransaction; null means none, and onEvent then
     * leaves the context amount as it is. It is reset to null only in the constructor, and each
     * run that gets past open() overwrites it.
     */
    protected Decimal cashbackAmount;
    
//</editor-fold>
//////////////////////////////////////////////////////////////////////////////// <editor-fold defaultstate="collapsed" desc="Konstruktor">

    BaseTransactionDialog(CardPaymentUi display, PaymentTerminal config) {
        this.display = display;
        this.config = config;
        this.cashbackAmount = null;
    }
    
//</editor-fold>

    @Override
    public void onEvent(TransactionContext context) {
        display.hideMessage();
        display.showMessage("Komunikacja z terminalem...");
        try {
            config.logger.log(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %sz\u0142", context.getDccAmount().format("0.00")));
            
            display.translate("");
            
            // Refunds are refused for the eService terminal kind before any connection is opened;
            // the exception goes through the same catch below as a terminal failure.
            if (context.getOperationType() == TransactionContext.OperationType.CPD_Refund && config.kind == PaymentTerminal.TerminalKind.eService){
                throw new CardPaymentException("Zwrot na kartę nie jest osługiwany przez terminal eService!");
            }
            
            // Returns normally only when the terminal reports result code 0; every other outcome,
            // including unexpected errors wrapped inside, arrives here as CardPaymentException.
            runCardTransaction(context.getDccAmount(), context.getPinTries(), context.getAttempts(), context, context.getOperationType());

            //Poprawne zakonczenie transakcji
            config.logger.log(Level.FINE, String.format("<- Rozpoczęcie transakcji na kwotę %sz\u0142", context.getDccAmount().format("0.00")));
            // Success marks the context silent with empty terminal and merchant ids; the failure
            // path instead stores the error text in the terminal id field.
            context.setSilent(true);
            context.setRequireConfirm(true);
            context.setTerminalId("");
            context.setMerchantId("");
            // With cashback, the context amount is replaced by the cashback value that was chosen
            // while the connection was open.
            if (cashbackAmount != null) {
                context.setAmount(cashbackAmount);
            }
            display.showMessage("Transakcja zaakceptowana.");
            // Holds the acceptance message on screen for a pause of 1500 before the screen is
            // cleared.
            StringUtils.pause(1500);
            display.clearScreen();
        } catch (CardPaymentException ex) {
            config.logger.log(Level.WARNING, "<- " + ex.getMessage());

            // Failure is not silent and still needs confirmation, and the message is shown to the
            // operator before the wait dialog is hidden.
            context.setSilent(false);
            context.setRequireConfirm(true);
            context.setTerminalId(ex.getMessage());
            context.setMerchantId("");
            display.showMessage(ex.getMessage());
            display.hideWaitDialog();
        }
    }

    @SneakyThrows
    protected void runCardTransaction(Decimal amount, int pinTries, int attempts, TransactionContext context, TransactionContext.OperationType operation) {

        // A new connection is built from the terminal config on every call and closed in the
        // finally block, so no connection state carries over between transactions.
        final TerminalConnection tpepConnection = new TerminalConnection(config.connection, config.logger, config.connectString,
                config.timeoutSec, config.connectionMode, config.terminalId, config.ethIp, config.ethBroadcast);

        try {
            
            tpepConnection.open();
            // The cashback question comes after the port is open but before the message is built,
            // because the answer decides which transaction type and tags are sent.
            this.cashbackAmount = CardSlipPrinter.askCashbackAmount(display, context, config.autoStart);
            Tlv value = Tlv.amountWithFlagTag((byte) -33, (byte) 2, amount, 4, true);
            TerminalConnection.TransactionType type = TerminalConnection.TransactionType.tt_01CardPayment;
            byte[] data;
                // With cashback the message carries transaction type 8 plus a second amount tag
                // for the cashback; without it, type 1 and the amount tag only.
                if (cashbackAmount != null) {
                    Tlv flag = Tlv.transactionTypeTag((byte) 0, (byte) 8);
                    Tlv ccd = Tlv.amountWithFlagTag((byte) -33, (byte) 12, cashbackAmount, 4, true);
                    data = tpepConnection.buildMessage(TerminalConnection.Direction.UP0_toTerminal, type, TerminalConnection.Operation.op_01StartApplication, "", flag, value, ccd);
                } else {
                    Tlv flag = Tlv.transactionTypeTag((byte) 0, (byte) 1);
                    data = tpepConnection.buildMessage(TerminalConnection.Direction.UP0_toTerminal, type, TerminalConnection.Operation.op_01StartApplication, "", flag, value);
                }

            tpepConnection.send(data);
            // Blocks are read until an end-transaction answer returns or throws; packets not
            // addressed to the PC, not for card payment or with other operations are skipped.
            for (;;) {
                byte[] responseData = tpepConnection.receiveBlock();
                ResponsePacket rsp = new ResponsePacket(responseData);
                if (rsp.direction == TerminalConnection.Direction.UP1_toPC) {
                    if (rsp.transactionType == TerminalConnection.TransactionType.tt_01CardPayment) {
                        // 9999 stays when the text is not a number, so an unparsable end code
                        // reaches the default branch and is reported as "Transakcja przerwana. Kod
                        // błędu: 9999".
                        int val = 9999;
                        switch (rsp.operation) {
                            case op_51EndTransaction:
                                try {
                                    val = Integer.valueOf(rsp.text);
                                } catch (NumberFormatException ex) {
                                }
                                // 0 is the only success code; the listed codes have fixed
                                // messages, and any other, for example 5, yields "Transakcja
                                // przerwana. Kod błędu: 5".
                                switch (val) {
                                    case 0:
                                        return;
                                    case 1:
                                        throw new CardPaymentException("Transakcja odrzucona przez host autoryzacyjny.");
                                    case 2:
                                        throw new CardPaymentException("Transakcja odrzucona. Inna przyczyna.");
                                    case 95:
                                        throw new CardPaymentException("Docelowa aplikacja nie odpowiada.");
                                    case 96:
                                        throw new CardPaymentException("Nieznany adresat komunikatu (pole \"identyfikator zadania\").");
                                    case 97:
                                        throw new CardPaymentException("Terminal nie jest gotowy do rozpoczęcia następnej transakcji – proszę ponowić próbę (sugerowana pauza: 1[s]).");
                                    case 98:
                                        throw new CardPaymentException("Błąd wewnętrzny terminala.");
                                    case 99:
                                        throw new CardPaymentException("Niepoprawny komunikat z systemu kasowego.");
                                    default:
                                        throw new CardPaymentException("Transakcja przerwana. Kod błędu: " + val);
                                }

                            default:
                                break;
                            case op_52Progress:
                                System.out.println("op_52Progress: " + rsp.text);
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
                                        // Codes 10 to 19 are connection attempts numbered val -
                                        // 10, so 12 shows "Łączenie. Druga próba."; other unknown
                                        // codes leave info empty and only the cancel hint is
                                        // shown.
                                        if ((val >= 10) && (val <= 19)) {
                                            info = "Łączenie. " + ordinalWord(val - 10) + " próba.";
                                        }
                                        break;
                                }

                                // Below 14 the plain cancel hint is used; from 14 upward,
                                // including an unparsed 9999, the second wording is shown.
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
            // Rethrown unchanged so the broader catch below does not wrap an already meaningful
            // terminal error.
            throw ex;
        } catch (Throwable ex) {
            // Any other failure is logged with its cause and replaced by a generic communication
            // error that keeps the original as cause.
            config.logger.logWithCause(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", ex);
            throw new CardPaymentException("Poważny błąd podczas komunikacji z terminalem.", ex);
        } finally {
            // Runs on every exit, including the success return from inside the read loop.
            tpepConnection.close();
        }

    }

    /**
     * Returns the Polish feminine ordinal for 1 to 9, agreeing with "próba"; any other value,
     * including 0 and negatives, gets the fallback phrase.
     */
    protected String ordinalWord(int x) {
        switch (x) {
            case 1: return "Pierwsza";
            case 2: return "Druga";
            case 3: return "Trzecia";
            case 4: return "Czwarta";
            case 5: return "Piąta";
            case 6: return "Szósta";
            case 7: return "Siódma";
            case 8: return "Ósma";
            case 9: return "Dziewiąta";
            default: return "To już niestety n-ta";
        }
    }

}
