/*
 * Drives an ESC/POS text printer by turning fiscal-printer calls into lists of
 * EscPosCommands.PrintCommand that sendLines writes to the communication context, opening and
 * initializing the port on the first write. A sale runs beginTransaction or beginReceipt, then
 * printItem, stornoRecItem and the packaging calls, then finishReceipt; between them a
 * ReceiptState held in currentTransaction accumulates the running total, the discount sum, a
 * per-rate TaxSummary and the sold and returned packaging registers. finishReceipt prints its
 * summary sections from that state and then clears it, while cancelReceipt and endReceipt clear it
 * without a summary. Daily and cashier reports, operator login and logout slips, cash movement
 * receipts, kitchen orders and plain text print at once and do not change the receipt state.
 * Clock, drawer, display and terminal operations do nothing, and the device status calls return
 * fixed values.
 */
package fiscal.printer2;

import app.report.PrefStore;
import app.rules.OrderType;
import app.tlv.PaymentTerminal;
import comm.CommException;
import comm.CommPort;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import fiscal3.OperationNames;
import io.printer.connection.AppLogger;
import item.Item;
import item.KitchenOrderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Printer driver for ESC/POS compatible printers.
 */
public class FiscalPrinterEscPosPrinter extends AbstractFiscalPrinter {

    /**
     * Passed to context.setTimeout each time openPort opens the port; it is not used anywhere else
     * in this class.
     */
    protected final int timeout = 5000;
    /**
     * Starts false and is read only in openPort, where false makes openPort call initialize()
     * after the port has been opened.
     */
    private boolean initialized;
    /**
     * Receipt header settings that EscPosCommands.buildHeader prints at the top of
     * beginTransaction, operator session and cash movement slips; receipts started through
     * beginReceipt print no header.
     */
    private FiscalSettings header;

    /**
     * Creates a new printer instance.
     *
     * @param prefs preferences store
     * @param registerPrefs register configuration
     * @param logger application logger
     * @param port communication port
     * @param headers receipt header settings
     */
    public FiscalPrinterEscPosPrinter(PrefStore prefs, PrefStore registerPrefs, AppLogger logger, CommPort port, FiscalSettings headers) {
        // Port opening, the shared currentTransaction slot and the flags read below
        // (printLineDiscount, printBdo, printBarcodeSystemNo, printLineDescription, addressLines)
        // all come from the superclass set up here.
        super(prefs, registerPrefs, logger, port);
        this.initialized = false;
        this.header = headers;
    }

    @Override
    public boolean isEnabled() {
        // Always reports the device as enabled; there is no device query behind this answer.
        return true;
    }

    @Override
    public void setClock(CalendarDate date) {
        // noop
    }

    @Override
    public void configure(boolean dateOnly, boolean timeOnly, String mode) {
        // noop
    }

    @Override
    public int getMaxLength() {
        // Fixed limit of 1000; getMaxLinesCount returns the same number by delegating here, so
        // changing it changes both limits.
        return 1000;
    }

    @Override
    public int getMaxLinesCount() {
        // The first commit's getMaxLines (1000), joined to getMaxLength.
        return getMaxLength();
    }

    @Override
    public void feedPaper(int lines) {
        EscPosCommands.feedLines(lines);
    }

    @Override
    public void printPeriodicReport(CalendarDate from, CalendarDate to, FiscalPrinter.ReportType mode) {
        // noop
    }

    @Override
    public int getStatus() {
        return getDefaultWidth();
    }

    @Override
    public void displayMessage(final String message, final boolean beep) {
        // noop
    }

    @Override
    public boolean isDepositInFirstLineAllowed() {
        return true;
    }

    @Override
    public boolean isDepositAsOnlyItemAllowed() {
        return true;
    }

    @Override
    public boolean isPackageFractionalQuantityAllowed() {
        return true;
    }

    @Override
    public FiscalPrinter.DiscountMode getDiscountMode() {
        // The mode chosen here is also passed into applyDiscount inside printDiscountLine, so
        // switching printLineDiscount changes both how each item total is computed and whether a
        // separate discount line is printed.
        if (printLineDiscount)
            return FiscalPrinter.DiscountMode.DISCOUNT_IN_VALUE_2;
        else
            return FiscalPrinter.DiscountMode.DISCOUNT_IN_PRICE;
    }

    @Override
    public void endReceipt(final FiscalPrinter.Receipt transaction, final Decimal transactionDiscount, final FiscalPrinter.Discount transactionDiscountType, final FiscalPrinter.SaleItem[] items, final FiscalPrinter.AdditionalInfo[] transactionFields) {
        // Drops the receipt state without printing anything, unlike finishReceipt, which prints
        // the summary first, and cancelReceipt, which prints a cancellation notice.
        currentTransaction = null;
    }

    @Override
    public boolean isZeroTotalizersAllowed() {
        // Always false, so callers are told that zeroing totalizers is not supported.
        return false;
    }

    @Override
    public void printItem(FiscalPrinter.Receipt transaction, String description, String discountMode, FiscalPrinter.VatRate vat, Decimal quantity, Decimal unitPriceBeforeDiscount, FiscalPrinter.Discount unitDiscount, String[] subDescriptions, String barcode, boolean storno) throws PrinterException {
        // The arguments map positionally onto printDiscountLine's storno and discount parameters,
        // so the caller's storno value becomes the storno flag.
        printDiscountLine(transaction, description, discountMode, vat, quantity, unitPriceBeforeDiscount, unitDiscount, subDescriptions, barcode, storno, false);
    }

    @Override
    public void stornoRecItem(FiscalPrinter.Receipt transaction, String description, String discountMode, FiscalPrinter.VatRate vat, Decimal quantity, Decimal unitPriceBeforeDiscount, FiscalPrinter.Discount unitDiscount) throws PrinterException {
        // A voided item is printed with the storno banner and subtracted from the running totals.
        // Because the description array is empty, every DESC1 to DESC5 lookup in printDiscountLine
        // throws, that exception is swallowed, and no description line is printed; only the TEXT
        // mode still prints its code label followed by the empty barcode.
        printDiscountLine(transaction, description, discountMode, vat, quantity, unitPriceBeforeDiscount, unitDiscount, new String[0], "", true, true);
    }

    @Override
    public void printRecord(FiscalPrinter.Receipt transaction, String recordId, String description, FiscalPrinter.VatRate vat, Decimal quantity, Decimal price, FiscalPrinter.Discount totalDiscount, String[] reserved, String rfid) {
        // noop
    }

    @Override
    public void stornoRecPackage(final FiscalPrinter.Receipt transaction, final String discountId, final Decimal recId, final Decimal totalAmount) {
        // Both packaging calls route into recordDiscount, where recId is the quantity that picks
        // the register and totalAmount is the stored value; the last flag chooses removal over
        // addition.
        recordDiscount(transaction, discountId, recId, totalAmount, true);
    }

    @Override
    public void printRecPackage(final FiscalPrinter.Receipt transaction, final String discountId, final Decimal recId, final Decimal totalAmount, final FiscalPrinter.Discount totalDiscount) {
        recordDiscount(transaction, discountId, recId, totalAmount, false);
    }

    /**
     * Registers a packaging entry in the current receipt; a positive quantity counts as sold, any other as returned.
     *
     * @param transaction current transaction
     * @param userId entry name
     * @param discountAmount quantity
     * @param discountValue value
     * @param subtract whether the entry should be removed instead of added
     */
    protected void recordDiscount(final FiscalPrinter.Receipt transaction, final String userId, final Decimal discountAmount, final Decimal discountValue, boolean subtract) {
        // Expects receipt state created by beginReceipt or beginTransaction, because st is
        // dereferenced below without a null check.
        ReceiptState st = (ReceiptState) currentTransaction;

        if (!subtract) {
            // The sign of the quantity picks the register: a positive count goes to the sold list,
            // while zero or a negative count goes to the returned list. For example, -3 is stored
            // in packagingReturned as 3, because abs() is taken before storing.
            ItemRegister register = discountAmount.signum() > 0 ? st.packagingSold : st.packagingReturned;
            register.addSimple(userId, discountAmount.abs(), discountValue);
        } else {
            ItemRegister register = discountAmount.signum() > 0 ? st.packagingSold : st.packagingReturned;
            // Removal uses the same sign rule and the absolute quantity, so undoing an entry must
            // pass the same sign that was used when it was added.
            register.subtract(userId, discountAmount.abs(), discountValue);
        }
    }

    @Override
    public void printTransactionReceipt(PaymentTerminal.TransactionData data, final boolean beforeDiscounts) {
        // noop
    }

