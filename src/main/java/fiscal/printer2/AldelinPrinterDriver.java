/*
 * Drives a fiscal printer by building escape-sequence frames, passing each through appendChecksum
 * and sending it with sendCommand. finishReceipt is the main path. After checkTransaction it
 * collects the payment forms of the first default-currency sale item and of any foreign-currency
 * items. It then sends one close frame with totals, discount and operator data and, when the line
 * total is non-zero, prints trailer lines through printPaymentLines; a zero receipt total sends a
 * short zero-amount frame instead. printSale and printPaymentWithMethods share
 * printPaymentDocument, which prints non-fiscal form 18 through startBlock, printRow and endBlock,
 * while receiptLineTotal, pendingLines, addressLines and the print flags are inherited state.
 */
package fiscal.printer2;

import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;
import comm.CommPort;
import app.report.PrefStore;
import java.util.logging.Level;
import fiscal.text.StringUtils;

/**
 * Aldelin driver that builds escape-sequence commands, sent through wrapCommand and sendRaw or
 * sendCommand.
 */
class AldelinPrinterDriver extends BasePrinterDriver {

    public AldelinPrinterDriver(PrefStore cfg_driver, PrefStore cfg_general, AppLogger logger_, CommPort comm_port_) {
        super(cfg_driver, cfg_general, logger_, comm_port_);
    }

    /** Sends one ready frame (with its checksum) and waits until the printer is ready. */
    private void sendRaw(String frame) throws PrinterException {
        // Adds nothing to sendCommand, so every caller must already have run the frame through
        // appendChecksum, as all callers in this class do.
        sendCommand(frame);
    }

    /** One address line of the receipt's buyer block, in the printer's code page, ended with CR. */
    private String encodeLine(String line) {
        // Only the address block of printPaymentLines uses this; the trailing CR keeps
        // concatenated lines apart inside one frame.
        return encodeText(line) + "\r";
    }

    /**
     * Payment forms of the receipt close (ids, names, amounts, cash): the frame that carries them
     * is not in the code, so they are written to the driver log.
     */
    private void addPaymentLines(String ids, String names, String amounts, Decimal cash) {
        // Nothing reaches the printer here: the CR separators in names show as '|' in the log, and
        // cash is the amountCashback value, which has no payment form entry of its own.
        logFine("", "### Formy platnosci: " + ids + " " + names.replace('\r', '|') + " " + amounts + " gotowka " + cash.format("0.00"), 0);
    }

    /** Sends the receipt close ("$y"). */
    private void sendSaleCommand(String command) throws PrinterException {
        // Unlike sendRaw, this appends the checksum itself, so finishReceipt passes the bare
        // command.
        sendCommand(appendChecksum(command));
    }

    /** The lines under the fiscal logo follow the close once the printer is ready. */
    private void beginSaleTransaction() throws PrinterException {
        waitUntilReady();
    }

    /** The receipt is finished when the printer is ready again. */
    private void endSaleTransaction() throws PrinterException {
        waitUntilReady();
    }

    /** Begins the non-fiscal form (header number, line). */
    private void startBlock(int form, int line) throws PrinterException {
        // Hands the form and line numbers to setTextStyle; printPaymentDocument calls it before
        // any printRow of the same form and closes with endBlock.
        setTextStyle(form, line);
    }

    /** One line of the form: its parameters, each closed with CR (as Emar Printo 57T's form lines). */
    private void printRow(int form, int line, String[] params) throws PrinterException {
        // Each parameter is followed by CR and null becomes empty, e.g. {"01", null} gives
        // "01\r\r" for sendRawLine.
        StringBuilder text = new StringBuilder();
        for (String param : params)
            text.append(param == null ? "" : param).append('\r');
        sendRawLine(form, line, text.toString());
    }

    /** Ends the non-fiscal form. */
    private void endBlock(int form) throws PrinterException {
        endDocument(form);
    }
    
    /**
     * Passes false, so printPaymentDocument labels each payment row with the WYPLATA bundle text.
     */
    @Override
    public void printSale(FiscalPrinter.Cashier operator, String cashRegisterOrId, String receiptNumberStr, String comment, FiscalPrinter.Payment[] payments) throws PrinterException {
        printPaymentDocument(false, operator, cashRegisterOrId, receiptNumberStr, comment, payments);
    }

    /**
     * Passes true, so payment rows use the WPLATA bundle text instead.
     */
    @Override
    public void printPaymentWithMethods(FiscalPrinter.Cashier operator, String cashRegisterOrId, String receiptNumberStr, String comment, FiscalPrinter.Payment[] payments) throws PrinterException {
        printPaymentDocument(true, operator, cashRegisterOrId, receiptNumberStr, comment, payments);
    }
    
