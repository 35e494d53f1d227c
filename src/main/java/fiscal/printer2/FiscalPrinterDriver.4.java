package fiscal.printer2;

import android.annotation.SuppressLint;
import decimal.Amounts;
import decimal.Decimal;
import app.display.Display2;
import java.util.logging.Level;
import lombok.SneakyThrows;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import service.Executor;
import app.print.template.TemplateContext;
import fiscal.text.StringUtils;

/**
 * Fiscal printer driver that talks to the device with escape-sequence commands.
 */
public class FiscalPrinterDriver extends BasePrinter implements Display2, Executor {

    boolean qrPrintEnabled = false;
    boolean dirtyFlag = false;
    protected PrinterHelper helper = null;
    private int displayColumn = 0;
    private String[] displayLines = new String[4];
    private boolean[] displayLineAttributes = new boolean[4];
    private boolean boldEnabled;
    private final boolean cutEnabled;
    protected String customTitle;

    @Override
    public String padLabelValue(String label, String value, int width) {
        // The value keeps priority and the label is fitted to the remaining width. With width 38
        // and a 9-character value, the label gets 29 columns.
        String fitted = StringUtils.truncate(value, width);
        return encodeText(StringUtils.fitToWidth(label, width - fitted.length(), width - fitted.length(), ' ') + fitted);
    }

    @Override
    @SneakyThrows
    protected void sendClosingCommand(String command) {
        int attempt = 0;
        boolean closed = false;
        // At most two sends. Success is judged by the transaction being closed after the write,
        // not by the write returning.
        while (attempt < 2) {
            try {
                // This check runs before every attempt. A receipt that is already closed, even one
                // closed by an earlier attempt whose reply was lost, ends here with
                // TRANSACTION_ERROR, which is not retried.
                if (!isTransactionOpen()) {
                    throw new PrinterException(MessageBundle.getInstance().getText(
                            "TFiscalPrinterThermal102.Paragon_zostal_samoczynnie_zaanulowany_przez_drukarke"),
                            errorInfo(PrinterException.ErrorCode.TRANSACTION_ERROR, 0));
                }
                writeCommand(appendChecksum(command));
                if (!isTransactionOpen()) {
                    closed = true;
                    break;
                }
            } catch (PrinterException e) {
                // only communication errors are retried
                if (e.getError().getCode() != PrinterException.ErrorCode.IO_ERROR) {
                    // Any error other than IO_ERROR, including the TRANSACTION_ERROR above,
                    // propagates at once without a second attempt.
                    throw e;
                }
            }
            attempt++;
        }
        // Reached when both attempts failed with IO_ERROR, or when the write went through but the
        // transaction stayed open.
        if (!closed) {
            throw new PrinterException(
                    MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    errorInfo(PrinterException.ErrorCode.IO_ERROR, 0));
        }
    }

    @Override
    public int getMaxLength() {
        return 50;
    }

    @Override
    protected String formatTextTags(String text, String operatorList, int shopNumber, TemplateContext context) {
        TemplateContext templateContext = context;
        StringBuilder result = new StringBuilder(text);
        replaceMarkers(result, "@TL,", operatorList, shopNumber, templateContext);
        replaceMarkers(result, "@TR,", operatorList, shopNumber, templateContext);
        replaceMarkers(result, "@TC,", operatorList, shopNumber, templateContext);
        return result.toString();
    }

