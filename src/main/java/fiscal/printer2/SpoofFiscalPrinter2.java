/*
 * Turns fiscal printer commands into text on standard output through printLine: most commands
 * write one line that starts with a bracketed tag, and the report methods write several lines.
 * Receipts carry state. beginTransaction or beginReceipt stores a fresh Receipt handle in
 * currentTransaction; item, storno, package and finishReceipt calls must pass that same object;
 * finishReceipt or a successful cancelReceipt clears it. receiptItemCount counts printItem calls
 * on the open receipt, and statusCounter numbers the status snapshots that getFiscalReport
 * returns. Output failures are rethrown as PrinterException, PaymentProcessException or
 * CouponException, depending on which interface group the method belongs to.
 */
package fiscal.printer2;

import static decimal.Amounts.ONE;
import static decimal.Amounts.ZERO;
import static fiscal.printer2.FiscalPrinter.DiscountMode.DISCOUNT_IN_VALUE_1;
import static fiscal.printer2.FiscalPrinter.DocumentMode.TRAINING;
import static fiscal.printer2.PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE;

import app.report.PrefStore;
import comm.CommPort;
import coupon.Coupon;
import coupon.CouponException;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import io.printer.connection.AppLogger;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;

/**
 * Package-private, so only code in fiscal.printer2 can construct it; the device-facing parts of
 * the contract are answered with fixed values or log lines.
 */
class SpoofFiscalPrinter2 extends AbstractFiscalPrinter {

    /**
     * Counts getFiscalReport calls since construction and is never reset afterwards. Being an int,
     * it wraps to a negative value after Integer.MAX_VALUE calls.
     */
    private int statusCounter;

    /**
     * All four collaborators go straight to the superclass; this class reads none of them itself,
     * and only the inherited listener is used later.
     */
    SpoofFiscalPrinter2(final PrefStore prefStore, final PrefStore otherStore, final AppLogger appLogger, final CommPort commPort) {
        super(prefStore, otherStore, appLogger, commPort);
        statusCounter = 0;
    }

    /**
     * The counter is bumped before the flags are tested, so a call with bit 0 clear still uses up
     * a number. Example: calls with flags 1, 0 and 3 return a status numbered 1, an unnumbered
     * status, and a status numbered 3.
     */
    @Override
    public DeviceStatus getFiscalReport(final int flags) {
        int number = ++statusCounter;
        // najmłodszy bit flag: status z numerem
        if ((flags & 1) == 1)
            return new SpoofStatus(number, 0);
        else
            return new SpoofStatus();
    }

    /**
     * Handle of the open receipt or invoice, or null when none is open. Each handle is a new empty
     * anonymous object, so only identity distinguishes one from another, and the guards compare
     * with != rather than equals.
     */
    private Receipt currentTransaction = null;

    /**
     * No background work is started; the call returns at once.
     */
    @Override
    public void startFiscalThread() {
    }

    /**
     * An output failure here is swallowed, so closing does not propagate an IOException.
     */
    @Override
    public void closeConnection() {
        try {
            printLine("[CLOSE CONNECTION]");
        } catch (final IOException e) {
        }
    }

    /**
     * Fixed device snapshot: never pending, always in work mode, reporting TRAINING, zero cash and
     * one totalizer. The value -1 in number or sequence means absent, and the matching is...Count
     * flags turn false for it, which tells a reader not to trust the paired getter.
     */
    private class SpoofStatus implements DeviceStatus {
        /**
         * Backs both the receipt count and the invoice count, so the two always report the same
         * value and the same presence flag.
         */
        private int number;
        /**
         * Backs the finished-receipt count only.
         */
        private int sequence;

        /**
         * Unnumbered snapshot: all three count flags report false.
         */
        SpoofStatus() {
            this.number = -1;
            this.sequence = -1;
        }

        /**
         * getFiscalReport passes sequence 0, so a numbered snapshot reports a finished-receipt
         * count that is present and equal to 0.
         */
        SpoofStatus(final int number, final int sequence) {
            this.number = number;
            this.sequence = sequence;
        }

        @Override
        public boolean isPending() {
            return false;
        }

        @Override
        public boolean isWorkMode() {
            return true;
        }

        @Override
        public boolean isVersionInfo() {
            return false;
        }

        @Override
        public boolean isCash() {
            return false;
        }

        /**
         * Example: a snapshot built as (5, 0) answers true here with count 0, while the
         * no-argument snapshot answers false.
         */
        @Override
        public boolean isReceiptFinishedCount() {
            return sequence != -1;
        }

        @Override
        public boolean isReceiptCount() {
            return number != -1;
        }

        @Override
        public boolean isUniqueNumber() {
            return false;
        }

        @Override
        public boolean isTotalizers() {
            return true;
        }

        /**
         * Reads the same field as isReceiptCount, so invoice and receipt presence always agree.
         */
        @Override
        public boolean isInvoiceCount() {
            return number != -1;
        }

        @Override
        public int getExtraCount() {
            return 0;
        }