    /**
     * Sends the receipt trailer in a fixed order: an opening frame, typed extra lines, the
     * discount summary, the buyer address block and a closing frame. Each send has its own try, so
     * a failure is only logged as a warning and the following frames are still attempted. The
     * method never throws PrinterException.
     */
    @Override
    protected void printPaymentLines(FiscalPrinter.AdditionalInfo[] driverLines) {
        
        try {
            sendRaw(appendChecksum("\033P12$z"));
        } catch (PrinterException ex) {
            logger.logWithCause(Level.WARNING, "Błąd podczas drukowania linii platnosci", ex);
        }        
        
        for (FiscalPrinter.AdditionalInfo extraLine : driverLines)
        {
            String extraLineText = extraLine.getValue() ;
            // -1 means no generic line: only CUSTOMER_CARD, LS_POINTS and LS_POINTS_TOTAL set a
            // value, so every other type, BDO_NUMBER included, skips the send below.
            int extraLineFontSize = -1;
            switch (extraLine.getType()) {
                case CUSTOMER_CARD: {
                    extraLineFontSize = 20;
                    break;
                }
                case BDO_NUMBER: { // BDO
                    // When printBdo is set, BDO_NUMBER sends two frames of its own, a header and
                    // then the number; otherwise the line is dropped.
                    if (printBdo) {
                        try {
                            String bdoHeader = String.format("\033P20;%d$z%s\r", 33, "Numer rej. BDO"); // Header
                            sendRaw(appendChecksum(bdoHeader));
                            // Everything except digits and dots is removed, e.g. "BDO 000-123.45"
                            // becomes "000123.45".
                            String numberStr = extraLine.getValue().replaceAll("[^\\d.]", ""); // Keep only digits and dots
                            String bdoNumberText = String.format("\033P20;%d$z%s\r", 31, numberStr);
                            sendRaw(appendChecksum(bdoNumberText));
                        } catch (PrinterException ex) {
                            logger.logWithCause(Level.WARNING, "Błąd podczas drukowania dodatkowej linii info pod paragonem", ex);
                        }
                    }
                    break;
                }
                case LS_POINTS: {
                    extraLineFontSize = 1;
                    break;
                }
                case LS_POINTS_TOTAL: {
                    extraLineFontSize = 2;
                    break;
                }
            }
            
            if (extraLineFontSize >= 0) {
                try {
                    // The value is cut to 25 characters and, unlike the discount label, is not
                    // passed through encodeText.
                    String extraLineCommand = String.format("\033P20;%d$z%s\r", extraLineFontSize, StringUtils.truncate(extraLineText, 25));
                    sendRaw(appendChecksum(extraLineCommand));
                } catch (PrinterException ex) {
                    logger.logWithCause(Level.WARNING, "Błąd podczas drukowania dodatkowej linii info pod paragonem", ex);
                }
            }    
        }
        
        // Total discount summary.
        if (printLineDiscount == false && receiptDiscountTotal.isZero() == false) {
            try {
                sendRaw(appendChecksum(String.format("\033P20;%d$z%s\r", 33, encodeText("Łączny rabat:"))));
                sendRaw(appendChecksum(String.format("\033P20;%d$z%s\r", 34, receiptDiscountTotal.format("0.00"))));
            } catch (PrinterException ex) {
                logger.logWithCause(Level.WARNING, "Bład podczas drukowania dodatkowej linii info pod paragonem", ex);
            }                    
        }
        
        try {
            int addrCount = 0;
            String addrLines = "";
            if (addressLines[0].length() != 0){
                addrLines += encodeLine(addressLines[0]);
                addrCount++;
            }
            if (addressLines[1].length() != 0){
                addrLines += encodeLine(addressLines[1]);
                addrCount++;
            }
            if (addressLines[2].length() != 0){
                addrLines += encodeLine(addressLines[2]);
                addrCount++;
            }
            if (addrCount > 0){
                String header = String.format("\033P24;%d$z%s", addrCount, addrLines);
                sendRaw(appendChecksum(header));
            }
        } catch (PrinterException ex) {
            logger.logWithCause(Level.WARNING, "Błąd podczas drukowania dodatkowej linii info pod paragonem", ex);
        }                

        // The closing frame goes out last, even when earlier frames failed.
        String endCommentStr = String.format("\033P28;0$z");
        try {
            sendRaw(appendChecksum(endCommentStr));
        } catch (PrinterException ex) {
            logger.logWithCause(Level.WARNING, "Błąd podczas drukowania dodatkowej linii info pod paragonem", ex);
        }
    }
    
