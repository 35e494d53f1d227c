/*
 * Runs one card-payment operation against a networked payment terminal and answers the prompts the
 * terminal raises while it runs. onEvent builds a Fenterio2ResponseMapper from the context and
 * calls runTransaction, then writes the outcome back into the context. runTransaction opens the
 * terminal and takes one of two paths. For a day report it runs processSettlement. For other
 * operations it sends a sale, refund or status request and polls port 5188 until a final packet
 * arrives. Every polling round first calls handleTerminalRequest, which answers one pending
 * port-5190 prompt, and final packets go to printReceipt for nonce and error checks and slip
 * printing. The fields terminal, nonce, cashBackAmount, signatureRequired, statusFailed and
 * receipt carry state between these methods during a call.
 */
package fenterio.terminal;

import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import app.tlv.DailyReport;
import app.tlv.EventHandler;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import app.tlv.TransactionContext;
import java.io.IOException;
import java.util.Random;
import java.util.logging.Level;

/**
 * Receives one TransactionContext per onEvent call and keeps its working state in instance fields,
 * so the methods below are meant to run one after another on a single thread of control.
 */
class Fenterio2Transaction implements EventHandler {
    /**
     * Replaced by a new FenterioTerminal at the start of each runTransaction. Every other method
     * that uses it is reached only from inside runTransaction, so it is set by the time they run.
     */
    private FenterioTerminal terminal = null;

    /**
     * Loop flag for the response loop in runTransaction. It is set true just before the loop and
     * cleared when a final or invalid packet arrives.
     */
    private boolean polling = true;
    /**
     * Set by showStatus when a status read and its single retry both fail. The receive loops check
     * it after a failed receive and abort the operation with a connection-lost exception.
     */
    private boolean statusFailed = false;
    private final Fenterio2TerminalDevice config;
    private final CardPaymentUi ui;
    /**
     * Assigned in onEvent before runTransaction starts. printReceipt and the 3584 branch of
     * handleTerminalRequest apply packets to it, so it must not be null when they run.
     */
    private Fenterio2ResponseMapper receipt;
    /**
     * Request number sent with each request. The terminal echoes it in the item of type
     * 0x00020000. The value -1 marks a last-transaction status query, and printReceipt skips the
     * echo check for it.
     */
    private int nonce;
    /**
     * Set when the terminal sends status 768. printReceipt reads it to choose a signature slip
     * instead of a PIN slip for the final receipt.
     */
    private boolean signatureRequired = false;
    /**
     * Stays null unless the operator entered an accepted cashback amount. It is passed to
     * terminal.sale, replaces the amount due on the final slip, and is copied into the context
     * amount by onEvent.
     */
    private Decimal cashBackAmount = null;
    /**
     * Time of the last status read. showStatus uses it to read the terminal status at most once
     * per timeoutMillis.
     */
    long lastStatusTime = System.currentTimeMillis();
    /**
     * Minimum gap between status reads in showStatus: 5 * 1000 = 5000 ms.
     */
    final int timeoutMillis = 5 * 1000;

    /**
     * Only stores the UI and the configuration. The receipt mapper stays null until onEvent
     * creates one for the context.
     */
    Fenterio2Transaction(CardPaymentUi ui, Fenterio2TerminalDevice config) {
        this.receipt = null;
        this.ui = ui;
        this.config = config;
    }

    /**
     * Calls checkTerminalBusy(true) until it returns without an exception. After each failure it
     * logs, sleeps 2 s, and rethrows the last exception once 10 s have passed since the start.
     * Ignoring the time each check takes, attempts fail at t=0, 2, 4, 6 and 8 s. The sleep after
     * the fifth attempt reaches 10 s, so the fifth failure is rethrown.
     */
    private void waitForTerminal() throws IOException, CardPaymentException {
        long startTime = System.currentTimeMillis();
        while (true) {
            try {
                terminal.checkTerminalBusy(true);
                break;
            } catch (CardPaymentException e) {
                // A CardPaymentException is logged with its message only. The generic branch below
                // also logs the cause.
                config.listener.log(Level.WARNING, "\t" + e.getMessage());
                StringUtils.sleep(2000);
                if ((System.currentTimeMillis() - startTime) >= 10000) {
                    throw e;
                }
            } catch (Exception e) {
                config.listener.logWithCause(Level.WARNING, e.getMessage() + "", e);
                StringUtils.sleep(2000);
                if ((System.currentTimeMillis() - startTime) >= 10000) {
                    throw e;
                }
            }
        }
    }

    /**
     * Reads the terminal status, maps the numeric code to a message text, and shows it with the
     * Status prefix. If less than timeoutMillis has passed since the last read, nothing is read
     * and nothing is shown. A failed read is retried once after 2 s with no throttle check. If the
     * retry also fails, statusFailed is set and the callers' loops abort.
     */
    private void showStatus() {
        TlvBlock status = null;
        String currentStatus = "";
        try {
            // The timestamp is updated before the read, so a failed read also restarts the 5 s
            // window. Example: with lastStatusTime=1000, a call at 5500 sees 4500 < 5000 and skips
            // the read, while a call at 6000 reads.
            if (System.currentTimeMillis() - lastStatusTime >= timeoutMillis) {
                lastStatusTime = System.currentTimeMillis();
                status = terminal.readStatus();
            }
        } catch (Exception e) {
            config.listener.log(Level.WARNING, "<- Błąd odczytu statusu: " + e.getMessage());
            StringUtils.sleep(2000);
            try {
                // The retry happens only after an exception. A skipped read leaves status null
                // without retrying.
                status = terminal.readStatus();
            } catch (Exception eex) {
                config.listener.log(Level.WARNING, "<- Błąd ponownego odczytu statusu: " + eex.getMessage());
                statusFailed = true;
            }
        }
        // A null status means the read was throttled or both attempts failed. In either case the
        // UI is left unchanged.
        if (status != null) {
            // The status item is read as an integer code and chosen among the cases below.
            int stat = status.asBigIntegerValue();

            switch (stat) {
                case 0:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.nieznany");
                    break;
                case 1:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.bezczynny");
                    break;
                case 2:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.zajety");
                    break;
                case 3:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.wlozono_karte");
                    break;
                case 4:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.wprowadzanie_pinu");
                    break;
                case 5:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.wprowadzanie_pinu_2_proba");
                    break;
                case 6:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.wprowadzanie_pinu_3_proba");
                    break;
                case 7:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.wprowadzanie_pinu_zakonczone_niepowodzeniem");
                    break;
                case 8:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.wprowadzanie_napiwku");
                    break;
                case 9:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.autoryzacja");
                    break;
                case 10:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.zakonczenie");
                    break;
                case 11:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.anulowano");
                    break;
                case 12:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.potwierdzanie_kwoty");
                    break;
                case 13:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.wysylanie");
                    break;
                case 14:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.odbieranie");
                    break;
                case 15:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.nieokreslone_dane");
                    break;
                case 17:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.usuwanie_karty");
                    break;
                case 18:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.drukowanie_kopii");
                    break;
                case 19:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.drukowanie_oryginalu");
                    break;
                case 20:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.brak_papieru");
                    break;
                case 21:
                case 24:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.wybieranie_opcji_lojalnosciowej");
                    break;
                case 22:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.podawanie_numeru_telefonu");
                    break;
                case 23:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.podawanie_kodu_promocyjnego");
                    break;
                case 25:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.nagroda");
                    break;
                case 26:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.istniejace_konto");
                    break;
                case 27:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.niepoprawne_konto");
                    break;
                case 28:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.laczenie_platnosci");
                    break;
                case 29:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.dodawanie_platnosci_karta");
                    break;
                case 30:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.podawanie_kwoty_cashback");
                    break;
                case 31:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.podawanie_kodu");
                    break;
                case 32:
                case 33:
                    currentStatus = Fenterio2Messages.getInstance().getText("");
                    break;
                // Reached by code 16, by any code above 33, and by negative codes. All of them
                // show the generic processing text.
                default:
                    currentStatus = Fenterio2Messages.getInstance().getText("TFenterio2Transaction.przetwarzanie");
                    break;
            }
            // The shown message is the Status text followed directly by the chosen status text.
            ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Status") + currentStatus);
        }
    }