        /**
         * Returns the same value as getReceiptCount, and -1 for an unnumbered snapshot.
         */
        @Override
        public int getInvoiceCount() {
            return number;
        }

        @Override
        public int getReceiptFinishedCount() {
            return sequence;
        }

        @Override
        public int getReceiptCount() {
            return number;
        }

        /**
         * TRAINING is returned whatever the counter or the receipt state is.
         */
        @Override
        public FiscalPrinter.DocumentMode getWorkMode() {
            return TRAINING;
        }

        /**
         * Zero, in line with isCash answering false.
         */
        @Override
        public Decimal getCash() {
            return ZERO;
        }

        @Override
        public int getRamClearCount() {
            return 0;
        }

        @Override
        public int getReportCount() {
            return 0;
        }

        /**
         * Empty string, in line with isUniqueNumber answering false.
         */
        @Override
        public String getUniqueNumber() {
            return "";
        }

        @Override
        public String getDeviceType() {
            return "";
        }

        @Override
        public String getFirmwareVersion() {
            return "";
        }

        @Override
        public boolean isReportCount() {
            return false;
        }

        @Override
        public boolean isRamClearCount() {
            return false;
        }

        @Override
        public boolean isTotalizersFV() {
            return false;
        }

        /**
         * Builds new objects on every call: a single totalizer with rate symbol 'A', rate value
         * zero, not exempt, gross ONE and tax ZERO. The presence flag isTotalizers is true for
         * numbered and unnumbered snapshots alike.
         */
        @Override
        public Payment2[] getTotalizers() {
            return new Payment2[] {
                    new Payment2() {
                        @Override
                        public VatRate getVatRate() {
                            return new VatRate() {
                                @Override
                                public boolean isExempt() {
                                    return false;
                                }
                                @Override
                                public char getSymbol() {
                                    return 'A';
                                }
                                @Override
                                public Decimal getValue() {
                                    return ZERO;
                                }
                            };
                        }
                        @Override
                        public Decimal getGross() {
                            return ONE;
                        }
                        @Override
                        public Decimal getTax() {
                            return ZERO;
                        }
                    }
            };
        }

        /**
         * Two entries in fixed order: index 0 repeats the 'A' row from getTotalizers with gross
         * ONE, and index 1 is an exempt 'D' row whose gross and tax are both zero.
         */
        @Override
        public Payment2[] getTotalizersFV() {
            return new Payment2[] {
                    new Payment2() {
                        @Override
                        public VatRate getVatRate() {
                            return new VatRate() {
                                @Override
                                public boolean isExempt() {
                                    return false;
                                }
                                @Override
                                public char getSymbol() {
                                    return 'A';
                                }
                                @Override
                                public Decimal getValue() {
                                    return ZERO;
                                }
                            };
                        }
                        @Override
                        public Decimal getGross() {
                            return ONE;
                        }
                        @Override
                        public Decimal getTax() {
                            return ZERO;
                        }
                    },

                    new Payment2() {
                        // Exempt rate. Elsewhere in this class an exempt rate is printed as 'zw'
                        // without reading getValue.
                        @Override
                        public VatRate getVatRate() {
                            return new VatRate() {
                                @Override
                                public boolean isExempt() {
                                    return true;
                                }
                                @Override
                                public char getSymbol() {
                                    return 'D';
                                }
                                @Override
                                public Decimal getValue() {
                                    return ZERO;
                                }
                            };
                        }
                        @Override
                        public Decimal getGross() {
                            return ZERO;
                        }
                        @Override
                        public Decimal getTax() {
                            return ZERO;
                        }
                    }
            };
        }
    };

    /**
     * Every log line goes through here. The throws clause lets each caller wrap output failures in
     * its own exception type, although PrintStream.println itself reports errors through
     * checkError rather than by throwing.
     */
    private void printLine(final String text) throws IOException {
        System.out.println(text);
    }

