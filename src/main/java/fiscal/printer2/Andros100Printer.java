/*
 * Drives a fiscal printer with escape-sequence commands. Card-terminal slips are printed as the
 * numbered non-fiscal form 41, and fiscal receipts are closed by one command built from counters,
 * texts and a payment breakdown. Each slip method opens the form with beginDocument, fills it
 * through printReceiptDetails and printLines, ends it with endDocument, and turns any
 * PrinterException into a PaymentProcessException. finishReceipt reads state kept by the base
 * class (line total, pendingLines, pendingTotals, address lines, current transaction), then sends
 * the payment rows, the closing command and the lines under the receipt, in that order.
 * Single-payment methods send one discount or surcharge command per payment.
 */
package fiscal.printer2;

import app.report.PrefStore;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.Calendar;
import java.util.logging.Level;
import fiscal.printer2.FiscalPrinter.AdditionalInfo;
import fiscal.printer2.FiscalPrinter.Cashier;
import fiscal.printer2.FiscalPrinter.Discount;
import fiscal.printer2.FiscalPrinter.DiscountMode;
import fiscal.printer2.FiscalPrinter.NamedAmount;
import fiscal.printer2.FiscalPrinter.Payment;
import fiscal.printer2.FiscalPrinter.PrintResult;
import fiscal.printer2.FiscalPrinter.Receipt;
import fiscal.printer2.FiscalPrinter.SaleItem;

/**
 * Builds on the base class for the connection, command sending, checksums and the receipt state
 * that finishReceipt reads and clears.
 */
public class Andros100Printer extends BaseFiscalPrinter {

    public Andros100Printer(PrefStore store, PrefStore store2, AppLogger logger, CommPort port) {
        // All four arguments go straight to the base class, which owns the stores, the logger and
        // the port.
        super(store, store2, logger, port);
    }

    /*
     * Card-slip printout: a numbered non-fiscal form of the printer, through the base's printout
     * lines ("$w"): the form number is the header, the form's line number the mode, its parameters
     * the text (each closed with CR, as
     * the caller gives it).
     */

    /** Opens form `form` of the given kind (0 receipt, 3 receipt in Russian, 4 refusal). */
    private void beginDocument(int form, int kind) throws PrinterException {
        // Callers pass kind 3 when the slip language is "R", kind 0 for other languages, and kind
        // 4 for the transaction receipt and the copy.
        setTextStyle(form, kind);
    }

    /** Line `line` of the form with its parameters. */
    private void printLines(int form, int line, String[] params) throws PrinterException {
        // Each parameter is followed by '\r', and a null becomes an empty field so later fields
        // keep their place; {"30", "ABC"} is sent as "30\rABC\r". An empty array sends an empty
        // text, which is how the fixed lines such as 21 to 26 are printed.
        StringBuilder text = new StringBuilder();
        for (String param : params)
            text.append(param == null ? "" : param).append('\r');
        sendRawLine(form, line, text.toString());
    }

    /** Line `line` of the form with one parameter. */
    private void printLine(int form, int line, String param) throws PrinterException {
        // Wraps the single value in a one-element array, so it is sent as that value plus one
        // '\r'.
        printLines(form, line, new String[]{ param });
    }

    /** A divider line across the form. */
    private void printDivider(int form) throws PrinterException {
        // The divider goes out as line number 0 of the form, made of dashes as wide as
        // getLineWidth reports.
        sendRawLine(form, 0, StringUtils.padRight("", getLineWidth(), '-'));
    }

    public boolean supportsCopy() {
        // Always false, whatever the printer settings are.
        return false;
    }

    @Override
    public void printTransactionReceipt(PaymentTerminal.TransactionData data, boolean actual) throws PaymentProcessException {
        try {
            beginDocument(41, 4);
            
            printReceiptDetails(41, data);
            
            printLines(41, 23, new String[0]);
            
            endDocument(41);
            return;
        }
        catch (PrinterException printerException) {
            // Every printer failure in the block gets the same message, with the PrinterException
            // kept as its cause.
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterAndros.Blad_podczas_wydruku_potwierdzenia"), printerException);
        }
    }

