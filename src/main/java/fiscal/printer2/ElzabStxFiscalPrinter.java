/*
 * Drives a fiscal receipt printer over a serial or configured port, and also serves as the
 * device's two-line customer display through Display2. Every exchange with the device goes through
 * sendRawCommand, which connects lazily through ensureConnected (open port, cancel an untracked
 * open document, run open() once), writes one command and reads the framed reply; sendCommand and
 * sendCommandWithTimeout wrap it. A fiscal receipt runs beginTransaction or beginReceipt, then
 * printItem, stornoRecItem and the package methods, then finishReceipt or endReceipt, with its
 * running state in a ReceiptState held in currentTransaction. Non-fiscal slips, reports and
 * kitchen orders are built as a ReceiptFormatter Document and sent line by line by printDocument.
 * open() must have loaded the VAT table before getVatLetter and getFiscalReport can resolve rates.
 */
package fiscal.printer2;

import app.display.Display2;
import app.info.Quad;
import app.info.CardIssueException;
import app.report.PrefStore;
import app.rules.OrderType;
import app.tlv.DailyReport;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import comm.CommException;
import comm.CommPort;
import coupon.Coupon;
import coupon.CouponException;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import fiscal3.OperationNames;
import io.printer.connection.AppLogger;
import item.TransportOrder;
import item.Item;
import item.ItemProcessingException;
import item.KitchenOrderException;
import item.OrderException;
import fiscal.printer2.ReceiptFormatter.Command;
import fiscal.printer2.ReceiptFormatter.Command.Arg;
import fiscal.printer2.ReceiptFormatter.Document;
import fiscal.printer2.ReceiptFormatter.Line;
import fiscal.printer2.ReceiptFormatter.Mode;
import fiscal.printer2.ReceiptFormatter.Model;
import fiscal.printer2.ReceiptFormatter.Response;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import lombok.SneakyThrows;
import tax.TaxSummary;

/**
 * The display side of the class is moveTo, writeText, clear and dispose. writeText's plain-text
 * path, clear and dispose send commands only when isDisplayEnabled accepts the detected model and
 * mode. writeText's '#SUM#' path sends without that check.
 */
class ElzabStxFiscalPrinter extends AbstractFiscalPrinter implements Display2 {

    /**
     * Set from the fiscal settings in beginReceipt. buildTransactionLines prints it as the account
     * line only on the endReceipt path, where appendDiscount is true.
     */
    protected String bankAccount;
    /**
     * Holds a payment-form text longer than lineWidth, left by beginReceipt for the receipt
     * footer. A form that fits is sent in the party data instead, and this field is then cleared.
     */
    protected String paymentForm;
    /**
     * The sum of all SaleItem totals to two decimals. endReceipt computes it just before
     * buildTransactionLines prints it. finishReceipt never refreshes it.
     */
    protected String paidAmount;
    /**
     * Invoice details kept from the last beginReceipt. buildTransactionLines reads the sale type
     * and extra amount from it, and queryStatus reuses the extra amount, so the value stays until
     * the next beginReceipt replaces it.
     */
    protected FiscalPrinter.InvoiceInfo currentInvoiceInfo;

    /**
     * Base wait for the closing command in printDocument, multiplied there per model: 30000 ms for
     * ZETA, 15000 for T10, 10000 for CUBE and 5000 for any other model.
     */
    protected final int shortTimeoutMs = 5000;
    protected final int longTimeoutMs = 15000;
    /**
     * Printer-side text encoding. encodeText converts outgoing UTF-8 text into it, and
     * readStatusText converts replies from it back to UTF-8.
     */
    protected final StringUtils.Encoding charset = StringUtils.Encoding.LATINII;
    /**
     * Characters per printed line; getDefaultWidth returns it and most wrapping here uses it. It
     * starts at 42, and open() sets it to 48 for SIGMA or 42 for other models, then pushes the
     * value into printerProtocol so both agree.
     */
    protected int lineWidth = 42;

    /**
     * Set by open() from the device info text; until then it is OTHER. That value gives the
     * shortest closing timeout in printDocument and matches none of the model checks elsewhere.
     */
    protected Model printerModel = Model.OTHER;
    /**
     * Set by open() to ONLINE or BASIC. It switches the extra ids in beginReceipt, the
     * payment-entry format in buildItemLines, the 64-column name width in addSaleLine, graphics in
     * printNonFiscalItems and the discount handling in printRecord.
     */
    protected Mode connectionMode = Mode.BASIC;

    /**
     * Makes open() run once per instance. open() sets it before its first command, so the
     * ensureConnected call inside that command does not start open() again.
     */
    private boolean initialized = false;

    /**
     * Builds the formatted Line objects for every non-fiscal document. open() updates its width,
     * model and mode. isDisplayEnabled and isOnline read model and mode back from it rather than
     * from the fields above.
     */
    private ReceiptFormatter printerProtocol = new ReceiptFormatter(charset, lineWidth);

    /** Re-reads the printer's VAT table when a reload is asked (the payment-form names are the driver's own). */
    private void loadSettings(boolean reload) throws PrinterException {
        // Only a reload re-reads the VAT table. open() passes false, so the call has no effect
        // there.
        if (reload)
            loadVatRates();
    }

    /** Names of the printer's payment forms 1-6, programmed when the printer is opened. */
    private final String[] paymentNames = {"Karta", "Czek", "Bon", "Karta kredytowa", "Przelew", "Inna"};
    /**
     * The rate table in printer slot order, filled by loadVatRates; getVatLetter turns index i
     * into letter 'A'+i. The sentinels 100 and 101 stand for the two special markers of the table.
     * An empty array means the table has not been read yet, which getFiscalReport and getVatLetter
     * both check.
     */
    protected Decimal[] vatRates = new Decimal[0];
    private String[] displayLines = {"", ""};
    /**
     * Target display line set by moveTo and read by writeText. The column given to moveTo is not
     * stored.
     */
    private int displayLine = 0;


    /**
     * Only hands settings, logger and port to the superclass. Nothing is opened here; the port is
     * opened by ensureConnected on the first command.
     */
    protected ElzabStxFiscalPrinter(PrefStore p, PrefStore p1, AppLogger logger, CommPort port) {
        super(p, p1, logger, port);
    }

    // Each field of the party block is prefixed with a consecutive marker letter starting at 'A'
    private String buildPartyHeader(String name, String address, String city,
                                    String nip) {

        // Builds one party block, each field under the next marker letter. The name is wrapped by
        // characters into at most four lines (indices 0-3) and the address by words into at most
        // three (indices 0-2); the city line and the NIP follow. That is nine markers at most, 'A'
        // to 'I'. Example: a one-line name and two address lines give A name, B and C address, D
        // city, E NIP.
        int len = getDefaultWidth();

        String data = new String();

        //nazwa
        String[] tmpName = StringUtils.wrapChars(encodeText(name), len);
        int e = 0;
        int c = 65;
        for (int i = 0; i < tmpName.length && i <= 3; i++) {
            data += (char) c + tmpName[i] + "";
            c++;
            c = (char) c;
        }

        //adres
        String[] tmpAddr = StringUtils.wrapWords(encodeText(address), len);

        for (; e < tmpAddr.length && e <= 2; e++) {
            data += (char) c + tmpAddr[e] + "";
            c++;
            c = (char) c;
        }

        //miasto
        data += (char) c + StringUtils.truncate(encodeText(city), len) + "";
        c++;
        // The city line is truncated rather than wrapped, so text past the width is lost. The NIP
        // takes the next marker and is not truncated.
        data += (char) c + "" + encodeText(nip);
        return data;

    }

    /**
     * Compact layout that buildPartyBlock uses when the field-by-field form needs too many
     * markers. Each party becomes one comma-joined text wrapped by words. The party with more
     * lines gets the larger cap: the limits are inclusive indices, so 4 means five lines and 3
     * means four. Example: seller 2 lines and buyer 6 lines cap the seller at four lines and the
     * buyer at five.
     */
    private String buildPartyPairHeader(FiscalPrinter.Address seller, FiscalPrinter.Address buyer) {
        int wrapWidth = getDefaultWidth();
        String data = new String();

        String sellerText = seller.getName() + ", " + seller.getStreetBuildingApartment() + ", " + seller.getZipCode() + " " + seller.getCity() + "" + seller.getNip();
        String buyerText = buyer.getName() + ", " + buyer.getStreetBuildingApartment() + ", " + buyer.getZipCode() + " " + buyer.getCity() + "" + buyer.getNip();

        String[] sellerLines = StringUtils.wrapWords(encodeText(sellerText), wrapWidth);
        String[] buyerLines = StringUtils.wrapWords(encodeText(buyerText), wrapWidth);

        int maxSellerLines = sellerLines.length;
        int maxBuyerLines = buyerLines.length;
        int limitSeller = 4;
        int limitBuyer = 3;
        if (maxSellerLines < maxBuyerLines) {
            limitSeller = 3;
            limitBuyer = 4;
        }

        int marker = 65;

        for (int i = 0; i < sellerLines.length && i <= limitSeller; i++) {
            data += (char) marker + sellerLines[i] + "";
            marker++;
            marker = (char) marker;
        }

        // A single marker with no wrapped line of its own sits between seller and buyer. The
        // buyer's lines therefore start two letters after the seller's last line.
        data += (char) marker + "";
        marker++;
        marker = (char) marker;

        for (int i = 0; i < buyerLines.length && i <= limitBuyer; i++) {
            data += (char) marker + buyerLines[i] + "";
            marker++;
            marker = (char) marker;
        }

        return data;
    }

    /**
     * Asks the printer for the text of a status code and converts it from the printer charset to
     * UTF-8. sendRawCommand calls this while it is already dealing with an error status, so every
     * exception is swallowed here. On failure the initial message value is returned.
     */
    private String readStatusText(int id) {
        String message = "";
        try {
            Response response = sendCommand("", new Arg("", Integer.toString(id)));
            message = StringUtils.convertEncoding(
                    response.getText(""),
                    charset,
                    StringUtils.Encoding.UTF8
            );
        } catch (Exception ignored) {
        }
        return message;
    }

    /**
     * Reads one status group and tests one bit. The reply must split into exactly two parts; the
     * second part, without its first character, is parsed as hexadecimal. Example: a second part
     * of 'x204' parses to 0x204, so bits 2 and 9 are set. A reply of any other shape returns
     * false, and a non-hex value lets NumberFormatException escape.
     */
    private boolean isStatusFlagSet(int statusCode, int flagIndex) throws PrinterException {
        String[] parts = StringUtils.split(sendCommand("", new Arg("", Integer.toString(statusCode))).getText(""), "");
        if (parts.length == 2) {
            long mask = Long.parseLong(parts[1].substring(1), 16);
            return (mask >> flagIndex & 1L) == 1L;
        }
        return false;
    }

    /**
     * Prints one Document as a single job. It waits on the status bit, sends the opening command
     * with a 10 s timeout, sends each line as its own command, sends the closing command with a
     * timeout that depends on the model, and waits again.
     */
    private void printDocument(Document doc) throws PrinterException {
        try {
            waitForPrinterReady();
            sendCommandWithTimeout("", 10000, new Arg(""));
            for (Line line : doc.getLines())
                sendCommand("", new Arg("", line.toString()));
            // The closing command waits 5000 ms as a base, times 6 for ZETA (30 s), times 3 for
            // T10 (15 s) and times 2 for CUBE (10 s).
            int k = shortTimeoutMs;
            if (printerModel == Model.ZETA)
                k *= 6;
            if (printerModel == Model.T10)
                k *= 3;
            if (printerModel == Model.CUBE)
                k *= 2;
            sendCommandWithTimeout("", k, new Arg(""));
            waitForPrinterReady();
        } catch (PrinterException ex) {
            // After a printer error, one recovery command and another ready wait are tried so the
            // job is not left half sent. Failures in that step are ignored, and the first
            // exception is the one rethrown.
            try {
                sendCommand("", new Arg(""));
                waitForPrinterReady();
            } catch (Exception exe) {
                // printing is already failing, the original error is reported
            }
            throw ex;
        } catch (Exception ex) {
            // Any other exception, such as a runtime failure while turning a line into text,
            // becomes a PrinterException that carries only its message.
            throw new PrinterException(ex.getLocalizedMessage());
        }

    }

    /**
     * Same as sendCommand, but the port timeout is changed for this one exchange, for commands the
     * printer takes longer to answer.
     */
    private Response sendCommandWithTimeout(String id, int timeout, Arg... arguments) throws PrinterException {
        return sendCommandTimed(true, id, timeout, arguments);
    }

    private Response sendCommand(String id, Arg... arguments) throws PrinterException {
        return sendRawCommand(true, id, arguments);
    }

    /**
     * Sets the port timeout for one exchange and restores the old value in finally, even when the
     * command throws. ensureConnected runs before the old value is read, so after a first
     * connection the restored value is the 5000 ms set there.
     */
    private Response sendCommandTimed(boolean openAllowed, String id, int timeout, Arg... arguments) throws PrinterException {
        ensureConnected();
        int oldTimeout = context.getTimeout();
        context.setTimeout(timeout);
        try {
            return sendRawCommand(openAllowed, id, arguments);
        } finally {
            context.setTimeout(oldTimeout);
        }
    }