    @Override
    public void printDailyReport(FiscalPrinter.Payment2[] payments, FiscalPrinter.Cashier currentCashier, String mainDevice) throws PrinterException {
        // With a null payments array nothing is printed at all, not even the title; an empty array
        // prints the header block and the closing feed with no rate lines.
        if (payments != null) {
            sendLines(EscPosCommands.buildText(translate("TFiscalPrinterEscPos.RAPORT_DOBOWY"), true, true, true));
            sendLines(EscPosCommands.feedLine());
            sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Data"), DateUtils.now().format2("yyyy-MM-dd HH:mm:ss")));
            sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Kasa"), mainDevice));
            sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Kasjer"), getCashierName(currentCashier)));
            sendLines(EscPosCommands.feedLine());
            for (FiscalPrinter.Payment2 p : payments) {
                // Each label is the translated prefix followed by either the exempt marker or the
                // rate with no decimals, so a 23% rate shows as 23%. The tax summary on receipts
                // uses two decimals instead.
                String key = translate("TFiscalPrinterEscPos.PTU_");
                if (p.getVatRate().isExempt())
                    key += translate("TFiscalPrinterEscPos.ZW");
                else
                    key += p.getVatRate().getValue().formatWithDigits(0) + "%";

                // Gross and tax amounts are each right-aligned in eight characters, so 1234.50 and
                // 230.85 become two columns separated by one space after the label.
                sendLines(EscPosCommands.labelValue(key, String.format("%8s %8s", p.getGross().format("0.00"), p.getTax().format("0.00"))));
            }
            sendLines(EscPosCommands.feedThreeLines());
        }
    }

    @Override
    public void printCashStatus(CashStatusReport status) {
        // noop
    }

    @Override
    public FiscalPrinter.Receipt beginReceipt(FiscalPrinter.Cashier currentCashier, String mainDevice, String reportNo, FiscalSettings fiscalSettings, String docName, String invoiceTypeName, CalendarDate issueDate, FiscalPrinter.Address recipientAddress, FiscalPrinter.Address salesAddress, String productAddress, FiscalPrinter.InvoiceInfo prevInvoiceInfo, FiscalPrinter.Callback callback) {

        // Creates receipt state without printing anything, so a receipt started this way has no
        // header block, unlike one started with beginTransaction.
        currentTransaction = new ReceiptState(currentCashier, mainDevice, reportNo);

        return currentTransaction;
    }

    @Override
    public FiscalPrinter.Receipt beginTransaction(FiscalPrinter.Cashier currentCashier, String mainDevice, String reportNo, boolean external, FiscalPrinter.Flight preSalePosition, FiscalPrinter.Callback callback, String refundRef) throws PrinterException {

        // The header block goes out before the state is created, so a failed write throws
        // PrinterException and leaves currentTransaction untouched.
        sendLines(EscPosCommands.buildHeader(header));
        sendLines(EscPosCommands.buildText(translate("TFiscalPrinterEscPos.RACHUNEK"), true, true, true));
        sendLines(EscPosCommands.feedLine());
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Data"), DateUtils.now().format2("yyyy-MM-dd HH:mm:ss")));
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Numer_rachunku"), reportNo));
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Numer_kasy"), mainDevice));
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Kasjer"), getCashierName(currentCashier)));
        sendLines(EscPosCommands.feedLine());

        // A new ReceiptState replaces any previous one, so totals from an unfinished receipt are
        // discarded rather than carried over.
        currentTransaction = new ReceiptState(currentCashier, mainDevice, reportNo);
        return currentTransaction;
    }

    @Override
    public void printSummary(PaymentTerminal.TransactionData data, boolean reserved) {
        // noop
    }

    @Override
    public void printZReport(PaymentTerminal.TransactionData data, boolean reserved) {
        // noop
    }

    @Override
    public void printSale(FiscalPrinter.Cashier currentCashier, String mainDevice, String operatorVisibleErrorMessage, String defaultWalEntry, FiscalPrinter.Payment[] transactionPayments) throws PrinterException {
        // printSale prints a withdrawal slip (deposit false) and printPaymentWithMethods below
        // prints a deposit slip (deposit true); both share the same layout.
        printCashMovement(false, currentCashier, mainDevice, operatorVisibleErrorMessage, defaultWalEntry, transactionPayments);
    }

    @Override
    public void printPaymentWithMethods(FiscalPrinter.Cashier currentCashier, String mainDevice, String operatorVisibleErrorMessage, String defaultWalEntry, FiscalPrinter.Payment[] transactionPayments) throws PrinterException {
        printCashMovement(true, currentCashier, mainDevice, operatorVisibleErrorMessage, defaultWalEntry, transactionPayments);
    }

    @Override
    public void printCancellation(PaymentTerminal.TransactionData data, boolean reserved) {
        // noop
    }

    @Override
    public void printReport(PaymentTerminal.ReportData data, PaymentTerminal.ReceiptFormat receiptFormat) {
        // noop
    }

    @Override
    public void printPreliminaryBill(ReportSource transactionData) {
        // noop
    }

    @Override
    public void printLastTransaction(final PaymentTerminal.TransactionData data, final boolean lastTransaction) {
        // noop
    }

    @Override
    public void printCopy(PaymentTerminal.TransactionData data, boolean reserved) {
        // noop
    }

    @Override
    public void operatorLogOn(FiscalPrinter.Cashier cashier, String mainDevice) throws PrinterException {
        // Login and logout share one slip layout and differ only in the title key.
        printOperatorSession(true, cashier, mainDevice);
    }

    @Override
    public void operatorLogOff(FiscalPrinter.Cashier cashier, String mainDevice) throws PrinterException {
        printOperatorSession(false, cashier, mainDevice);
    }

    @Override
    protected String encodeText(String input) {
        // Returns the text unchanged; handleItem passes the order comment through here before
        // wrapping it.
        return input;
    }

    @Override
    public void printPlainText(String[] lines, String barcodeValue) throws PrinterException {
        // Each line becomes one plain-text command; the barcode is added only for a non-empty
        // value, and the three-line feed closes the printout in every case.
        for (int i = 0; i < lines.length; ++i) {
            sendLines(EscPosCommands.plainText(lines[i]));
        }
        if (barcodeValue != null && barcodeValue.length() > 0) {
            sendLines(EscPosCommands.barcode(barcodeValue));
        }
        sendLines(EscPosCommands.feedThreeLines());
    }

    @Override
    public void printNonFiscalItems(FiscalPrinter.Acceptable document, PrintLine[] lines) throws PrinterException {
        for (PrintLine line : lines) {

            // The document is asked before each line, so cancellation takes effect at the next
            // line: the notice is printed and the remaining lines are skipped, while the closing
            // feed still runs.
            if (document != null && !document.canContinue()) {
                sendLines(EscPosCommands.buildText(translate("TFiscalPrinterEscPos.WYDRUK_ANULOWANY"),false,true,false));
                break;
            }

            // Only TEXT and EMPTY lines are printed; lines of any other type are skipped silently,
            // and EMPTY lines go through buildText like ordinary text.
            if (line.getType() == PrintLine.PrintLineType.TEXT || line.getType() == PrintLine.PrintLineType.EMPTY) {
                sendLines(EscPosCommands.buildText(line.getText(),line.isBold(),line.isCentered(),line.isDoubleWidth()));
            }
        }
        sendLines(EscPosCommands.feedThreeLines());
    }

    @Override
    public void cancelReceipt() throws PrinterException {
        // The cancellation notice is printed only when receipt state exists; the state is cleared
        // in either case, so calling this twice prints the notice once.
        if (currentTransaction != null)
            sendLines(EscPosCommands.buildText(translate("TFiscalPrinterEscPos.ANULOWANO"), true, true, false));

        currentTransaction = null;
    }