    protected void printReceiptDetails(int freemode, PaymentTerminal.TransactionData data) throws PrinterException {
        // The first line carries the timeout as decimal text and the encoded message cut or padded
        // to 7 characters.
        printLines(freemode, 0, new String[]{ new Integer(data.getTimeoutSeconds()).toString(), StringUtils.fit(encodeText(data.getMessage()), 7) });
        printLine(freemode, 1, new Integer(data.getRetryCount()).toString());
        printLine(freemode, 2, new Integer(data.getSequenceNumber()).toString());
        printLines(freemode, 4, new String[]{ data.getReferenceNumber(), data.getCardholderName() });
        printLine(freemode, 8, data.getPaymentScheme());
        // Calendar.YEAR is reduced to two digits and Calendar.MONTH is zero-based, so a date in
        // March of 2024 gives year "24" and month "03".
        String year = String.format("%02d", data.getDateTime().get(Calendar.YEAR) % 100);
        String month = String.format("%02d", data.getDateTime().get(Calendar.MONTH) + 1);
        // When the year ends in 00 (for example 2000), both year and month print as "**" instead
        // of digits.
        if (year.equals("00")) {
            year = "**";
            month = "**";
        }
        printLines(freemode, 9, new String[]{ String.valueOf(data.getCardExpiry()) + " (" + data.getTerminalId() + ")", month, year });
        // The receipt-copies count is read as hundredths: 12345 becomes 123.45, rounded half up to
        // 2 places.
        Decimal amount = Amounts.fromInt(data.getReceiptCopies()).divideHalfUp(Amounts.fromInt(100), 2);
        printLine(freemode, (data.getLanguage().equals("R"))?11:10, amount.format("0.00"));
        // The second amount line is printed only when the DCC amount is non-zero.
        if (!data.getDccAmount().isZero()) {
            printLine(freemode, 12, data.getDccAmount().format("0.00"));
        }
        // The reference-code line is skipped for a null or empty issuer.
        if (data.getIssuer() != null && data.getIssuer().length() > 0) {
            printLine(freemode, 14, "Kod ref.: " + data.getIssuer());
        }
        // getOperator is read without a null check, so it must return at least an empty string,
        // since a NullPointerException is not caught by the caller's PrinterException handler.
        if (data.getOperator().length() > 0) {
            printLine(freemode, 17, data.getOperator());
        }
        printDivider(freemode);
    }