    @Override
    protected String formatRecipientLines(String customerName, String customerTaxId, String customerAddress,
            int lineWidth) {
        String result = new String();
        try {
            String[] lines = StringUtils.wrapText(customerName, lineWidth);
            String[] taxAndAddress = StringUtils.wrapText(customerTaxId + ",\n" + customerAddress, lineWidth);
            // The output is limited to 8 lines. Tax id and address lines are always kept, and the
            // name gets whatever remains: 3 tax/address lines leave room for up to 5 name lines.
            int taxLines = 8 - taxAndAddress.length;
            for (int i = 0; i < taxLines && i < lines.length; i++) {
                result = result + lines[i] + "\r";
            }
            for (int i = 0; i < taxAndAddress.length; i++) {
                result = result + taxAndAddress[i] + "\r";
            }
            // Lines are joined with CR; the trailing CR is dropped.
            if (result.endsWith("\r")) {
                result = result.substring(0, result.length() - 1);
            }
        } catch (Throwable t) {
            Log2.log(Level.SEVERE,
                    MessageBundle.getInstance().getText(
                            "TFiscalPrinterAldelinQuarto.Blad_podczas_formatowania_danych_odbiorcy_") + customerName + ", " + customerTaxId+ ", " + customerAddress + "\"", t);
        }
        return encodeText(result);
    }

    @Override
    public int getHeight() {
        return 4;
    }

    @Override
    protected void printPackageLine(int section, int count, Decimal price, Decimal rate) throws PrinterException {
        // Line total is rate times price, rounded half-up to 2 decimals. For example, 3 × 0.50
        // gives 1.50.
        Decimal total = rate.multiply(price).roundHalfUp(2);
        String command = String.format("\u001bP%d$d%s/%d\r%s\r", section, total.format("0.00"), count, price.format("0.00"));
        command = appendChecksum(command);
        // With no helper the command is sent to the device at once with a 4000 timeout; otherwise
        // it is queued as a package line.
        if (helper == null) {
            sendCommand(command, 4000);
        } else {
            helper.add(new ReceiptLine(ReceiptLine.Kind.fs_RecPackage, command, "Opakowanie nr " + count));
        }
    }

    @Override
    public void writeText(String text, boolean visible) {
        // Only four display lines are buffered; the attribute array runs parallel to the text
        // array.
        if (displayColumn < 4) {
            displayLines[displayColumn] = encodeText(text);
            displayLineAttributes[displayColumn] = visible;
        }
        // The buffered lines are pushed to the display once the column reaches 3.
        if (displayColumn >= 3) {
            sendAllLinesToDisplay2();
        }
    }

    /**
     * Appends the rotating XOR checksum and the ESC \ terminator to a command.
     */
    @Override
    protected String appendChecksum(String command) {
        byte[] bytes = StringUtils.toBytes(command);
        int crc = 65535;
        // Checksum covers bytes from index 2 on, so the two-byte command prefix is left out. The
        // rotation is (i + 168) % 9, so it cycles 0..8 and starts at 6 for i = 2; a byte shifted
        // by at most 8 stays within 16 bits.
        for (int i = 2; i < bytes.length; i++) {
            int rot = ((i + 170 - 2) % 9);
            crc ^= (255 & bytes[i]) << rot;
        }
        // The checksum is masked to 16 bits and written as four uppercase hex digits, followed by
        // the ESC \ terminator.
        return String.format("%s%04X\u001b\\", command, Integer.valueOf(65535 & crc));
    }