    @Override
    public FiscalPrinter.PrintResult finishReceipt(FiscalPrinter.Receipt transaction, Decimal transactionDiscount, FiscalPrinter.Discount transactionDiscountType, final FiscalPrinter.SaleItem[] items, final FiscalPrinter.AdditionalInfo[] transactionFields) throws PrinterException {
        // Requires state from beginReceipt or beginTransaction; st is dereferenced below without a
        // null check.
        ReceiptState st = (ReceiptState) currentTransaction;

        // Section order on the paper: tax summary, packaging totals, amount due, payments, extra
        // fields, discount total, then the system number or its barcode, then the address lines.
        printTaxSummary();
        printSaleTotals();

        // The amount due is the caller's transactionDiscount plus the sold packaging total minus
        // the returned packaging total. For example, 50.00 with 2.00 sold and 0.50 returned gives
        // 51.50.
        Decimal total = transactionDiscount.add2(st.packagingSold.total()).subtract(st.packagingReturned.total());
        sendLines(EscPosCommands.buildColumns(translate("TFiscalPrinterEscPos.DO_ZAPLATY"), total.format("0.00"),true, true, true));

        printPayments(items);
        printTransactionFields(transactionFields);

        // The discounts sum from printDiscountLine is printed only when it is non-zero.
        if (!st.discounts.isZero())
            sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Udzielono_rabatow"), st.discounts.format("0.00")));

        List<EscPosCommands.PrintCommand> lines;
        // A barcode is used only when the flag is on and the receipt number contains digits only;
        // otherwise, for example with "A12", the number is printed as a labelled text line
        // instead.
        if (printBarcodeSystemNo && st.receiptNumber.matches("[0-9]+")) {
            sendLines(EscPosCommands.barcode(AbstractFiscalPrinter.formatNumberPair(st.receiptNumber, st.registerNumber)));
            lines = EscPosCommands.feedLine();
        } else
            lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Nr_sys"), st.receiptNumber);

        sendLines(lines);
        // Address lines come after the number and before the feed, so they end up at the bottom of
        // the receipt.
        printAdditionalLines();

        sendLines(EscPosCommands.feedThreeLines());

        // The state is cleared only after every write has succeeded; if a write throws, the
        // receipt stays open.
        currentTransaction = null;

        // The result is a fresh object from PrinterFactory and carries nothing about what was
        // printed.
        return PrinterFactory.createReport();
    }

    @Override
    public void handleItem(Item cmd) throws KitchenOrderException {
        final String type;

        // A non-empty comment selects the first title and also turns on the document line and the
        // table line further down.
        try {
            // Wydruk nagłówka
            type = cmd.getComments() != null && cmd.getComments().length() > 0 ? "ZAMÓWIENIE KUCHENNE" : "ZAMÓWIENIE";
            sendLines(EscPosCommands.buildText(type, true, true, true));
            sendLines(EscPosCommands.feedLine());
            List<EscPosCommands.PrintCommand> lines;

            // A printer number of -1 sets artificial to 1, which replaces the seat number with a
            // fixed label here and the order number with a fixed text below.
            int artificial = 0;
            if (cmd.getPrinterNumber() == -1) {
                artificial = 1;
            }

            sendLines(EscPosCommands.labelValue("Kasa:", artificial == 0 ? cmd.getSeatNumber() + "":"Kuchnia"));

            if (cmd.getComments() != null && cmd.getComments().length() > 0) {
                sendLines(EscPosCommands.labelValue("Dokument:",cmd.getDescriptionText()));
            }
            sendLines(EscPosCommands.labelValue("Czas:",cmd.getKitchenTime().format2("HH:mm:ss")));

            // The order-type line is chosen in priority order: eat-in, then takeaway, then the
            // parent UUID. A parent value matching "customerpickup" in any letter case prints a
            // fixed line; any other non-empty value is printed as a labelled line.
            if (cmd.getProductInfo() == OrderType.EAT_IN) {
                lines = EscPosCommands.buildText("Na miejscu", false, true, false);
                sendLines(lines);
            } else if (cmd.getProductInfo() == OrderType.TAKEAWAY) {
                lines = EscPosCommands.buildText("Na wynos", false, true, false);
                sendLines(lines);
            } else if (cmd.getParentUuid() != null && cmd.getParentUuid().length() > 0) {
                if (cmd.getParentUuid().toLowerCase().equals("customerpickup"))
                    lines = EscPosCommands.buildText("Odbiór własny", false, true, false);
                else
                    lines = EscPosCommands.labelValue("Kierowca:", cmd.getParentUuid());

                sendLines(lines);
            }

            // The pager line is printed only for a non-empty second description.
            if (cmd.getDescription2() != null && cmd.getDescription2().length() > 0) {
                sendLines(EscPosCommands.labelValue("Numer pagera:", cmd.getDescription2()));
            }

            sendLines(EscPosCommands.feedLine());
            sendLines(EscPosCommands.buildText((artificial == 0) ? "Zlecenie nr " + cmd.getDescription1() : "Wszystkie zamówienia", false, true, false));

            // A comment equal to "-1" still selects the document line above but suppresses the
            // table line here.
            if (cmd.getComments() != null && cmd.getComments().length() > 0 && !cmd.getComments().equals("-1")) {
                sendLines(EscPosCommands.buildText("Stolik nr " + cmd.getComments(), false, true, false));
            }

            // A centered line is sent even when the fifth description is null or empty, in which
            // case it is an empty text line.
            sendLines(EscPosCommands.buildText((cmd.getDescription5() != null && cmd.getDescription5().length() > 0) ? cmd.getDescription5() : "", false, true, false));

            // anul records the deletion so that every item in the loop below shows the cancelled
            // marker instead of its quantity.
            boolean anul = false;
            if (cmd.isDeleted()) {
                sendLines(EscPosCommands.buildText("Anulowano", false, true, false));
                anul = true;
            }

            // The finalized and changed notices are printed only for orders that are not deleted;
            // the formula notice is printed regardless of deletion.
            if (cmd.isFinalized() && !cmd.isDeleted()) {
                sendLines(EscPosCommands.buildText("Zaktualizowano nr stolika", false, true, false));
            }

            if (cmd.isChanged() && !cmd.isDeleted()) {
                sendLines(EscPosCommands.buildText("Nastąpiły zmiany", false, true, false));
            }

            if (cmd.isFormulaItem()) {
                sendLines(EscPosCommands.buildText("Przerwa w łączności", false, true, false));
            }

            // Wydruk tresci
            sendLines(EscPosCommands.feedLine());
            // The table header and the separator lines are fixed 32-character strings and do not
            // follow getDefaultWidth, whereas the item rows below are aligned to getDefaultWidth.
            sendLines(EscPosCommands.plainText("--------------------------------"));
            sendLines(EscPosCommands.plainText(" PRODUKT              |  ILOŚĆ  "));
            sendLines(EscPosCommands.plainText("--------------------------------"));
            // Starting at 0 means the first item with a non-zero group prints a separator, except
            // for group 999, which prints one only after a non-zero group.
            int lastGroupId = 0;

            // This runs after the header has read cmd.isChanged(), but the item loop reads
            // cmd.isChanged() and the per-item isChanged() again, so whatever this call resets
            // also affects the markers printed for items.
            cmd.clearChanges();

            // Wydruk pozycji
            for (int it = 0; it < cmd.getPriority(); it++) {
                // typ becomes true when this item's description1 is non-null and equal to the
                // description1 of any entry in getItems(). Such items skip the "##" prefix and
                // show a fixed marker instead of their quantity.
                boolean typ = false;
                for (int j = 0; j < cmd.getItems().length; j++) {
                    if (cmd.getItem(it).getDescription1() != null && cmd.getItem(it).getDescription1().equals(cmd.getItems()[j].getDescription1())) {
                        typ = true;
                    }
                }

                String nameStr;
                String qtyStr;
                String signStr;

                String[] modyfikators = cmd.getItem(it).getGastroComments();
                int groupId = cmd.getItem(it).getItemOrder();

                nameStr = cmd.getItem(it).getName();

                // A changed item without a match is prefixed with "## "; the formula or
                // special-item dash is added after that, so a changed formula item reads "-##
                // name".
                if (cmd.getItem(it).isChanged() && typ == false) {
                    nameStr = "## " + nameStr;
                }

                if (cmd.getItem(it).isFormulaItem()) {
                    nameStr = "-" + nameStr;
                } else if (cmd.getItem(it).isMelviLixItem()) {
                    nameStr = "-" + nameStr;
                }

                Decimal v;

                qtyStr = "";
                signStr = "";
                // With a null quantity the quantity column stays empty. A normal storno, or a
                // deleted order, shows the cancelled marker; matched items show the other marker;
                // an item id of -6 also leaves the column empty.
                if (cmd.getItem(it).getQuantity() != null) {
                    if ((cmd.getItem(it).isStorno() == true && "Normal".equals(cmd.getItem(it).getStornoType()) == true) || anul == true) {
                        qtyStr = "anul.";
                    } else {
                        if (typ == false) {
                            if (cmd.getItem(it).getItemId() != -6) {
                                v = cmd.getItem(it).getQuantity();
                                // Only when the whole order is marked changed does a sign get
                                // printed and the magnitude get shown. For example, -2 prints "-"
                                // and 2.000, +1 prints "+" and 1.000, and 0 prints "-" with 0.000,
                                // because zero is not positive.
                                if (cmd.isChanged()) {
                                    if (v.isPositive()) {
                                        signStr = "+";
                                    } else {
                                        signStr = "-";
                                    }

                                    if (v.isNegative()) {
                                        v = v.negate();
                                    }
                                }
                                qtyStr = v.format("0.000");
                            }
                        } else {
                            qtyStr = "wyk.";
                        }
                    }
                }

                // A separator is printed only where the group changes to a non-zero id. Group 999
                // prints a dash line, and only when the previous group was non-zero; any other
                // group prints "- N -" filled to the line width.
                if (groupId != lastGroupId && groupId != 0) {
                    if (groupId == 999) {
                        if (lastGroupId != 0) {
                            lines = EscPosCommands.plainText(StringUtils.fillLine("-", getDefaultWidth(), ' '));
                            sendLines(lines);
                        }
                    } else {
                        lines = EscPosCommands.plainText(StringUtils.fillLine("- " + groupId + " -", getDefaultWidth(), ' '));
                        sendLines(lines);
                    }
                }

                nameStr = nameStr.trim();

                // Names longer than 22 characters are cut: the first row shows characters 0 to 19
                // plus "..", and the rest, from index 20, is split into 20-character pieces that
                // follow as continuation rows. A 45-character name therefore passes its last 25
                // characters to splitLines.
                if (nameStr.length() > 22) {
                    //Nazwa przecięta
                    String ns = nameStr.substring(20);
                    String[] nss = StringUtils.splitLines(ns, 20);
                    nameStr = nameStr.substring(0, 20);
                    nameStr = nameStr.concat("..");


                    String item = "";
                    item += nameStr;
                    item += " ";
                    item += signStr;

                    // The quantity is right-aligned into whatever width remains after the name,
                    // the space and the sign, so for a 22-character row plus a space the quantity
                    // gets getDefaultWidth() minus 23 characters.
                    item = item + StringUtils.alignRight(qtyStr, getDefaultWidth() - item.length(), ' ');
                    sendLines(EscPosCommands.plainText(item));

                    for (String os : nss) {
                        // Continuation rows start with "..", pad the piece to 20 characters and
                        // close with a bar and spaces that keep the quantity column empty.
                        nameStr = StringUtils.alignLeft(os, ' ', 20);
                        item = "";
                        item += "..";
                        item += nameStr;
                        item += "|         ";
                        sendLines(EscPosCommands.plainText(item));
                    }
                } else {
                    String item = "";
                    // Names of up to 22 characters are fitted into exactly 22 characters, so
                    // quantities in short and long rows start their column at the same point.
                    item += StringUtils.fitToWidth(nameStr, 22, 22, ' ');
                    item += " ";
                    item += signStr;

                    item = item + StringUtils.alignRight(qtyStr, getDefaultWidth() - item.length(), ' ');
                    sendLines(EscPosCommands.plainText(item));
                }

                String multiline = cmd.getItem(it).getCommentsToItem();
                if (multiline != null && multiline.length() > 0) {
                    String lead = new String("  - ");
                    // Item comments wrap at 28 characters minus the lead. The first line gets "  - "
                    // and the following ones four spaces, then each is refitted to 28.
                    String[] mk = StringUtils.wrapText(multiline, 28 - lead.length());

                    for (int u = 0; u < mk.length; u++) {
                        // Carriage returns and line feeds are removed from each wrapped piece
                        // before it is refitted to 28 characters, so a stray newline cannot break
                        // the row layout.
                        sendLines(EscPosCommands.plainText(StringUtils.fitToWidth(lead + mk[u].replaceAll("(\\r|\\n)", ""), 28, 28, ' ')));
                        lead = new String("    ");
                    }
                }

                // Modifiers are skipped for special items; each one is printed as a single "  * "
                // row fitted to 28 characters, and anything longer is not wrapped.
                if (!cmd.getItem(it).isMelviLixItem() && modyfikators != null) {
                    for (int u = 0; u < modyfikators.length; u++) {
                        multiline = modyfikators[u];
                        multiline = multiline.replaceAll("(\\r|\\n)", "");
                        multiline = StringUtils.fitToWidth("  * " + multiline, 28, 28, ' ');
                        sendLines(EscPosCommands.plainText(multiline));
                    }
                }

                // The group is remembered even when it is 0, so a 0 between two items of the same
                // group makes that group's separator print a second time.
                lastGroupId = groupId;
            }
            sendLines(EscPosCommands.plainText("--------------------------------"));

            // For special orders the comment title carries a "##" prefix; the comment text is
            // wrapped to the full line width, unlike item comments, which are limited to 28
            // characters.
            if (cmd.getDescription4() != null && cmd.getDescription4().length() > 0) {
                if (cmd.isMelviLixItem()) {
                    sendLines(EscPosCommands.buildText("## Komentarz", false, true, false));
                } else {
                    sendLines(EscPosCommands.buildText("Komentarz", false, true, false));
                }

                String[] split = StringUtils.wrapText(encodeText(cmd.getDescription4()), getDefaultWidth());

                for (String s : split) {
                    sendLines(EscPosCommands.plainText(s));
                }
            }

            sendLines(EscPosCommands.feedThreeLines());
        } catch (PrinterException kex) {
            // Any PrinterException from the writes is rethrown as a KitchenOrderException with a
            // bundle message and the original exception as its cause; the printout may already be
            // partly printed when this happens.
            throw new KitchenOrderException(MessageBundle.getInstance().getText("TFiscalPrinterElzabSTX.Blad_podczas_wydruku_potwierdzenia"), kex);
        }
    }