    /**
     * Always returns a fresh report from PrinterFactory, and clears currentTransaction only when
     * the receipt was cancelled or the printer accepted it.
     */
    @Override
    public FiscalPrinter.PrintResult finishReceipt(FiscalPrinter.Receipt receipt, Decimal receiptTotal, FiscalPrinter.Discount sale_discount, FiscalPrinter.SaleItem[] items, FiscalPrinter.AdditionalInfo[] driverLines) throws PrinterException {
        Integer result = 0;

        // A cancelled receipt sends nothing; the cast requires the receipt to be a
        // FiscalPrinterBase.FiscalSale.
        if (receipt != null && ((FiscalPrinterBase.FiscalSale) receipt).cancelled)  {
            currentTransaction = null;
            return PrinterFactory.createReport();
        }
            
        checkTransaction(receipt);

        Decimal amountTotal = Amounts.valueOf(0);
        Decimal amountCash = Amounts.valueOf(0);
        Decimal amountCashback = Amounts.valueOf(0);
                    
        String paymentFormNames = "";
        String paymentFormAmounts = "";
        String paymentFormIds = "";

        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.###_TOTAL_przyslany_z_paragonu_") + receiptTotal, 0);
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.###_TOTAL_obliczony_przez_sterownik_") + receiptLineTotal, 0);
        if (!pendingTotals.isEmpty()) {
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.###_OPAK_ZWR._obliczone_przez_sterownik_") + pendingTotals.total(), 0);
        }
        if (!pendingLines.isEmpty()){
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.###_OPAK_SPRZ._obliczone_przez_sterownik_") + pendingLines.total(), 0);
        }

        // A zero receipt total takes the else branch, which sends no payment forms and no trailer.
        if (!receiptTotal.isZero()) {
                        
            int discountType = 0;

            // The sign of the discount picks the code: RATE gives 1 when positive and 2 otherwise
            // (zero included), and VALUE gives 3 or 4 the same way. NONE with a non-zero value
            // throws, and any other type leaves 0.
            switch (sale_discount.getType()) {
                case NONE: {
                    if (!sale_discount.getValue().isZero()) {
                        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.Niezdefiniowany_rodzaj_rabatu"), createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
                    } else {
                        discountType = 0;
                    }

                    break;
                }

                case RATE: {
                    if (sale_discount.getValue().signum() > 0) {
                        discountType = 1;
                    } else {
                        discountType = 2;
                    }
                    break;
                }

                case VALUE: {
                    if (sale_discount.getValue().signum() > 0) {
                        discountType = 3;
                    } else {
                        discountType = 4;
                    }
                    break;
                }
            }


            // Non-default-currency items are skipped, and the break at the end stops the loop
            // after the first default-currency item, so only that item's payments are read.
            for (FiscalPrinter.SaleItem item : items){
                if (!item.isDefaultCurrency()) {
                    continue;
                }

                // Cash gets no payment form entry; it counts toward amountTotal and is kept in
                // amountCashback, which only reaches the log.
                if (!item.getCash().isZero()){
                    amountCashback = item.getCash();
                    amountTotal = amountTotal.add2(item.getCash());
                }

                if (!item.getCard().isZero()){
                    FiscalPrinter.NamedAmount[] bonItems = item.getCards();
                    for (FiscalPrinter.NamedAmount namedItem : bonItems) {
                        // Ids end with ';', names with CR and amounts with '/', so the three
                        // strings stay in step. For example, a card "Karta Visa" of 12.5 adds
                        // "1;", the encoded "visa" plus CR, and "12.50/".
                        paymentFormIds += "" + 1 + ";";
                        String productName = namedItem.getName().toLowerCase();
                        if (productName.startsWith("karta ")) {
                            productName = productName.replaceFirst("karta ", "");
                        }
                        paymentFormNames += String.format("%s\r", StringUtils.truncate(encodeText(productName), 16));
                        paymentFormAmounts += String.format("%s/", namedItem.getValue().format("0.00"));
                        amountTotal = amountTotal.add2(namedItem.getValue());
                    }
                }

                if (!item.getCheck().isZero()) {
                    paymentFormIds += "" + 2 + ";";
                    // The check number, encoded and cut to 16, serves as the form name.
                    paymentFormNames += StringUtils.truncate(encodeText(item.getCheckNumber()), 16) + "\r";
                    paymentFormAmounts += String.format("%s/", item.getCheck().format("0.00"));
                    amountTotal = amountTotal.add2(item.getCheck());
                }

                if (!item.getCoupon().isZero()) {
                    for (FiscalPrinter.NamedAmount bonItem : item.getCoupons()) {
                        paymentFormIds += "" + 3 + ";";
                        String bonName = bonItem.getName().toLowerCase();
                        if (bonName.startsWith("bon ")) {
                            bonName = bonName.replaceFirst("bon ", "");
                        }
                        paymentFormNames += String.format("%s\r", StringUtils.truncate(encodeText(bonName), 16));
                        paymentFormAmounts += String.format("%s/", bonItem.getValue().format("0.00"));
                        amountTotal = amountTotal.add2(bonItem.getValue());
                    }
                }

                if (!item.getMoneyTransfer().isZero()) {
                    paymentFormIds += "" + 4 + ";";
                    // Unlike the other forms, no "\r" terminator is appended here: the bundle
                    // text carries its own.
                    paymentFormNames += MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.przelew");
                    paymentFormAmounts += String.format("%s/", item.getMoneyTransfer().format("0.00"));
                    amountTotal = amountTotal.add2(item.getMoneyTransfer());
                }

                if (!item.getResidual().isZero()) {
                    // The residual shares id 4 with the transfer form and adds an empty name, just
                    // CR.
                    paymentFormIds += "" + 4 + ";";
                    paymentFormNames += "\r";
                    paymentFormAmounts += String.format("%s/", item.getResidual().format("0.00"));
                    amountTotal = amountTotal.add2(item.getResidual());
                }
                
                if (!item.getCredit().isZero()) {
                    paymentFormIds += "" + 5 + ";";
                    paymentFormNames += String.format("%s\r", StringUtils.truncate(encodeText(item.getCreditCardCode()), 16));
                    paymentFormAmounts += String.format("%s/", item.getCredit().format("0.00"));
                    amountTotal = amountTotal.add2(item.getCredit());
                }
                
                break;
            }            

            
            // Each foreign-currency item with a non-zero currency total adds id 4 and a name made
            // of total, currency code, "x" and rate, cut to 16. The amount is getTotal, not the
            // currency amount.
            for (FiscalPrinter.SaleItem item : items) {
                if (item.isDefaultCurrency()) {
                    continue;
                }

                if (item.getTotalInCurrency().isZero()) {
                    continue;
                }
                
                    
                paymentFormIds += "" + 4 + ";";
                paymentFormNames += String.format("%s\r", StringUtils.truncate(String.format("%s%sx%s", item.getTotalInCurrency().format("#.##"), item.getCurrencyCode(), item.getCurrencyRate().format("#.####")), 16));
                paymentFormAmounts += String.format("%s/", item.getTotal().format("0.00"));
                amountTotal = amountTotal.add2(item.getTotal());
            }
            
            // The driver's own line total, not receiptTotal, goes into the frame and decides
            // whether the trailer is printed.
            Decimal salesTotal = Amounts.copyOf(receiptLineTotal);
        
            // With printBarcodeSystemNo the comment is "#" followed by the number formatted with
            // the ECR and shop numbers; otherwise it is the raw receipt number.
            String saleComment = printBarcodeSystemNo ? "#" + AbstractFiscalPrinter.formatDateNumber(((FiscalPrinterBase.FiscalSale) receipt).number, receiptEcrNumber, receiptShopNumber, null) : ((FiscalPrinterBase.FiscalSale) receipt).number;
            String operatorId = StringUtils.truncate(receiptEcrNumber, 8);

            String operatorName = StringUtils.truncate(encodeText(getCashierName(receiptCashier)), 24);
            
            // The NIP frame goes out before the close frame; if it fails, the failure is only
            // logged and the sale continues.
            String nipStr = formatNipLine(driverLines, 20, false);
            if (nipStr != null) {
                try {
                    sendRaw(appendChecksum(String.format("\033P100;1$z%s\r", nipStr)));
                } catch (PrinterException ex) {
                    logger.logWithCause(Level.WARNING, "Błąd podczas drukowania NIP klienta", ex);
                }
            }
            
            // The header carries result (0 here) twice, then discountType and a constant 1, then
            // operatorId, cashier name and comment. The slash-separated amounts follow:
            // salesTotal, 0.00, the discount magnitude (its sign is carried by discountType),
            // amountTotal, 0.00, and the pendingLines and pendingTotals totals. For example, total
            // 10, discount -1.5 and 8.5 paid give "10.00/0.00/1.50/8.50/0.00/0.00/0.00/".
            String command = String.format(
                    //  Start sale
                    "\033P0;3;0;%d;%d;1;1;%d;0;0;1;%d$y%s\r" +

                    // Cashier name, sale comment:
                    "%s\r%s\r" +
                    
                    "%s%s%s%s\r" +

                    //  Sale amounts
                    "%s/%s/%s/%s/%s/%s%s",
                    result, discountType, 1, result,
                    operatorId,
                    operatorName, // cashier name
                    saleComment,
                    
                    "",
                    pendingLines.size() > 0 ? "\r\r" : "\r\r",
                    pendingTotals.size() > 0 ? "\r\r" : "\r\r",
                    "",
                    salesTotal.format("0.00"),
                    "0.00",
                    sale_discount.getValue().abs().format("0.00"), // discount
                    amountTotal.format("0.00"),
                    "0.00",
                    pendingLines.size() > 0 ? pendingLines.total().format("0.00") + "/" : "0.00/",
                    pendingTotals.size() > 0 ? pendingTotals.total().format("0.00") + "/" : "0.00/");
                
        
            try {
                
                // Payment forms are logged before the close frame is sent and do not appear in it.
                addPaymentLines(paymentFormIds, paymentFormNames, paymentFormAmounts, amountCashback);
                
                sendSaleCommand(command);
                
                // The trailer is printed only for a non-zero line total, while endSaleTransaction
                // always waits for the printer.
                if (salesTotal.isZero() == false) {
                    beginSaleTransaction();
                    printPaymentLines(driverLines);
                }

                endSaleTransaction();
            } catch (PrinterException ex) {
                // Operation on sale failed, end the current sale before rethrowing.
                String endStr = appendChecksum("\033P0$e");
                // The abort frame is sent before rethrowing. If that send throws too, its
                // exception propagates instead of ex, and currentTransaction stays set in both
                // cases.
                sendRaw(endStr);
                throw ex;
            }
            
            logFine("", "### Zakonczono poprawnie", 0);
            currentTransaction = null;
        } else {        
            int paragraphNumber = 0;
            try {    
                // A non-numeric receiptEcrNumber keeps 0. Values above 99 are clamped so that %03d
                // stays three digits.
                paragraphNumber = StringUtils.toInt(receiptEcrNumber, 0);
                if (paragraphNumber > 99) {
                    paragraphNumber = 99;
                }
            } catch (Exception ex) {
                // Keep 0
            }

            // For receiptEcrNumber "7" the frame is "\033P1;0;0;0$e007\r" followed by two zero
            // amounts, each ended by '/'.
            String freeReceiptStr = String.format("\033P1;0;0;0$e%03d\r%s/%s/", paragraphNumber, 
                                                Amounts.ZERO.format("0.00"), Amounts.ZERO.format("0.00"));
            sendCommand(appendChecksum(freeReceiptStr));
            logFine("", "### Zakonczono poprawnie", 0);
            currentTransaction = null;
        }
        
        return PrinterFactory.createReport();
    }
    