    @Override
    protected void printCashMovement(boolean deposit, FiscalPrinter.Cashier cashier, String storeId, String company, String reason,
            FiscalPrinter.Payment[] payments) throws PrinterException {

        try {
            printHeaderLine(200, 1);
            printLineCentered(200, 0, deposit ? encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.WPLATA")) : encodeText(
                    MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.WYPLATA")), true, false, 0, true, 0);
            printLineCentered(200, 0,
                    padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasjer"), encodeText(getCashierName(cashier)), 38), false, false, 0, false, 0);
            printLineCentered(200, 0,
                    padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasa"), storeId, 38), false, false, 0, false, 0);
            if (company != null && company.length() > 0) {
                printLineCentered(200, 0,
                        padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Klient"), company, 38), false, false, 0, false, 0);
            }
            for (FiscalPrinter.Payment payment : payments) {
                printLineCentered(200, 0,
                        padLabelValue(
                                deposit ? encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wplata_srodkow")) : encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wyplata_srodkow")),
                                payment.getValue().format("0.00") + " " + payment.getCurrency(), 38), false, false, 0, false, 0);
            }
            // A reason up to 25 characters fits on the labelled line; a longer one goes under a
            // bare label, split into 38-column lines.
            if (reason != null && reason.length() > 0) {
                if (reason.length() <= 25) {
                    printLineCentered(200, 0, padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Komentarz"), reason, 38),
                            false, false, 0, false, 0);
                } else {
                    printLineCentered(200, 0, MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Komentarz"), false, false, 0,
                            false, 0);
                    for (String reasonLine : StringUtils.splitToWidth(reason, 38)) {
                        printLineCentered(200, 0, encodeText(reasonLine), false, false, 0, false, 0);
                    }
                }
            }
            endBlock(200);
        } catch (PrinterException e) {
            throw new PrinterException(
                    MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Blad_podczas_wydruku_raportu"), e);
        }
    }

    @Override
    protected String stripFormatTags(String line) {
        StringBuilder sb;
        String result = encodeText(line);
        if (result.contains("@XN@")) {
            this.boldEnabled = false;
            result = result.replace("@XN@", "");
        }
        if (result.contains("@XC@")) {
            result = result.replace("@XC@", "");
        }
        if (result.contains("@XD@")) {
            result = result.replace("@XD@", "");
        }
        // The bold check comes after the @XN@ check, so a line holding both tags leaves bold
        // enabled.
        if (result.contains("@XB@")) {
            this.boldEnabled = true;
            result = result.replace("@XB@", "");
        }
        if (result.contains("@XR@")) {
            result = result.replace("@XR@", "");
        }
        if (result.contains("@XL@")) {
            result = result.replace("@XL@", "");
        }
        if (result.contains("@XP@")) {
            result = result.replace("@XP@", "");
        }
        if (result.contains("@XW@")) {
            result = result.replace("@XW@", "");
        }
        if (result.contains("@XS@")) {
            result = result.replace("@XS@", "");
        }
        // Each @H escape takes five characters: "@H", two hex digits giving the character code,
        // and one trailing character. For example "@H41@" becomes 'A'. Fewer than two characters
        // after "@H" make substring throw, and non-hex digits make valueOf throw.
        while (result.contains("@H")) {
            sb = new StringBuilder(result);
            int startIndex = result.indexOf("@H");
            int charCode = Integer.valueOf(result.substring(startIndex + 2, startIndex + 4), 16).intValue();
            char replacement = (char) charCode;
            sb.delete(startIndex, startIndex + 5);
            sb.insert(startIndex, replacement);
            result = sb.toString();
        }
        return result;
    }

    @Override
    protected void replaceMarkers(StringBuilder line, String marker, String label, int quantity,
            TemplateContext context) {
        while (line.toString().contains(marker)) {
            String pattern = "";
            int offset = line.indexOf(marker);
            int index;
            // The search starts one past the marker's own '@', so the pattern runs from the marker
            // up to and including the next '@'.
            for (index = offset + 1; index < line.length(); index++) {
                if (line.charAt(index) == '@') {
                    pattern = line.substring(offset, index + 1);
                    break;
                }
            }
            // With no closing '@', only the marker itself is replaced and the rest of the line is
            // left in place.
            if (pattern.length() == 0) {
                pattern = marker;
            }
            String replacement = evaluateVariable(pattern, label, quantity, context);
            line.delete(offset, pattern.length() + offset);
            line.insert(offset, replacement);
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    public FiscalPrinter.PrintResult printFiscalReceipt(FiscalPrinter.Receipt receiptBase, Decimal declaredSum, FiscalPrinter.Discount globalDiscount,
            FiscalPrinter.SaleItem[] items, FiscalPrinter.AdditionalInfo[] additionalInfo) throws PrinterException {
        String line;
        BasePrinter2.FiscalSale receipt = (BasePrinter2.FiscalSale) receiptBase;
        Decimal itemReturnFiscalProfit = Amounts.fromInt(0);
        Amounts.fromInt(0);
        Amounts.fromInt(0);
        Amounts.fromInt(0);
        int discountType = 0;
        // A gift receipt prints nothing: the transaction is dropped and success is returned.
        if (receipt != null && receipt.giftReceipt) {
            this.currentTransaction = null;
            return PrintStatus.success();
        }
        checkTransaction(receiptBase);
        String items_lines_ids = "";
        String items_lines_names = "";
        String items_lines_amounts = "";

        line = MessageBundle.getInstance().getText(
                "TFiscalPrinterAldelinDelio403.###_TOTAL_przyslany_z_paragonu_");
        line = line + declaredSum;
        printLine("", line, 0);
        String computedLabel = MessageBundle.getInstance().getText(
                "TFiscalPrinterAldelinDelio403.###_TOTAL_obliczony_przez_sterownik_");
        printLine("", computedLabel + this.receiptListView, 0);

        if (!pendingTotals.isEmpty()) {
            String packagingLabel = MessageBundle.getInstance().getText(
                    "TFiscalPrinterAldelinDelio403.###_OPAK_ZWR._obliczone_przez_sterownik_");
            printLine("", packagingLabel + pendingTotals.getTotal(), 0);
        }

        if (!pendingLines.isEmpty()) {
            String packagingLabel = MessageBundle.getInstance().getText(
                    "TFiscalPrinterAldelinDelio403.###_OPAK_SPRZ._obliczone_przez_sterownik_");
            printLine("", packagingLabel + pendingLines.getTotal(), 0);
        }
        // Discount code sent to the printer: 0 none, 1/2 positive/non-positive rate, 3/4
        // positive/non-positive value. A NONE discount carrying a non-zero value is rejected.
        switch (globalDiscount.getType()) {
            case NONE:
                if (!globalDiscount.getValue().isZero()) {
                    throw new PrinterException(
                            MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.Niezdefiniowany_rodzaj_rabatu"),
                            errorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
                }
                discountType = 0;
                break;
            case RATE:
                discountType = globalDiscount.getValue().signum() > 0 ? 1 : 2;
                break;
            case VALUE:
                discountType = globalDiscount.getValue().signum() > 0 ? 3 : 4;
                break;
        }
        // Payment ids: 1 card, 2 credit, 3 voucher, 4 transfer/other/foreign, 5 extra. The ids,
        // names and amounts strings grow in step, so entry n of each describes the same payment.
        for (FiscalPrinter.SaleItem item : items) {
            if (item.isBaseCurrency()) {
                if (!item.getChange().isZero()) {
                    itemReturnFiscalProfit = item.getChange();
                }
                if (!item.getCardAmount().isZero()) {
                    for (FiscalPrinter.NamedAmount namedAmount : item.getCards()) {
                        items_lines_ids = items_lines_ids + "1;";
                        String paymentName = namedAmount.getName();
                        // The "karta " prefix (6 characters) is removed without regard to case
                        // before the name is cut to 16 characters; "bon " and "inna " below are
                        // handled the same way.
                        if (namedAmount.getName().toLowerCase().startsWith("karta ")) {
                            paymentName = paymentName.substring(6);
                        }
                        items_lines_names = items_lines_names + String.format("%s\r", StringUtils.truncate(encodeText(paymentName), 16));
                        items_lines_amounts = items_lines_amounts + namedAmount.getValue().format("0.00") + "/";
                    }
                }
                if (!item.getCreditAmount().isZero()) {
                    items_lines_ids = items_lines_ids + "2;";
                    items_lines_names = items_lines_names + StringUtils.truncate(encodeText(item.getCreditName()), 16) + "\r";
                    items_lines_amounts = items_lines_amounts + item.getCreditAmount().format("0.00") + "/";
                }
                if (!item.getVoucherAmount().isZero()) {
                    for (FiscalPrinter.NamedAmount namedAmount2 : item.getVouchers()) {
                        items_lines_ids = items_lines_ids + "3;";
                        String name = namedAmount2.getName();
                        if (namedAmount2.getName().toLowerCase().startsWith("bon ")) {
                            name = name.substring(4);
                        }
                        items_lines_names = items_lines_names + String.format("%s\r", StringUtils.truncate(encodeText(name), 16));
                        items_lines_amounts = items_lines_amounts + namedAmount2.getValue().format("0.00") + "/";
                    }
                }
                if (!item.getTransferAmount().isZero()) {
                    items_lines_ids = items_lines_ids + "4;";
                    items_lines_names = items_lines_names + MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.przelew");
                    items_lines_amounts = items_lines_amounts + item.getTransferAmount().format("0.00") + "/";
                }
                if (!item.getOtherAmount().isZero()) {
                    FiscalPrinter.NamedAmount[] customPayments = item.getOthers();
                    // A non-zero other amount with no named entries is still sent, as one line
                    // with an empty name.
                    if (customPayments == null || customPayments.length == 0) {
                        items_lines_ids = items_lines_ids + "4;";
                        items_lines_names = items_lines_names + "\r";
                        items_lines_amounts = items_lines_amounts + item.getOtherAmount().format("0.00") + "/";
                    } else {
                        for (FiscalPrinter.NamedAmount namedAmount3 : customPayments) {
                            items_lines_ids = items_lines_ids + "4;";
                            String name2 = namedAmount3.getName();
                            if (namedAmount3.getName().toLowerCase().startsWith("inna ")) {
                                name2 = name2.substring(5);
                            }
                            items_lines_names = items_lines_names + String.format("%s\r", StringUtils.truncate(encodeText(name2), 16));
                            items_lines_amounts = items_lines_amounts + namedAmount3.getValue().format("0.00") + "/";
                        }
                    }
                }
                if (!item.getExtraAmount().isZero()) {
                    items_lines_ids = items_lines_ids + "5;";
                    items_lines_names = items_lines_names + StringUtils.truncate(encodeText(item.getExtraName()), 16) + "\r";
                    items_lines_amounts = items_lines_amounts + item.getExtraAmount().format("0.00") + "/";
                }
                // only the first base-currency entry is used
                break;
            }
        }
        FiscalPrinter.SaleItem lastdccitem = null;
        for (FiscalPrinter.SaleItem item2 : items) {
            // Foreign-currency entries in EUR are not listed here. The last EUR entry is kept and
            // passed to printItemLine. Other currencies become type-4 lines named like
            // "10USDx3.9512".
            if (!item2.isBaseCurrency() && !item2.getForeignAmount().isZero()) {
                if (item2.getCurrency().equalsIgnoreCase("EUR")) {
                    lastdccitem = item2;
                } else {
                    items_lines_ids = items_lines_ids + "4;";
                    String name3 = String.format("%s%sx%s", item2.getForeignAmount().format("#.##"), item2.getCurrency(), item2.getExchangeRate().format("#.####"));
                    items_lines_names = items_lines_names + StringUtils.truncate(name3, 16) + "\r";
                    items_lines_amounts = items_lines_amounts + item2.getBaseAmount().format("0.00") + "/";
                }
            }
        }
        Decimal suma = Amounts.copyOf(receiptListView);
        // Commission is the computed sum plus sold packaging minus returned packaging. Its sign
        // goes in a separate flag field and its absolute value in the amount field; for example, a
        // sum of 100.00 with 5.00 returned gives 95.00 and flag 0.
        Decimal prowizja = suma.add2(pendingLines.getTotal()).subtract(pendingTotals.getTotal());
        String advanceText = findReceiptAdvanceText(additionalInfo);
        String receiptTitle;
        // Advance text takes precedence over the configured title or the receipt number.
        if (!advanceText.isEmpty()) {
            receiptTitle = "#" + advanceText;
        } else {
            receiptTitle = (this.qrPrintEnabled ? substitutePlaceholders(this.customTitle, receipt.receiptNumber, this.operatorList, this.lastOperatorPosition)
                    : (this.refresh ? ("#" + AbstractFiscalPrinter.formatDateNumber(receipt.receiptNumber, this.operatorList, this.receiptShopNumber, null))
                            : receipt.receiptNumber));
        }
        line = String.format("\u001bP%d;3;0;%d;%d;%d;%d;%d;0;0;1;%d$y%s\r%s\r%s\r%s%s%s%s%s/%s/%s/%s/%s/%s%s",
                Integer.valueOf(0),
                Integer.valueOf(prowizja.signum() == -1 ? 1 : 0),
                Integer.valueOf(discountType),
                Integer.valueOf(pendingLines.size() > 0 ? 1 : 0),
                Integer.valueOf(pendingTotals.size() > 0 ? 1 : 0),
                Integer.valueOf(1),
                Integer.valueOf(0),
                StringUtils.truncate(this.operatorList, 8),
                StringUtils.truncate(encodeText(getCashierName(this.receiptAdapter)), 17),
                receiptTitle,
                "",
                pendingLines.size() > 0 ? "\r\r" : "",
                pendingTotals.size() > 0 ? "\r\r" : "",
                "",
                suma.format("0.00"),
                prowizja.abs().format("0.00"),
                globalDiscount.getValue().abs().format("0.00"),
                itemReturnFiscalProfit.format("0.00"),
                "0.00",
                pendingLines.size() > 0 ? pendingLines.getTotal().format("0.00") + "/" : "",
                pendingTotals.size() > 0 ? pendingTotals.getTotal().format("0.00") + "/" : "");

        // The order of these calls sets the order of the output sent to the printer.
        printItemLine(lastdccitem, prowizja);
        printTransactionSlipLines(items_lines_ids, items_lines_names, items_lines_amounts, itemReturnFiscalProfit);
        printCustomFields(additionalInfo);
        printTransactionHeader(line, receiptBase, itemReturnFiscalProfit, suma);
        printAdditionalFields(additionalInfo);
        FiscalPrinter.Flight checkFlight = this.checkCheck;
        if (checkFlight != null) {
            printFlight(checkFlight);
        }
        finishReceipt();
        line = MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.###_Zakonczono_poprawnie");
        printLine("", line, 0);
        // The transaction is cleared only after finishReceipt returned; an exception above leaves
        // it set.
        this.currentTransaction = null;
        return PrintStatus.success();

    }

    @Override
    public void printCardSlip(PaymentTerminal.TransactionData data, boolean copy) throws PaymentProcessException {
        cancelTransaction(data, copy);
    }

    @Override
    public void printCardPaymentConfirmation(PaymentTerminal.TransactionData data, boolean copy)
            throws PaymentProcessException {
        // A non-zero tip together with a non-zero amount takes the PIN-verified path instead.
        if (data.getTip() != null && !data.getTip().isZero() && data.getAmount() != null
                && !data.getAmount().isZero()) {
            printPinVerified(data, copy);
        } else {
            try {
                printHeader(200, 0, 12);
                try {
                    printTransactionSlip(200, data, false);
                    printFooter(200);
                    printLineCentered(200, 0, encodeText(MessageBundle.getInstance().getText(
                            "TFiscalPrinterAldelinK17.Transakcja_potwierdzona")), false, false, 0, true, 0);
                    printLineCentered(200, 0, encodeText(MessageBundle.getInstance().getText(
                            "TFiscalPrinterAldelinK17.Kod_PIN_zgodny")), false, false, 0, true, 0);
                    printCardDetails(200, data, copy);
                } finally {
                    endBlock(200);
                }
            } catch (PrinterException e) {
                throw new PaymentProcessException(e.getMessage(), e);
            }
        }
    }
}