    @Override
    public FiscalPrinter.DeviceStatus getFiscalReport(int mode) {
        // Each call returns a new fixed object: empty strings, zero counts and amounts, empty
        // totalizer arrays, false for every availability flag, and TRAINING as the work mode.
        return new FiscalPrinter.DeviceStatus() {
            @Override
            public String getFirmwareVersion() {return "";}
            @Override
            public boolean isPending() {return false;}
            @Override
            public boolean isVersionInfo() {return false;}
            @Override
            public int getExtraCount() {return 0;}
            @Override
            public Decimal getCash() {
                return Amounts.ZERO;
            }
            @Override
            public boolean isWorkMode() {return false;}
            @Override
            public int getRamClearCount() {return 0;}
            @Override
            public String getUniqueNumber() {return "";}
            @Override
            public boolean isCash() {return false;}
            @Override
            public boolean isUniqueNumber() {return false;}
            @Override
            public boolean isReceiptCount() {return false;}
            @Override
            public boolean isTotalizersFV() {return false;}
            @Override
            public boolean isReceiptFinishedCount() {return false;}
            @Override
            public boolean isReportCount() {return false;}
            @Override
            public int getReceiptFinishedCount() {return 0;}
            @Override
            public FiscalPrinter.Payment2[] getTotalizers() {return new FiscalPrinter.Payment2[0];}
            @Override
            public FiscalPrinter.Payment2[] getTotalizersFV() {return new FiscalPrinter.Payment2[0];}
            @Override
            public int getReportCount() {return 0;}
            @Override
            public FiscalPrinter.DocumentMode getWorkMode() {return FiscalPrinter.DocumentMode.TRAINING;}
            @Override
            public boolean isRamClearCount() {return false;}
            @Override
            public boolean isTotalizers() {return false;}
            @Override
            public String getDeviceType() {return "";}
            @Override
            public int getInvoiceCount() {return 0;}
            @Override
            public int getReceiptCount() {return 0;}
            @Override
            public boolean isInvoiceCount() {return false;}
        };
    }