    /**
     * One exchange with the printer. The command is serialized through a Response wrapper and
     * written, and the reply is read one byte at a time. A read that returns nothing ends the wait
     * with a 'printer not responding' PrinterException. With openAllowed false the error follow-up
     * below is skipped; beginTransaction, beginReceipt, cancelReceipt and open() use that form.
     */
    private Response sendRawCommand(boolean openAllowed, String id, Arg... extra) throws PrinterException {
        ensureConnected();
        try {
            Command cmd = new Command(id, extra);
            Response response = new Response(cmd);
            logFine("", response.toString(), 0);
            context.write(response.getBytes(), true);
            StringBuilder buff = new StringBuilder();
            while (true) {
                // Byte 2 restarts the buffer, so anything read before it is dropped. Byte 3 is
                // appended and ends the frame.
                byte ch = context.get();
                if (context.getLastReadCount() == 0) {
                    logFine("", buff.toString(), 0);
                    logFine("", "Drukarka nie odpowiada", 0);
                    throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.Drukarka_nie_odpowiada"));
                }
                if (ch == 2)
                    buff.setLength(0);
                buff.append((char) ch);
                if (ch == 3)
                    break;
            }
            logFine("", ReceiptFormatter.toHexDump(buff.toString()), 0);
            // The decoded reply keeps the original command, so the error details added below can
            // name it.
            response = new Response(response.getCommand(), StringUtils.decodeResponse(buff.toString()));
            // A non-zero status does not throw here. The reply is annotated with the printer's own
            // status text and returned, and callers decide what to do, for example through
            // requireValue.
            if (openAllowed && response.getStatus() != 0) {
                if (printerModel == Model.D10 ||
                        printerModel == Model.ZETA) {
                    // On D10 and ZETA, status 710 is also logged and shown to the user through the
                    // listener before the details are added.
                    if (response.getStatus() == 710) {
                        logFine("", "[" + response.getErrorText() + "]", 0);
                        listener.showMessage(response.getErrorText());
                    }

                }
                // readStatusText sends another command through this same method, so getting the
                // status text costs a full extra exchange.
                response.addErrorDetails(id, readStatusText(response.getStatus()), response.getPayload());
            }

            return response;
        } catch (CommException e) {
            throw new PrinterException(MessageBundle.getInstance().getText(""), createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0), e);
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new PrinterException(e.getLocalizedMessage());
        }
    }

    /**
     * T10 always has a usable display. MERA, MERA_PLUS, ZETA and CUBE have one only in ONLINE
     * mode, and every other model has none. The answer comes from printerProtocol, which open()
     * updates.
     */
    private boolean isDisplayEnabled() {
        switch (printerProtocol.getModel()) {
            case T10:
                return true;

            case MERA:
            case MERA_PLUS:
            case ZETA:
            case CUBE:
                return printerProtocol.getMode() == Mode.ONLINE;

            default:
                return false;
        }
    }

    /**
     * Polls bit 9 of status group 2 once a second while it is set. After 15 readings that show it
     * set (about 15 s of sleeping) it stops and returns without an error, so the next command is
     * sent anyway.
     */
    private void waitForPrinterReady() throws PrinterException {
        int counter = 0;
        while (isStatusFlagSet(2, 9)) {
            counter++;
            StringUtils.sleep(1000);
            if (counter == 15)
                break;
        }
    }

    /**
     * Shared by printSale (false) and printPaymentWithMethods (true). The flag only chooses
     * between the deposit and withdrawal wording for the heading and for each payment label. Each
     * payment gives one line with its value to two decimals and its code, and the comment line
     * appears only when the comment is non-empty.
     */
    private void printPaymentSlip(boolean withMethods,
                                  FiscalPrinter.Cashier cashier,
                                  String title,
                                  String timestamp,
                                  String comment,
                                  FiscalPrinter.Payment[] payments) throws PrinterException {

        Document doc = new Document();
        doc.addLines(printerProtocol.textLine(withMethods ? "POKWITOWANIE WP\u0141ATY" : "POKWITOWANIE WYP\u0141ATY", true, true));
        doc.addLines(printerProtocol.emptyLine());
        doc.addLines(printerProtocol.labelLine("Kasa:", title));
        doc.addLines(printerProtocol.labelLine("Kasjer:", getCashierName(cashier)));
        for (FiscalPrinter.Payment payment : payments) {
            doc.addLines(printerProtocol.labelLine(withMethods ? "Wp\u0142ata:" : "Wyp\u0142ata:", payment.getValue().format("0.00") + " " + payment.getCode()));
        }

        if (comment != null && comment.length() > 0) {
            doc.addLines(printerProtocol.labelLine("Komentarz:", comment));
        }

        doc.addLines(printerProtocol.emptyLine());
        printDocument(doc);
    }

    /**
     * Collects the non-fiscal footer of a receipt. With appendDiscount true (endReceipt), the paid
     * amount, long payment form, bank account and invoice details come first. The discount total,
     * the mapped AdditionalInfo entries and the optional barcode follow in both cases.
     * currentTransaction must still be set, because it is cast and read here.
     */
    private Line[] buildTransactionLines(FiscalPrinter.AdditionalInfo[] info,
                                         boolean appendDiscount) {

        List<Line> list = new ArrayList<>();
        if (appendDiscount && paymentForm != null && paidAmount.length() > 0)
            list.addAll(printerProtocol.labelLine("Zap\u0142acono: ", paidAmount));

        if (appendDiscount && paymentForm != null && paymentForm.length() > 0)
            list.addAll(printerProtocol.labelLine("Forma p\u0142atno\u015bci: ", paymentForm));

        if (appendDiscount && bankAccount != null && bankAccount.length() > 0)
            list.addAll(printerProtocol.labelLine("Nr konta: ", bankAccount));

        if (appendDiscount && currentInvoiceInfo != null) {
            if (currentInvoiceInfo.getSaleType() != null && !currentInvoiceInfo.getSaleType().isEmpty())
                list.addAll(printerProtocol.labelLine("Typ sprzeda\u017cy:", currentInvoiceInfo.getSaleType()));

            if (currentInvoiceInfo.getExtraAmount() != null && !currentInvoiceInfo.getExtraAmount().isZero())
                list.addAll(printerProtocol.labelLine(currentInvoiceInfo.getExtraAmountLabel() + ":", currentInvoiceInfo.getExtraAmount().format("0.00")));
        }

        // ReceiptState.grossTotal collects the per-line discounts from addSaleLine, so this line
        // appears only when at least one line was discounted.
        if (!((ReceiptState) currentTransaction).grossTotal.isZero())
            list.addAll(printerProtocol.labelLine("Udzielono \u0142\u0105cznie rabat\u00f3w:", ((ReceiptState) currentTransaction).grossTotal.format("0.00")));

        // Each known info type maps to one labelled or text line. BDO entries print only when
        // printBdo is on, and unlisted types are skipped by continue.
        for (FiscalPrinter.AdditionalInfo extra : info) {

            List<Line> pair;
            switch (extra.getType()) {
                case CUSTOMER_CARD:
                    pair = printerProtocol.labelLine("Nr karty:", extra.getValue());
                    break;

                case LS_POINTS:
                    pair = printerProtocol.labelLine("Punkty:", extra.getValue());
                    break;

                case LS_POINTS_TOTAL:
                    pair = printerProtocol.labelLine("Suma punkt\u00f3w:", extra.getValue());
                    break;

                case TRANSACTION_NUMBER:
                    pair = printerProtocol.labelLine("Nr tran.:", extra.getValue());
                    break;

                case CAR_LICENSE_PLATE:
                case CAR_DRIVER_NAME:
                case CAR_MILEAGE:
                    pair = printerProtocol.labelLine("", extra.getValue());
                    break;

                case BDO_NUMBER:
                    if (!printBdo)
                        continue;
                    pair = printerProtocol.labelLine("", extra.getValue());
                    break;

                case ADDITIONAL_TEXT:
                    pair = printerProtocol.textLine(extra.getValue(), extra.isBold(), extra.isCentered());
                    break;

                case LS_POINTS_INCOME:
                    pair = printerProtocol.labelLine("Ilo\u015b\u0107 naliczonych punkt\u00f3w:", extra.getValue());
                    break;

                case LS_POINTS_OUTCOME:
                    pair = printerProtocol.labelLine("Ilo\u015b\u0107 zu\u017cytych punkt\u00f3w:", extra.getValue());
                    break;

                case GTU_GROUPS:
                    pair = printerProtocol.labelLine("Grupy GTU:", extra.getValue());
                    break;

                case CUSTOMER_PESEL:
                    pair = printerProtocol.labelLine("PESEL klienta:", extra.getValue());
                    break;

                case CUSTOMER_REGON:
                    pair = printerProtocol.labelLine("REGON klienta:", extra.getValue());
                    break;

                case CUSTOMER_OTHERID:
                    pair = printerProtocol.labelLine("ID klienta:", extra.getValue());
                    break;

                case INVOICE_COMMENT:
                    pair = printerProtocol.labelLine("Komentarz:", extra.getValue());
                    break;

                case PHRASE_TRAIN:
                    pair = printerProtocol.labelLine("Poci\u0105g:", extra.getValue());
                    break;

                case ORDER_FROM_CUSTOMER_NUMBER:
                case ORDER_KITCHEN_NUMBER:
                    pair = printerProtocol.labelLine("Numer zam\u00f3wienia:", extra.getValue());
                    break;

                default:
                    continue;
            }

            list.addAll(pair);
        }

        // The barcode is added only when printBarcodeSystemNo is on and the receipt id is all
        // digits: '00123' qualifies, 'A-123' does not. Its value combines receipt id, transaction
        // code and shop number.
        if (printBarcodeSystemNo && ((ReceiptState) currentTransaction).receiptId.matches("[0-9]+")) {
            String barcodeValue = AbstractFiscalPrinter.formatDateNumber(((ReceiptState) currentTransaction).receiptId, ((ReceiptState) currentTransaction).transactionCode, receiptShopNumber, null);
            list.add(printerProtocol.barcode(Line.BarcodeType.C128, barcodeValue));
        }

        return list.toArray(new Line[list.size()]);
    }

    /**
     * Printer amount arguments use a comma as decimal separator, so '12.50' becomes '12,50'.
     * replaceAll takes a regex, hence the escaped dot.
     */
    private String replaceDotWithComma(String s) {
        return s.replaceAll("\\.", ",");
    }

    /**
     * Turns payments into argument strings. With fiscal true it walks default-currency items and
     * adds one entry per non-zero form in a fixed order (cash, each card, cheque, each coupon,
     * credit card, transfer, other), each with a running number n and its form code. With fiscal
     * false it adds one entry per foreign-currency item. Numbering restarts at 1 on each call;
     * cash 10.00 plus two cards gives entries 1, 2 and 3.
     */
    private String[] buildItemLines(FiscalPrinter.SaleItem[] items,
                                    boolean fiscal) {

        List<String> dataList = new ArrayList<>();

        // The template for default-currency entries depends on the connection mode. The
        // foreign-currency branch uses its own template.
        String line = connectionMode == Mode.ONLINE ? "" : "";

        int n = 1;
        if (fiscal == true) {
            for (FiscalPrinter.SaleItem item : items)
                if (item.isDefaultCurrency()) {

                    // sprzedaż gotówką
                    if (!item.getCash().isZero()) {
                        dataList.add(String.format(
                                line
                                , n
                                , encodeText("")
                                , replaceDotWithComma(item.getCash().format("0.00"))
                                , 1
                        ));

                        n++;
                    }

                    //sprzedaż kartą
                    if (!item.getCard().isZero()) {
                        // Cards are listed only when the card total is non-zero, then one entry
                        // per named card. A card without a name is printed as KARTA.
                        for (FiscalPrinter.NamedAmount amount : item.getCards()) {
                            String cardName = amount.getName() != null && amount.getName().length() > 0 ? amount.getName() : "KARTA";
                            dataList.add(String.format(
                                    line
                                    , n
                                    , encodeText(cardName)
                                    , replaceDotWithComma(amount.getValue().format("0.00"))
                                    , 2
                            ));

                            n++;
                        }
                    }

                    if (!item.getCheck().isZero()) {

                        String chequeName = item.getCheckNumber() != null && item.getCheckNumber().length() > 0 ? item.getCheckNumber() : "";
                        dataList.add(String.format(
                                line
                                , n
                                , encodeText(chequeName)
                                , replaceDotWithComma(item.getCheck().format("0.00"))
                                , 5
                        ));

                        n++;
                    }

                    if (!item.getCoupon().isZero()) {
                        for (FiscalPrinter.NamedAmount amount : item.getCoupons()) {
                            String name = amount.getName() != null && amount.getName().length() > 0 ? amount.getName() : "";
                            dataList.add(String.format(
                                    line
                                    , n
                                    , encodeText(name)
                                    , replaceDotWithComma(amount.getValue().format("0.00"))
                                    , 4
                            ));
                            n++;
                        }
                    }

                    //sprzedaż płatność kartą kredytową
                    if (!item.getCredit().isZero()) {
                        dataList.add(String.format(

                                line
                                , n
                                , encodeText("KARTA KREDYTOWA")
                                , replaceDotWithComma(item.getCredit().format("0.00"))
                                , 6
                        ));
                        n++;
                    }

                    //sprzedaż płatność przelewem
                    if (!item.getMoneyTransfer().isZero()) {
                        dataList.add(String.format(

                                line
                                , n
                                , encodeText("PRZELEW")
                                , replaceDotWithComma(item.getMoneyTransfer().format("0.00"))
                                , 7
                        ));
                        n++;
                    }

                    //sprzedaż płatność inną formą niż wymienione rodzaje
                    if (!item.getResidual().isZero()) {
                        dataList.add(String.format(

                                line
                                , n
                                , encodeText("INNA")
                                , replaceDotWithComma(item.getResidual().format("0.00"))
                                , 10
                        ));
                        n++;
                    }
                }
        }


        if (fiscal == false) {
            for (FiscalPrinter.SaleItem item : items)
                if (!item.isDefaultCurrency()) {
                    // A foreign-currency entry carries its currency code, the cash amount in that
                    // currency and the rate to four decimals, for example '4,3215'.
                    dataList.add(String.format(
                            ""
                            , n
                            , encodeText(item.getCurrencyCode())
                            , replaceDotWithComma(item.getCashInCurrency().format("0.00"))
                            , replaceDotWithComma(item.getCurrencyRate().toScaledString(4))
                    ));
                    n++;
                }
        }

        return dataList.toArray(new String[0]);
    }

    /**
     * Builds the buyer block for an invoice. With no recipient, or a recipient with the buyer's
     * name, it is the single-party header. Otherwise each party gets up to three name lines
     * wrapped by characters, up to three address lines wrapped by words and a NIP line, with one
     * separator marker between the two parties.
     */
    private String buildPartyBlock(FiscalPrinter.Address a, FiscalPrinter.Address b) {
        if (b == null || a.getName().equals(b.getName()))
            return buildPartyHeader(a.getName(), a.getStreetBuildingApartment(), a.getZipCode() + " " + a.getCity(), a.getNip());

        String data = new String();
        int wrapWidth = getDefaultWidth();
        int c = 65;
        String[] seller = StringUtils.wrapChars(encodeText(a.getName()), wrapWidth);
        for (int i = 0; i < seller.length && i <= 2; i++) {
            data += (char) c + seller[i] + "";
            c++;
            c = (char) c;
        }

        String[] adSeller = StringUtils.wrapWords(encodeText(a.getStreetBuildingApartment() + ", " + a.getZipCode() + " " + a.getCity()), wrapWidth);

        for (int i = 0; i < adSeller.length && i <= 2; i++) {
            data += (char) c + adSeller[i] + "";
            c++;
            c = (char) c;
        }

        // The seller NIP takes the current marker. The next marker is used alone as the separator
        // before the recipient's lines.
        data += (char) c + "" + encodeText(a.getNip()) + "";

        c++;
        c = (char) c;
        data += (char) c + "";
        c++;
        c = (char) c;

        String[] buyer = StringUtils.wrapChars(encodeText(b.getName()), wrapWidth);

        for (int i = 0; i < buyer.length && i <= 2; i++) {
            data += (char) c + buyer[i] + "";
            c++;
            c = (char) c;
        }

        String[] adBuyer = StringUtils.wrapWords(encodeText(b.getStreetBuildingApartment() + ", " + b.getZipCode() + " " + b.getCity()), wrapWidth);

        for (int i = 0; i < adBuyer.length && i <= 2; i++) {
            data += (char) c + adBuyer[i] + "";
            c++;
            c = (char) c;
        }

        // c is now the recipient's NIP marker: 67 plus the name and address line counts of both
        // parties. One-line names and addresses give 71 ('G'), and this layout is kept. Two name
        // lines and one address line each give 73 ('I'), which switches to buildPartyPairHeader
        // below.
        data += (char) c + "" + encodeText(b.getNip()) + "";

        // too many markers used: fall back to the compact layout
        if (c >= 73)
            return buildPartyPairHeader(a, b);

        return data;
    }

    @Override
    public void flush() {
        //do nothing
    }

    /**
     * Prints the register or cashier report from a ReceiptInfo. The shift block appears only when
     * getDiscountCount() is not -1. A settlement block appears for the first voided entry when
     * isInvoice() holds. Then come balances per payment kind, cash turnover and the sales summary,
     * with every amount to two decimals.
     */
    @Override
    public void printCashierReport(ReceiptInfo state) throws PrinterException {
        Decimal expectedCash = Amounts.ZERO;
        // Chooses between the Polish and the default operation names by comparing the default
        // locale's language.
        boolean translate = !Locale.getDefault().getLanguage().equals("");

        Document doc = new Document();
        doc.addLines(printerProtocol.textLine(state.isCancelled() ?
                (MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.RAPORT_KASJERA")) :
                MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.STAN_KASY"), true, true));

        if (state.getDiscountCount() != -1) {
            doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Status_zmiany"), state.isCancelled() ?
                    MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.zamknieta") : MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.otwarta")));
            doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiana_nr"), String.valueOf(state.getDiscountCount())));
            doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasjer"), state.getCashierName()));
            doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiane_rozpoczeto"), state.getSaleDate().format("yyyy-MM-dd HH:mm:ss")));
            if (state.getInvoiceDate() != null)
                doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiane_zakonczono"), state.getInvoiceDate().format("yyyy-MM-dd HH:mm:ss")));
            doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Czas_trwania"), state.getCustomerName()));
            doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText(""), state.getRefundTotal().format("0.00")));
            doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Utarg_godz"), state.getVatTotal().format("0.00")));
            doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Pozycji_godz"), state.getSurchargeTotal().format("0.00")));
            doc.addLines(printerProtocol.emptyLine());
        }

        // receiptSymbol and expectedCash come from the first entry whose isVoided() is true, and
        // the loop stops there. If no entry qualifies, both keep their initial values.
        String receiptSymbol = "";
        for (ReceiptInfo.ReceiptItem hourly : state.getPayments()) {
            if (!hourly.isVoided())
                continue;
            Decimal declaredCash = Amounts.ZERO;
            receiptSymbol = hourly.getText();
            expectedCash = hourly.getUnitPrice();
            // declaredCash ends up as the value of the last group with id 2 in getItems().
            for (FiscalPrinter.Group payment : state.getItems()) {
                if (payment.getId() == 2) {
                    declaredCash = payment.getValue();
                }
            }

            if (state.isInvoice()) {
                doc.addLines(printerProtocol.textLines(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Rozliczenie_gotowki") + hourly.getText()));
                doc.addLines(printerProtocol.textLines(MessageBundle.getInstance().getText("")));
                // The expected figure is the entry's unit price plus the declared cash. A positive
                // unit price uses the shortage label and any other value the surplus label, shown
                // as an absolute value. Example: unit price 5.00 and declared 100.00 print 105.00,
                // 100.00 and a shortage of 5.00.
                doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Winno_byc"), hourly.getUnitPrice().add(declaredCash).format("0.00")));
                doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zadeklarowano"), declaredCash.format("0.00")));
                doc.addLines(printerProtocol.labelLine(hourly.getUnitPrice().isPositive() ?
                                MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Manko") :
                                MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Superata"),
                        hourly.getUnitPrice().abs().format("0.00")));

                doc.addLines(printerProtocol.emptyLine());
            }
            break;
        }

        doc.addLines(printerProtocol.textLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Stan_srodkow_w_kasie"), false, true));

        // The first voided entry prints as the balance row, then every non-voided entry gets its
        // own row, then seven payment-kind rows follow for each voided entry.
        for (ReceiptInfo.ReceiptItem hourly : state.getPayments()) {
            if (hourly.isVoided()) {
                doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance()
                        .getText("TFiscalPrinterAldelinK17.Gotowka") + hourly.getText() + " " + MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.saldo") + ":", Integer.toString(hourly.getCode()), hourly.getUnitPrice().format("0.00")));
                break;
            }
        }

        for (ReceiptInfo.ReceiptItem hourly : state.getPayments()) {
            if (!hourly.isVoided()) {
                doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka") + hourly.getText() + ":", Integer.toString(hourly.getCode()), hourly.getUnitPrice().format("0.00")));
            }
        }

        for (ReceiptInfo.ReceiptItem hourly : state.getPayments()) {
            if (hourly.isVoided()) {
                doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karty_platnicze"), Integer.toString(hourly.getItemType()), hourly.getGrossValue().format("0.00")));
                doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karty_kredytowe"), Integer.toString(hourly.getVatRate()), hourly.getNetValue().format("0.00")));
                doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony"), Integer.toString(hourly.getLength()), hourly.getAmount().format("0.00")));
                doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony_drs_platnosci"), Integer.toString(hourly.getDiscount()), hourly.getDrsVoucherTotal().format("0.00")));
                doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Przelewy"), Integer.toString(hourly.getFlags()), hourly.getTaxValue().format("0.00")));
                doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Czeki"), Integer.toString(hourly.getSurcharge()), hourly.getQuantity().format("0.00")));
                doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Inne_platnosci"), Integer.toString(hourly.getPosition()), hourly.getTotal().format("0.00")));
            }
        }
        doc.addLines(printerProtocol.emptyLine());

        doc.addLines(printerProtocol.textLine(MessageBundle.getInstance()
                .getText("TFiscalPrinterAldelinK17.Obrot_gotowki") + " " + receiptSymbol, false, true));
        // Cash from sales is expectedCash minus (getTipTotal minus getCardTotal). With 300.00,
        // 50.00 and 20.00 it prints 270.00.
        doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance()
                .getText("TFiscalPrinterAldelinK17.Gotowka_ze_sprzedazy"), expectedCash.subtract(state.getTipTotal().subtract(state.getCardTotal())).format("0.00")));
        doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wplaty"), state.getTipTotal().format("0.00")));
        for (FiscalPrinter.Group payment : state.getServices()) {
            doc.addLines(printerProtocol.labelLine(" - " + (translate ? OperationNames.getOperationNamePl(payment.getId()) :
                            OperationNames.getOperationName(payment.getId())),
                    payment.getValue().format("0.00")));
        }
        doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wyplaty"), state.getCardTotal().format("0.00")));
        for (FiscalPrinter.Group payment : state.getItems()) {
            doc.addLines(printerProtocol.labelLine(" - " + (translate ? OperationNames.getOperationNamePl(payment.getId()) :
                            OperationNames.getOperationName(payment.getId())),
                    payment.getValue().format("0.00")));
        }
        doc.addLines(printerProtocol.labelLine(String.format(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka_saldo"), receiptSymbol),
                expectedCash.format("0.00")));
        doc.addLines(printerProtocol.emptyLine());

        doc.addLines(printerProtocol.textLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Podsumowanie_sprzedazy"), false, true));
        // The receipts-and-invoices value is advance total minus net minus tax plus paid plus
        // deposit. The item count below it is taxRateCount minus vatRateCount minus
        // lineTotalCount.
        doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Paragony_i_faktury")
                , String.valueOf(state.getReceiptNumber())
                , state.getAdvanceTotal()
                .subtract(state.getNetTotal())
                .subtract(state.getTaxTotal())
                .add(state.getPaidTotal())
                .add(state.getDepositTotal())
                .format("0.00")));
        doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Pozycje_towarowe")
                , String.valueOf(state.getTaxRateCount() - state.getVatRateCount() - state.getLineTotalCount()), ""));
        doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Anulowane_paragony")
                , String.valueOf(state.getPaymentCount())
                , state.getGrossTotal().format("0.00")));
        doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Stornowanye_pozycje")
                , String.valueOf(state.getPointsCount())
                , state.getVoidTotal().format("0.00")));
        doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Rabaty_suma") + state.getBonTotal().toScaledString(2) + "%:"
                , state.getRebateTotal().format("0.00")));
        doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.kwotowe")
                , state.getCheckTotal().format("0.00")));
        doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.procentowe")
                , state.getDiscountTotal().format("0.00")));
        doc.addLines(printerProtocol.labelLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Transakcje_z_rabatem") + state.getCouponTotal().toScaledString(2) + "%:"
                , state.getChangeTotal().format("0.00")));
        // Each balance row is the issued figure minus the accepted one. Here the count is
        // itemCount minus transactionNumber and the value is netTotal minus paidTotal, and the
        // next two rows show each side on its own.
        doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Opakowania_saldo")
                , String.valueOf(state.getItemCount() - state.getTransactionNumber())
                , state.getNetTotal()
                .subtract(state.getPaidTotal())
                .format("0.00")));
        doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.wydane")
                , String.valueOf(state.getItemCount())
                , state.getNetTotal().format("0.00")));
        doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.przyjete")
                , String.valueOf(state.getTransactionNumber())
                , state.getPaidTotal().format("0.00")));
        // The deposit balance follows the same pattern: copyCount minus lineCount, and taxTotal
        // minus depositTotal, followed by each side.
        doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kaucje_drs_saldo")
                , String.valueOf(state.getCopyCount() - state.getLineCount())
                , state.getTaxTotal()
                .subtract(state.getDepositTotal())
                .format("0.00")));
        doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.drs_sprzedane")
                , String.valueOf(state.getCopyCount())
                , state.getTaxTotal().format("0.00")));
        doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.drs_zwrocone")
                , String.valueOf(state.getLineCount())
                , state.getDepositTotal().format("0.00")));
        doc.addLines(printerProtocol.tableRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony_drs_wydane")
                , String.valueOf(state.getPrintMode())
                , state.getCashTotal().format("0.00")));
        doc.addLines(printerProtocol.emptyLine());
        printDocument(doc);
    }

    /**
     * Requests a fiscal-memory report by record range. FULL and MONTHLY_FULL send type '1' and
     * every other type sends '3'. The timeout is 5 s per record with a floor of five records: 10
     * to 40 waits 150 s, while 1 to 3, or any reversed range, waits 25 s.
     */
    @Override
    public void printFiscalReportByNumbers(int from, int to, FiscalPrinter.ReportType type) throws PrinterException {
        String reportType = type != FiscalPrinter.ReportType.MONTHLY_FULL && type != FiscalPrinter.ReportType.FULL ? "3" : "1";
        String interval = "" + from + "" + to;
        // The clock value is not used. The read is still one full exchange, so a connection or
        // parse failure stops the report before it is requested.
        getClock();
        int count = to - from;
        sendCommandWithTimeout("", 5000 * (count < 5 ? 5 : count), new Arg("", reportType), new Arg("", interval));
    }

    /**
     * Opens a fiscal receipt. First it deals with state left by an earlier call: with the same
     * system number and a changed printer receipt count the old state is marked cancelled,
     * otherwise it is dropped. Then it sends the clear command, the opening commands, the cashier
     * name if any and the e-document ids, and stores a new ReceiptState.
     */
    @Override
    public FiscalPrinter.Receipt beginTransaction(FiscalPrinter.Cashier cashier, String tranId, String systemNumber, boolean z,
                                             FiscalPrinter.Flight type, FiscalPrinter.Callback ids, String description) throws PrinterException {
        logFine("", MessageBundle.getInstance().getText("") + systemNumber
                + " #################", 1);
        // Only the flag-1 group of status queries is run for this check.
        FiscalPrinter.DeviceStatus status = getFiscalReport(1);
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.###_Numer_ostatniego_par._na_drukarce_") + status.getReceiptCount(), 1);
        if (currentTransaction != null) {
            logFine("", MessageBundle.getInstance()
                            .getText("TFiscalPrinterElzabSTX.###_Istnieje_niezniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu!!!"),
                    0);
            // With the same system number, a printer count that differs from the stored number
            // marks the old state cancelled, and an unchanged count drops it. A different system
            // number also drops it.
            if (systemNumber.compareTo(((ReceiptState) currentTransaction).receiptId) == 0) {
                logFine("", MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.#_-_numer_systemowy_zgadza_sie_z_biezacym"), 0);
                if (status.getReceiptCount() != ((ReceiptState) currentTransaction).getReceiptNumber()) {
                    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.#_-_zmiana_numeru_paragonu_na_drukarce_")
                            + ((ReceiptState) currentTransaction).getReceiptNumber() + MessageBundle.getInstance().getText("") + status.getReceiptCount(), 0);
                    logFine("", MessageBundle.getInstance()
                                    .getText("TFiscalPrinterElzabSTX.#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac"),
                            0);
                    ((ReceiptState) currentTransaction).cancelled = true;
                } else {
                    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal"), 0);
                    currentTransaction = null;
                }
            } else {
                logFine("", MessageBundle.getInstance().getText(""), 0);
                currentTransaction = null;
            }
        }
        // The reply of this first command is ignored, and with openAllowed false its error status
        // is not looked up.
        sendRawCommand(false, "", new Arg("", new Arg("")));
        // Gets a 10 s timeout, and unlike the command before it its reply is passed through
        // requireValue.
        sendCommandWithTimeout("", 10000, new Arg("", "0")).requireValue("");
        if (cashier != null && getCashierName(cashier).length() > 0) {
            sendCommand("", new Arg("", encodeText(getCashierName(cashier))));
        }
        sendCommand("");
        sendTransactionIds(ids);
        // receiptNumber is the printer's count plus one (a count of 56 gives 57). cancelReceipt
        // later compares it with the printer's count.
        return currentTransaction = new ReceiptState(cashier, tranId, systemNumber, status.getReceiptCount() + 1);
    }

    /**
     * Prints a card-terminal confirmation. A transaction with both a non-zero DCC amount and a
     * non-zero tip uses the DCC void layout instead. Otherwise it prints header, status line,
     * optional error text and footer; the header is always built with its copy flag set, while the
     * footer gets the caller's flag.
     */
    @Override
    public void printZReport(PaymentTerminal.TransactionData t, boolean isCopy) throws PaymentProcessException {
        if (t.getDccAmount() != null && (!t.getDccAmount().isZero()) &&
                t.getTip() != null && (!t.getTip().isZero())) {
            printDccVoidSlip(t, isCopy);
            return;
        }
        try {
            Document doc = new Document();
            doc.append(buildHeader(t, true));
            doc.addLines(printerProtocol.textLine("", true, true));
            if ((t.getErrorMessage() != null) && t.getErrorMessage().length() > 0)
                doc.addLines(printerProtocol.textLine(t.getErrorMessage(), false, true));

            doc.append(buildFooter(t, isCopy));

            printDocument(doc);
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    /**
     * Opens an invoice. It stores the bank account and invoice info for the footer, sends the
     * clear command, checks the reply of the next command and sends the cashier name. The ids
     * follow, three more in ONLINE mode including the printer type truncated to the width, then
     * the e-document ids. Seller, buyer, date and possibly the payment form go in one nested
     * command.
     */
    @Override
    public FiscalPrinter.Receipt beginReceipt(FiscalPrinter.Cashier cashier, String tranId,
                                             String systemNumber,
                                             FiscalSettings fiscalSettings,
                                             String a1, String paymentFormText, CalendarDate date,
                                             FiscalPrinter.Address buyer, FiscalPrinter.Address recipient,
                                             String printerType, FiscalPrinter.InvoiceInfo invoiceInfo,
                                             FiscalPrinter.Callback ids) throws PrinterException {

        bankAccount = fiscalSettings.getCountry();
        currentInvoiceInfo = invoiceInfo;

        sendRawCommand(false, "", new Arg("", new Arg("")));

        sendCommand("", new Arg("", "0")).requireValue("");

        if (cashier != null && (getCashierName(cashier).length() > 0))
            sendCommand("", new Arg("", encodeText(getCashierName(cashier))));

        List<Arg> idList = new ArrayList<>();

        idList.add(new Arg("", a1));
        idList.add(new Arg("", Integer.toString(invoiceNumber)));

        if (connectionMode == Mode.ONLINE) {
            idList.add(new Arg("", ""));
            idList.add(new Arg("", "1"));
            idList.add(new Arg("", StringUtils.truncate(encodeText(printerType), getDefaultWidth())));
        }

        sendCommand("", new Arg("", idList.toArray(new Arg[idList.size()])));

        sendTransactionIds(ids);

        // The seller block takes its address from getTimezone and its city line from trailer plus
        // header, as the settings getters return them.
        String sellerData = buildPartyHeader(fiscalSettings.getName(), fiscalSettings.getTimezone(), fiscalSettings.getTrailer() + " " + fiscalSettings.getHeader(), fiscalSettings.getNip());

        String buyerData = buildPartyBlock(buyer, recipient);

        List<Arg> partyData = new ArrayList<>();

        partyData.add(new Arg("", sellerData));
        partyData.add(new Arg("", buyerData));
        partyData.add(new Arg("", date.format("dd.MM.yyyy")));

        // A payment form longer than lineWidth is kept out of the party data and left in
        // paymentForm for buildTransactionLines. At width 42 a 50-character form goes to the
        // footer, while a 30-character one is sent here and paymentForm is cleared.
        if (paymentFormText.length() > lineWidth) {
            paymentForm = paymentFormText;
        } else {
            partyData.add(new Arg("", encodeText(paymentFormText)));
            paymentForm = "";
        }

        sendCommand("", new Arg("", partyData.toArray(new Arg[partyData.size()])));

        // Invoices start with receipt number 0, so cancelReceipt's printed-receipt check fires
        // only when the printer's count is 1.
        return currentTransaction = new ReceiptState(cashier, tranId, systemNumber, 0);
    }

    // Deposit and totalizer flags of the Elzab printers (as the twin ElzabOmega14Printer)
    @Override public boolean isDepositInFirstLineAllowed() { return true; }

    @Override public boolean isDepositAsOnlyItemAllowed() { return true; }

    @Override public boolean isDepositReturnedInFirstLineAllowed() { return true; }

    @Override public boolean isZeroTotalizersAllowed() { return false; }

    @Override public boolean isPackageFractionalQuantityAllowed() { return false; }

    // The printer prints no subtotal or cash total lines of its own and needs no feed or worker thread
    @Override public void printSubTotal() { }

    @Override public void printTotalCash() { }

    @Override public void feedPaper(int lineCount) { }

    @Override public void startFiscalThread() { }

    /** The display is written line by line (moveTo + writeText), not redrawn as a whole. */
    @Override public boolean isFullRedraw() { return false; }

    /**
     * True while a ReceiptState is tracked; the device itself is not asked.
     */
    @Override
    public boolean isReceiptOpen() {
        return currentTransaction != null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Prints a non-fiscal pre-bill from totalizer items. For each item the gross is price times
     * quantity rounded to two decimals, and the discounted amount comes from applyDiscount in the
     * current discount mode. The gross minus the discounted amount goes into the discount sum, and
     * the discounted amount into the total.
     */
    @Override
    public void printPreliminaryBill(ReportSource source) throws PrinterException {
        Document doc = new Document();
        doc.addLines(printerProtocol.textLine("PODSUMOWANIE", true, true));
        doc.addLines(printerProtocol.emptyLine());

        Decimal totalExpected = Amounts.ZERO;
        Decimal totalDiscount = totalExpected;
        for (ReportItemView summary : source.getTotalizerItems()) {

            doc.addLines(printerProtocol.textLines(summary.getName()));

            // The item's price comes from getVatRate, its quantity from getAmount and its discount
            // from getCounter.
            Decimal price = summary.getVatRate();
            Decimal quantity = summary.getAmount();
            FiscalPrinter.Discount itemDiscount = summary.getCounter();

            // Example: 3 × 10.00 gives 30.00. If applyDiscount returns 27.00, then grossDiff is
            // 3.00 and is added to the discount sum, and 27.00 is added to the total.
            Decimal amount = price.multiply(quantity).round(2);

            Decimal discount = applyDiscount(quantity, price, itemDiscount, getDiscountMode());

            Decimal grossDiff = amount.subtract(discount);

            totalDiscount = totalDiscount.add(grossDiff);

            List<Line> lines;
            if (!summary.getCounter().getValue().isZero()) {

                // In line-discount mode the undiscounted line prints first, then a separate line:
                // 'RABAT' with the negated difference for a positive discount value, or another
                // label for a markup. Otherwise one line shows a unit price derived from the
                // discounted amount, such as 27.00 / 3 = 9.00.
                if (printLineDiscount) {
                    lines = printerProtocol.textLines(String.format(""
                            , quantity.format("0.00")
                            , price.format("0.00")
                            , amount.format("0.00")));

                    doc.addLines(lines);

                    lines = summary.getCounter().getValue().isPositive() ?
                            printerProtocol.labelLine("RABAT", grossDiff.negate().format("0.00")) :
                            printerProtocol.labelLine("", grossDiff.format("0.00"));
                } else {
                    Decimal unitPrice = discount.divide(quantity, 2);
                    lines = printerProtocol.textLines(String.format(""
                            , quantity.format("0.00")
                            , unitPrice.format("0.00")
                            , discount.format("0.00")));
                }
            } else {
                lines = printerProtocol.textLines(String.format(""
                        , quantity.format("0.00")
                        , price.format("0.00")
                        , amount.format("0.00")));
            }
            doc.addLines(lines);
            totalExpected = totalExpected.add(discount);

        }
        doc.addLines(printerProtocol.textLine("________________________________________", false, true));
        doc.addLines(printerProtocol.labelLine("", "" + totalExpected.format("0.00")));

        // The discount summary prints only in price-discount mode, where the item lines do not
        // show discounts.
        if (!totalDiscount.isZero() && !printLineDiscount) {
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.labelLine("Udzielono rabat\u00f3w \u0142\u0105cznie:", totalDiscount.format("0.00")));
        }
        doc.addLines(printerProtocol.emptyLine());
        printDocument(doc);
    }

    /**
     * Registers one sale or void line in the open receipt. It returns at once for a cancelled
     * state and checks r against the tracked receipt. It then picks an optional description by the
     * printLineDescription setting and works out quantity, price, gross and discount for the
     * current discount mode. Finally it sends one nested command and updates the running totals.
     */
    protected void addSaleLine(FiscalPrinter.Receipt r, String name, String unit, FiscalPrinter.VatRate rate,
                               Decimal quantity, Decimal price, FiscalPrinter.Discount discount,
                               String[] aa, String id, boolean free, boolean voided) throws PrinterException {

        Decimal lineQuantity = quantity;
        Decimal linePrice = price;
        String descriptionLine = "";
        // A ReceiptState marked cancelled gets no more lines.
        if (currentTransaction != null && ((ReceiptState) currentTransaction).cancelled)
            return;

        checkTransaction(r);
        String lineText = new String();
        try {
            // printLineDescription must name a LineType constant. An unknown name, a short aa
            // array or a null aa is caught below and leaves the line without a description.
            LineType lineType = LineType.valueOf(printLineDescription.toUpperCase());
            switch (lineType) {
                case DESC1:
                    lineText = aa[0];
                    break;

                case DESC2:
                    lineText = aa[1];
                    break;

                case DESC3:
                    lineText = aa[2];
                    break;

                case DESC4:
                    lineText = aa[3];
                    break;

                case DESC5:
                    lineText = aa[4];
                    break;

                case DISPNO:
                    lineText = aa.length >= 6 ? aa[5] : "";
                    break;

                case TEXT:
                    lineText = "" + id;
                    break;

                default:
                    break;
            }
        } catch (Throwable ex) {
            //domyślnie linia zawiera opis
        }


        Decimal remainingGross;
        Decimal lineDiscount;
        Decimal netPrice;
        final int width = getDefaultWidth();
        // ONLINE mode allows a 64-column name line; otherwise the printed line width applies.
        final int txt_width = connectionMode == Mode.ONLINE ? 64 : width;

        // Line-discount mode on a sale sends the undiscounted price and gross and lets the printer
        // apply the discount argument. Example: 3 × 10.00 with applyDiscount 27.00 sends gross
        // 30.00 and price 10.00, with a discount of 3.00.
        if (printLineDiscount && !free) {
            remainingGross = quantity.multiply(price).round(2);
            lineDiscount = quantity.multiply(price).round(2).subtract(applyDiscount(quantity, price, discount, getDiscountMode()));
            netPrice = linePrice;
        } else {
            // In price-discount mode, and for every void, the discount is folded into the unit
            // price. Example: 3 × 3.50 discounted to 10.00 gives a price of 3.33, a gross of 10.00
            // and a lineDiscount of 10.50 − 9.99 = 0.51, so the rounding gap ends up in the
            // discount total.
            remainingGross = applyDiscount(quantity, price, discount, getDiscountMode());

            if (discount.getType() != FiscalPrinter.DiscountType.NONE && !discount.getValue().isZero()) {
                netPrice = remainingGross.divide(quantity, 2);
            } else
                netPrice = linePrice;

            lineDiscount = quantity.multiply(price).round(2).subtract(quantity.multiply(netPrice).round(2));

        }

        // A void that carries a discount keeps the original price and changes the quantity
        // instead: a gross of 27.00 over a price of 10.00 gives quantity 2.700. Every other line
        // sends the derived price with the given quantity.
        if (free && !lineDiscount.isZero())
            lineQuantity = remainingGross.divide(price, 3);
        else
            linePrice = netPrice;

        // Argument order: name line, VAT letter, quantity to three decimals, unit price, gross,
        // sale/void flag ('0' for a void) and a unit of up to six characters. The optional
        // description and discount arguments come last.
        List<Arg> listLine;
        (listLine = new ArrayList<>()).add(new Arg("", buildAmountLine(name, rate
                , aa != null && aa.length >= 6 ? aa[5] : "", 1, txt_width, ' ')));

        // getVatLetter throws when the rate table is empty or the rate is unknown. The line then
        // fails before anything is sent.
        listLine.add(new Arg("", String.valueOf(getVatLetter(rate))));

        listLine.add(new Arg("", replaceDotWithComma(lineQuantity.format("0.000"))));
        listLine.add(new Arg("", replaceDotWithComma(linePrice.format("0.00"))));
        listLine.add(new Arg("", replaceDotWithComma(remainingGross.format("0.00"))));
        listLine.add(new Arg("", free ? "0" : "1"));
        listLine.add(new Arg("", StringUtils.truncate(encodeText(unit), 6)));

        // The description wraps at the line width minus 7, which is 35 columns at width 42. At
        // most three lines are sent.
        if (lineText != null && lineText.length() > 0) {
            int descLineWidth = getDefaultWidth() - 7;
            String[] lines = StringUtils.wrapChars(lineText, descLineWidth);

            if (lines.length > 0 && lines[0].length() > 0)
                descriptionLine = "" + StringUtils.truncate(encodeText(lines[0]), descLineWidth) + "";

            if (lines.length > 1 && lines[1].length() > 0)
                descriptionLine += "" + StringUtils.truncate(encodeText(lines[1]), descLineWidth) + "";
            if (lines.length > 2 && lines[2].length() > 0)
                descriptionLine += "" + StringUtils.truncate(encodeText(lines[2]), descLineWidth);

            listLine.add(new Arg("", descriptionLine));
        }

        // The discount argument goes only with a sale in line-discount mode that has a real,
        // non-zero discount. It starts with '1' for a positive value and '0' otherwise, then the
        // value type and the absolute amount. A name, when present, is truncated to width − 7.
        if (printLineDiscount && !free && discount.getType() != FiscalPrinter.DiscountType.NONE && !discount.getValue().isZero()
                && !lineDiscount.isZero()) {

            String line = (discount.getValue().signum() > 0 ? "" + "1" : "" + "0") + "";
            line = discount.getType() == FiscalPrinter.DiscountType.VALUE ? (line + "") : (line + "");
            line += replaceDotWithComma(discount.getValue().abs().format("0.00"));

            if (discount.getName() != null && discount.getName().length() > 0)
                line = line + "" + "" + StringUtils.truncate(encodeText(discount.getName()), getDefaultWidth() - 7);

            listLine.add(new Arg("", line));

        }

        sendCommand("", new Arg("", listLine.toArray(new Arg[listLine.size()])));

        // netTotal collects the discounted line amounts and grossTotal the discount amounts that
        // buildTransactionLines prints. Voids subtract from both.
        ReceiptState state = (ReceiptState) currentTransaction;
        if (free) {
            state.netTotal = state.netTotal.subtract(applyDiscount(quantity, price, discount, getDiscountMode()));
            state.grossTotal = state.grossTotal.subtract(lineDiscount);
        } else {
            state.netTotal = state.netTotal.add(applyDiscount(quantity, price, discount, getDiscountMode()));
            state.grossTotal = state.grossTotal.add(lineDiscount);
        }
    }

    public boolean isCopyPrintingSupported() {
        return false;
    }

    /**
     * Registers a returnable-package line. A sale takes the next number from itemCounter (1, 2, …)
     * and records quantity and price in packageTable. A void takes the first recorded entry with
     * equal price and quantity by compareTo, reuses its number and removes it from the table. When
     * nothing matches, the void sends number 0.
     */
    protected void addPackageLine(FiscalPrinter.Receipt r, String name, Decimal quantity, Decimal price, boolean storno) throws PrinterException {
        if (currentTransaction != null && ((ReceiptState) currentTransaction).cancelled)
            return;

        checkTransaction(r);
        ReceiptState state = (ReceiptState) currentTransaction;
        int number;

        if (storno) {
            int index = 0;
            while (true) {
                if (index >= state.packageTable.size()) {
                    number = 0;
                    break;
                }
                AbstractFiscalPrinter.ItemRegister.RegisterItem item = state.packageTable.get(index);
                if (item.getPrice().compareTo(price) == 0 && item.getAmount().compareTo(quantity) == 0) {
                    // Entry names hold the number written by the sale branch, such as '2'.
                    number = Integer.valueOf(item.getName()).shortValue();
                    state.packageTable.subtract(item.getName(), item.getAmount(), item.getPrice());
                    break;
                }
                index++;
            }
        } else {
            number = state.itemCounter;
            state.itemCounter = number + 1;
            state.packageTable.addSimple(Integer.valueOf(number).toString(), quantity, price);
        }

        List<Arg> parameters = new ArrayList<>();
        // The quantity is sent as an absolute value with its sign in a separate '1'/'0' flag,
        // followed by the sale/void flag.
        parameters.add(new Arg("", replaceDotWithComma(quantity.abs().format("0.000"))));
        parameters.add(new Arg("", replaceDotWithComma(price.format("0.00"))));
        parameters.add(new Arg("", Integer.toString(number)));
        parameters.add(new Arg("", quantity.signum() > 0 ? "1" : "0"));
        parameters.add(new Arg("", storno ? "0" : "1"));

        sendCommand("", new Arg("", parameters.toArray(new Arg[parameters.size()])));

    }

    @Override
    public void printItem(FiscalPrinter.Receipt r, String name, String unit, FiscalPrinter.VatRate rate,
                        Decimal quantity, Decimal price, FiscalPrinter.Discount discount,
                        String[] aa, String id, boolean b) throws PrinterException {

        // b is passed on as the voided argument. free is always false here, so the line counts as
        // a sale.
        addSaleLine(r, name, unit, rate, quantity, price, discount, aa, id, false, b);
    }

    /**
     * Prints the card terminal's daily summary. The totals rows always appear. The DCC block
     * appears only when the DCC sale or refund count is non-zero. The transaction list appears
     * when printTransactionsOnSpReport is on or the format is not SIMPLIFIED.
     */
    @Override
    public void printReport(PaymentTerminal.ReportData data, PaymentTerminal.ReceiptFormat format) throws PaymentProcessException {
        try {
            Document doc = new Document();
            doc.addLines(printerProtocol.textLine("", true, true));
            doc.addLines(printerProtocol.textLine(data.getClock().format("dd.MM.yyyy HH:mm"), true, true));
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.labelLine("Od rach.:", data.getBeginTime()));
            doc.addLines(printerProtocol.labelLine("Do rach.:", data.getEndTime()));
            doc.addLines(printerProtocol.labelLine("", data.getTerminalId()));
            doc.addLines(printerProtocol.labelLine("MID:", data.getMerchantId()));
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.tableRow("", "", ""));
            doc.addLines(printerProtocol.tableRow("Sprzeda\u017c:", Integer.toString(data.getSaleCount()), data.getSaleAmount().format("0.00")));
            doc.addLines(printerProtocol.tableRow("Sprzeda\u017c anul:", Integer.toString(data.getSaleCancelCount()), data.getSaleCancelAmount().format("0.00")));
            doc.addLines(printerProtocol.tableRow("", Integer.toString(data.getRefundCount()), data.getRefundAmount().format("0.00")));
            doc.addLines(printerProtocol.tableRow("", Integer.toString(data.getRefundCancelCount()), data.getRefundCancelAmount().format("0.00")));
            doc.addLines(printerProtocol.textLine("-------------------------------------", false, true));
            doc.addLines(printerProtocol.tableRow("Razem:", Integer.toString(data.getTransactionCount()), data.getTotalAmount().format("0.00")));
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.tableRow("Wyp\u0142ata got.:", Integer.toString(data.getCashBackCount()), data.getCashBackAmount().format("0.00")));
            doc.addLines(printerProtocol.emptyLine());
            if (data.getDccSaleCount() != 0 || data.getDccRefundCount() != 0) {
                doc.addLines(printerProtocol.textLines(""));
                doc.addLines(printerProtocol.tableRow("Sprzeda\u017c:", Integer.toString(data.getDccSaleCount()), data.getDccSaleAmount().format("0.00")));
                doc.addLines(printerProtocol.tableRow("", Integer.toString(data.getDccRefundCount()), data.getDccRefundAmount().format("0.00")));
                doc.addLines(printerProtocol.emptyLine());
            }
            if (printTransactionsOnSpReport || format != PaymentTerminal.ReceiptFormat.SIMPLIFIED) {
                doc.addLines(printerProtocol.textLine("--------------TRANSAKCJE-------------", false, true));
                for (DailyReport.Transaction transaction : data.getTransactions()) {
                    String type;
                    switch (transaction.getType()) {
                        case SALE:
                            type = "";
                            break;

                        case SALE_CANCEL:
                            type = "";
                            break;

                        case REFUND:
                            type = "";
                            break;

                        case REFUND_CANCEL:
                            type = "";
                            break;

                        default:
                            type = "";
                            break;
                    }

                    List<Line> data1;
                    // EXTENDED, or UNKNOWN with printTransactionsOnSpReport, prints three or four
                    // lines plus a blank per transaction. NORMAL prints one line. Any other format
                    // skips the entry, so SIMPLIFIED with the setting on prints only the two
                    // dashed lines.
                    if (format == PaymentTerminal.ReceiptFormat.EXTENDED || (format == PaymentTerminal.ReceiptFormat.UNKNOWN && printTransactionsOnSpReport)) {
                        String s = String.format("", type, transaction.getTransactionNumber(), transaction.getDate().format(""));

                        doc.addLines(printerProtocol.textLine(s, false, true));

                        s = String.format("", StringUtils.truncate(transaction.getCardNumber(), 16),
                                StringUtils.truncate(transaction.getCardName(), 11), transaction.getCashBackAmount().format("0.00"));

                        doc.addLines(printerProtocol.textLine(s, false, true));

                        // The authorization part is left out only when code, read method and
                        // authorization method are all empty. The parts are truncated to 16, 4 and
                        // 4 characters.
                        s = String.format("",
                                transaction.getAuthorizationCode().length() <= 0 && transaction.getCardReadMethod().length() <= 0 && transaction.getAuthorizationMethod().length() <= 0 ? ""
                                        : String.format("", StringUtils.truncate(transaction.getAuthorizationCode(), 16),
                                        StringUtils.truncate(transaction.getCardReadMethod(), 4), StringUtils.truncate(transaction.getAuthorizationMethod(), 4)),
                                transaction.getAmount().format("0.00"));
                        doc.addLines(printerProtocol.textLine(s, false, true));

                        // The DCC line appears only for a non-zero DCC amount, with the conversion
                        // rate to three decimals.
                        if (!transaction.getDccAmount().isZero()) {
                            s = String.format("", transaction.getCurrencyName(), transaction.getDccConversionRate().format("0.000"), transaction.getDccAmount().format("0.00"));

                            doc.addLines(printerProtocol.textLine(s, false, true));
                        }

                        data1 = printerProtocol.emptyLine();
                    } else if (format == PaymentTerminal.ReceiptFormat.NORMAL) {
                        String s = String.format("", type, StringUtils.truncate(transaction.getCardName(), 7), transaction.getTransactionNumber(), transaction.getAmount().format("0.00"), transaction.getCashBackAmount().format("0.00"));

                        data1 = printerProtocol.textLine(s, false, true);
                    } else continue;
                    doc.addLines(data1);
                }

                doc.addLines(printerProtocol.textLine("-------------------------------------", false, true));
            }
            doc.addLines(printerProtocol.emptyLine());
            printDocument(doc);
        } catch (PrinterException ex) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }

    /**
     * Opens the port on first use. A port string containing ':' goes to openByConfig; any other
     * string is opened as a serial port at 9600 baud, 8 data bits, 1 stop bit and even parity. The
     * timeout is then 5000 ms. Once connected, an open document with no tracked receipt is
     * cancelled, and open() runs if it has not succeeded yet.
     */
    protected void ensureConnected() throws PrinterException {
        if (context.isActive())
            return;

        try {
            if (port.contains(":")) {
                context.openByConfig(port);
            } else
                context.open2(port, CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8, CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_EVEN);
            context.setTimeout(5000);
        } catch (CommException ex) {
            throw new PrinterException(MessageBundle.getInstance().getText(""), createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
        }
        // isBusy sends commands that come back here but return at the isActive check. With no
        // tracked receipt, cancelReceipt only sends the clear command.
        if (currentTransaction == null && isBusy())
            cancelReceipt();
        if (!initialized)
            open();

    }

    @Override
    public void operatorLogOff(FiscalPrinter.Cashier cashier, String ecrNumber) {

    }

    @Override
    public void configure(boolean a0, boolean a1, String a2) {

    }

    /**
     * Card slip footer. It prints the copy or original heading, then AID, card brand, TVR, ATC,
     * response code and authorization code, each only when non-empty, and then the optional
     * description.
     */
    protected Document buildFooter(PaymentTerminal.TransactionData transactionData, boolean isCopy) {
        Document doc = new Document();

        doc.addLines(printerProtocol.emptyLine());

        doc.addLines(printerProtocol.textLine(isCopy ? "KOPIA" : "ORYGINAL", true, true));
        doc.addLines(printerProtocol.emptyLine());

        if (transactionData.getAid().length() != 0)
            doc.addLines(printerProtocol.labelLine("", transactionData.getAid()));

        if (transactionData.getCardBrand().length() != 0)
            doc.addLines(printerProtocol.labelLine("", transactionData.getCardBrand()));

        if (transactionData.getTvr().length() != 0)
            doc.addLines(printerProtocol.labelLine("", transactionData.getTvr()));

        if (transactionData.getAtc().length() != 0)
            doc.addLines(printerProtocol.labelLine("", transactionData.getAtc()));

        if (transactionData.getResponseCode().length() != 0)
            doc.addLines(printerProtocol.labelLine("", transactionData.getResponseCode()));

        if (transactionData.getAuthorizationCode().length() > 0)
            doc.addLines(printerProtocol.labelLine("", transactionData.getAuthorizationCode()));

        if (transactionData.getDescription() != null && transactionData.getDescription().length() > 0) {
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.textLines(transactionData.getDescription()));
        }

        return doc;
    }

    /**
     * Prints a card issue confirmation: heading, the first value, the current time, then the
     * second to fourth values as blocks, each left out when null or empty. Printer errors are
     * rethrown as CardIssueException.
     */
    @Override
    public void apply(Quad cardData) throws CardIssueException {
        try {
            Document doc = new Document();

            doc.addLines(printerProtocol.textLine("POTWIERDZENIE WYDANIA KARTY", true, true));
            doc.addLines(printerProtocol.textLine("" + cardData.getFirst(), true, true));
            doc.addLines(printerProtocol.textLine(DateUtils.now().format("dd.MM.yyyy HH:mm"), true, true));
            doc.addLines(printerProtocol.emptyLine());

            if (cardData.getSecond() != null && cardData.getSecond().length() > 0) {
                doc.addLines(printerProtocol.textLines(cardData.getSecond()));
                doc.addLines(printerProtocol.emptyLine());
            }

            if (cardData.getThird() != null && cardData.getThird().length() > 0) {

                doc.addLines(printerProtocol.textLines(cardData.getThird()));
                doc.addLines(printerProtocol.emptyLine());
            }

            if (cardData.getFourth() != null && cardData.getFourth().length() > 0) {

                doc.addLines(printerProtocol.textLines(cardData.getFourth()));
                doc.addLines(printerProtocol.emptyLine());
            }

            doc.addLines(printerProtocol.emptyLine());

            printDocument(doc);
        } catch (PrinterException ex) {
            throw new CardIssueException(MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }

    /**
     * English footer for DCC slips. It has the same terminal fields as buildFooter, a labelled
     * authorization code, the transaction date, the copy or original heading and a note to keep
     * the receipt.
     */
    protected Document buildDccFooter(PaymentTerminal.TransactionData transactionData, boolean isCopy) {
        Document doc = new Document();

        if (transactionData.getAid().length() != 0)
            doc.addLines(printerProtocol.labelLine("", transactionData.getAid()));

        if (transactionData.getCardBrand().length() != 0)
            doc.addLines(printerProtocol.labelLine("", transactionData.getCardBrand()));

        if (transactionData.getTvr().length() != 0)
            doc.addLines(printerProtocol.labelLine("", transactionData.getTvr()));

        if (transactionData.getAtc().length() != 0)
            doc.addLines(printerProtocol.labelLine("", transactionData.getAtc()));

        if (transactionData.getResponseCode().length() != 0)
            doc.addLines(printerProtocol.labelLine("", transactionData.getResponseCode()));

        if (transactionData.getAuthorizationCode().length() > 0)
            doc.addLines(printerProtocol.labelLine("Auth. code:", transactionData.getAuthorizationCode()));

        doc.addLines(printerProtocol.labelLine("Date:",
                String.format("", transactionData.getTransactionDate())));

        doc.addLines(printerProtocol.textLine(isCopy ? "CARDHOLDER COPY" : "ORIGINAL", true, true));
        doc.addLines(printerProtocol.emptyLine());
        doc.addLines(printerProtocol.textLine("Please retain receipt", false, true));

        if (transactionData.getDescription() != null && transactionData.getDescription().length() > 0) {
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.textLines(transactionData.getDescription()));
        }

        return doc;
    }

    /**
     * Prints a coupon. Only the kupon kind sets a heading text; other kinds keep the initial one.
     * Header and footer images are left out on ZETA and D10. The value prints as a percentage or
     * with the coupon's currency text. A coupon number becomes a Code 128 barcode followed by the
     * same number as text.
     */
    @Override
    public void applyCoupon(Coupon coupon, String a1) throws CouponException {
        try {
            String valueText = coupon.getCurrency() != null && coupon.getCurrency().length() > 0 ? coupon.getCurrency() : "";
            String typeText = "";
            switch (coupon.getKind()) {

                case kupon:
                    typeText = "KUPON";
                    break;

                default:
                    break;
            }


            Document doc = new Document();
            if (imgHeader != null && imgHeader.length() > 0 && printerModel != Model.ZETA && printerModel != Model.D10)
                doc.addLine(printerProtocol.barcode(Line.BarcodeType.GRAPHIC_NO, imgHeader));

            doc.addLines(printerProtocol.textLine(typeText, true, true));
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.labelLine("Kasa:", a1));
            if (coupon.getStartDate() != null)
                doc.addLines(printerProtocol.labelLine("Wa\u017cny od:", coupon.getStartDate().format("dd-MM-yyyy")));
            if (coupon.getEndDate() != null)
                doc.addLines(printerProtocol.labelLine("Wa\u017cny do:", coupon.getEndDate().format("dd-MM-yyyy")));
            if (coupon.getDescription() != null && coupon.getDescription().length() > 0)
                doc.addLines(printerProtocol.labelLine("Opis:", coupon.getDescription()));
            doc.addLines(coupon.getValueType() == Coupon.ValueType.procent ? printerProtocol.amountLine("", coupon.getAmount().format("0.00") + " %", true, false) : printerProtocol.amountLine("", coupon.getAmount().format("0.00") + valueText, true, false));
            if (coupon.getNumber() != null && coupon.getNumber().length() > 0) {
                doc.addLine(printerProtocol.barcode(Line.BarcodeType.C128, coupon.getNumber()));
                doc.addLines(printerProtocol.textLine(coupon.getNumber(), false, true));
            }
            doc.addLines(printerProtocol.emptyLine());

            if (imgFooter != null && imgFooter.length() > 0 && printerModel != Model.ZETA && printerModel != Model.D10)
                doc.addLine(printerProtocol.barcode(Line.BarcodeType.GRAPHIC_NO, imgFooter));

            printDocument(doc);
        } catch (PrinterException ex) {
            throw new CouponException(ex.getLocalizedMessage(), false);
        }
    }

    /**
     * Polish card slip header. It has the heading, an optional copy line, a type line chosen by
     * the language value and the date, then terminal and card fields from the transaction data,
     * the card validity and the amount and cashback lines.
     */
    protected Document buildHeader(PaymentTerminal.TransactionData transactionData, boolean isCopy) {
        Document doc = new Document();

        doc.addLines(printerProtocol.textLine("POTWIERDZENIE", true, true));

        if (isCopy)
            doc.addLines(printerProtocol.textLine("", true, true));

        doc.addLines(printerProtocol.textLine(transactionData.getLanguage().compareTo("") == 0 ? "" : "", true, true));
        doc.addLines(printerProtocol.emptyLine());

        if (transactionData.getTransactionDate() != null)
            doc.addLines(printerProtocol.labelLine("", String.format("", transactionData.getTransactionDate())));


        doc.addLines(printerProtocol.labelLine("Kasa:", String.valueOf(transactionData.getTimeoutSeconds())));
        doc.addLines(printerProtocol.labelLine("Kasjer: ", transactionData.getMessage()));
        doc.addLines(printerProtocol.labelLine("", String.valueOf(transactionData.getSequenceNumber())));
        doc.addLines(printerProtocol.labelLine("", transactionData.getReferenceNumber()));
        doc.addLines(printerProtocol.labelLine("MID:", transactionData.getCardholderName()));
        doc.addLines(printerProtocol.labelLine("Nr rachunku:", String.valueOf(transactionData.getRetryCount())));


        if (transactionData.getPaymentScheme().length() > 0)
            doc.addLines(printerProtocol.labelLine("Karta:", transactionData.getPaymentScheme()));

        // Validity uses the two-digit year and the month of getDateTime plus one, because
        // Calendar.MONTH counts from 0. A formatted year of '00' masks both parts as '**'.
        String year = String.format("", transactionData.getDateTime().get(Calendar.YEAR) % 100);
        String month = String.format("", transactionData.getDateTime().get(Calendar.MONTH) + 1);

        if (year.equals("00")) {
            year = "**";
            month = "**";
        }

        doc.addLines(printerProtocol.labelLine("Wa\u017cna do:", String.format("", month, year)));

        if (transactionData.getCardExpiry().length() > 0) {
            doc.addLines(printerProtocol.textLines(transactionData.getCardExpiry() + " (" + transactionData.getTerminalId() + ")"));
        }

        doc.addLines(printerProtocol.emptyLine());

        // The amount arrives in hundredths, so 1250 becomes 12.50. It prints only when non-zero,
        // under a label chosen by the language value.
        Decimal amount = Amounts.fromInt(transactionData.getReceiptCopies()).divide(Amounts.fromInt(100), 2);

        if (!amount.isZero()) {
            doc.addLines(!transactionData.getLanguage().equals("") ? printerProtocol.amountLine("Sprzeda\u017c:", amount.format("0.00") + "", true, true) : printerProtocol.amountLine("Uznanie:", amount.format("0.00") + "", true, true));
        }

        if (!transactionData.getCashback().isZero())
            doc.addLines(printerProtocol.amountLine("Cashback:", transactionData.getCashback().format("0.00") + "", true, true));

        doc.addLines(printerProtocol.emptyLine());

        return doc;
    }

    /**
     * English DCC header. It has terminal and card data, validity masked as in buildHeader, an
     * operation line (voided, refund or sale) and the amount in hundredths. It also has the
     * exchange rate to six decimals, an optional markup line, the total in the card currency and
     * the acceptance statement.
     */
    protected Document buildDccHeader(PaymentTerminal.TransactionData transactionData, boolean isVoid) {
        Document doc = new Document();

        doc.addLines(printerProtocol.labelLine("POS ID:", String.valueOf(transactionData.getTimeoutSeconds())));

        doc.addLines(printerProtocol.labelLine("Cashier:", transactionData.getMessage()));

        doc.addLines(printerProtocol.labelLine("Slip number:", String.valueOf(transactionData.getRetryCount())));
        doc.addLines(printerProtocol.labelLine("Tran. number:", String.valueOf(transactionData.getSequenceNumber())));

        doc.addLines(printerProtocol.labelLine("", transactionData.getReferenceNumber()));
        doc.addLines(printerProtocol.labelLine("MID:", transactionData.getCardholderName()));

        doc.addLines(printerProtocol.labelLine("Card:", transactionData.getPaymentScheme()));

        String year = String.format("", transactionData.getDateTime().get(Calendar.YEAR) % 100);
        String month = String.format("", transactionData.getDateTime().get(Calendar.MONTH) + 1);

        if (year.equals("00")) {
            year = "**";
            month = "**";
        }

        doc.addLines(printerProtocol.labelLine("Valid to:", String.format("", month, year)));

        doc.addLines(printerProtocol.textLines(transactionData.getCardExpiry() + " (" + transactionData.getTerminalId() + ")"));
        doc.addLines(printerProtocol.emptyLine());

        doc.addLines(printerProtocol.textLine(isVoid ? "TRANSACTION VOIDED" : (transactionData.getLanguage().compareTo("") == 0 ? "REFUND" : "SALE"), true, true));

        Decimal amount = Amounts.fromInt(transactionData.getReceiptCopies()).divide(Amounts.fromInt(100), 2);

        doc.addLines(printerProtocol.labelLine("Transaction Amount:", amount.format("0.00") + ""));

        if (!transactionData.getCashback().isZero())
            doc.addLines(printerProtocol.labelLine("Cashback:", transactionData.getCashback().format("0.00")));

        doc.addLines(printerProtocol.labelLine("Exchange Rate*:", "" + transactionData.getAmount().toScaledString(6) + " " + transactionData.getAid()));

        if (!transactionData.getCashback().isZero())
            doc.addLines(printerProtocol.labelLine("Commision:", transactionData.getCashback().format("0.00")));

        // The markup line needs a receipt number, and it uses getTvr as its label when that text
        // is non-empty.
        if (transactionData.getReceiptNumber() != null && transactionData.getReceiptNumber().length() != 0) {
            List<Line> tempText = transactionData.getTvr() != null && transactionData.getTvr().length() != 0 ?
                    printerProtocol.labelLine(transactionData.getTvr(), transactionData.getReceiptNumber() + "%") :
                    printerProtocol.labelLine("", transactionData.getReceiptNumber() + "%");

            doc.addLines(tempText);
        }

        doc.addLines(printerProtocol.labelLine("Transaction currency:", transactionData.getAid()));
        doc.addLines(printerProtocol.emptyLine());

        doc.addLines(printerProtocol.textLine("Total Transaction Amount", true, true));

        doc.addLines(printerProtocol.textLine(transactionData.getDccAmount().format("0.00") + " " + transactionData.getAid(), true, true));

        doc.addLines(printerProtocol.emptyLine());

        // A non-empty signature text becomes the statement after line breaks are substituted into
        // it. Otherwise the statement is built here, and the reference-rate paragraph is included
        // only when a receipt number is present.
        String statement = (transactionData.getSignature() != null && transactionData.getSignature().length() > 0) ? transactionData.getSignature().replace("", "\n") : ("* THIS CURRENCY CONVERSION AND EXCHANGE RATE IS PROVIDED BY " + transactionData.getProcessorName() + "\n\n" + (transactionData.getReceiptNumber() == null || transactionData.getReceiptNumber().length() == 0 ? "" : "** MARK-UP IS SHOWN AS A % AGAINST THE EXCHANGE RATE PUBLISHED BY THE EUROPEAN CENTRAL BANK FOR REFERENCE ONLY\n\n") + "I ACCEPT THAT I HAVE BEEN GIVEN A CHOICE OF CURRENCIES FOR PAYMENT. I ACCEPT THE CONVERSION RATE, THE FINAL AMOUNT AND THAT THE SELECTED TRANSACTION CURRENCY IS \"" + transactionData.getAid() + "\"");

        doc.addLines(printerProtocol.textLine(statement, false, true));

        // Void slips leave out the request to charge or credit the account.
        if (!isVoid) {
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(transactionData.getLanguage().compareTo("") == 0 ? printerProtocol.textLine("Please credit my account", false, true) : printerProtocol.textLine("Please charge my account", false, true));
        }

        doc.addLines(printerProtocol.emptyLine());

        return doc;
    }

    /**
     * Prints a transport or pickup order. The heading follows the order type (eat-in, takeaway),
     * then a3, with the transport heading last; a4 adds a second heading line. Customer, driver,
     * phone and address lines appear only when their data is present.
     */
    @Override
    public void printTransportOrder(TransportOrder.CustomerAddress customer, String orderNumber, String driverName,
                                 boolean a3, boolean a4,
                                 CalendarDate deliveryDate,
                                 OrderType orderType,
                                 String customerPhone) throws ItemProcessingException {
        try {
            Document doc = new Document();
            doc.addLines(orderType == OrderType.EAT_IN ? printerProtocol.textLine("", true, true) : (orderType == OrderType.TAKEAWAY ?
                    printerProtocol.textLine("NA WYNOS", true, true) : (a3 ?
                    printerProtocol.textLine("", true, true) :
                    printerProtocol.textLine("ZLECENIE TRANSPORTU", true, true))));

            if (a4)
                doc.addLines(printerProtocol.textLine("", true, true));

            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.labelLine("Data:", DateUtils.now().format("dd.MM.yyyy HH:mm")));

            if (deliveryDate != null)
                doc.addLines(printerProtocol.labelLine("Data dostawy:", deliveryDate.format("dd.MM.yyyy HH:mm")));

            doc.addLines(printerProtocol.emptyLine());

            if (customer != null && customer.getCustomerName() != null)
                doc.addLines(printerProtocol.labelLine("", customer.getCustomerName()));

            if (driverName != null && driverName.length() > 0)
                doc.addLines(printerProtocol.labelLine("Nazwa kierowcy:", driverName));

            // The phone number passed in is used only when driverName is null. Otherwise the
            // customer's stored phone is used, if there is one.
            if (driverName == null && customerPhone != null) {
                doc.addLines(printerProtocol.labelLine("Numer telefonu:", customerPhone));
            } else if (customer != null && customer.getPhoneNumber() != null)
                doc.addLines(printerProtocol.labelLine("Numer telefonu:", customer.getPhoneNumber()));

            if (customer != null) {
                String address = "";
                if (customer.getStreetBuildingApartment() != null)
                    address = customer.getStreetBuildingApartment() + " ";

                if (customer.getCityZipCode() != null)
                    address += customer.getCityZipCode();

                doc.addLines(printerProtocol.textLines("Adres:"));
                // A combined address longer than the line width prints street and city-zip as
                // separate lines. At width 42 a 50-character address splits, while a 30-character
                // one stays on one line.
                if (address.length() > getDefaultWidth()) {
                    doc.addLines(printerProtocol.textLines(customer.getStreetBuildingApartment()));
                    doc.addLines(printerProtocol.textLines(customer.getCityZipCode()));
                } else if (address.length() > 0) {
                    doc.addLines(printerProtocol.textLines(address));
                }
                if (customer.getCity() != null) {
                    doc.addLines(printerProtocol.textLines(customer.getCity()));
                }
            }

            if (orderNumber != null && orderNumber.length() > 0)
                doc.addLines(printerProtocol.labelLine("Zam\u00f3wienie kuchenne:", orderNumber));

            doc.addLines(printerProtocol.emptyLine());
            printDocument(doc);
        } catch (PrinterException ex) {
            throw new ItemProcessingException(MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }

    public int getMaxLength() {
        return 800;
    }


    /**
     * Requests a fiscal-memory report by dates. Monthly types send one month value and the other
     * types send a date range. The timeout is 5 s per day: monthly types use 30 days (150 s), and
     * a range uses daysBetween with a floor of 5. So 2 days wait 25 s and 60 days wait 300 s.
     */
    @Override
    public void printPeriodicReport(CalendarDate fromDate, CalendarDate toDate, FiscalPrinter.ReportType type) throws PrinterException {
        String monthText = fromDate.format("");
        String dateFrom = fromDate.format("");
        String dateTo = toDate.format("");
        String reportType = type != FiscalPrinter.ReportType.MONTHLY_FULL && type != FiscalPrinter.ReportType.FULL ? "3" : "1";
        int d = 30;
        String intervalNum = type != FiscalPrinter.ReportType.MONTHLY_FULL && type != FiscalPrinter.ReportType.MONTHLY_SUMMARY
                ? "" + dateFrom + "" + dateTo
                : "" + monthText;

        getClock();
        if (type != FiscalPrinter.ReportType.MONTHLY_FULL && type != FiscalPrinter.ReportType.MONTHLY_SUMMARY) {
            d = toDate.daysBetween(fromDate);
            if (d < 5)
                d = 5;
        }

        sendCommandWithTimeout("", 5000 * d, new Arg("", reportType), new Arg("", intervalNum));
    }

    /**
     * DCC slip for a confirmed transaction. It prints the DCC header, the optional message, a
     * signature note for the matching language value, a contactless note and the DCC footer.
     */
    public void printDccConfirmedSlip(PaymentTerminal.TransactionData t, boolean isCopy) throws PaymentProcessException {
        try {
            Document doc = new Document();
            doc.append(buildDccHeader(t, false));
            if (t.getMessage() != null && t.getMessage().length() > 0) {
                doc.addLines(printerProtocol.textLine(t.getMessage(), false, true));

                doc.addLines(printerProtocol.emptyLine());
            }

            if (t.getLanguage().compareTo("") == 0) {
                doc.addLines(printerProtocol.textLine("Signature not required", false, true));
            }

            if (t.getVerificationMethod() == PaymentTerminal.TransactionData.CardholderVerification.CONTACTLESS) {
                doc.addLines(printerProtocol.textLine("Contactless", false, true));
            }

            doc.append(buildDccFooter(t, isCopy));
            printDocument(doc);
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    public boolean isOnlineCapable() {
        return true;
    }

    /**
     * Cancellation or signature slip. DCC transactions with a tip go to printDccSignatureSlip.
     * Otherwise an original gets the account request, blank space and a signature line, and a copy
     * gets the 'signature correct' note instead.
     */
    @Override
    public void printCancellation(PaymentTerminal.TransactionData t, boolean isCopy) throws PaymentProcessException {
        if (t.getDccAmount() != null && (!t.getDccAmount().isZero()) &&
                t.getTip() != null && (!t.getTip().isZero())) {
            printDccSignatureSlip(t, isCopy);
            return;
        }
        try {
            Document doc = new Document();
            doc.append(buildHeader(t, false));

            List<Line> document1;
            if (isCopy)
                document1 = printerProtocol.textLine("Podpis prawid\u0142owy", false, true);
            else {
                doc.addLines(t.getLanguage().compareTo("") == 0 ? (printerProtocol.textLine("Prosz\u0119 uzna\u0107 moje konto", false, true)) : (printerProtocol.textLine("Prosz\u0119 obci\u0105\u017cy\u0107 moje konto", false, true)));
                doc.addLines(printerProtocol.emptyLine());
                doc.addLines(printerProtocol.emptyLine());
                doc.addLines(printerProtocol.textLine("..................................", false, true));
                document1 = printerProtocol.textLine("podpis", false, true);
            }
            doc.addLines(document1);

            doc.append(buildFooter(t, isCopy));
            printDocument(doc);
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    /**
     * DCC slip for a PIN-verified transaction, with the signature note only for the matching
     * language value.
     */
    public void printDccPinSlip(PaymentTerminal.TransactionData t, boolean isCopy) throws PaymentProcessException {
        try {
            Document doc = new Document();
            doc.append(buildDccHeader(t, false));
            if (t.getLanguage().compareTo("") == 0) {
                doc.addLines(printerProtocol.textLine("Signature not required", false, true));
            }

            doc.addLines(printerProtocol.textLine("PIN Verified", false, true));

            doc.append(buildDccFooter(t, isCopy));
            printDocument(doc);
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    @Override
    public void printSale(FiscalPrinter.Cashier cachier, String title, String timestamp, String title2, FiscalPrinter.Payment[] payment) throws PrinterException {
        printPaymentSlip(false, cachier, title, timestamp, title2, payment);
    }

    /**
     * Prints free-form lines. The optional Acceptable is asked before each line. A refusal adds a
     * cancellation notice and stops the loop, but the lines gathered so far are still printed.
     * Barcodes and QR codes are single lines. Graphics print only in ONLINE mode or on MERA_PLUS
     * and SIGMA, and unknown line types are dropped.
     */
    @Override
    public void printNonFiscalItems(FiscalPrinter.Acceptable acceptable, PrintLine[] printLines) throws PrinterException {
        Document doc = new Document();

        for (PrintLine line : printLines) {

            if (acceptable != null && !acceptable.canContinue()) {
                doc.addLines(printerProtocol.textLine("WYDRUK ANULOWANY", true, true));
                break;
            }
            List<Line> dataObject;
            if (line.getType() == PrintLine.PrintLineType.EMPTY) {

                dataObject = printerProtocol.emptyLine();
            } else if (line.getType() == PrintLine.PrintLineType.TEXT) {

                dataObject = printerProtocol.styledText(line.getText(),
                        line.isBold(),
                        line.isDoubleWidth(),
                        line.isCentered());
            } else if (line.getType() == PrintLine.PrintLineType.BARCODE) {
                doc.addLine(printerProtocol.barcode(Line.BarcodeType.C128, line.getText()));
                continue;
            } else if (line.getType() == PrintLine.PrintLineType.QR) {
                doc.addLine(printerProtocol.barcode(Line.BarcodeType.QR_CODE, line.getText()));
                continue;
            } else if (line.getType() == PrintLine.PrintLineType.GRAPHIC) {
                if (connectionMode != Mode.ONLINE && printerModel != Model.MERA_PLUS && printerModel != Model.SIGMA)
                    continue;
                doc.addLine(printerProtocol.barcode(Line.BarcodeType.GRAPHIC_NO, line.getText()));
                continue;
            } else {
                continue;
            }

            doc.addLines(dataObject);
        }
        printDocument(doc);
    }


    /**
     * DCC signature slip: an original gets blank space and a cardholder signature line, and a copy
     * gets a 'signature is correct' note.
     */
    public void printDccSignatureSlip(PaymentTerminal.TransactionData t, boolean isCopy) throws PaymentProcessException {
        try {
            Document doc = new Document();
            doc.append(buildDccHeader(t, false));
            List<Line> dataObject;
            if (isCopy) {

                dataObject = printerProtocol.textLine("Signature is correct", false, true);
            } else {

                doc.addLines(printerProtocol.emptyLine());
                doc.addLines(printerProtocol.emptyLine());
                doc.addLines(printerProtocol.textLine("..................................", false, true));
                dataObject = printerProtocol.textLine("Cardholder signature", false, true);
            }

            doc.addLines(dataObject);
            doc.append(buildDccFooter(t, isCopy));
            printDocument(doc);
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    @Override
    public void printTransactionReceipt(PaymentTerminal.TransactionData transactionData, boolean isCopy)
            throws PaymentProcessException {
        printZReport(transactionData, isCopy);
    }

    @Override
    public void printPaymentWithMethods(FiscalPrinter.Cashier cashier, String cashierCodeAndName, String timeStamp, String value,
                                        FiscalPrinter.Payment[] payments) throws PrinterException {
        printPaymentSlip(true, cashier, cashierCodeAndName, timeStamp, value,
                payments);
    }

    /**
     * DCC void slip, with the optional error text between the voided header and the footer.
     */
    public void printDccVoidSlip(PaymentTerminal.TransactionData t, boolean isCopy) throws PaymentProcessException {
        try {
            Document doc = new Document();
            doc.append(buildDccHeader(t, true));

            if (t.getErrorMessage() != null && t.getErrorMessage().length() > 0)
                doc.addLines(printerProtocol.textLine(t.getErrorMessage(), false, true));

            doc.append(buildDccFooter(t, isCopy));

            printDocument(doc);
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }


    /**
     * Prints a non-fiscal document from a PrinterModel. Mode 0 gives the full table (per-line net,
     * rate, tax and gross), the VAT summary, totals and packages. Modes 1 and 3 list name and
     * quantity. Any other mode prints heading and closing with no items. The signature label is
     * the train manager's for mode 1 and the employee's for modes 0 and 3.
     */
    @Override
    public void print(PrinterModel document, FiscalPrinter.SaleItem[] saleItems, String title, int mode) throws PrinterException {
        try {
            Document doc = new Document();
            doc.addLines(printerProtocol.textLine(title, true, true));
            doc.addLines(printerProtocol.labelLine("Numer dokumentu: ", document.getDocumentNumber()));

            if (document.getDocumentDate() != null)
                doc.addLines(printerProtocol.labelLine("Data wystawienia: ", document.getDocumentDate().format("dd-MM-yyyy")));

            doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
            if (mode == 0) {
                doc.addLines(printerProtocol.textLine("Nazwa        Ilo\u015b\u0107*Cena  Jedn.   Brutto   ", false, true));
                doc.addLines(printerProtocol.textLine(" Wart.Netto  Stawka  Podatek  Wart.Brutto ", false, true));
            } else if (mode == 1 || mode == 3) {
                doc.addLines(printerProtocol.textLine("", false, true));
            }
            doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));

            for (PrinterModel.Line saleItem : document.getItems()) {

                List<Line> data2;
                if (mode == 0) {
                    // With line discounts on and a non-zero discount, the base price is shown and
                    // a second line gives the negated discount, labelled 'Rabat:' for a positive
                    // discount. Otherwise the line shows the already discounted price.
                    if (!saleItem.getDiscountValue().isZero() && printLineDiscount) {

                        String s = " " + saleItem.getQuantity().format("0.000") + "*" + saleItem.getPriceBaseBrutto().format("0.00");
                        // The product name fills whatever width the quantity×price suffix leaves.
                        // ' 2.000*12.50' is 12 characters, so at width 42 the name gets 30.
                        String line = StringUtils.fitLeft(saleItem.getProductName(),
                                getDefaultWidth() - s.length(),
                                getDefaultWidth() - s.length(),
                                ' ') + s;

                        doc.addLines(printerProtocol.textLines(line));

                        line = saleItem.getDiscountValue().isPositive() ?
                                StringUtils.fitLeft("Rabat:", 30, 30, ' ') + StringUtils.fitLeft(saleItem.getDiscountValue().negate().format("0.00"), 12, 12, ' ') :
                                StringUtils.fitLeft("", 30, 30, ' ') + StringUtils.fitLeft(saleItem.getDiscountValue().negate().format("0.00"), 12, 12, ' ');

                        data2 = printerProtocol.textLines(line);
                    } else {
                        String s = " " + saleItem.getQuantity().format("0.000") + "*" + saleItem.getPriceBrutto().format("0.00");
                        String line = StringUtils.fitLeft(saleItem.getProductName(),
                                getDefaultWidth() - s.length(),
                                getDefaultWidth() - s.length(),
                                ' ') + s;

                        data2 = printerProtocol.textLines(line);

                    }
                    doc.addLines(data2);

                    // Second row: 3 spaces, then net in 10 columns, rate in 5, tax in 10 and gross
                    // in 14, 42 columns in all.
                    String line = "   " + StringUtils.fitLeft(saleItem.getAmountNetto().format("0.00"), 10, 10, ' ');
                    line += StringUtils.padLeft(saleItem.getVatRate() + "%", 5, ' ');
                    line += StringUtils.padLeft(saleItem.getVatAmount().format("0.00"), 10, ' ');
                    line += StringUtils.padLeft(saleItem.getAmountBrutto().format("0.00"), 14, ' ');

                    data2 = printerProtocol.textLines(line);
                } else {
                    if (mode != 1 && mode != 3)
                        continue;

                    data2 = printerProtocol.labelLine(saleItem.getProductName(), saleItem.getQuantity().format("0.000"));
                }
                doc.addLines(data2);
            }


            if (mode == 0) {
                doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
                doc.addLines(printerProtocol.textLines("St.VAT  Wart.Netto  Wart.VAT  Wart.Brutto "));
                doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
                for (int i = 0; i < document.getVatInfo().length; i++) {
                    TaxSummary tax = document.getVatInfo()[i];

                    String line = StringUtils.fitLeft(tax.getVatRate().getName() + "%", 5, 5, ' ');
                    line += StringUtils.padLeft(tax.getNetto().format("0.00"), 12, ' ');
                    line += StringUtils.padLeft(tax.getVat().format("0.00"), 12, ' ');
                    line += StringUtils.padLeft(tax.getBrutto().format("0.00"), 13, ' ');

                    doc.addLines(printerProtocol.textLines(line));
                }
                doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
                String line = "    " + StringUtils.padLeft(document.getVatTotalNetto().format("0.00"), 13, ' ');
                line += StringUtils.padLeft(document.getVatTotalVat().format("0.00"), 12, ' ');
                line += StringUtils.padLeft(document.getVatTotalBrutto().format("0.00"), 13, ' ');
                doc.addLines(printerProtocol.textLines(line));
                doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
                doc.addLines(printerProtocol.amountLine("Suma: ", document.getTotal().format("0.00"), true, false));

                if (!document.getPackagesReturnedAmount().isZero() || !document.getPackagesSoldAmount().isZero()) {

                    doc.addLines(printerProtocol.emptyLine());
                    doc.addLines(printerProtocol.textLine("", false, true));
                    doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
                    if (!document.getPackagesReturnedAmount().isZero()) {
                        for (PrinterModel.Payment reduction : document.getPackagesReturned()) {
                            String s = "" + StringUtils.fitLeft(reduction.getProductName(), 14, 14, ' ');
                            s += StringUtils.padLeft(reduction.getQuantity().negate().format("0"), 5, ' ') + "*";
                            s += StringUtils.fitLeft(reduction.getPrice().format("0.00"), 8, 8, ' ');
                            s += StringUtils.padLeft(reduction.getAmount().negate().format("0.00"), 8, ' ');

                            doc.addLines(printerProtocol.textLines(s));
                        }

                    }
                    if (!document.getPackagesSoldAmount().isZero()) {
                        for (PrinterModel.Payment reduction : document.getPackagesSold()) {
                            String s = "" + StringUtils.fitLeft(reduction.getProductName(), 14, 14, ' ');
                            s += StringUtils.padLeft(reduction.getQuantity().format("0"), 5, ' ') + "*";
                            s += StringUtils.fitLeft(reduction.getPrice().format("0.00"), 8, 8, ' ');
                            s += StringUtils.padLeft(reduction.getAmount().format("0.00"), 8, ' ');

                            doc.addLines(printerProtocol.textLines(s));
                        }

                    }

                    doc.addLines(printerProtocol.amountLine("Suma: ", document.getTotalPackages().format("0.00"), false, false));
                    doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));


                }
            } else if (mode == 1 || mode == 3) {
                doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
            }
            if (!document.getNote().isEmpty()) {

                doc.addLines(printerProtocol.emptyLine());
                doc.addLines(printerProtocol.textLine(document.getNote(), false, true));
            }

            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.textLine("..................................", false, true));
            if (mode == 1)
                doc.addLines(printerProtocol.textLine("Podpis Kierownika Poci\u0105gu", false, true));

            if (mode == 0 || mode == 3)
                doc.addLines(printerProtocol.textLine("Podpis pracownika", false, true));

            doc.addLines(printerProtocol.emptyLine());
            printDocument(doc);
        } catch (PrinterException ex) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }

    /**
     * Reads the printer's rate table into vatRates in slot order. Each entry loses its first
     * character before it is parsed. The two special markers become the sentinels 100 and 101, so
     * the array stays numeric and every slot keeps the position that becomes its VAT letter.
     */
    protected void loadVatRates() throws PrinterException {
        String vatInfo = sendCommand("").getText("");
        String[] rates = StringUtils.split(vatInfo, "");
        vatRates = new Decimal[rates.length];
        for (int i = 0; i < rates.length; i++) {
            String rateText = rates[i].substring(1);
            // special markers of the printer's rate table
            if (rateText.equals("="))
                rateText = "100";
            else if (rateText.equals("?"))
                rateText = "101";

            vatRates[i] = Amounts.parse(rateText);
        }
    }

    /**
     * Only the line index is kept; writeText always writes whole lines.
     */
    @Override
    public void moveTo(int i, int line) {
        displayLine = line;
    }

    /**
     * Converts UTF-8 text to the printer charset and replaces characters matched by a
     * charset-specific pattern with '_'. Every name, address and description sent inside a command
     * passes through here.
     */
    @Override
    protected String encodeText(String line) {
        return StringUtils.convertEncoding(line, StringUtils.Encoding.UTF8, charset).replaceAll(charset == StringUtils.Encoding.LATINII ?
                "" :
                "", "_");
    }

    public boolean isStatusSupported() {
        return true;
    }

    @Override
    @SneakyThrows
    public void printDailyReport(FiscalPrinter.Payment2[] fields, FiscalPrinter.Cashier cashier, String ecrNumber) {
        waitForPrinterReady();
        if (cashier != null && (getCashierName(cashier).length() > 0))
            sendCommand("", new Arg("", encodeText(getCashierName(cashier))));
        sendCommand("", new Arg("", "1"), new Arg("", "1"));
    }

    /**
     * True only in ONLINE mode and when a probe command completes. A non-zero status still counts
     * as online, because sendRawCommand returns it rather than throwing.
     */
    @Override
    public boolean isOnline() {
        if (printerProtocol.getMode() != Mode.ONLINE)
            return false;

        try {
            sendCommand("");
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sends the e-document identifiers from the callback. For each kind of
     * getAvailablePaymentTypes (ids 1 to 6), a non-blank line becomes a nested pair of id and
     * text. Nothing is sent when the callback is null or every line is blank. Failures are
     * rethrown with a Polish message, and the cause is kept.
     */
    protected void sendTransactionIds(FiscalPrinter.Callback callback) throws PrinterException {
        if (callback == null)
            return;

        try {
            List<Arg> dataList = new ArrayList<>();
            FiscalPrinter.Callback.NamedId[] ids = getAvailablePaymentTypes();
            for (FiscalPrinter.Callback.NamedId id : ids) {
                int i = id.getId();
                if (!callback.getLine(i).trim().isEmpty())
                    dataList.add(new Arg("", new Arg("", Integer.toString(i)), new Arg("", callback.getLine(i))));
            }
            if (dataList.size() == 0)
                return;
            sendCommand("", dataList.toArray(new Arg[dataList.size()]));
        } catch (PrinterException ex) {
            throw new PrinterException("B\u0142\u0105d podczas ustawiania identyfikatora transakcji e-Dokumentu", ex);
        }
    }

    /**
     * Confirmation slip with an optional message and a contactless line. DCC transactions with a
     * tip use printDccConfirmedSlip.
     */
    @Override
    public void printSummary(PaymentTerminal.TransactionData t, boolean isCopy) throws PaymentProcessException {
        if (t.getDccAmount() != null && (!t.getDccAmount().isZero()) &&
                t.getTip() != null && (!t.getTip().isZero())) {
            printDccConfirmedSlip(t, isCopy);
            return;
        }
        try {
            Document doc = new Document();
            doc.append(buildHeader(t, false));
            if (t.getMessage() != null && t.getMessage().length() > 0) {
                doc.addLines(printerProtocol.textLine(t.getMessage(), false, true));
                doc.addLines(printerProtocol.emptyLine());
            }
            doc.addLines(printerProtocol.textLine("Transakcja potwierdzona", false, true));
            if (t.getVerificationMethod() == PaymentTerminal.TransactionData.CardholderVerification.CONTACTLESS) {
                doc.addLines(printerProtocol.textLine("", false, true));
            }
            doc.append(buildFooter(t, isCopy));
            printDocument(doc);
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    public boolean hasHorecaSupport() {
        return true;
    }

    @Override
    public void clearLine2(int line) {
        if (isDisplayEnabled()) {
            logger.log(Level.FINER, new StringBuilder().append("-> ").append("display.clearLine()").toString());
            logger.log(Level.FINER, new StringBuilder().append("<- ").append("display.clearLine()").toString());
        }
    }

    /**
     * The six identifier kinds, ids 1 to 6, that sendTransactionIds asks the callback about.
     */
    @Override
    public FiscalPrinter.Callback.NamedId[] getAvailablePaymentTypes() {
        return new FiscalPrinter.Callback.NamedId[]{new LineTextStore.NamedEntry(1, "Telefon"), new LineTextStore.NamedEntry(2, "Email"),
                new LineTextStore.NamedEntry(3, "Kod klienta"), new LineTextStore.NamedEntry(4, "Kod klienta 2"),
                new LineTextStore.NamedEntry(5, "Kod sieci handlowej"), new LineTextStore.NamedEntry(6, "Inne")};
    }

    /**
     * Failures are logged at SEVERE and not rethrown.
     */
    @Override
    public void openDrawer() {
        try {
            sendCommand("");
        } catch (PrinterException e) {
            logger.logWithCause(Level.SEVERE, MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.Blad_podczas_otwierania_szuflady"), e);
        }
    }

    /**
     * Sets up the driver once. It loads the VAT table and programs payment-form names 1 to 6. It
     * then reads the device info to set model, connection mode and line width, and pushes these
     * into printerProtocol. A VAT failure clears initialized so a later call tries again; a
     * settings failure is only logged.
     */
    @Override
    public void open() throws PrinterException {
        if (initialized)
            return;
        initialized = true;
        try {
            loadVatRates();
        } catch (PrinterException e) {
            initialized = false;
            throw e;
        }
        try {
            loadSettings(false);
        } catch (PrinterException e) {
            logger.logWithCause(Level.WARNING, e.getMessage(), e);
        }
        // The payment names are sent with openAllowed false, so any error status is neither looked
        // up nor thrown, and each of the six is sent.
        sendRawCommand(false, "", new Arg("", "1"), new Arg("", encodeText(paymentNames[0])), new Arg("", "1"));
        sendRawCommand(false, "", new Arg("", "2"), new Arg("", encodeText(paymentNames[1])), new Arg("", "1"));
        sendRawCommand(false, "", new Arg("", "3"), new Arg("", encodeText(paymentNames[2])), new Arg("", "1"));
        sendRawCommand(false, "", new Arg("", "4"), new Arg("", encodeText(paymentNames[3])), new Arg("", "1"));
        sendRawCommand(false, "", new Arg("", "5"), new Arg("", encodeText(paymentNames[4])), new Arg("", "1"));
        sendRawCommand(false, "", new Arg("", "6"), new Arg("", encodeText(paymentNames[5])), new Arg("", "1"));
        Response info = sendCommand("");
        // Model detection takes the first matching substring of the upper-cased info text, in the
        // order written. Text that matches nothing gives OTHER.
        printerModel = info.getText("").toUpperCase().contains("") ? Model.D10
                : info.getText("").toUpperCase().contains("ZETA") ? Model.ZETA
                : info.getText("").toUpperCase().contains("SIGMA") ? Model.SIGMA
                : info.getText("").toUpperCase().contains("MERA") ? Model.MERA
                : info.getText("").toUpperCase().contains("MERA+") ? Model.MERA_PLUS
                : info.getText("").toUpperCase().contains("") ? Model.T10
                : info.getText("").toUpperCase().contains("CUBE") ? Model.CUBE : Model.OTHER;
        connectionMode = info.getText("").toUpperCase().contains("ONLINE") ? Mode.ONLINE : Mode.BASIC;
        // SIGMA prints 48 columns and other models 42. CUBE gets a 15 s port timeout, which
        // sendCommandTimed restores after each of its temporary changes.
        lineWidth = printerModel == Model.SIGMA ? 48 : 42;
        if (printerModel == Model.CUBE) {
            context.setTimeout(15000);
        }
        printerProtocol.setLineWidth(lineWidth);
        printerProtocol.setModel(printerModel);
        printerProtocol.setMode(connectionMode);
    }

    public boolean supportsTransactionIds() {
        return true;
    }

    @Override
    public void clear() {
        if (isDisplayEnabled()) {
            try {
                logger.log(Level.FINER, new StringBuilder().append("-> ").append("display.clear()").toString());
                sendCommand("", new Arg("", ""));
                logger.log(Level.FINER, new StringBuilder().append("<- ").append("display.clear()").toString());
            } catch (PrinterException e) {
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
                logger.log(Level.FINER, new StringBuilder().append("<-! ").append("display.clear()").toString());

            }

        }
    }

    /**
     * Closes only the port. initialized stays true, so a later ensureConnected reopens the port
     * without running open() again.
     */
    @Override
    public void closeConnection() {
        CommPort commPort = context;
        if (commPort != null) {
            commPort.close();
        }
    }

    @Override
    public int getWidth() {
        return 16;
    }

    /**
     * Builds a DeviceStatus from status groups chosen by flags. Flag 32 reads a record count, 1
     * three counters, 2 the totalized mark, 4 the daily tax totals, 16 tax totals from one section
     * of another reply, and 8 texts and the training/fiscal mode. The rate table is loaded first
     * when it is empty.
     */
    @Override
    public FiscalPrinter.DeviceStatus getFiscalReport(int flags) throws PrinterException {
        if (vatRates.length == 0)
            open();

        Decimal[] aa = vatRates;
        // k counts the slots that do not hold the 101 sentinel, so rates 23, 8, 5, 0, 100, 101,
        // 101 give 5.
        int k = 0;
        for (Decimal tax : aa)
            if (tax.compareTo(Amounts.fromInt(101)) != 0)
                k++;
        FiscalReportImpl fiscalReport = new FiscalReportImpl(k, "");

        if ((flags & 32) > 0) {
            // The parsed count is reduced by one before it is stored.
            fiscalReport.recordCount = (StringUtils.parseIntAt(sendCommand("").getText(""), 0) - 1);
            fiscalReport.zeroFlag = true;
        }
        if ((flags & 1) > 0) {
            fiscalReport.transactionCount = StringUtils.parseIntAt(sendCommand("", new Arg("", "1")).getText(""), 0);
            fiscalReport.voidedFlag = true;

            fiscalReport.subtotalCount = StringUtils.parseIntAt(sendCommand("", new Arg("", "10")).getText(""), 0);

            fiscalReport.dirty = true;

            fiscalReport.pageCount = StringUtils.parseIntAt(sendCommand("", new Arg("", "3")).getText(""), 0);
            fiscalReport.cancelled = true;
        }

        if ((flags & 2) > 0)
            fiscalReport.totalized = false;


        if ((flags & 4) > 0) {
            String txt = sendCommand("STR").getText("");
            String[] aaTax = StringUtils.split(txt, "");
            int j = 0;
            // Each reply entry is split into its first character and an amount, and is paired by
            // position with vatRates. i walks the reply and the rate table together, while j
            // counts only the slots kept, so a skipped 101 slot leaves no gap in the report.
            for (int i = 0; i < aaTax.length; i++) {
                String s = aaTax[i].substring(0, 1);
                Decimal amount = Amounts.parse(aaTax[i].substring(1));
                Decimal vatPercent = vatRates[i];
                boolean isnetto;

                // 100 marks an exempt rate, 101 an unused slot
                if (vatPercent.compareTo(Amounts.fromInt(100)) == 0) {
                    vatPercent = Amounts.fromInt(0);
                    isnetto = true;
                } else {
                    if (vatPercent.compareTo(Amounts.fromInt(101)) == 0)
                        continue;
                    isnetto = false;
                }

                // The value passed as vatValue is the gross amount minus its tax share: 123.00 at
                // 23 % gives 123.00 − 123.00×23/123 = 100.00. Exempt slots use 0 %, so the full
                // amount is passed.
                Decimal vatValue = amount.subtract(amount.multiply(vatPercent).divide(Amounts.HUNDRED.add(vatPercent), 2));

                fiscalReport.setTaxItemNet(j, vatPercent, isnetto, s.charAt(0), vatValue, amount);
                j++;
            }
            fiscalReport.dailyFlag = true;
        }

        if ((flags & 16) > 0) {
            String value = sendCommand("", new Arg("", "2")).getText("");
            String[] aaTax = StringUtils.split(value, "");
            String section = "";
            for (String el : aaTax) {
                // The last element with the section prefix wins. Without one the whole step is
                // skipped and printedFlag stays unset.
                if (el.startsWith(""))
                    section = el;
            }
            if (section.length() > 0) {
                aaTax = StringUtils.split(section.substring(1), "");
                int j = 0;
                for (int i = 0; i < aaTax.length; i++) {
                    String s = aaTax[i].substring(0, 1);
                    Decimal amount = Amounts.parse(aaTax[i].substring(1));
                    Decimal vatPercent = vatRates[i];
                    boolean isnetto;
                    if (vatPercent.compareTo(Amounts.fromInt(100)) == 0) {
                        vatPercent = Amounts.fromInt(0);
                        isnetto = true;
                    } else {
                        if (vatPercent.compareTo(Amounts.fromInt(101)) == 0)
                            continue;
                        isnetto = false;
                    }
                    Decimal vatValue = amount.subtract(amount.multiply(vatPercent).divide(Amounts.HUNDRED.add(vatPercent), 2));
                    fiscalReport.setTaxItem(j, vatPercent, isnetto, s.charAt(0), vatValue, amount);
                    j++;
                }
                fiscalReport.printedFlag = true;
            }
        }
        if ((flags & 8) > 0) {
            Response response = sendCommand("");
            fiscalReport.text = response.getText("") + "/" + response.getText("");
            fiscalReport.closed = true;

            fiscalReport.label = sendCommand("").getText("");
            fiscalReport.closed = true;

            // Bit 3 of status group 6 selects TRAINING; otherwise the mode is FISCAL.
            fiscalReport.reportType = isStatusFlagSet(6, 3) ? FiscalPrinter.DocumentMode.TRAINING : FiscalPrinter.DocumentMode.FISCAL;

            fiscalReport.cashDrawer = true;

            fiscalReport.sequence = 0;
            fiscalReport.reset = false;
        }

        return fiscalReport;
    }

    /**
     * In BASIC mode the discount is folded into a unit price rounded to two decimals, and the line
     * is sent with no discount, descriptions or id: 27.00 over 3 becomes 9.00 and 10.00 over 3
     * becomes 3.33. In other modes every argument is passed on unchanged.
     */
    @Override
    public void printRecord(FiscalPrinter.Receipt r, String name, String unit, FiscalPrinter.VatRate rate, Decimal quantity, Decimal price, FiscalPrinter.Discount discount, String[] aa, String id) throws PrinterException {
        if (connectionMode == Mode.BASIC) {
            printItem(r, name, unit, rate, quantity, applyDiscount(quantity, price, discount, getDiscountMode()).divide(quantity, 2),
                    new fiscal.printer2.Discount(fiscal.printer2.Discount.typeCode(FiscalPrinter.DiscountType.NONE), Amounts.ZERO.toBigDecimal()),
                    new String[0], "", false);
        } else
            printItem(r, name, unit, rate, quantity, price, discount, aa, id, false);
    }


    /**
     * Prints a kitchen order. The header lines give seat, document, time, order type or driver,
     * pager and table, and status lines note cancellation and changes. Then comes one line per
     * item with seat separators, item comments and options, and the order comment at the end.
     */
    @Override
    public void handleItem(Item order) throws KitchenOrderException {
        try {
            Document doc = new Document();

            doc.addLines(printerProtocol.textLine(order.getComments() != null && order.getComments().length() > 0 ? "ZAM\u00d3WIENIE KUCHENNE" : "ZAM\u00d3WIENIE", true, true));
            doc.addLines(printerProtocol.emptyLine());

            boolean isNew = order.getPrinterNumber() == -1;
            doc.addLines(printerProtocol.labelLine("Kasa:", !isNew ? "" + order.getSeatNumber() : ""));

            if (order.getComments() != null && order.getComments().length() > 0)
                doc.addLines(printerProtocol.labelLine("Dokument:", order.getDescriptionText()));

            doc.addLines(printerProtocol.labelLine("Czas:", order.getKitchenTime().format("")));

            if (order.getProductInfo() == OrderType.EAT_IN) {
                doc.addLines(printerProtocol.textLine("", false, true));
            } else if (order.getProductInfo() == OrderType.TAKEAWAY) {
                doc.addLines(printerProtocol.textLine("Na wynos", false, true));
            } else if (order.getParentUuid() != null && order.getParentUuid().length() > 0) {
                doc.addLines(order.getParentUuid().toLowerCase().equals("customerpickup") ? printerProtocol.textLine("Odbi\u00f3r w\u0142asny", false, true) : printerProtocol.labelLine("Kierowca:", order.getParentUuid()));
            }

            if (order.getDescription2() != null && order.getDescription2().length() > 0) {
                doc.addLines(printerProtocol.labelLine("Numer pagera:", order.getDescription2()));
            }
            doc.addLines(printerProtocol.emptyLine());

            doc.addLines(printerProtocol.textLine(!isNew ? "Zlecenie nr " + order.getOrderNumber() : "", false, true));
            // getComments also serves as the table number, and a value of '-1' leaves out the
            // table line.
            if (order.getComments() != null && order.getComments().length() > 0 && !order.getComments().equals("-1")) {
                doc.addLines(printerProtocol.textLine("Stolik nr " + order.getComments(), false, true));
            }

            doc.addLines(printerProtocol.textLine(order.getDescription5() != null && order.getDescription5().length() > 0 ? order.getDescription5() : "", false, true));

            boolean isCancel = false;
            // A deleted order marks every item line as cancelled below. The finalized and changed
            // notes print only for orders that are not deleted.
            if (order.isDeleted()) {
                doc.addLines(printerProtocol.textLine("Anulowano", false, true));
                isCancel = true;
            }

            if (order.isFinalized() && !order.isDeleted()) {
                doc.addLines(printerProtocol.textLine("Zaktualizowano nr stolika", false, true));
            }

            if (order.isChanged() && !order.isDeleted()) {
                doc.addLines(printerProtocol.textLine("Nast\u0105pi\u0142y zmiany", false, true));
            }

            if (order.isFormulaItem()) {
                doc.addLines(printerProtocol.textLine("", false, true));
            }

            doc.addLines(printerProtocol.emptyLine());

            doc.addLines(printerProtocol.textLines("------------------------------------------"));

            List<Line> lineList = printerProtocol.textLines("");
            doc.addLines(lineList);

            doc.addLines(printerProtocol.textLines("------------------------------------------"));


            order.clearChanges();
            int lastSeat = 0;

            int i = 0;
            // The loop covers getItem(i) for i below getPriority(). isResent becomes true when any
            // entry of getItems() has the same non-null first description.
            while (i < order.getPriority()) {
                boolean isResent = false;

                for (int j = 0; j < order.getItems().length; j++) {
                    if (order.getItem(i).getDescription1() != null && order.getItem(i).getDescription1().equals(order.getItems()[j].getDescription1()))
                        isResent = true;
                }

                String[] options = order.getItem(i).getGastroComments();

                int currentSeat = order.getItem(i).getItemOrder();

                String itemName = order.getItem(i).getName();

                // Changed items that are not counted as resent get the '## ' prefix, and formula
                // and void items get '-'.
                if (order.getItem(i).isChanged() && !isResent)
                    itemName = "## " + itemName;

                if (order.getItem(i).isFormulaItem()) {
                    itemName = "-" + itemName;
                } else if (order.getItem(i).isStorno()) {
                    itemName = "-" + itemName;
                }

                String amount;
                String freeChar;
                if (order.getItem(i).getQuantity() != null) {
                    // Java precedence reads this as (void of type Normal) or isCancel, and either
                    // case prints 'anul.'. A non-resent item prints its quantity to three
                    // decimals; when the order is changed it shows '+' or '-' with the absolute
                    // value. Item id -6, resent items and missing quantities take the fixed
                    // alternates instead.
                    if (order.getItem(i).isStorno() && "Normal".equals(order.getItem(i).getStornoType()) || isCancel) {
                        amount = "anul.";
                        freeChar = "";
                    } else if (!isResent) {
                        if (order.getItem(i).getItemId() == -6) {
                            amount = "";
                            freeChar = "";
                        } else {
                            Decimal value = order.getItem(i).getQuantity();
                            if (order.isChanged()) {
                                freeChar = value.isPositive() ? "+" : "-";
                                if (value.isNegative()) {
                                    value = value.negate();
                                }
                            } else {
                                freeChar = "";
                            }
                            amount = value.format("0.000");
                        }
                    } else {
                        amount = "";
                        freeChar = "";
                    }
                } else {
                    amount = "";
                    freeChar = "";
                }

                // seat separator; 999 marks items without a seat
                if (currentSeat != lastSeat && currentSeat != 0) {
                    if (currentSeat == 999) {
                        if (lastSeat != 0) {
                            doc.addLines(printerProtocol.textLines(StringUtils.fillLine("-", getDefaultWidth(), ' ')));
                        }
                    } else {
                        doc.addLines(printerProtocol.textLines(StringUtils.fillLine("- " + currentSeat + " -", getDefaultWidth(), ' ')));
                    }
                }

                itemName = itemName.trim();
                String line = "";
                // Names over 31 characters are cut to 28 plus '...', and shorter ones are padded
                // to 31. After a space and the sign character, the quantity is right-aligned in
                // the columns left over, which at width 42 is 9 columns with a sign.
                line += itemName.length() > 31 ? itemName.substring(0, 28).concat("...") : StringUtils.fitLeft(itemName, 31, 31, ' ');
                line = line + " ";
                line = line + freeChar;
                line = line + StringUtils.padLeft(amount, getDefaultWidth() - line.length(), ' ');

                lineList = printerProtocol.textLines(line);
                doc.addLines(lineList);


                String opt = order.getItem(i).getCommentsToItem();
                if (opt != null && opt.length() > 0) {
                    // Item comments wrap at width − 4. The first line starts with '  - ' and later
                    // lines are indented four spaces.
                    String[] lines = StringUtils.wrapChars(opt, getDefaultWidth() - 4);
                    opt = "  - ";


                    for (int j = 0; j < lines.length; j++) {
                        line = StringUtils.fitLeft(opt + lines[j].replaceAll("", ""), getDefaultWidth(), getDefaultWidth(), ' ');
                        lineList = printerProtocol.textLines(line);
                        doc.addLines(lineList);
                        opt = "    ";
                    }

                }

                // Options print only for items that are not voids.
                if (!order.getItem(i).isStorno() && options != null) {

                    for (int j = 0; j < options.length; j++) {

                        line = StringUtils.fitLeft("  * " + options[j].replaceAll("", ""), getDefaultWidth(), getDefaultWidth(), ' ');
                        lineList = printerProtocol.textLines(line);
                        doc.addLines(lineList);
                    }
                }

                i++;
                lastSeat = currentSeat;
            }
            doc.addLines(printerProtocol.textLines("------------------------------------------"));
            if (order.getDescription4() != null && order.getDescription4().length() > 0) {
                doc.addLines(order.isMelviLixItem() ? printerProtocol.textLine("## Komentarz", false, true) : printerProtocol.textLine("Komentarz", false, true));

                // Only this order comment goes through encodeText; the item lines are sent as they
                // are.
                for (String s : StringUtils.wrapChars(encodeText(order.getDescription4()), getDefaultWidth()))
                    doc.addLines(printerProtocol.textLines(s));
            }

            doc.addLines(printerProtocol.emptyLine());

            printDocument(doc);
        } catch (PrinterException ex) {
            throw new KitchenOrderException(MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }

    @Override
    @SneakyThrows
    public void operatorLogOn(FiscalPrinter.Cashier cashier, String ecrNumber) {

        sendCommand("", new Arg("", ecrNumber));
        if (cashier != null && (getCashierName(cashier).length() > 0))
            sendCommand("", new Arg("", encodeText(getCashierName(cashier))));
    }

    @Override
    public void dispose() {
        if (isDisplayEnabled()) {
            try {
                logger.log(Level.FINER, new StringBuilder().append("-> ").append("display.sleep()").toString());
                sendCommand("", new Arg("", ""));
                logger.log(Level.FINER, new StringBuilder().append("<- ").append("display.sleep()").toString());
            } catch (PrinterException e) {
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
                logger.log(Level.FINER, new StringBuilder().append("<-! ").append("display.sleep()").toString());
            }
        }
    }

    /**
     * Prints a non-fiscal invoice copy from a PrinterModel and returns
     * PrinterFactory.createReport(). It has the number heading, a duplicate note with today's
     * date, the dates, the register and the wrapped system number and sale type. Seller, payer and
     * customer blocks follow, then the item table, VAT summary, totals and packages. It ends with
     * the amount due in words, payment details, optional signature lines and the KSeF QR codes.
     */
    @Override
    public FiscalPrinter.PrintResult queryStatus(PrinterModel invoice, FiscalPrinter.SaleItem[] items, boolean copy) throws PrinterException {
        Document doc = new Document();
        doc.addLines(printerProtocol.textLine(invoice.getPostCode() + " " + invoice.getDocumentNumber(), true, true));
        if (invoice.isDuplicate()) {
            doc.addLines(printerProtocol.textLine("DUPLIKAT Z DNIA " + DateUtils.now().format("dd.MM.yyyy"), false, true));
        }
        if (invoice.getOperator() != null && invoice.getOperator().length() > 0) {
            doc.addLines(printerProtocol.textLine(invoice.getOperator(), false, true));
        }
        if (invoice.getDate() != null && invoice.getDate().length() > 0) {
            doc.addLines(printerProtocol.textLine(invoice.getDate(), false, true));
        }
        if (invoice.getVatNumber() != null && invoice.getVatNumber().length() > 0) {
            doc.addLines(printerProtocol.textLine("", false, true));
            doc.addLines(printerProtocol.textLine(invoice.getVatNumber(), false, true));
        }
        doc.addLines(printerProtocol.emptyLine());
        if (invoice.getKsefStatus() != null && invoice.getKsefStatus().length() > 0) {
            doc.addLines(printerProtocol.labelLine("Status KSeF:", invoice.getKsefStatus()));
        }
        if (invoice.getKsefDate() != null && invoice.getKsefDate().length() > 0) {
            doc.addLines(printerProtocol.labelLine("Data wyst. KSeF:", invoice.getKsefDate()));
        }
        if (invoice.getDocumentDate() != null) {
            doc.addLines(printerProtocol.labelLine("Data wystawienia:", invoice.getDocumentDate().format("dd-MM-yyyy")));
        }
        if (invoice.getDocumentDateOfSale() != null) {
            doc.addLines(printerProtocol.textLines("Data dokonania dostawy"));
            doc.addLines(printerProtocol.labelLine("", invoice.getDocumentDateOfSale().format("dd-MM-yyyy")));
        }
        doc.addLines(printerProtocol.labelLine("Numer kasy:", invoice.getPosName()));
        if (invoice.getFooter() != null && !invoice.getFooter().isEmpty()) {
            // The system number gets a space after each comma so it can wrap at 23 columns. Only
            // its first line carries the label.
            String[] lines = StringUtils.wrapChars(invoice.getFooter().replace(",", ", "), 23);
            for (int i = 0; i < lines.length; i++) {
                doc.addLines(i == 0 ? printerProtocol.labelLine("Numer systemowy:", lines[i]) : printerProtocol.labelLine("", lines[i]));
            }
        }
        if (invoice.getInvoiceSaleType() != null && !invoice.getInvoiceSaleType().isEmpty()) {
            String[] lines = StringUtils.wrapChars(invoice.getInvoiceSaleType(), 28);
            for (int i = 0; i < lines.length; i++) {
                doc.addLines(i == 0 ? printerProtocol.labelLine("Typ sprzeda\u017cy:", lines[i]) : printerProtocol.labelLine("", lines[i]));
            }
        }
        doc.addLines(printerProtocol.textLine(copy ? "KOPIA" : "", true, true));
        doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
        doc.addLines(printerProtocol.textLine("Sprzedawca:", false, true));
        doc.addLines(printerProtocol.textLine(invoice.getShopInfo().getName(), false, true));
        doc.addLines(printerProtocol.textLine(invoice.getShopInfo().getStreetBuildingApartment(), false, true));
        doc.addLines(printerProtocol.textLine(invoice.getShopInfo().getMiastoPoczta(), false, true));
        doc.addLines(printerProtocol.textLine("" + invoice.getShopInfo().getNip(), false, true));
        if (invoice.getShopInfo().getBankAccount() != null && invoice.getShopInfo().getBankAccount().length() > 0) {
            doc.addLines(printerProtocol.textLine("Numer konta bankowego:", false, true));
            doc.addLines(printerProtocol.textLine(invoice.getShopInfo().getBankAccount(), false, true));
        }
        if (invoice.getShopInfo().getBdo() != null && invoice.getShopInfo().getBdo().length() > 0) {
            doc.addLines(printerProtocol.textLine("Numer rejestrowy BDO: " + invoice.getShopInfo().getBdo(), false, true));
        }
        if (invoice.getTaxPayerInfo() != null) {
            doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
            doc.addLines(printerProtocol.textLine(invoice.getTaxPayerInfo().getDescription() + ":", false, true));
            doc.addLines(printerProtocol.textLine(invoice.getTaxPayerInfo().getName(), false, true));
            doc.addLines(printerProtocol.textLine(invoice.getTaxPayerInfo().getStreetBuildingApartment(), false, true));
            doc.addLines(printerProtocol.textLine(invoice.getTaxPayerInfo().getMiastoPoczta(), false, true));
            doc.addLines(printerProtocol.textLine("" + invoice.getTaxPayerInfo().getNip(), false, true));
        }
        doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
        doc.addLines(printerProtocol.textLine(invoice.getCustomerInfo().getDescription() + ":", false, true));
        doc.addLines(printerProtocol.textLine(invoice.getCustomerInfo().getName(), false, true));
        doc.addLines(printerProtocol.textLine(invoice.getCustomerInfo().getStreetBuildingApartment(), false, true));
        doc.addLines(printerProtocol.textLine(invoice.getCustomerInfo().getMiastoPoczta(), false, true));
        doc.addLines(printerProtocol.textLine("" + invoice.getCustomerInfo().getNip(), false, true));
        if (invoice.getCustomerInfo().getDriveName() != null && !invoice.getCustomerInfo().getDriveName().isEmpty()) {
            doc.addLines(printerProtocol.labelLine("Kierowca:", invoice.getCustomerInfo().getDriveName()));
        }
        if (invoice.getCustomerInfo().getRegistrationNumber() != null && !invoice.getCustomerInfo().getRegistrationNumber().isEmpty()) {
            doc.addLines(printerProtocol.labelLine("Numer rejestracyjny:", invoice.getCustomerInfo().getRegistrationNumber()));
        }
        if (invoice.getCustomerInfo().getMeterInfo() != null && !invoice.getCustomerInfo().getMeterInfo().isEmpty()) {
            doc.addLines(printerProtocol.labelLine("", invoice.getCustomerInfo().getMeterInfo()));
        }
        if (invoice.getCustomerInfo().getCarType() != null && !invoice.getCustomerInfo().getCarType().isEmpty()) {
            doc.addLines(printerProtocol.labelLine("Typ samochodu:", invoice.getCustomerInfo().getCarType()));
        }
        if (invoice.getCustomerInfo().getComment() != null && !invoice.getCustomerInfo().getComment().isEmpty()) {
            doc.addLines(printerProtocol.labelLine("", invoice.getCustomerInfo().getComment()));
        }
        doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
        doc.addLines(printerProtocol.textLine(invoice.isSourceRetailValueBrutto()
                ? "Nazwa         Ilo\u015b\u0107 JM * Cena Jedn. Brutto"
                : "Nazwa          Ilo\u015b\u0107 JM * Cena Jedn. Netto", false, true));
        doc.addLines(printerProtocol.textLine("  Wart.Netto Stawka  Podatek   Wart.Brutto", false, true));
        doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
        for (PrinterModel.Line line : invoice.getItems()) {
            String code = !line.getBarcode().isEmpty() ? String.format("", line.getBarcode()) : "";
            String name = line.getProductName() + code;
            // Names over 21 characters print whole first, and the table row then keeps only the
            // part past the line width. At width 42 a 30-character name clears the row name, while
            // a 50-character one leaves its last 8 characters there.
            if (name.length() > 21) {
                doc.addLines(printerProtocol.textLines(name));
                if (name.length() > getDefaultWidth()) {
                    name = name.substring(getDefaultWidth());
                } else {
                    name = "";
                }
            }
            if (!line.getDiscountValue().isZero() && printLineDiscount) {
                // Row layout: name in 21 columns, quantity in 6, unit in 4, ' * ', then price in
                // 8, 42 columns in all.
                String s = StringUtils.fitLeft(name, 21, 21, ' ') + StringUtils.padLeft(line.getQuantity().toScaledString(3), 6, ' ');
                s += StringUtils.padLeft(line.getUnitName(), 4, ' ');
                s += " * ";
                s += StringUtils.fitLeft(invoice.isSourceRetailValueBrutto() ? line.getPriceBaseBrutto().format("0.00") : line.getPriceBaseNetto().format("0.00"), 8, 8, ' ');
                doc.addLines(printerProtocol.textLine(s, false, true));
                // A positive discount prints as 'Rabat:' with the negated value. A negative one, a
                // markup, prints only when printMarkup is on.
                if (line.getDiscountValue().isPositive()) {
                    doc.addLines(printerProtocol.labelLine("Rabat:", line.getDiscountValue().negate().format("0.00")));
                } else if (printMarkup) {
                    doc.addLines(printerProtocol.labelLine("", line.getDiscountValue().negate().format("0.00")));
                }
            } else {
                String s = StringUtils.fitLeft(name, 21, 21, ' ') + StringUtils.padLeft(line.getQuantity().toScaledString(3), 6, ' ');
                s += StringUtils.padLeft(line.getUnitName(), 4, ' ');
                s += " * ";
                s += StringUtils.fitLeft(invoice.isSourceRetailValueBrutto() ? line.getPriceBrutto().format("0.00") : line.getPriceNetto().format("0.00"), 8, 8, ' ');
                doc.addLines(printerProtocol.textLine(s, false, true));
            }
            // Second row: 2 spaces, then net in 11 columns, rate in 4 plus '%', tax in 8 and gross
            // in 16, 42 columns in all.
            String s = "  " + StringUtils.fitLeft(line.getAmountNetto().format("0.00"), 11, 11, ' ');
            s += StringUtils.padLeft(line.getVatRate(), 4, ' ') + "%";
            s += StringUtils.padLeft(line.getVatAmount().format("0.00"), 8, ' ');
            s += StringUtils.padLeft(line.getAmountBrutto().format("0.00"), 16, ' ');
            doc.addLines(printerProtocol.textLine(s, false, true));
        }
        doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
        doc.addLines(printerProtocol.textLine("St.VAT  Wart.Netto   Wart.VAT  Wart.Brutto", false, true));
        doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
        for (int i = 0; i < invoice.getVatInfo().length; i++) {
            TaxSummary tax = invoice.getVatInfo()[i];
            String s = StringUtils.fitLeft(tax.getVatRate().getName() + "%", 4, 4, ' ') + StringUtils.padLeft(tax.getNetto().format("0.00"), 12, ' ');
            s += StringUtils.padLeft(tax.getVat().format("0.00"), 13, ' ');
            s += StringUtils.padLeft(tax.getBrutto().format("0.00"), 13, ' ');
            doc.addLines(printerProtocol.textLine(s, false, true));
        }
        String totals = "    " + StringUtils.padLeft(invoice.getVatTotalNetto().format("0.00"), 12, ' ');
        totals += StringUtils.padLeft(invoice.getVatTotalVat().format("0.00"), 13, ' ');
        totals += StringUtils.padLeft(invoice.getVatTotalBrutto().format("0.00"), 13, ' ');
        doc.addLines(printerProtocol.textLine(totals, false, true));
        doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
        doc.addLines(printerProtocol.amountLine("Razem:", invoice.getTotal().format("0.00"), true, false));
        if (!invoice.getPackagesReturnedAmount().isZero() || !invoice.getPackagesSoldAmount().isZero()) {
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.textLine("", false, true));
            doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
            if (!invoice.getPackagesReturnedAmount().isZero()) {
                for (PrinterModel.Payment reduction : invoice.getPackagesReturned()) {
                    String s = "" + StringUtils.fitLeft(reduction.getProductName(), 16, 16, ' ');
                    s += StringUtils.padLeft(reduction.getQuantity().negate().format("0"), 4, ' ') + "*";
                    s += StringUtils.fitLeft(reduction.getPrice().format("0.00"), 7, 7, ' ');
                    s += StringUtils.padLeft(reduction.getAmount().negate().format("0.00"), 8, ' ');
                    doc.addLines(printerProtocol.textLine(s, false, true));
                }
            }
            if (!invoice.getPackagesSoldAmount().isZero()) {
                for (PrinterModel.Payment addition : invoice.getPackagesSold()) {
                    String s = "" + StringUtils.fitLeft(addition.getProductName(), 16, 16, ' ');
                    s += StringUtils.padLeft(addition.getQuantity().format("0"), 4, ' ') + "*";
                    s += StringUtils.fitLeft(addition.getPrice().format("0.00"), 7, 7, ' ');
                    s += StringUtils.padLeft(addition.getAmount().format("0.00"), 8, ' ');
                    doc.addLines(printerProtocol.textLine(s, false, true));
                }
            }
            doc.addLines(printerProtocol.labelLine("Razem:", invoice.getTotalPackages().format("0.00")));
            doc.addLines(printerProtocol.textLine("------------------------------------------", false, true));
        }
        doc.addLines(printerProtocol.emptyLine());
        doc.addLines(printerProtocol.amountLine("Do zap\u0142aty:", invoice.getValueToPay().format("0.00"), true, false));
        // The split-payment lines need both the net and the VAT split totals to be non-zero.
        if (!invoice.getTotalNettoSp().isZero() && !invoice.getTotalVatSp().isZero()) {
            doc.addLines(printerProtocol.textLines("W tym minimum podzielon\u0105 p\u0142atno\u015bci\u0105:"));
            doc.addLines(printerProtocol.labelLine("Netto: " + invoice.getTotalNettoSp().format("0.00"), "" + invoice.getTotalVatSp().format("0.00")));
        }
        doc.addLines(printerProtocol.textLines("S\u0142ownie:"));
        doc.addLines(printerProtocol.textLines(Amounts.toWords(invoice.getValueToPay())));
        doc.addLines(printerProtocol.emptyLine());
        if (!invoice.getDeposit().isZero()) {
            doc.addLines(invoice.getDeposit().isPositive()
                    ? printerProtocol.labelLine("Rabat: ", invoice.getDeposit().format("0.00"))
                    : printerProtocol.labelLine("", invoice.getDeposit().format("0.00")));
        }
        if (invoice.getPaymentDate() != null) {
            doc.addLines(invoice.getPaymentType().equals(PrinterModel.PeriodType.DAY)
                    ? printerProtocol.labelLine("", invoice.getPaymentDate().format("dd.MM.yyyy"))
                    : printerProtocol.labelLine("P\u0142atne w terminie:", invoice.getPaymentDate().format("dd.MM.yyyy")));
        }
        doc.addLines(printerProtocol.labelLine("Zap\u0142acono:", invoice.getValuePaid().format("0.00")));
        // The extra amount comes from the invoice info stored by the last beginReceipt, not from
        // this PrinterModel.
        if (currentInvoiceInfo != null && currentInvoiceInfo.getExtraAmount() != null && !currentInvoiceInfo.getExtraAmount().isZero()) {
            doc.addLines(printerProtocol.labelLine(currentInvoiceInfo.getExtraAmountLabel() + ":", currentInvoiceInfo.getExtraAmount().format("0.00")));
        }
        doc.addLines(printerProtocol.textLines("Forma p\u0142atno\u015bci:"));
        doc.addLines(printerProtocol.textLines(invoice.getPaymentMethod()));
        if (invoice.getCashier() != null && invoice.getCashier().length() > 0) {
            doc.addLines(printerProtocol.labelLine("Grupy GTU:", invoice.getCashier()));
        }
        if (invoice.getComment() != null && invoice.getComment().length() > 0) {
            doc.addLines(printerProtocol.labelLine("Komentarz:", invoice.getComment()));
        }
        doc.addLines(printerProtocol.emptyLine());
        if (vatInvoiceSignature) {
            doc.addLines(printerProtocol.textLine(invoice.getLabel(), false, true));
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.textLine("....................................", false, true));
            doc.addLines(printerProtocol.textLine("imi\u0119, nazwisko, podpis osoby", false, true));
            doc.addLines(printerProtocol.textLine("upowa\u017cnionej do wystawienia faktury VAT", false, true));
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.textLine("....................................", false, true));
            doc.addLines(printerProtocol.textLine("imi\u0119, nazwisko, podpis osoby", false, true));
            doc.addLines(printerProtocol.textLine("upowa\u017cnionej do odbioru faktury VAT", false, true));
        }
        doc.addLines(printerProtocol.emptyLine());
        if (invoice.getCity() != null && invoice.getCity().length() > 0) {
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.textLine("Sprawd\u017a faktur\u0119 w KSeF:", false, true));
            // If the QR barcode cannot be built, its text is printed instead, and the same
            // fallback is used for the issuer code below.
            try {
                doc.addLine(printerProtocol.barcode(Line.BarcodeType.QR_CODE, invoice.getCity()));
            } catch (Exception ex) {
                doc.addLines(printerProtocol.textLine(invoice.getCity(), false, true));
            }
            if (invoice.getVatNumber() != null && invoice.getVatNumber().length() > 0) {
                doc.addLines(printerProtocol.textLine(invoice.getVatNumber(), false, true));
            }
        }
        if (invoice.getGroup() != null && invoice.getGroup().length() > 0) {
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.textLine("Sprawd\u017a wystawc\u0119 w KSeF:", false, true));
            try {
                doc.addLine(printerProtocol.barcode(Line.BarcodeType.QR_CODE, invoice.getGroup()));
            } catch (Exception ex) {
                doc.addLines(printerProtocol.textLine(invoice.getGroup(), false, true));
            }
        }
        printDocument(doc);
        return PrinterFactory.createReport();
    }

    /**
     * Prints an order-number ticket. With orderNumberLimit only the last two digits are used, so
     * 1234 prints as '34' and 7 as '7'. The same limit goes to bigDigits as 2, or as -1 when there
     * is no limit.
     */
    @Override
    public void notifyItemChanged(int number, String cashierName, String tableNumber) throws OrderException {
        try {
            Document doc = new Document();
            doc.addLines(printerProtocol.textLine("NUMER ZAM\u00d3WIENIA", true, true));
            doc.addLines(printerProtocol.emptyLine());
            doc.addLines(printerProtocol.labelLine("Data:", DateUtils.now().format("dd.MM.yyyy HH:mm")));
            doc.addLines(printerProtocol.labelLine("Kasjer:", cashierName));
            if (tableNumber != null && tableNumber.length() > 0) {
                doc.addLines(printerProtocol.labelLine("Numer stolika:", tableNumber));
            }
            String s = Integer.toString(number);
            String orderNumber = orderNumberLimit ? s.substring(s.length() > 2 ? s.length() - 2 : 0) : s;
            doc.addLines(printerProtocol.labelLine("Numer zam\u00f3wienia:", orderNumber));
            doc.addLines(printerProtocol.emptyLine());
            String[] numbers = StringUtils.bigDigits(number, !orderNumberLimit ? -1 : 2, 7);
            for (int i = 0; i < numbers.length; i++) {
                doc.addLines(printerProtocol.textLine(numbers[i], false, true));
            }
            doc.addLines(printerProtocol.emptyLine());
            printDocument(doc);
        } catch (PrinterException ex) {
            throw new OrderException(MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.Blad_podczas_wydruku_potwierdzenia"), ex);

        }
    }

    /**
     * Closes a fiscal receipt. A cancelled receipt clears the state and returns without printing.
     * Otherwise it sends the fiscal payment entries, the foreign-currency entries, an optional NIP
     * line, one command, the footer lines and finally the expected total. It then clears the
     * tracked receipt and prints the marketing texts.
     */
    @Override
    public FiscalPrinter.PrintResult finishReceipt(FiscalPrinter.Receipt r, Decimal expectedTotal, FiscalPrinter.Discount discount, FiscalPrinter.SaleItem[] items, FiscalPrinter.AdditionalInfo[] info) throws PrinterException {

        // Checks the tracked receipt rather than r; r is only read for its cancelled flag.
        checkTransaction(currentTransaction);

        if (r != null && ((ReceiptState) r).cancelled) {
            currentTransaction = null;
            return PrinterFactory.createReport();
        }

        for (String dataLine : buildItemLines(items, true))
            sendCommand("", new Arg("", dataLine));

        for (String dataLine : buildItemLines(items, false))
            sendCommand("", new Arg("", dataLine));

        if (formatNipLine(info, getDefaultWidth(), false) != null)
            sendCommand("", new Arg("", "" + formatNipLine(info, getDefaultWidth(), false)));

        sendCommand("");
        // With appendDiscount false, a plain receipt gets no paid amount, payment form, bank
        // account or invoice details. This has to run before currentTransaction is cleared,
        // because buildTransactionLines reads it.
        for (Line obj : buildTransactionLines(info, false))
            sendCommand("", new Arg("", obj.toString()));

        // The total goes last with a comma separator, so 27.00 is sent as '27,00'.
        sendCommand("", new Arg("", new Arg("", replaceDotWithComma(expectedTotal.format("0.00")))));

        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.###_Zakonczono_poprawnie"), 0);

        // The receipt is complete on the printer at this point. The state is cleared first and
        // errors from the marketing texts are ignored, so such a failure is not reported as a
        // failure of the receipt.
        currentTransaction = null;
        try {
            printAdditionalTexts(info);
        } catch (Exception ex) {
        }
        return PrinterFactory.createReport();
    }

    /**
     * Cancels the open document. With a tracked receipt the printer's count is read first. If the
     * stored number equals count − 1, a TRANSACTION_ERROR is thrown and the state stays; stored 57
     * with a printer count of 58 throws. Otherwise the clear command is sent with openAllowed
     * false and the state is dropped.
     */
    @Override
    public void cancelReceipt() throws PrinterException {
        if (currentTransaction != null) {
            FiscalPrinter.DeviceStatus status = getFiscalReport(1);
            if (((ReceiptState) currentTransaction).receiptNumber == status.getReceiptCount() - 1) {
                logFine("", MessageBundle.getInstance().getText(""), 0);
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."), createPrinterError(PrinterException.ErrorCode.TRANSACTION_ERROR, 0));
            }
        }
        sendRawCommand(false, "", new Arg("", new Arg("")));
        currentTransaction = null;
    }

    @SneakyThrows
    public boolean isBusy() {
        return isStatusFlagSet(4, 8) || isStatusFlagSet(4, 10);
    }

    public void resetState() {
    }

    /**
     * Each text is wrapped into lines, and an optional Code 128 barcode follows.
     */
    @Override
    public void printPlainText(String[] texts, String barcode) throws PrinterException {
        Document doc = new Document();
        for (String line : texts)
            doc.addLines(printerProtocol.textLines(line));

        if (barcode != null && barcode.length() > 0)
            doc.addLine(printerProtocol.barcode(Line.BarcodeType.C128, barcode));

        printDocument(doc);
    }

    /**
     * free true makes this a void: the totals are reduced, and a discounted void changes its
     * quantity rather than its price.
     */
    @Override
    public void stornoRecItem(FiscalPrinter.Receipt r, String name, String unit, FiscalPrinter.VatRate rate, Decimal quantity, Decimal price, FiscalPrinter.Discount discount) throws PrinterException {
        addSaleLine(r, name, unit, rate, quantity, price, discount, new String[0], "", true, true);
    }

    @Override
    public void printRecPackage(FiscalPrinter.Receipt r, String name, Decimal quantity, Decimal price, FiscalPrinter.Discount discount) throws PrinterException {
        addPackageLine(r, name, quantity, price, false);
    }

    /**
     * Prints only the MARKETING_TEXT entries, as a non-fiscal document with no cancel check.
     * Nothing prints when there are none.
     */
    @Override
    public void printAdditionalTexts(FiscalPrinter.AdditionalInfo[] info) throws PrinterException {

        List<PrintLine> list = new ArrayList<>();
        for (FiscalPrinter.AdditionalInfo line : info)
            if (line.getType().equals(FiscalPrinter.AdditionalInfo.PrintLineType.MARKETING_TEXT))
                list.add(new PrintLine(line.getValue(), line.isBold(), line.isBold(),
                        line.isCentered()));

        if (list.size() == 0)
            return;

        printNonFiscalItems(null, list.toArray(new PrintLine[0]));
    }

    @SneakyThrows
    public void sendDisplayNumber(int number) {
        sendCommand("", new Arg("", "" + number));
    }

    @Override
    public void printCopy(PaymentTerminal.TransactionData data, boolean asCopy) throws PaymentProcessException {
        printZReport(data, asCopy);
    }

    /**
     * Last-transaction slip. DCC transactions with a tip use printDccPinSlip.
     */
    @Override
    public void printLastTransaction(PaymentTerminal.TransactionData transactionData, boolean isCopy) throws PaymentProcessException {
        if (transactionData.getDccAmount() != null && (!transactionData.getDccAmount().isZero()) &&
                transactionData.getTip() != null && (!transactionData.getTip().isZero())) {
            printDccPinSlip(transactionData, isCopy);
            return;
        }
        try {
            Document doc = new Document();
            doc.append(buildHeader(transactionData, false));
            doc.addLines(printerProtocol.textLine("Transakcja potwierdzona", false, true));
            doc.addLines(printerProtocol.textLine("", false, true));
            doc.append(buildFooter(transactionData, isCopy));
            printDocument(doc);
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    @Override
    public int getHeight() {
        return 2;
    }

    @Override
    public boolean isDisplayAvailable() {
        return true;
    }

    @Override
    public void writeText(String text, boolean z) {
        String logName = String.format("display.print(%d)", Integer.valueOf(this.displayLine));
        try {
            logger.log(Level.FINER, "-> " + logName);
            if (text.contains("#SUM#")) {
                String[] parts = StringUtils.split(text, ":");
                if (parts.length >= 2 && !parts[1].trim().isEmpty()) {
                    sendCommand("", new Arg("", "" + parts[1].trim()));
                }
            } else if (text.contains("")) {
                String[] parts = StringUtils.split(text, ":");
                if (parts.length >= 2 && !parts[1].trim().isEmpty()) {
                    sendCommand("", new Arg("", "" + parts[1].trim()));
                }
            } else {
                int line = this.displayLine;
                if (line < 2) {
                    displayLines[line] = encodeText(text);
                }
                if (this.displayLine >= 1 && isDisplayEnabled()) {
                    sendCommand("", new Arg("", ""));
                    StringUtils.truncate(StringUtils.filterText(text, StringUtils.DISPLAY_CHARS), 16);
                    if (!displayLines[0].isEmpty() && !displayLines[1].isEmpty()) {
                        sendCommand("",
                                new Arg("", new Arg("", "" + displayLines[0]),
                                        new Arg("", "" + displayLines[1])));
                    } else if (!displayLines[0].isEmpty()) {
                        sendCommand("", new Arg("", new Arg("", "" + displayLines[0])));
                    } else if (!displayLines[1].isEmpty()) {
                        sendCommand("", new Arg("", new Arg("", "" + displayLines[1])));
                    }
                }
            }
            logger.log(Level.FINER, "<- " + logName);
        } catch (PrinterException e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            logger.log(Level.FINER, "<-! " + logName);
        }
    }

    public boolean supportsKitchenOrders() {
        return true;
    }

    /**
     * Prints the cashier report. With isDetailed every line appears; otherwise only counts above
     * zero and non-zero amounts. The sections are shift data, counts, cash in and out by type,
     * sales and deposits, discounts, invoices, stock documents and shipments, then payment
     * balances per currency.
     */
    @Override
    public void printCashStatus(FiscalPrinter.CashStatusReport report) throws PrinterException {
        String language = Locale.getDefault().getLanguage();
        boolean all = report.isDetailed();
        Document doc = new Document();
        doc.addLines(printerProtocol.textLine("RAPORT KASJERA", true, true));
        if (report.getSubtitle() != null && report.getSubtitle().length() > 0) {
            doc.addLines(printerProtocol.textLine(report.getSubtitle(), true, true));
        }
        doc.addLines(printerProtocol.emptyLine());
        doc.addLines(printerProtocol.labelLine("Kasjer:", getCashierName(report.getOperator())));
        doc.addLines(printerProtocol.labelLine("Data:", DateUtils.now().format("dd.MM.yyyy HH:mm")));
        doc.addLines(printerProtocol.labelLine("Numer kasy:", report.getECRNumber()));
        doc.addLines(printerProtocol.labelLine("Zmian\u0119 otwarto:", report.getShiftBeginTime().format("yyyy-MM-dd HH:mm:ss")));
        doc.addLines(printerProtocol.labelLine("", report.getShiftEndTime().format("yyyy-MM-dd HH:mm:ss")));
        doc.addLines(printerProtocol.emptyLine());
        doc.addLines(printerProtocol.textLine("--------------------------------------", false, true));
        doc.addLines(printerProtocol.labelLine("Czas trwania zmiany:", TimeUtils.formatDuration(report.getShiftBeginTime(), report.getShiftEndTime())));
        doc.addLines(printerProtocol.labelLine("Paragon\u00f3w/godz.:", TimeUtils.formatRateDuration(report.getTotalReceiptCount(), report.getShiftBeginTime(), report.getShiftEndTime())));
        if (all || report.getTotalReceiptCount() > 0) {
            doc.addLines(printerProtocol.labelLine("Ilo\u015b\u0107 parg. wystawionych:", String.valueOf(report.getTotalReceiptCount())));
        }
        if (all || report.getTotalCanceledReceiptCount() > 0) {
            doc.addLines(printerProtocol.labelLine("Ilo\u015b\u0107 parg. anulowanych:", String.valueOf(report.getTotalCanceledReceiptCount())));
        }
        if (all || report.getTotalStornoCount() > 0) {
            doc.addLines(printerProtocol.labelLine("Ilo\u015b\u0107 pozycji wystornowanych:", String.valueOf(report.getTotalStornoCount())));
        }
        if (all || !report.getItemsPerReceipt().isZero()) {
            doc.addLines(printerProtocol.labelLine("", report.getItemsPerReceipt().toScaledString(4)));
        }
        if (all || report.getInvoiceCount() > 0) {
            doc.addLines(printerProtocol.labelLine("Ilo\u015b\u0107 faktur VAT wyst.:", String.valueOf(report.getInvoiceCount())));
        }
        doc.addLines(printerProtocol.textLine("--------------------------------------", false, true));
        if (all || !report.getTotalCashIn().isZero() || report.getCashInByExtType().length > 0) {
            doc.addLines(printerProtocol.labelLine("", report.getTotalCashIn().format("0.00")));
            for (FiscalPrinter.Group entry : report.getCashInByExtType()) {
                String label = language.equalsIgnoreCase("") ? " - " + OperationNames.getOperationName(entry.getId()) : " - " + OperationNames.getOperationNamePl(entry.getId());
                String value = Integer.toString(entry.getCount()) + " / " + entry.getValue().format("0.00");
                doc.addLines(printerProtocol.labelLine(label, value));
            }
        }
        if (all || !report.getTotalCashOut().isZero() || report.getCashOutByExtType().length > 0) {
            doc.addLines(printerProtocol.labelLine("", report.getTotalCashOut().format("0.00")));
            for (FiscalPrinter.Group entry : report.getCashOutByExtType()) {
                String label = language.equalsIgnoreCase("") ? " - " + OperationNames.getOperationName(entry.getId()) : " - " + OperationNames.getOperationNamePl(entry.getId());
                String value = Integer.toString(entry.getCount()) + " / " + entry.getValue().format("0.00");
                doc.addLines(printerProtocol.labelLine(label, value));
            }
        }
        if (all || !report.getReturnsTotal().isZero()) {
            doc.addLines(printerProtocol.labelLine("", report.getReturnsTotal().format("0.00")));
        }
        if (all || !report.getVoidsTotal().isZero()) {
            doc.addLines(printerProtocol.labelLine("", report.getVoidsTotal().format("0.00")));
        }
        if (all || report.getPrepaidCount() > 0) {
            doc.addLines(printerProtocol.labelLine("Ilo\u015b\u0107 sprz. do\u0142adowa\u0144:", String.valueOf(report.getPrepaidCount())));
        }
        if (all || !report.getTotalPrepaid().isZero()) {
            doc.addLines(printerProtocol.labelLine("", report.getTotalPrepaid().format("0.00")));
        }
        if (all || report.getBillCount() > 0) {
            doc.addLines(printerProtocol.labelLine("Ilo\u015b\u0107 sprz. rachunk\u00f3w:", String.valueOf(report.getBillCount())));
        }
        if (all || !report.getTotalBill().isZero()) {
            doc.addLines(printerProtocol.labelLine("Warto\u015b\u0107 rachunk\u00f3w:", report.getTotalBill().format("0.00")));
        }
        if (all || !report.getTotalCashSale().isZero()) {
            doc.addLines(printerProtocol.labelLine("", report.getTotalCashSale().format("0.00")));
        }
        if (all || !report.getTotalDeposit().isZero()) {
            doc.addLines(printerProtocol.labelLine("Opakowania sprzedane:", report.getTotalDeposit().format("0.00")));
        }
        if (all || !report.getTotalDepositReturned().isZero()) {
            doc.addLines(printerProtocol.labelLine("Opakowania zwr\u00f3cone:", report.getTotalDepositReturned().format("0.00")));
        }
        if (all || !report.getTotalKaucjaDrs().isZero()) {
            doc.addLines(printerProtocol.labelLine("", report.getTotalKaucjaDrsCount().toString() + " / " + report.getTotalKaucjaDrs().format("0.00")));
        }
        if (all || !report.getTotalKaucjaDrsReturned().isZero()) {
            doc.addLines(printerProtocol.labelLine("", report.getTotalKaucjaDrsReturnedCount().toString() + " / " + report.getTotalKaucjaDrsReturned().format("0.00")));
        }
        if (all || !report.getCouponValue().isZero()) {
            doc.addLines(printerProtocol.labelLine("Wydane kupony DRS:", report.getCouponCount() + " / " + report.getCouponValue().format("0.00")));
        }
        if (all || !report.getTotalSale().isZero()) {
            doc.addLines(printerProtocol.labelLine("", report.getTotalSale().format("0.00")));
        }
        // Sales without deposits are total sales minus deposits sold plus deposits returned:
        // 1000.00 − 50.00 + 20.00 = 970.00.
        if (all || !report.getTotalSale().subtract(report.getTotalDeposit()).add(report.getTotalDepositReturned()).isZero()) {
            doc.addLines(printerProtocol.labelLine("", report.getTotalSale().subtract(report.getTotalDeposit()).add(report.getTotalDepositReturned()).format("0.00")));
        }
        if (all || !report.getTotalSale().subtract(report.getInvoiceValue()).isZero()) {
            doc.addLines(printerProtocol.labelLine("", report.getTotalSale().subtract(report.getInvoiceValue()).format("0.00")));
        }
        doc.addLines(printerProtocol.emptyLine());
        if (all || !report.getTotalDiscountRazem().isZero()) {
            doc.addLines(printerProtocol.labelLine("", report.getTotalDiscountRazem().format("0.00")));
        }
        if (all || !report.getMarkupsTotal().isZero()) {
            doc.addLines(printerProtocol.labelLine("", report.getMarkupsTotal().format("0.00")));
        }
        if (all || !report.getTotalValueDiscount().isZero()) {
            doc.addLines(printerProtocol.labelLine("Rabaty kwotowe (sprz. det.):", report.getTotalValueDiscount().format("0.00")));
        }
        if (all || !report.getTotalPercentDiscount().isZero()) {
            doc.addLines(printerProtocol.labelLine("Rabaty procentowe (sprz. det.):", report.getTotalPercentDiscount().format("0.00")));
        }
        if (all || !report.getTotalDiscountFaktury().isZero()) {
            doc.addLines(printerProtocol.labelLine("Rabaty \u0142\u0105cznie (faktury):", report.getTotalDiscountFaktury().format("0.00")));
        }
        if (all || report.getReceiptWithDiscountCount() > 0) {
            doc.addLines(printerProtocol.labelLine("Ilo\u015b\u0107 paragon\u00f3w z rabatami:", String.valueOf(report.getReceiptWithDiscountCount())));
        }
        if (all || report.getFakturyWithDiscountCount().intValue() > 0) {
            doc.addLines(printerProtocol.labelLine("Ilo\u015b\u0107 faktur z rabatami:", report.getFakturyWithDiscountCount().toString()));
        }
        if (all || !report.getInvoiceValue().isZero()) {
            doc.addLines(printerProtocol.labelLine("Warto\u015b\u0107 faktur VAT:", report.getInvoiceValue().format("0.00")));
        }
        if (all || !report.getInvoicesPaidCash().isZero()) {
            doc.addLines(printerProtocol.labelLine(" - zap\u0142acone got\u00f3wk\u0105", report.getInvoicesPaidCash().format("0.00")));
        }
        if (all || !report.getInvoicesPaidCard().isZero()) {
            doc.addLines(printerProtocol.labelLine(" - zap\u0142acone kart\u0105", report.getInvoicesPaidCard().format("0.00")));
        }
        if (all || !report.getInvoicesPaidDebitCard().isZero()) {
            doc.addLines(printerProtocol.labelLine("    - Karta p\u0142at.", report.getInvoicesPaidDebitCard().format("0.00")));
        }
        if (all || !report.getInvoicesPaidCreditCard().isZero()) {
            doc.addLines(printerProtocol.labelLine("    - Karta kred.", report.getInvoicesPaidCreditCard().format("0.00")));
        }
        if (all || !report.getInvoicesPaidTransfer().isZero()) {
            doc.addLines(printerProtocol.labelLine(" - zap\u0142acone przelewem", report.getInvoicesPaidTransfer().format("0.00")));
        }
        if (all || report.getWzCount().intValue() > 0) {
            doc.addLines(printerProtocol.labelLine("WZ (ilo\u015b\u0107 / warto\u015b\u0107):", report.getWzCount().toString() + " / " + report.getWzValue().format("0.00")));
            for (FiscalPrinter.WzEntry entry : report.getWzEntries()) {
                doc.addLines(printerProtocol.labelLine(" " + entry.getName(), entry.getValueText()));
            }
        }
        if (all || report.getWzReceiptCount().intValue() > 0) {
            doc.addLines(printerProtocol.labelLine("Ilo\u015b\u0107 WZ parag.", report.getWzReceiptCount().toString()));
        }
        if (all || !report.getWzReceiptValue().isZero()) {
            doc.addLines(printerProtocol.labelLine("Warto\u015b\u0107 WZ parg.", report.getWzReceiptValue().format("0.00")));
        }
        if (all || report.getRwCount().intValue() > 0) {
            doc.addLines(printerProtocol.labelLine("", report.getRwCount().toString()));
        }
        if (all || !report.getRwValue().isZero()) {
            doc.addLines(printerProtocol.labelLine("Warto\u015b\u0107 RW", report.getRwValue().format("0.00")));
        }
        if (all || report.getGlobkurierShipmentCount().intValue() > 0) {
            doc.addLines(printerProtocol.labelLine("Il. przes. op\u0142. w Globkurier", report.getGlobkurierShipmentCount().toString()));
        }
        if (all || report.getOwnShipmentCount().intValue() > 0) {
            doc.addLines(printerProtocol.labelLine("", report.getOwnShipmentCount().toString()));
        }
        if (all || !report.getOwnShipmentValue().isZero()) {
            doc.addLines(printerProtocol.labelLine("Warto\u015b\u0107 przesy\u0142ek w\u0142asnych", report.getOwnShipmentValue().format("0.00")));
        }
        if (all || report.getExternalShipmentCount().intValue() > 0) {
            doc.addLines(printerProtocol.labelLine("Ilo\u015b\u0107 przes. klient\u00f3w zewn.", report.getExternalShipmentCount().toString()));
        }
        if (all || !report.getExternalShipmentValue().isZero()) {
            doc.addLines(printerProtocol.labelLine("Warto\u015b\u0107 przes. klient\u00f3w zewn.", report.getExternalShipmentValue().format("0.00")));
        }
        doc.addLines(printerProtocol.textLine("--------------------------------------", false, true));
        for (FiscalPrinter.SaleItem currency : report.getPaymentInfo()) {
            if (currency.isDefaultCurrency()) {
                Decimal cards = currency.getCard();
                Decimal creditCards = currency.getCredit();
                Decimal cheques = currency.getCheck();
                Decimal vouchers = currency.getCoupon();
                Decimal transfers = currency.getMoneyTransfer();
                Decimal other = currency.getResidual();
                Decimal change = currency.getChange();
                Decimal cashState = currency.getCash();
                // The default-currency block appears when any form is non-zero or the report is
                // detailed. With closing counts it prints the recorded values, the counted values
                // and then their differences, counted minus recorded, so 480.00 − 500.00 = −20.00.
                if (all || !cards.isZero() || !creditCards.isZero() || !cheques.isZero() || !vouchers.isZero() || !transfers.isZero() || !other.isZero() || !change.isZero() || !cashState.isZero()) {
                    doc.addLines(printerProtocol.textLine("Waluta domy\u015blna", false, true));
                    if (report.hasClosingCount()) {
                        doc.addLines(printerProtocol.textLine("   Wed\u0142ug zapis\u00f3w", false, false));
                    }
                    if (all || !cards.isZero()) {
                        doc.addLines(printerProtocol.labelLine("Karty p\u0142atnicze:", cards.format("0.00")));
                    }
                    if (all || !creditCards.isZero()) {
                        doc.addLines(printerProtocol.labelLine("Karty kredytowe:", creditCards.format("0.00")));
                    }
                    if (all || !cheques.isZero()) {
                        doc.addLines(printerProtocol.labelLine("", cheques.format("0.00")));
                    }
                    if (all || !vouchers.isZero()) {
                        doc.addLines(printerProtocol.labelLine("Bony:", vouchers.format("0.00")));
                        for (FiscalPrinter.NamedAmount voucher : currency.getCoupons()) {
                            doc.addLines(printerProtocol.labelLine(" - " + voucher.getName(), voucher.getValue().format("0.00")));
                        }
                    }
                    if (all || !transfers.isZero()) {
                        doc.addLines(printerProtocol.labelLine("Przelewy (paragony + FV zapl.):", transfers.format("0.00")));
                    }
                    if (all || !other.isZero()) {
                        doc.addLines(printerProtocol.labelLine("Inne f. p\u0142at.:", other.format("0.00")));
                    }
                    if (all || !change.isZero()) {
                        doc.addLines(printerProtocol.labelLine("Wydane reszty got\u00f3wk\u0105:", change.format("0.00")));
                    }
                    if (all || !cashState.isZero()) {
                        doc.addLines(printerProtocol.labelLine("STAN KASY:", cashState.format("0.00")));
                    }
                    if (report.hasClosingCount()) {
                        doc.addLines(printerProtocol.textLine("", false, false));
                        if (all || !cards.isZero()) {
                            doc.addLines(printerProtocol.labelLine("Karty p\u0142atnicze:", currency.getClosingPaymentCards().format("0.00")));
                        }
                        if (all || !creditCards.isZero()) {
                            doc.addLines(printerProtocol.labelLine("Karty kredytowe:", currency.getClosingCreditCards().format("0.00")));
                        }
                        if (all || !cheques.isZero()) {
                            doc.addLines(printerProtocol.labelLine("", currency.getClosingCheques().format("0.00")));
                        }
                        if (all || !vouchers.isZero()) {
                            doc.addLines(printerProtocol.labelLine("Bony:", currency.getClosingVouchers().format("0.00")));
                        }
                        if (all || !transfers.isZero()) {
                            doc.addLines(printerProtocol.labelLine("Przelewy (paragony + FV zapl.):", currency.getClosingTransfers().format("0.00")));
                        }
                        if (all || !other.isZero()) {
                            doc.addLines(printerProtocol.labelLine("Inne f. p\u0142at.:", currency.getClosingOtherPayments().format("0.00")));
                        }
                        if (all || !cashState.isZero()) {
                            doc.addLines(printerProtocol.labelLine("STAN KASY:", currency.getClosingCashBalance().format("0.00")));
                        }
                        doc.addLines(printerProtocol.textLine("   R\u00f3\u017cnice", false, false));
                        if (all || !cards.isZero()) {
                            doc.addLines(printerProtocol.labelLine("Karty p\u0142atnicze:", currency.getClosingPaymentCards().subtract(currency.getCard()).format("0.00")));
                        }
                        if (all || !creditCards.isZero()) {
                            doc.addLines(printerProtocol.labelLine("Karty kredytowe:", currency.getClosingCreditCards().subtract(currency.getCredit()).format("0.00")));
                        }
                        if (all || !cheques.isZero()) {
                            doc.addLines(printerProtocol.labelLine("", currency.getClosingCheques().subtract(currency.getCheck()).format("0.00")));
                        }
                        if (all || !vouchers.isZero()) {
                            doc.addLines(printerProtocol.labelLine("Bony:", currency.getClosingVouchers().subtract(currency.getCoupon()).format("0.00")));
                        }
                        if (all || !transfers.isZero()) {
                            doc.addLines(printerProtocol.labelLine("Przelewy (paragony + FV zapl.):", currency.getClosingTransfers().subtract(currency.getMoneyTransfer()).format("0.00")));
                        }
                        if (all || !other.isZero()) {
                            doc.addLines(printerProtocol.labelLine("Inne f. p\u0142at.:", currency.getClosingOtherPayments().subtract(currency.getResidual()).format("0.00")));
                        }
                        if (all || !cashState.isZero()) {
                            doc.addLines(printerProtocol.labelLine("STAN KASY:", currency.getClosingCashBalance().subtract(currency.getCash()).format("0.00")));
                        }
                        doc.addLines(printerProtocol.emptyLine());
                    }
                }
            }
        }
        // A foreign currency block prints the currency code, the rate to four decimals, the change
        // given and the cash held.
        for (FiscalPrinter.SaleItem currency : report.getPaymentInfo()) {
            if (!currency.isDefaultCurrency()) {
                Decimal change = currency.getChange();
                Decimal cashState = currency.getCash();
                if (all || !change.isZero() || !cashState.isZero()) {
                    doc.addLines(printerProtocol.textLine(currency.getCurrencyCode(), false, true));
                    doc.addLines(printerProtocol.labelLine("", currency.getCurrencyRate().format("0.0000")));
                    doc.addLines(printerProtocol.labelLine("Wydane reszty t\u0105 walut\u0105:", change.format("0.00")));
                    doc.addLines(printerProtocol.labelLine("STAN KASY:", cashState.format("0.00")));
                }
            }
        }
        doc.addLines(printerProtocol.emptyLine());
        printDocument(doc);
    }

    /**
     * Maps a rate to its slot letter, 'A' plus its index in vatRates, so index 2 gives 'C'. Exempt
     * rates match the 100 sentinel and other rates match by equals on their value. The loop always
     * runs to the end, so the last match wins. An unloaded table or an unknown rate throws.
     */
    @Override
    protected char getVatLetter(FiscalPrinter.VatRate rate) throws PrinterException {
        if (vatRates.length == 0) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.Lista_stawek_VAT_nie_zostala_sciagnieta_z_drukarki"));
        }
        int index = -1;
        for (int i = 0; i < vatRates.length; i++) {
            if (rate.isExempt() && vatRates[i].equals(Amounts.fromInt(100))) {
                index = i;
            }
            if (!rate.isExempt() && rate.getValue().equals(vatRates[i])) {
                index = i;
            }
        }
        if (index == -1) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.Niezdefiniowana_stawka_VAT"));
        }
        index += 65;
        return (char) index;
    }

    /**
     * Line-discount mode lets the printer apply each line's discount; otherwise the discount is
     * folded into the price. addSaleLine, printRecord and printPreliminaryBill pass this mode to
     * applyDiscount.
     */
    @Override
    public FiscalPrinter.DiscountMode getDiscountMode() {
        if (printLineDiscount) {
            return FiscalPrinter.DiscountMode.DISCOUNT_IN_VALUE_2;
        }
        return FiscalPrinter.DiscountMode.DISCOUNT_IN_PRICE;
    }

    @Override
    public void displayMessage(String text, boolean z) {
    }

    @Override
    @SneakyThrows
    public void setClock(CalendarDate value) {
        sendCommand("", new Arg("", value.format("")));
    }

    @Override
    public int getDefaultWidth() {
        return lineWidth;
    }

    /**
     * Invoice counterpart of finishReceipt. paidAmount is set from the item totals first, there is
     * no NIP line, and the footer includes payment and invoice details. A cancelled receipt
     * returns at once and, unlike finishReceipt, leaves currentTransaction set.
     */
    @Override
    public void endReceipt(FiscalPrinter.Receipt r, Decimal expectedTotal, FiscalPrinter.Discount discount, FiscalPrinter.SaleItem[] items, FiscalPrinter.AdditionalInfo[] info) throws PrinterException {
        checkTransaction(currentTransaction);
        if (r != null && ((ReceiptState) r).cancelled) {
            return;
        }
        Decimal total = Amounts.ZERO;
        for (FiscalPrinter.SaleItem item : items) {
            total = total.add(item.getTotal());
        }
        paidAmount = total.format("0.00");
        for (String dataLine : buildItemLines(items, true))
            sendCommand("", new Arg("", dataLine));

        for (String dataLine : buildItemLines(items, false))
            sendCommand("", new Arg("", dataLine));

        sendCommand("");
        for (Line obj : buildTransactionLines(info, true))
            sendCommand("", new Arg("", obj.toString()));

        sendCommand("", new Arg("", new Arg("", replaceDotWithComma(expectedTotal.format("0.00")))));
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.###_Zakonczono_poprawnie"), 0);
        currentTransaction = null;
        try {
            printAdditionalTexts(info);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the printer clock. A reply that does not parse becomes a PrinterException about an
     * invalid parameter, with the cause kept.
     */
    @Override
    public CalendarDate getClock() throws PrinterException {
        Response response = sendCommand("");
        try {
            return DateUtils.parse("", response.getText(""));
        } catch (Exception ex) {
            throw new PrinterException(MessageBundle.getInstance()
                    .getText("TFiscalPrinterElzabSTX.Nieprawidlowa_wartosc_parametru_odebranego_z_drukarki"), ex);
        }
    }

    @Override
    public void stornoRecPackage(FiscalPrinter.Receipt r, String name, Decimal quantity, Decimal price) throws PrinterException {
        addPackageLine(r, name, quantity, price, true);
    }

    /**
     * Per-receipt state kept in currentTransaction. It holds the cancelled mark, the net and
     * discount totals from addSaleLine, the package register and counter from addPackageLine, and
     * the ids that feed the barcode and the begin and cancel checks.
     */
    protected class ReceiptState implements FiscalPrinter.Receipt {
        boolean cancelled = false;
        protected Decimal netTotal;
        /**
         * The chained assignment sets both totals to zero, because netTotal has no initializer of
         * its own.
         */
        protected Decimal grossTotal = netTotal = Amounts.ZERO;
        /**
         * Package numbers start at 1; a void that matches no recorded package sends 0.
         */
        protected int itemCounter = 1;
        protected AbstractFiscalPrinter.ItemRegister packageTable = ElzabStxFiscalPrinter.this.new ItemRegister();
        private final FiscalPrinter.Cashier cashier;
        private final String transactionCode;
        private final String receiptId;
        /**
         * The printer's count plus one for receipts, or 0 for invoices.
         */
        private final int receiptNumber;

        protected ReceiptState(FiscalPrinter.Cashier cashier, String transactionCode, String receiptId, int receiptNumber) {
            this.cashier = cashier;
            this.transactionCode = transactionCode;
            this.receiptId = receiptId;
            this.receiptNumber = receiptNumber;
        }

        protected int getReceiptNumber() {
            return receiptNumber;
        }
    }

}
