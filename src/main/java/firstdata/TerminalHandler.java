/*
 * Runs one card-terminal operation per event over a TerminalConnection that exchanges numeric
 * command and response codes: a sale, a sale with cashback, a refund, a last-transaction fetch or
 * a day-close report. onEvent passes the context to runTransaction, which opens the connection,
 * sends the start command with extra TLV data, and then either calls fetchDayReport or
 * fetchLastTransaction, or sends the transaction command and reads responses until the completion
 * code. Terminal questions are answered through awaitUserAnswer, which runs a PromptTask dialog on
 * its own thread; the two share the cancelled field through CancelFlag. After approval,
 * printReceipt prints slips and may void the payment when the signature is rejected; failures
 * become CardPaymentException, which onEvent writes into the context and shows on screen.
 * runTransaction sets cashbackAmount, and onEvent reads it after runTransaction returns.
 */
package firstdata;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import app.tlv.DailyReport;
import app.tlv.EventHandler;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import app.tlv.TransactionContext;
import app.tlv.CardPaymentUi.ButtonResult;
import app.tlv.CardPaymentUi.DialogButton;
import app.tlv.CardPaymentUi.DialogType;
import app.tlv.CardPaymentUi.DisplayTarget;
import app.tlv.CardPaymentUi.InputType;
import app.tlv.CardPaymentUi.InputValidator;
import app.tlv.CardPaymentUi.OperatorRole;
import app.tlv.TransactionContext.OperationType;
import app.tlv.PaymentTerminal.AuthorizationResult;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

/**
 * Klasa obsługuje zdarzenie
 */
class TerminalHandler implements EventHandler {

    /**
     * User interface for messages, status lines and dialogs, kept apart from the physical device
     * below.
     */
    private final CardPaymentUi terminal;

    /**
     * Source of the loggers, connection settings, print mode, payment handler, callback and flags
     * that every method here reads.
     */
    private final FirstDataTerminal device;

    /**
     * Set by awaitUserAnswer and read through CancelFlag.isValid on the dialog thread; true means
     * the dialog's answer is no longer wanted and must not be recorded.
     */
    boolean cancelled = false;

    /**
     * Null means no cashback. runTransaction sets it from the cashier's request and may clear it
     * or replace it with the terminal's value after approval; onEvent then copies it into the
     * context amount.
     */
    private Decimal cashbackAmount = null;

    /**
     * Stores both collaborators as given; nothing is opened or checked until onEvent runs.
     */
    TerminalHandler(CardPaymentUi terminal, FirstDataTerminal device) {
        this.terminal = terminal;
        this.device = device;
    } // end-of-TerminalHandler/2