    /**
     * Runs a settlement over port 5191. It sends a pin-pad request for DO_SETTLEMENT or a print
     * request for GET_SETTLEMENT, each tagged with a fresh nonce, and then waits for the result.
     * Each round answers pending port-5190 prompts and then tries to receive on 5191 with a 10 s
     * timeout. A failed receive triggers a status poll and another round. The first packet with
     * status 2049 or 2305 and a matching nonce is parsed into a DailyReport, which is written and
     * printed. Any other status throws.
     */
    private void processSettlement(FenterioTerminal term, SettlementType settlementType) throws IOException, CardPaymentException {
        terminal.connect3(FenterioTerminal.PortId.PORT_5191);
        Fenterio2Packet response;
        Random r = new Random();
        // The nonce is a random value from 0 to 98. It is also stored in the nonce field, which
        // replaces any value a surrounding sale set. This matters when this method is reached from
        // handleTerminalRequest during a sale.
        int requestNonce = r.nextInt(99);
        nonce = requestNonce;
        if (settlementType == SettlementType.DO_SETTLEMENT) {
            terminal.sendPinPadRequest(requestNonce);
        } else {
            terminal.sendPrintRequest(requestNonce, 0);
        }
        boolean isDone = false;
        ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Przetwarzanie"));
        // One report object per call. logSettlementReport adds the parsed transactions and header
        // fields to it.
        DailyReport report = new DailyReport(config.logSink);
        do {
            // The receive timeout is set again before every round, right before the prompt
            // handling and the receive that depend on it.
            terminal.setTimeout(FenterioTerminal.PortId.PORT_5191, 10000);
            // Terminal prompts on port 5190 are answered before each receive. Otherwise the
            // terminal could wait on a prompt while this loop waits on 5191. A
            // CardPaymentException from a prompt, such as status 1792, ends the settlement.
            handleTerminalRequest(terminal);
            try {
                response = terminal.receive(FenterioTerminal.PortId.PORT_5191);
            } catch(Exception e) {
                showStatus();
                if(statusFailed) {
                    throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Nastapilo_zerwanie_polaczenia_z_terminalem"));
                }
                continue;
            }
            // Both accepted statuses set isDone and every other status throws. The report below is
            // therefore written and printed exactly once, for the first accepted packet.
            switch (response.getStatus()) {
                case 2049:
                    // The item of type 0x00020000 must echo requestNonce. A packet answering a
                    // different request aborts the settlement.
                    if(response.getItemByType(0x00020000).asParsedInt() != requestNonce) {
                        //ERROR
                        throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Terminal_przyslal_potwierdzenie_zlej_operacji"));
                    }

                    logSettlementReport(response, settlementType, report);
                    isDone = true;
                    break;
                case 2305:
                    if(response.getItemByType(0x00020000).asParsedInt() != requestNonce) {
                        //ERROR
                        throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Terminal_przyslal_potwierdzenie_zlej_operacji"));
                    }
                    logSettlementReport(response, settlementType, report);
                    isDone = true;
                    break;
                default:
                    throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Niepoprawny_pakiet") + response.getStatus());
            }
            // The report's date is set to the current time just before it is written.
            report.setDateFormatter(DateUtils.now());
            try {
                // A failure to write the report is only logged, so the report is still printed
                // afterwards.
                report.writeTo(config.sessionId);
            } catch(Exception e) {
                config.listener.log(Level.SEVERE, "Wystapił błąd podczas zapisu raportu zakmnięcia dnia: " + e.toString());
            }
            saveDayReport(report.asReportView());
        } while (!isDone);
    }

    /**
     * Prints the day report on the configured printer. A PaymentProcessException is logged at
     * SEVERE and swallowed, so a printer fault never fails the settlement itself.
     */
    private void saveDayReport(DailyReport.ReportView data) {
        try {
            config.printer.configure(false, false, "");
            config.printer.printReport(data, PaymentTerminal.ReceiptFormat.UNKNOWN);
        } catch (PaymentProcessException e) {
            config.listener.log(Level.SEVERE, ""+e.toString());
        }
    }