    /**
     * Prints a non-fiscal form 18: a register row, a cashier row, one numbered row per payment and
     * optional comment lines, each row made of a number field and a text field.
     */
    protected void printPaymentDocument(boolean isDeposit, FiscalPrinter.Cashier operator, String cashRegisterOrId, String receiptNumberStr, String comment, FiscalPrinter.Payment[] payments) throws PrinterException {

        startBlock(18, 0);
        
        int noPaymentForms = 1;
        // The text is cut to 26 characters before encodeText, so the limit counts source
        // characters.
        printRow(18, 0, new String[]{"", encodeText(StringUtils.truncate("Kasa: " + cashRegisterOrId, 26))});
        printRow(18, 0, new String[]{"", encodeText(StringUtils.truncate("Kasjer: " + operator.getName(), 26))});
        for (FiscalPrinter.Payment payment : payments) {
            // Rows are numbered 01, 02 and so on in payment order, and each payment code is cut to
            // 3 characters.
            printRow(18, 0, new String[]{String.format("%02d", noPaymentForms++), encodeText(MessageBundle.getInstance().getText(isDeposit ? "TFiscalPrinterThermal102.WPLATA":"TFiscalPrinterThermal102.WYPLATA") + " " + payment.getValue().format("0.00") + " " + StringUtils.truncate(payment.getCode(), 3))});
        }

        // The "Komentarz:" header appears only when splitLines yields at least one 26-character
        // line.
        String[] commentLines = StringUtils.splitLines(comment, 26);
        if (commentLines.length > 0) {
            int i;
            printRow(18, 0, new String[]{"", "Komentarz:"});
            for (i = 0; i < commentLines.length; i++) {
                printRow(18, 0, new String[]{"", encodeText(commentLines[i])});
            }
        }
        
        endBlock(18);
    }
}