    /**
     * Any failure is printed as a stack trace and swallowed, so the caller gets no error.
     * UnsupportedEncodingException is a subclass of IOException, so its catch must come first here
     * and in every method below that catches both.
     */
    @Override
    public void openDrawer() {
        try {
            printLine("[OPEN DRAWER]");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a receipt. It resets the item count, logs the cashier name, the ECR number, the system
     * number and reference (shown under the ShopNumber label), then stores and returns a new
     * handle. Opening while another receipt is open replaces the stored handle, so item calls that
     * still pass the old handle fail the identity check.
     */
    @Override
    public Receipt beginTransaction(final Cashier cashier, final String ecrNumber,
                                final String systemNumber, final boolean dontPrinte, final Flight flight,
                                final Callback callback, final String reference)
            throws PrinterException {

        // The reset comes before logging, so even a failed begin leaves the counter at 0.
        receiptItemCount = 0;

        try {
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[RECEIPT BEGIN] ");
            text.append("Operator: ").append(cashier.getName());
            text.append(", EcrNumber: ").append(ecrNumber);
            text.append(", SystemNumber: ").append(systemNumber);
            text.append(", ShopNumber: ").append(reference);
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            // The original message is kept but the IOException is not attached as cause; methods
            // that use the two-argument (message, exception) constructor do attach it.
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }

        // The handle is stored only after the log line succeeds, so a failed begin leaves
        // currentTransaction as it was. Assigning and returning in one expression makes the stored
        // handle and the caller's handle the same object.
        return currentTransaction = new Receipt() {};
    }

    /**
     * Items printed on the current receipt. Only printItem increments it; beginTransaction and
     * finishReceipt reset it, and storno or package lines do not change it.
     */
    private int receiptItemCount = 0;

    /**
     * Guards the handle, logs one item line, pauses, then counts the item; once the count passes
     * six, each further item also sends a message to the listener. Example: items 1 to 6 are
     * silent, item 7 brings the count to 7 > 6 and triggers the message, and every later item does
     * the same.
     */
    @Override
    public void printItem(final Receipt transaction, final String productName,
                                 final String unitName, final VatRate vatRate,
                                 final Decimal quantity, final Decimal price,
                                 final Discount discount, final String[] lpAndPlu,
                                 final String barCode, final boolean detailed)
            throws PrinterException {

        // The null check runs before the identity check, so with no receipt open any handle, null
        // included, gets the 'not initialised' message. With a receipt open, a null or foreign
        // handle gets the mismatch message.
        if (currentTransaction == null)
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        if (currentTransaction != transaction)
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));

        try{
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[RECEIPT ITEM] ");
            text.append("ProductName: ").append(productName);
            text.append(", UnitName: ").append(unitName);
            // For an exempt rate the line shows 'zw' and getValue is never called.
            text.append(", VatRate: ").append(vatRate.isExempt() ? "zw" : vatRate.getValue().formatWithDigits(2));
            // Quantity and price both use 4 digits here; the storno and package lines use 3 and 2.
            text.append(", Quantity: ").append(quantity.formatWithDigits(4));
            text.append(", Price: ").append(price.formatWithDigits(4));
            text.append(", Discount {type: ");
            // A discount type not listed here appends nothing, which leaves the type field empty
            // before ', value'.
            switch(discount.getType()){
                case NONE:
                    text.append("none");
                    break;
                case RATE:
                    text.append( " rate");
                    break;
                case VALUE:
                    text.append("value");
                    break;
            }
            // discount and its value are dereferenced for every type, NONE included, so neither
            // may be null.
            text.append(", value: ").append(discount.getValue().formatWithDigits(3)).append("}");
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }

        // Each item takes at least 300 ms. An interrupt ends the pause early, and because the
        // exception is caught, the thread's interrupt status stays cleared.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }

        // The count rises only after the line is logged; an item whose logging throws is not
        // counted.
        ++receiptItemCount;

        if(receiptItemCount > 6) {
            listener.showMessage(MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter.Spoof_Odblokuj_drukarke"));
        }
    }

    /**
     * Same guards and line layout as printItem, under the STORNO ITEM tag, with no pause and no
     * change to receiptItemCount, so voiding an item does not lower the count.
     */
    @Override
    public void stornoRecItem(final Receipt transaction, final String productName,
                                final String unitName, final VatRate vatRate,
                                final Decimal quantity, final Decimal price,
                                final Discount discount)
            throws PrinterException {

        if (currentTransaction == null)
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        if (currentTransaction != transaction)
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));

        try {
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[STORNO ITEM] ");
            text.append("ProductName: ").append(productName);
            text.append(", UnitName: ").append(unitName);
            text.append(", VatRate: ").append(vatRate.isExempt() ? "zw" : vatRate.getValue().formatWithDigits(2));
            // Quantity uses 3 digits and price 2, unlike printItem's 4 and 4.
            text.append(", Quantity: ").append(quantity.formatWithDigits(3));
            text.append(", Price: ").append(price.formatWithDigits(2));
            text.append(", Discount {type: ");
            switch(discount.getType()){
                case NONE:
                    text.append("none");
                    break;
                case RATE:
                    text.append( " rate");
                    break;
                case VALUE:
                    text.append("value");
                    break;
            }
            text.append(", value: ").append(discount.getValue().formatWithDigits(3)).append("}");
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    /**
     * Logs a package line after the usual handle guards: the product code under the ProductName
     * label, then quantity, price and discount; it has no unit or VAT rate, no pause and no
     * counting.
     */
    @Override
    public void printRecPackage(final Receipt transaction, final String productCode,
                                 final Decimal quantity, final Decimal price,
                                 final Discount discount) throws PrinterException {

        if (currentTransaction == null)
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        if (currentTransaction != transaction)
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));