    @Override
    public void printCashierReport(ReceiptInfo report) throws PrinterException {
        Decimal money = Amounts.ZERO;
        String date = "";

        // The operation names below use the Polish variant unless the JVM default language is
        // English.
        boolean pl = !Locale.getDefault().getLanguage().equals("en");

        // isCancelled() chooses the title key and, inside the shift block, the status key as well.
        String text = translate(report.isCancelled() ? "TFiscalPrinterEscPos.RAPORT_KASJERA" : "TFiscalPrinterEscPos.STAN_KASY");
        sendLines(EscPosCommands.buildText(text, true, true, true));

        // A discount count of -1 skips the whole shift block (status, number, cashier, times and
        // hourly figures); the end time is printed only when the invoice date is set.
        if (report.getDiscountCount() != -1) {
            sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Status_zmiany"), translate(!report.isCancelled() ? "TFiscalPrinterEscPos.otwarta" : "TFiscalPrinterEscPos.zamknieta")));
            sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Zmiana_nr"), String.valueOf(report.getDiscountCount())));
            sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Kasjer"), report.getCashierName()));
            sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Zmiane_rozpoczeto"), report.getSaleDate().format2("yyyy-MM-dd HH:mm:ss")));

            if (report.getInvoiceDate() != null) {
                sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Zmiane_zakonczono"), report.getInvoiceDate().format2("yyyy-MM-dd HH:mm:ss")));

            }
            sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Czas_trwania"), report.getCustomerName()));
            sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Transakcji_godz"), report.getRefundTotal().format("0.00")));
            sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Utarg_godz"), report.getVatTotal().format("0.00")));
            sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Pozycji_godz"), report.getSurchargeTotal().format("0.00")));
            sendLines(EscPosCommands.feedLine());
        }

        // Only the first voided payment entry is used: its text and unit price become date and
        // money for the later sections, and the loop stops there. If none is voided, date stays
        // empty and money stays zero.
        for (ReceiptInfo.ReceiptItem r : report.getPayments()) {
            if (r.isVoided()) {
                Decimal pln = Amounts.ZERO;
                date = r.getText();
                money = r.getUnitPrice();
                // pln takes the value of the last item group whose id is 2, or zero when there is
                // none.
                for (FiscalPrinter.Group py : report.getItems()) {
                    if (py.getId() == 2) {
                        pln = py.getValue();
                    }
                }
                if (report.isInvoice()) {
                    sendLines(EscPosCommands.plainText(translate("TFiscalPrinterEscPos.Rozliczenie_gotowki") + r.getText()));
                    sendLines(EscPosCommands.plainText(translate("TFiscalPrinterEscPos.na_zamkniecie_zmiany")));
                    // The expected amount is the unit price plus pln, and the declared amount is
                    // pln. For example, a unit price of 5.00 with pln 100.00 prints 105.00 and
                    // 100.00, followed by the first key with 5.00; a unit price of zero or below
                    // selects the other key and prints its absolute value.
                    sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Winno_byc"), r.getUnitPrice().add2(pln).format("0.00")));
                    sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Zadeklarowano"), pln.format("0.00")));
                    String ue = (r.getUnitPrice().isPositive() ? translate("TFiscalPrinterEscPos.Manko") : translate("TFiscalPrinterEscPos.Superata"));
                    sendLines(EscPosCommands.buildColumns(ue, r.getUnitPrice().abs().format("0.00"), true, true, true));
                    sendLines(EscPosCommands.feedLine());
                }
                break;
            }
        }

        sendLines(EscPosCommands.buildText(translate("TFiscalPrinterEscPos.Stan_srodkow_w_kasie"), false, true, false));

        // The balance row, the non-voided rows and the payment-type block each loop over the same
        // payments list. The balance row uses only the first voided entry, while the payment-type
        // block prints seven rows for every voided entry.
        for (ReceiptInfo.ReceiptItem r : report.getPayments()) {
            if (r.isVoided()) {
                sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Gotowka") + r.getText() + " " + translate("TFiscalPrinterEscPos.saldo") + ":", Integer.toString(r.getCode()), r.getUnitPrice().format("0.00")));
                break;
            }
        }


        for (ReceiptInfo.ReceiptItem r : report.getPayments()) {
            if (!r.isVoided()) {
                sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Gotowka") + r.getText() + ":", Integer.toString(r.getCode()), r.getUnitPrice().format("0.00")));
            }
        }


        for (ReceiptInfo.ReceiptItem r : report.getPayments()) {
            if (r.isVoided()) {
                sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Karty_platnicze"), Integer.toString(r.getItemType()), r.getGrossValue().format("0.00")));
                sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Karty_kredytowe"), Integer.toString(r.getVatRate()), r.getNetValue().format("0.00")));
                sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Bony"), Integer.toString(r.getLength()), r.getAmount().format("0.00")));
                sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Bony_drs_platnosci"), Integer.toString(r.getDiscount()), r.getUnitCount().format("0.00")));
                sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Przelewy"), Integer.toString(r.getFlags()), r.getTaxValue().format("0.00")));
                sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Czeki"), Integer.toString(r.getSurcharge()), r.getQuantity().format("0.00")));
                sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Inne_platnosci"), Integer.toString(r.getPosition()), r.getTotal().format("0.00")));
            }
        }

        sendLines(EscPosCommands.feedLine());
        sendLines(EscPosCommands.buildText(translate("TFiscalPrinterEscPos.Obrot_gotowki") + " " + date, false, true, false));
        // Cash from sales is money minus (tip total minus card total). For example, money 300.00,
        // tips 50.00 and cards 20.00 give 270.00.
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Gotowka_ze_sprzedazy"), money.subtract(report.getTipTotal().subtract(report.getCardTotal())).format("0.00")));
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Wplaty"), report.getTipTotal().format("0.00")));

        // Services and then item groups are listed as " - name" rows under their headings, named
        // through OperationNames by id in the language chosen above.
        for (FiscalPrinter.Group s : report.getServices()) {
            sendLines(EscPosCommands.labelValue(" - " + (pl ? OperationNames.getOperationNamePl(s.getId()) : OperationNames.getOperationName(s.getId())), s.getValue().format("0.00")));
        }

        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Wyplaty"), report.getCardTotal().format("0.00")));

        for (FiscalPrinter.Group p : report.getItems()) {
            sendLines(EscPosCommands.labelValue(" - " + (pl ? OperationNames.getOperationNamePl(p.getId()) : OperationNames.getOperationName(p.getId())), p.getValue().format("0.00")));
        }

        sendLines(EscPosCommands.labelValue(String.format(translate("TFiscalPrinterEscPos.Gotowka_saldo"), date), money.format("0.00")));

        sendLines(EscPosCommands.feedLine());
        sendLines(EscPosCommands.buildText(translate("TFiscalPrinterEscPos.Podsumowanie_sprzedazy"), false, true, false));
        // The receipts row amount is advance total minus net, minus tax, plus paid, plus deposit
        // totals; the item count beside it is tax rate count minus vat rate count minus line total
        // count.
        sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Paragony_i_faktury"), String.valueOf(report.getReceiptNumber()), report.getAdvanceTotal().subtract(report.getNetTotal()).subtract(report.getTaxTotal()).add2(report.getPaidTotal()).add2(report.getDepositTotal()).format("0.00")));
        sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Pozycje_towarowe"), String.valueOf(report.getTaxRateCount() - report.getVatRateCount() - report.getLineTotalCount()), ""));
        sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Anulowane_paragony"), String.valueOf(report.getPaymentCount()), report.getGrossTotal().format("0.00")));
        sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Stornowanye_pozycje"), String.valueOf(report.getPointsCount()), report.getVoidTotal().format("0.00")));
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Rabaty_suma") + report.getBonTotal().formatWithDigits(2) + "%:", report.getRebateTotal().format("0.00")));
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.kwotowe"), report.getCheckTotal().format("0.00")));
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.procentowe"), report.getDiscountTotal().format("0.00")));
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Transakcje_z_rabatem") + report.getCouponTotal().formatWithDigits(2) + "%:", report.getChangeTotal().format("0.00")));
        // Balance rows are differences of the two rows printed under them. With 10 items against 4
        // transactions, and net 30.00 against paid 12.00, the row shows 6 and 18.00.
        sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Opakowania_saldo"), String.valueOf(report.getItemCount() - report.getTransactionNumber()), report.getNetTotal().subtract(report.getPaidTotal()).format("0.00")));
        sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.wydane"), String.valueOf(report.getItemCount()), report.getNetTotal().format("0.00")));
        sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.przyjete"), String.valueOf(report.getTransactionNumber()), report.getPaidTotal().format("0.00")));
        sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Kaucje_drs_saldo"), String.valueOf(report.getCopyCount() - report.getLineCount()), report.getTaxTotal().subtract(report.getDepositTotal()).format("0.00")));
        sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.drs_sprzedane"), String.valueOf(report.getCopyCount()), report.getTaxTotal().format("0.00")));
        sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.drs_zwrocone"), String.valueOf(report.getLineCount()), report.getDepositTotal().format("0.00")));
        sendLines(EscPosCommands.formatRow(translate("TFiscalPrinterEscPos.Bony_drs_wydane"), String.valueOf(report.getPrintMode()), report.getCashTotal().format("0.00")));

        sendLines(EscPosCommands.feedThreeLines());

    }

    /**
     * cashier must be non-null, because getName() is called on it directly for the identifier
     * line.
     */
    private void printOperatorSession(boolean login, FiscalPrinter.Cashier cashier, String mainDevice) throws PrinterException {
        sendLines(EscPosCommands.buildHeader(header));
        sendLines(EscPosCommands.buildText(translate(login ? "TFiscalPrinterEscPos.LOGOWANIE_OPERATORA" : "TFiscalPrinterEscPos.WYLOGOWANIE_OPERATORA"), true, true, true));
        sendLines(EscPosCommands.feedLine());
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Kasa"), mainDevice));
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Kasjer"), getCashierName(cashier)));
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Identyfikator"), cashier.getName()));
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Data_i_czas"), DateUtils.now().format2("yyyy-MM-dd HH:mm:ss")));


        sendLines(EscPosCommands.feedThreeLines());
    }

