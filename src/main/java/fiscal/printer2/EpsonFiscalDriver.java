/*
 * Drives a fiscal printer whose status comes from two command answers. parseReportData splits
 * these answers into fields and stores counters, VAT rates and gross totals in the shared config,
 * and getFiscalReport copies them into a report object according to bit flags. The receipt methods
 * each send one checksummed frame. beginReceipt opens a sale and keeps it as the current
 * transaction, printRecord sends item lines for it, and endReceipt closes it and clears the
 * transaction, so they are called in that order.
 */
package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

class EpsonFiscalDriver extends Temo101Printer {
    /** The status answers read by parseReportData: counters, VAT rates and totals. */
    private final ReportData config = new ReportData();

    /** Fields of the printer's status answers, as parseReportData reads them. */
    private static class ReportData {
        int printerNumber;
        int reportType;
        int cashierNumber;
        int vatGroup;
        int sequence;
        int dayCode;
        int lineCount;
        int checkSum;
        int transactionCount;
        int pageCount;
        /** VAT rates of the groups A..G (100 = exempt, 101 = unused). */
        Decimal[] amounts = new Decimal[7];
        /** Gross totals of the groups A..G. */
        Decimal[] vatAmounts = new Decimal[7];
        /** Gross totals of the groups A..G from the second answer. */
        Decimal[] vatRates = new Decimal[7];
        Decimal total = Amounts.ZERO;
        String text = "";

        /** Clears the values of a previous read: every group unused, counters and totals zero. */
        void reset() {
            printerNumber = reportType = cashierNumber = vatGroup = sequence = dayCode = lineCount = checkSum = 0;
            transactionCount = pageCount = 0;
            for (int i = 0; i < amounts.length; i++) {
                amounts[i] = Amounts.fromInt(101);
                vatAmounts[i] = Amounts.ZERO;
                vatRates[i] = Amounts.ZERO;
            }
            total = Amounts.ZERO;
            text = "";
        }
    }