    /**
     * Walks one TLV array from the day-close response and turns it into DailyReport transactions.
     * Tag 0x9F21 (transaction time) starts a new transaction and first flushes the previous one
     * into the report; the last one is flushed after the loop. Tags that write into transaction
     * depend on a 0x9F21 having come earlier in the same array, and tags that only log are there
     * for the trace.
     */
    private void applyTransactionFields(TlvElement[] tlvs, DailyReport report) {
        DailyReport.Transaction transaction = null;
        // Date and time arrive in separate tags and are joined as yyMMddHHmmss when 0x1B01 is
        // seen; these defaults apply if either tag is missing. The date is not reset per
        // transaction, so a later transaction with no 0x9A reuses the previous date.
        String date = "000101";
        String time = "000000";
        // Number of decimal places in the raw DCC amount. Tag 0x1C07 overwrites it, and each
        // 0x9F21 resets it to 2. With raw 12345, exponent 2 gives 123.45, and exponent 3 gives
        // 12.345, which rounds half-up to 12.35.
        int exponent = 2;
        // Raw DCC amount for the current transaction, scaled only at flush time; zero means no DCC
        // amount is stored.
        Decimal dccAmount = Amounts.ZERO;
        for (TlvElement tlv : tlvs) {
            int tlvt = tlv.getTagValue();
            switch (tlvt) {
            case 0x4F:
                device.traceLogger.log(Level.INFO, "AID: " + tlv.getHexValue());
                break;
            case 0x84:
                device.traceLogger.log(Level.INFO, "Df name (AID): " + tlv.getHexValue());
                break;
            case 0x1A20:
                device.traceLogger.log(Level.INFO, "TID: " + tlv.getStringValue());
                report.setTerminalId(tlv.getStringValue());
                break;
            case 0x9C:
                device.traceLogger.log(Level.INFO, "Transaction Type: " + tlv.getIntValue());
                DailyReport.TransactionType transactionType;
                // Values 0 and 9 both count as SALE, matching the "00" and "09" types that
                // runTransaction sends for a plain sale and a sale with cashback; 20 matches the
                // refund type "20".
                if (tlv.getIntValue() == 0 || tlv.getIntValue() == 9) {
                    transactionType = DailyReport.TransactionType.SALE;
                } else if (tlv.getIntValue() == 20) {
                    transactionType = DailyReport.TransactionType.REFUND;
                } else {
                    // Any other value leaves the switch without calling setType, so the
                    // transaction keeps whatever type it already had.
                    break;
                }
                transaction.setType(transactionType);
                break;
            case 0x1A05:
                device.traceLogger.log(Level.INFO, "Masked card number (in according to rules defined in terminal): " + tlv.getStringValue());
                // Spaces are removed from the masked number before it is stored.
                transaction.setCardNumber(tlv.getStringValue().replace(" ", ""));
                break;
            case 0x1A06:
                device.traceLogger.log(Level.INFO, "Way of read card: " + tlv.getStringValue());
                transaction.setCardReadMethod(tlv.getStringValue());
                break;
            case 0x1A07:
                device.traceLogger.log(Level.INFO, "Authorization code source: " + tlv.getStringValue());
                transaction.setAuthorizationMethod(tlv.getStringValue());
                break;
            case 0x1A08:
                device.traceLogger.log(Level.INFO, "Authorization code: " + tlv.getStringValue());
                transaction.setAuthorizationCode(tlv.getStringValue());
                break;
            case 0x1A0A:
                device.traceLogger.log(Level.INFO, "DCC exchange rate: " + tlv.getStringValue());
                // Unlike the DCC amount below, this parse is not guarded here, so a failure ends
                // the whole report fetch through fetchDayReport's Throwable handler.
                transaction.setDccConversionRate(Amounts.parse(tlv.getStringValue()));
                break;
            case 0x1A0B:
                device.traceLogger.log(Level.INFO, "DCC currency code (alpha): " + tlv.getStringValue());
                transaction.setCurrencyName(tlv.getStringValue());
                break;
            case 0x1A0C:
                device.traceLogger.log(Level.INFO, "DCC amount: " + tlv.getStringValue());
                try {
                    // On a parse failure dccAmount keeps its previous value, which is zero after a
                    // 0x9F21, so no DCC amount is set.
                    dccAmount = Amounts.parse(tlv.getStringValue());
                } catch (Exception ex_parseAmount) {
                    // ignored...
                } // end-of-try
                break;
            case 0x1A0D:
                device.traceLogger.log(Level.INFO, "Masked expiry date of a card: " + tlv.getStringValue());
                break;
            case 0x1A10:
                device.traceLogger.log(Level.INFO, "TIP amount: " + tlv.getIntValue());
                break;
            case 0x1A11:
                device.traceLogger.log(Level.INFO, "Surcharge Fee: " + tlv.getIntValue());
                break;
            case 0x1A13:
                device.traceLogger.log(Level.INFO, "DCC tip amount: " + tlv.getIntValue());
                break;
            case 0x1A14:
                device.traceLogger.log(Level.INFO, "DCC surcharge fee: " + tlv.getIntValue());
                break;
            case 0x5F34:
                device.traceLogger.log(Level.INFO, "PAN sequence number: " + tlv.getIntValue());
                break;
            case 0x1A1F:
                device.traceLogger.log(Level.INFO, "MID: " + tlv.getStringValue());
                report.setMerchantId(tlv.getStringValue());
                break;
            case 0x9F21:
                // początek kolejnej transakcji - zapis poprzedniej do raportu
                if (transaction != null) {
                    // Only a nonzero DCC amount is scaled and stored; exceptions during scaling
                    // are swallowed and leave the field unset.
                    if (!dccAmount.isZero()) {
                        // 10 raised to the exponent, e.g. 100.0 for exponent 2, converted to a
                        // Decimal and used as the divisor with half-up rounding to two places.
                        double divisor = java.lang.Math.pow(10, exponent);
                        try {
                            transaction.setDccAmount(dccAmount.divideHalfUp(Amounts.fromDouble(divisor), 2));
                        } catch (Exception ex_parseDouble) {} // end-of-try
                    } // end-of-if

                    // The finished transaction goes into the report before the variable is
                    // replaced below.
                    report.addTransaction(transaction);
                } // end-of-if

                // New transaction plus reset DCC state, so amounts and exponent from the previous
                // transaction do not carry over.
                transaction = new DailyReport.Transaction();
                dccAmount = Amounts.ZERO;
                device.traceLogger.log(Level.INFO, "-------------------TRANSACTION---------------------");
                device.traceLogger.log(Level.INFO, "Transaction time in HHMMSS format: " + tlv.getIntValue());
                // Zero-pads the time to six digits, so 93015 becomes "093015" and fits the HHmmss
                // part of the combined pattern.
                time = String.format("%06d", tlv.getIntValue());
                exponent = 2;
                break;
            case 0x1A04:
                device.traceLogger.log(Level.INFO, "Card's name (VISA, MC, etc.): " + tlv.getStringValue());
                transaction.setCardName(tlv.getStringValue());
                break;
            case 0x9A:
                device.traceLogger.log(Level.INFO, "Transaction date in YYMMDD format: " + tlv.getIntValue());
                // Stored without zero padding, unlike the time at 0x9F21.
                date = Integer.toString(tlv.getIntValue());
                break;
            case 0x1B01:
                device.traceLogger.log(Level.INFO, "Acceptor Transaction identifier (invoice number): " + tlv.getStringValue());
                transaction.setTransactionNumber(tlv.getStringValue());
                try {
                    // The date string followed by the time string must make exactly the
                    // yyMMddHHmmss pattern. A parse failure is only logged, and the transaction
                    // then has no date.
                    transaction.setDate(DateUtils.parse("yyMMddHHmmss", date + time));
                } catch (Exception ex_parseDate) {
                    device.traceLogger.log(Level.SEVERE, "Error parsing date (yyMMddHHmmss): " + date + " " + time);
                } // end-of-try
                // Both begin and end time are overwritten by every 0x1B01, so after the loop both
                // hold the identifier of the last such tag in this array.
                report.setBeginTime(tlv.getStringValue());
                report.setEndTime(tlv.getStringValue());
                break;
            case 0x1A1C:
                device.traceLogger.log(Level.INFO, "Card Acceptor Name: " + tlv.getStringValue());
                break;
            case 0x1A1D:
                device.traceLogger.log(Level.INFO, "Card Acceptor Street Address: " + tlv.getStringValue());
                break;
            case 0x1A1E:
                device.traceLogger.log(Level.INFO, "Card Acceptor Postal Code, City and Country: " + tlv.getStringValue());
                break;
            case 0x1B07:
                device.traceLogger.log(Level.INFO, "Commercial Code: " + tlv.getStringValue());
                break;
            case 0x1B09:
                device.traceLogger.log(Level.INFO, "Transaction reference number : " + tlv.getStringValue());
                break;
            case 0x1B10:
                device.traceLogger.log(Level.INFO, "OTC value : " + tlv.getStringValue());
                // Overwrites the card number if this tag comes after 0x1A05 in the same
                // transaction.
                transaction.setCardNumber(tlv.getStringValue());
                break;
            case 0x1B11:
                device.traceLogger.log(Level.INFO, "OTC entry mode (2-digit value) : " + tlv.getStringValue());
                break;
            case 0x1A1A:
                device.traceLogger.log(Level.INFO, "Cashier ID from POS: " + tlv.getStringValue());
                break;
            case 0x1A1B:
                device.traceLogger.log(Level.INFO, "Transaction currency code (alpha): " + tlv.getStringValue());
                break;
            case 0x9F02:
                device.traceLogger.log(Level.INFO, "Transaction amount: " + tlv.getIntValue());
                // Amounts arrive in minor units and are divided by 100 with half-up rounding, so
                // 12345 becomes 123.45.
                transaction.setAmount(Amounts.fromInt(tlv.getIntValue()).divideHalfUp(Amounts.HUNDRED, 2));
                break;
            case 0x9F03:
                device.traceLogger.log(Level.INFO, "Other amount - Cashback amount: " + tlv.getIntValue());
                // Same minor-unit conversion as the transaction amount, e.g. 5000 becomes 50.00.
                transaction.setCashBackAmount(Amounts.fromInt(tlv.getIntValue()).divideHalfUp(Amounts.HUNDRED, 2));
                break;
            case 0x1C07:
                // The digit at index 1 of the tag's text becomes the DCC exponent used when this
                // transaction is flushed.
                exponent = StringUtils.digitAt(tlv.getStringValue(), 1);
                break;
            case 0x8A:
                device.traceLogger.log(Level.INFO, "Authorization Response Code: " + tlv.getIntValue());
                break;
            } // end-of-switch/1
        } // end-of-for/1

        // Final flush, the same as in the 0x9F21 branch, so the last transaction in the array is
        // not lost.
        if (transaction != null) {
            if (!dccAmount.isZero()) {
                double divisor = java.lang.Math.pow(10, exponent);
                try {
                    transaction.setDccAmount(dccAmount.divideHalfUp(Amounts.fromDouble(divisor), 2));
                } catch (Exception ex_parseDouble) {} // end-of-try
            } // end-of-if

            report.addTransaction(transaction);
        } // end-of-if
    } // end-of-applyTransactionFields/2