    /**
     * Prints the packaging totals of the current receipt.
     */
    private void printSaleTotals() throws PrinterException {
        // Without receipt state this returns quietly, and it also prints nothing when both
        // packaging registers are empty; in that case not even the total line appears.
        FiscalPrinter.Receipt receipt = currentTransaction;
        if (receipt == null) {
            return;
        }
        ReceiptState st = (ReceiptState) receipt;
        if (st.packagingReturned.isEmpty() && st.packagingSold.isEmpty()) {
            return;
        }
        // The total shown is st.total, the sum of the item lines, without any packaging added.
        sendLines(EscPosCommands.buildColumns(translate("TFiscalPrinterEscPos.RAZEM"), st.total.format("0.00"), true, true, true));
        if (!st.packagingSold.isEmpty()) {
            for (int i = 0; i < st.packagingSold.size(); i++) {
                ItemRegister.RegisterItem entry = st.packagingSold.get(i);
                // Sold entries print as count times price equals total; returned entries use
                // format patterns with a leading "-" for the count and the total.
                sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Opak_sprz"),
                        entry.getAmount().formatWithDigits(0) + " x " + entry.getPrice().format("0.00") + " = " + entry.getTotal().format("0.00")));
            }
        }
        if (!st.packagingReturned.isEmpty()) {
            for (int i = 0; i < st.packagingReturned.size(); i++) {
                ItemRegister.RegisterItem entry = st.packagingReturned.get(i);
                sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Opak_zwr"),
                        entry.getAmount().format("-0") + " x " + entry.getPrice().format("0.00") + " = " + entry.getTotal().format("-0.00")));
            }
        }
    }

    private void printPayments(FiscalPrinter.SaleItem[] payments) throws PrinterException {
        // The first pass covers default-currency payments only and prints each non-zero tender
        // type in a fixed order: cash, card, credit card, check, transfer, coupon, other.
        for (FiscalPrinter.SaleItem payment : payments) {
            if (payment.isDefaultCurrency()) {
                if (!payment.getCash().isZero()) {
                    sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Gotowka"), payment.getCash().format("0.00")));
                }
                if (!payment.getCard().isZero()) {
                    sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Karta_platnicza"), payment.getCard().format("0.00")));
                }
                if (!payment.getCredit().isZero()) {
                    sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Karta_kredytowa"), payment.getCredit().format("0.00")));
                }
                if (!payment.getCheck().isZero()) {
                    sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Czeki"), payment.getCheck().format("0.00")));
                }
                if (!payment.getMoneyTransfer().isZero()) {
                    sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Przelew"), payment.getMoneyTransfer().format("0.00")));
                }
                if (!payment.getCoupon().isZero()) {
                    sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Bony"), payment.getCoupon().format("0.00")));
                }
                if (!payment.getResidual().isZero()) {
                    sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Inna"), payment.getResidual().format("0.00")));
                }
            }
        }
        // payments in other currencies
        for (FiscalPrinter.SaleItem payment : payments) {
            // Foreign payments with a non-zero total print the amount in that currency, the code
            // and a four-decimal rate, with the default-currency total as the value.
            if (!payment.isDefaultCurrency() && !payment.getTotal().isZero()) {
                sendLines(EscPosCommands.labelValue(payment.getTotalInCurrency().format("0.00") + " " + payment.getCurrencyCode() + " x " + payment.getCurrencyRate().format("0.0000"), payment.getTotal().format("0.00")));
            }
        }
        // Change is printed last, once for each default-currency payment with non-zero change.
        for (FiscalPrinter.SaleItem payment : payments) {
            if (payment.isDefaultCurrency() && !payment.getChange().isZero()) {
                sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Reszta"), payment.getChange().format("0.00")));
            }
        }
        sendLines(EscPosCommands.feedLine());
    }

    private void printTransactionFields(FiscalPrinter.AdditionalInfo[] fields) throws PrinterException {
        for (FiscalPrinter.AdditionalInfo field : fields) {
            List<EscPosCommands.PrintCommand> lines;
            // Each known field type maps to one translated label; an unknown type reaches the
            // default branch and is skipped with continue, so no empty line is sent for it.
            switch (field.getType()) {
                case CUSTOMER_CARD:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Nr_karty"), field.getValue());
                    break;
                case LS_POINTS:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Punkty"), field.getValue());
                    break;
                case LS_POINTS_TOTAL:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Suma_punktow"), field.getValue());
                    break;
                case NIP_NUMBER:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.NIP"), field.getValue());
                    break;
                case TRANSACTION_NUMBER:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Nr_tran"), field.getValue());
                    break;
                case CAR_LICENSE_PLATE:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Nr_rej"), field.getValue());
                    break;
                case CAR_DRIVER_NAME:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Nazwisko"), field.getValue());
                    break;
                case CAR_MILEAGE:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Stan_liczn"), field.getValue());
                    break;
                case BDO_NUMBER:
                    // BDO numbers are printed only when printBdo is set; otherwise the field is
                    // skipped.
                    if (!printBdo) {
                        continue;
                    }
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.BDO"), field.getValue());
                    break;
                case ADDITIONAL_TEXT:
                case MARKETING_TEXT:
                    // Additional and marketing text keep their own bold and centering settings and
                    // are never printed double width.
                    lines = EscPosCommands.buildText(field.getValue(), field.isBold(), field.isCentered(), false);
                    break;
                case LS_POINTS_INCOME:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Ilosc_naliczonych_punktow"), field.getValue());
                    break;
                case LS_POINTS_OUTCOME:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Ilosc_zuzytych_punktow"), field.getValue());
                    break;
                case GTU_GROUPS:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Grupy_GTU"), field.getValue());
                    break;
                case ORDER_FROM_CUSTOMER_NUMBER:
                case ORDER_KITCHEN_NUMBER:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Numer_zamowienia"), field.getValue());
                    break;
                case CUSTOMER_PESEL:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.PESEL_klienta"), field.getValue());
                    break;
                case CUSTOMER_REGON:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.REGON_klienta"), field.getValue());
                    break;
                case CUSTOMER_OTHERID:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.ID_klienta"), field.getValue());
                    break;
                case INVOICE_COMMENT:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Komentarz"), field.getValue());
                    break;
                case PHRASE_TRAIN:
                    lines = EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Pociag"), field.getValue());
                    break;
                default:
                    continue;
            }
            sendLines(lines);
        }
    }

    private void printAdditionalLines() throws PrinterException {
        // A blank line is fed only when the first address line is non-empty, even if later lines
        // have text. The loop reads exactly six entries, so addressLines must have at least six
        // elements.
        if (addressLines[0] != null && addressLines[0].length() > 0) {
            sendLines(EscPosCommands.feedLine());
        }
        for (int i = 0; i < 6; i++) {
            if (addressLines[i] != null && addressLines[i].length() > 0) {
                sendLines(EscPosCommands.buildText(addressLines[i], false, true, false));
            }
        }
    }

    /**
     * Unlike printSaleTotals, this always prints the leading feed and the total line once state
     * exists, even when no item has been recorded.
     */
    private void printTaxSummary() throws PrinterException {
        FiscalPrinter.Receipt receipt = currentTransaction;
        if (receipt == null) {
            return;
        }
        ReceiptState st = (ReceiptState) receipt;
        sendLines(EscPosCommands.feedLine());
        // Entries come out sorted by rate from highest to lowest with the exempt entry last; the
        // sort is applied to the stored list itself.
        for (TaxSummary.TaxRateEntry entry : st.taxSummary.sortedEntries()) {
            String key = translate("TFiscalPrinterEscPos.SP_OP");
            if (entry.getTaxRate().isExempt())
                key += translate("TFiscalPrinterEscPos.ZW");
            else
                key += entry.getTaxRate().getValue().formatWithDigits(2) + "%";

            // The two columns are the accumulated gross sum and the entry's netAmount field, which
            // TaxRateEntry computes as gross minus the value returned by netFromGross.
            sendLines(EscPosCommands.labelValue(key, String.format("%8s %8s", entry.getSum().format("0.00"), entry.getNetAmount().format("0.00"))));
        }
        // The total line sums netAmount over all entries in their current order.
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Suma_PTU"), st.taxSummary.totalAmount().format("0.00")));
    }

    /**
     * Every write first calls openPort, so the first command of the session opens and initializes
     * the port.
     */
    private void sendLines(List<EscPosCommands.PrintCommand> lines) throws PrinterException {
        try {
            openPort();
            for (EscPosCommands.PrintCommand command : lines) {
                context.write(command.getBytes(), true);
            }
        } catch (Exception e) {
            // Any exception, including a PrinterException from openPort, is replaced by a new
            // PrinterException that carries only the localized message, so the original cause is
            // not attached.
            throw new PrinterException(e.getLocalizedMessage());
        }
    }

    /**
     * deposit picks the title and the per-payment label; the caller's description argument is
     * printed as the comment line, while operatorVisibleErrorMessage is not used.
     */
    private void printCashMovement(boolean deposit, FiscalPrinter.Cashier currentCashier, String mainDevice, String operatorVisibleErrorMessage, String description, FiscalPrinter.Payment[] transactionPayments) throws PrinterException {
        sendLines(EscPosCommands.buildHeader(header));
        sendLines(EscPosCommands.buildText(translate(deposit ? "TFiscalPrinterEscPos.POKWITOWANIE_WPLATY" : "TFiscalPrinterEscPos.POKWITOWANIE_WYPLATY"), true, true, true));
        sendLines(EscPosCommands.feedLine());
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Kasa"), mainDevice));
        sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Kasjer"), getCashierName(currentCashier)));

        // One line per payment shows its value with two decimals followed by its code; an empty
        // array prints no amount lines.
        for (FiscalPrinter.Payment transactionPayment : transactionPayments) {
            sendLines(EscPosCommands.labelValue(translate(deposit ? "TFiscalPrinterEscPos.Wplata" : "TFiscalPrinterEscPos.Wyplata"), transactionPayment.getValue().format("0.00") + " " + transactionPayment.getCode()));
        }

        if (description != null && description.length() > 0) {
            sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Komentarz"), description));
        }

        sendLines(EscPosCommands.feedThreeLines());
    }

    @Override
    public void initialize() throws PrinterException {
        // initialize goes through sendLines, which re-enters openPort; by then the context is
        // active, so the re-entry returns at the first check and does not recurse.
        sendLines(EscPosCommands.initPrinter());
    }

    /**
     * Ensures the communication port is open before sending commands.
     *
     * @throws PrinterException if opening the port fails
     */
    protected void openPort() throws PrinterException {
        // An already active context skips everything below, including the receipt check and
        // initialization.
        if (context.isActive()) {
            return;
        }

        try {
            // A port string that contains a colon is handed to openByConfig as a full
            // configuration string; any other string is treated as a serial port name.
            if (this.port.contains(":")) {
                context.openByConfig(this.port);
            } else {
                // Serial ports are opened at 9600 baud with 8 data bits, 1 stop bit and even
                // parity, with no way to override these here.
                CommPort.BaudRate baudRate = CommPort.BaudRate.BR__9600;
                CommPort.DataBits dataBits = CommPort.DataBits.DATABITS_8;
                CommPort.StopBits stopBits = CommPort.StopBits.STOPBITS_1;
                CommPort.Parity parity = CommPort.Parity.PARITY_EVEN;

                context.open2(this.port, baudRate, dataBits, stopBits, parity);
            }

            // The timeout is applied only after a successful open; a CommException from either
            // branch becomes a PrinterException with a translated prefix.
            context.setTimeout(timeout);
        } catch (CommException ex) {
            throw new PrinterException(translate("TFiscalPrinterEscPos.Blad_otwarcia_portu_komunikacyjnego") + ex.getLocalizedMessage());
        }

        if (currentTransaction == null && isReceiptOpen()) {
            cancelReceipt();
        }

        // Initialization runs after the port is open, because initialize writes through the same
        // context.
        if (!this.initialized) {
            initialize();
        }
    }

    /**
     * Translates a key from the message bundle.
     *
     * @param key message key
     * @return translated text
     */
    private String translate(String key) {
        // Every printed label goes through the shared MessageBundle instance, so the receipt
        // language follows that bundle.
        return MessageBundle.getInstance().getText(key);
    }

    @Override
    public void openDrawer() {
        // noop
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public boolean isReceiptOpen() {
        // An open receipt here means only that receipt state exists; the printer itself is never
        // asked.
        return currentTransaction != null;
    }

    @Override
    public boolean isDepositReturnedInFirstLineAllowed() {
        return true;
    }

    /** The write-only printer shows no sub-total. */
    @Override
    public void printSubTotal() {
    }

    @Override
    public void printTotalCash() {
        // noop
    }

    @Override
    public void startFiscalThread() {
        // noop
    }

    @Override
    public void closeConnection() {
        // Closing is skipped when no context exists; after closing, openPort will open the port
        // again on the next write.
        if (context != null) {
            context.close();
        }
    }

    @Override
    public int getDefaultWidth() {
        // Row widths for kitchen orders come from EscPosCommands, while the table header strings
        // are fixed at 32 characters.
        return EscPosCommands.getLineWidth();
    }

    public int getHalfWidth() {
        // Integer division rounds down, so a width of 33 gives 16.
        return getDefaultWidth() / 2;
    }

    @Override
    protected char getVatLetter(FiscalPrinter.VatRate vat) {
        // Every rate maps to the same zero character, so receipts carry no VAT letters.
        return '\0';
    }

    @Override
    public CalendarDate getClock() {
        // Returns the host's current time; setClock does nothing, so this value cannot be changed
        // through this class.
        return DateUtils.now();
    }

    @Override
    public FiscalPrinter.PrintResult queryStatus(final PrinterModel action, final FiscalPrinter.SaleItem[] items, final boolean validate) {
        // Returns a fresh result without checking the action, items or validate flag.
        return PrinterFactory.createReport();
    }

    /**
     * Values are matched by name against printLineDescription converted to upper case. DESC1 to
     * DESC5 choose the sub-description at index 0 to 4, TEXT prints the code label with the
     * barcode, and NONE and CODE print no extra line.
     */
    public enum LineKind {
        NONE,
        DESC1,
        DESC2,
        DESC3,
        DESC4,
        DESC5,
        TEXT,
        CODE;
    }

    /**
     * Prints one item line, or a voided one, and updates the receipt totals. userId is the
     * discount-mode text from printItem and is printed between the quantity and the price.
     */
    protected void printDiscountLine(FiscalPrinter.Receipt transaction, String description, String userId, FiscalPrinter.VatRate vat, Decimal quantity, Decimal unitPriceBeforeDiscount, FiscalPrinter.Discount unitDiscount, String[] subDescriptions, String barcode, boolean storno, boolean discount) throws PrinterException {
        Decimal priceNet = unitPriceBeforeDiscount;
        String line1Text = new String();

        // An unknown mode name makes valueOf throw, and a short subDescriptions array throws on
        // indexing; both are swallowed, leaving line1Text empty so that no description line is
        // printed.
        try {
            LineKind lk = LineKind.valueOf(printLineDescription.toUpperCase());
            switch (lk) {
                case DESC1:
                    line1Text = subDescriptions[0];
                    break;
                case DESC2:
                    line1Text = subDescriptions[1];
                    break;
                case DESC3:
                    line1Text = subDescriptions[2];
                    break;
                case DESC4:
                    line1Text = subDescriptions[3];
                    break;
                case DESC5:
                    line1Text = subDescriptions[4];
                    break;
                case TEXT:
                    line1Text = translate("TFiscalPrinterEscPos.KOD") + barcode;
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            // noop
        }

        // Total sprzedaży bez rabatu
        Decimal source = applyDiscount(quantity, unitPriceBeforeDiscount, new FiscalPrinter.Discount() {
            @Override
            public FiscalPrinter.DiscountType getType() {
                return FiscalPrinter.DiscountType.NONE;
            }

            @Override
            public String getName() {
                return "";
            }

            @Override
            public Decimal getValue() {
                return Amounts.ZERO;
            }
        }, getDiscountMode());

        // Kwota z rabatem
        Decimal target = applyDiscount(quantity, unitPriceBeforeDiscount, unitDiscount, getDiscountMode());
        // source is the line total with an empty discount and target is the total with the real
        // one, both computed by applyDiscount in the current mode; delta is their difference
        // rounded to two places. For example, if 2 × 10.00 gives 20.00 and 18.00, delta is 2.00
        // and the unit price shown is 18.00 / 2 = 9.00.
        Decimal delta = source.subtract(target).roundHalfUp(2);

        // Cena jednostkowa po rabacie
        Decimal pp = (unitDiscount.getType() == FiscalPrinter.DiscountType.NONE || unitDiscount.getValue().isZero()) ? priceNet : target.divideHalfUp(quantity, 2);

        // The storno banner is printed before the description, so a voided line reads banner, name
        // with VAT rate, then the amount.
        if (storno) {
            sendLines(EscPosCommands.buildText(translate("TFiscalPrinterEscPos.STORNO"), false, true, false));
        }

        // The VAT rate is appended with two decimals, so 23 prints as 23.00%.
        sendLines(EscPosCommands.plainText(description + " " + vat.getValue().format("0.00") + "%"));

        // Wyświetlanie kolumny drugiej, jeśli potrzeba
        if (line1Text != null && line1Text.length() > 0) {
            sendLines(EscPosCommands.labelValue(translate("TFiscalPrinterEscPos.Opis"), line1Text));
        }

        List<EscPosCommands.PrintCommand> lines;
        // With line discounts on, a non-voided discounted item prints two lines: the original
        // quantity, price and total, then a labelled discount amount. Otherwise one line shows the
        // discounted unit price and target.
        if (printLineDiscount && !storno && !delta.isZero()) {
            String text = (unitDiscount.getValue().signum() > 0) ? translate("TFiscalPrinterEscPos.Rabat") : translate("TFiscalPrinterEscPos.Narzut") + unitDiscount.getValue().format("0.00") + "%:";
            String value;
            // A RATE discount shows the computed delta; any other type shows the discount value
            // itself, positive values with the "-0.00" pattern and negative ones negated with
            // "0.00".
            if (unitDiscount.getType() == FiscalPrinter.DiscountType.RATE) {
                value = delta.format("-0.00");
            } else {
                value = unitDiscount.getValue().isPositive() ? unitDiscount.getValue().format("-0.00") : unitDiscount.getValue().negate().format("0.00");
            }

            sendLines(EscPosCommands.labelValue("", quantity.format("0.00") + " " + userId + " x " + unitPriceBeforeDiscount.format("0.00") + " = " + source.format("0.00")));
            lines = EscPosCommands.labelValue(text, value);
        } else {
            lines = EscPosCommands.labelValue("", quantity.format("0.00") + " " + userId + " x " + pp.format("0.00") + " = " + target.format("0.00"));
        }
        sendLines(lines);

        // Requires open receipt state; a missing state fails here, after the lines have already
        // been printed.
        ReceiptState st = (ReceiptState) currentTransaction;
        // A void reverses a sale: target is removed from the total and from its tax rate, and
        // delta from the discount sum. The same amounts are therefore needed to cancel an earlier
        // line exactly.
        if (storno) {
            st.total = st.total.subtract(target);
            st.taxSummary.addNegative(vat, target);
            st.discounts = st.discounts.subtract(delta);
        } else {
            st.total = st.total.add2(target);
            st.taxSummary.addPositive(vat, target);
            st.discounts = st.discounts.add2(delta);
        }
    }

    /**
     * Mutable state captured between printing lines of the receipt.
     */
    protected class ReceiptState implements FiscalPrinter.Receipt {

        /**
         * Cashier and the two numbers are fixed at creation; finishReceipt uses the receipt and
         * register numbers for the barcode or the number line.
         */
        final protected FiscalPrinter.Cashier operator;
        final protected String registerNumber;
        final protected String receiptNumber;
        /**
         * The packaging registers are filled only by recordDiscount, and taxSummary, discounts and
         * total only by printDiscountLine; everything starts at zero or empty for each receipt.
         */
        protected ItemRegister packagingSold;
        protected ItemRegister packagingReturned;
        protected TaxSummary taxSummary;
        protected Decimal discounts;
        protected Decimal total;

        protected ReceiptState(FiscalPrinter.Cashier operator, String registerNumber, String receiptNumber) {
            this.total = Amounts.ZERO;
            this.discounts = Amounts.ZERO;
            this.packagingSold = new ItemRegister();
            this.packagingReturned = new ItemRegister();
            this.taxSummary = new TaxSummary();
            this.operator = operator;
            this.registerNumber = registerNumber;
            this.receiptNumber = receiptNumber;

            // Both registers get the same merge setting, so sold and returned entries follow the
            // same storage rules and printSaleTotals lists whatever entries they hold.
            packagingSold.setMergeSame(false);
            packagingReturned.setMergeSame(false);
        }
    }

    /**
     * Groups line amounts by VAT rate: all exempt amounts share one entry, and non-exempt amounts
     * share an entry when their rate values compare equal.
     */
    private class TaxSummary {
        private List<TaxRateEntry> entries;

        private TaxSummary() {
            this.entries = new ArrayList<TaxRateEntry>();
        }

        /**
         * The scan keeps the last matching entry; because new entries are added only when nothing
         * matches, at most one entry exists per rate.
         */
        private void addAmount(FiscalPrinter.VatRate rate, Decimal amount, boolean add) {

            TaxRateEntry pe = null;
            for (TaxRateEntry e : entries) {

                if (rate.isExempt() && e.taxRate.isExempt())
                    pe = e;
                if (!rate.isExempt() && !e.taxRate.isExempt() && rate.getValue().compareTo2(e.taxRate.getValue()) == 0)
                    pe = e;
            }

            // An entry is created on the first amount for a rate, even when that amount is a
            // subtraction, so a void recorded first leaves a negative gross.
            if (pe == null) {
                pe = new TaxRateEntry(rate);
                entries.add(pe);
            }

            if (add)
                pe.addAmount(amount);
            else
                pe.subtractAmount(amount);
        }

        /**
         * Sorting rebuilds the same list object, so callers that hold the list returned by
         * sortedEntries see the new order.
         */
        private void sortEntries() {
            TaxRateEntry[] list = entries.toArray(new TaxRateEntry[entries.size()]);
            Arrays.sort(list);

            entries.clear();
            for (TaxRateEntry e : list)
                entries.add(e);
        }

        public void addPositive(FiscalPrinter.VatRate rate, Decimal amount) {
            addAmount(rate, amount, true);
        }

        public List<TaxRateEntry> sortedEntries() {
            sortEntries();
            return entries;
        }

        /**
         * Sums the stored netAmount values and skips zero checks, so entries cancelled back to
         * zero add nothing.
         */
        public Decimal totalAmount() {
            Decimal total = Amounts.ZERO;
            for (TaxRateEntry e : entries)
                total = total.add2(e.getNetAmount());

            return total;
        }

        public void addNegative(FiscalPrinter.VatRate rate, Decimal amount) {
            addAmount(rate, amount, false);
        }

        /**
         * One entry per rate. sumSold is the gross total, sumAfter is the rounded result of
         * netFromGross, and netAmount is gross minus sumAfter. If netFromGross returned 100.00 for
         * 123.00, netAmount would be 23.00.
         */
        private class TaxRateEntry implements Comparable<TaxRateEntry> {
            private Decimal sumSold;
            private Decimal sumAfter;
            private Decimal netAmount;
            private app.catalog.VatRate calculator;
            private FiscalPrinter.VatRate taxRate;

            public TaxRateEntry(FiscalPrinter.VatRate rate) {
                sumSold = Amounts.ZERO;
                sumAfter = Amounts.ZERO;
                netAmount = Amounts.ZERO;
                // The calculator takes the rate value and the exempt flag from the rate given
                // here; both are fixed for the life of the entry.
                calculator = new app.catalog.VatRate(Amounts.ZERO);

                taxRate = rate;
                calculator.setValue(rate.getValue());
                calculator.setZeroRate(taxRate.isExempt());
            }

            /**
             * Both derived values are recomputed from the full gross after each add or subtract,
             * so rounding is applied once to the total and rounding differences from individual
             * lines do not accumulate.
             */
            private void recalculate() {
                sumAfter = calculator.netFromGross(sumSold).roundHalfUp(2);
                netAmount = sumSold.subtract(sumAfter);
            }

            public FiscalPrinter.VatRate getTaxRate() {
                return taxRate;
            }

            public Decimal getNetAmount() {
                return netAmount;
            }

            public void subtractAmount(Decimal amount) {
                this.sumSold = this.sumSold.subtract(amount);
                recalculate();
            }

            public void addAmount(Decimal amount) {
                this.sumSold = this.sumSold.add2(amount);
                recalculate();
            }

            @Override
            public int compareTo(TaxRateEntry o) {
                // Exempt entries sort after all others and compare equal to each other; non-exempt
                // entries compare by rate with the operands reversed, giving descending order, so
                // 23 comes before 8.
                if (taxRate.isExempt() && o.taxRate.isExempt())
                    return 0;
                if (taxRate.isExempt() && !o.taxRate.isExempt())
                    return 1;
                if (!taxRate.isExempt() && o.taxRate.isExempt())
                    return -1;
                return o.taxRate.getValue().compareTo2(taxRate.getValue());
            }

            public Decimal getSum() {
                return sumSold;
            }
        }
    }

}
