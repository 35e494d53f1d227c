/*
 * Drives a receipt printer that holds VAT rate slots, sending each command as an escape-framed
 * byte string over a CommPort and reading back an acknowledgement byte or a length-prefixed reply.
 * A receipt runs as beginTransaction or beginReceipt, then printItem, printRecord, stornoRecItem
 * and package calls, then finishReceipt or endReceipt, with cancelReceipt as the way out. Along
 * the way it shares currentTransaction, transactionTotal, discountTotal, the pending package lists
 * and the vatRateSlots table with the printer. That table is loaded by initialize, which the first
 * command triggers through openPort. Payment-terminal slips, cash reports, kitchen and transport
 * orders and coupons are built as printLine sequences that always end with an "N" command. Daily,
 * periodic and counter reads use one-letter command codes whose replies are parsed into Decimal
 * values.
 */
package fiscal.printer2;

import comm.CommException;
import comm.CommPort;
import comm.ControlCode;
import coupon.Coupon;
import coupon.CouponException;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter.AdditionalInfo;
import fiscal.printer2.FiscalPrinter.Address;
import fiscal.printer2.FiscalPrinter.Callback;
import fiscal.printer2.FiscalPrinter.CashStatusReport;
import fiscal.printer2.FiscalPrinter.Cashier;
import fiscal.printer2.FiscalPrinter.Discount;
import fiscal.printer2.FiscalPrinter.DiscountMode;
import fiscal.printer2.FiscalPrinter.DiscountType;
import fiscal.printer2.FiscalPrinter.ReportType;
import fiscal.printer2.FiscalPrinter.DocumentMode;
import fiscal.printer2.FiscalPrinter.Flight;
import fiscal.printer2.FiscalPrinter.Payment;
import fiscal.printer2.FiscalPrinter.InvoiceInfo;
import fiscal.printer2.FiscalPrinter.PrintResult;
import fiscal.printer2.FiscalPrinter.Receipt;
import fiscal.printer2.ReportSource;
import fiscal.printer2.FiscalPrinter.SaleItem;
import fiscal.printer2.FiscalPrinter.Payment2;
import fiscal.printer2.FiscalPrinter.VatRate;
import item.TransportOrder;
import item.Item;
import item.ItemProcessingException;
import item.KitchenOrderException;
import item.OrderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import io.printer.connection.AppLogger;
import app.rules.OrderType;
import app.report.PrefStore;
import fiscal.settings.FiscalSettings;
import app.tlv.DailyReport;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import fiscal.text.NamedBitSet;
import fiscal.text.StringUtils;