    public EpsonFiscalDriver(PrefStore props, PrefStore userProps, AppLogger logger, CommPort cp) {
        super(props, userProps, logger, cp);
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    /**
     * From the first answer, reads the counters, the rates of the used groups and their gross
     * totals, with a grand total and a text in its last two fields. From the second answer, reads
     * a page count and seven more gross totals. A non-numeric field is rethrown as a
     * PrinterException that wraps the NumberFormatException.
     */
    protected void parseReportData() throws PrinterException {
        try {
            sendCommand("");
            String cmdResp2 = readResponse();
            // The reset comes after the first answer is read, so config keeps the previous values
            // if sending or reading fails.
            this.config.reset();
            int fieldsCount = StringUtils.countFields(cmdResp2, "");
            // The rate count follows from the field count: 14 fields give (14 - 4) / 2 = 5 rates.
            int ratesCount = (fieldsCount - 4) / 2;
            boolean hasGeneralRate = false;
            // an odd field count means an extra exempt rate follows the regular ones
            if (fieldsCount % 2 == 1) {
                hasGeneralRate = true;
                // With 15 fields, (15 - 3) / 2 - 1 = 5 regular rates, and the exempt group takes
                // slot 5.
                ratesCount = ((fieldsCount - 3) / 2) - 1;
            }
            // Only two or three fields give -1 here (for example (2 - 4) / 2), which is rejected
            // as an answer without rate data.
            if (ratesCount == -1) {
                throw new PrinterException(MessageBundle.getInstance().getText(""));
            }
            this.config.printerNumber = Integer.valueOf(StringUtils.field(cmdResp2, 0, "").replace("", ""));
            this.config.reportType = Integer.valueOf(StringUtils.field(cmdResp2, 1, ""));
            this.config.cashierNumber = Integer.valueOf(StringUtils.field(cmdResp2, 2, ""));
            this.config.vatGroup = Integer.valueOf(StringUtils.field(cmdResp2, 3, ""));
            this.config.sequence = Integer.valueOf(StringUtils.field(cmdResp2, 4, ""));
            // Field 5 is skipped; fields 6 to 8 follow.
            this.config.dayCode = Integer.valueOf(StringUtils.field(cmdResp2, 6, ""));
            this.config.lineCount = Integer.valueOf(StringUtils.field(cmdResp2, 7, ""));
            this.config.checkSum = Integer.valueOf(StringUtils.field(cmdResp2, 8, ""));
            // Rates fill amounts from index 0, one per used group in order. Slots past ratesCount
            // keep the unused marker 101 set by reset.
            for (int i = 9; i < 9 + ratesCount; i++) {
                this.config.amounts[i - 9] = Amounts.parse(StringUtils.field(cmdResp2, i, ""));
            }
            if (hasGeneralRate) {
                this.config.amounts[ratesCount] = Amounts.fromInt(100);
            }
            // The transaction counter sits right after the last regular rate. The gross totals
            // follow it, with one extra when the exempt group is present.
            this.config.transactionCount = Integer.valueOf(StringUtils.field(cmdResp2, 9 + ratesCount, ""));
            int counter = 9 + ratesCount + 1;
            for (int i2 = counter; i2 < counter + ratesCount + (hasGeneralRate ? 1 : 0); i2++) {
                this.config.vatAmounts[i2 - counter] = Amounts.parse(StringUtils.field(cmdResp2, i2, ""));
            }
            int fieldsCount2 = StringUtils.countFields(cmdResp2, "");
            // The grand total and the text are taken from the end of the answer, so their position
            // does not depend on the number of rates.
            this.config.total = Amounts.parse(StringUtils.field(cmdResp2, fieldsCount2 - 2, ""));
            this.config.text = StringUtils.field(cmdResp2, fieldsCount2 - 1, "");
            sendCommand("");
            sendCommand("");
            // The second answer is read after two further commands. Its field 0 carries the page
            // count after a prefix, and fields 1 to 7 hold one gross total per group A to G.
            String cmdResp3 = readResponse();
            String txt = StringUtils.field(cmdResp3, 0, "");
            this.config.pageCount = Integer.valueOf(txt.substring(txt.indexOf("") + 2, txt.length()));
            for (int i3 = 1; i3 <= 7; i3++) {
                this.config.vatRates[i3 - 1] = Amounts.parse(StringUtils.field(cmdResp3, i3, ""));
            }
            sendCommand("");
        } catch (NumberFormatException e) {
            throw new PrinterException(e.getMessage(), e);
        }
    }

    /**
     * Reads the printer afresh on every call, then fills only the parts whose flag bits are set: 1
     * for counters, 2 for the grand total, 4 and 16 for per-group tax items from the first and
     * second answer, and 8 for sequence, text and mode.
     */
    @Override
    public FiscalPrinter.DeviceStatus getFiscalReport(int flags) throws PrinterException {
        Amounts.fromInt(0);
        Amounts.fromInt(0);
        Amounts.fromInt(0);
        parseReportData();
        // Counts the used groups (rate not 101) to size the report's tax items; rates 23, 8, 100
        // and four times 101 give 3.
        int count = 0;
        Decimal[] rates = this.config.amounts;
        // a rate of 101 marks an unused tax group
        for (Decimal decimal : rates) {
            if (decimal.compareTo(Amounts.fromInt(101)) != 0) {
                count++;
            }
        }
        AbstractFiscalPrinter.FiscalReportImpl fiscal = new AbstractFiscalPrinter.FiscalReportImpl(count, "");
        if ((flags & 1) > 0) {
            fiscal.transactionCount = this.config.transactionCount;
            fiscal.voidedFlag = true;
            fiscal.pageCount = this.config.pageCount;
            fiscal.cancelled = true;
        }
        if ((flags & 2) > 0) {
            fiscal.total = Amounts.copyOf(this.config.total);
            fiscal.totalized = true;
        }
        if ((flags & 4) > 0) {
            // Symbols follow the group slot, not the item index: with A used, B unused and C used,
            // item 0 gets 'A' and item 1 gets 'C'.
            char symbol = 'A';
            int k = 0;
            for (int i = 0; i < this.config.amounts.length; i++) {
                if (this.config.amounts[i].compareTo(Amounts.fromInt(101)) != 0) {
                    Decimal rate;
                    boolean exempt;
                    // a rate of 100 marks the tax-exempt group
                    if (this.config.amounts[i].compareTo(Amounts.fromInt(100)) == 0) {
                        rate = Amounts.fromInt(0);
                        exempt = true;
                    } else {
                        rate = Amounts.copyOf(this.config.amounts[i]);
                        exempt = false;
                    }
                    // Net is gross divided by 1 + rate/100 (the divisor to 4 places, the result to
                    // 2): rate 23 and gross 123.00 give 1.2300 and 100.00. The exempt group uses
                    // rate 0, so its net equals its gross.
                    Decimal pc = rate.divide(Amounts.HUNDRED, 4).add(Amounts.fromInt(1));
                    Decimal vat = this.config.vatAmounts[i].divide(pc, 2);
                    fiscal.setTaxItemNet(k, rate, exempt, symbol, vat, this.config.vatAmounts[i]);
                    symbol = (char) (symbol + 1);
                    k++;
                } else {
                    symbol = (char) (symbol + 1);
                }
            }
            fiscal.dailyFlag = true;
        }
        if ((flags & 16) > 0) {
            char symbol2 = 'A';
            int k2 = 0;
            // This is the same walk as for flag 4, but the gross totals come from the second
            // answer and go through setTaxItem.
            for (int i2 = 0; i2 < this.config.amounts.length; i2++) {
                if (this.config.amounts[i2].compareTo(Amounts.fromInt(101)) != 0) {
                    Decimal rate2;
                    boolean exempt2;
                    if (this.config.amounts[i2].compareTo(Amounts.fromInt(100)) == 0) {
                        rate2 = Amounts.fromInt(0);
                        exempt2 = true;
                    } else {
                        rate2 = Amounts.copyOf(this.config.amounts[i2]);
                        exempt2 = false;
                    }
                    Decimal pc2 = rate2.divide(Amounts.HUNDRED, 4).add(Amounts.fromInt(1));
                    Decimal vat2 = this.config.vatRates[i2].divide(pc2, 2);
                    fiscal.setTaxItem(k2, rate2, exempt2, symbol2, vat2, this.config.vatRates[i2]);
                    symbol2 = (char) (symbol2 + 1);
                    k2++;
                } else {
                    symbol2 = (char) (symbol2 + 1);
                }
            }
            fiscal.printedFlag = true;
        }
        if ((flags & 8) > 0) {
            fiscal.sequence = this.config.sequence;
            fiscal.text = this.config.text;
            fiscal.copyText = "";
            // A report type of 1 means fiscal mode; any other value is reported as training.
            fiscal.reportType = this.config.reportType == 1 ? FiscalPrinter.DocumentMode.FISCAL : FiscalPrinter.DocumentMode.TRAINING;
            fiscal.reset = true;
            fiscal.closed = true;
            fiscal.paperOut = true;
            fiscal.cashDrawer = true;
        }
        return fiscal;
    }

    /**
     * Closes a receipt that is still open, stores the cashier and ECR number, sends the header
     * frame and waits for the printer. Only then does it create the FiscalSale it returns.
     */
    @Override
    public FiscalPrinter.Receipt beginReceipt(FiscalPrinter.Cashier receipt, String cashierNumber, String cashierName, FiscalSettings cashRegSettings, String receiptHeader, String bdo, CalendarDate creationDate, FiscalPrinter.Address shopInfo, FiscalPrinter.Address customer, String documentText, FiscalPrinter.InvoiceInfo cdCallback, FiscalPrinter.Callback lineBuffer) throws PrinterException {
        if (isReceiptOpen()) {
            sendCommand(appendChecksum(""));
        }
        this.receiptCashier = receipt;
        this.receiptEcrNumber = cashierNumber;
        // Shop name, street and "zip city" are joined by carriage returns into one header field.
        String nameAndAddress = shopInfo.getName() + "\r" + shopInfo.getStreetBuildingApartment() + "\r" + shopInfo.getZipCode() + " " + shopInfo.getCity();
        // Text fields are fitted to fixed widths (header 15, NIP 20, date 16, BDO 20, cashier 30).
        // The second value is 0 when printerInfoOnInvoice is set, else 1.
        sendFrame(appendChecksum(String.format("", Integer.valueOf(0), Integer.valueOf(this.printerInfoOnInvoice ? 0 : 1), StringUtils.fit(receiptHeader, 15), nameAndAddress, StringUtils.fit(shopInfo.getNip(), 20), StringUtils.fit(creationDate.format2(""), 16), StringUtils.fit(bdo, 20), StringUtils.fit(cashierName, 30))));
        waitUntilReady();
        this.currentTransaction = new FiscalPrinterBase.FiscalSale(cashierName, 0);
        return this.currentTransaction;
    }

    /**
     * Sends one item line unless the sale is cancelled; a null transaction is still printed.
     */
    @Override
    public void printRecord(FiscalPrinter.Receipt transactionInfo, String text, String correctionText, FiscalPrinter.VatRate tax, Decimal qty, Decimal unitPrice, FiscalPrinter.Discount dsc, String[] serialNumbers, String lineId) throws PrinterException {
        if (transactionInfo == null || !((FiscalPrinterBase.FiscalSale) transactionInfo).cancelled) {
            // The discount is folded into the price and divided back by the quantity to two
            // places, so a result of 18.00 for quantity 2 sends 9.00 per unit. The item itself
            // gets a zero NONE discount.
            printItem(transactionInfo, text, correctionText, tax, qty, applyDiscount(qty, unitPrice, dsc, FiscalPrinter.DiscountMode.DISCOUNT_IN_PRICE).divide(qty, 2), new fiscal.printer2.Discount(fiscal.printer2.Discount.typeCode(FiscalPrinter.DiscountType.NONE), Amounts.ZERO.toBigDecimal()), new String[0], "", false);
        }
    }

    /**
     * Closes the sale with the given cash amount, or with the running line total when cash is
     * null.
     */
    @Override
    public void endReceipt(FiscalPrinter.Receipt transactionInfo, Decimal cash, FiscalPrinter.Discount dsc, FiscalPrinter.SaleItem[] invoices, FiscalPrinter.AdditionalInfo[] fiscalFields) throws PrinterException {
        Decimal sum = cash;
        if (sum == null) {
            sum = this.receiptLineTotal;
        }
        // A VALUE discount is added with its own sign: 100.00 with a discount of -10.00 sends
        // 90.00.
        if (dsc.getType() == FiscalPrinter.DiscountType.VALUE) {
            sum = sum.add(dsc.getValue());
        }
        String totalValues = sum.format("");
        // Clears the current transaction only after the send and the wait succeed; an exception
        // from either leaves the sale set.
        sendFrame(appendChecksum(String.format("", 1, 0, "", 0, totalValues)));
        waitUntilReady();
        this.currentTransaction = null;
    }
}