    /**
     * Runs one operation on a freshly created terminal connection. It connects all ports and
     * checks the busy state. A day report goes to processSettlement. A sale, refund or
     * last-transaction query is sent and its response polled. Any other operation returns after
     * the busy check. Every exception, including a CardPaymentException, is rethrown as a new
     * CardPaymentException that carries only its message. The finally block closes all ports on
     * every exit path.
     */
    private void runTransaction(Decimal amount, int pinTries,
                                TransactionContext.OperationType operation, int batch, int invoiceNo,
                                boolean isReversal, TransactionContext.CardholderAction action,
                                Decimal maxCoa) throws CardPaymentException {
        // A new terminal object per call, so the ports opened here belong to this operation only
        // and the finally block closes them.
        terminal = new FenterioTerminal(
            config.listener,
            config.host,
            config.ipAddress,
            config.timeoutMs,
            config.serverSocket,
            config.sslConnection
        );

        try {
            ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Inicjalizacja_polaczenia"));
            terminal.connect3(FenterioTerminal.PortId.PORT_ALL);

            ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Sprawdzanie_mozliwosci_wykonania_platnosci"));
            // Passes false, unlike waitForTerminal, which passes true. An exception here ends the
            // operation before anything is sent.
            terminal.checkTerminalBusy(false);

            Fenterio2Packet response;

            //raport dobowy
            if (operation == TransactionContext.OperationType.CPD_DayReport) {
                // The return still runs the finally block, so the settlement's ports are closed as
                // well.
                processSettlement(terminal, SettlementType.DO_SETTLEMENT);
                return;
                //sales
            } else if (operation == TransactionContext.OperationType.CPD_Sale
                || operation == TransactionContext.OperationType.CPD_Refund
                || operation == TransactionContext.OperationType.CPD_LastTransaction) {

                Random r = new Random();
                // The nonce for sale and refund is a random value from 0 to 98. The
                // last-transaction branch replaces it with -1.
                nonce = r.nextInt(99);

                // Optional print configuration before the request. Any failure is logged as a
                // warning and swallowed, so the payment still goes ahead.
                if (config.initPrintSend) {
                    ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Ustawianie_wydruku"));
                    StringUtils.sleep(500);
                    try {
                        terminal.setTimeout(FenterioTerminal.PortId.PORT_5188, 5000);
                        // sendConfig gets true only when printMode is NONE and false otherwise.
                        if(config.printMode != PaymentTerminal.ReceiptCopyMode.NONE) {
                            terminal.sendConfig(false);
                        } else {
                            terminal.sendConfig(true);
                        }

                    } catch(Exception e) {
                        config.listener.log(Level.WARNING, "\tBłąd podczas ustawiania wydruku: " + e.getLocalizedMessage());
                    }
                }

                ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Przetwarzanie"));

                //cashback
                if (config.secure
                        && operation == TransactionContext.OperationType.CPD_Sale
                        && !isReversal
                        && action != TransactionContext.CardholderAction.CP_CB_SKIP) {

                    // Allows 60 s on all ports while the card is inserted and the operator dialogs
                    // are open.
                    terminal.setTimeout(FenterioTerminal.PortId.PORT_ALL, 60*1000);
                    boolean confirm;
                    // The || short-circuits. With CP_CB_PROCESS the cashback is confirmed without
                    // a dialog, and any other action asks the operator.
                    confirm = action == TransactionContext.CardholderAction.CP_CB_PROCESS
                            || ui.showConfirmation(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Czy_zaplata_z_wyplata_gotowki_CashBack"));
                    ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Wprowadz_karte"));

                    if (confirm) {
                        // If the card lacks cashback support, the operator either continues with a
                        // plain sale, leaving cashBackAmount null, or cancels. Cancelling sends
                        // cancelTransaction with the current nonce and throws.
                        boolean supportsCashback = terminal.checkCardSupport();
                        if (!supportsCashback) {
                            if (!ui.showConfirmation(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Karta_bez_obslugi_wyplaty_gotowki_CashBack_Czy_kontynuowac_sama_sprzedaz"))) {
                                terminal.cancelTransaction(nonce);
                                throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Operacja_anulowana_z_powodu_braku_obslugi_CashBack_przez_karte"));
                            }
                        } else {
                            // The loop repeats only when an entered amount exceeds maxCoa. Every
                            // other dialog result leaves through the break below.
                            while (true) {
                                //wprowadzenie kwoty
                                CardPaymentUi.DialogButton result = ui.createPaymentOperation(CardPaymentUi.DialogType.OkCancel,
                                    Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Platnosc_karta"),
                                    Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Podaj_kwote_wyplaty_CashBack"),
                                    null, CardPaymentUi.InputType.Amount, 7, 30,
                                    CardPaymentUi.OperatorRole.OPERATOR, null);

                                // Cleared on every round so that a rejected amount or a cancel
                                // does not leave an earlier value behind.
                                cashBackAmount = null;
                                // Null, Ok, Cancel and Yes all reach the break. A Cancel or null
                                // result keeps cashBackAmount null, so the sale runs without
                                // cashback. Any other button result opens the dialog again.
                                if (result == null
                                    || result.getResult() == CardPaymentUi.ButtonResult.Ok
                                    ||  result.getResult() == CardPaymentUi.ButtonResult.Cancel
                                    ||  result.getResult() == CardPaymentUi.ButtonResult.Yes) {

                                    if (result != null && (result.getResult() == CardPaymentUi.ButtonResult.Ok || result.getResult() == CardPaymentUi.ButtonResult.Yes)) {
                                        // Only Ok and Yes carry an amount. It is parsed from the
                                        // dialog's label text.
                                        cashBackAmount = Amounts.parse(result.getLabel());

                                        //amount for cashback exceeds limit
                                        if (maxCoa != null && cashBackAmount.compareTo2(maxCoa) > 0) {
                                            ui.showStatus(String.format(
                                                Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Maksymalna_wyplata_gotowki_CashBack"),
                                                (maxCoa.isPositive()? maxCoa: Amounts.ZERO).format("0.00")));
                                            //reset cashback amount
                                            continue;
                                        }
                                    }
                                    break;
                                }
                            } //end cashback loop
                        }
                    }
                }

                //sale operation
                if (operation == TransactionContext.OperationType.CPD_Sale) {
                    // cashBackAmount may be null here, which happens when cashback was skipped,
                    // cancelled or unsupported.
                    terminal.sale(amount, nonce, cashBackAmount);
                //refund operation
                } else if (operation == TransactionContext.OperationType.CPD_Refund) {
                    terminal.refund(amount, nonce);
                //get status operation
                } else if (operation == TransactionContext.OperationType.CPD_LastTransaction) {
                    // -1 tells printReceipt to skip the nonce echo check for the status reply.
                    nonce = -1;
                    terminal.sendStatusRequest();
                } else {
                    return;
                }
            } else  {
                return;
            }
            // Short 1 s timeouts on all ports, so each polling round below returns quickly when
            // nothing has arrived.
            terminal.setTimeout(FenterioTerminal.PortId.PORT_ALL, 1000);
            // A sale or refund first waits 1 s and then repeats the busy check, with true, until
            // it succeeds or about 10 s pass. The last-transaction query starts polling at once.
            if (operation != TransactionContext.OperationType.CPD_LastTransaction) {
                //wait for terminal
                StringUtils.sleep(1000);
                waitForTerminal();
            }

            //check terminal until response
            polling = true;
            do {
                // Each round first answers any pending port-5190 prompt, such as a signature check
                // or password request, because the terminal may need that answer before it sends
                // the final result on 5188.
                handleTerminalRequest(terminal);
                try {
                    response = terminal.receive(FenterioTerminal.PortId.PORT_5188);
                } catch(Exception e) {
                    // After a failed receive, a last-transaction query repeats the busy check, and
                    // other operations poll the status. A failure from either one ends the
                    // operation.
                    if (operation == TransactionContext.OperationType.CPD_LastTransaction) {
                        waitForTerminal();
                    } else {
                        showStatus();
                    }

                    // statusFailed is set only by showStatus, after two failed status reads in a
                    // row.
                    if(statusFailed) {
                        throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Nastapilo_zerwanie_polaczenia_z_terminalem"));
                    }
                    continue;
                }

                // Statuses 1281 and 513 are final: printReceipt(…, true) checks the result and
                // prints, and only 1281 also shows the accepted message. 7169 is logged and
                // polling continues. Any other status ends the operation with the invalid-packet
                // message plus the status number.
                switch (response.getStatus()) {
                    case 1281:
                        polling = false;
                        printReceipt(response, true);
                        ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Transakcja_zaakceptowana"));
                        break;
                    case 513:
                        polling = false;
                        printReceipt(response, true);
                        break;
                    case 7169:
                        config.listener.log(Level.WARNING, "<- Błąd odczytu statusu: Zły port");
                        break;
                    default:
                        polling = false;
                        throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Niepoprawny_pakiet") + response.getStatus());
                }
            } while (polling);

        } catch (Exception e) {
            throw new CardPaymentException(e.getMessage());
        } finally {
            // Runs on success, on early return and on failure alike.
            terminal.closePort(FenterioTerminal.PortId.PORT_ALL);
        }
    }

    /**
     * Writes a settlement packet to the error log and fills the report from it. Top-level items
     * give the merchant id and terminal id. Items with unlisted tags are skipped without a log
     * line. Each child of a composite 0x00020050 item becomes one DailyReport.Transaction. Every
     * field is parsed in its own try, so an unreadable field is dropped and the others are still
     * read.
     */
    private void logSettlementReport(Fenterio2Packet response, SettlementType settlementType, DailyReport report) {
        int i = 0;
        //sub packet transaction
        DailyReport.Transaction tx = new DailyReport.Transaction();
        Decimal amount, caAmount;
        config.errorListener.log(Level.INFO, "---------------------------------------------------");
        if(settlementType == SettlementType.DO_SETTLEMENT) {
            config.errorListener.log(Level.INFO, String.format("REPORT DO SETTLEMENT: %s",
                                              DateUtils.now().format("dd.MM.yyyy HH:mm:ss")));
        } else {
            config.errorListener.log(Level.INFO, String.format("REPORT GET SETTLEMENT: %s",
                                              DateUtils.now().format("dd.MM.yyyy HH:mm:ss")));
        }
        config.errorListener.log(Level.INFO, "---------------------------------------------------");

        //Iterate through tlv blocks
        for (TlvBlock block : response.getItems()) {
            switch(block.getTagValue()) {
                case 0x00020025: // Batch Number
                    try {
                        config.errorListener.log(Level.INFO,  "Batch Number: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00020050: // section with transactions details
                    try {
                        // A non-composite details item adds no transactions.
                        if(block.isComposite()) {
                            // i variable contains iteration counter which represent transaction number.
                            for(i = 0; i < block.getCount(); i++) {
                                tx = new DailyReport.Transaction();
                                // Both amounts are reset for each child, so a child without a
                                // total or cashback tag contributes 0.
                                amount = caAmount = Amounts.ZERO;
                                // Defaults that stay unless the PAN or date tag parses: a masked
                                // card number and the current time.
                                tx.setCardNumber("****************");
                                tx.setDate(DateUtils.now());
                                config.errorListener.log(Level.INFO, "----------------------------");
                                config.errorListener.log(Level.INFO,  "    Transaction: " + (i + 1));
                                config.errorListener.log(Level.INFO, "----------------------------");
                                for(TlvBlock b : block.getChild(i)) {
                                    switch (b.getTagValue()) {
                                        case 0x00020009: // transaction type
                                            try {
                                                config.errorListener.log(Level.INFO,  "Transaction Type: " + b.asParsedInt());
                                                // Type 0 maps to SALE, 2 to SALE_CANCEL and 1 to
                                                // REFUND. Any other value maps to UNKNOWN.
                                                if(b.asParsedInt() == 0) {
                                                    tx.setType(DailyReport.TransactionType.SALE);
                                                } else if(b.asParsedInt() == 2) {
                                                    tx.setType(DailyReport.TransactionType.SALE_CANCEL);
                                                } else {
                                                    if(b.asParsedInt() == 1) {
                                                        tx.setType(DailyReport.TransactionType.REFUND);
                                                    } else {
                                                        tx.setType(DailyReport.TransactionType.UNKNOWN);
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x0002000a:
                                            try {
                                                config.errorListener.log(Level.INFO,  "Invoice number allocated by terminal application and printed on receipt: " + b.asParsedInt());
                                                tx.setTransactionNumber(Integer.toString(b.asParsedInt()));
                                                // Begin time and end time are both set to this
                                                // invoice number. Each later transaction overwrites
                                                // them, so both end up holding the last parsed
                                                // invoice number.
                                                report.setBeginTime(Integer.toString(b.asParsedInt()));
                                                report.setEndTime(Integer.toString(b.asParsedInt()));
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x0002000f: // pos entry mode
                                            try {
                                                config.errorListener.log(Level.INFO,  "POS Entry Mode: " + b.asParsedInt());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x00020010: // transaction date & time
                                            try {
                                                config.errorListener.log(Level.INFO,  "Transaction date & Transaction time: Date & time of the transaction: " + b.asParsedInt());
                                            } catch (Exception e) {
                                                // If even the log line cannot read the value, the
                                                // break skips the date parse as well, and the
                                                // default date stays.
                                                break;
                                            }
                                            try {
                                                tx.setDate(DateUtils.parse("",Integer.toString(b.asParsedInt())));
                                            } catch (Exception e) {
                                                try {
                                                    config.errorListener.log(Level.SEVERE,  ""+Integer.toString(b.asParsedInt()));
                                                } catch (Exception logError) {
                                                }
                                            }
                                            break;
                                        case 0x00020011: // card sheme name
                                            try {
                                                config.errorListener.log(Level.INFO,  "Name of card scheme: " + b.asWindowsString());
                                                // The card name is also set by tag 0x00020062 below,
                                                // so whichever of the two comes later in the child
                                                // wins.
                                                tx.setCardName(b.asWindowsString());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x00020012: // card pan
                                            try {
                                                config.errorListener.log(Level.INFO,  "Application/Card PAN: " + b.asParsedInt());
                                                // The PAN is stored as the decimal string of its
                                                // parsed integer value.
                                                tx.setCardNumber(Integer.toString(b.asParsedInt()));
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x00020015: // transaction approval code
                                            try {
                                                config.errorListener.log(Level.INFO,  "Transaction approval code as returned by Fenterio in the response message: " + b.asWindowsString());
                                                tx.setAuthorizationCode(b.asWindowsString());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x00020017: // currency
                                            try {
                                                config.errorListener.log(Level.INFO,  "Transaction currency code.: " + b.asParsedInt());
                                                // The numeric currency code is turned into a name by
                                                // StringUtils.currencyName.
                                                tx.setCurrencyName(StringUtils.currencyName(b.asParsedInt()));
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x0002004D: // card type
                                            try {
                                                config.errorListener.log(Level.INFO,  "Card type: " + b.asLatin2String());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x00020062: // card name
                                            try {
                                                config.errorListener.log(Level.INFO,  "Card name: " + b.asWindowsString());
                                                tx.setCardName(b.asWindowsString());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x0002001B:  // total amount
                                            try {
                                                config.errorListener.log(Level.INFO,  "Total Amount: " + b.asParsedInt());
                                                // Amounts arrive in minor units and are divided by
                                                // 100, rounding half up to 2 places. Example: 12345
                                                // becomes 123.45.
                                                amount = Amounts.fromInt(b.asParsedInt()).divideHalfUp(Amounts.HUNDRED, 2);
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x0002001C: // cash back amount
                                            try {
                                                config.errorListener.log(Level.INFO,  "Additional Amount: same as request: " + b.asParsedInt());
                                                // Same conversion for the cashback part: 5000
                                                // becomes 50.00.
                                                caAmount = Amounts.fromInt(b.asParsedInt()).divideHalfUp(Amounts.HUNDRED, 2);
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x0002002A:
                                            try {
                                                config.errorListener.log(Level.INFO,  "Is a DCC transaction?: " + b.asBigIntegerValue());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x0002002B:
                                            try {
                                                config.errorListener.log(Level.INFO,  "Cardholder currency amount: " + b.asParsedInt());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x0002002C:
                                            try {
                                                config.errorListener.log(Level.INFO,  "Conversion rate: " + b.asParsedInt());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x0002002D:
                                            try {
                                                config.errorListener.log(Level.INFO,  "Exponent of applied rate: " + b.asBigIntegerValue());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x00030005:
                                            try {
                                                config.errorListener.log(Level.INFO,  "DCC Transaction currency code: " + b.asParsedInt());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x00020051: // void transaction type
                                            try {
                                                config.errorListener.log(Level.INFO,  "Voided Transaction Type: " + b.asParsedInt());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x00020052: // host avs response
                                            try {
                                                config.errorListener.log(Level.INFO,  "Host AVS response as a result of an AVS request: " + b.asWindowsString());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x00020053:
                                            try {
                                                config.errorListener.log(Level.INFO,  "Transaction Shift Number: " + b.asParsedInt());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x00020054: // bank type
                                            try {
                                                config.errorListener.log(Level.INFO,  "Bank type: " + b.asBigIntegerValue());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x00020055:
                                            try {
                                                config.errorListener.log(Level.INFO,  "DCC transaction accepted?: " + b.asBigIntegerValue());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x00020056:
                                            try {
                                                config.errorListener.log(Level.INFO,  b.asParsedInt() + "");
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 0x00020057:
                                            try {
                                                config.errorListener.log(Level.INFO,  "Is a DCC eligible transaction?: " + b.asBigIntegerValue());
                                            } catch (Exception e) {
                                            }
                                            break;
                                        default: // not found
                                            try {
                                                // An unlisted child tag is logged with its integer
                                                // tag value and its content read as a string.
                                                config.errorListener.log(Level.INFO,  "Unknown("+ b.getTagValue() + "): " + b.asWindowsString());
                                            } catch (Exception e) {
                                            }
                                            break;
                                    }
                                }
                                //add transaction details
                                config.errorListener.log(Level.INFO, "----------------------------");
                                // The stored amount excludes cashback. Example: total 150.00 and
                                // cashback 50.00 give an amount of 100.00 and a cashback amount of
                                // 50.00.
                                tx.setAmount(amount.subtract(caAmount));
                                tx.setCashBackAmount(caAmount);
                                report.addTransaction(tx);
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 0x00020058: // transaction details overview
                    try {
                        config.errorListener.log(Level.INFO,  "Summary or Detailed settlement report: " + block.asBigIntegerValue());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00010002: // merchant id
                    try {
                        config.errorListener.log(Level.INFO,  "Identifier of acquirer merchant: " + block.asParsedInt());
                        // The merchant id is stored as the decimal string of the parsed value.
                        report.setMerchantId(Integer.toString(block.asParsedInt()));
                    } catch (Exception e) {
                    }
                    break;
                case 0x00010003:
                    try {
                        config.errorListener.log(Level.INFO,  "Merchant Name: " + block.asWindowsString());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00010005:
                    try {
                        config.errorListener.log(Level.INFO,  "Address 2 of merchant.: " + block.asWindowsString());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00010006:
                    try {
                        config.errorListener.log(Level.INFO,  "Address 3 of merchant.: " + block.asWindowsString());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00010007:
                    try {
                        config.errorListener.log(Level.INFO,  "Address 4 of merchant.: " + block.asWindowsString());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00010008: // terminal id
                    try {
                        config.errorListener.log(Level.INFO,  "Terminal identifier (TID): " + block.asParsedInt());
                        // The terminal id is stored as the decimal string of the parsed value.
                        report.setTerminalId(Integer.toString(block.asParsedInt()));
                    } catch (Exception e) {
                    }
                    break;
                case 0x00010009:
                    try {
                        config.errorListener.log(Level.INFO,  "Acquirer Name: " + block.asLatin2String());
                    } catch (Exception e) {
                    }
                    break;
                case 0x0001000B:
                    try {
                        config.errorListener.log(Level.INFO,  "Terminal country code: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x0001000C:
                    try {
                        config.errorListener.log(Level.INFO,  "Terminal currency code: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x0001000D:
                    try {
                        config.errorListener.log(Level.INFO,  "Terminal currency exponent: " + block.asBigIntegerValue());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00010037:
                    try {
                        config.errorListener.log(Level.INFO,  "Help Desk Phone Number: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00010038:
                    try {
                        config.errorListener.log(Level.INFO,  "Is Gratuity Enabled: " + block.asBigIntegerValue());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00010039:
                    try {
                        config.errorListener.log(Level.INFO,  "Is Shift processing Enabled: " + block.asBigIntegerValue());
                    } catch (Exception e) {
                    }
                    break;
                case 0x0002003B:
                    try {
                        config.errorListener.log(Level.INFO,  "Settlement Status: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x0002003C:
                    try {
                        config.errorListener.log(Level.INFO,  "Settlement date & time: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x0002003D:
                    try {
                        config.errorListener.log(Level.INFO,  "Contains the Host Settle Response: " + block.asWindowsString());
                    } catch (Exception e) {
                    }
                    break;
                case 0x0002003E:
                    try {
                        config.errorListener.log(Level.INFO,  "Cash-backs total count: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x0002003F:
                    try {
                        config.errorListener.log(Level.INFO,  "Cash-backs total amount: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00020040:
                    try {
                        config.errorListener.log(Level.INFO,  "Debit transactions total count: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00020041:
                    try {
                        config.errorListener.log(Level.INFO,  "Debit transactions total amount: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00020042:
                    try {
                        config.errorListener.log(Level.INFO,  "Credit transactions total count: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00020043:
                    try {
                        config.errorListener.log(Level.INFO,  "Credit transactions total amount: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00020044:
                    try {
                        config.errorListener.log(Level.INFO,  "Sales Void transactions total count: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00020045:
                    try {
                        config.errorListener.log(Level.INFO,  "Sales Void transactions total amount: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00020046:
                    try {
                        config.errorListener.log(Level.INFO,  "Refunds Void transactions total count: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00020047:
                    try {
                        config.errorListener.log(Level.INFO,  "Refunds Void transactions total amount: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
                case 0x00020048:
                    try {
                        config.errorListener.log(Level.INFO,  "Gratuity total amount: " + block.asParsedInt());
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    }

    /**
     * Handles a packet that carries receipt data. With finalize false, called from the 768 prompt,
     * it prints the signature-confirmation slip. If that print fails, it sends reply 0301 with
     * flag 0 and throws. With finalize true, called for a final packet, it checks the nonce echo
     * and the error code, printing a DECLINE slip and throwing on either failure. Otherwise it
     * prints the customer slip.
     */
    private void printReceipt(Fenterio2Packet response, boolean finalize) throws CardPaymentException {
        try {
            // The printer is configured here only on the non-final path and only when printing is
            // enabled. A configuration failure is ignored.
            if (config.printMode != PaymentTerminal.ReceiptCopyMode.NONE && !finalize) {
                config.printer.configure(false, false, "");
            }
        } catch (PaymentProcessException e) {
            //nothing to do
        }
        ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Trwa_wydruk"));
        // The packet is merged into the receipt mapper before any slip is printed, so every slip
        // below reflects it.
        receipt.applyPacket(response);
        if (!finalize) {
            try {
                if(config.printMode != PaymentTerminal.ReceiptCopyMode.NONE) {
                    CardSlipPrinter.printByResultType(PaymentTerminal.AuthorizationResult.SIGNATURE, config.printer, receipt.getReceipt(), false);
                }
            } catch (PaymentProcessException e) {
                // The same 0301 reply with flag 0 that handleTerminalRequest sends when the
                // operator rejects the signature, so the terminal receives a rejection before the
                // exception is thrown.
                TlvBlock cond = new TlvBlock();
                cond.initBinary(new byte[]{}, 1, 0);
                terminal.transmit(FenterioTerminal.PortId.PORT_5190, Fenterio2Packet.buildPacket("0301", cond));
                throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Blad_wydruku_potwierdzenia_do_podpisu_platnosc_anulowana"));
            }
        } else {
            //check if final nonence is equal to packet nonence
            if(nonce != -1 && response.getItemByType(0x00020000).asParsedInt() != nonce) {
                try {
                    config.printer.configure(false, false, "");
                    CardSlipPrinter.printReceipt(
                        config.printMode, PaymentTerminal.AuthorizationResult.DECLINE,
                        config.printer, config.transactionFactory,
                        receipt.getReceipt(), ui
                    );
                } catch (PaymentProcessException e) {
                }
                throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Terminal_przyslal_potwierdzenie_zlej_platnosci"));
            }

            //check for any errors
            TlvBlock errorTag = response.getItemByType(0x0002000e);
            // A non-null message from getErrorMessage for the item of type 0x0002000e is treated
            // as a rejection. It prints a DECLINE slip and throws with the message appended.
            String errorMessage = terminal.getErrorMessage(errorTag.asParsedInt());

            if (errorMessage != null) {
                try {
                    config.printer.configure(false, false, "");
                    CardSlipPrinter.printReceipt(
                        config.printMode, PaymentTerminal.AuthorizationResult.DECLINE,
                        config.printer, config.transactionFactory,
                        receipt.getReceipt(), ui
                    );
                } catch (PaymentProcessException e) {
                }
                throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Transakcja_odrzucona") + errorMessage);
            }

            //print receipt
            if (config.printMode != PaymentTerminal.ReceiptCopyMode.NONE) {
                try {
                    // With cashback, the slip's amount due is set to the cashback amount.
                    if (cashBackAmount != null) {
                        receipt.setAmountDue(cashBackAmount);
                    }
                    // The final slip configures the printer with the second flag true, while the
                    // other print paths pass false.
                    config.printer.configure(false, true, "");
                    TlvBlock dataEntryMode = response.getItemByType(0x0002000f); //DataEntryMode
                    if (dataEntryMode != null) {
                        // Entry mode 4 prints a NON_APPROVAL slip. Any other mode, or a missing
                        // entry-mode item, prints a signature slip when status 768 was seen and a
                        // PIN slip otherwise.
                        if (dataEntryMode.asParsedInt() == 4) {
                            CardSlipPrinter.printReceipt(config.printMode,
                                PaymentTerminal.AuthorizationResult.NON_APPROVAL, config.printer,
                                config.transactionFactory, receipt.getReceipt(), ui
                            );
                        } else {
                            if(signatureRequired) {
                                CardSlipPrinter.printByResultType(
                                    PaymentTerminal.AuthorizationResult.SIGNATURE,
                                    config.printer, receipt.getReceipt(), true);
                            } else {
                                CardSlipPrinter.printReceipt(
                                    config.printMode, PaymentTerminal.AuthorizationResult.PIN,
                                    config.printer, config.transactionFactory, receipt.getReceipt(), ui
                                );
                            }
                        }
                    } else {
                        if(signatureRequired) {
                            CardSlipPrinter.printByResultType(
                                PaymentTerminal.AuthorizationResult.SIGNATURE,
                                config.printer, receipt.getReceipt(), true);
                        } else {
                            CardSlipPrinter.printReceipt(
                                config.printMode, PaymentTerminal.AuthorizationResult.PIN,
                                config.printer, config.transactionFactory, receipt.getReceipt(), ui
                            );
                        }
                    }
                } catch (PaymentProcessException e) {
                    ui.logError(
                            Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Transakcja_zakonczona_pomyslnie_Nie_udal_sie_tylko_wydruk_potwierdzenia_z_powodu_problemu_z_drukarka"),
                            e);
                }
            }
        }
    }

    /**
     * Reads at most one packet from port 5190. A null packet means no pending prompt, and the
     * method returns without changing the UI. Each handled status sends its reply on 5190 and
     * closes the 5190 server, and the processing message is shown again afterwards. Unlisted
     * statuses are only logged, with no reply.
     */
    private void handleTerminalRequest(FenterioTerminal term) throws IOException, CardPaymentException {
        TlvBlock cond;
        TlvBlock cond2;
        Fenterio2Packet read = term.receive(FenterioTerminal.PortId.PORT_5190);
        if (read != null) {
            String input;
            switch (read.getStatus()) {
                // Status 512 is answered with 0201 and flag 1.
                case 512:
                    cond = new TlvBlock();
                    cond.initBinary(new byte[]{}, 1, 1);
                    term.transmit(FenterioTerminal.PortId.PORT_5190, Fenterio2Packet.buildPacket("0201", cond));
                    term.closeServer(FenterioTerminal.ServerKind.SERVER_5190);
                    break;
                case 768:
                    // Set before printing so that the final receipt later uses the signature
                    // layout. If the confirmation slip fails to print, printReceipt sends the
                    // rejection and throws, and no dialog is shown.
                    signatureRequired = true;
                    printReceipt(read, false);
                    boolean confirm = ui.showConfirmation(
                            Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Czy_zgadz_sie_podpis_plec_wlasciciela_i_numer_karty")
                    );

                    cond = new TlvBlock();
                    // Reply 0301 carries flag 1 when the operator confirms the signature and flag
                    // 0 when the operator rejects it.
                    if (!confirm) {
                        cond.initBinary(new byte[]{}, 1, 0);
                    } else {
                        cond.initBinary(new byte[]{}, 1, 1);
                    }
                    term.transmit(FenterioTerminal.PortId.PORT_5190, Fenterio2Packet.buildPacket("0301", cond));
                    term.closeServer(FenterioTerminal.ServerKind.SERVER_5190);
                    break;
                case 1792:
                    // Status 1792 is acknowledged with 0701 and then ends the whole operation with
                    // an exception that asks for a terminal report first.
                    term.transmit(FenterioTerminal.PortId.PORT_5190, Fenterio2Packet.buildPacket("0701"));
                    term.closeServer(FenterioTerminal.ServerKind.SERVER_5190);
                    throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Nalezy_wykonac_pobranie_raportu_z_terminala_przed_wykonaniem_platnosci"));
                case 2560:
                    cond = new TlvBlock();
                    cond.initBinary(new byte[]{}, 1, 0);
                    // Status 2560 gets a reply with flag 0 and an empty packet type. It is
                    // otherwise only logged at FINE.
                    term.transmit(FenterioTerminal.PortId.PORT_5190, Fenterio2Packet.buildPacket("", cond));
                    term.closeServer(FenterioTerminal.ServerKind.SERVER_5190);

                    config.listener.log(
                            Level.FINE,
                            String.format(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Transakcja_z_czesciowa_autoryzacja_kwoty_platnosci"))
                    );
                    break;
                case 3328:
                    // Status 3328 shows a message for 3 s, acknowledges, and then runs a
                    // GET_SETTLEMENT inside the current loop. That settlement reconnects port 5191
                    // and replaces the nonce field.
                    ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Brak_raportu_za_poprzedni_dzien_Raport_zostanie_pobrany_teraz"));
                    StringUtils.sleep(3000);
                    term.transmit(FenterioTerminal.PortId.PORT_5190, Fenterio2Packet.buildPacket(""));
                    term.closeServer(FenterioTerminal.ServerKind.SERVER_5190);
                    processSettlement(term, SettlementType.GET_SETTLEMENT);
                    break;
                case 3584:
                    // Status 3584 carries receipt data, which is merged into the mapper before the
                    // acknowledgement.
                    receipt.applyPacket(read);
                    term.transmit(FenterioTerminal.PortId.PORT_5190, Fenterio2Packet.buildPacket(""));
                    term.closeServer(FenterioTerminal.ServerKind.SERVER_5190);
                    break;
                case 8192:
                    CardPaymentUi.DialogButton password = ui.createPaymentOperation(
                            CardPaymentUi.DialogType.OkCancel,
                            Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Podaj_haslo"),
                            Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Podaj_haslo"),
                            null, CardPaymentUi.InputType.Password, 8, 60,
                            CardPaymentUi.OperatorRole.OPERATOR, null
                    );

                    cond2 = new TlvBlock();
                    // cond2 is flag 1 only for an Ok or Yes answer. Null or any other button gives
                    // flag 0.
                    if (password == null
                            || (password.getResult() != CardPaymentUi.ButtonResult.Ok
                            &&  password.getResult() != CardPaymentUi.ButtonResult.Yes)) {
                        cond2.initBinary(new byte[]{}, 1, 0);
                    } else {
                        cond2.initBinary(new byte[]{}, 1, 1);
                    }

                    cond = null;

                    // The entered password is sent as a string item of type 8 only when the dialog
                    // was accepted. Otherwise reply 2001 carries the flag alone.
                    if(password != null && (password.getResult() == CardPaymentUi.ButtonResult.Ok || password.getResult() == CardPaymentUi.ButtonResult.Yes)) {
                        cond = new TlvBlock();
                        cond.initString(new byte[]{}, 0x00000008, password.getLabel());
                    }

                    if (cond != null) {
                        term.transmit(FenterioTerminal.PortId.PORT_5190, Fenterio2Packet.buildPacket("2001", cond, cond2));
                        term.closeServer(FenterioTerminal.ServerKind.SERVER_5190);
                    } else {
                        term.transmit(FenterioTerminal.PortId.PORT_5190, Fenterio2Packet.buildPacket("2001", cond2));
                        term.closeServer(FenterioTerminal.ServerKind.SERVER_5190);
                    }
                    break;
                case 8704:
                    // Status 8704 shows the text of item 0x00020034 for 3 s and then acknowledges
                    // with 2201.
                    input = read.getItemByType(0x00020034).asWindowsString();
                    ui.showMessage(input);
                    StringUtils.sleep(3000);
                    term.transmit(FenterioTerminal.PortId.PORT_5190, Fenterio2Packet.buildPacket("2201"));
                    term.closeServer(FenterioTerminal.ServerKind.SERVER_5190);
                    break;
                case 8960:
                    boolean accept = ui.showConfirmation(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Zwrot_DCC"));

                    cond = new TlvBlock();
                    // The flags here are inverted compared with the other prompts: accepting sends
                    // 0 and declining sends 1.
                    if (accept) {
                        cond.initBinary(new byte[]{}, 1, 0);
                    } else {
                        cond.initBinary(new byte[]{}, 1, 1);
                    }
                    term.transmit(FenterioTerminal.PortId.PORT_5190, Fenterio2Packet.buildPacket("2301", cond));
                    term.closeServer(FenterioTerminal.ServerKind.SERVER_5190);
                    break;
                case 9984:
                    ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Oderwij_wydruk"));
                    StringUtils.sleep(3000);
                    term.transmit(FenterioTerminal.PortId.PORT_5190, Fenterio2Packet.buildPacket("2701"));
                    term.closeServer(FenterioTerminal.ServerKind.SERVER_5190);
                    break;
                case 10240:
                    // When printing is enabled, the printout counts as correct without asking.
                    // Only when printMode is NONE does the operator confirm. Both flags are 0 when
                    // confirmed and 1 otherwise.
                    confirm = (config.printMode != PaymentTerminal.ReceiptCopyMode.NONE)
                            || ui.showConfirmation(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Wydruk_prawidlowy"));

                    cond = new TlvBlock();
                    cond2 = new TlvBlock();
                    if (confirm) {
                        cond.initBinary(new byte[]{}, 1, 0);
                        cond2.initBinary(new byte[]{}, 1, 0);
                    } else {
                        cond.initBinary(new byte[]{}, 1, 1);
                        cond2.initBinary(new byte[]{}, 1, 1);
                    }
                    term.transmit(FenterioTerminal.PortId.PORT_5190, Fenterio2Packet.buildPacket("2801", cond, cond2));
                    term.closeServer(FenterioTerminal.ServerKind.SERVER_5190);
                    break;
                default:
                    // An unlisted status gets no reply and no server close. Only the status number
                    // is logged.
                    config.listener.log(Level.WARNING, "" + read.getStatus());
                    break;
            }
            ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Przetwarzanie"));
        }
    }

    /**
     * Entry point for one transaction. It creates the receipt mapper, runs the operation, and
     * records the result in the context. On success the context is silent, requires confirmation,
     * and has empty terminal and merchant ids. A CardPaymentException makes it not silent and puts
     * the error message into the context through setTerminalId, while the UI shows that message.
     */
    @Override
    public void onEvent(TransactionContext context) {
        ui.hideMessage();
        ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Komunikacja_z_terminalem"));

        try {
            // logowanie
            if(context.getOperationType() == TransactionContext.OperationType.CPD_DayReport) {
                config.listener.log(Level.FINE, String.format(""));
            } else if(context.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction) {
                config.listener.log(Level.FINE, String.format(""));
            } else {
                config.listener.log(Level.FINE, String.format(
                        "", context.getDccAmount().format("0.00")
                ));
            }
            ui.translate("");

            // Must come before runTransaction, because printReceipt and the 3584 prompt handler
            // apply packets to this mapper.
            receipt = new Fenterio2ResponseMapper(context);

            // The arguments are passed in order: getDccAmount as the amount, getAttempts as batch,
            // getBatchNumber as invoiceNo, and getTipAmount as the cashback limit maxCoa.
            runTransaction(
                    context.getDccAmount(),
                    context.getPinTries(),
                    context.getOperationType(),
                    context.getAttempts(),
                    context.getBatchNumber(),
                    context.isReversal(),
                    context.getCardholderAction(),
                    context.getTipAmount()
            );

            if(context.getOperationType() == TransactionContext.OperationType.CPD_DayReport
                    || context.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction) {
                config.listener.log(Level.FINE, String.format(""));
            } else {
                config.listener.log(Level.FINE, String.format(""));
            }

            context.setSilent(true);
            context.setRequireConfirm(true);
            context.setTerminalId("");
            context.setMerchantId("");

            // When cashback was taken, the context amount is replaced by the cashback amount.
            if (cashBackAmount != null) {
                context.setAmount(cashBackAmount);
            }

            if(context.getOperationType() == TransactionContext.OperationType.CPD_DayReport
                    || context.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction) {
                // Only the day report shows the completion message. For both report types an
                // unconfirmed context hides the wait dialog and returns before the screen is
                // cleared.
                if (context.getOperationType() == TransactionContext.OperationType.CPD_DayReport) {
                    ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Operacja_zakonczona"));
                }
                if(!context.isConfirmed()) {
                    ui.hideWaitDialog();
                    return;
                }
            } else {
                // Sales and refunds show the accepted message for 1.5 s before the screen is
                // cleared.
                ui.showMessage(Fenterio2Messages.getInstance().getText("TFenterio2Transaction.Transakcja_zaakceptowana"));
                StringUtils.sleep(1500);
            }

            ui.clearScreen();
        } catch (CardPaymentException e) {
            config.listener.log(Level.WARNING, "<- " + e.getMessage());
            context.setSilent(false);
            context.setRequireConfirm(true);
            context.setTerminalId(e.getMessage());
            context.setMerchantId("");
            ui.showMessage(e.getMessage());
            ui.hideWaitDialog();
        }
    }

    /**
     * DO_SETTLEMENT sends a pin-pad request and GET_SETTLEMENT sends a print request. The value
     * also chooses the header that logSettlementReport writes. GET_SETTLEMENT is used when the
     * terminal reports status 3328.
     */
    enum SettlementType {
        DO_SETTLEMENT, GET_SETTLEMENT
    }
}