public class UposFpt260Printer
        extends AbstractFiscalPrinter {
    /**
     * Framing bytes used by sendCommand and readRecord: a frame is ESC, frameStart, the first
     * field, then ESC plus fieldSeparator before a second field and ESC plus subfieldSeparator
     * before a third, and finally ESC, frameEnd. escapeBytes shows these bytes in the log as
     * <MFB>, <MFB1>, <MFB2> and <MFE>.
     */
    protected final CommandBytes frameStart = new CommandBytes((byte) 0x80);
    protected final CommandBytes frameEnd = new CommandBytes((byte) 0x83);
    protected final CommandBytes fieldSeparator = new CommandBytes((byte) 0x81);
    protected final CommandBytes subfieldSeparator = new CommandBytes((byte) 0x82);
    protected final CommandBytes nulByte = new CommandBytes((byte) 0x00);
    protected final CommandBytes escByte = new CommandBytes((byte) 0x1B);
    /**
     * Set at the start of initialize and cleared by closeConnection, so the VAT table is read and
     * the clock is synced once per opened connection.
     */
    protected boolean initialized = false;
    /**
     * Copied from beginTransaction's arguments each time a new transaction begins.
     */
    protected Cashier operator;
    protected String operatorName;
    protected String documentNumber;
    /**
     * Running sums for the open receipt. printSaleItem adds each line's value and discount.
     * finishReceipt sends transactionTotal when no paid amount is given and prints discountTotal
     * as a footer when it is nonzero. printSubTotal sends transactionTotal. resetTotals puts both
     * back to zero.
     */
    protected Decimal transactionTotal = Amounts.ZERO;
    protected Decimal discountTotal = Amounts.ZERO;
    // VAT rate per printer slot, multiplied by 100; -2 = slot not defined, -1 = exempt rate
    protected int[] vatRateSlots = new int[7];

    /**
     * Every slot starts as undefined (-2), so findVatRateSlot and getVatLetter throw for any rate
     * until readVatRates has filled the table during initialize.
     */
    UposFpt260Printer(PrefStore preferences, PrefStore dynamicPreferences, AppLogger logger, CommPort port) {
        super(preferences, dynamicPreferences, logger, port);
        for (byte k = 0; k < vatRateSlots.length; k = (byte) (k + 1)) {
            vatRateSlots[k] = -2;
        }
    }

    /**
     * Prints one currency block of the cash status report as label/value pairs: labels at
     * printLine(11, 23) and amounts at printLine(11, 25). The default currency lists card, credit,
     * check, coupon, transfer and other amounts, a foreign currency lists its exchange rate
     * instead, and both blocks end with the change given.
     */
    private void printCurrencyTotals(SaleItem curItem)
            throws PrinterException {
        printLine(11, 23, String.format("--------- %s ---------", StringUtils.fitToWidth(encodeText(curItem.getCurrencyCode()), 3, 3, ' ')));
        printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.STAN_KASY_GOTOWKA")));
        printLine(11, 25, formatAmount(curItem.getCash()));
        if (!curItem.isDefaultCurrency()) {
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.AKTUALNY_KURS")));
            printLine(11, 25, formatAmount(curItem.getCurrencyRate()));
        }
        if (curItem.isDefaultCurrency()) {
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.KARTY_PLATNICZE")));
            printLine(11, 25, formatAmount(curItem.getCard()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.KARTY_KREDYTOWE")));
            printLine(11, 25, formatAmount(curItem.getCredit()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.CZEKI")));
            printLine(11, 25, formatAmount(curItem.getCheck()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.BONY")));
            printLine(11, 25, formatAmount(curItem.getCoupon()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.PRZELEWY")));
            printLine(11, 25, formatAmount(curItem.getMoneyTransfer()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.INNE_FORMY_PLATN.")));
            printLine(11, 25, formatAmount(curItem.getResidual()));
        }
        printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.WYDANA_RESZTA_GOT.")));
        printLine(11, 25, formatAmount(curItem.getChange()));
    }

    /**
     * No background thread is started here; each command is written and acknowledged synchronously
     * on the calling thread through sendFrame.
     */
    @Override
    public void startFiscalThread() {
    }

    /**
     * Truncates first and then prepends spaces until the width is reached, so the result is always
     * exactly width characters, e.g. padLeft("ABC", 6) gives "   ABC". The payment-terminal slips
     * rely on this to build fixed-width column pairs.
     */
    protected String padLeft(String txt, int width) {
        txt = StringUtils.truncate(txt, width);
        while (txt.length() < width) {
            txt = " " + txt;
        }
        return txt;
    }

    @Override
    public void printPlnPayment(Cashier cashier, String number, Decimal amount, String currency, String userText)
            throws PrinterException {
        printLineItem(cashier, amount, userText, true, "");
    }

    /**
     * Two fixed decimals via Decimal.format, e.g. 5 becomes "5.00" and 12.345 is rendered by the
     * pattern "0.00".
     */
    protected String formatAmount(Decimal amount) {
        return amount.format("0.00");
    }

    /**
     * Decides whether a receipt left over from an earlier attempt was already printed. The day's
     * closed-receipt counter is compared with the counter stored in the held ReceiptState. If the
     * held receipt has the same system number but the counter moved, the printer already closed
     * it, so the state is kept and flagged cancelled and later calls only simulate printing. In
     * every other case the held state is dropped and "C" opens a fresh receipt on the printer.
     */
    @Override
    public Receipt beginTransaction(Cashier cashier, String operatorName, String systemNumber, boolean cashChangeEnabled, Flight flight, Callback callback, String details)
            throws PrinterException {
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.#############_Rozpoczecie_transakcji_nr_sys._") + systemNumber + " #################", 1);
        // Any document still open on the printer is cancelled with "T","c" before counters are
        // read, so the comparison below sees only closed receipts.
        cancelOpenReceipt();
        operator = cashier;
        this.operatorName = operatorName;
        documentNumber = details;
        int cashRegisterNumber = readCounter("day_n.rcpt_clos");
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.###_Licznik_zakonczonych_paragonow_na_drukarce_") + cashRegisterNumber, 1);
        if (currentTransaction != null) {
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.___###_Istnieje_niezniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu"), 0);
            // Worked case: the held state was created with counter 41 for system number "S1".
            // Called again with "S1", a reading of 42 means the receipt was finished on the
            // printer, so it is marked cancelled. A reading of 41 means it never printed, so the
            // state is discarded and the receipt is reopened.
            if (systemNumber.compareTo(((ReceiptState) currentTransaction).systemNumber) == 0) {
                logFine("", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.___#_-_numer_systemowy_zgadza_sie_z_biezacym"), 0);
                if (cashRegisterNumber != ((ReceiptState) currentTransaction).printerCounter) {
                    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.___#_-_zmiana_numeru_paragonu_na_drukarce_") + ((ReceiptState) currentTransaction).printerCounter + MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV._na_") + cashRegisterNumber, 0);
                    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.___#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac"), 0);
                    ((ReceiptState) currentTransaction).cancelled = true;
                } else {
                    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.___#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal"), 0);
                    currentTransaction = null;
                }
            } else {
                logFine("", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.___#_-_numer_systemowy_sie_nie_zgadza"), 0);
                currentTransaction = null;
            }
        }
        // "C" is sent only when no held state survived. A state kept as cancelled is returned
        // unchanged, and printSaleItem, the package methods, finishReceipt and endReceipt all
        // check its cancelled flag and skip sending.
        if (currentTransaction == null) {
            sendCommand("C");
            currentTransaction = new ReceiptState(systemNumber, cashRegisterNumber);
        }
        // Totals and pending package lists are cleared even when a cancelled state is reused, so a
        // simulated receipt starts from zero.
        resetTotals();
        return currentTransaction;
    }

    /**
     * Reads the single status byte that follows a command frame. Nothing read makes checkResponse
     * throw. Byte 6 (ASCII ACK) is success. Any other byte makes throwPrinterError fetch the
     * printer's error code and text and throw, so the method returns true or throws and never
     * returns false.
     */
    protected boolean checkStatus()
            throws PrinterException {
        byte stat = context.get();
        checkResponse();
        CommandBytes cb = new CommandBytes(stat);

        logBytes("DF:", cb.toBytes(), 0);

        if (stat != 6) {
            throwPrinterError();
        }
        return stat == 6;
    }

    /**
     * Prints the non-reversal variant of the payment-terminal slip. The rePrint flag does not
     * change the output.
     */
    @Override
    public void printLastTransaction(PaymentTerminal.TransactionData transaction, boolean rePrint)
            throws PaymentProcessException {
        printInvoiceBody(transaction, false);
    }

    /**
     * Starts an invoice-style document. "C" with the item text opens it, after any held
     * transaction is dropped. Then come three buyer lines ("i", each cut to 40 characters), the buyer
     * identifier ("j"), a note of up to 20 characters ("Ra") and a dated line in dd-MM-yyyy form.
     * The state created here has printer counter 0, and details is used as its system number.
     */
    @Override
    public Receipt beginReceipt(Cashier cashier, String number, String details, FiscalSettings settings, String item, String kitchenNote, CalendarDate date, Address billingAddress, Address deliveryAddress, String deliveryTime, InvoiceInfo paymentInfo, Callback callback)
            throws PrinterException {
        // Unlike beginTransaction, no counter comparison is made here: a held state is always
        // discarded and a new one is created before the buyer lines are sent.
        cancelOpenReceipt();
        currentTransaction = null;
        sendCommand(new String[]{"C" + item});
        currentTransaction = new ReceiptState(details, 0);
        // Each address part is cut to 40 characters before encodeText converts it. Zip code and
        // city are joined with one space before the cut, and the three parts are separated by "\n"
        // inside a single "i" field.
        sendCommand(new String[]{"i" + String.format("%s\n%s\n%s", new Object[]{encodeText(StringUtils.truncate(billingAddress.getName(), 40)), encodeText(StringUtils.truncate(billingAddress.getStreetBuildingApartment(), 40)), encodeText(StringUtils.truncate(billingAddress.getZipCode() + " " + billingAddress.getCity(), 40))})});
        sendCommand(new String[]{"j" + billingAddress.getNip()});
        sendCommand(new String[]{"Ra" + StringUtils.truncate(kitchenNote, 20)});
        sendCommand(new String[]{"RITP: " + date.format("dd-MM-yyyy")});
        resetTotals();
        return currentTransaction;
    }

    /**
     * Maps a VAT rate to the printer's slot letter using the table read by readVatRates. An exempt
     * rate matches the first slot holding -1. Any other rate matches the first slot equal to its
     * value times 100, so 23.00 looks for 2300. If no slot matches, it throws, and the item is not
     * sent. The letter is lower case; printSaleItem upper-cases it.
     */
    protected char findVatRateSlot(VatRate vatRate)
            throws PrinterException {
        int index = 0;
        if (vatRate.isExempt()) {
            while (true) {
                if (index >= vatRateSlots.length) {
                    throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Na_drukarce_nie_ma_zdefiniowanej_stawki_zwolnionej_dla_tego_towaru"));
                }
                if (vatRateSlots[index] == -1) {
                    break;
                }
                index = (byte) (index + 1);
            }
        } else {
            while (true) {
                if (index >= vatRateSlots.length) {
                    throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Na_drukarce_nie_ma_zdefiniowanej_stawki_dla_tego_towaru"));
                }
                if (vatRateSlots[index] == vatRate.getValue().multiply(Amounts.HUNDRED).intValue()) {
                    break;
                }
                index++;
            }
        }
        // slots are addressed by the letters a..g
        index += 10;
        return Character.forDigit(index, 20);
    }


    @Override
    public boolean isDepositInFirstLineAllowed() {
        return true;
    }

    /**
     * Prints a non-fiscal summary of the report's totalizer items, one name line and one
     * quantity/price/value line per item, followed by a total. The "N" in the finally block closes
     * the printout even when a line fails.
     */
    @Override
    public void printPreliminaryBill(ReportSource reportData)
            throws PrinterException {
        try {
            printLine(44, 1, "");
            printLine(44, 3, "");
            printLine(44, 24, "                                ");
            printLine(44, 24, "          PODSUMOWANIE          ");
            printLine(44, 24, "                                ");
            // itemsTotal and totalDiscount both start at zero; totalDiscount is bound to the same
            // zero value and then replaced on each add.
            Decimal itemsTotal = Amounts.ZERO;
            Iterator<ReportItemView> iterator = reportData.getTotalizerItems().iterator();
            Decimal totalDiscount = itemsTotal;
            while (iterator.hasNext()) {
                ReportItemView item = iterator.next();
                Decimal price = item.getVatRate();
                Decimal quantity = item.getAmount();
                Discount discount = item.getCounter();
                // saleValue is price times quantity rounded half-up to two places, e.g. 3 × 3.99 =
                // 11.97. discountValue is what applyDiscount returns under the current discount
                // mode, and outTotal, their difference, is added to totalDiscount.
                Decimal saleValue = price.multiply(quantity).roundHalfUp(2);
                Decimal discountValue = applyDiscount(quantity, price, discount, getDiscountMode());
                Decimal outTotal = saleValue.subtract(discountValue);
                totalDiscount = totalDiscount.add(outTotal);
                printLine(44, 24, StringUtils.fitToWidth(encodeText(item.getName()), 32, 32, ' '));
                if (!item.getCounter().getValue().isZero()) {
                    String txt;
                    // With per-line discounts the gross line is printed, followed by a "RABAT"
                    // line (positive counter value, amount negated) or a "NARZUT" line, each
                    // padded to 32 characters. Without them a single line shows the discounted
                    // value and a unit price derived from it, e.g. 9.00 over quantity 2 gives
                    // 4.50.
                    if (printLineDiscount) {
                        printLine(44, 24, String.format("     %5s x %7s     %7s", new Object[]{quantity.format("0.00"), price.format("0.00"), saleValue.format("0.00")}));
                        if (item.getCounter().getValue().isPositive()) {
                            txt = String.format("RABAT%27s", new Object[]{outTotal.negate().format("0.00")});
                        } else {
                            txt = String.format("NARZUT%26s", new Object[]{outTotal.format("0.00")});
                        }
                    } else {
                        Decimal itemPrice = discountValue.divideHalfUp(quantity, 2);
                        txt = String.format("     %5s x %7s     %7s", new Object[]{quantity.format("0.00"), itemPrice.format("0.00"), discountValue.format("0.00")});
                    }
                    printLine(44, 24, txt);
                } else {
                    String txt = String.format("     %5s x %7s     %7s", new Object[]{quantity.format("0.00"), price.format("0.00"), saleValue.format("0.00")});
                    printLine(44, 24, txt);
                }
                // The printed total sums discountValue for every item, whether or not that item
                // had a discount.
                itemsTotal = itemsTotal.add(discountValue);
            }
            printLine(44, 24, "________________________________");
            printLine(44, 24, encodeText(String.format("                Wartość:%8s", new Object[]{itemsTotal.format("0.00")})));
            // The extra summary line appears only when the accumulated difference is nonzero and
            // per-line discounts were not printed.
            if (!totalDiscount.isZero() && !printLineDiscount) {
                printLine(44, 24, "");
                printLine(44, 24, encodeText(String.format("      Udzielono rabatów:%8s", new Object[]{totalDiscount.format("0.00")})));
            }
        } finally {
            sendCommand(new String[]{"N"});
        }
    }

    /**
     * Opens the connection lazily and then initializes. The isActive check ends the recursion:
     * initialize calls openPort again, and cancelOpenReceipt reaches openPort through sendFrame,
     * and both find the port already active and return at once.
     */
    protected void openPort()
            throws PrinterException {
        if (context.isActive()) {
            return;
        }
        try {
            // A port string containing ':' is handed to openByConfig as a configuration. Anything
            // else is opened as a serial port at 9600 baud, 8 data bits, 1 stop bit, no parity.
            if (port.contains(":")) {
                context.openByConfig(port);
            } else {
                context.open2(port, CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8, CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_NONE);
            }
            // printDailyReport raises this timeout to 30000 while the daily report runs and then
            // restores it.
            context.setTimeout(5000);
        } catch (CommException commException) {
            // Any open failure is reported as OPERATION_NOT_POSSIBLE with error number 0; the
            // CommException itself is not attached.
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_otwarcia_portu_komunikacyjnego"), createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
        }
        // A stray open document is cancelled only when no transaction is held. A held
        // transaction's document is left for beginTransaction to judge by its counter comparison.
        if (currentTransaction == null) {
            cancelOpenReceipt();
        }
        initialize();
    }

    @Override
    public boolean isPackageFractionalQuantityAllowed() {
        return false;
    }

    protected void printCashierLine(Cashier cashier, String action, boolean silent)
            throws PrinterException {
        printLine(6, 1, "");
        printLine(6, silent ? 2 : 3, "");
        printLine(6, 4, "");
        printLine(6, 7, String.format("%15s", new Object[]{action}));
        printLine(6, 10, String.format("%15s", new Object[]{StringUtils.truncate(encodeText(getCashierName(cashier)), 15)}));
        sendCommand(new String[]{"N"});
    }

    /**
     * Delegates to printSaleItem as a sale. lines, artNumber and returnItem play no part in what
     * is sent.
     */
    @Override
    public void printItem(Receipt receipt, String articleName, String quantityText, VatRate vatRate, Decimal quantity, Decimal unitPrice, Discount discount, String[] lines, String artNumber, boolean returnItem)
            throws PrinterException {
        printSaleItem(receipt, articleName, quantityText, vatRate, quantity, unitPrice, discount, false);
    }

    /**
     * Prints a payment terminal's day-closing report as 32-character lines. It shows the sale,
     * cancellation, refund and cash-back counts and amounts, an optional DCC block, and, depending
     * on the format, a transaction list. PrinterException is rethrown as PaymentProcessException
     * with the same message and cause.
     */
    @Override
    public void printReport(PaymentTerminal.ReportData data, PaymentTerminal.ReceiptFormat format)
            throws PaymentProcessException {
        try {
            try {
                printLine(44, 1, "");
                printLine(44, 3, "");
                printLine(44, 24, "                                ");
                printLine(44, 24, encodeText("        ZAMKNIĘCIE DNIA         "));
                printLine(44, 24, "       " + data.getClock().format("dd.MM.yyyy HH:mm") + "         ");
                printLine(44, 24, "                                ");
                printLine(44, 24, "od rach.: " + data.getBeginTime());
                printLine(44, 24, "do rach.: " + data.getEndTime());
                printLine(44, 24, "TID: " + data.getTerminalId());
                printLine(44, 24, "MID: " + data.getMerchantId());
                printLine(44, 24, "                                ");
                printLine(44, 24, encodeText("              ilość       kwota"));
                // Each count row is a 15-character label, the count left-padded to 3, two spaces
                // and the amount left-padded to 11, giving 31 characters.
                printLine(44, 24, encodeText("Sprzedaż       ") + StringUtils.padLeft(Integer.toString(data.getSaleCount()), 3, ' ') + "  " + StringUtils.padLeft(data.getSaleAmount().format("0.00"), 11, ' '));
                printLine(44, 24, encodeText("Sprzedaż anul. ") + StringUtils.padLeft(Integer.toString(data.getSaleCancelCount()), 3, ' ') + "  " + StringUtils.padLeft(data.getSaleCancelAmount().format("0.00"), 11, ' '));
                printLine(44, 24, "Zwrot          " + StringUtils.padLeft(Integer.toString(data.getRefundCount()), 3, ' ') + "  " + StringUtils.padLeft(data.getRefundAmount().format("0.00"), 11, ' '));
                printLine(44, 24, "Zwrot anul.    " + StringUtils.padLeft(Integer.toString(data.getRefundCancelCount()), 3, ' ') + "  " + StringUtils.padLeft(data.getRefundCancelAmount().format("0.00"), 11, ' '));
                printLine(44, 24, "--------------------------------");
                printLine(44, 24, "Razem          " + StringUtils.padLeft(Integer.toString(data.getTransactionCount()), 3, ' ') + "  " + StringUtils.padLeft(data.getTotalAmount().format("0.00"), 11, ' '));
                printLine(44, 24, "                                ");
                printLine(44, 24, encodeText("Wypłata gotówki") + StringUtils.padLeft(Integer.toString(data.getCashBackCount()), 3, ' ') + "  " + StringUtils.padLeft(data.getCashBackAmount().format("0.00"), 11, ' '));
                printLine(44, 24, "                                ");
                // The DCC block appears only when at least one DCC sale or refund was counted.
                if (data.getDccSaleCount() != 0 || data.getDccRefundCount() != 0) {
                    printLine(44, 24, encodeText("W tym DCC:"));
                    printLine(44, 24, encodeText("Sprzedaż:") + StringUtils.padLeft(Integer.toString(data.getDccSaleCount()), 3, ' ') + " " + StringUtils.padLeft(data.getDccSaleAmount().format("0.00"), 11, ' '));
                    printLine(44, 24, encodeText("Zwrot:") + StringUtils.padLeft(Integer.toString(data.getDccRefundCount()), 3, ' ') + " " + StringUtils.padLeft(data.getDccRefundAmount().format("0.00"), 11, ' '));
                    printLine(44, 24, "                                ");
                }
                // Worked cases. With the flag false and format SIMPLIFIED, no list is printed at
                // all. With the flag true and SIMPLIFIED, only the two dashed framing lines print,
                // because SIMPLIFIED matches neither branch below. With the flag false and
                // UNKNOWN, the framing prints but every transaction is skipped.
                if (printTransactionsOnSpReport || format != PaymentTerminal.ReceiptFormat.SIMPLIFIED) {
                    printLine(44, 24, "----------TRANSAKCJE------------");
                    for (DailyReport.Transaction transaction : data.getTransactions()) {
                        String typeName;
                        // Transaction types become two-letter codes: S, SC, R and RC, with UN for
                        // anything else.
                        switch (transaction.getType()) {
                            case SALE:
                                typeName = "S";
                                break;
                            case SALE_CANCEL:
                                typeName = "SC";
                                break;
                            case REFUND:
                                typeName = "R";
                                break;
                            case REFUND_CANCEL:
                                typeName = "RC";
                                break;
                            default:
                                typeName = "UN";
                                break;
                        }
                        // The detailed block of three to five lines per transaction is printed for
                        // EXTENDED, or for UNKNOWN when the flag is set. Each line is cut to 32
                        // characters after formatting.
                        if (format == PaymentTerminal.ReceiptFormat.EXTENDED || format == PaymentTerminal.ReceiptFormat.UNKNOWN && printTransactionsOnSpReport) {
                            printLine(44, 24, StringUtils.truncate(
                                    String.format("%-2s %7s  %20s", new Object[]{typeName, transaction.getTransactionNumber(), transaction.getDate().format("HH:mm dd.MM.yy")}), 32));
                            printLine(44, 24, StringUtils.truncate(
                                    String.format("%-20s %11s", new Object[]{transaction.getCardNumber(), transaction.getAmount().format("0.00")}), 32));
                            printLine(44, 24, StringUtils.truncate(
                                    String.format("%-15s  %15s", new Object[]{transaction.getCardName(), transaction.getCashBackAmount().format("0.00")}), 32));
                            // The authorization line is printed only if at least one of its three
                            // parts is non-empty. Each part is cut to its column width (18, 6 and
                            // 6) before formatting.
                            if (transaction.getAuthorizationCode().length() > 0 ||
                                    transaction.getAuthorizationMethod().length() > 0 ||
                                    transaction.getCardReadMethod().length() > 0) {
                                printLine(44, 24, StringUtils.truncate(String.format("%-18s %-6s %6s", new Object[]{
                                        StringUtils.truncate(transaction.getAuthorizationCode(), 18),
                                        StringUtils.truncate(transaction.getAuthorizationMethod(), 6),
                                        StringUtils.truncate(transaction.getCardReadMethod(), 6)
                                }), 32));
                            }
                            // The currency line is added only for DCC transactions, i.e. a nonzero
                            // DCC amount; the rate is shown with three decimals.
                            if (!transaction.getDccAmount().isZero()) {
                                printLine(44, 24, StringUtils.truncate(String.format("%3s         %10s%10s", new Object[]{
                                        transaction.getCurrencyName(),
                                        transaction.getDccConversionRate().format("0.000"),
                                        transaction.getDccAmount().format("0.00")
                                }), 32));
                            }
                            printLine(44, 24, "                                ");
                            continue;
                        }
                        // NORMAL gets one compact line per transaction. Every other format
                        // reaching this point prints nothing for the transaction.
                        if (format != PaymentTerminal.ReceiptFormat.NORMAL)
                            continue;
                        printLine(44, 24, StringUtils.truncate(String.format("%-2s %9s %9s %9s", new Object[]{typeName, transaction.getTransactionNumber(), transaction.getCashBackAmount().format("0.00"), transaction.getAmount().format("0.00")}), 32));
                    }
                    printLine(44, 24, "--------------------------------");
                }
            } finally {
                sendCommand(new String[]{"N"});
            }
        } catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    /**
     * Splits a reply into fixed-width fields and parses each with Amounts.parse. For example, a
     * 22-character value with len 11 gives two amounts, while a 23-character value throws before
     * parsing because 23 is not a multiple of 11. An empty value yields an empty array.
     */
    protected Decimal[] parseTotalizers(String value, int len)
            throws PrinterException {
        if (value.length() % len != 0) {
            logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.(rozmiar_totalizerow_niepodzielny_przez_") + len + ")", 0);
            throw new PrinterException("");
        }
        int count = value.length() / len;
        Decimal[] values = new Decimal[count];
        int i = 0;
        // i advances only after a successful parse; the first unparsable field is logged with its
        // 1-based number and throws a PrinterException with an empty message.
        while (i < count) {
            String txt = value.substring(i * len, i * len + len);
            try {
                values[i] = Amounts.parse(txt);
                i++;
            } catch (NumberFormatException e) {
                logFine("DF:", String.format(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.nieprawidlowy_format_totalizera_nr_%d_%s)"), new Object[]{Integer.valueOf(i + 1), txt}), 0);
                throw new PrinterException("");
            }
        }
        return values;
    }

    @Override
    public void operatorLogOff(Cashier cashier, String username)
            throws PrinterException {
        if (printCashierLogins) {
            printCashierLine(cashier, username, false);
        }
    }

    @Override
    public void configure(boolean cashierLogin, boolean restoreWorkingMode, String soldName) {
    }

    /**
     * Prints a coupon or voucher slip. The heading reads "BON" for the bon and kuponKaucyjny kinds
     * and "KUPON" otherwise. Each field is laid out with padRightText at width 32. Any
     * PrinterException becomes a CouponException.
     */
    @Override
    public void applyCoupon(Coupon coupon, String cashRegisterLabel)
            throws CouponException {
        try {
            try {
                printLine(44, 1, "");
                printLine(44, 3, "");
                printLine(44, 24, "                                ");
                printLine(44, 24, ((coupon.getKind().equals(Coupon.CouponKind.bon) ||
                        coupon.getKind().equals(Coupon.CouponKind.kuponKaucyjny)))
                        ? "              BON               " : "             KUPON              ");
                printLine(44, 24, "                                ");
                // A percentage coupon shows its amount followed by " %". Otherwise the coupon's
                // currency is appended, and " PLN" is used when that currency is null or empty.
                printLine(44, 24, (coupon.getValueType() == Coupon.ValueType.procent) ? padRightText("Wartość:", coupon.getAmount().format("0.00") + " %", 32) : padRightText("Wartość:", coupon.getAmount().format("0.00") + ((coupon.getCurrency() != null && coupon.getCurrency().length() > 0) ? (" " + coupon
                        .getCurrency()) : " PLN"), 32));
                printLine(44, 24, "                                ");
                printLine(44, 24, padRightText("Kasa:", cashRegisterLabel, 32));
                // Validity is built from the parts present: "od <start> " and "do <end>", each
                // dd-MM-yyyy. With neither date it stays empty and the line shows only its label.
                String validity = new String();
                if (coupon.getStartDate() != null) {
                    validity = validity + "od " + coupon.getStartDate().format("dd-MM-yyyy") + " ";
                }
                if (coupon.getEndDate() != null) {
                    validity = validity + "do " + coupon.getEndDate().format("dd-MM-yyyy");
                }
                printLine(44, 24, padRightText("Ważny:", validity, 32));
                printLine(44, 24, "                                ");
                // The encoded description is wrapped at 32 characters under its own label and
                // printed only when it is non-empty.
                if (coupon.getDescription() != null && coupon.getDescription().length() > 0) {
                    String txt = encodeText(coupon.getDescription());
                    printLine(44, 24, padRightText("Opis:", "", 32));
                    for (String s : StringUtils.wrapText(txt, 32)) {
                        printLine(44, 24, padRightText(s, "", 32));
                    }
                }
                printLine(44, 24, padRightText("Kod:", coupon.getNumber(), 32));
            } finally {
                sendCommand(new String[]{"N"});
            }
        } catch (PrinterException e) {
            throw new CouponException("Błąd podczas wydruku kuponu", e, false);
        }
    }

    protected void printInvoiceBody(PaymentTerminal.TransactionData data, boolean reversal)
            throws PaymentProcessException {
        try {
            try {
                printLine(7, 1, "");
                printDocumentHeader(data);
                // The amount is the integer from getReceiptCopies divided by 100, rounded half-up
                // to two places, e.g. 1250 prints as "12.50". The same conversion appears in every
                // slip that takes TransactionData.
                Decimal amount = Amounts.fromInt(data.getReceiptCopies()).divideHalfUp(Amounts.HUNDRED, 2);
                printLine(7, data.getLanguage().equals("R") ? 37 : 23, amount.format("0.00"));
                if (!data.getDccAmount().isZero()) {
                    printLine(7, 37, Amounts.copyOf(data.getDccAmount()).format("0.00"));
                }
                printLine(7, 40, "");
                if (reversal) {
                    printLine(7, 67, "");
                } else {
                    printLine(7, 65, "");
                    printLine(7, 72, "");
                    printLine(7, 73, StringUtils.truncate(encodeText(data.getMerchantName()), 33));
                    printLine(7, 80, "");
                    // The authorization code is padded to 9 characters and the operation code to
                    // 6, making a 15-character field.
                    printLine(7, 87, padLeft(data.getAuthorizationCode(), 9) + padLeft(String.valueOf(data.getOperationCode()), 6));
                }
                printLine(7, 88, "");
                printLine(7, 89, "");
                printLine(7, 96, "");
                printLine(7, 97, "");
            } finally {
                sendCommand(new String[]{"N"});
            }
        } catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    /**
     * Header lines shared by the invoice, cancellation, copy and summary slips. The transaction
     * date is formatted as yy-mm-dd HH:MM with %tR. Numeric fields are left-padded with padLeft
     * into fixed widths, e.g. the reference in 8 plus the cardholder name in 15.
     */
    protected void printDocumentHeader(PaymentTerminal.TransactionData data)
            throws PrinterException {
        printLine(7, 2, String.format("%1$ty-%1$tm-%1$td %1$tR", new Object[]{data.getTransactionDate()}));
        printLine(7, 3, "");
        printLine(7, 6, padLeft(data.getReferenceNumber(), 8) + padLeft(data.getCardholderName(), 15));
        printLine(7, 7, padLeft(String.valueOf(data.getSequenceNumber()), 12) + padLeft(String.valueOf(data.getStatusCode()), 6));
        printLine(7, 9, padLeft(String.valueOf(data.getRetryCount()), 12) + padLeft(String.valueOf(data.getTimeoutSeconds()), 4));
        printLine(7, 17, StringUtils.truncate(encodeText(data.getMessage()), 32));
        printLine(7, 18, "");
        printLine(7, 19, StringUtils.truncate(encodeText(String.format("%s (%s)", new Object[]{data.getPaymentScheme(), data.getTerminalId()})), 32));
        // The card expiry is padded to 25 characters and followed by four characters: yymm from
        // getDateTime, or "****" when that year is a multiple of 100 (two-digit year "00"). The
        // "****" format has no specifier, so its argument is ignored.
        printLine(7, 20, padLeft(data.getCardExpiry(), 25) + (
                String.format("%02d", new Object[]{Integer.valueOf(data.getDateTime().get(Calendar.YEAR) % 100)
        })
                .equals("00") ? String.format("****", new Object[]{data.getDateTime()}) :
                String.format("%1$ty%1$tm", new Object[]{data.getDateTime()})));
        printLine(7, 22, "");
    }

    /**
     * Sends one sale or return line to the open receipt. Without per-line discounts the discount
     * is folded into the unit price and only its amount is tracked. With them, a VALUE discount is
     * sent as a separate "d" command: after the item for sales, before it for returns. A RATE
     * discount is first turned into a DiscountValue. The line's value and discount are then added
     * to transactionTotal and discountTotal, which finishReceipt and printSubTotal send.
     */
    protected void printSaleItem(
            Receipt receipt, String articleName, String quantityText, VatRate vatRate, Decimal quantity, Decimal unitPrice, Discount discount, boolean returnItem)
            throws PrinterException {
        Decimal itemPrice = unitPrice;
        Discount effectiveDiscount = discount;
        Decimal discountInfo = Amounts.ZERO;
        checkTransaction(receipt);
        // A receipt flagged cancelled by beginTransaction sends nothing and leaves the totals
        // untouched.
        if (receipt != null && ((ReceiptState) receipt).cancelled) {
            return;
        }
        if (printLineDiscount) {
            if (discount.getType() == DiscountType.RATE) {
                effectiveDiscount = new DiscountValue(unitPrice, quantity, discount);
            }
            // RATE discounts are converted so that the "d" command always carries an amount; other
            // types keep the caller's Discount and its value.
            discountInfo = effectiveDiscount.getValue();
        } else {
            itemPrice = applyDiscount(Amounts.ONE, unitPrice, discount, DiscountMode.DISCOUNT_IN_PRICE);
            effectiveDiscount = new DiscountValue();
            // Worked case: quantity 2, unit price 10.00, discounted unit price 9.00 gives 20.00 −
            // 18.00 = 2.00 of discount, and itemPrice 9.00 is what the printer receives as the
            // price.
            discountInfo = quantity.multiply(unitPrice).roundHalfUp(2).subtract(quantity.multiply(itemPrice).roundHalfUp(2));
        }
        // The encoded name is laid out by buildAmountLine to width 40 and followed by a NUL
        // character. The quantity text or the "d" operation letter comes directly after it in the
        // same field.
        String itemName = String.format("%s\000", new Object[]{buildAmountLine(encodeText(articleName), vatRate, "", 1, 40, ' ')});
        // The amount text is the quantity with three digits, the quantity unit text, " * " and the
        // price, e.g. quantity 2 with unit "szt" at 4.50 becomes quantity text + "szt * 4.50".
        String amounts = String.format("%s%s * %s", new Object[]{quantity.formatWithDigits(3), quantityText, itemPrice.format("0.00")});
        Decimal itemValue = quantity.multiply(itemPrice).roundHalfUp(2);
        // Returns send negative values, so transactionTotal and discountTotal decrease by the
        // returned line.
        if (returnItem) {
            itemValue = itemValue.negate();
            discountInfo = discountInfo.negate();
        }
        String value = itemValue.format("0.00");
        // findVatRateSlot returns 'a'..'g'; the printer receives the upper-case letter, e.g. "C"
        // for slot 2.
        String vatRateSlot = String.valueOf(findVatRateSlot(vatRate)).toUpperCase();
        // Operation prefix on the value field: "a" for a sale and "c" for a return.
        String operation = returnItem ? "c" : "a";
        if (printLineDiscount && returnItem) {
            if (effectiveDiscount.getType() == DiscountType.VALUE) {
                String txt;
                if (returnItem) {
                    txt = "c";
                } else {
                    txt = "a";
                }
                // The sign of the caller's original discount picks the command. A positive value
                // sends "A" with the amount. Zero or negative sends "U" with the negated amount,
                // so the printed number is never negative for a negative input.
                if (discount.getValue().signum() > 0) {
                    String value0 = effectiveDiscount.getValue().format("0.00");
                    sendCommand(new String[]{"d" + itemName + txt, "A" + value0, vatRateSlot});
                } else {
                    String value0 = effectiveDiscount.getValue().negate().format("0.00");
                    sendCommand(new String[]{"d" + itemName + txt, "U" + value0, vatRateSlot});
                }
            }
            // For a return the tracked value becomes the negated applyDiscount result of the full
            // line.
            itemValue = applyDiscount(quantity, itemPrice, effectiveDiscount, getDiscountMode()).negate();
        }
        // The item command has three fields: "D" with name and amount text, the operation letter
        // with the value, and the VAT slot letter. sendCommand waits for the ACK byte.
        sendCommand(new String[]{"D" + itemName + amounts, operation + value, vatRateSlot});
        if (printLineDiscount && !returnItem) {
            if (effectiveDiscount.getType() == DiscountType.VALUE) {
                String txt;
                if (returnItem) {
                    txt = "c";
                } else {
                    txt = "a";
                }
                if (discount.getValue().signum() > 0) {
                    String value0 = effectiveDiscount.getValue().format("0.00");
                    sendCommand(new String[]{"d" + itemName + txt, "A" + value0, vatRateSlot});
                } else {
                    String value0 = effectiveDiscount.getValue().negate().format("0.00");
                    sendCommand(new String[]{"d" + itemName + txt, "U" + value0, vatRateSlot});
                }
            }
            // For a sale the tracked value becomes the applyDiscount result, i.e. the line value
            // after discount.
            itemValue = applyDiscount(quantity, itemPrice, effectiveDiscount, getDiscountMode());
        }
        transactionTotal = transactionTotal.add(itemValue);
        discountTotal = discountTotal.add(discountInfo);
    }

    /**
     * Prints a transport or pickup slip. The heading follows orderType first: EAT_IN and TAKEAWAY
     * have their own headings, and any other type shows the self-pickup or transport heading
     * depending on selfPickup. The "N" command in finally closes the printout, and
     * PrinterException becomes ItemProcessingException.
     */
    @Override
    public void printTransportOrder(TransportOrder.CustomerAddress customer, String kitchenOrderNumber, String driverName, boolean selfPickup, boolean changed, CalendarDate deliveryDate, OrderType orderType, String phoneNumber)
            throws ItemProcessingException {
        try {
            try {
                printLine(44, 1, "");
                printLine(44, 3, "");
                printLine(44, 24, "                                ");
                printLine(44, 24, ((orderType == OrderType.EAT_IN) ? "           NA MIEJSCU           " : (
                        (orderType == OrderType.TAKEAWAY) ? "            NA WYNOS            " : (
                                selfPickup ? "          ODBIÓR WŁASNY         " : "      ZLECENIE TRANSPORTU       "))));
                if (changed) {
                    printLine(44, 24, "        NASTĄPIŁY ZMIANY        ");
                }
                printLine(44, 24, "       " + DateUtils.now().format("dd.MM.yyyy HH:mm") + "         ");
                // The delivery date is printed only when a customer with a name is given; in that
                // case deliveryDate must be non-null, since it is formatted without a check.
                if (customer != null && customer.getCustomerName() != null) {
                    printLine(44, 24, "Data dostawy:");
                    printLine(44, 24, deliveryDate.format("dd.MM.yyyy HH:mm"));
                }
                printLine(44, 24, "                                ");
                if (customer != null && customer.getCustomerName() != null) {
                    printLine(44, 24, "Nazwa klienta:");
                    printLine(44, 24, StringUtils.truncate(encodeText(customer.getCustomerName()), 32));
                }
                if (driverName != null && driverName.length() > 0) {
                    printLine(44, 24, "Nazwa kierowcy:");
                    printLine(44, 24, StringUtils.truncate(encodeText(driverName), 32));
                }
                // The explicit phoneNumber is used only when driverName is null. Otherwise the
                // customer's phone is printed if present, so a non-null driver name always leads
                // to the customer's number.
                if (driverName == null && phoneNumber != null) {
                    printLine(44, 24, "Numer telefonu:");
                    printLine(44, 24, phoneNumber);
                } else if (customer != null && customer.getPhoneNumber() != null) {
                    printLine(44, 24, "Numer telefonu:");
                    printLine(44, 24, customer.getPhoneNumber());
                }
                // Street and city are joined with a newline and wrapped at 32 characters; a
                // customer with neither still gets the address label.
                if (customer != null) {
                    String tmp = "";
                    if (customer.getStreetBuildingApartment() != null) {
                        tmp = tmp + customer.getStreetBuildingApartment() + "\n";
                    }
                    if (customer.getCity() != null) {
                        tmp = tmp + customer.getCity();
                    }
                    printLine(44, 24, "Adres:");
                    String[] lines = StringUtils.wrapText(tmp, 32);
                    for (String line : lines) {
                        printLine(44, 24, encodeText(line));
                    }
                }
                if (kitchenOrderNumber != null && kitchenOrderNumber.length() > 0) {
                    printLine(44, 24, "                                ");
                    // The 20-character label plus the number left-aligned in 12 characters fills a
                    // 32-character line; longer numbers are not cut.
                    printLine(44, 24, encodeText(String.format("Zamówienie kuchenne:%-12s", new Object[]{kitchenOrderNumber})));
                }
            } finally {
                sendCommand(new String[]{"N"});
            }
        } catch (PrinterException e) {
            throw new ItemProcessingException(e.getMessage(), e);
        }
    }

    /**
     * Sends a receipt footer line as "R" plus the label letter. No amounts give an empty value,
     * one gives "0.00" format, and two or more send only the first two joined by "\n". Failures
     * are logged and swallowed, so a footer line never aborts finishReceipt.
     */
    protected void printAmountFooter(char label, Decimal... amounts) {
        String cmd = String.format("R%c", new Object[]{Character.valueOf(label)});
        String value = (amounts.length == 0) ? "" : ((amounts.length == 1) ? amounts[0].format("0.00") : String.format("%s\n%s", new Object[]{amounts[0].format("0.00"), amounts[1].format("0.00")}));
        try {
            sendCommand(new String[]{cmd + value});
        } catch (PrinterException e) {
            logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_podczas_drukowania_linii_stopki"), 0);
        }
    }

    /**
     * Fixed value; no method shown here uses it to split commands.
     */
    public int getBufferSize() {
        return 300;
    }

    /**
     * One "Hi" command whose first field carries the start date and whose second field carries the
     * end date, both as dd-MM-yy.
     */
    @Override
    public void printPeriodicReport(CalendarDate dateFrom, CalendarDate dateTo, FiscalPrinter.ReportType mode)
            throws PrinterException {
        sendCommand(new String[]{"Hi" + dateFrom.format("dd-MM-yy"), dateTo.format("dd-MM-yy")});
    }

    /**
     * Text counterpart of printAmountFooter: no texts send an empty value, one sends it as is, and
     * two or more send only the first two joined by "\n". Errors are logged, not thrown.
     */
    protected void printTextFooter(char label, String... texts) {
        String cmd = String.format("R%c", new Object[]{Character.valueOf(label)});
        String txt = (texts.length == 0) ? "" : ((texts.length == 1) ? texts[0] : String.format("%s\n%s", new Object[]{texts[0], texts[1]}));
        try {
            sendCommand(new String[]{cmd + txt});
        } catch (PrinterException e) {
            logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_podczas_drukowania_linii_stopki"), 0);
        }
    }

    @Override
    public void printCancellation(PaymentTerminal.TransactionData transaction, boolean detail)
            throws PaymentProcessException {
        try {
            try {
                printLine(7, 1, "");
                printDocumentHeader(transaction);
                Decimal amount = Amounts.fromInt(transaction.getReceiptCopies()).divideHalfUp(Amounts.HUNDRED, 2);
                printLine(7, transaction.getLanguage().equals("R") ? 37 : 23, amount.format("0.00"));
                if (!transaction.getDccAmount().isZero()) {
                    printLine(7, 37, Amounts.copyOf(transaction.getDccAmount()).format("0.00"));
                }
                printLine(7, 40, "");
                printLine(7, 52, "");
                printLine(7, 56, "");
                printLine(7, 56, "");
                printLine(7, 68, "");
                printLine(7, 69, "");
                printLine(7, 80, "");
                printLine(7, 82, padLeft(String.valueOf(transaction.getStatusCode()), 13) + padLeft(String.valueOf(transaction.getOperationCode()), 6));
                printLine(7, 88, "");
                printLine(7, 89, "");
                printLine(7, 96, "");
                printLine(7, 97, "");
            } finally {
                sendCommand(new String[]{"N"});
            }
        } catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    /**
     * Reads an "LT" record named by lt and parses its totalizers, trying at most twice. The first
     * reply character is dropped. A remainder containing a comma is split into 19-character
     * fields, otherwise into 11-character fields. A parse error triggers one more read, and the
     * second error is rethrown. Communication errors from readRecord propagate at once without a
     * retry.
     */
    protected Decimal[] readAmounts(String lt)
            throws PrinterException {
        PrinterException repeatException = null;
        int i = 0;
        while (i < 2) {
            String txt = new String(readRecord("LT" + lt));
            txt = txt.substring(1);
            try {
                if (txt.contains(",")) {
                    return parseTotalizers(txt, 19);
                }
                return parseTotalizers(txt, 11);
            } catch (PrinterException e) {
                repeatException = e;
                i++;
            }
        }
        if (repeatException != null) {
            throw repeatException;
        }
        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_podczas_komunikacji_z_drukarka"));
    }

    /**
     * Prints one slip per payment through printLineItem with added=false. The payment code appears
     * in the currency position, after the amount padded to 22.
     */
    @Override
    public void printSale(Cashier cashier, String username, String documentNumber, String description, Payment[] payments)
            throws PrinterException {
        for (Payment itemPayment : payments) {
            printLineItem(cashier, itemPayment.getValue(), description, false, itemPayment.getCode());
        }
    }

    /**
     * Sends a raw frame, ESC then "+\f", without frameStart/frameEnd, and tests one bit of the
     * reply. byteNum is 1-based, so getFiscalReport's readStatusFlag(3, 0) tests bit 0 of data[2].
     * A reply shorter than byteNum throws ArrayIndexOutOfBoundsException.
     */
    protected boolean readStatusFlag(int byteNum, int bit)
            throws PrinterException {
        byte[] data = sendAndReceive(new CommandFrame(new byte[][]{this.escByte.toBytes(), (new CommandBytes("+\f")).toBytes()}));
        byte value = data[byteNum - 1];
        return (new NamedBitSet(value)).get(bit);
    }

    @Override
    public void printTransactionReceipt(PaymentTerminal.TransactionData transaction, boolean changeAmount)
            throws PaymentProcessException {
        try {
            try {
                printLine(7, 1, "");
                printLine(7, 2, String.format("%1$ty-%1$tm-%1$td %1$tR", new Object[]{new GregorianCalendar()}));
                printLine(7, 3, "");
                printLine(7, 9, padLeft(String.valueOf(transaction.getRetryCount()), 12) + padLeft(String.valueOf(transaction.getTimeoutSeconds()), 4));
                printLine(7, 17, StringUtils.truncate(encodeText(transaction.getMessage()), 32));
                printLine(7, 18, "");
                Decimal amount = Amounts.fromInt(transaction.getReceiptCopies()).divideHalfUp(Amounts.HUNDRED, 2);
                printLine(7, transaction.getLanguage().equals("R") ? 37 : 23, amount.format("0.00"));
                if (!transaction.getDccAmount().isZero()) {
                    printLine(7, 37, Amounts.copyOf(transaction.getDccAmount()).format("0.00"));
                }
                printLine(7, 40, "");
                printLine(7, 66, "");
                printLine(7, 72, "");
                printLine(7, 73, StringUtils.truncate(encodeText(transaction.getMerchantName()), 33));
                printLine(7, 88, "");
                printLine(7, 89, "");
                printLine(7, 96, "");
                printLine(7, 97, "");
            } finally {
                sendCommand(new String[]{"N"});
            }
        } catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    @Override
    public void printPaymentWithMethods(Cashier cashier, String username, String documentNumber, String description, Payment[] payments)
            throws PrinterException {
        for (Payment itemPayment : payments) {
            printLineItem(cashier, itemPayment.getValue(), description, true, itemPayment.getCode());
        }
    }

    /**
     * Returns the integer part of the first value of the named counter, e.g. "day_n.rcpt_clos" for
     * closed receipts. An empty reply throws, naming the counter.
     */
    protected int readCounter(String name)
            throws PrinterException {
        Decimal[] values = readAmounts(name);
        if (values.length == 0) {

            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Drukarka_nie_przeslala_zero_licznikow_o_nazwie_") + name);
        }
        return values[0].intValue();
    }

    /**
     * Loads the VAT slot table from the "LN" record. After the first character the reply must be
     * 28 characters: seven 4-character entries. "????" marks an undefined slot (-2), "====" the
     * exempt slot (-1), and digits the rate times 100, e.g. "0800" becomes 800 for 8.00%. A reply
     * of the wrong length is read once more before throwing.
     */
    protected void readVatRates()
            throws PrinterException {
        byte i = 0;
        while (i < 2) {
            // The table is reset to -2 before each attempt, so a failed read never leaves stale
            // rates mixed with new ones.
            for (byte k = 0; k < vatRateSlots.length; k = (byte) (k + 1)) {
                vatRateSlots[k] = -2;
            }
            String data = new String(readRecord("LN"));
            data = data.substring(1);
            if (data.length() == 28) {
                byte index = 0;
                while (index < 7) {
                    String rateData = data.substring(index * 4, index * 4 + 4);
                    if (rateData.equals("????")) {
                        vatRateSlots[index] = -2;
                    } else if (rateData.equals("====")) {
                        vatRateSlots[index] = -1;
                    } else {
                        // An entry that is not a number stays at -2, and that slot can then never
                        // be matched.
                        try {
                            vatRateSlots[index] = Integer.valueOf(rateData).intValue();
                        } catch (NumberFormatException numberFormatException) {
                        }
                    }
                    index = (byte) (index + 1);
                }

                return;
            }
            i = (byte) (i + 1);
        }

        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Odczytano_z_drukarki_nieprawidlowy_rekord_z_definicja_stawek_VAT"));
    }

    /**
     * Converts UTF-8 text to the LATINII encoding before it is framed. Texts reaching the printer
     * without this call, such as the phone numbers and coupon codes, are sent unconverted.
     */
    @Override
    protected String encodeText(String text) {
        return StringUtils.convertCharset(text, StringUtils.Encoding.UTF8, StringUtils.Encoding.LATINII);
    }

    /**
     * Called at the start and end of every receipt and after a cancel; it also empties the package
     * lists that finishReceipt prints.
     */
    protected void resetTotals() {
        discountTotal = transactionTotal = Amounts.ZERO;
        pendingLines.clear();
        pendingTotals.clear();
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    /**
     * Every frame goes through here. openPort runs first, so the first command of a session opens
     * the port and initializes the printer. Bytes are written one at a time. With waitForNak the
     * status byte is read and checked by checkStatus. PrinterException passes through unchanged,
     * and any other exception is wrapped with its message.
     */
    protected void sendFrame(CommandFrame cmdFrame, boolean waitForNak)
            throws PrinterException {
        openPort();
        try {
            byte[] frame = cmdFrame.toBytes();
            logBytes("PC:", frame, 1);
            for (byte b : frame) {
                context.writeByte(b, true);
            }
            if (waitForNak) {
                checkStatus();
            }
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_komunikacji_z_drukarka_") + e.getMessage());
        }
    }

    /**
     * The "B" daily report gets a 30000 timeout. The original timeout is restored on success and
     * on PrinterException. Other runtime exceptions skip the restore.
     */
    @Override
    public void printDailyReport(Payment2[] taxExcludedTotals, Cashier cashier, String taxExemptionData)
            throws PrinterException {
        openPort();
        int origTimeout = context.getTimeout();
        try {
            context.setTimeout(30000);
            sendCommand(new String[]{"B"});
            context.setTimeout(origTimeout);
        } catch (PrinterException e) {
            context.setTimeout(origTimeout);
            throw e;
        }
    }

    /**
     * Sends a frame without waiting for ACK and reads a data reply: an ESC byte, then three bytes
     * whose second and third give the payload length, then the payload. A silent printer, NAK
     * (21), any other non-ESC byte or a short read each cost one of two attempts. After two
     * failures it throws.
     */
    protected byte[] sendAndReceive(CommandFrame frame)
            throws PrinterException {
        int i = 0;
        while (i < 2) {
            sendFrame(frame, false);
            try {
                byte stat = context.get();
                logFine("DF:", ControlCode.describe(stat), 0);
                if (context.getLastReadCount() == 0) {
                    logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.drukarka_nie_odpowiada"), 0);
                } else if (stat != 21) {
                    if (stat != 27) {
                        logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.(drukarka_powinna_przeslac_ESC)"), 0);
                    } else {
                        byte[] data = context.read(3);
                        logBytes("DF:", data, 0);
                        if (context.getLastReadCount() != 3) {
                            logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.(drukarka_przeslala_za_malo_znakow)"), 0);
                        } else {
                            // The length is big-endian and unsigned: bytes 0x01 and 0x2C give 1 ×
                            // 256 + 44 = 300 bytes to read.
                            int numRead = (data[1] & 0xFF) * 256 + (data[2] & 0xFF);
                            data = context.read(numRead);
                            logBytes("DF:", data, 0);
                            if (context.getLastReadCount() == numRead) {
                                return data;
                            }
                            logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.(drukarka_przeslala_za_malo_znakow)"), 0);
                        }
                    }
                }
                i++;
            } catch (Exception e) {
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_komunikacji_z_drukarka_") + e.getMessage());
            }
        }

        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_podczas_komunikacji_z_drukarka"));
    }

    /**
     * Builds a standard single-field frame, but the answer is read by sendAndReceive as data
     * rather than as an ACK status.
     */
    protected byte[] readRecord(String cmd)
            throws PrinterException {
        return sendAndReceive(new CommandFrame(new byte[][]{this.escByte
                .toBytes(), this.frameStart.toBytes(), (new CommandBytes(cmd)).toBytes(), this.escByte
                .toBytes(), this.frameEnd.toBytes()}));
    }

    /**
     * Column and line are written as two-digit upper-case hex after "Z", e.g. printLine(44, 24, s)
     * sends "Z2C18" + s. The prefix goes through CommandBytes.toString, i.e. escapeBytes, which
     * leaves these letters and digits unchanged.
     */
    protected void printLine(int column, int line, String segment)
            throws PrinterException {
        sendCommand(new String[]{(new CommandBytes(String.format("Z%02X%02X", new Object[]{Integer.valueOf(column), Integer.valueOf(line)}))) + segment});
    }

    @Override
    public void printCopy(PaymentTerminal.TransactionData transaction, boolean cancelledTx)
            throws PaymentProcessException {
        try {
            try {
                printLine(7, 1, "");
                printDocumentHeader(transaction);
                Decimal amount = Amounts.fromInt(transaction.getReceiptCopies()).divideHalfUp(Amounts.HUNDRED, 2);
                printLine(7, transaction.getLanguage().equals("R") ? 37 : 23, amount.format("0.00"));
                if (!transaction.getDccAmount().isZero()) {
                    printLine(7, 37, Amounts.copyOf(transaction.getDccAmount()).format("0.00"));
                }
                printLine(7, 40, "");
                printLine(7, 52, "");
                printLine(7, 56, "");
                printLine(7, 82, padLeft(String.valueOf(transaction.getStatusCode()), 13) + padLeft(String.valueOf(transaction.getOperationCode()), 6));
                printLine(7, 88, "");
                printLine(7, 89, "");
                printLine(7, 96, "");
                printLine(7, 97, "");
            } finally {
                sendCommand(new String[]{"N"});
            }
        } catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    /**
     * Builds a frame from one to three fields, each wrapped in ESC-prefixed markers, and sends it
     * waiting for the status byte. E.g. sendCommand("T", "a12.50") gives ESC frameStart "T" ESC
     * fieldSeparator "a12.50" ESC frameEnd.
     */
    protected void sendCommand(String... arg)
            throws PrinterException {
        CommandFrame frame;
        if (arg.length == 1) {
            frame = new CommandFrame(new byte[][]{this.escByte
                    .toBytes(), this.frameStart.toBytes(), (new CommandBytes(
                    arg[0])).toBytes(), this.escByte
                    .toBytes(), this.frameEnd.toBytes()});
        } else if (arg.length == 2) {
            frame = new CommandFrame(new byte[][]{this.escByte
                    .toBytes(), this.frameStart.toBytes(), (new CommandBytes(
                    arg[0])).toBytes(), this.escByte
                    .toBytes(), this.fieldSeparator.toBytes(), (new CommandBytes(
                    arg[1])).toBytes(), this.escByte
                    .toBytes(), this.frameEnd.toBytes()});
        } else if (arg.length == 3) {
            frame = new CommandFrame(new byte[][]{this.escByte
                    .toBytes(), this.frameStart.toBytes(), (new CommandBytes(
                    arg[0])).toBytes(), this.escByte
                    .toBytes(), this.fieldSeparator.toBytes(), (new CommandBytes(
                    arg[1])).toBytes(), this.escByte
                    .toBytes(), this.subfieldSeparator.toBytes(), (new CommandBytes(
                    arg[2])).toBytes(), this.escByte
                    .toBytes(), this.frameEnd.toBytes()});
        } else {

            // Zero or more than three fields are rejected before anything is written.
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Nieprawidlowa_ilosc_rekordow__order_w_funkcji_sendStandardPacket()"));
        }

        sendFrame(frame, true);
    }

    @Override
    public boolean isZeroTotalizersAllowed() {
        return false;
    }

    /**
     * getLastReadCount reports what the preceding context.get actually read; zero means the
     * printer did not answer within the timeout.
     */
    protected void checkResponse()
            throws PrinterException {
        if (context.getLastReadCount() == 0) {
            logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.drukarka_nie_odpowiada"), 0);
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Drukarka_nie_odpowiada"));
        }
    }

    /**
     * Opens the cash drawer with "X00"; a failure is only logged, so callers are never told.
     */
    @Override
    public void openDrawer() {
        try {
            sendCommand(new String[]{"X00"});
        } catch (PrinterException e) {

            logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_podczas_otwierania_szuflady"), 0);
        }
    }

    @Override
    public void printPaymentPln(Cashier cashier, String number, Decimal amount, String currency, String userText)
            throws PrinterException {
        printLineItem(cashier, amount, userText, false, "");
    }

    @Override
    public void initialize()
            throws PrinterException {
        // The flag is set before openPort, so the nested openPort → initialize call returns at
        // once instead of recursing.
        if (initialized) {
            return;
        }
        initialized = true;
        openPort();
        // Sales depend on this table: findVatRateSlot and getVatLetter fail until it is loaded.
        readVatRates();
        try {
            // A clock sync failure is only logged and does not stop initialization.
            syncClock(false);
        } catch (PrinterException e) {
            logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_podczas_korygowania_czasu_na_drukarce"), 0);
        }
    }

    @Override
    public void closeConnection() {

        if (context != null) {
            context.close();
        }
        // Clearing the flag makes the next command reopen the port, re-read the VAT table and sync
        // the clock again.
        initialized = false;
    }

    /**
     * Builds a device status from separate reads chosen by bit flags. 0x1 reads the receipt,
     * invoice and daily-closing counters. 0x2 marks the report as not totalized. 0x4 and 0x10 read
     * per-rate receipt and invoice totals. 0x8 reads the service counter, the unique number, the
     * firmware text and fiscal mode. Counter and identity read failures are logged and leave their
     * fields unset, but totalizer read failures propagate.
     */
    @Override
    public FiscalPrinter.DeviceStatus getFiscalReport(int flags)
            throws PrinterException {
        initialize();
        // The report is sized by the number of defined slots, i.e. every slot other than -2,
        // including the exempt one.
        int vatRateCount = 0;
        for (int vatRateSlot : vatRateSlots) {
            if (vatRateSlot != -2) {
                vatRateCount++;
            }
        }
        FiscalReportImpl report = new FiscalReportImpl(vatRateCount, "UPOS FP-T260FV");
        byte i;
        if ((flags & 0x1) > 0) {
            try {
                // Each counter has its own try block, so one failed read does not prevent the
                // next. A field's flag is set only after its value was read.
                report.transactionCount = readCounter("day_n.rcpt_clos");
                report.voidedFlag = true;
            } catch (PrinterException e) {
                logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_odczytu_licznika_day_n.rcpt_clos"), 0);
            }

            try {
                report.pageCount = readCounter("day_n.inv_clos");
                report.cancelled = true;
            } catch (PrinterException e) {
                logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_odczytu_licznika_day_n.inv_clos"), 0);
            }

            try {
                report.recordCount = readCounter("grn_n.day_clos");
                report.zeroFlag = true;
            } catch (PrinterException e) {
                logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_odczytu_licznika_grn_n.day_clos"), 0);
            }
        }
        if ((flags & 0x2) > 0) {
            report.totalized = false;
        }
        // Per defined slot, net = gross − VAT from the matching index of the two totalizer arrays.
        // Entries are stored densely: with slots [2300, 800, -2, -1, …], report index 0 is letter
        // 'A' at 23.00, index 1 is 'B' at 8.00, and index 2 is 'D', exempt with rate zero.
        if ((flags & 0x4) > 0) {
            Decimal[] total = readAmounts("day.tot.v");
            Decimal[] vat = readAmounts("day.vat.v");
            i = 0;
            byte j = 0;
            while (j < vatRateSlots.length) {
                if (vatRateSlots[j] != -2) {
                    Decimal net;
                    Decimal vatRate;
                    if (vatRateSlots[j] == -1) {
                        vatRate = Amounts.ZERO;
                    } else {

                        vatRate = Amounts.fromInt(vatRateSlots[j]).divideHalfUp(Amounts.HUNDRED, 2);
                    }
                    // The totalizer arrays are indexed by slot number, so they must hold at least
                    // seven values; a shorter reply throws ArrayIndexOutOfBoundsException.
                    Decimal grossValue = total[j];
                    net = grossValue.subtract(vat[j]);
                    report.setTaxItemNet(i, vatRate, (vatRateSlots[j] == -1), (char) (j + 65), net, grossValue);
                    i = (byte) (i + 1);
                }
                j = (byte) (j + 1);
            }
            report.dailyFlag = true;
        }
        // Same per-slot computation as the 0x4 block, using the invoice totalizers and setTaxItem
        // instead of setTaxItemNet.
        if ((flags & 0x10) > 0) {
            Decimal[] total = readAmounts("day.inv_tot.v");
            Decimal[] vat = readAmounts("day.inv_vat.v");
            i = 0;
            byte j = 0;
            while (j < vatRateSlots.length) {
                if (vatRateSlots[j] != -2) {
                    Decimal net;
                    Decimal vatRate;
                    if (vatRateSlots[j] == -1) {
                        vatRate = Amounts.ZERO;
                    } else {

                        vatRate = Amounts.fromInt(vatRateSlots[j]).divideHalfUp(Amounts.HUNDRED, 2);
                    }
                    Decimal grossValue = total[j];
                    net = grossValue.subtract(vat[j]);
                    report.setTaxItem(i, vatRate, (vatRateSlots[j] == -1), (char) (j + 65), net, grossValue);
                    i = (byte) (i + 1);
                }
                j = (byte) (j + 1);
            }
            report.printedFlag = true;
        }
        if ((flags & 0x8) > 0) {
            // var names the item being read, so the log says which read failed. The first failure
            // skips all later reads in this block, and the four closing flags stay unset.
            String var = null;
            try {
                var = "grn_n.fm_serv";
                report.sequence = readCounter("grn_n.fm_serv");
                var = "uniueNumber";
                String txt = new String(readRecord("LP"));
                // Keeps the reply up to its first newline; a reply without a newline makes indexOf
                // return -1 and substring throw.
                report.text = txt.substring(0, txt.indexOf('\n'));
                var = "firmwareVersion";
                txt = new String(readRecord("Lcsoftware.version"));
                report.copyText = StringUtils.getField(txt, 1, "\n");
                var = "fiscalMode";
                report.reportType = readStatusFlag(3, 0) ? DocumentMode.FISCAL : DocumentMode.TRAINING;

                report.reset = true;
                report.closed = true;
                report.paperOut = true;
                report.cashDrawer = true;
            } catch (PrinterException e) {

                logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_odczytu_tiotalizera/licznika_") + var, 0);
            }
        }

        return report;
    }

    /**
     * Folds the discount into a per-unit price before printing and passes an empty NONE discount.
     * E.g. quantity 3 with a discounted total of 27.00 gives unit price 9.00. A zero quantity
     * fails in the division.
     */
    @Override
    public void printRecord(Receipt receipt, String articleName, String quantityText, VatRate vatRate, Decimal quantity, Decimal unitPrice, Discount discount, String[] lines, String artNumber)
            throws PrinterException {
        printSaleItem(receipt, articleName, quantityText, vatRate, quantity, applyDiscount(quantity, unitPrice, discount, DiscountMode.DISCOUNT_IN_PRICE)
                .divideHalfUp(quantity, 2), new fiscal.printer2.Discount(
                fiscal.printer2.Discount.typeCode(DiscountType.NONE), Amounts.ZERO
                .toBigDecimal()), false);
    }

    @Override
    public int getMaxLength() {
        return 32;
    }

    /**
     * Prints a kitchen order slip. The header comes first, with register or kitchen, document,
     * time, order type, pager, order number, table and status flags, then a product/quantity table
     * grouped by course, with item comments and modifiers, then an optional order comment. "N" is
     * sent only on success, because there is no finally block. Any PrinterException becomes
     * KitchenOrderException.
     */
    @Override
    public void handleItem(Item orderItem)
            throws KitchenOrderException {
        try {
            printLine(44, 1, "");
            printLine(44, 3, "");
            printLine(44, 24, "                                ");
            printLine(44, 24, encodeText("       ZAMÓWIENIE KUCHENNE      "));
            printLine(44, 24, "                                ");
            // A printer number of -1 prints "Kuchnia" in place of the seat number, and later
            // "Wszystkie zamówienia" in place of the order number line.
            boolean kitchenOrder = (orderItem.getPrinterNumber() == -1);
            printLine(44, 24, "Kasa: " + (kitchenOrder ? "Kuchnia" : (orderItem.getSeatNumber() + "")));
            printLine(44, 24, "Dok.: " + orderItem.getDescriptionText());
            printLine(44, 24, "Czas: " + orderItem.getKitchenTime().format("HH:mm:ss"));
            String orderText = "";
            if (orderItem.getProductInfo() == OrderType.EAT_IN) {
                printLine(44, 24, encodeText("Na miejscu"));
            } else if (orderItem.getProductInfo() == OrderType.TAKEAWAY) {
                printLine(44, 24, encodeText("Na wynos"));
            } else if (orderItem.getParentUuid() != null && orderItem.getParentUuid().length() > 0) {
                if (orderItem.getParentUuid().toLowerCase().equals("customerpickup")) {
                    orderText = encodeText("Odbiór własny");
                } else {
                    orderText = encodeText("Kierowca: " + orderItem.getParentUuid());
                }
                printLine(44, 24, orderText);
            }

            if (orderItem.getDescription2() != null && orderItem.getDescription2().length() > 0) {
                printLine(44, 24, encodeText("Numer pagera:" + orderItem.getDescription2()));
            }
            printLine(44, 24, "");
            printLine(44, 24, kitchenOrder ? encodeText("Wszystkie zamówienia") : (encodeText("Zlecenie nr ") + orderItem.getDescription1()));
            // The table line is skipped when the comment is empty or equals "-1".
            if (orderItem.getComments() != null && orderItem.getComments().length() > 0 &&
                    !orderItem.getComments().equals("-1")) {
                printLine(44, 24, "Stolik nr " + orderItem.getComments());
            }
            printLine(44, 24, ((orderItem.getDescription5() != null) && (orderItem
                    .getDescription5().length() > 0)) ? encodeText(orderItem.getDescription5()) : "");
            boolean orderCancelled = false;
            if (orderItem.isDeleted()) {
                printLine(44, 24, "Anulowano");
                orderCancelled = true;
            }
            if (orderItem.isFinalized() && !orderItem.isDeleted()) {
                printLine(44, 24, encodeText("Zaktualizowano nr stolika"));
            }
            if (orderItem.isChanged() && !orderItem.isDeleted()) {
                printLine(44, 24, encodeText("Nastąpiły zmiany"));
            }
            if (orderItem.isFormulaItem()) {
                printLine(44, 24, encodeText("Przerwa w łączności"));
            }
            printLine(44, 24, "");
            printLine(44, 24, StringUtils.fitToWidth("", 32, 32, '-'));
            printLine(44, 24, encodeText(" PRODUKT                | ILOŚĆ "));
            printLine(44, 24, StringUtils.fitToWidth("", 32, 32, '-'));
            orderItem.clearChanges();
            int currentCourseNumber = 0;
            String lineText = "";
            // Loops over the first getPriority() items. An item counts as wasChanged when any
            // element of getItems() has the same non-null getDescription1(); such items print
            // "wyk." as their quantity and never get the "# " marker.
            for (int i = 0; i < orderItem.getPriority(); i++) {
                boolean wasChanged = false;
                for (int j = 0; j < orderItem.getItems().length; j++) {
                    if (orderItem.getItem(i).getDescription1() != null &&
                            orderItem.getItem(i).getDescription1().equals(orderItem.getItems()[j].getDescription1())) {
                        wasChanged = true;
                    }
                }
                String[] modifiers = orderItem.getItem(i).getGastroComments();
                int courseNumber = orderItem.getItem(i).getItemOrder();
                String itemName = orderItem.getItem(i).getName();
                itemName = encodeText(itemName);
                if (orderItem.getItem(i).isChanged() && !wasChanged) {
                    itemName = "# " + itemName;
                }
                // Formula items and items flagged by isMelviLixItem are both prefixed with "-";
                // the "-" goes before any "# " marker.
                if (orderItem.getItem(i).isFormulaItem()) {
                    itemName = "-" + itemName;
                } else if (orderItem.getItem(i).isMelviLixItem()) {
                    itemName = "-" + itemName;
                }
                String quantityText = "";
                String sign = "";
                if (orderItem.getItem(i).getQuantity() != null) {
                    // Quantity text rules, in order: "anu." for a normal storno or a deleted
                    // order; "wyk." for a wasChanged item; empty for item id -6; otherwise the
                    // quantity with two decimals. For a changed order the quantity gets a separate
                    // "+"/"-" sign and is printed as its absolute value, e.g. -2 becomes sign "-"
                    // and "2.00".
                    if (orderItem.getItem(i).isStorno() && "Normal".equals(orderItem.getItem(i).getStornoType()) || orderCancelled) {
                        quantityText = "anu.";
                    } else if (!wasChanged) {
                        if (orderItem.getItem(i).getItemId() == -6) {
                            quantityText = "";
                        } else {
                            Decimal quantity = orderItem.getItem(i).getQuantity();
                            if (orderItem.isChanged()) {
                                sign = quantity.isPositive() ? "+" : "-";
                                if (quantity.isNegative()) {
                                    quantity = quantity.negate();
                                }
                            }
                            quantityText = quantity.format("0.00");
                        }
                    } else {
                        quantityText = "wyk.";
                    }
                }
                // A course separator is printed only when the course number changes to a nonzero
                // value. Course 999 prints a plain "-" line, and only if a previous course was
                // shown. Any other course prints "- n -". The padRight to 32 keeps each separator
                // a full line.
                if (!(courseNumber == currentCourseNumber || courseNumber == 0)) {
                    String pacz;
                    if (courseNumber == 999) {
                        if (currentCourseNumber != 0) {
                            pacz = StringUtils.padRight("-", 32, ' ');
                            printLine(44, 24, pacz);
                        }
                    } else {

                        pacz = "- " + courseNumber + " -";
                        pacz = StringUtils.padRight(pacz, 32, ' ');
                        printLine(44, 24, pacz);
                    }
                }
                // Layout: the name is fitted to 24 characters, then a space and the sign, and the
                // quantity is left-padded to fill 32. E.g. with sign "-" the line is 26 characters
                // before "  2.00" (padded to 6) completes it.
                lineText = StringUtils.fitToWidth(itemName.trim(), 24, 24, ' ');
                lineText = lineText + " ";
                lineText = lineText + sign;
                lineText = lineText + StringUtils.padLeft(quantityText, 32 - lineText.length(), ' ');
                printLine(44, 24, encodeText(lineText));
                lineText = orderItem.getItem(i).getCommentsToItem();
                if (lineText != null && lineText.length() > 0) {
                    String pacz = "  - ";
                    // Comments wrap at 28 so that the 4-character prefix ("  - " on the first
                    // line, four spaces after) keeps each line at 32; embedded CR/LF are removed
                    // from each wrapped piece.
                    String[] comments = StringUtils.wrapText(lineText, 28);
                    for (int j = 0; j < comments.length; j++) {
                        lineText = encodeText(comments[j].replaceAll("(\\r|\\n)", ""));
                        printLine(44, 24, StringUtils.fitToWidth(pacz + lineText, 32, 32, ' '));
                        pacz = "    ";
                    }
                }
                // Modifiers are printed as "  * " lines, except for MelviLix items, whose
                // modifiers are left out.
                if (!orderItem.getItem(i).isMelviLixItem() && modifiers != null) {
                    for (String modifier : modifiers) {
                        lineText = encodeText(modifier.replaceAll("(\\r|\\n)", ""));
                        printLine(44, 24, StringUtils.fitToWidth("  * " + lineText, 32, 32, ' '));
                    }
                }
                currentCourseNumber = courseNumber;
            }

            printLine(44, 24, StringUtils.fitToWidth("", 32, 32, '-'));
            // The order comment is printed only when it is non-empty; its heading gets "# " for
            // MelviLix orders, and its text is wrapped at 32.
            if (!((orderItem.getDescription4() == null) || (orderItem.getDescription4().length() <= 0))) {
                printLine(44, 24, (orderItem.isMelviLixItem() ? "# " : "") + "Komentarz");
                String[] wrappedText = StringUtils.wrapText(encodeText(orderItem.getDescription4()), 32);
                for (String string : wrappedText)
                    printLine(44, 24, string);
            }
            printLine(44, 24, "");
            sendCommand(new String[]{"N"});
        } catch (PrinterException e) {
            throw new KitchenOrderException("Błąd podczas wydruku zamówienia kuchennego", e);
        }
    }

    /**
     * Registers the cashier on the printer with "J", a three-digit zero-padded id and the encoded
     * name cut to 21. E.g. username "7" sends "J007" + name. A non-numeric username leaves the id
     * at 0, and an id over 999 prints more than three digits. The log-on slip follows only when
     * printCashierLogins is set.
     */
    @Override
    public void operatorLogOn(Cashier cashier, String username)
            throws PrinterException {
        int cashierId = 0;
        try {
            cashierId = Integer.valueOf(username);
        } catch (NumberFormatException e) {
        }
        String name = StringUtils.truncate(encodeText(getCashierName(cashier)), 21);
        sendCommand(new String[]{String.format("J%03d%s", new Object[]{Integer.valueOf(cashierId), name})});
        if (printCashierLogins) {
            printCashierLine(cashier, username, true);
        }
    }

    /**
     * Prints an order-number slip with date, cashier, optional table and the number. The
     * big-number lines come from StringUtils.formatLines, and the printNipOnCashier flag changes
     * both its second argument and the printed "Numer" value. PrinterException becomes
     * OrderException.
     */
    @Override
    public void notifyItemChanged(int orderNumber, String cashierName, String tableNumber)
            throws OrderException {
        try {
            try {
                printLine(44, 1, "");
                printLine(44, 3, "");
                printLine(44, 24, "                                ");
                printLine(44, 24, "        NUMER ZAMÓWIENIA        ");
                printLine(44, 24, "                                ");
                printLine(44, 24, "Data:           " + DateUtils.now().format("dd.MM.yyyy HH:mm"));
                printLine(44, 24, "Kasjer:" + StringUtils.padLeft(cashierName, 25, ' '));
                if (tableNumber != null && tableNumber.length() > 0) {
                    printLine(44, 24, "Numer stolika:" + StringUtils.padLeft(tableNumber, 18, ' '));
                }
                printLine(44, 24, "");
                String[] lines = StringUtils.formatLines(orderNumber, printNipOnCashier ? 2 : -1, 7);
                for (int i = 0; i < lines.length; i++) {
                    printLine(44, 24, StringUtils.padRight(lines[i], 32, ' '));
                }
                printLine(44, 24, "");
                String txt = Integer.toString(orderNumber);
                // With printNipOnCashier set only the last two digits are shown: 1234 prints "34",
                // while 7 stays "7".
                int p = 0;
                if (txt.length() > 2) {
                    p = txt.length() - 2;
                }
                txt = "Numer:" + StringUtils.padLeft(printNipOnCashier ? txt.substring(p) : txt, 26, ' ');
                printLine(44, 24, txt);
            } finally {
                sendCommand(new String[]{"N"});
            }
        } catch (PrinterException e) {
            throw new OrderException("Błąd podczas wydruku numeru zlecenia", e);
        }
    }

    /**
     * Closes a fiscal receipt in order. It sends the total ("T"), then the discount and
     * additional-info footers, then the payment footers for the default currency, then
     * exchange-rate lines for foreign currencies, then deposit packages and address lines, and
     * ends with "E". Success is confirmed by the closed-receipt counter rising by exactly one;
     * otherwise it throws and keeps the held state so beginTransaction can judge it later.
     */
    @Override
    public PrintResult finishReceipt(Receipt receipt, Decimal paidAmount, Discount receiptDiscount, SaleItem[] items, AdditionalInfo[] additionalInfo)
            throws PrinterException {
        checkTransaction(receipt);
        // A simulated (cancelled) receipt sends nothing, drops the held state and returns an empty
        // result; the totals are not reset here.
        if (receipt != null && ((ReceiptState) receipt).cancelled) {
            currentTransaction = null;
            return PrinterFactory.createReport();
        }
        int receiptCount = readCounter("day_n.rcpt_clos");
        // Packages go on the receipt footer only when they were not already sent one by one
        // through the "O" command (showPackagesOnDisplay off) and at least one is pending.
        boolean drawPackages = (!showPackagesOnDisplay && pendingLines.size() + pendingTotals.size() != 0);
        // The total field carries the caller's paid amount or, when it is null, the accumulated
        // transactionTotal, prefixed with "a".
        sendCommand(new String[]{"T", "a" + ((paidAmount == null) ?
                transactionTotal :
                paidAmount)
                .format("0.00")});
        printTextFooter('f', new String[]{""});
        if (!discountTotal.isZero())
            printAmountFooter('k', new Decimal[]{discountTotal});
        // Additional info maps to footer labels: customer card 'o', points 'q', points total 'n',
        // transaction number 'R', and the two order numbers, NIP and BDO all 'L'. Other types are
        // ignored.
        for (AdditionalInfo info : additionalInfo) {
            switch (info.getType()) {
                case CUSTOMER_CARD:
                    printTextFooter('o', new String[]{info.getValue()});
                    break;
                case LS_POINTS:
                    printTextFooter('q', new String[]{info.getValue()});
                    break;
                case LS_POINTS_TOTAL:
                    printTextFooter('n', new String[]{info.getValue()});
                    break;
                case TRANSACTION_NUMBER:
                    printTextFooter('R', new String[]{info.getValue()});
                    break;
                case ORDER_FROM_CUSTOMER_NUMBER:
                    printTextFooter('L', new String[]{encodeText("zamówienia ") + info.getValue()});
                    break;
                case ORDER_KITCHEN_NUMBER:
                    printTextFooter('L', new String[]{encodeText("zamówienia ") + info.getValue()});
                    break;
                case NIP_NUMBER:
                    printTextFooter('L', new String[]{"NIP " + info.getValue()});
                    break;
                case BDO_NUMBER:
                    if (printBdo)
                        printTextFooter('L', new String[]{"BDO " + info.getValue().replaceAll("[^\\d.]", "")});
                    break;
                default:
                    break;
            }
        }
        printTextFooter('f', new String[]{""});
        String baseCurrencyCode = "PLN";
        // For default-currency items the cash amount is always printed and the other amounts only
        // when nonzero. Coupon, money transfer and residual all use label 'a'. The last default
        // item's code replaces the "PLN" fallback for the exchange-rate lines.
        for (SaleItem item : items) {
            if (item.isDefaultCurrency()) {
                baseCurrencyCode = item.getCurrencyCode();
                printAmountFooter('E', new Decimal[]{item.getCash()});
                if (!item.getCard().isZero())
                    printAmountFooter('t', new Decimal[]{item.getCard()});
                if (!item.getCheck().isZero())
                    printAmountFooter('F', new Decimal[]{item.getCheck()});
                if (!item.getCoupon().isZero())
                    printAmountFooter('a', new Decimal[]{item.getCoupon()});
                if (!item.getCredit().isZero())
                    printAmountFooter('G', new Decimal[]{item.getCredit()});
                if (!item.getMoneyTransfer().isZero())
                    printAmountFooter('a', new Decimal[]{item.getMoneyTransfer()});
                if (!item.getResidual().isZero())
                    printAmountFooter('a', new Decimal[]{item.getResidual()});
                if (!item.getChange().isZero())
                    printAmountFooter('B', new Decimal[]{item.getChange()});
            }
        }
        // Each foreign currency with a nonzero total sends "c" + the rate with four decimals +
        // "\n" + base-foreign codes, e.g. "c4.3210\nPLN-EUR".
        for (SaleItem item : items) {
            if (!item.isDefaultCurrency())
                if (!item.getTotalInCurrency().isZero()) {

                    String exchangeRate = item.getCurrencyRate().format("0.0000");
                    String txt = baseCurrencyCode + "-" + item.getCurrencyCode();
                    sendCommand(new String[]{"c" + exchangeRate + "\n" + txt});
                }
        }
        if (drawPackages) {
            if (pendingLines.size() + pendingTotals.size() != 0)
                printTextFooter('f', new String[]{""});
            // Positive packages are sent as "ra" lines and returned ones as "rc" lines, each as
            // "amount x price" plus the total.
            for (int idx = 0; idx < pendingLines.size(); idx++) {
                ItemRegister.RegisterItem li = pendingLines.get(idx);
                sendCommand(new String[]{"ra", li.getAmount().format("0.00") + " x " + li.getPrice().format("0.00"), li.getTotal().format("0.00")});
            }
            for (int i = 0; i < pendingTotals.size(); i++) {
                ItemRegister.RegisterItem itemPayment = pendingTotals.get(i);
                sendCommand(new String[]{"rc", itemPayment.getAmount().format("0.00") + " x " + itemPayment.getPrice().format("0.00"), itemPayment.getTotal().format("0.00")});
            }
        }
        // Up to three inherited address lines are printed as 'h' footers, skipping empty ones.
        if (!addressLines[0].isEmpty())
            printTextFooter('h', new String[]{addressLines[0]});
        if (!addressLines[1].isEmpty())
            printTextFooter('h', new String[]{addressLines[1]});
        if (!addressLines[2].isEmpty())
            printTextFooter('h', new String[]{addressLines[2]});
        sendCommand(new String[]{"E"});
        // Worked case: a reading of 57 before "E" must become 58 afterwards. Any other value means
        // the receipt did not close as expected.
        if (readCounter("day_n.rcpt_clos") != receiptCount + 1) {

            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_podczas_drukowania_zakonczenia_transakcji"));
        }
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.###_Zakonczono_poprawnie"), 0);
        // The held state is cleared only after the counter check, so a failed close leaves it for
        // the next beginTransaction or cancelReceipt.
        currentTransaction = null;
        try {
            // Errors from the extra texts are swallowed: the fiscal receipt is already closed and
            // confirmed at this point.
            printAdditionalTexts(additionalInfo);
        } catch (Exception exception) {
        }
        return PrinterFactory.createReport();
    }

    /**
     * Cancels the open document with "T","c" and clears the totals, unless the held receipt was
     * already closed on the printer. With a held counter of 41 and a reading of 42, the receipt
     * counts as printed and cancelling throws TRANSACTION_ERROR. The held state itself is not
     * cleared here.
     */
    @Override
    public void cancelReceipt()
            throws PrinterException {
        if (currentTransaction != null) {
            int printerCounter = readCounter("day_n.rcpt_clos");
            if (((ReceiptState) currentTransaction).printerCounter == printerCounter - 1) {

                logFine("", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego"), 0);
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."), createPrinterError(PrinterException.ErrorCode.TRANSACTION_ERROR, 0));
            }
        }

        cancelOpenReceipt();
        resetTotals();
    }

    /** A receipt is open while the driver holds its transaction (the device is asked by isDocumentOpen). */
    @Override
    public boolean isReceiptOpen() {
        return currentTransaction != null;
    }

    /**
     * Asks the printer for its document state with a raw ESC "+" 0x01 frame. A reply whose second
     * byte is 8 triggers an "N" to end a predefined printout, and a failure of that "N" is
     * ignored. A document counts as open unless the first two reply bytes are both zero.
     */
    protected boolean isDocumentOpen()
            throws PrinterException {
        byte[] data = sendAndReceive(new CommandFrame(new byte[][]{this.escByte
                .toBytes(), (new CommandBytes("+"))
                .toBytes(), (new CommandBytes((byte) 1))
                .toBytes()}));
        try {
            if (data[1] == 8) {
                logFine("PC:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.anulowanie_wydruku_predefiniowanego_raportu"), 0);
                sendCommand(new String[]{"N"});
            }
        } catch (PrinterException printerException) {
        }
        return !(data[0] == 0 && data[1] == 0);
    }

    /**
     * The code sends no separate total-in-cash command to this printer.
     */
    @Override
    public void printTotalCash() {
    }

    /**
     * The code has no paper-feed command for this printer.
     */
    @Override
    public void feedPaper(int lineCount) {
    }

    /**
     * Sends the running total with "Q" only while a document is open; communication errors are
     * swallowed, so callers never see a failure.
     */
    @Override
    public void printSubTotal() {
        try {
            if (isDocumentOpen()) {
                sendCommand(new String[]{"Q", transactionTotal.format("0.00")});
            }
        } catch (PrinterException printerException) {
        }
    }

    /**
     * The two header lines are sent before the try block, so their failure skips the closing "N".
     * Every text entry is split into chunks of getDefaultWidth() characters, and each chunk is
     * encoded and padded to that width.
     */
    @Override
    public void printPlainText(String[] text, String source)
            throws PrinterException {
        printLine(44, 1, "");
        printLine(44, 3, "");
        try {
            List<String> lines = new ArrayList<>();
            int pu = getDefaultWidth();
            for (String p : text) {
                lines.addAll(Arrays.asList(StringUtils.splitEvery(p, pu)));
            }
            for (String wart : lines) {
                printLine(44, 24, StringUtils.fitToWidth(encodeText(wart), pu, pu, ' '));
            }
        } finally {
            sendCommand(new String[]{"N"});
        }
    }

    @Override
    public void stornoRecItem(Receipt receipt, String articleName, String quantityText, VatRate vatRate, Decimal quantity, Decimal unitPrice, Discount discount)
            throws PrinterException {
        // A storno is sent as a return line: negative value, operation "c", and any line discount
        // sent before the item.
        printSaleItem(receipt, articleName, quantityText, vatRate, quantity, unitPrice, discount, true);
    }

    /**
     * Records a deposit package for the receipt footer. A non-negative value goes to pendingLines,
     * a negative one to pendingTotals as its absolute value. With showPackagesOnDisplay the
     * package is also sent at once as an "O" command with "a" or "c". A cancelled receipt skips
     * both.
     */
    @Override
    public void printRecPackage(Receipt receipt, String name, Decimal value, Decimal amount, Discount discount)
            throws PrinterException {
        checkTransaction(receipt);
        if (receipt != null && ((ReceiptState) receipt).cancelled) {
            return;
        }
        boolean add = (value.signum() >= 0);
        if (add) {
            pendingLines.addSimple(name, value, amount);
        } else {

            pendingTotals.addSimple(name, value.abs(), amount);
        }
        if (showPackagesOnDisplay) {
            // The sent amount is |value| × amount rounded half-up to two places, e.g. value -0.50
            // and amount 3 send "c" with "1.50".
            Decimal packages = value.abs().multiply(amount).roundHalfUp(2);
            try {
                sendCommand(new String[]{"O", add ? "a" : "c", packages.format("0.00")});
            } catch (PrinterException e) {

                // A failed "O" command is only logged; the package stays recorded in the pending
                // list.
                logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_podczas_drukowania_linii_opakowania"), 0);
            }
        }
    }

    public void setReportMode(int mode)
            throws PrinterException {
        // Always sends "sFR1", whatever mode is passed.
        sendCommand(new String[]{"sFR1"});
    }

    @Override
    public void printZReport(PaymentTerminal.TransactionData receipt, boolean value)
            throws PaymentProcessException {
        printInvoiceBody(receipt, true);
    }

    @Override
    public void printSummary(PaymentTerminal.TransactionData transaction, boolean cancelledTx)
            throws PaymentProcessException {
        try {
            try {
                printLine(7, 1, "");
                printDocumentHeader(transaction);
                Decimal wart = Amounts.fromInt(transaction.getReceiptCopies()).divideHalfUp(Amounts.HUNDRED, 2);
                printLine(7, transaction.getLanguage().equals("R") ? 37 : 23, wart.format("0.00"));
                if (!transaction.getDccAmount().isZero()) {
                    printLine(7, 37, Amounts.copyOf(transaction.getDccAmount()).format("0.00"));
                }
                printLine(7, 40, "");
                printLine(7, 52, "");
                printLine(7, 56, "");
                printLine(7, 71, "");
                printLine(7, 80, "");
                printLine(7, 82, padLeft(String.valueOf(transaction.getStatusCode()), 13) + padLeft(String.valueOf(transaction.getOperationCode()), 6));
                printLine(7, 88, "");
                printLine(7, 89, "");
                printLine(7, 96, "");
                printLine(7, 97, "");
            } finally {
                sendCommand(new String[]{"N"});
            }
        } catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isDepositAsOnlyItemAllowed() {
        return false;
    }

    @Override
    public boolean isDepositReturnedInFirstLineAllowed() {
        return false;
    }

    /**
     * Prints the cashier's shift report: header times, operation counts, turnover amounts and a
     * cash status block per currency. The default currency comes first, then every other currency.
     * "N" is sent in finally.
     */
    @Override
    public void printCashStatus(CashStatusReport report)
            throws PrinterException {
        // The cashier name is cut to 20 characters after encoding.
        String name = StringUtils.truncate(encodeText(getCashierName(report.getOperator())), 20);
        try {
            printLine(11, 1, "");
            printLine(11, 3, "");
            // %tF %tR renders as yyyy-MM-dd HH:mm; the header shows the current local time, then
            // the shift begin and end.
            printLine(11, 4, String.format("%1$tF %1$tR", new Object[]{new GregorianCalendar()}));
            printLine(11, 5, "");
            printLine(11, 7, name);
            printLine(11, 8, String.format("%1$tF %1$tR", new Object[]{report.getShiftBeginTime().toCalendar()}));
            printLine(11, 9, String.format("%1$tF %1$tR", new Object[]{report.getShiftEndTime().toCalendar()}));
            printLine(11, 16, "");
            printLine(11, 23, "-----------------------");
            printLine(11, 23, MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.|______OPERACJE_______|"));
            printLine(11, 23, "-----------------------");
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.ILOSC_PARAGONOW")));
            printLine(11, 25, String.valueOf(report.getTotalReceiptCount()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.ILOSC_PAR._ANULOWANYCH")));
            printLine(11, 25, String.valueOf(report.getTotalCanceledReceiptCount()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.ILOSC_STORNO")));
            printLine(11, 25, String.valueOf(report.getTotalStornoCount()));
            printLine(11, 23, "-----------------------");
            printLine(11, 23, MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.|_______OBROTY________|"));
            printLine(11, 23, "-----------------------");
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.SPRZEDAZ_CALKOWITA")));
            printLine(11, 25, formatAmount(report.getTotalSale()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.SPRZEDAZ_GOTOWKOWA")));
            printLine(11, 25, formatAmount(report.getTotalCashSale()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.ZAPLATY_ZA_RACHUNKI")));
            printLine(11, 25, formatAmount(report.getTotalBill()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.GOTOWKA_ZA_RACHUNKI")));
            printLine(11, 25, formatAmount(report.getTotalCashInForBill()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.ZAKUP_DOLADOWAN")));
            printLine(11, 25, formatAmount(report.getTotalPrepaid()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.OPAKOWANIA_SPRZEDANE")));
            printLine(11, 25, formatAmount(report.getTotalDeposit()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.OPAKOWANIA_ZWROCONE")));
            printLine(11, 25, formatAmount(report.getTotalDepositReturned()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.WPLATY")));
            printLine(11, 25, formatAmount(report.getTotalCashIn()));
            printLine(11, 23, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.WYPLATY")));
            printLine(11, 25, formatAmount(report.getTotalCashOut()));
            printLine(11, 23, "-----------------------");
            printLine(11, 23, MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.|______STAN_KASY______|"));
            printLine(11, 23, "-----------------------");
            for (SaleItem saleItem : report.getPaymentInfo()) {
                if (saleItem.isDefaultCurrency())
                    printCurrencyTotals(saleItem);
            }
            SaleItem[] currencyTotals = report.getPaymentInfo();
            for (SaleItem item : currencyTotals) {
                if (!item.isDefaultCurrency())
                    printCurrencyTotals(item);
            }
            printLine(11, 18, "");
        } finally {
            sendCommand(new String[]{"N"});
        }
    }

    /**
     * Returns the upper-case letter of the first slot that matches the rate exactly: -1 for
     * exempt, otherwise rate × 100, e.g. 8.00 → 800 → the slot's letter, 'B' for slot 1. If
     * nothing matches it throws, naming the rate as "zw" or with two decimals and "%".
     */
    @Override
    protected char getVatLetter(VatRate vatRate)
            throws PrinterException {
        int mappedValue = vatRate.isExempt() ? -1 : vatRate.getValue().multiply(Amounts.HUNDRED).intValue();
        for (byte i = 0; i < vatRateSlots.length; i = (byte) (i + 1)) {
            if (vatRateSlots[i] == mappedValue) {
                return (char) (i + 65);
            }
        }
        String rateName = vatRate.isExempt() ? "zw" : (vatRate.getValue().format("0.00") + "%");
        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Brak_zdefiniowanej_stawki_VAT_na_drukarce_") + rateName);
    }

    @Override
    public DiscountMode getDiscountMode() {
        // Per-line discounts use DISCOUNT_IN_VALUE_1; otherwise discounts are folded into the
        // price. The same choice drives the two paths in printSaleItem.
        return printLineDiscount ? DiscountMode.DISCOUNT_IN_VALUE_1 : DiscountMode.DISCOUNT_IN_PRICE;
    }

    @Override
    public void displayMessage(String msg, boolean waitForResponse) {
    }

    /**
     * Renders frame bytes for logging. The String(byte[], int hibyte) constructor maps each byte
     * to the char with the same low 8 bits, so "\200" matches byte 0x80, for example. Control
     * bytes become tags such as <ESC>, <ACK> and <NAK>.
     */
    protected String escapeBytes(byte[] bytes) {
        String txt = new String(bytes, 0);
        txt = txt.replaceAll("\033", "<ESC>");
        txt = txt.replaceAll("\r", "<CR>");
        txt = txt.replaceAll("\n", "<LF>");
        txt = txt.replaceAll("\200", "<MFB>");
        txt = txt.replaceAll("\203", "<MFE>");
        txt = txt.replaceAll("\201", "<MFB1>");
        txt = txt.replaceAll("\202", "<MFB2>");
        txt = txt.replaceAll("\202", "<MFB2>");
        txt = txt.replaceAll("\006", "<ACK>");
        txt = txt.replaceAll("\025", "<NAK>");
        return txt;
    }

    @Override
    public void setClock(CalendarDate value)
            throws PrinterException {
        // The time is formatted as "I" + ss,mm,HH;dd,MM,yy, seconds first and two-digit year last,
        // and sent in a standard frame waiting for ACK.
        String tmp = String.format("I%1$tS,%1$tM,%1$tH;%1$td,%1$tm,%1$ty", new Object[]{value.toCalendar()});
        sendFrame(new CommandFrame(new byte[][]{this.escByte.toBytes(), this.frameStart.toBytes(), (new CommandBytes(tmp)).toBytes(), this.escByte.toBytes(), this.frameEnd.toBytes()}), true);
    }

    /**
     * Cancels whatever document is open with "T","c"; when none is open, nothing is sent.
     */
    protected void cancelOpenReceipt()
            throws PrinterException {
        if (isDocumentOpen()) {
            sendCommand(new String[]{"T", "c"});
        }
    }

    @Override
    public void displayText(String[] text, String satno)
            throws PaymentProcessException {
        // Text meant for a display is printed on paper via printPlainText.
        try {
            printPlainText(text, satno);
        } catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    @Override
    public int getDefaultWidth() {
        // The 32-character width used by printPlainText and matching the fixed 32-character
        // layouts of the other printouts.
        return 32;
    }

    protected void printLineItem(Cashier operatorId, Decimal amount, String callIdentifier, boolean added, String currencyCode)
            throws PrinterException {
        printLine(8, 1, "");
        printLine(8, added ? 2 : 3, "");
        printLine(8, 4, String.format("%1$tF %1$tR", new Object[]{new GregorianCalendar()}));
        printLine(8, 4, "");
        printLine(8, 6, encodeText((callIdentifier.length() != 0) ? String.format("%s (%s)", new Object[]{StringUtils.truncate(getCashierName(operatorId), 3), StringUtils.truncate(callIdentifier, 19)}) : String.format("%25s", new Object[]{StringUtils.truncate(getCashierName(operatorId), 25)})));
        printLine(8, 7, (currencyCode.length() == 0) ? String.format("%25s", new Object[]{amount.format("0.00")}) : String.format("%22s%3s", new Object[]{amount.format("0.00"), encodeText(StringUtils.truncate(currencyCode, 3))}));
        printLine(8, 8, "");
        sendCommand(new String[]{"N"});
    }

    @Override
    public void endReceipt(Receipt receipt, Decimal amount, Discount discount, SaleItem[] saleItems, AdditionalInfo[] additionalInfo)
            throws PrinterException {
        // A cancelled receipt only clears local state; nothing is sent.
        if (receipt != null && ((ReceiptState) receipt).cancelled) {
            resetTotals();
            currentTransaction = null;
            return;
        }
        if (amount == null)
            amount = transactionTotal;
        // The paid amount defaults to transactionTotal. A VALUE discount is added to it, e.g.
        // 50.00 with a discount value of 5.00 sends "a55.00". The receipt is then closed with "E",
        // and no counter check is made here, unlike finishReceipt.
        sendCommand(new String[]{"T", "a" + ((discount.getType() == DiscountType.VALUE) ?
                amount.add(discount.getValue()) :
                amount)
                .format("0.00")});
        sendCommand(new String[]{"E"});
        resetTotals();
        currentTransaction = null;
    }

    @Override
    public CalendarDate getClock()
            throws PrinterException {
        // Reads the "LG" record as fixed two-digit fields: hour, minute, day, month, two-digit
        // year (plus 2000) and second, at character offsets 0, 2, 4, 6, 8 and 10. A non-numeric
        // field throws NumberFormatException before the date is built.
        String data = new String(readRecord("LG"));
        int hour = Integer.valueOf(data.substring(0, 2)).intValue();
        int minute = Integer.valueOf(data.substring(2, 4)).intValue();
        int day = Integer.valueOf(data.substring(4, 6)).intValue();
        int month = Integer.valueOf(data.substring(6, 8)).intValue();
        int year = Integer.valueOf(data.substring(8, 10)).intValue() + 2000;
        int second = Integer.valueOf(data.substring(10, 12)).intValue();
        try {
            return DateUtils.ofDateTimeSeconds(year, month, day, hour, minute, second);
        } catch (DateException e) {

            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_podczas_odczytu_czasu_z_drukarki"), e);
        }
    }

    /**
     * Always throws. It first reads the error code with raw "+e", combining the first two reply
     * bytes as high × 256 + low. It then reads the message with "+o", converts it from LATINII to
     * UTF-8, and attaches both as TRANSACTION_ERROR details.
     */
    protected void throwPrinterError()
            throws PrinterException {
        byte[] data = sendAndReceive(new CommandFrame(new byte[][]{this.escByte
                .toBytes(), (new CommandBytes("+e"))
                .toBytes()}));
        int errorCode = data[0] * 256 + data[1];
        data = sendAndReceive(new CommandFrame(new byte[][]{this.escByte
                .toBytes(), (new CommandBytes("+o"))
                .toBytes()}));
        String errorMessage = new String(data, 0);
        errorMessage = StringUtils.convertCharset(errorMessage, StringUtils.Encoding.LATINII, StringUtils.Encoding.UTF8);

        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Drukarka_zwrocila_blad"), new ErrorDetails(PrinterException.ErrorCode.TRANSACTION_ERROR, errorCode, errorMessage));
    }

    @Override
    public void stornoRecPackage(Receipt receipt, String name, Decimal value, Decimal amount)
            throws PrinterException {
        // Reverses printRecPackage: it removes the package from the same list the value's sign
        // selects and, with showPackagesOnDisplay, sends "O" with the opposite operation letter.
        checkTransaction(receipt);
        if (receipt != null && ((ReceiptState) receipt).cancelled) {
            return;
        }
        boolean add = (value.signum() >= 0);
        if (add) {
            pendingLines.subtract(name, value, amount);
        } else {
            pendingTotals.subtract(name, value.abs(), amount);
        }
        if (showPackagesOnDisplay) {
            Decimal packages = value.abs().multiply(amount).roundHalfUp(2);
            try {
                sendCommand(new String[]{"O", add ? "c" : "a", packages.format("0.00")});
            } catch (PrinterException e) {

                logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_podczas_drukowania_linii_opakowania"), 0);
            }
        }
    }

    /**
     * Logs a byte buffer in escaped form through the inherited logger.
     */
    protected void logBytes(String title, byte[] payload, int delta) {
        super.logFine(title, escapeBytes(payload), delta);
    }

    /**
     * A Discount carrying only an amount, built by printSaleItem. The no-argument form is an empty
     * NONE discount of zero. The three-argument form turns any discount into a VALUE amount: the
     * gross line value minus what applyDiscount returns.
     */
    private class DiscountValue
            implements Discount {
        private final DiscountType discountType;
        private final Decimal discountValue;
        private Decimal discount;
        private Decimal value;

        DiscountValue() {
            this.discountType = DiscountType.NONE;
            this.discountValue = Amounts.ZERO;
        }

        /**
         * Worked case: unit price 10.00, quantity 2 gives gross 20.00; if applyDiscount returns
         * 17.00, getValue() is 3.00.
         */
        DiscountValue(Decimal unitPrice, Decimal quantity, Discount discount) {
            this.discountType = DiscountType.VALUE;
            this.discount = UposFpt260Printer.this.applyDiscount(quantity, unitPrice, discount, UposFpt260Printer.this.getDiscountMode());
            this.value = unitPrice.multiply(quantity).roundHalfUp(2);
            this.discountValue = this.value.subtract(this.discount);
        }

        @Override
        public DiscountType getType() {
            return this.discountType;
        }

        @Override
        public String getName() {
            return "";
        }

        @Override
        public Decimal getValue() {
            return this.discountValue;
        }
    }

    /**
     * Receipt handle kept in currentTransaction. It holds the caller's system number and the
     * closed-receipt counter read when it was created; beginTransaction and cancelReceipt compare
     * that counter with a new reading. cancelled marks a receipt that only simulates printing.
     */
    protected class ReceiptState
            implements Receipt {
        boolean cancelled = false;
        final String systemNumber;
        final int printerCounter;

        ReceiptState(String sysNumber, int printerCounter) {
            this.systemNumber = new String(sysNumber);
            this.printerCounter = printerCounter;
        }
    }

    /**
     * One frame part: a single byte or an encoded string. toString returns the escaped form, which
     * printLine relies on when it concatenates the "Z" prefix with its text.
     */
    private class CommandBytes {
        private final byte[] b;

        CommandBytes(byte bajt) {
            this.b = new byte[]{bajt};
        }

        CommandBytes(String value) {
            this.b = StringUtils.encodeBytes(value);
        }

        byte[] toBytes() {
            return this.b;
        }

        @Override
        public String toString() {
            return UposFpt260Printer.this.escapeBytes(this.b);
        }
    }

    /**
     * Concatenates frame parts into one byte array; toBytes returns that same array each time.
     */
    private class CommandFrame {
        private final byte[] frame;

        CommandFrame(byte[]... parts) {
            this.frame = StringUtils.concat(parts);
        }

        public byte[] toBytes() {
            return this.frame;
        }

        @Override
        public String toString() {
            return UposFpt260Printer.this.escapeBytes(this.frame);
        }
    }
}