    @Override
    public void printCancellation(PaymentTerminal.TransactionData data, boolean actual) throws PaymentProcessException {
        try {
            // compareTo("R") == 0 matches the same strings as equals("R"), so this picks the same
            // language branch as printReceiptDetails.
            if (data.getLanguage().compareTo("R") == 0) {
                beginDocument(41, 3);
            }
            else {
                beginDocument(41, 0);
            }
            
            printReceiptDetails(41, data);
            
            if (data.getLanguage().compareTo("R") == 0) {
                printLines(41, 22, new String[0]);
            }
            else {
                printLines(41, 21, new String[0]);
            }
            printDivider(41);
            printLines(41, 25, new String[0]);
            printLines(41, 26, new String[0]);
            endDocument(41);
            return;
        }
        catch (PrinterException printerException) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterAndros.Blad_podczas_wydruku_potwierdzenia"), printerException);
        }
    }

    @Override
    public void printSale(Cashier cashier, String s, String s2, String s3, Payment[] ps) throws PrinterException {
        // Sends one "#d" command per payment through printDiscountLine, passing the payment value
        // and its isDefault flag as bKarta. An empty array sends nothing.
        for (Payment p : ps) {
            printDiscountLine(cashier, s, p.getValue(), s2, s3, p.isDefault());
        }
    }

    @Override
    public void printCopy(PaymentTerminal.TransactionData data, boolean actual) throws PaymentProcessException {
        try {
            beginDocument(41, 4);
            
            printLines(41, 0, new String[]{ new Integer(data.getTimeoutSeconds()).toString(), StringUtils.fit(encodeText(data.getMessage()), 7) });
            printLine(41, 5, new Integer(data.getRetryCount()).toString());
            printLines(41, 23, new String[0]);
            
            endDocument(41);
            return;
        }
        catch (PrinterException printerException) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterAndros.Blad_podczas_wydruku_potwierdzenia"), printerException);
        }
    }

    @Override
    public void printPaymentWithMethods(Cashier cashier, String s, String s2, String s3, Payment[] ps) throws PrinterException {
        // Same loop as printSale, but each payment goes through printSurchargeLine, so the
        // commands use "#i" instead of "#d".
        for (Payment p : ps) {
            printSurchargeLine(cashier, s, p.getValue(), s2, s3, p.isDefault());
        }
    }

    @Override
    public void printSummary(PaymentTerminal.TransactionData data, boolean actual) throws PaymentProcessException {
        try {
            if (data.getLanguage().compareTo("R") == 0) {
                beginDocument(41, 3);
            }
            else {
                beginDocument(41, 0);
            }
            
            printReceiptDetails(41, data);
            
            if (data.getLanguage().compareTo("R") == 0) {
                printLines(41, 22, new String[0]);
            }
            else {
                printLines(41, 21, new String[0]);
            }
            endDocument(41);
            return;
        }
        catch (PrinterException printerException) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterAndros.Blad_podczas_wydruku_potwierdzenia"), printerException);
        }
    }

    @Override
    protected void printPaymentLines(AdditionalInfo[] is) {
        try {
            
            // The opening command for the lines under the receipt is sent first. A failure here is
            // only logged, so the info lines are still attempted.
            sendCommand(appendChecksum("\u001bP12$z"));
        }
        catch (PrinterException printerException) {
            logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterAndros.Blad_podczas_drukowania_linii_platnosci"), printerException);
        }
        // Each info becomes at most one line command. Types with no case below keep infoLine at -1
        // and are skipped.
        for (AdditionalInfo info : is) {
            // Printer line number for the info type; -1 means the info is not printed
            int infoLine = -1;
            switch (info.getType()) {
                case TRANSACTION_NUMBER: {
                    infoLine = 0;
                    break;
                }
                case LS_POINTS: {
                    infoLine = 1;
                    break;
                }
                case LS_POINTS_TOTAL: {
                    infoLine = 2;
                    break;
                }
                case CUSTOMER_CARD: {
                    infoLine = 6;
                    break;
                }
                case NIP_NUMBER: {
                    // The tax id goes on line 25 only when full-tax-id mode is off. In full mode
                    // it leaves infoLine at -1 here, because it has already gone into the receipt header.
                    if (!this.printNipOnCashier) {
                        infoLine = 25;
                        break;
                    }
                    break;
                }
            }
            if (infoLine >= 0) {
                try {
                    
                    // The info value is cut or padded to 25 characters. A failed line is logged at
                    // WARNING and the loop goes on, so this method never throws.
                    sendCommand(appendChecksum(String.format("\u001bP20;%d$z%s\r", infoLine, StringUtils.fit(info.getValue(), 25))));
                }
                catch (PrinterException printerException) {
                    logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterAndros.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), printerException);
                }
            }
        }
        if (!this.printLineDiscount && !this.receiptDiscountTotal.isZero()) {
            try {
                
                sendCommand(appendChecksum(String.format("\u001bP20;%d$z%s\r", 24, StringUtils.fit(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAndros.UDZIELONO_RABATU")), 40))));
                sendCommand(appendChecksum(String.format("\u001bP20;%d$z%s\r", 17, this.receiptDiscountTotal.format("0.00"), 25)));
            }
            catch (PrinterException printerException2) {
                logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterAndros.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), printerException2);
            }
        }
        // With no arguments, the format call leaves the command string as it is.
        String frame = String.format("\u001bP28;0$z", new Object[0]);
        try {
            
            // The closing command is sent with sendFrame rather than sendCommand. Like the earlier
            // commands, a failure is only logged.
            sendFrame(appendChecksum(frame));
        }
        catch (PrinterException printerException3) {
            logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterAndros.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), printerException3);
        }
    }

    @Override
    public PrintResult finishReceipt(Receipt receipt, Decimal total, Discount discount, SaleItem[] payments, AdditionalInfo[] additionalInfos) throws PrinterException {
        // extraLineCount, paymentCount and the three payment strings are filled below. zero holds
        // the default-currency item's total, or 0.00 if there is none.
        int extraLineCount = 0;
        String paymentTypes = "";
        String paymentAmounts = "";
        String paymentNames = "";
        Decimal zero = Amounts.fromInt(0);
        int paymentCount = 0;
        // n4 is never changed, so it sends 0 in three counter slots of the closing command.
        int n4 = 0;
        Amounts.fromInt(0);
        Amounts.fromInt(0);
        this.checkTransaction(receipt);
        // receipt is cast to FiscalSale, so any other Receipt type causes a ClassCastException. A
        // cancelled sale sends nothing and only clears the current transaction.
        if (receipt == null || !((FiscalPrinterBase.FiscalSale)receipt).cancelled) {
            this.logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAndros.###_TOTAL_przyslany_z_paragonu_") + total, 0);
            this.logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAndros.###_TOTAL_obliczony_przez_sterownik_") + this.receiptLineTotal, 0);
            if (!this.pendingTotals.isEmpty()) {
                this.logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAndros.###_OPAK_ZWR._obliczone_przez_sterownik_") + this.pendingTotals.total(), 0);
            }
            if (!this.pendingLines.isEmpty()) {
                this.logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAndros.###_OPAK_SPRZ._obliczone_przez_sterownik_") + this.pendingLines.total(), 0);
            }
            String extraLines;
            // Each non-empty extra line adds one '\r'-ended 40-character text and raises extraLineCount, so extraLineCount
            // always equals the number of lines held in extraLines.
            if (this.addressLines[0].length() != 0) {
                extraLineCount = 1;
                extraLines = StringUtils.fit(encodeText(this.addressLines[0]), 40) + "\r";
            }
            else {
                extraLines = "";
            }
            if (this.addressLines[1].length() != 0) {
                ++extraLineCount;
                extraLines += StringUtils.fit(encodeText(this.addressLines[1]), 40) + "\r";
            }
            if (this.addressLines[2].length() != 0) {
                ++extraLineCount;
                extraLines += StringUtils.fit(encodeText(this.addressLines[2]), 40) + "\r";
            }
            int discountKind;
            // Maps the discount to a code: NONE is 0 and throws if its value is non-zero, RATE is
            // 1 when positive and 2 otherwise, and VALUE is 3 when positive and 4 otherwise. A
            // RATE of -5 gives 2, and any other type gives 0.
            switch (discount.getType()) {
                case NONE: {
                    if (!discount.getValue().isZero()) {
                        // This throw happens before any command is sent, and currentTransaction
                        // stays set.
                        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterAndros.Niezdefiniowany_rodzaj_rabatu"), createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
                    }
                    discountKind = 0;
                    break;
                }
                case RATE: {
                    discountKind = ((discount.getValue().signum() > 0) ? 1 : 2);
                    break;
                }
                case VALUE: {
                    discountKind = ((discount.getValue().signum() > 0) ? 3 : 4);
                    break;
                }
                default: {
                    discountKind = 0;
                    break;
                }
            }
            String soldTotals = "";
            String soldAmounts = "";
            String soldNumbers = "";
            // Lines are numbered from 1. Numbers and amounts end in '\r' and totals in '/', so two
            // lines give soldNumbers "1\r2\r".
            for (int i = 0; i < this.pendingLines.size(); ++i) {
                soldNumbers += (i + 1) + "\r";
                soldAmounts += this.pendingLines.get(i).getAmount().format("0.00") + "\r";
                soldTotals += this.pendingLines.get(i).getTotal().format("0.00") + "/";
            }
            String returnedTotals = "";
            String returnedAmounts = "";
            String returnedNumbers = "";
            // Built the same way as the pendingLines lists, but from pendingTotals.
            for (int j = 0; j < this.pendingTotals.size(); ++j) {
                returnedNumbers += (j + 1) + "\r";
                returnedAmounts += this.pendingTotals.get(j).getAmount().format("0.00") + "\r";
                returnedTotals += this.pendingTotals.get(j).getTotal().format("0.00") + "/";
            }
            // Only the first active item carries the payment breakdown
            for (SaleItem saleItem : payments) {
                if (saleItem.isDefaultCurrency()) {
                    // zero takes the item's total only when that total is non-zero; otherwise it
                    // stays at 0.00.
                    if (!saleItem.getTotal().isZero()) {
                        zero = saleItem.getTotal();
                    }
                    // Cards give type 1, the cheque 2, coupons 3, transfer and other amounts
                    // both give 4, and the credit card 5. Every non-zero part adds one
                    // entry to paymentTypes, paymentNames and paymentAmounts and raises paymentCount, so the three lists stay
                    // aligned.
                    if (!saleItem.getCard().isZero()) {
                        for (NamedAmount namedAmount : saleItem.getCards()) {
                            ++paymentCount;
                            paymentTypes += "1;";
                            String lowerCase = namedAmount.getName().toLowerCase();
                            // The name is lowercased first, so "Karta Visa" is sent as "visa",
                            // fitted to 16 characters.
                            if (lowerCase.startsWith("karta ")) {
                                lowerCase = lowerCase.replaceFirst("karta ", "");
                            }
                            paymentNames += String.format("%s\r", StringUtils.fit(encodeText(lowerCase), 16));
                            paymentAmounts += namedAmount.getValue().format("0.00") + "/";
                        }
                    }
                    if (!saleItem.getCheck().isZero()) {
                        ++paymentCount;
                        paymentTypes += "2;";
                        paymentNames += StringUtils.fit(encodeText(saleItem.getCheckNumber()), 16) + "\r";
                        paymentAmounts += saleItem.getCheck().format("0.00") + "/";
                    }
                    if (!saleItem.getCoupon().isZero()) {
                        for (NamedAmount namedAmount2 : saleItem.getCoupons()) {
                            ++paymentCount;
                            paymentTypes += "3;";
                            String lowerCase2 = namedAmount2.getName().toLowerCase();
                            // Same lowercasing as for cards, removing a leading "bon " before the
                            // name is fitted to 16 characters.
                            if (lowerCase2.startsWith("bon ")) {
                                lowerCase2 = lowerCase2.replaceFirst("bon ", "");
                            }
                            paymentNames += String.format("%s\r", StringUtils.fit(encodeText(lowerCase2), 16));
                            paymentAmounts += namedAmount2.getValue().format("0.00") + "/";
                        }
                    }
                    if (!saleItem.getMoneyTransfer().isZero()) {
                        ++paymentCount;
                        paymentTypes += "4;";
                        paymentNames += "przelew\r";
                        paymentAmounts += saleItem.getMoneyTransfer().format("0.00") + "/";
                    }
                    if (!saleItem.getResidual().isZero()) {
                        ++paymentCount;
                        paymentTypes += "4;";
                        // The residual amount gets an empty name, but still adds its '\r' so the
                        // names stay aligned with types and amounts.
                        paymentNames += "\r";
                        paymentAmounts += saleItem.getResidual().format("0.00") + "/";
                    }
                    if (!saleItem.getCredit().isZero()) {
                        paymentTypes += "5;";
                        paymentNames += StringUtils.fit(encodeText(saleItem.getCreditCardCode()), 16) + "\r";
                        paymentAmounts += saleItem.getCredit().format("0.00") + "/";
                        ++paymentCount;
                    }
                    // The break stops the scan after the first default-currency item, so later
                    // such items add nothing.
                    break;
                }
            }
            // Every item in another currency with non-zero cash adds a type-4 row. Its name
            // combines the cash amount, the currency code and the rate, fitted to 16 characters,
            // and its amount is the item's total.
            for (SaleItem saleItem2 : payments) {
                if (!saleItem2.isDefaultCurrency() && !saleItem2.getCashInCurrency().isZero()) {
                    ++paymentCount;
                    paymentTypes += "4;";
                    paymentNames += StringUtils.fit(String.format("%s%sx%s", saleItem2.getCashInCurrency().format("#.##"), saleItem2.getCurrencyCode(), saleItem2.getCurrencyRate().format("#.####")), 16) + "\r";
                    paymentAmounts += saleItem2.getTotal().format("0.00") + "/";
                }
            }
            Decimal abs = Amounts.copyOf(this.receiptLineTotal);
            // abs2 adds pendingLines and subtracts pendingTotals: 100.00 + 2.00 - 5.00 gives
            // 97.00. A result of 10 + 0 - 15 = -5 sets the sign flag to 1 and sends "5.00".
            Decimal abs2 = abs.add(this.pendingLines.total()).subtract(this.pendingTotals.total());
            String headerLine;
            // formatNipLine is called twice with the same arguments; its non-null result replaces
            // the cashier name. In this mode printPaymentLines skips the tax-id info line.
            if (this.printNipOnCashier && this.formatNipLine(additionalInfos, 17, true) != null) {
                headerLine = this.formatNipLine(additionalInfos, 17, true);
            }
            else {
                headerLine = StringUtils.fit(encodeText(this.getCashierName(this.receiptCashier)), 17);
            }
            // Receipt closing command: counters, texts, deposits and payment amounts
            String closeCommand = String.format("\u001bP%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%s0$y%s\r%s\r%s\r%s%s%s%s%s%s%s%s/%s/%s/%s/%s%s/%s%s", extraLineCount, 3, n4, (abs2.signum() == -1)?1:0, discountKind, this.pendingLines.size(), this.pendingTotals.size(), n4, paymentCount, n4, 1, paymentTypes, StringUtils.fit(this.receiptEcrNumber, 8), headerLine, ((FiscalPrinterBase.FiscalSale)this.currentTransaction).number, extraLines, paymentNames, soldNumbers, soldAmounts, returnedNumbers, returnedAmounts, "", abs.format("0.00"), abs2.abs().format("0.00"), discount.getValue().abs().format("0.00"), zero.format("0.00"), paymentAmounts, "0.00", soldTotals, returnedTotals);
            try {
                // Payment rows are sent before the closing command, one per field of paymentTypes, so paymentTypes,
                // paymentNames and paymentAmounts must keep the same count and order. If any step throws, the
                // cancel command is sent before the exception is rethrown, which leaves no receipt
                // half open.
                this.printPaymentRows(paymentTypes, paymentNames, paymentAmounts, zero);
                this.sendCommand(appendChecksum(closeCommand));
                this.printPaymentLines(additionalInfos);
                this.waitUntilReady();
            }
            catch (PrinterException printerException) {
                // The cancel command is sent before the original exception is rethrown. If sending
                // it fails too, that newer exception propagates instead.
                this.sendCommand(appendChecksum("\u001bP0$e"));
                throw printerException;
            }
            this.logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAndros.###_Zakonczono_poprawnie"), 0);
            // The transaction is cleared only after every step has succeeded, so a failure leaves
            // currentTransaction set.
            this.currentTransaction = null;
        }
        else {
            this.currentTransaction = null;
        }
        // Both the completed and the cancelled paths return a fresh report from the factory.
        return PrinterFactory.createReport();
    }

    protected void printPaymentRows(String paymentTypes, String paymentNames, String paymentAmounts, Decimal decimal) throws PrinterException {
        // The three lists run in parallel with different separators: types end in ';', names in
        // '\r' and amounts in '/'. Field i of each belongs to the same row, so for paymentTypes = "2;4;" the
        // loop runs twice.
        for (int countFields = StringUtils.count(paymentTypes, ";"), i = 0; i < countFields; ++i) {
            String field = StringUtils.field(paymentTypes, i, ";");
            String field2 = StringUtils.field(paymentNames, i, "\r");
            // Each row is sent as "ESC P1;<type>$b<amount>/<name>\r". A type "2;" with amount
            // "15.00/" and name "123\r" becomes "ESC P1;2$b15.00/123\r".
            this.sendCommand(appendChecksum(String.format("\u001bP1;%s$b%s/%s\r", field, StringUtils.field(paymentAmounts, i, "/"), field2)));
        }
    }

    @Override
    public void printZReport(PaymentTerminal.TransactionData data, boolean actual) throws PaymentProcessException {
        // Prints the same slip as printTransactionReceipt and always passes false for the flag.
        this.printTransactionReceipt(data, false);
    }

    @Override
    public void printLastTransaction(PaymentTerminal.TransactionData data, boolean actual) throws PaymentProcessException {
        try {
            if (data.getLanguage().compareTo("R") == 0) {
                beginDocument(41, 3);
            }
            else {
                beginDocument(41, 0);
            }
            
            printReceiptDetails(41, data);
            
            if (data.getLanguage().compareTo("R") == 0) {
                printLines(41, 22, new String[0]);
            }
            else {
                printLines(41, 21, new String[0]);
            }
            printLines(41, 24, new String[0]);
            
            endDocument(41);
            return;
        }
        catch (PrinterException printerException) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterAndros.Blad_podczas_wydruku_potwierdzenia"), printerException);
        }
    }

    public void printSurchargeLine(Cashier cashier, String procentowyTekst, Decimal wartosc, String opis, String operator, boolean bKarta) throws PrinterException {
        String cashierLines = "";
        // The ECR number and cashier name (fitted to 8 and 17 characters, each ending in '\r') are
        // built only when both logged-on values are non-null. They are appended only when
        // printCashierLogins is false.
        if (this.loggedOnEcrNumber != null && this.loggedOnCashier != null) {
            cashierLines = String.format("%s\r%s\r", StringUtils.fit(this.loggedOnEcrNumber, 8), StringUtils.fit(encodeText(getCashierName(this.loggedOnCashier)), 17));
        }
        // bKarta picks the command prefix: P0 when true, P1 when false. A value of 12.5 is sent as
        // "ESC P0#i12.50/" followed by any cashier lines.
        if (bKarta) {
            this.sendCommand(appendChecksum("\u001bP0#i" + wartosc.format("0.00") + "/" + (this.printCashierLogins ? "" : cashierLines)));
        }
        else {
            this.sendCommand(appendChecksum("\u001bP1#i" + wartosc.format("0.00") + "/" + (this.printCashierLogins ? "" : cashierLines)));
        }
    }

    /**
     * Matches printSurchargeLine step for step, except that the command letter is "#d" instead of
     * "#i".
     */
    public void printDiscountLine(Cashier cashier, String procentowyTekst, Decimal wartosc, String opis, String operator, boolean bKarta) throws PrinterException {
        String cashierLines = "";
        if (this.loggedOnEcrNumber != null && this.loggedOnCashier != null) {
            cashierLines = String.format("%s\r%s\r", StringUtils.fit(this.loggedOnEcrNumber, 8), StringUtils.fit(encodeText(getCashierName(this.loggedOnCashier)), 17));
        }
        if (bKarta) {
            this.sendCommand(appendChecksum("\u001bP0#d" + wartosc.format("0.00") + "/" + (this.printCashierLogins ? "" : cashierLines)));
        }
        else {
            this.sendCommand(appendChecksum("\u001bP1#d" + wartosc.format("0.00") + "/" + (this.printCashierLogins ? "" : cashierLines)));
        }
    }

    @Override
    public DiscountMode getDiscountMode() {
        // With line discounts on, printPaymentLines leaves out the receipt-discount note.
        if (this.printLineDiscount) {
            return DiscountMode.DISCOUNT_IN_VALUE_2;
        }
        return DiscountMode.DISCOUNT_IN_PRICE;
    }
}