    /**
     * Requests the day-close report and reads responses until the completion code, whose TLV
     * arrays are fed one by one into a new DailyReport. The report is then saved and printed.
     * CardPaymentException passes through, any other Throwable is wrapped, and the connection is
     * closed in every case.
     */
    private void fetchDayReport(TerminalConnection connection) throws CardPaymentException {
        try {
            terminal.showMessage("Pobieranie raportu zamknięcia dnia...");
            String beginTime = DateUtils.now().format("dd.MM.yyyy HH:mm:ss");
            device.traceLogger.log(Level.INFO, String.format("RAPORT ZAMKNIECIA DNIA Z: {%s}", beginTime));
            // Report request sent as a single command with no extra fields.
            connection.sendCommand("2881111");
            terminal.showMessage("Proszę czekać...");

            // The report is built on the device's statistics object.
            DailyReport report = new DailyReport(device.statistics);

            for (;;) {
                TerminalConnection.TerminalResponse response = connection.receiveResponse(true);
                switch (response.getCode()) {
                case 2820010: // monit
                    // Field 3 of the first record carries the prompt text shown to the user.
                    terminal.showMessage(response.getField(0, 3)); // pokaż komunikat na ekranie
                    break;
                case 2820110:
                    terminal.showMessage("Proszę czekać..."); // pokaż komunikat na ekranie
                    break;
                case 2830010:
                    throw new CardPaymentException("Błąd na terminalu - transakcja wstrzymana.");
                case 2830110: // informacja o timeoucie
                    // Field 2 holds a new timeout in seconds, converted to milliseconds, e.g. "30"
                    // becomes 30000.
                    connection.setTimeout(Integer.parseInt(response.getField(0, 2)) * 1000); // zmień czas
                    break;
                case 2880300: // zakonczenie
                    terminal.showMessage("Pobieranie bazy transakcji z terminala...");
                    device.traceLogger.log(Level.INFO, "Number of transaction file: " + response.getField(0, 3));
                    device.traceLogger.log(Level.INFO, "Number of transaction in transaction file: " + response.getField(0, 4));
                    device.traceLogger.log(Level.INFO, "---------------------------------------------------");

                    // Stamps the report with the current time before transactions are added.
                    report.setDateFormatter(DateUtils.now());
                    ArrayList<TlvElement[]> tvlElementsList = response.getTlvs();
                    for (TlvElement[] tlvs : tvlElementsList) {
                        // Arrays are processed in order, and each one appends its transactions to
                        // the same report.
                        applyTransactionFields(tlvs, report);
                    } // end-of-for/1
                    device.traceLogger.log(Level.INFO, "---------------------------------------------------");

                    break;
                default:
                    device.logger.log(Level.WARNING, "Nierozpoznany typ wiadomości: " + response.getCode());
                    // An unknown code skips the completion check below and reads the next
                    // response.
                    continue;
                } // end-of-switch/1

                // Only the completion code ends the loop; the break in the switch leaves only the
                // switch.
                if (response.getCode() == 2880300) {
                    break;
                } // end-of-if
            } // end-of-for/1

            try {
                // A save failure is logged and not rethrown, so the report is still printed below.
                report.writeTo(device.sessionId);
            } catch (Exception ex_writeReport) {
                this.device.logger.log(Level.SEVERE, "Wystapił błąd podczas zapisu raportu zakmnięcia dnia: " + ex_writeReport.toString());
            } // end-of-try

            // Printing happens after saving and does nothing when print mode is NONE.
            printDayReport(report.asReportView());

            terminal.showMessage("Pobieranie raportu zamknięcia dnia zakończone.");
        } catch (CardPaymentException ex_scan) {
            // Terminal errors keep their message for onEvent; everything else is wrapped below as
            // a communication failure.
            throw ex_scan;
        } catch (Throwable ex_catchall) {
            this.device.logger.logWithCause(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", ex_catchall);
            throw new CardPaymentException("Poważny błąd podczas komunikacji z terminalem.", ex_catchall);
        } finally {
            connection.close();
        } // end-of-try
    } // end-of-fetchDayReport/1

    /**
     * Asks the terminal for its last transaction, waits for the end code, loads any TLVs into the
     * mapper and reprints the result. Unlike runTransaction, a decline here is only reported in
     * the final message and does not throw. The connection is closed in the finally block.
     */
    private void fetchLastTransaction(FirstDataTransactionMapper map, TerminalConnection connection) throws CardPaymentException {
        try {
            terminal.showMessage("Pobieranie ostatniej transakcji...");
            connection.sendCommand("2811211");
            terminal.showMessage("Proszę czekać...");
            // Resets the payment handler to default settings, because printReceipt skips its own
            // configure call when isLastTransactionMenu is true.
            device.paymentHandler.configure(false, false, "");
            TerminalConnection.TerminalResponse response;
            for (;;) {
                response = connection.receiveResponse(true);
                int code = response.getCode();
                // Only the end code and the terminal error code are handled; other codes are
                // logged, and the loop keeps reading until one of those two arrives or receiving
                // fails.
                if (code == 2810200) { // koniec
                    break;
                } else if (code == 2830010) {
                    throw new CardPaymentException("Błąd na terminalu - transakcja wstrzymana.");
                } else {
                    device.logger.log(Level.WARNING, "Nierozpoznany typ wiadomości: " + response.getCode());
                } // end-of-if
            } // end-of-for/1

            // Field 4 is the result code. A non-numeric value throws and is wrapped by the
            // Throwable handler below.
            int responseCode = Integer.parseInt(response.getField(0, 4));
            // TLVs are optional; without them the mapper keeps whatever it held from the context.
            if (response.getTlvs() != null) {
                map.parseResponse(response.getTlvs());
            } // end-of-if

            String result;

            switch (responseCode) {
            case 0:
                result = "Zaakceptowano ";
                // Passes empty type and amounts, which are only used if the signature path in
                // printReceipt tries a void. The boolean result is ignored here.
                printReceipt(connection, response, map, true, "", "", ""); // wydruk paragonu
                break;

            case 1000:
                result = "Odmowa.";
                // The text appended to the refusal comes from getCardExpiry on maskPan(false). It
                // is added on its own line only when it is not empty.
                String maskedPan = map.maskPan(false).getCardExpiry();
                if (maskedPan != null && maskedPan.length() > 0) {
                    result = "Odmowa.\n" + maskedPan;
                } // end-of-if
                printDecline(map);
                break;
            case 4400:
                result = "Oryginalna transakcja nie znaleziona.";
                printDecline(map);
                break;
            case 4401:
                result = "Oryginalna transakcja rozliczona.";
                printDecline(map);
                break;
            case 4402:
                result = "Oryginalna transakcja nie zatwierdzona";
                printDecline(map);
                break;
            case 4403:
                result = "Typ lub kwota transakcji pierwotnej oraz zwrotu nie są zgodne.";
                printDecline(map);
                break;
            case 4407:
                // No decline slip is printed for this code, unlike the other failures.
                result = "Transakcja wstrzymana na urządzeniu.";
                break;
            default:
                result = "Transakcja przerwana. Kod błędu: " + responseCode;
                printDecline(map);
                break;
            } // end-of-switch/1

            // Every branch above sets result, so the final message always includes an outcome.
            String message = "Pobieranie ostatniej transakcji zakończone.\nWynik: " + result;
            terminal.showMessage(message);
        } catch (CardPaymentException ex_scan) {
            throw ex_scan;
        } catch (Throwable ex_catchall) {
            this.device.logger.logWithCause(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", ex_catchall);
            throw new CardPaymentException("Poważny błąd podczas komunikacji z terminalem.", ex_catchall);
        } finally {
            connection.close();
        } // end-of-try
    } // end-of-fetchLastTransaction/2

    /**
     * Voids a just-approved payment by reconnecting and repeating the same type and amounts, with
     * "1" as the last field where runTransaction sends "0". Returns true only when the completion
     * response carries result 0. Every failure returns false instead of throwing, so printReceipt
     * can choose the slip. The connection is left open on return; runTransaction's finally block
     * closes it.
     */
    private boolean voidTransaction(TerminalConnection connection, String transactionType, String transactionAmount, String cashbackStr) {
        try {
            // Close, a two-second pause, and open give a fresh session before the start command.
            connection.close();
            StringUtils.pause(2000);
            connection.open();
            // Same start command as runTransaction, but without the extra TLV data.
            connection.sendCommand("2841011", "0", "", "", "", ""); // rozpoczęcie anulowania
            TerminalConnection.TerminalResponse response = connection.receiveResponse(true);

            try {
                // A nonzero field 2 is a rejection. The CardPaymentException thrown here is caught
                // by the catch below and replaced, so a rejection and a parse error end the same
                // way.
                if (Integer.parseInt(response.getField(0, 2)) != 0) {
                    throw new CardPaymentException("Terminal odrzuca inicjalizację transakcji");
                } // end-of-if
            } catch (Exception ex_initVoid) {
                throw new CardPaymentException("Błąd komunikacji z terminalem.");
            } // end-of-try

            terminal.showMessage("Wykonywanie anulowania płatności...");
            connection.sendCommand("2811011", transactionType, transactionAmount, cashbackStr, "", "", "", "", "", "", "1");
            // Label used by code 2820110 to restart the outer loop, which shows the wait message
            // again and then resumes reading.
            waitLoop:
            for (;;) {
                terminal.showMessage("Proszę czekać...");
                for (;;) {
                    response = connection.receiveResponse(true);
                    switch (response.getCode()) {
                    case 2810000:
                        // Completion returns straight from both loops; field 4 equal to 0 means
                        // the void succeeded.
                        return Integer.parseInt(response.getField(0, 4)) == 0;
                    case 2820010:
                        terminal.showMessage(response.getField(0, 3)); // pokaż komunikat na ekranie
                        // Break leaves only the switch, so the inner loop reads the next response.
                        break;
                    case 2820110:
                        continue waitLoop;
                    case 2830010:
                        throw new CardPaymentException("Błąd na terminalu - transakcja wstrzymana.");
                    case 2830110:
                        connection.setTimeout(Integer.parseInt(response.getField(0, 2)) * 1000); // zmień czas
                        break;
                    default:
                        device.logger.log(Level.WARNING, "Nierozpoznany typ wiadomości: " + response.getCode());
                        break;
                    } // end-of-switch/2
                } // end-of-for/2
            } // end-of-for/1
        } catch (CardPaymentException ex_scan) {
            // Terminal errors and rejections end as a plain false with nothing logged; other
            // Throwables are logged first and then also reach the false below.
            return false;
        } catch (Throwable ex_catchall) {
            this.device.logger.logWithCause(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", ex_catchall);
        } // end-of-try

        return false;
    } // end-of-voidTransaction/4

    /**
     * Performs one event on a new connection: sends the start command with four extra TLVs, checks
     * that the terminal accepted it, waits two seconds, then either hands over to a fetch method
     * or runs a payment. For a payment it returns normally only when approved and printReceipt
     * does not void; every other payment outcome throws CardPaymentException. The connection is
     * closed in the finally block whatever the outcome.
     */
    private void runTransaction(Decimal amount, int pinTries, OperationType operationType, int attempts, int batchPosition, FirstDataTransactionMapper map,
            TransactionContext context) throws CardPaymentException {
        // Both stay empty unless the payment branch fills them; they are passed to printReceipt so
        // a void can repeat the exact values.
        String cashbackStr = "";
        String transactionAmount = "";
        // A new connection per event, built from the device settings and closed in finally.
        TerminalConnection connection = new TerminalConnection(device.connection, device.logger, device.connectionType, device.serialPort, device.waitTimeoutMs,
                device.ipAddress, device.port);

        try {
            connection.open();
            List<TlvElement> optDataToAppend = new ArrayList<>();

            TlvElement optData = new TlvElement();
            // Extra data in order: tag 1C10 with the context message, 1C11 with the cardholder
            // name, 1C12 with the formatted date and time, and 1C19 with a fixed value.
            optData.setTagAndValue("1C10", context.getMessage());
            optDataToAppend.add(optData);

            TlvElement optData2 = new TlvElement();
            optData2.setTagAndValue("1C11", context.getCardholderName());
            optDataToAppend.add(optData2);

            TlvElement optData3 = new TlvElement();
            optData3.setTagAndValue("1C12", context.getDateTime().format("yyyy/MM/dd hh:mm:ss"));
            optDataToAppend.add(optData3);

            TlvElement optData4 = new TlvElement();
            optData4.setTagAndValue("1C19", "0046010");
            optDataToAppend.add(optData4);

            // The start command with the TLV list appended to its fields.
            connection.sendWithData(optDataToAppend, "2841111", "0", "", "", "", "", "0"); // rozpoczęcie transakcji
            TerminalConnection.TerminalResponse response = connection.receiveResponse(true);

            try {
                // The terminal must answer with 0 in field 2. Any other value, or a field that
                // does not parse, becomes the generic communication error.
                if (Integer.parseInt(response.getField(0, 2)) != 0) {
                    throw new CardPaymentException("Terminal odrzuca inicjalizację transakcji");
                } // end-of-if
            } catch (Exception ex_initTransaction) {
                throw new CardPaymentException("Błąd komunikacji z terminalem.");
            } // end-of-try

            // Two-second pause before the next command, as in voidTransaction.
            StringUtils.pause(2000);
            if (operationType == OperationType.CPD_DayReport) {
                fetchDayReport(connection);
            } else if (operationType == OperationType.CPD_LastTransaction) {
                fetchLastTransaction(map, connection);
            } else {
                String transactionType = "00"; // sprzedaż
                // May ask the cashier for cashback depending on context and secure mode; null
                // means no cashback.
                cashbackAmount = CardSlipPrinter.askCashbackAmount(terminal, context, device.secureMode);
                // Amounts are sent in minor units as 12 zero-padded digits, so 12.34 becomes
                // "000000001234".
                transactionAmount = amount.multiply(Amounts.HUNDRED).format("000000000000");
                if (cashbackAmount != null) {
                    cashbackStr = cashbackAmount.multiply(Amounts.HUNDRED).format("000000000000");
                    // With cashback the sent amount excludes it: a total of 150.00 with 50.00
                    // cashback sends "000000010000", sends "000000005000" as cashback, and uses
                    // type "09".
                    transactionAmount = amount.multiply(Amounts.HUNDRED).subtract(cashbackAmount.multiply(Amounts.HUNDRED)).format("000000000000");
                    transactionType = "09"; // sprzedaż z wypłatą gotówki
                } // end-of-if

                // Refund replaces the type after the cashback step, so any cashback strings
                // computed above are still sent with type "20".
                if (operationType == OperationType.CPD_Refund) {
                    transactionType = "20"; // zwrot
                } // end-of-if

                // Transaction command: type, amount, cashback, empty fields, and "0" as the last
                // field, where voidTransaction sends "1".
                connection.sendCommand("2811011", transactionType, transactionAmount, cashbackStr, "", "", "", "", "", "", "0");
                terminal.showMessage("Proszę czekać...");

                // Przetwarzanie
                for (;;) {
                    // Reads responses until completion 2810000. Here a terminal error is only
                    // logged, not thrown as in the other loops, and prompts (2820010) fall through
                    // to the checks below.
                    response = connection.receiveResponse(true);
                    int code = response.getCode();
                    if (code == 2810000) { // zakończenie
                        break;
                    } // end-of-if

                    if (code == 2820110) {
                        terminal.showMessage("Proszę czekać...");
                        continue;
                    } // end-of-if

                    if (code == 2830010) {
                        device.logger.log(Level.WARNING, "Terminal zgłasza błąd.");
                        continue;
                    } // end-of-if

                    if (code == 2830110) { // informacja o timeoucie
                        connection.setTimeout(Integer.parseInt(response.getField(0, 2)) * 1000); // zmień czas
                        continue;
                    } // end-of-if

                    if (code != 2820010) {
                        device.logger.log(Level.WARNING, "Nierozpoznany typ wiadomości: " + response.getCode());
                        continue;
                    } // end-of-if

                    // pytanie
                    if (context.isSigned() && (response.getField(0, 3).contains("Czy uzyc platnosci mobilnej?")
                            || response.getField(0, 3).contains("Czy uzyc platnosci Blik?"))) {
                        StringUtils.pause(100);
                        connection.sendCommand("2821000", String.format("%02d", Integer.parseInt(response.getField(0, 5))), "001", "0");
                        continue;
                    } // end-of-if

                    // When skipMobileQuestion is set, the same two prompts are ignored with no
                    // reply; this is reached only when the automatic answer above did not apply.
                    if (device.skipMobileQuestion) {
                        if (response.getField(0, 3).contains("Czy uzyc platnosci mobilnej?")) {
                            continue;
                        } // end-of-if

                        if (response.getField(0, 3).contains("Czy uzyc platnosci Blik?")) {
                            continue;
                        } // end-of-if
                    } // end-of-if

                    // Prompt type "0" only displays text and needs no reply.
                    if (response.getField(0, 5).equals("0")) {
                        terminal.showMessage(response.getField(0, 3));
                        continue;
                    } // end-of-if

                    // Any other prompt waits for the user's answer on a dialog thread and sends it
                    // back before reading continues.
                    awaitUserAnswer(connection, response);
                    terminal.showMessage("Przetwarzanie...");
                } // end-of-for/1

                // Wydruk paragonu
                int responseCode = 9999;
                // Tells the deliberate signature-mismatch throw apart from printing failures,
                // which the catch handles differently.
                boolean printErrorOccured = false;
                try {
                    responseCode = Integer.parseInt(response.getField(0, 4));
                    if (response.getTlvs() != null) {
                        map.parseResponse(response.getTlvs());
                    } // end-of-if

                    if (responseCode == 0) {
                        // printReceipt returns false only when the signature was rejected and the
                        // void succeeded.
                        if (printReceipt(connection, response, map, false, transactionType, transactionAmount, cashbackStr)) {
                            // Tag value 40707 is 0x9F03, logged above as the cashback amount. A
                            // value of 0 or -1 is treated as no confirmed cashback, so
                            // cashbackAmount is cleared and onEvent will not replace the context
                            // amount.
                            if ((cashbackAmount != null) && ((response.getTlvTextValue(40707) == 0) || (response.getTlvTextValue(40707) == -1))) {
                                cashbackAmount = null;
                                terminal.showStatus(
                                        "Płatność wykonana poprawnie jednak karta nie obsługuje funkcji CashBack lub brak potwierdzenia z terminala. Transakcja bez wypłaty gotówki.");
                            } // end-of-if

                            if ((cashbackAmount != null) && ((response.getTlvTextValue(40707) != 0) && (response.getTlvTextValue(40707) != -1))) {
                                // The terminal's cashback is in minor units, e.g. 4000 becomes
                                // 40.00. A difference from the requested amount is shown, and the
                                // terminal's value is kept either way.
                                Decimal terminalCashback = Amounts.fromInt(response.getTlvTextValue(40707)).divideHalfUp(Amounts.HUNDRED, 2);
                                if (cashbackAmount.compareTo(terminalCashback) != 0) {
                                    terminal.showStatus("Płatność wykonana poprawnie, wartość CashBack uległa zmianie. Kwota cashback " + terminalCashback.format("0.00"));
                                } // end-of-if

                                cashbackAmount = terminalCashback;
                            } // end-of-if

                            // The only normal return for an approved payment.
                            return;
                        } // end-of-if

                        printErrorOccured = true;
                        // Thrown inside this try, so the catch below sees it with
                        // printErrorOccured true and rethrows it.
                        throw new CardPaymentException("Transakcja odrzucona. Niezgodność podpisu.");
                    } // end-of-if
                } catch (Throwable ex_printRecipt) {
                    // After approval, any failure other than the signature mismatch, including
                    // errors from parseResponse, is logged and shown as a status, and the payment
                    // counts as done.
                    if ((responseCode == 0) && (printErrorOccured == false)) {
                        device.logger.logWithCause(Level.SEVERE, "Płatność wykonana poprawnie jednak wystąpił probem z wydrukiem potwierdzenia.", ex_printRecipt);
                        terminal.showStatus("Płatność wykonana poprawnie jednak wystąpił probem z wydrukiem potwierdzenia.");
                        return;
                    } // end-of-if

                    // Rethrown to the outer handlers, which pass CardPaymentException through and
                    // wrap anything else.
                    throw ex_printRecipt;
                } // end-of-try

                // Every nonzero result code throws. Codes 1000, 4400 to 4404 and unknown codes
                // print a decline slip first; the rest throw straight away.
                switch (responseCode) {
                case 1000:
                    String errorMessage = "Odmowa.";
                    String maskedPan = map.maskPan(false).getCardExpiry();
                    if (maskedPan != null && maskedPan.length() > 0) {
                        errorMessage = "Odmowa.\n" + maskedPan;
                    } // end-of-if

                    printDecline(map);
                    throw new CardPaymentException(errorMessage);

                case 4400:
                    printDecline(map);
                    throw new CardPaymentException("Oryginalna transakcja nie znaleziona.");

                case 4401:
                    printDecline(map);
                    throw new CardPaymentException("Oryginalna transakcja rozliczona.");

                case 4402:
                    printDecline(map);
                    throw new CardPaymentException("Oryginalna transakcja nie zatwierdzona");

                case 4403:
                    printDecline(map);
                    throw new CardPaymentException("Typ lub kwota transakcji pierwotnej oraz zwrotu nie są zgodne.");

                case 4404:
                    printDecline(map);
                    throw new CardPaymentException("Kwota uzupełnienia przekracza kwotę preautoryzacji.");

                case 4407:
                    throw new CardPaymentException("Transakcja wstrzymana na urządzeniu.");

                case 4408:
                    throw new CardPaymentException("Konfiguracja Multi-merchant jest nieprawidłowa lub wybrany profil sprzedawcy nie jest obsługiwany.");

                case 4409:
                    throw new CardPaymentException("Urządzenie akceptujące karty nie może odczytać karty lojalnościowej.");

                case 4410:
                    throw new CardPaymentException("Karta nie jest rozpoznawana jako karta lojalnościowa.");

                case 4411:
                    throw new CardPaymentException("Batch terminala jest pełny. Wymagane jest przesłanie transakcji.");

                case 4412:
                    throw new CardPaymentException("Transakcja odrzucona, ponieważ żądany system kart nie pasuje do PAN w transakcji.");

                case 4413:
                    throw new CardPaymentException("Transakcja odrzucona, ponieważ system żądanej karty nie jest odpowiednio skonfigurowany po stronie POS.");

                case 4420:
                    throw new CardPaymentException("Przekroczenie dziennego limitu kwoty terminala.");

                case 4421:
                    throw new CardPaymentException("Przekroczenie dziennego limitu kwoty karty.");

                case 4422:
                    throw new CardPaymentException("Przekroczenie dziennego limitu ilościowego karty.");

                case 4423:
                    throw new CardPaymentException("Wymagana rejestracja klienta.");

                case 4424:
                    throw new CardPaymentException("Wymagane dane i rejestracja klienta.");

                case 4500:
                    throw new CardPaymentException("Karta nie jest rozpoznawana jako karta flotowa.");

                case 4501:
                    throw new CardPaymentException("Błąd chipa.");

                case 4502:
                    throw new CardPaymentException("Karta straciła ważność.");

                case 4600:
                    throw new CardPaymentException("Nie znaleziono preautoryzacji.");

                case 4601:
                    throw new CardPaymentException("Dostępna kwota preautoryzacji jest zbyt mała.");

                case 4602:
                    throw new CardPaymentException("Token nie mógł zostać przekształcony w numer karty.");

                case 4610:
                    throw new CardPaymentException("Funkcja korekty kwotowej jest wyłączona.");

                case 4611:
                    throw new CardPaymentException("Nieprawidłowy typ transakcji lub kwota (większa lub równa od kwoty pierwotnej).");

                case 4612:
                    throw new CardPaymentException("Brak ostatniej transakcji.");

                case 4613:
                    throw new CardPaymentException("Transakcja pierwotna niezatwierdzona.");

                case 4614:
                    throw new CardPaymentException("Terminal nie może dokończyć transakcji zakupu..");

                case 4615:
                    throw new CardPaymentException("Za słaby poziom bateri.");

                case 4616:
                    throw new CardPaymentException("Za słaby poziom sygnału GSM.");

                default:
                    String unknownMessage = "Transakcja przerwana. Kod błędu: " + responseCode;
                    printDecline(map);
                    throw new CardPaymentException(unknownMessage);
                } // end-of-switch/1
            } // end-of-if
        } catch (CardPaymentException ex_scan) {
            // Keeps the terminal message for onEvent; other Throwables are logged and wrapped as a
            // communication failure.
            throw ex_scan;
        } catch (Throwable ex_catchall) {
            this.device.logger.logWithCause(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", ex_catchall);
            throw new CardPaymentException("Poważny błąd podczas komunikacji z terminalem.", ex_catchall);
        } finally {
            // Closes the connection on every path, including after the fetch methods have already
            // closed it in their own finally blocks.
            connection.close();
        } // end-of-try
    } // end-of-runTransaction/7

    /**
     * Prints slips for an approved transaction and returns whether it stands: false only when the
     * cashier rejects the signature and the void succeeds. With print mode NONE nothing is printed
     * or asked, and true is returned. Printer failures of type PaymentProcessException are logged
     * and still return true, because the payment itself is complete.
     */
    private boolean printReceipt(TerminalConnection connection, TerminalConnection.TerminalResponse response, FirstDataTransactionMapper map, boolean isLastTransactionMenu,
            String transactionType, String transactionAmount, String cashbackStr) {
        if (device.printMode != PaymentTerminal.ReceiptCopyMode.NONE) {
            boolean isSigned = false;
            boolean needReceipt = false;
            try {
                // Tag 6920 is 0x1B08. A '1' at index 3 or 4 marks a signature; a '1' at index 5 or
                // 6 marks that a receipt is needed, and those two indexes are checked only when
                // the text is long enough.
                String tlv1B08 = response.getTlvText(6920);
                if (tlv1B08 != null) {
                    if ((tlv1B08.charAt(3) == '1') || (tlv1B08.charAt(4) == '1')) {
                        isSigned = true;
                    } // end-of-if

                    needReceipt = (tlv1B08.length() >= 6) && (tlv1B08.charAt(5) == '1');
                    if ((tlv1B08.length() >= 7) && (tlv1B08.charAt(6) == '1')) {
                        needReceipt = true;
                    } // end-of-if
                } // end-of-if

                if (!isLastTransactionMenu) {
                    terminal.showMessage("Trwa wydruk paragonu...");

                    // Tag 24372 is 0x5F34, the PAN sequence number. A missing or single-character
                    // value becomes empty before it is passed on.
                    String panSequenceNumber = response.getTlvText(24372);
                    if (panSequenceNumber == null || panSequenceNumber.length() == 1) {
                        panSequenceNumber = new String();
                    } // end-of-if

                    // The second argument is true only when no signature is required.
                    device.paymentHandler.configure(false, (isSigned == true) ? false : true, panSequenceNumber);
                } // end-of-if

                terminal.showMessage("Trwa wydruk pokwitowania...");
                // Field 3 equal to "9" or "0", or a needed receipt, takes the NON_APPROVAL print
                // path and returns before the signature check, so no signature question is asked
                // in that case.
                if (response.getField(0, 3).equals("9") || response.getField(0, 3).equals("0") || (needReceipt != false)) {
                    if (!isLastTransactionMenu) {
                        CardSlipPrinter.printReceiptContent(device.printMode, AuthorizationResult.NON_APPROVAL, device.paymentHandler, device.callback, map, terminal);
                    } else {
                        // The last-transaction reprint goes through printByResultType with the
                        // fully masked data instead of printReceiptContent.
                        CardSlipPrinter.printByResultType(AuthorizationResult.NON_APPROVAL, device.paymentHandler, map.maskPan(true), true);
                    } // end-of-if

                    return true;
                } // end-of-if

                if (isSigned) {
                    // The signature slip goes to the payment handler, or to the callback in SCO
                    // mode, before the cashier is asked to check the signature.
                    CardSlipPrinter.printByResultType(AuthorizationResult.SIGNATURE,
                            (device.printMode != PaymentTerminal.ReceiptCopyMode.SCO) ? device.paymentHandler : device.callback, map.maskPan(false), false);

                    // A false answer from the cashier starts a void with the same type and amounts
                    // as the original transaction.
                    if (terminal.requestInput("Czy zgadza się podpis, płeć właściciela i numer karty?", (InputValidator)null, DisplayTarget.CASHIER) == false) {
                        device.logger.log(Level.FINE, String.format("-> Rozpoczęcie transakcji unieważnienia"));
                        boolean voidResult = voidTransaction(connection, transactionType, transactionAmount, cashbackStr);
                        if (voidResult) {
                            device.logger.log(Level.FINE, String.format("<- Zakończono transakcję unieważnienia"));
                            // Void succeeded: a decline slip is printed, and false makes
                            // runTransaction throw the signature-mismatch error.
                            CardSlipPrinter.printByResultType(AuthorizationResult.DECLINE, device.paymentHandler, map.maskPan(true), true);
                            return false;
                        } // end-of-if

                        device.logger.log(Level.FINE, String.format("<- Zakończono transakcję unieważnienia niepowodzeniem"));
                        // Void failed: the payment stands, so the signature copy is printed and
                        // true is returned with a status message.
                        CardSlipPrinter.printByResultType(AuthorizationResult.SIGNATURE, device.paymentHandler, map.maskPan(true), true);
                        terminal.showStatus("Transakcja zakończona pomyślnie! Nie udało się unieważnienie transakcji.");
                        return true;
                    } // end-of-if

                    // Signature accepted: the second copy is printed with the fully masked data.
                    CardSlipPrinter.printByResultType(AuthorizationResult.SIGNATURE, device.paymentHandler, map.maskPan(true), true);
                    return true;
                } // end-of-if

                //PIN
                if (isLastTransactionMenu == false) {
                    CardSlipPrinter.printReceiptContent(device.printMode, AuthorizationResult.PIN, device.paymentHandler, device.callback, map, terminal);
                } else {
                    CardSlipPrinter.printByResultType(AuthorizationResult.PIN, device.paymentHandler, map.maskPan(true), true);
                } // end-of-if

                return true;
            } catch (PaymentProcessException ex_printRecipt) {
                device.logger.logWithCause(Level.SEVERE, "Transakcja zakończona pomyślnie! Nie udało się tylko wydruk z powodu problemu z drukarką.",
                        ex_printRecipt);

                terminal.logError("Transakcja zakończona pomyślnie! Nie udało się tylko wydruk z powodu problemu z drukarką.", ex_printRecipt);
                return true;
            } // end-of-try
        } // end-of-if

        return true;
    } // end-of-printReceipt/7

    /**
     * Prints the day-close report with default handler settings when printing is enabled; a print
     * failure is logged and never thrown.
     */
    private void printDayReport(DailyReport.ReportView report) {
        if (device.printMode != PaymentTerminal.ReceiptCopyMode.NONE) {
            try {
                device.paymentHandler.configure(false, false, "");
                device.paymentHandler.printReport(report, PaymentTerminal.ReceiptFormat.UNKNOWN);
            } catch (PaymentProcessException ex_printReport) {
                device.logger.log(Level.SEVERE, "Wystapił błąd podczas wydruku raportu zakmnięcia dnia: " + ex_printReport.toString());
            } // end-of-try
        } // end-of-if
    } // end-of-printDayReport/1

    /**
     * Prints a decline slip with default handler settings when printing is enabled; a
     * PaymentProcessException is logged and not thrown, so the caller's own exception follows
     * unchanged.
     */
    private void printDecline(FirstDataTransactionMapper map) {
        if (device.printMode != PaymentTerminal.ReceiptCopyMode.NONE) {
            try {
                device.paymentHandler.configure(false, false, "");
                CardSlipPrinter.printByResultType(AuthorizationResult.DECLINE, device.paymentHandler, map.maskPan(true), true);
            } catch (PaymentProcessException ex_printRefusal) {
                device.logger.log(Level.SEVERE, "Wystapił błąd podczas wydruku potwierdzenia odmowy: " + ex_printRefusal.toString());
            } // end-of-try
        } // end-of-if
    } // end-of-printDecline/1

    /**
     * Shows the terminal's question on a separate thread and keeps polling the connection with a
     * short timeout so that terminal messages are still seen. A receive failure, normally a poll
     * timeout, leads either to another poll while the dialog is open and within time, or to
     * sending the answer once the dialog is done. The loop ends with the answer sent, with the
     * terminal moving on (2820110), or with an exception; in the last two cases cancelled is set
     * first, so the dialog thread does not record a result.
     */
    private synchronized void awaitUserAnswer(TerminalConnection connection, TerminalConnection.TerminalResponse response) throws CardPaymentException {
        CancelFlag cancelFlag = new CancelFlag();
        PromptTask task = new PromptTask(response, cancelFlag);
        Thread questionNater = new Thread(task, "TFirstDataTransactionDialogTread");
        questionNater.start();
        boolean finished = false;
        cancelled = false;
        // The caller's timeout is kept so it can be restored before normal exit; it also serves as
        // the limit for how long the user may take.
        int timeout = connection.getTimeout();
        // Short poll so each receive returns quickly while the dialog is open.
        connection.setTimeout(20);
        // Start time for the elapsed-time check; restarted when the terminal sends a new timeout.
        long maxTime = DateUtils.now().toCalendar().getTimeInMillis();
        do {
            boolean received = false;
            try {
                TerminalConnection.TerminalResponse message = connection.receiveResponse(false);
                received = true;
                int code = message.getCode();
                switch (code) {
                // The terminal no longer needs an answer: cancelled stops the dialog thread from
                // recording one, and the loop ends without sending a reply.
                case 2820110:
                    terminal.showMessage("Proszę czekać...");
                    cancelled = true;
                    connection.setTimeout(timeout);
                    finished = true;
                    break;
                default:
                    // Any unexpected code is an error; the catch below sees received as true, sets
                    // cancelled and rethrows it.
                    throw new CardPaymentException("Niepoprawna odpowiedź: " + message.getCode());
                case 2830010:
                    throw new CardPaymentException("Błąd na terminalu - transakcja wstrzymana.");
                case 2830110:
                    // Takes the new limit in milliseconds from field 2 and restarts the clock. The
                    // connection keeps the short poll timeout.
                    timeout = Integer.parseInt(message.getField(0, 2)) * 1000;
                    maxTime = DateUtils.now().toCalendar().getTimeInMillis();
                    break;
                } // end-of-switch/1
            } catch (Exception ex_recivePart) {
                // received is true only when a message actually arrived, so terminal errors thrown
                // by the switch are rethrown, while receive failures fall through to the time
                // checks.
                if (received && (ex_recivePart instanceof CardPaymentException)) {
                    cancelled = true;
                    throw (CardPaymentException) ex_recivePart;
                } // end-of-if

                // done becomes true only when the dialog finished without being cancelled.
                if (task.isDone() != true) {
                    long currentTime = DateUtils.now().toCalendar().getTimeInMillis();
                    // Elapsed milliseconds since the start time are compared with the limit: with
                    // a limit of 30000 and 31000 ms gone, the prompt is cancelled and this throws.
                    if ((int)((currentTime - maxTime)) > timeout) {
                        cancelled = true;
                        finished = true;
                        throw new CardPaymentException("Przekroczono czas obsługi pytania do użytkownika", ex_recivePart);
                    } // end-of-if

                    // continue goes to the loop condition, which is still false, so another poll
                    // follows.
                    continue;
                } // end-of-if

                // Restores the original timeout, then sends type, length and answer; choosing the
                // second item of a type 8 menu sends "05", "001", "2".
                connection.setTimeout(timeout);
                connection.sendCommand("2821000", task.getTypeCode(), task.getResultLength(), task.getResult());
                finished = true;
            } // end-of-try
        } while (finished == false);
    } // end-of-awaitUserAnswer/2

    /**
     * Entry point for one terminal event. It logs the kind of operation, runs it, and writes the
     * outcome into the context. On success the context is silent with empty IDs, and its amount is
     * replaced by the cashback if any. On CardPaymentException the context is not silent and the
     * error text is passed to setTerminalId. Other exceptions are not caught here.
     */
    @Override
    public void onEvent(TransactionContext context) {
        this.terminal.hideMessage();
        this.terminal.showMessage("Komunikacja z terminalem...");

        try {
            if (context.getOperationType() == OperationType.CPD_DayReport) {
                device.logger.log(Level.FINE, "-> Rozpoczęcie operacji pobrania raportu zamknięcia dnia");
            } else if (context.getOperationType() == OperationType.CPD_LastTransaction) {
                device.logger.log(Level.FINE, "-> Rozpoczęcie operacji pobrania ostatniej transakcji");
            } else if (context.getOperationType() == OperationType.CPD_Refund) {
                // The amount logged and later charged is context.getDccAmount(), formatted with
                // two decimals.
                device.logger.log(Level.FINE, String.format("-> Rozpoczęcie transakcji zwrotu na kwotę %sz\u0142", context.getDccAmount().format("0.00")));
            } else {
                device.logger.log(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %sz\u0142", context.getDccAmount().format("0.00")));
            } // end-of-if

            this.terminal.translate("");
            // A new mapper per event, seeded from the context and filled from terminal TLVs by the
            // fetch and payment paths.
            FirstDataTransactionMapper map = new FirstDataTransactionMapper(context);
            runTransaction(context.getDccAmount(), context.getPinTries(), context.getOperationType(), context.getAttempts(), context.getBatchNumber(), map, context);
            if ((context.getOperationType() == OperationType.CPD_DayReport) || (context.getOperationType() == OperationType.CPD_LastTransaction)) {
                device.logger.log(Level.FINE, String.format("<- Zakończono operację"));
            } else {
                device.logger.log(Level.FINE, String.format("<- Zakończono transakcję"));
            } // end-of-if

            context.setSilent(true);
            context.setRequireConfirm(true);
            context.setTerminalId("");
            context.setMerchantId("");
            // Set only when cashback was requested and not cleared after approval; the context
            // amount then becomes the cashback amount.
            if (cashbackAmount != null) {
                context.setAmount(cashbackAmount);
            } // end-of-if

            // Report and last-transaction runs end here: the wait dialog is hidden when the
            // context is not confirmed, otherwise the screen is cleared.
            if ((context.getOperationType() == OperationType.CPD_DayReport) || (context.getOperationType() == OperationType.CPD_LastTransaction)) {
                if (context.isConfirmed() != true) {
                    terminal.hideWaitDialog();
                    return;
                } // end-of-if

                terminal.clearScreen();
                return;
            } // end-of-if

            // A successful payment is shown for 1.5 seconds before the screen is cleared.
            terminal.showMessage("Transakcja zaakceptowana.");
            StringUtils.pause(1500);
            terminal.clearScreen();
        } catch (CardPaymentException ex_makePayment) {
            // The exception message is logged, stored in the context, and shown after a 250 ms
            // pause before the wait dialog is hidden.
            device.logger.log(Level.WARNING, "<- " + ex_makePayment.getMessage());
            context.setSilent(false);
            context.setRequireConfirm(true);
            context.setTerminalId(ex_makePayment.getMessage());
            context.setMerchantId("");
            StringUtils.pause(250);
            terminal.showMessage(ex_makePayment.getMessage());
            terminal.hideWaitDialog();
        } // end-of-try
    } // end-of-onEvent/1

    /**
     * Holds one terminal question taken from a 2820010 response and answers it through a UI dialog
     * on its own thread. Field 3 is the text, field 4 the role, field 5 the prompt type and field
     * 6 the timeout. awaitUserAnswer polls isDone, and only after that reads the type code, length
     * and result to send back.
     */
    private class PromptTask implements Runnable {

        private CancelFlag cancelFlag = null;
        private String result = "";
        private String[] menuItems = null;
        private int promptType;
        private String text;
        private int roleCode;
        private int timeout;
        private InputType inputType;
        private boolean done = false;
        private String prompt;
        private DialogType dialogType;
        private OperatorRole dialogParty;
        private DisplayTarget dialogRole;

        public PromptTask(TerminalConnection.TerminalResponse response, CancelFlag flag) {
            text = response.getField(0, 3);
            roleCode = Integer.parseInt(response.getField(0, 4));
            promptType = Integer.parseInt(response.getField(0, 5));
            timeout = Integer.parseInt(response.getField(0, 6));

            // Role 2 shows the dialog to the cashier as operator; any other value shows it to the
            // customer.
            if (roleCode == 2) {
                dialogRole = DisplayTarget.CASHIER;
                dialogParty = OperatorRole.OPERATOR;
            } else {
                dialogRole = DisplayTarget.CUSTOMER;
                dialogParty = OperatorRole.CUSTOMER;
            } // end-of-if

            // Type 1 is a yes/no confirmation, 2 amount entry, 3 alphanumeric entry, 5 and 6 a
            // menu built from "$"-separated text, and 8 a menu whose title comes before the first
            // "$". Other types leave the dialog type and input type unset.
            if (promptType == 1) {
                prompt = text;
            } else if (promptType == 2) {
                prompt = text;
                dialogType = DialogType.OkCancel;
                inputType = InputType.Amount;
            } else if (promptType == 3) {
                prompt = text;
                dialogType = DialogType.OkCancel;
                inputType = InputType.AlphaNum;
            } else if ((promptType == 5) || (promptType == 6)) {
                menuItems = StringUtils.split(text, "\\$");
                dialogType = DialogType.Menu;
                inputType = InputType.None;
            } else if (promptType == 8) {
                // Text "Title$x>One$y>Two" gives the prompt "Title" and items "x>One" and "y>Two";
                // any "<D1>" marker is removed from the title.
                prompt = text.substring(0, text.indexOf("$"));
                prompt = prompt.replaceAll("<D1>", "");
                menuItems = StringUtils.split(text.substring(text.indexOf("$") + 1), "\\$");
                dialogType = DialogType.Menu;
                inputType = InputType.None;
            } // end-of-if

            cancelFlag = flag;
        } // end-of-PromptTask/2

        public boolean isDone() {
            return done;
        } // end-of-isDone/0

        @Override
        public void run() {
            boolean confirm = false;
            String answer;

            // A confirmation has no typed answer; "0" is a placeholder, and the result is taken
            // from confirm below.
            if (promptType == 1) {
                confirm = terminal.requestInput(prompt, cancelFlag, dialogRole);
                answer = "0";
            } else {
                String messageItems = "";
                String title = "";
                if (dialogType == DialogType.Menu) {
                    title = prompt;
                    for (String menuItem : menuItems) {
                        // Each item is cut after its first ">" and items are joined with ";", so
                        // "x>One" and "y>Two" show as "One;Two".
                        menuItem = menuItem.substring(menuItem.indexOf(">") + 1);
                        messageItems = messageItems + menuItem + ";";
                    } // end-of-for/1

                    if (messageItems.endsWith(";")) {
                        messageItems = messageItems.substring(0, messageItems.length() - 1);
                    } // end-of-if
                } else {
                    messageItems = prompt;
                    title = "Terminal pyta...";
                } // end-of-if

                DialogButton login = terminal.createPaymentOperation(dialogType, title, messageItems, null, inputType, 10, timeout, dialogParty, cancelFlag);
                // A cancelled dialog answers "0".
                if (login.getResult() == ButtonResult.Cancel) {
                    answer = "0";
                } else {
                    if (dialogType == DialogType.Menu) {
                        answer = "0";
                        // The answer is the 1-based position of the item whose shown label matches
                        // the chosen one; no match leaves "0", and with duplicate labels the last
                        // match wins.
                        for (int i = 0; i < menuItems.length; i++) {
                            String item = menuItems[i].substring(menuItems[i].indexOf(">") + 1);
                            if (item.equals(login.getLabel())) {
                                answer = Integer.toString(i + 1);
                            } // end-of-if
                        } // end-of-for/1
                    } else {
                        // For entry dialogs, the number is extracted from the label and converted
                        // with toCode before sending.
                        answer = StringUtils.toCode(StringUtils.extractNumber(login.getLabel()));
                    } // end-of-if
                } // end-of-if
            } // end-of-if

            // A result is recorded only if awaitUserAnswer has not cancelled the prompt; otherwise
            // done stays false and the result stays empty.
            if (cancelFlag.isValid() != true) {
                done = true;
                if (promptType == 1) {
                    // Confirmed gives "0" and declined gives "1".
                    result = (confirm != true) ? "1" : "0";
                } else {
                    result = answer;
                } // end-of-if
            } // end-of-if
        } // end-of-run/0

        public String getResult() {
            return result;
        } // end-of-getResult/0

        public String getResultLength() {
            // Answer length as three zero-padded digits, so "2" gives "001" and an empty answer
            // gives "000".
            return String.format("%03d", result.length());
        } // end-of-getResultLength/0

        public String getTypeCode() {
            // Type 8 is reported back as "05"; every other type is sent as its own two-digit
            // value, e.g. 3 as "03".
            return (promptType != 8) ? String.format("%02d", promptType) : String.format("%02d", 5);
        } // end-of-getTypeCode/0

    } // end-of-PromptTask

    /**
     * Exposes the handler's cancelled field as an InputValidator passed to dialogs. isValid
     * returning true means the prompt was cancelled, and it reads the field on every call, so
     * changes made by awaitUserAnswer are seen by the dialog thread.
     */
    private class CancelFlag implements InputValidator {

        @Override
        public boolean isValid() {
            return cancelled;
        } // end-of-isValid/0

    } // end-of-CancelFlag

} // end-of-TerminalHandler
