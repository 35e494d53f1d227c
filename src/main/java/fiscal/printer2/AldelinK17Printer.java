package fiscal.printer2;

import app.display.Display2;
import app.print.template.TemplateContext;
import app.report.PrefStore;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import fiscal3.OperationNames;
import io.printer.connection.AppLogger;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import service.Entry;
import service.Executor;

public class AldelinK17Printer extends BasePrinter
        implements Display2, Executor {

    protected String sellerAccountNumber;
    protected String comment;
    protected String qrCode;
    boolean qrPrintEnabled;
    boolean dirtyFlag;
    protected PrinterHelper helper;
    private int displayRow;
    private int displayColumn;
    private String[] displayLines;
    private boolean[] displayLineAttributes;
    private final int displayRowCount;
    private final int displayColumnCount;
    private Entry pageFooter;
    private int lineSpacing;
    private String copyName;
    private boolean boldEnabled;
    private int printedLineCount;
    private int pageNumber;
    private final boolean useFsThread;
    private final boolean dailyReportControl;

    AldelinK17Printer(PrefStore prefs2, PrefStore ps, AppLogger log2, CommPort comm) {
        super(prefs2, ps, log2, comm);
        
        this.qrPrintEnabled = false;
        this.dirtyFlag = false;
        this.helper = null;
        this.displayRow = 0;
        this.displayColumn = 0;
        this.displayLines = new String[4];
        this.displayLineAttributes = new boolean[4];
        this.displayRowCount = 4;
        this.displayColumnCount = 21;
        this.pageFooter = null;
        this.lineSpacing = 1;
        this.copyName = "";
        this.boldEnabled = false;
        this.printedLineCount = 0;
        this.pageNumber = 1;
        // These settings are read once here, so changing them takes effect only for a newly
        // created printer object.
        this.fiscalOnLineByPrinter = prefs2.readBooleanOr("FiscalOnLineByPrinterK17", true);
        this.useFsThread = prefs2.readBooleanOr("UseFsThread", true);
        this.dailyReportControl = prefs2.readBooleanOr("DailyReportControl", false);
        this.qrPrintEnabled = prefs2.readBooleanOr("PrintQR", false);
        this.qrCode = prefs2.readStringOr("QRCode", "");
        // QR printing is switched off when no QR text is configured, so later code can rely on
        // qrCode being non-empty whenever qrPrintEnabled is true.
        if (this.qrPrintEnabled && this.qrCode.isEmpty()) {
            this.qrPrintEnabled = false;
        }
    }

    
    /**
     * "99.99" stands for a missing rate and "98.99" for a special rate, so neither can be mistaken
     * for a real percentage formatted with two decimals.
     */
    private String formatAmountOrMarker(FiscalPrinter.VatRate rate) {
        return rate == null ? "99.99" : (rate.isSpecial() ? "98.99" : rate.getValue().format("0.00"));
    }

    // label (20 chars), count (7 chars) and amount (11 chars); too long values are shortened with "..."
    private String formatSummaryLine(String label, String count, String amount) {
        String line = StringUtils.fitToWidth(label, 20, 20, ' ');
        String countColumn;
        // Counts longer than 7 characters keep their first 3 characters plus "...", so "12345678"
        // prints as " 123...". Amounts longer than 11 keep their first 7 plus "...".
        if (count.length() > 7) {
            countColumn = StringUtils.padLeft(count.substring(0, 3) + "...", 7, ' ');
        } else {
            countColumn = StringUtils.padLeft(count, 7, ' ');
        }
        line = line + StringUtils.truncate(countColumn, 7);
        String amountColumn;
        if (amount.length() > 11) {
            amountColumn = StringUtils.padLeft(amount.substring(0, 7) + "...", 11, ' ');
        } else {
            amountColumn = StringUtils.padLeft(amount, 11, ' ');
        }
        // The result is at most 38 characters (20 + 7 + 11), which matches getLineWidth.
        return encode(line + StringUtils.truncate(amountColumn, 11));
    }

    private void printTemplateLine(int block, String text, String format, int width, TemplateContext context)
            throws PrinterException {
        String line = normalizeText(formatTemplateLine(text, format, width, context));
        // very long printouts are split into several parts
        if (++printedLineCount > 990) {
            // Resetting to 0 here means the header row written below is not counted, so every
            // later part again holds up to 990 template lines.
            printedLineCount = 0;
            writeRow(block, 0, encode("KONIEC " + pageNumber + " WYDRUKU"), true, false, 0, true, 0);
            endBlock(block);
            reopenBlock(block, 1, 8);
            writeRow(block, 0, encode("KONTYNUACJA WYDRUKU"), true, false, 0, true, 0);
            pageNumber++;
        }
        // Each template line is cut to 38 characters to fit the printer line.
        writeRow(block, 0, encode(StringUtils.truncate(line, 38)), boldEnabled, false, 0, false, 0);
    }

    private void printEntry(int block, Entry entry, int width, TemplateContext context,
            Executor.CancelToken cancelToken) throws PrinterException {
        for (String line : entry.getLines()) {
            // The cancel check runs before each line, so a cancelled printout stops between lines
            // and the lines already sent stay printed.
            if (cancelToken != null && cancelToken.isCancelled()) {
                return;
            }
            printTemplateLine(block, line, entry.getName(), width, context);
        }
    }

    // a command framed as ESC ... cccc ESC \ gets "xxxx" in place of invalid checksum characters
    private String normalizeChecksum(String command) {
        int length = command.length();
        // Only commands framed as ESC at index 0 and "ESC \" at the end, longer than 6 characters,
        // are examined; anything else is returned unchanged.
        if (length > 6 && command.charAt(0) == '\u001b' && command.charAt(length - 1) == '\\') {
            int end = length - 2;
            if (command.charAt(end) == '\u001b') {
                // The four characters just before the closing ESC are treated as the checksum,
                // e.g. for a length of 20 they are indices 14 to 17.
                int start = length - 6;
                if (!StringUtils.consistsOf(command.substring(start, end), StringUtils.CHECKSUM_CHARS)) {
                    StringBuffer buffer = new StringBuffer(command);
                    // The replacement is exactly four characters, so the command keeps its length
                    // and its framing.
                    buffer.replace(start, end, "xxxx");
                    command = buffer.toString();
                }
            }
        }
        return command;
    }

    private void printAdditionalInfo() {
        // Errors while printing the comment or the account number are logged only, so the closing
        // command below is still sent.
        try {
            if (comment != null && comment.length() > 0) {
                writeRow(200, 0, encode("Komentarz:"), false, false, 0, false, 0);
                // The comment is wrapped at 38 characters, the printable line width.
                String[] lines = StringUtils.splitToLines(comment, 38);
                for (String line : lines) {
                    writeRow(200, 0, encode(line), false, false, 0, false, 0);
                }
            }
            if (sellerAccountNumber != null && sellerAccountNumber.length() > 0) {
                writeRow(200, 0, encode("Numer rachunku sprzedawcy:"), false, false, 0, false, 0);
                writeRow(200, 0, encode(sellerAccountNumber), false, false, 0, false, 0);
            }
        } catch (Exception e) {
            logger.logThrown(Level.WARNING,
                    MessageBundle.getInstance()
                    .getMessage("TFiscalPrinterAldelinDelio403.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
        }
        // This command is sent even when neither a comment nor an account number was printed.
        String command = String.format("\u001bP28;0$z");
        try {
            sendCommand(addChecksum(command));
        } catch (PrinterException pe) {
            logger.logThrown(Level.WARNING,
                    MessageBundle.getInstance()
                    .getMessage("TFiscalPrinterAldelinDelio403.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), pe);
        }
    }

    private void sendAllLinesToDisplay() {
        try {
            Level level = Level.FINER;
            logger.log(level, "-> sendAllLinesToDisplay()");
            // bit n set when line n has its attribute on
            int lineMask = displayLineAttributes[0] ? 1 : 0;
            if (displayLineAttributes[1]) {
                lineMask += 2;
            }
            if (displayLineAttributes[2]) {
                lineMask += 4;
            }
            if (displayLineAttributes[3]) {
                lineMask += 8;
            }
            int width = getDisplayWidth();
            // Every line is padded or cut to the display width, so the four lines sent together
            // always have the same length.
            String line1 = StringUtils.fitToWidth(displayLines[0], width, width, ' ');
            String line2 = StringUtils.fitToWidth(displayLines[1], width, width, ' ');
            String line3 = StringUtils.fitToWidth(displayLines[2], width, width, ' ');
            String line4 = StringUtils.fitToWidth(displayLines[3], width, width, ' ');
            // All four lines go out in one command, separated by newlines, so the whole display is
            // always rewritten and not one line at a time.
            sendDisplayCommand(addChecksum(String.format("\u001bP2;%d$d%s\n%s\n%s\n%s", lineMask, line1, line2, line3, line4)));
            logger.log(level, "<- sendAllLinesToDisplay()");
        } catch (PrinterException pe) {
            logger.logThrown(Level.SEVERE, pe.getMessage(), pe);
            logger.log(Level.FINER, "<-! sendAllLinesToDisplay()");
        }
    }

    @Override
    public int getLineWidth() {
        return 38;
    }
    
    @Override
    public void printShiftReport(ReceiptInfo receiptInfo) throws PrinterException {
        Decimal cashBalance = Amounts.ZERO;
        // Only the "en" language chooses the English operation names; every other locale uses the
        // Polish ones.
        boolean englishLocale = Locale.getDefault().getLanguage().equals("en");
        try {
            boolean nonEnglishLocale = !englishLocale;
            startBlock(200, 1);
            if (receiptInfo.isShiftClosed()) {
                writeRow(200, 0, encode(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.RAPORT_KASJERA")), true, false, 0, true, 0);
            } else {
                writeRow(200, 0, encode(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.STAN_KASY")), true, false, 0, true, 0);
            }
            if (receiptInfo.getShiftNumber() != -1) {
                writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Status_zmiany"), encode(((!receiptInfo.isShiftClosed()) ? MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.otwarta") : MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.zamknieta"))), 38), false, false, 0, false, 0);
                writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Zmiana_nr"), String.valueOf(receiptInfo.getShiftNumber()), 38), false, false, 0, false, 0);
                writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Kasjer"), receiptInfo.getCashierName(), 38), false, false, 0, false, 0);
                writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Zmiane_rozpoczeto"), receiptInfo.getShiftStart().format("yyyy-MM-dd HH:mm:ss"), 38), false, false, 0, false, 0);
                if (receiptInfo.getShiftEnd() != null) {
                    writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Zmiane_zakonczono"), receiptInfo.getShiftEnd().format("yyyy-MM-dd HH:mm:ss"), 38), false, false, 0, false, 0);
                }
                writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Czas_trwania"), receiptInfo.getDuration(), 38), false, false, 0, false, 0);
                writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Transakcji_godz"), receiptInfo.getTransactionsPerHour().format("0.00"), 38), false, false, 0, false, 0);
                writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Utarg_godz"), receiptInfo.getTurnoverPerHour().format("0.00"), 38), false, false, 0, false, 0);
                writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Pozycji_godz"), receiptInfo.getItemsPerHour().format("0.00"), 38), false, false, 0, false, 0);
                printSeparator(200);
            }
            // Only the first main-currency item sets lastCurrencyCode and cashBalance. With none,
            // the code stays "" and the balance stays zero for the cash turnover section below.
            Iterator<ReceiptInfo.ReceiptItem> itemIter = receiptInfo.getCurrencyTotals().iterator();
            String lastCurrencyCode;
            while (true) {
                if (!itemIter.hasNext()) {
                    lastCurrencyCode = "";
                    break;
                }
                ReceiptInfo.ReceiptItem item = itemIter.next();
                if (!item.isMainCurrency()) {
                    continue;
                }
                Decimal declaredCash = Amounts.ZERO;
                lastCurrencyCode = item.getCurrencyCode();
                cashBalance = item.getCashBalance();
                Iterator<FiscalPrinter.PaymentEntry> payIter = receiptInfo.getPayouts().iterator();
                while (payIter.hasNext()) {
                    FiscalPrinter.PaymentEntry payEntry = payIter.next();
                    // Payouts of type 2 are taken as the declared cash; if several exist, the last
                    // one wins.
                    if (payEntry.getType() == 2) {
                        declaredCash = payEntry.getValue();
                    }
                }
                if (receiptInfo.isCashSettlement()) {
                    writeRow(200, 0, encode(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Rozliczenie_gotowki") + item.getCurrencyCode()), false, false, 0, true, 0);
                    writeRow(200, 0, encode(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.na_zamkniecie_zmiany")), false, false, 0, true, 0);
                    // The expected amount is the cash balance plus the declared cash.
                    writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Winno_byc"), item.getCashBalance().add2(declaredCash).format("0.00"), 38), false, false, 0, false, 2);
                    writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Zadeklarowano"), declaredCash.format("0.00"), 38), false, false, 0, false, 2);
                    // A positive balance is printed as a shortage (Manko), and zero or negative as
                    // a surplus (Superata), both as absolute values.
                    if (item.getCashBalance().isPositive()) {
                        writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Manko"), item.getCashBalance().abs().format("0.00"), 38), false, false, 0, false, 2);
                    } else {
                        writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Superata"), item.getCashBalance().abs().format("0.00"), 38), false, false, 0, false, 2);
                    }
                    printSeparator(200);
                }
                break;
            }
            writeRow(200, 0, encode(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Stan_srodkow_w_kasie")), false, false, 0, true, 0);
            Iterator<ReceiptInfo.ReceiptItem> stateItemIter = receiptInfo.getCurrencyTotals().iterator();
            while (true) {
                if (!stateItemIter.hasNext()) {
                    break;
                }
                ReceiptInfo.ReceiptItem stateItem = stateItemIter.next();
                // Only the first main-currency item is listed here, whereas the payment loop below
                // prints a block for every main-currency item.
                if (stateItem.isMainCurrency()) {
                    writeRow(200, 0, formatCountRow(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Gotowka") + stateItem.getCurrencyCode() + " " + MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.saldo") + ":", Integer.toString(stateItem.getCashCount()), stateItem.getCashBalance().format("0.00"), 38), false, false, 0, false, 0);
                    break;
                }
            }
            Iterator<ReceiptInfo.ReceiptItem> nonPosIter = receiptInfo.getCurrencyTotals().iterator();
            while (nonPosIter.hasNext()) {
                ReceiptInfo.ReceiptItem item = nonPosIter.next();
                if (!item.isMainCurrency()) {
                    writeRow(200, 0, formatCountRow(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Gotowka") + item.getCurrencyCode() + ":", Integer.toString(item.getCashCount()), item.getCashBalance().format("0.00"), 38), false, false, 0, false, 0);
                }
            }
            Iterator<ReceiptInfo.ReceiptItem> posIter = receiptInfo.getCurrencyTotals().iterator();
            while (posIter.hasNext()) {
                ReceiptInfo.ReceiptItem item = posIter.next();
                if (item.isMainCurrency()) {
                    writeRow(200, 0, formatCountRow(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Karty_platnicze"), Integer.toString(item.getCardPaymentCount()), item.getCardPaymentAmount().format("0.00"), 38), false, false, 0, false, 0);
                    writeRow(200, 0, formatCountRow(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Karty_kredytowe"), Integer.toString(item.getCreditCardCount()), item.getCreditCardAmount().format("0.00"), 38), false, false, 0, false, 0);
                    writeRow(200, 0, formatCountRow(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Bony"), Integer.toString(item.getVoucherCount()), item.getVoucherAmount().format("0.00"), 38), false, false, 0, false, 0);
                    writeRow(200, 0, formatCountRow(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Bony_drs_platnosci"), Integer.toString(item.getDrsVoucherPaymentCount()), item.getDrsVoucherPaymentAmount().format("0.00"), 38), false, false, 0, false, 0);
                    writeRow(200, 0, formatCountRow(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Przelewy"), Integer.toString(item.getTransferCount()), item.getTransferAmount().format("0.00"), 38), false, false, 0, false, 0);
                    writeRow(200, 0, formatCountRow(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Czeki"), Integer.toString(item.getChequeCount()), item.getChequeAmount().format("0.00"), 38), false, false, 0, false, 0);
                    writeRow(200, 0, formatCountRow(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Inne_platnosci"), Integer.toString(item.getOtherPaymentCount()), item.getOtherPaymentAmount().format("0.00"), 38), false, false, 0, false, 0);
                }
            }
            printSeparator(200);
            writeRow(200, 0, encode(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Obrot_gotowki") + " " + lastCurrencyCode), false, false, 0, true, 0);
            // Cash from sales is the balance minus the net of pay-ins and payouts, e.g. balance
            // 500, pay-ins 100 and payouts 30 give 430.
            writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Gotowka_ze_sprzedazy"), cashBalance.subtract(receiptInfo.getPayinsTotal().subtract(receiptInfo.getPayoutsTotal())).format("0.00"), 38), false, false, 0, false, 0);
            writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Wplaty"), receiptInfo.getPayinsTotal().format("0.00"), 38), false, false, 0, false, 0);
            Iterator<FiscalPrinter.PaymentEntry> payInIter = receiptInfo.getPayins().iterator();
            while (payInIter.hasNext()) {
                FiscalPrinter.PaymentEntry payEntry = payInIter.next();
                writeRow(200, 0, padLabelValue(" - " + ((nonEnglishLocale) ? OperationNames.getOperationNamePl(payEntry.getType()) : OperationNames.getOperationName(payEntry.getType())), payEntry.getValue().format("0.00"), 38), false, false, 0, false, 0);
            }
            writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Wyplaty"), receiptInfo.getPayoutsTotal().format("0.00"), 38), false, false, 0, false, 0);
            Iterator<FiscalPrinter.PaymentEntry> payOutIter = receiptInfo.getPayouts().iterator();
            while (payOutIter.hasNext()) {
                FiscalPrinter.PaymentEntry payEntry = payOutIter.next();
                writeRow(200, 0, padLabelValue(" - " + ((nonEnglishLocale) ? OperationNames.getOperationNamePl(payEntry.getType()) : OperationNames.getOperationName(payEntry.getType())), payEntry.getValue().format("0.00"), 38), false, false, 0, false, 0);
            }
            writeRow(200, 0, padLabelValue(String.format(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Gotowka_saldo"), lastCurrencyCode), cashBalance.format("0.00"), 38), false, false, 0, false, 0);
            printSeparator(200);
            writeRow(200, 0, encode(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Podsumowanie_sprzedazy")), false, false, 0, true, 0);
            // Packaging issued and deposits sold are taken out of the sales total, and packaging
            // received and deposits returned are added back, so the line shows goods turnover
            // only.
            writeRow(200, 0, formatSummaryLine(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Paragony_i_faktury"), String.valueOf(receiptInfo.getReceiptCount()), receiptInfo.getSalesTotal().subtract(receiptInfo.getPackagingIssuedAmount()).subtract(receiptInfo.getDepositsSoldAmount()).add2(receiptInfo.getPackagingReceivedAmount()).add2(receiptInfo.getDepositsReturnedAmount()).format("0.00")), false, false, 0, false, 0);
            // Packaging and deposit positions are likewise left out of the item count.
            writeRow(200, 0, formatSummaryLine(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Pozycje_towarowe"), String.valueOf((receiptInfo.getItemCount() - receiptInfo.getPackagingItemCount()) - receiptInfo.getDepositItemCount()), ""), false, false, 0, false, 0);
            writeRow(200, 0, formatSummaryLine(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Anulowane_paragony"), String.valueOf(receiptInfo.getCancelledReceiptCount()), receiptInfo.getCancelledReceiptAmount().format("0.00")), false, false, 0, false, 0);
            writeRow(200, 0, formatSummaryLine(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Stornowanye_pozycje"), String.valueOf(receiptInfo.getVoidedItemCount()), receiptInfo.getVoidedItemAmount().format("0.00")), false, false, 0, false, 0);
            writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Rabaty_suma") + receiptInfo.getDiscountPercent().formatWithDigits(2) + "%:", receiptInfo.getDiscountTotal().format("0.00"), 38), false, false, 0, false, 0);
            writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.kwotowe"), receiptInfo.getAmountDiscountTotal().format("0.00"), 38), false, false, 0, false, 0);
            writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.procentowe"), receiptInfo.getPercentDiscountTotal().format("0.00"), 38), false, false, 0, false, 0);
            writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Transakcje_z_rabatem") + receiptInfo.getDiscountedTransactionPercent().formatWithDigits(2) + "%:", receiptInfo.getDiscountedTransactionAmount().format("0.00"), 38), false, false, 0, false, 0);
            writeRow(200, 0, formatSummaryLine(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Opakowania_saldo"), String.valueOf(receiptInfo.getPackagingIssuedCount() - receiptInfo.getPackagingReceivedCount()), receiptInfo.getPackagingIssuedAmount().subtract(receiptInfo.getPackagingReceivedAmount()).format("0.00")), false, false, 0, false, 0);
            writeRow(200, 0, formatSummaryLine(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.wydane"), String.valueOf(receiptInfo.getPackagingIssuedCount()), receiptInfo.getPackagingIssuedAmount().format("0.00")), false, false, 0, false, 0);
            writeRow(200, 0, formatSummaryLine(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.przyjete"), String.valueOf(receiptInfo.getPackagingReceivedCount()), receiptInfo.getPackagingReceivedAmount().format("0.00")), false, false, 0, false, 0);
            writeRow(200, 0, formatSummaryLine(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Kaucje_drs_saldo"), String.valueOf(receiptInfo.getDepositsSoldCount() - receiptInfo.getDepositsReturnedCount()), receiptInfo.getDepositsSoldAmount().subtract(receiptInfo.getDepositsReturnedAmount()).format("0.00")), false, false, 0, false, 0);
            writeRow(200, 0, formatSummaryLine(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.drs_sprzedane"), String.valueOf(receiptInfo.getDepositsSoldCount()), receiptInfo.getDepositsSoldAmount().format("0.00")), false, false, 0, false, 0);
            writeRow(200, 0, formatSummaryLine(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.drs_zwrocone"), String.valueOf(receiptInfo.getDepositsReturnedCount()), receiptInfo.getDepositsReturnedAmount().format("0.00")), false, false, 0, false, 0);
            writeRow(200, 0, formatSummaryLine(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Bony_drs_wydane"), String.valueOf(receiptInfo.getDrsVouchersIssuedCount()), receiptInfo.getDrsVouchersIssuedAmount().format("0.00")), false, false, 0, false, 0);
            printSeparator(200);
            endBlock(200);
        } catch (PrinterException pe) {
            throw new PrinterException(MessageBundle.getInstance().getMessage("TFiscalPrinterAldelinK17.Blad_podczas_wydruku_raportu"), pe);
        }
    }
}