        try {
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[RECEIPT PACKAGE] ");
            text.append("ProductName: ").append(productCode);
            text.append(", Quantity: ").append(quantity.formatWithDigits(3));
            text.append(", Price: ").append(price.formatWithDigits(2));
            text.append(", Discount {type: ");
            switch(discount.getType()){
                case NONE:
                    text.append("none");
                    break;
                case RATE:
                    text.append( " rate");
                    break;
                case VALUE:
                    text.append("value");
                    break;
            }
            text.append(", value: ").append(discount.getValue().formatWithDigits(3)).append("}");
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    /**
     * There is no discount argument, so the line ends after the price.
     */
    @Override
    public void stornoRecPackage(final Receipt transaction, final String productCode,
                                   final Decimal quantity, final Decimal price)
            throws PrinterException {

        if (currentTransaction == null)
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        if (currentTransaction != transaction)
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));

        try {
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[STORNO PACKAGE] ");
            text.append("ProductName: ").append(productCode);
            text.append(", Quantity: ").append(quantity.formatWithDigits(3));
            text.append(", Price: ").append(price.formatWithDigits(2));
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    /**
     * Cash-in entry: it needs no open receipt and leaves currentTransaction untouched.
     * ecrDescription appears under the Customer name label and posDescription under Comment.
     */
    @Override
    public void printPlnPayment(final Cashier cashier, final String ecrNumber, final Decimal amount,
                            final String ecrDescription, final String posDescription)
            throws PrinterException {

        try {
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[CASH IN] ");
            text.append("Operator : ").append(cashier.getName());
            text.append(", ECR number: ").append(ecrNumber);
            text.append(", Value: ").append(amount.formatWithDigits(2));
            text.append(", Customer name: ").append(ecrDescription);
            text.append(", Comment: ").append(posDescription);
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    /**
     * Cash-out twin of printPlnPayment, with the same labels and no receipt requirement.
     */
    @Override
    public void printPaymentPln(final Cashier cashier, final String ecrNumber, final Decimal amount,
                             final String ecrDescription, final String posDescription)
            throws PrinterException {

        try {
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[CASH OUT] ");
            text.append("Operator : ").append(cashier.getName());
            text.append(", ECR number: ").append(ecrNumber);
            text.append(", Value: ").append(amount.formatWithDigits(2));
            text.append(", Customer name: ").append(ecrDescription);
            text.append(", Comment: ").append(posDescription);
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    /**
     * Terminal-side printout: a fixed marker is logged, and a failure becomes
     * PaymentProcessException carrying the IOException as cause.
     */
    @Override
    public void printReport(final PaymentTerminal.ReportData reportData,
                                             final PaymentTerminal.ReceiptFormat receiptFormat) throws PaymentProcessException {
        try {
            printLine("[printCardPaymentDailyReport() - Card Payment Daily Report]");
        } catch (IOException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    /**
     * Logs three invoice fields, each on its own line: post code, document date as dd.MM.yyyy, and
     * document number. It then returns whatever PrinterFactory.createReport supplies. A failure
     * part way through leaves the earlier lines already printed.
     */
    @Override
    public FiscalPrinter.PrintResult queryStatus(final PrinterModel vatInvoice,
                                                     final FiscalPrinter.SaleItem[] payments, final boolean isCopy) throws PrinterException {

        try {
            printLine("[vatInvoice] " + vatInvoice.getPostCode());
            printLine("[vatInvoice] " + vatInvoice.getDocumentDate().format2("dd.MM.yyyy"));
            printLine("[vatInvoice] " + vatInvoice.getDocumentNumber());
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), e);
        }
        return PrinterFactory.createReport();
    }

    /**
     * Logs a fixed end-of-invoice marker only. currentTransaction is left as it is, so an invoice
     * opened by beginReceipt still shows in isReceiptOpen after this call.
     */
    @Override
    public void endReceipt(final Receipt settings, final Decimal infoItems, final Discount paymentId,
                              final FiscalPrinter.SaleItem[] payment, final FiscalPrinter.AdditionalInfo[] additionalInfo) throws PrinterException {
        try {
            printLine("[VAT INVOICE END]");
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), e);
        }

    }

    /**
     * Closes the receipt in three steps: guards, a RECEIPT END line with the discount and every
     * payment, then a RECEIPT EXT INFO line. Only after both lines succeed are the handle and the
     * item count cleared, so a failure in either leaves the receipt open and the same handle still
     * valid for a retry.
     */
    @Override
    public FiscalPrinter.PrintResult finishReceipt(final Receipt transaction, final Decimal priority, final Discount discount,
                                                final FiscalPrinter.SaleItem[] payment, final FiscalPrinter.AdditionalInfo[] additionalInfo) throws PrinterException {

        if (currentTransaction == null)
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        if (currentTransaction != transaction)
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));

        try{
            StringBuilder text1 = new StringBuilder();
            text1.append("[RECEIPT END] ");
            text1.append("Discount type: ");
            switch(discount.getType()){
                case NONE:
                    text1.append("none");
                    break;
                case RATE:
                    text1.append( " rate");
                    break;
                case VALUE:
                    text1.append("value");
                    break;
            }
            // The discount is dereferenced whatever its type, so a null discount fails here before
            // any payment is read.
            text1.append(", value: ").append(discount.getValue().formatWithDigits(3));

            // From here the line is built with String concatenation: first ' Payment: ', then one
            // segment per sale item.
            String text = text1.toString();
            text += " Payment: ";
            // Each sale item adds its currency code and five amounts: total, change, cash,
            // transfer and check. An empty payment array leaves only ' Payment: ' after the
            // discount.
            for(int i = 0; i < payment.length; ++i) {
                text += " Currency: " + payment[i].getCurrencyCode();
                text += ", Total: " + payment[i].getTotalInCurrency().formatWithDigits(2);
                text += ", Change: " + payment[i].getChangeInCurrency().formatWithDigits(2);
                text += ", Cash: " + payment[i].getCashInCurrency().formatWithDigits(2);
                text += ", MoneyTransfer: " + payment[i].getMoneyTransferInCurrency().formatWithDigits(2);
                text += ", Check: " + payment[i].getCheckInCurrency().formatWithDigits(2);

                // Coupons are joined as 'name - amount, ' and the trailing separator is kept; the
                // localised coupon prefix is added only when at least one coupon exists. Example:
                // two coupons named A and B append the prefix, then 'A - x, B - y, '.
                String temp = "";
                for(int j = 0; j < payment[i].getCoupons().length; ++j) {
                    temp += payment[i].getCoupons()[j].getName();
                    temp += " - ";
                    temp += payment[i].getCoupons()[j].getAmount().formatWithDigits(2);
                    temp += ", ";
                }
                if(temp.length() > 0)
                    text += MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter.,_Bony_") + temp;

                // Cleared again so the card list does not inherit coupon text; cards follow the
                // same join-and-prefix rule as coupons.
                temp = "";
                for(int j = 0; j < payment[i].getCards().length; ++j) {
                    temp += payment[i].getCards()[j].getName();
                    temp += " - ";
                    temp += payment[i].getCards()[j].getAmount().formatWithDigits(2);
                    temp += ", ";
                }
                if(temp.length() > 0)
                    text += MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter.,_Karty_") + temp;
            }

            printLine(text);
        }catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }

        // A separate try, so the payment line is already printed when this line fails.
        try{

            String text = "[RECEIPT EXT INFO] ";
            // Info types not listed in the switch add nothing, and an empty additionalInfo array
            // logs the bare tag.
            for(int i = 0; i < additionalInfo.length; ++i) {
                switch(additionalInfo[i].getType()) {
                    case CUSTOMER_CARD:
                        text += MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter._Karta_") + additionalInfo[i].getValue();
                        break;
                    case LS_POINTS:
                        text += " LS Pts:" + additionalInfo[i].getValue();
                        break;
                    case LS_POINTS_TOTAL:
                        text += " LS Tot Pts: " + additionalInfo[i].getValue();
                        break;
                    case TRANSACTION_NUMBER:
                        text += MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter._Trans_nr_") + additionalInfo[i].getValue();
                        break;

                }
            }

            printLine(text);

        }catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }

        // Reached only when both lines were printed; after this, isReceiptOpen reports false and
        // the next receipt's items count from zero.
        currentTransaction = null;
        receiptItemCount = 0;

        return PrinterFactory.createReport();
    }

    /**
     * Needs no open receipt and no handle. The handle is cleared only after the marker prints, so
     * a failed cancel leaves the receipt open. receiptItemCount is left for the next
     * beginTransaction to reset.
     */
    @Override
    public void cancelReceipt() throws PrinterException {
        try {
            printLine("[CANCEL RECEIPT]");
            currentTransaction = null;
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    /**
     * Fixed marker; nothing from source is logged, and a failure is wrapped with the IOException
     * as cause.
     */
    @Override
    public void printPreliminaryBill(final ReportSource source) throws PrinterException {
        try {
            printLine("[PRELIMINARY BILL]");
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), e);
        }
    }

    /**
     * The line count is logged as given, with no range check, so zero or negative values pass
     * through unchanged.
     */
    @Override
    public void feedPaper(final int lines) throws PrinterException {
        try {
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[PAPER FEED] ");
            text.append("Count: ").append(lines);
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    /**
     * Fixed marker; no open receipt is required.
     */
    @Override
    public void printSubTotal() throws PrinterException {
        try {
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[PRINT SUBTOTAL]");
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    /**
     * Fixed marker; no open receipt is required.
     */
    @Override
    public void printTotalCash() throws PrinterException {
        try {
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[PRINT TOTAL CASH]");
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    @Override
    protected String encodeText(final String text) {
        return null;
    }

    /**
     * Logs both dates in dd.MM.yyyy; the report type does not appear in the line.
     */
    @Override
    public void printPeriodicReport(final CalendarDate dateFrom, final CalendarDate dateTo,
                                    final ReportType display) throws PrinterException {

        try {
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[PRINT PERIODIC REPORT] ");
            text.append("Start date: ").append(dateFrom.format2("dd.MM.yyyy"));
            text.append(", End date: ").append(dateTo.format2("dd.MM.yyyy"));
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    /**
     * Fixed marker; the arguments do not appear in the output.
     */
    @Override
    public void printDailyReport(final Payment2[] payment, final Cashier negation, final String hasDailyBreakdowns)
            throws PrinterException {
        try {
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[PRINT DAILY REPORT]");
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    /**
     * Delegates to the private dump so the public entry point and the report layout stay separate.
     */
    @Override
    public void printCashStatus(final FiscalPrinter.CashStatusReport cashStatusReport) throws PrinterException {
        printCashStatusReport(cashStatusReport);
    }

    /**
     * Dumps one line per ReceiptInfo getter, padded so the values line up; the Polish text in
     * parentheses names the shift-report field each getter supplies. It then writes one line per
     * payment entry, text followed by unit price, and an empty payment list adds no lines.
     */
    @Override
    public void printCashierReport(final ReceiptInfo report) throws PrinterException {
        try {
            printLine("[CASHIER SHIFT REPORT]");
            printLine("getDiscountCount() (numer zmiany)                  " + report.getDiscountCount());
            printLine("getCashierName() (kasjer)                          " + report.getCashierName());
            printLine("isCancelled() (zmiana zamknięta)                   " + report.isCancelled());
            printLine("getSaleDate() (początek zmiany)                    " + report.getSaleDate());
            printLine("getInvoiceDate() (koniec zmiany)                   " + report.getInvoiceDate());
            printLine("getReceiptNumber() (paragony i faktury)            " + report.getReceiptNumber());
            printLine("getPaymentCount() (anulowane paragony)             " + report.getPaymentCount());
            printLine("getTipTotal() (wpłaty)                             " + report.getTipTotal());
            printLine("getCardTotal() (wypłaty)                           " + report.getCardTotal());
            printLine("getRebateTotal() (rabaty suma)                     " + report.getRebateTotal());
            for (ReceiptInfo.ReceiptItem fund : report.getPayments()) {
                printLine("getPayments()[i] (środki w kasie)                  " + fund.getText() + " " + fund.getUnitPrice());
            }
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), e);
        }
    }

    /**
     * Three sections: report identity and counts, cash and bill totals, then one block per payment
     * info entry. The shift begin and end times are printed through an explicit toString call, so
     * both must be non-null.
     */
    private void printCashStatusReport(final FiscalPrinter.CashStatusReport cashStatusReport) throws PrinterException {

        try{
            printLine("[CASH STATUS REPORT]");
            // Informacje ogólne o raporcie
            printLine("getECRNumber()                                     " + cashStatusReport.getECRNumber());
            printLine("getOperator().getName()                            " + cashStatusReport.getOperator().getName());
            printLine("getShiftBeginTime()                                " + cashStatusReport.getShiftBeginTime().toString());
            printLine("getShiftEndTime()                                  " + cashStatusReport.getShiftEndTime().toString());
            printLine("getTotalReceiptCount()                             " + cashStatusReport.getTotalReceiptCount());
            printLine("getTotalCanceledReceiptCount()                     " + cashStatusReport.getTotalCanceledReceiptCount());
            printLine("getTotalStornoCount()                              " + cashStatusReport.getTotalStornoCount());

            printLine("getTotalCash() (stan gotówki w kasie)              " + cashStatusReport.getTotalCash());
            printLine("getTotalChange() (suma wydanych reszt)             " + cashStatusReport.getTotalChange());
            printLine("getTotalCashIn() (wpłaty)                          " + cashStatusReport.getTotalCashIn());
            printLine("getTotalCashOut() (wypłaty)                        " + cashStatusReport.getTotalCashOut());
            printLine("getTotalDeposit() (suma kaucji sprzedanych)        " + cashStatusReport.getTotalDeposit());
            printLine("getTotalDepositReturned() (suma kaucji zwróconych) " + cashStatusReport.getTotalDepositReturned());
            printLine("getTotalIncome() (łączny przychód gotówki)         " + cashStatusReport.getTotalIncome());
            printLine("getTotalOutcome() (łączny rozchód gotówki)         " + cashStatusReport.getTotalOutcome());

            printLine("getTotalCashInForBill() (gotówka za rachunki)      " + cashStatusReport.getTotalCashInForBill());
            printLine("getTotalPrepaid() (sprzedaż prepaidów)             " + cashStatusReport.getTotalPrepaid());
            printLine("getTotalBill() (przychód całkowity za rachunki)    " + cashStatusReport.getTotalBill());

            printLine("               (przychód za rachunki zwykłe)       " + cashStatusReport.getTotalBillsRegular());
            printLine("               (przychód za doładowania energ)     " + cashStatusReport.getTotalBillsEnergy());
            printLine("               (przychód za rachunki NRB)          " + cashStatusReport.getTotalBillsNrb());

            printLine("               (przychód za rachunki PaySafeCard)  " + cashStatusReport.getTotalBillsPaySafeCard());

            printLine("getTotalCashSale() (przychód gotówką ze sprzedaży) " + cashStatusReport.getTotalCashSale());
            printLine("getTotalSale() (przychód ze sprzedaży)             " + cashStatusReport.getTotalSale());

            printLine("");
            printLine("getPaymentInfo()[i]:");

            // Each block is built as one string ending in the platform line separator and printed
            // with a single println call, so every block is followed by a blank line.
            String LS = System.getProperty("line.separator");
            // The index is printed as [i], so a reader can match a block to its position in the
            // getPaymentInfo array.
            for (int i = 0; i < cashStatusReport.getPaymentInfo().length; i++) {
                String text = "";
                text += "   [" + i + "]" + LS;
                text += "   getCurrencyCode() (kod waluty)                           " + cashStatusReport.getPaymentInfo()[i].getCurrencyCode() + LS;
                text += "   getTotalInCurrency() (stan kasy w walucie)               " + cashStatusReport.getPaymentInfo()[i].getTotalInCurrency() + LS;
                text += "   getChangeInCurrency() (wartość reszt w walucie)          " + cashStatusReport.getPaymentInfo()[i].getChangeInCurrency() + LS;
                text += "   getCashInCurrency() (stan gotówki w walucie)             " + cashStatusReport.getPaymentInfo()[i].getCashInCurrency() + LS;
                text += "   getMoneyTransferInCurrency() (stan przelewów w walucie)  " + cashStatusReport.getPaymentInfo()[i].getMoneyTransferInCurrency() + LS;
                text += "   getCardInCurrency() (stan kart w walucie)                " + cashStatusReport.getPaymentInfo()[i].getCardInCurrency() + LS;
                text += "   getCouponInCurrency() (stan bonów w walucie)             " + cashStatusReport.getPaymentInfo()[i].getCouponInCurrency() + LS;
                text += "   getCheckInCurrency() (stan czeków w walucie)             " + cashStatusReport.getPaymentInfo()[i].getCheckInCurrency() + LS;
                text += "   getCreditInCurrency() (stan kart 2 w walucie)            " + cashStatusReport.getPaymentInfo()[i].getCreditInCurrency() + LS;
                printLine(text);
            }

        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), e);
        }
    }

    /**
     * Logs the cashier name, with the second argument shown under the EcrNumber label.
     */
    @Override
    public void operatorLogOn(final Cashier cashier, final String secret) throws PrinterException {
        try {
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[OPERATOR LOGON] ");
            text.append("Operator: ").append(cashier.getName());
            text.append(", EcrNumber: ").append(secret);
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    /**
     * Mirror of operatorLogOn under the OPERATOR LOGOFF tag, with the same labels.
     */
    @Override
    public void operatorLogOff(final Cashier cashier, final String secret) throws PrinterException {
        try {
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[OPERATOR LOGOFF] ");
            text.append("Operator: ").append(cashier.getName());
            text.append(", EcrNumber: ").append(secret);
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    @Override
    protected char getVatLetter(final VatRate vatRate) {
        return 0;
    }

    /**
     * The requested time is ignored; getClock reports the host's current time, so a set has no
     * visible effect.
     */
    @Override
    public void setClock(final CalendarDate calendarDate) {

    }

    @Override
    public CalendarDate getClock() {
        return DateUtils.now();
    }

    /**
     * Answers true regardless of receipt or status state.
     */
    @Override
    public boolean isCashCalculated() {
        return true;
    }

    /**
     * True from a successful beginTransaction or beginReceipt until finishReceipt completes or
     * cancelReceipt succeeds.
     */
    @Override
    public boolean isReceiptOpen() {
        return currentTransaction != null;
    }

    /**
     * Logs the fiscalize flag inside a fixed marker, and a failure becomes PaymentProcessException
     * with cause.
     */
    @Override
    public void configure(final boolean fiscalize, final boolean option, final String description) throws PaymentProcessException {
        try {
            printLine("[freePrinter(" + fiscalize + ")]");
        } catch (IOException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    /**
     * Opens an invoice: it logs a marker, then stores and returns a new handle just as
     * beginTransaction does, but it does not reset receiptItemCount and it logs none of the buyer
     * details.
     */
    @Override
    public Receipt beginReceipt(final Cashier cashier, final String ecrNumber, final String systemNumber,
                                   final FiscalSettings buyer, final String firstText, final String secondText,
                                   final CalendarDate date, final Address firstDetail,
                                   final Address secondDetail, final String thirdText,
                                   final InvoiceInfo format, final Callback callback)
            throws PrinterException {

        try {
            printLine("[VAT INVOICE BEGIN]");
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), e);
        }

        return currentTransaction = new Receipt() {};
    }

    /**
     * Invoice item: logs a fixed marker without the handle guards used by printItem, so it
     * succeeds whether or not a receipt is open.
     */
    @Override
    public void printRecord(final Receipt transaction, final String productName,
                                    final String unitName, final VatRate vatRate,
                                    final Decimal quantity, final Decimal price,
                                    final Discount discount, final String[] lpAndPlu,
                                    final String barCode) throws PrinterException {
        try {
            printLine("[VAT INVOICE PRINT ITEM]");
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), e);
        }
    }

    /**
     * The terminal printouts from here to printZReport each log one fixed marker and wrap failures
     * in PaymentProcessException with cause.
     */
    @Override
    public void printTransactionReceipt(final PaymentTerminal.TransactionData transactionData,
                                               final boolean lastTry) throws PaymentProcessException {
        try {
            printLine("[printRTD() - Receipt Transaction Decline]");
        } catch (IOException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    @Override
    public void printCopy(final PaymentTerminal.TransactionData transactionData,
                                  final boolean lastTry) throws PaymentProcessException {
        try {
            printLine("[printRTE() - Receipt Transaction Error]");
        } catch (IOException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    @Override
    public void printSummary(final PaymentTerminal.TransactionData transactionData,
                                       final boolean lastTry) throws PaymentProcessException {
        try {
            printLine("[printRTAN() - Receipt Transaction No Approval]");
        } catch (IOException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    /**
     * Waits one second before logging. An interrupt jumps straight to the catch, so that call logs
     * nothing and the interrupt status stays cleared.
     */
    @Override
    public void printCancellation(
            final PaymentTerminal.TransactionData transactionData, final boolean lastTry) throws PaymentProcessException {
        try {
            Thread.sleep(1000);
            printLine("[printRTAS() - Receipt Transaction Approval Signature]");
        } catch (IOException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void printLastTransaction(final PaymentTerminal.TransactionData transactionData,
                                        final boolean lastTry) throws PaymentProcessException {
        try {
            printLine("[printRTAP() - Receipt Transaction Approval PIN]");
        } catch (IOException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    @Override
    public void printZReport(
            final PaymentTerminal.TransactionData transactionData, final boolean lastTry) throws PaymentProcessException {
        try {
            printLine("[printRTC() - Receipt Transaction Cacelled]");
        } catch (IOException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    /**
     * Writes each line's text unchanged, with no tag. It stops at the first failure, leaving
     * earlier lines printed, and an empty array writes nothing.
     */
    @Override
    public void printNonFiscalItems(final Acceptable checkReady, final PrintLine[] lines) throws PrinterException {
        try {
            for (PrintLine line : lines) {
                printLine(line.getText());
            }
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), e);
        }
    }

    /**
     * Fixed marker; the lines and text arguments do not appear in the output.
     */
    @Override
    public void displayText(final String[] lines, final String text) throws PaymentProcessException {
        try {
            printLine("[CARDPAYMENT]");
        } catch (IOException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    /**
     * Logs the localOnly flag as true or false under the Operator only label, followed by the
     * message text.
     */
    @Override
    public void displayMessage(final String string, final boolean localOnly) throws PrinterException {
        try {
            StringBuilder text = new StringBuilder();
            text.append("");
            text.append("[DISPLAY MESSAGE] ");
            text.append("Operator only: ").append(localOnly ? "true" : "false");
            text.append(", Message: ").append(string);
            printLine(text.toString());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException e) {
            throw new PrinterException(e.getMessage(), new ErrorDetails(OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    /**
     * The capability answers below are constants: fractional package quantities, deposit
     * placements and zero totalizers are all allowed, a display is reported, and special mode is
     * off.
     */
    @Override
    public boolean isPackageFractionalQuantityAllowed() {
        return true;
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
    public boolean isDepositReturnedInFirstLineAllowed() {
        return true;
    }

    @Override
    public boolean isZeroTotalizersAllowed() {
        return true;
    }

    @Override
    public boolean isDisplayAvailable() {
        return true;
    }

    @Override
    public boolean isSpecialMode() {
        return false;
    }

    /**
     * Fixed limit of 100, whatever the connection or settings.
     */
    @Override
    public int getMaxLength() {
        return 100;
    }

    /**
     * Constant discount mode, independent of any state or settings.
     */
    @Override
    public FiscalPrinter.DiscountMode getDiscountMode() {
        return DISCOUNT_IN_VALUE_1;
    }

    /**
     * Logs the coupon number, amount, start date and end date. The start date is formatted without
     * a null check, so it is required; a null end date is logged as an empty string. Output
     * failures become CouponException with the IOException as cause.
     */
    @Override
    public void applyCoupon(final Coupon abstractCoupon, final String reference)
            throws CouponException {
        try {
            String endDate;
            if (abstractCoupon.getEndDate() != null)
                endDate = abstractCoupon.getEndDate().format2("dd.MM.yyyy");
            else
                endDate = "";

            printLine("[PRINT COUPON] " + "-> " + abstractCoupon.getNumber() + " amount: " + abstractCoupon.getAmount() + MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter._data_od_") + abstractCoupon.getStartDate().format2("dd.MM.yyyy") + MessageBundle.getInstance().getText("TSpoofTestFiscalPrinter._data_do_") + endDate);
        } catch (IOException e) {
            throw new CouponException(e.getMessage(), e, false);
        }
    }

}
