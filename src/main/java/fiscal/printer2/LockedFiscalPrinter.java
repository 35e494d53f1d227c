/*
 * Wraps another FiscalPrinter so that most device operations run inside a critical section shared
 * with that printer, are traced in the log and, for many operations, are also recorded as a
 * monitoring entry. A typical call records the monitoring entry, waits until the PrinterControl
 * reports ready, forwards to the delegate and logs entry, exit or failure. It then releases the
 * section and, when closeAfterCall is set, closes the delegate's connection. Unexpected throwables
 * are logged and rethrown as the method's declared exception type, carrying only the message.
 * Optional login economizing defers the real cashier logon until an operation needs it. An
 * optional fiscal thread holds the section from startFiscalThread to joinFiscalThread, so
 * item-level calls skip it.
 */
package fiscal.printer2;

import app.info.CardIssueException;
import app.info.Quad;
import app.print.template.TemplateContext;
import app.print.template.TemplateException;
import app.report.PrefStore;
import app.rules.OrderType;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import config.MonitoringFactory;
import config.Modules;
import coupon.Coupon;
import coupon.CouponException;
import datetime.CalendarDate;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import item.Item;
import item.ItemProcessingException;
import item.KitchenOrderException;
import item.OrderException;
import item.TransportOrder;
import java.util.logging.Level;
import service.Bundle2;
import service.Executor;

/**
 * Every method that takes the section releases it in a finally block, so a failing delegate call
 * does not leave the lock held. The one exception is startFiscalThread, whose section stays held
 * until joinFiscalThread releases it. Plain getters bypass the section, the logging and the
 * monitoring altogether.
 */
public class LockedFiscalPrinter
        implements FiscalPrinter {

    /**
     * When true, the six item-level calls (printItem, printAdvance, printAdvanceCopy,
     * stornoRecItem, printRecPackage, stornoRecPackage) neither enter nor leave the section. When
     * false, startFiscalThread and joinFiscalThread only write a log line ending in " off" and
     * return.
     */
    private final boolean fsThreadEnabled;
    /**
     * Prefixed with "FEL"; trace lines are written at FINER as "-> name" on entry, "<- name" on
     * exit and "<-! name" after a failure.
     */
    private final AppLogger logger;
    /**
     * Never null after construction, because a NullPrinterListener replaces a missing
     * compositeSync; the same object is handed to the delegate through setOwner.
     */
    private final PrinterControl lock;
    /**
     * Taken from the constructor's auto flag. Most wrappers close the delegate connection after
     * releasing the section when it is set. beginTransaction, printSubTotal, the item-level calls,
     * the fiscal-thread calls and prepare do not.
     */
    private final boolean closeAfterCall;
    /**
     * The printer that every operation is finally forwarded to.
     */
    private final FiscalPrinter delegate;

    /**
     * Read once from the preference "EconomizeCashierLogins", defaulting to false, and fixed for
     * the life of the wrapper.
     */
    private final boolean economizeLogins;
    /**
     * Last cashier passed to operatorLogOn, stored whether or not logins are economized; while it
     * is null, the deferred logon does nothing.
     */
    private FiscalPrinter.Cashier economizedOperator = null;
    /**
     * ECR number passed along with economizedOperator and reused for the deferred logon; starts as
     * an empty string until the first operatorLogOn.
     */
    private String economizedEcrNumber = "";
    /**
     * Cashier whose deferred logon was last sent to the delegate, compared by name only. It is
     * reset to null only when a deferred logon fails; operatorLogOff leaves it as it is.
     */
    private FiscalPrinter.Cashier lastLoggedOperator = null;

    /**
     * Builds the wrapper and ties the delegate to the same PrinterControl. The configuration for
     * economized logins comes from prefs, and the logger is derived from appLogger.
     */
    LockedFiscalPrinter(FiscalPrinter peer, PrefStore prefs, PrefStore configPrefs, AppLogger appLogger,
                        boolean auto, PrinterControl compositeSync,
                        boolean fsThreadEnabled) {
        this.delegate = peer;
        this.closeAfterCall = auto;
        economizeLogins = prefs.readBooleanOr("EconomizeCashierLogins", false);
        logger = Loggers.createPrefixed("FEL", appLogger);
        // A null compositeSync falls back to a NullPrinterListener, so every later enter and leave
        // can call the lock without null checks.
        if (compositeSync != null) {
            lock = compositeSync;
        } else {
            lock = new NullPrinterListener();
        }
        // The delegate is told about the chosen lock, so the wrapper and the wrapped printer
        // coordinate on one PrinterControl object.
        delegate.setOwner(lock);
        this.fsThreadEnabled = fsThreadEnabled;
    }

    /**
     * Writes the throwable's message at SEVERE together with the throwable itself, then a "<-! "
     * marker naming the operation at FINER. Without a logger it falls back to printing the stack
     * trace to standard error.
     */
    private void logFailure(Throwable ex, String msg) {
        if (logger != null) {
            logger.logWithCause(Level.SEVERE, ex.getMessage(), ex);
            logger.log(Level.FINER, "<-! " + msg);
        } else {
            ex.printStackTrace();
        }
    }

    /**
     * Polls lock.isReady() every 100 ms with no upper bound, so the calling thread blocks until
     * the section is free. The csEnter and csTakeover lines bracket the wait, and the time between
     * them in the log shows how long it lasted.
     */
    private void enterCriticalSection() {
        logEntry("csEnter");
        // The wrapper treats a true result as having entered the section and later calls close on
        // the same lock to leave it.
        while (!lock.isReady()) {
            StringUtils.sleep(100);
        }
        logEntry("csTakeover");
    }

    /**
     * Trace line for entering an operation or a section step; nothing is written when no logger
     * exists.
     */
    private void logEntry(String s) {
        if (logger != null) {
            logger.log(Level.FINER, "-> " + s);
        }
    }

    /**
     * Variant of enterCriticalSection that hands a timeout to lock.supports on every poll. The
     * loop itself exits only when supports returns true. Only startFiscalThread uses it, with
     * 60000.
     */
    private void enterCriticalSectionTimed(int timeout) {
        logEntry("csEnter");
        while (!lock.supports(timeout)) {
            StringUtils.sleep(100);
        }
        logEntry("csTakeover");
    }

    /**
     * Trace line for leaving an operation or the section; nothing is written when no logger
     * exists.
     */
    private void logExit(String s) {
        if (logger != null) {
            logger.log(Level.FINER, "<- " + s);
        }
    }

    // With economized logins, logs the remembered operator on only when it differs from the last one.
    private void logOnIfEconomized() {
        // Without economizing, logons reach the delegate directly through operatorLogOn, so there
        // is nothing to replay here.
        if (!economizeLogins) {
            return;
        }
        // Read into a local once, so the null check and the later use see the same cashier.
        Cashier c = economizedOperator;
        if (c == null) {
            return;
        }

        Cashier last = lastLoggedOperator;
        // Example: cashier A logs on, and the first sale sends A's logon. A second operation finds
        // the same name and skips it. After B logs on, the next operation sends B's logon. A
        // cashier object that differs only in fields other than the name is not resent.
        if (last != null && last.getName().equals(c.getName())) {
            return;
        }
        // This is recorded before the device call. If the logon fails, the record is cleared so
        // that a later call retries it.
        lastLoggedOperator = c;
        // The deferred logon takes and releases its own section, and closes the connection when
        // closeAfterCall is set, before the calling operation enters its section. Its failures are
        // logged and swallowed, so the calling operation still proceeds.
        try {
            enterCriticalSection();
            try {
                logEntry("operatorLogOn() - economized");
                delegate.operatorLogOn(c, economizedEcrNumber);
                logExit("operatorLogOn() - economized");
            } catch (PrinterException e) {
                lastLoggedOperator = null;
                logFailure(e, "operatorLogOn() - economized");
            } catch (Throwable t) {
                lastLoggedOperator = null;
                logFailure(t, "operatorLogOn() - economized");
            }
        } finally {
            leaveCriticalSection();
            if (closeAfterCall) {
                closeConnectionIfOwned();
            }
        }
    }

    /**
     * Closes the delegate's connection without the trace lines that closeConnection writes;
     * callers run it after the section has already been released.
     */
    private void closeConnectionIfOwned() {
        delegate.closeConnection();
    }

    /**
     * Logs csLeave and then calls close on the shared lock; callers reach it from a finally block,
     * so it also runs when the delegate call failed.
     */
    private void leaveCriticalSection() {
        logExit("csLeave");
        lock.close();
    }

    /**
     * Prints the total cash. The monitoring entry is recorded before the section is entered, so it
     * is present even when the device call then fails.
     */
    @Override
    public void printTotalCash() throws PrinterException {
        // Spoof delegates produce no monitoring entries; the same instanceof check guards every
        // monitoring call in this class.
        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.PRINT_TOTAL_CASH, "");
        }

        try {
            enterCriticalSection();

            try {
                logEntry("printTotalCash()");
                // The delegate call is the only step inside the section; logging around it happens
                // while the section is still held.
                this.delegate.printTotalCash();
                logExit("printTotalCash()");
            } catch (PrinterException e) {
                // A PrinterException is logged and rethrown as the same object, so the caller sees
                // the original type and stack trace.
                logFailure(e, "printTotalCash()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printTotalCash()");
                // Any other throwable becomes a new PrinterException holding only its message. The
                // cause is not attached, so the original stack trace survives only in the log line
                // written just before.
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }
    }


    /**
     * Read-only query forwarded without the section, logging or connection close, like the other
     * simple getters in this class.
     */
    @Override
    public int getCharsPerLine() {
        return this.delegate.getCharsPerLine();
    }


    /**
     * Performs the deferred logon first, then records a CASH_IN monitoring entry and traces the
     * call under the label cashIn().
     */
    @Override
    public void printPlnPayment(FiscalPrinter.Cashier cashier, String number, Decimal amount, String currency, String userText) throws PrinterException {
        logOnIfEconomized();

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.CASH_IN,
                    "");
        }

        try {
            enterCriticalSection();

            try {
                logEntry("cashIn()");
                this.delegate.printPlnPayment(cashier, number, amount, currency, userText);
                logExit("cashIn()");
            } catch (PrinterException e) {
                logFailure(e, "cashIn()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "cashIn()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Only PrinterException is caught and logged. Unchecked exceptions leave without a failure log
     * line, although the finally block still releases the section and closes the connection.
     */
    @Override
    public void printCashierReport(ReceiptInfo item) throws PrinterException {

        try {
            enterCriticalSection();

            try {
                logEntry("printCashierReport()");
                this.delegate.printCashierReport(item);
                logExit("printCashierReport()");
            } catch (PrinterException e) {
                logFailure(e, "printCashierReport()");
                throw e;
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Traced under the label printPeriodicReportByNumbers(); start, end and type are passed on
     * unchanged, with no monitoring entry and no deferred logon.
     */
    @Override
    public void printFiscalReportByNumbers(int start, int end, ReportType type) throws PrinterException {

        try {
            enterCriticalSection();

            try {
                logEntry("printPeriodicReportByNumbers()");
                this.delegate.printFiscalReportByNumbers(start, end, type);
                logExit("printPeriodicReportByNumbers()");
            } catch (PrinterException e) {
                logFailure(e, "printPeriodicReportByNumbers()");
                throw e;
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Opens a transaction and returns the delegate's Receipt unchanged. Unlike most wrappers, it
     * never closes the connection afterwards, even when closeAfterCall is set.
     */
    @Override
    public FiscalPrinter.Receipt beginTransaction(FiscalPrinter.Cashier cashier, String number, String systemNumber, boolean fiscal, Flight header, Callback callback, String description) throws PrinterException {
        logOnIfEconomized();

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.BEGIN_FISCAL_RECEIPT,
                    "");
        }

        // The section is entered before the try, so the finally block can only run
        // leaveCriticalSection after the section was actually taken.
        enterCriticalSection();
        try {

            try {
                logEntry("beginFiscalReceipt()");
                FiscalPrinter.Receipt receipt = this.delegate.beginTransaction(cashier, number, systemNumber, fiscal, header, callback, description);
                logExit("beginFiscalReceipt()");
                return receipt;
            } catch (PrinterException e) {
                logFailure(e, "beginFiscalReceipt()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "beginFiscalReceipt()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
        }

    }

    /**
     * Payment-terminal variant: failures surface as PaymentProcessException rather than
     * PrinterException, and the call is traced as printRTD().
     */
    @Override
    public void printTransactionReceipt(PaymentTerminal.TransactionData dat, boolean longExpose) throws PaymentProcessException {
        logOnIfEconomized();

        try {
            enterCriticalSection();

            try {
                logEntry("printRTD()");
                this.delegate.printTransactionReceipt(dat, longExpose);
                logExit("printRTD()");
            } catch (PaymentProcessException e) {
                logFailure(e, "printRTD()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printRTD()");
                throw new PaymentProcessException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }
    }


    /**
     * Traced as vatInvoiceBegin(). Unlike beginTransaction, it closes the connection when
     * closeAfterCall is set, and it records no monitoring entry.
     */
    @Override
    public FiscalPrinter.Receipt beginReceipt(FiscalPrinter.Cashier cashier, String number, String clientNumber, FiscalSettings fiscalSettings, String client, String other, CalendarDate date  , Address buyer, Address recipient, String additionalInfo, InvoiceInfo invoiceInfo, Callback callback) throws PrinterException {
        logOnIfEconomized();


        try {
            enterCriticalSection();

            try {
                logEntry("vatInvoiceBegin()");
                FiscalPrinter.Receipt receipt = this.delegate.beginReceipt(cashier, number, clientNumber, fiscalSettings, client, other, date, buyer, recipient, additionalInfo, invoiceInfo, callback);
                logExit("vatInvoiceBegin()");
                return receipt;
            } catch (PrinterException e) {
                logFailure(e, "vatInvoiceBegin()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "vatInvoiceBegin()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Capability flag read straight from the delegate without taking the section.
     */
    @Override
    public boolean isPackageFractionalQuantityAllowed() {
        return this.delegate.isPackageFractionalQuantityAllowed();
    }


    /**
     * Forwards the bill without a deferred logon or a monitoring entry; only PrinterException is
     * logged before it propagates.
     */
    @Override
    public void printPreliminaryBill(ReportSource receipt) throws PrinterException {

        try {
            enterCriticalSection();

            try {
                logEntry("printPreliminaryBill()");
                this.delegate.printPreliminaryBill(receipt);
                logExit("printPreliminaryBill()");
            } catch (PrinterException e) {
                logFailure(e, "printPreliminaryBill()");
                throw e;
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Item-level call inside an open receipt, monitored as PRINT_REC_ADVANCE with the message text
     * after "Name: ". It never closes the connection.
     */
    @Override
    public void printAdvance(FiscalPrinter.Receipt rec, boolean negative, String message, FiscalPrinter.VatRate vatRate, Decimal amount, Decimal taxAmount) throws PrinterException {

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.PRINT_REC_ADVANCE,
                    "Name: " + message);
        }

        try {
            // With the fiscal thread enabled, the section is already held from startFiscalThread
            // until joinFiscalThread, so this call neither enters nor leaves it. The matching
            // check in the finally block keeps enter and leave paired.
            if (!this.fsThreadEnabled) {
                enterCriticalSection();
            }

            try {
                logEntry("printRecAdvance()");
                this.delegate.printAdvance(rec, negative, message, vatRate, amount, taxAmount);
                logExit("printRecAdvance()");
            } catch (PrinterException e) {
                logFailure(e, "printRecAdvance()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printRecAdvance()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            if (!this.fsThreadEnabled) {
                leaveCriticalSection();
            }
        }

    }


    /**
     * Capability flag read straight from the delegate without taking the section.
     */
    @Override
    public boolean isCashCalculated() {
        return this.delegate.isCashCalculated();
    }


    /**
     * Item-level call whose monitoring entry carries the item name, for example "Name: Coffee". It
     * follows the same fiscal-thread rule as printAdvance.
     */
    @Override
    public void printItem(FiscalPrinter.Receipt receipt, String name, String unit, FiscalPrinter.VatRate vatRate, Decimal quantity, Decimal price, FiscalPrinter.Discount discount, String[] infoLines, String productCode, boolean voidLine)
            throws PrinterException {

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.PRINT_REC_ITEM,
                    "Name: " + name);
        }

        try {
            // Skipped when the fiscal thread is enabled; the condition must stay identical to the
            // one in the finally block, or the section would be left or entered unpaired.
            if (!this.fsThreadEnabled) {
                enterCriticalSection();
            }

            try {
                logEntry("printRecItem()");
                this.delegate.printItem(receipt, name, unit, vatRate, quantity, price, discount, infoLines, productCode, voidLine);
                logExit("printRecItem()");
            } catch (PrinterException e) {
                logFailure(e, "printRecItem()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printRecItem()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            if (!this.fsThreadEnabled) {
                leaveCriticalSection();
            }
        }

    }


    /**
     * Payment-terminal daily report, traced as printCardPaymentDailyReport(); the deferred logon
     * runs before it.
     */
    @Override
    public void printReport(PaymentTerminal.ReportData dailyReport, PaymentTerminal.ReceiptFormat fmt) throws PaymentProcessException {
        logOnIfEconomized();

        try {
            enterCriticalSection();

            try {
                logEntry("printCardPaymentDailyReport()");
                this.delegate.printReport(dailyReport, fmt);
                logExit("printCardPaymentDailyReport()");
            } catch (PaymentProcessException e) {
                logFailure(e, "printCardPaymentDailyReport()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printCardPaymentDailyReport()");
                throw new PaymentProcessException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Records an OPERATOR_LOG_OFF monitoring entry. With economized logins, the delegate is not
     * called and the remembered operator stays set.
     */
    @Override
    public void operatorLogOff(FiscalPrinter.Cashier cashier, String ecrNumber) throws PrinterException {
        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.OPERATOR_LOG_OFF,
                    "");
        }

        try {
            enterCriticalSection();

            try {
                logEntry("operatorLogOff()");
                // While economizing, the next operation compares names with lastLoggedOperator,
                // finds the same cashier and sends no new logon.
                if (!economizeLogins) {
                    this.delegate.operatorLogOff(cashier, ecrNumber);
                }
                logExit("operatorLogOff()");
            } catch (PrinterException e) {
                logFailure(e, "operatorLogOff()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "operatorLogOff()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Traced as freePrinter(); the three settings are passed to the delegate unchanged.
     */
    @Override
    public void configure(boolean sendPaymentReceipts, boolean sendOtherReceiptsCopy, String clerkID) throws PaymentProcessException {

        try {
            enterCriticalSection();

            try {
                logEntry("freePrinter()");
                this.delegate.configure(sendPaymentReceipts, sendOtherReceiptsCopy, clerkID);
                logExit("freePrinter()");
            } catch (PaymentProcessException e) {
                logFailure(e, "freePrinter()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "freePrinter()");
                throw new PaymentProcessException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Failures surface as CardIssueException; unchecked exceptions pass through without a failure
     * log line.
     */
    @Override
    public void apply(Quad quad) throws CardIssueException {
        logOnIfEconomized();

        try {
            enterCriticalSection();

            try {
                logEntry("printConfirmation()");
                this.delegate.apply(quad);
                logExit("printConfirmation()");
            } catch (CardIssueException e) {
                logFailure(e, "printConfirmation()");
                throw e;
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Storno of an advance, monitored as STORNO_REC_ADVANCE and traced as stornoRecAdvance(). It
     * follows the fiscal-thread rule of printAdvance.
     */
    @Override
    public void printAdvanceCopy(FiscalPrinter.Receipt rec, boolean negative, String text, FiscalPrinter.VatRate vatRate, Decimal amount, Decimal taxAmount) throws PrinterException {

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.STORNO_REC_ADVANCE,
                    "Name: " + text);
        }

        try {
            if (!this.fsThreadEnabled) {
                enterCriticalSection();
            }

            try {
                logEntry("stornoRecAdvance()");
                this.delegate.printAdvanceCopy(rec, negative, text, vatRate, amount, taxAmount);
                logExit("stornoRecAdvance()");
            } catch (PrinterException e) {
                logFailure(e, "stornoRecAdvance()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "stornoRecAdvance()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            if (!this.fsThreadEnabled) {
                leaveCriticalSection();
            }
        }

    }


    /**
     * Traced as printDocument(), the same label printNonFiscalItems uses, so the two calls look
     * alike in the log. Only TemplateException is logged before it propagates.
     */
    @Override
    public void execute(Bundle2 printout, TemplateContext printContext, Executor.Checkable cancelationCallback) throws TemplateException {

        try {
            enterCriticalSection();

            try {
                logEntry("printDocument()");
                this.delegate.execute(printout, printContext, cancelationCallback);
                logExit("printDocument()");
            } catch (TemplateException e) {
                logFailure(e, "printDocument()");
                throw e;
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * The deferred logon runs first; only CouponException is logged before it propagates.
     */
    @Override
    public void applyCoupon(Coupon coupon, String invoiceNum) throws CouponException {
        logOnIfEconomized();

        try {
            enterCriticalSection();

            try {
                logEntry("printCoupon()");
                this.delegate.applyCoupon(coupon, invoiceNum);
                logExit("printCoupon()");
            } catch (CouponException e) {
                logFailure(e, "printCoupon()");
                throw e;
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Traced as printCardPaymentDocument(), the same label displayText uses.
     */
    @Override
    public void printLines(PrintLine[] document) throws PaymentProcessException {

        try {
            enterCriticalSection();

            try {
                logEntry("printCardPaymentDocument()");
                this.delegate.printLines(document);
                logExit("printCardPaymentDocument()");
            } catch (PaymentProcessException e) {
                logFailure(e, "printCardPaymentDocument()");
                throw e;
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Ends the fiscal thread and releases the section that startFiscalThread took. When the thread
     * is disabled, it returns without touching the lock.
     */
    @Override
    public void joinFiscalThread() throws PrinterException {
        if (!this.fsThreadEnabled) {
            logEntry("fsThreadJoin()" + " off");
            return;
        }

        try {
            logEntry("fsThreadJoin()");
            this.delegate.joinFiscalThread();
            logExit("fsThreadJoin()");
        } catch (PrinterException e) {
            logFailure(e, "fsThreadJoin()");
            throw e;
        } finally {
            // Runs even when the delegate throws, so a failed join still frees the section for
            // other callers.
            leaveCriticalSection();
        }

    }


    /**
     * Forwards the whole array of VAT rates in one call inside the section; no monitoring entry
     * and no deferred logon.
     */
    @Override
    public void programVatRates(FiscalPrinter.VatRate[] vatRates) throws PrinterException {
        try {
            enterCriticalSection();

            try {
                logEntry("sendVatRates()");
                this.delegate.programVatRates(vatRates);
                logExit("sendVatRates()");
            } catch (PrinterException e) {
                logFailure(e, "sendVatRates()");
                throw e;
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Only ItemProcessingException is logged before it propagates; all arguments are forwarded
     * unchanged.
     */
    @Override
    public void printTransportOrder(TransportOrder.CustomerAddress address, String orderNumber, String driverName, boolean pickup, boolean updateOnly, CalendarDate deliveryTime, OrderType orderType, String phoneNumber) throws ItemProcessingException {

        try {
            enterCriticalSection();

            try {
                logEntry("printTransportOrder()");
                this.delegate.printTransportOrder(address, orderNumber, driverName, pickup, updateOnly, deliveryTime, orderType, phoneNumber);
                logExit("printTransportOrder()");
            } catch (ItemProcessingException e) {
                logFailure(e, "printTransportOrder()");
                throw e;
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Width query forwarded without the section.
     */
    @Override
    public int getDefaultWidth() {
        return this.delegate.getDefaultWidth();
    }

    /**
     * Line-count query forwarded without the section.
     */
    @Override
    public int getMaxLinesCount() {
        return this.delegate.getMaxLinesCount();
    }


    /**
     * The monitoring text calls toString on start and end and name on type. A null argument
     * therefore throws NullPointerException here, before the section is entered and without being
     * wrapped in PrinterException.
     */
    @Override
    public void printPeriodicReport(CalendarDate start, CalendarDate end, ReportType type) throws PrinterException {
        logOnIfEconomized();

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.PRINT_PERIODIC_REPORT,
                    "StartDane: " + start.toString() + "\nEndDate: " + end.toString() + "\nType: " + type.name());
        }

        try {
            enterCriticalSection();

            try {
                logEntry("printPeriodicReport()");
                this.delegate.printPeriodicReport(start, end, type);
                logExit("printPeriodicReport()");
            } catch (PrinterException e) {
                logFailure(e, "printPeriodicReport()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printPeriodicReport()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Forwarded without the section.
     */
    @Override
    public boolean isEnabled() {
        return this.delegate.isEnabled();
    }


    /**
     * Payment-terminal print traced as printRTAS(); the deferred logon runs before it.
     */
    @Override
    public void printCancellation(PaymentTerminal.TransactionData dat, boolean longExpose) throws PaymentProcessException {
        logOnIfEconomized();

        try {
            enterCriticalSection();

            try {
                logEntry("printRTAS()");
                this.delegate.printCancellation(dat, longExpose);
                logExit("printRTAS()");
            } catch (PaymentProcessException e) {
                logFailure(e, "printRTAS()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printRTAS()");
                throw new PaymentProcessException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Monitored as CASH_OUT and traced as cashOut(). The operator and password given here go to
     * the delegate; the deferred logon uses the remembered operator instead.
     */
    @Override
    public void printSale(FiscalPrinter.Cashier operator, String operatorPassword, String reasonCode, String reason, FiscalPrinter.Payment[] payments) throws PrinterException {
        logOnIfEconomized();

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.CASH_OUT, "");
        }

        try {
            enterCriticalSection();

            try {
                logEntry("cashOut()");
                this.delegate.printSale(operator, operatorPassword, reasonCode, reason, payments);
                logExit("cashOut()");
            } catch (PrinterException e) {
                logFailure(e, "cashOut()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "cashOut()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Traced as printDocument(), sharing that label with execute; no monitoring entry.
     */
    @Override
    public void printNonFiscalItems(Acceptable acceptable, PrintLine[] printLines) throws PrinterException {

        try {
            enterCriticalSection();


            try {
                logEntry("printDocument()");
                this.delegate.printNonFiscalItems(acceptable, printLines);
                logExit("printDocument()");
            } catch (PrinterException e) {
                logFailure(e, "printDocument()");
                throw e;
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Unlike the other TransactionData prints, this one does not run the deferred logon first.
     */
    @Override
    public void printCopy(PaymentTerminal.TransactionData dat, boolean longExpose) throws PaymentProcessException {

        try {
            enterCriticalSection();


            try {
                logEntry("printRTE()");
                this.delegate.printCopy(dat, longExpose);
                logExit("printRTE()");
            } catch (PaymentProcessException e) {
                logFailure(e, "printRTE()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printRTE()");
                throw new PaymentProcessException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Monitored as CASH_IN and traced as cashIn(), the same slot and label as printPlnPayment.
     */
    @Override
    public void printPaymentWithMethods(FiscalPrinter.Cashier op, String cashierPassword, String reasonCode, String reason, FiscalPrinter.Payment[] payments) throws PrinterException {
        logOnIfEconomized();

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.CASH_IN, "");
        }

        try {
            enterCriticalSection();


            try {
                logEntry("cashIn()");
                this.delegate.printPaymentWithMethods(op, cashierPassword, reasonCode, reason, payments);
                logExit("cashIn()");
            } catch (PrinterException e) {
                logFailure(e, "cashIn()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "cashIn()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Traced as printCommonDoc(); only PrinterException is logged before it propagates.
     */
    @Override
    public void print(PrinterModel model, FiscalPrinter.SaleItem[] saleItems, String title, int mode) throws PrinterException {


        try {
            enterCriticalSection();

            try {
                logEntry("printCommonDoc()");
                this.delegate.print(model, saleItems, title, mode);
                logExit("printCommonDoc()");
            } catch (PrinterException e) {
                logFailure(e, "printCommonDoc()");
                throw e;
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Forwarded without the section.
     */
    @Override
    public boolean isOnline() {
        return this.delegate.isOnline();
    }


    /**
     * The cashier and ecrNumber arguments go to the delegate as given. The deferred logon that
     * runs first uses the operator remembered from operatorLogOn.
     */
    @Override
    public void printDailyReport(Payment2[] cashFlows, FiscalPrinter.Cashier cashier, String ecrNumber) throws PrinterException {
        logOnIfEconomized();

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.PRINT_DAILY_REPORT,
                    "");
        }

        try {
            enterCriticalSection();


            try {
                logEntry("printDailyReport()");
                this.delegate.printDailyReport(cashFlows, cashier, ecrNumber);
                logExit("printDailyReport()");
            } catch (PrinterException e) {
                logFailure(e, "printDailyReport()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printDailyReport()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Forwarded without the section.
     */
    @Override
    public int getStatus() {
        return this.delegate.getStatus();
    }


    /**
     * Traced as isEDocumentAvailable(); the boolean is returned from inside the section, and the
     * finally block still releases it.
     */
    @Override
    public boolean isSpecialMode() throws PrinterException {

        try {
            enterCriticalSection();


            try {
                logEntry("isEDocumentAvailable()");
                boolean available = this.delegate.isSpecialMode();
                logExit("isEDocumentAvailable()");
                return available;
            } catch (PrinterException e) {
                logFailure(e, "isEDocumentAvailable()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "isEDocumentAvailable()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Payment-terminal print traced as printRTAN(); the deferred logon runs before it.
     */
    @Override
    public void printSummary(PaymentTerminal.TransactionData dat, boolean debug) throws PaymentProcessException {
        logOnIfEconomized();

        try {
            enterCriticalSection();


            try {
                logEntry("printRTAN()");
                this.delegate.printSummary(dat, debug);
                logExit("printRTAN()");
            } catch (PaymentProcessException e) {
                logFailure(e, "printRTAN()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printRTAN()");
                throw new PaymentProcessException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Capability flag forwarded without the section.
     */
    @Override
    public boolean isDepositInFirstLineAllowed() {
        return this.delegate.isDepositInFirstLineAllowed();
    }


    /**
     * Capability flag forwarded without the section.
     */
    @Override
    public boolean isZeroTotalizersAllowed() {
        return this.delegate.isZeroTotalizersAllowed();
    }


    /**
     * The delegate's result is returned as is; any non-PrinterException failure is wrapped with
     * its message only.
     */
    @Override
    public ReceiptItemInfo getShopInfo() throws PrinterException {

        try {
            enterCriticalSection();

            try {
                logEntry("getShopInfo()");
                ReceiptItemInfo adv = this.delegate.getShopInfo();
                logExit("getShopInfo()");
                return adv;
            } catch (PrinterException e) {
                logFailure(e, "getShopInfo()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "getShopInfo()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Forwarded without the section.
     */
    @Override
    public Callback.NamedId[] getAvailablePaymentTypes() {
        return this.delegate.getAvailablePaymentTypes();
    }


    /**
     * Every failure is logged and swallowed, so a caller cannot tell whether the drawer opened.
     */
    @Override
    public void openDrawer() {
        try {
            enterCriticalSection();


            try {
                logEntry("openDrawer()");
                this.delegate.openDrawer();
                logExit("openDrawer()");
            } catch (Throwable e) {
                logFailure(e, "openDrawer()");
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Monitored as CASH_OUT and traced as cashOut(), although the similarly named printPlnPayment
     * is monitored as CASH_IN.
     */
    @Override
    public void printPaymentPln(FiscalPrinter.Cashier cashier, String number, Decimal amount, String currency, String userText) throws PrinterException {
        logOnIfEconomized();

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.CASH_OUT, "");
        }

        try {
            enterCriticalSection();


            try {
                logEntry("cashOut()");
                this.delegate.printPaymentPln(cashier, number, amount, currency, userText);
                logExit("cashOut()");
            } catch (PrinterException e) {
                logFailure(e, "cashOut()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "cashOut()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Runs the delegate's initialize inside the section, with no deferred logon and no monitoring
     * entry.
     */
    @Override
    public void initialize() throws PrinterException {

        try {
            enterCriticalSection();


            try {
                logEntry("initialize()");
                this.delegate.initialize();
                logExit("initialize()");
            } catch (PrinterException e) {
                logFailure(e, "initialize()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "initialize()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }

    /**
     * Returns the wrapped printer itself; calls made on it bypass the section, the logging and the
     * monitoring.
     */
    public FiscalPrinter getDelegate() {
        return this.delegate;
    }


    /**
     * Takes no section and swallows every failure after logging it; the other wrappers use
     * closeConnectionIfOwned instead.
     */
    @Override
    public void closeConnection() {
        try {
            logEntry("closeConnection()");
            this.delegate.closeConnection();
            logExit("closeConnection()");
        } catch (Throwable e) {
            logFailure(e, "closeConnection()");
        }
    }


    /**
     * Traced as getImage(); the returned array comes straight from the delegate.
     */
    @Override
    public byte[] readData(int imgNo) throws PrinterException {

        try {
            enterCriticalSection();


            try {
                logEntry("getImage()");
                byte[] ab = this.delegate.readData(imgNo);
                logExit("getImage()");
                return ab;
            } catch (PrinterException e) {
                logFailure(e, "getImage()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "getImage()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Passes the template executor's prepare step to the delegate under the shared section.
     */
    @Override
    public void prepare() {
        // Runs inside the section but has no catch, so a failure propagates without a failure log
        // line. It does not close the connection.
        try {
            enterCriticalSection();

            logEntry("prepare()");
            this.delegate.prepare();
            logExit("prepare()");
        } finally {
            leaveCriticalSection();
        }
    }


    /**
     * Has no catch, so a delegate failure propagates without a failure log line; the section is
     * still released and the connection closed when closeAfterCall is set.
     */
    @Override
    public void dispose() {

        try {
            enterCriticalSection();

            logEntry("dispose()");
            this.delegate.dispose();
            logExit("dispose()");
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Traced as setImage(); imgNo and the bytes are forwarded unchanged.
     */
    @Override
    public void writeData(int imgNo, byte[] value) throws PrinterException {

        try {
            enterCriticalSection();


            try {
                logEntry("setImage()");
                this.delegate.writeData(imgNo, value);
                logExit("setImage()");
            } catch (PrinterException e) {
                logFailure(e, "setImage()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "setImage()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Traced as getPrinterStatus(); the status flags are passed to the delegate as given.
     */
    @Override
    public DeviceStatus getFiscalReport(int generalStatusFlags) throws PrinterException {

        try {
            enterCriticalSection();


            try {
                logEntry("getPrinterStatus()");
                DeviceStatus status = this.delegate.getFiscalReport(generalStatusFlags);
                logExit("getPrinterStatus()");
                return status;
            } catch (PrinterException e) {
                logFailure(e, "getPrinterStatus()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "getPrinterStatus()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Forwarded without the section.
     */
    @Override
    public int getReaderCount() {
        return this.delegate.getReaderCount();
    }


    /**
     * Traced as vatInvoicePrintItem(). Unlike printItem, it always takes the section, even with
     * the fiscal thread enabled, and closes the connection when closeAfterCall is set.
     */
    @Override
    public void printRecord(FiscalPrinter.Receipt receipt, String text, String eikNumber, FiscalPrinter.VatRate vatRate, Decimal unitPriceWithVat, Decimal quantity, FiscalPrinter.Discount discount, String[] note, String unit) throws PrinterException {
        logOnIfEconomized();


        try {
            enterCriticalSection();

            try {
                logEntry("vatInvoicePrintItem()");
                this.delegate.printRecord(receipt, text, eikNumber, vatRate, unitPriceWithVat, quantity, discount, note, unit);
                logExit("vatInvoicePrintItem()");
            } catch (PrinterException e) {
                logFailure(e, "vatInvoicePrintItem()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "vatInvoicePrintItem()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Forwarded without the section.
     */
    @Override
    public int getMaxLength() {
        return this.delegate.getMaxLength();
    }


    /**
     * Traced as printKitchenDoc(); only KitchenOrderException is logged before it propagates.
     */
    @Override
    public void handleItem(Item item) throws KitchenOrderException {

        try {
            enterCriticalSection();

            try {
                logEntry("printKitchenDoc()");
                this.delegate.handleItem(item);
                logExit("printKitchenDoc()");
            } catch (KitchenOrderException e) {
                logFailure(e, "printKitchenDoc()");
                throw e;
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Forwarded without the section.
     */
    @Override
    public int getTimeout() {
        return this.delegate.getTimeout();
    }


    /**
     * Remembers the cashier for the deferred logon and records an OPERATOR_LOG_ON monitoring
     * entry. Only when logins are not economized does it send the logon to the delegate at once.
     */
    @Override
    public void operatorLogOn(FiscalPrinter.Cashier cashier, String ecrNumber) throws PrinterException {
        // Stored before anything else, so even a failed direct logon leaves this cashier as the
        // one the deferred logon will use.
        economizedOperator = cashier;
        economizedEcrNumber = ecrNumber;

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.OPERATOR_LOG_ON,
                    "");
        }

        try {
            enterCriticalSection();


            try {
                logEntry("operatorLogOn()");
                // While economizing, the call only writes trace lines; the real logon happens
                // before the next operation that runs the deferred logon.
                if (!economizeLogins) {
                    this.delegate.operatorLogOn(cashier, ecrNumber);
                }
                logExit("operatorLogOn()");
            } catch (PrinterException e) {
                logFailure(e, "operatorLogOn()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "operatorLogOn()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Traced as isImage(); the boolean is returned from inside the section.
     */
    @Override
    public boolean isAvailable(int imgNo) throws PrinterException {

        try {
            enterCriticalSection();


            try {
                logEntry("isImage()");
                boolean val = this.delegate.isAvailable(imgNo);
                logExit("isImage()");
                return val;
            } catch (PrinterException e) {
                logFailure(e, "isImage()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "isImage()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Forwards the version query inside the section and returns the delegate's pair unchanged.
     */
    @Override
    public StringPair getDeviceVersion() throws PrinterException {

        try {
            enterCriticalSection();


            try {
                logEntry("getDeviceVersion()");
                StringPair sp = this.delegate.getDeviceVersion();
                logExit("getDeviceVersion()");
                return sp;
            } catch (PrinterException e) {
                logFailure(e, "getDeviceVersion()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "getDeviceVersion()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Takes the section with the timed wait and returns without releasing it; joinFiscalThread
     * releases it later. When the thread is disabled, nothing is locked.
     */
    @Override
    public void startFiscalThread() {
        if (!this.fsThreadEnabled) {
            logEntry("fsThreadStart()" + " off");
            return;
        }
        // The timeout of 60000 is passed to lock.supports on each 100 ms poll.
        enterCriticalSectionTimed(60000);

        logEntry("fsThreadStart()");
        this.delegate.startFiscalThread();
        logExit("fsThreadStart()");
    }


    /**
     * Forwarded without the section.
     */
    @Override
    public int getBatchNumber() {
        return this.delegate.getBatchNumber();
    }


    /**
     * Traced as vatInvoice(); the deferred logon runs first, and the delegate's PrintResult is
     * returned unchanged.
     */
    @Override
    public PrintResult queryStatus(PrinterModel fmt, SaleItem[] document, boolean printBarCode) throws PrinterException {
        logOnIfEconomized();


        try {
            enterCriticalSection();


            try {
                logEntry("vatInvoice()");
                PrintResult keyValue = this.delegate.queryStatus(fmt, document, printBarCode);
                logExit("vatInvoice()");
                return keyValue;
            } catch (PrinterException e) {
                logFailure(e, "vatInvoice()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "vatInvoice()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Forwarded without the section.
     */
    @Override
    public boolean isOnline2() {
        return this.delegate.isOnline2();
    }


    /**
     * Traced as printOrderNumber(); only OrderException is logged before it propagates.
     */
    @Override
    public void notifyItemChanged(int orderNumber, String customerName, String comments) throws OrderException {

        try {
            enterCriticalSection();


            try {
                logEntry("printOrderNumber()");
                this.delegate.notifyItemChanged(orderNumber, customerName, comments);
                logExit("printOrderNumber()");
            } catch (OrderException e) {
                logFailure(e, "printOrderNumber()");
                throw e;
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Forwarded without the section.
     */
    @Override
    public int getStatusCode() {
        return this.delegate.getStatusCode();
    }


    /**
     * Closes the fiscal receipt. The monitoring text lists each TRANSACTION_NUMBER entry, for
     * example "ReceiptId: A1\nReceiptId: B2\n" for two such entries, and is empty when
     * additionalInfos is null.
     */
    @Override
    public PrintResult finishReceipt(FiscalPrinter.Receipt receipt, Decimal total, FiscalPrinter.Discount discount, FiscalPrinter.SaleItem[] payments, FiscalPrinter.AdditionalInfo[] additionalInfos) throws PrinterException {

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            StringBuilder desc = new StringBuilder("");
            // A null array is skipped, but a null element inside it would throw
            // NullPointerException on getType before the section is entered.
            if (additionalInfos != null)
                for (AdditionalInfo inf : additionalInfos) {
                    if (inf.getType() == FiscalPrinter.AdditionalInfo.PrintLineType.TRANSACTION_NUMBER) {
                        desc.append("ReceiptId: ").append(inf.getValue()).append("\n");
                    }
                }


            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.END_FISCAL_RECEIPT,
                    desc.toString());
        }
        // Runs for every delegate, including spoof ones, and before the section is taken.
        PrinterFactory.createReport();


        try {
            enterCriticalSection();


            try {
                logEntry("endFiscalReceipt()");
                PrintResult res = this.delegate.finishReceipt(receipt, total, discount, payments, additionalInfos);
                logExit("endFiscalReceipt()");
                return res;
            } catch (PrinterException e) {
                logFailure(e, "endFiscalReceipt()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "endFiscalReceipt()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Monitored as CANCEL_RECEIPT; the receipt state is left to the delegate.
     */
    @Override
    public void cancelReceipt() throws PrinterException {

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.CANCEL_RECEIPT,
                    "");
        }

        try {
            enterCriticalSection();


            try {
                logEntry("cancelReceipt()");
                this.delegate.cancelReceipt();
                logExit("cancelReceipt()");
            } catch (PrinterException e) {
                logFailure(e, "cancelReceipt()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "cancelReceipt()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Installs the listener without taking the section; failures are logged under
     * setFiscalPrinterErrorMessageListener() and swallowed.
     */
    @Override
    public void setListener(LinePrinter listener) {
        try {
            this.delegate.setListener(listener);
        } catch (Throwable e) {
            logFailure(e, "setFiscalPrinterErrorMessageListener()");
        }
    }


    /**
     * Traced as isInTransaction(). It has no catch, so failures propagate unlogged while the
     * section is still released.
     */
    @Override
    public boolean isReady() throws PrinterException {
        try {
            enterCriticalSection();

            logEntry("isInTransaction()");
            boolean b = this.delegate.isReady();
            logExit("isInTransaction()");
            return b;
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Like beginTransaction, it enters the section before the try and never closes the connection
     * afterwards.
     */
    @Override
    public void printSubTotal() throws PrinterException {
        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.PRINT_SUB_TOTAL,
                    "");
        }

        enterCriticalSection();
        try {


            try {
                logEntry("printSubTotal()");
                this.delegate.printSubTotal();
                logExit("printSubTotal()");
            } catch (PrinterException e) {
                logFailure(e, "printSubTotal()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printSubTotal()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
        }

    }


    /**
     * Item-level storno monitored with "Name: " plus the item name; it follows the fiscal-thread
     * rule and never closes the connection.
     */
    @Override
    public void stornoRecItem(FiscalPrinter.Receipt receipt, String name, String unit, FiscalPrinter.VatRate vatRate, Decimal quantity, Decimal price, FiscalPrinter.Discount discount) throws PrinterException {

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.STORNO_REC_ITEM,
                    "Name: " + name);
        }

        try {
            if (!this.fsThreadEnabled) {
                enterCriticalSection();
            }

            try {
                logEntry("stornoRecItem()");
                this.delegate.stornoRecItem(receipt, name, unit, vatRate, quantity, price, discount);
                logExit("stornoRecItem()");
            } catch (PrinterException e) {
                logFailure(e, "stornoRecItem()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "stornoRecItem()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            if (!this.fsThreadEnabled) {
                leaveCriticalSection();
            }
        }

    }


    /**
     * Item-level package line monitored with the package name; it follows the fiscal-thread rule
     * and never closes the connection.
     */
    @Override
    public void printRecPackage(FiscalPrinter.Receipt rec, String packageItemName, Decimal packageQnty, Decimal packagePriceWithVATwithoutDisc, Discount discount) throws PrinterException {

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.PRINT_REC_PACKAGE,
                    "Name: " + packageItemName);
        }

        try {
            if (!this.fsThreadEnabled) {
                enterCriticalSection();
            }

            try {
                logEntry("printRecPackage()");
                this.delegate.printRecPackage(rec, packageItemName, packageQnty, packagePriceWithVATwithoutDisc, discount);
                logExit("printRecPackage()");
            } catch (PrinterException e) {
                logFailure(e, "printRecPackage()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printRecPackage()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            if (!this.fsThreadEnabled) {
                leaveCriticalSection();
            }
        }

    }


    /**
     * Forwarded without the section.
     */
    @Override
    public boolean isReceiptOpen() {
        return this.delegate.isReceiptOpen();
    }


    /**
     * Traced as paperFeed(); paperUnits is passed to the delegate as given.
     */
    @Override
    public void feedPaper(int paperUnits) throws PrinterException {

        try {
            enterCriticalSection();


            try {
                logEntry("paperFeed()");
                this.delegate.feedPaper(paperUnits);
                logExit("paperFeed()");
            } catch (PrinterException e) {
                logFailure(e, "paperFeed()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "paperFeed()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Payment-terminal print traced as printRTC(); the deferred logon runs before it.
     */
    @Override
    public void printZReport(PaymentTerminal.TransactionData dat, boolean longExpose) throws PaymentProcessException {
        logOnIfEconomized();

        try {
            enterCriticalSection();


            try {
                logEntry("printRTC()");
                this.delegate.printZReport(dat, longExpose);
                logExit("printRTC()");
            } catch (PaymentProcessException e) {
                logFailure(e, "printRTC()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printRTC()");
                throw new PaymentProcessException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }

    /**
     * Payment-terminal print traced as printRTAP(); the deferred logon runs before it.
     */
    @Override
    public void printLastTransaction(PaymentTerminal.TransactionData dat, boolean debug) throws PaymentProcessException {
        logOnIfEconomized();

        try {
            enterCriticalSection();


            try {
                logEntry("printRTAP()");
                this.delegate.printLastTransaction(dat, debug);
                logExit("printRTAP()");
            } catch (PaymentProcessException e) {
                logFailure(e, "printRTAP()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printRTAP()");
                throw new PaymentProcessException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Capability flag forwarded without the section.
     */
    @Override
    public boolean isDepositAsOnlyItemAllowed() {
        return this.delegate.isDepositAsOnlyItemAllowed();
    }


    /**
     * Capability flag forwarded without the section.
     */
    @Override
    public boolean isDisplayAvailable() {
        return this.delegate.isDisplayAvailable();
    }


    /**
     * Capability flag forwarded without the section.
     */
    @Override
    public boolean isDepositReturnedInFirstLineAllowed() {
        return this.delegate.isDepositReturnedInFirstLineAllowed();
    }


    /**
     * Monitored as PRINT_CUSTOM_REPORT and traced as printCustomReport(); the deferred logon runs
     * first.
     */
    @Override
    public void printCashStatus(CashStatusReport item) throws PrinterException {
        logOnIfEconomized();

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.PRINT_CUSTOM_REPORT,
                    "");
        }

        try {
            enterCriticalSection();


            try {
                logEntry("printCustomReport()");
                this.delegate.printCashStatus(item);
                logExit("printCustomReport()");
            } catch (PrinterException e) {
                logFailure(e, "printCustomReport()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "printCustomReport()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Forwarded without the section.
     */
    @Override
    public DiscountMode getDiscountMode() {
        return this.delegate.getDiscountMode();
    }


    /**
     * Shows a message on the device inside the section, with no deferred logon; the monitoring
     * entry carries no text.
     */
    @Override
    public void displayMessage(String message, boolean playSound) throws PrinterException {
        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.DISPLAY_MESSAGE,
                    "");
        }

        try {
            enterCriticalSection();


            try {
                logEntry("displayMessage()");
                this.delegate.displayMessage(message, playSound);
                logExit("displayMessage()");
            } catch (PrinterException e) {
                logFailure(e, "displayMessage()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "displayMessage()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Ignores the given PrinterControl; the lock chosen in the constructor stays in use for the
     * wrapper's lifetime.
     */
    @Override
    public void setOwner(PrinterControl syncro) {
    }


    /**
     * Traced as setDeviceDateTime(); the timestamp is forwarded unchanged.
     */
    @Override
    public void setClock(CalendarDate vstamp) throws PrinterException {

        try {
            enterCriticalSection();


            try {
                logEntry("setDeviceDateTime()");
                this.delegate.setClock(vstamp);
                logExit("setDeviceDateTime()");
            } catch (PrinterException e) {
                logFailure(e, "setDeviceDateTime()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "setDeviceDateTime()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Traced as printCardPaymentDocument(), the same label printLines uses; only
     * PaymentProcessException is logged before it propagates.
     */
    @Override
    public void displayText(String[] text, String textColor) throws PaymentProcessException {

        try {
            enterCriticalSection();

            try {
                logEntry("printCardPaymentDocument()");
                this.delegate.displayText(text, textColor);
                logExit("printCardPaymentDocument()");
            } catch (PaymentProcessException e) {
                logFailure(e, "printCardPaymentDocument()");
                throw e;
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Forwarded without the section.
     */
    @Override
    public int getPaperLength() {
        return this.delegate.getPaperLength();
    }


    /**
     * Traced as vatInvoiceEnd(); the deferred logon runs first, and the connection is closed
     * afterwards when closeAfterCall is set.
     */
    @Override
    public void endReceipt(FiscalPrinter.Receipt rec, Decimal itemsRealAmount, FiscalPrinter.Discount tips, FiscalPrinter.SaleItem[] items, FiscalPrinter.AdditionalInfo[] recAdvInfo) throws PrinterException {
        logOnIfEconomized();

        try {
            enterCriticalSection();


            try {
                logEntry("vatInvoiceEnd()");
                this.delegate.endReceipt(rec, itemsRealAmount, tips, items, recAdvInfo);
                logExit("vatInvoiceEnd()");
            } catch (PrinterException e) {
                logFailure(e, "vatInvoiceEnd()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "vatInvoiceEnd()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Traced as getDeviceDateTime(); the delegate's date is returned from inside the section.
     */
    @Override
    public CalendarDate getClock() throws PrinterException {

        try {
            enterCriticalSection();


            try {
                logEntry("getDeviceDateTime()");
                CalendarDate stamp = this.delegate.getClock();
                logExit("getDeviceDateTime()");
                return stamp;
            } catch (PrinterException e) {
                logFailure(e, "getDeviceDateTime()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "getDeviceDateTime()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            leaveCriticalSection();
            if (this.closeAfterCall) {
                closeConnectionIfOwned();
            }
        }

    }


    /**
     * Forwarded without the section.
     */
    @Override
    public int getCount2() {
        return this.delegate.getCount2();
    }


    /**
     * Item-level package storno monitored with "Name: " plus the text; amount and pcnt are
     * forwarded unchanged under the fiscal-thread rule.
     */
    @Override
    public void stornoRecPackage(FiscalPrinter.Receipt rec, String text, Decimal amount, Decimal pcnt) throws PrinterException {

        if (!(delegate instanceof SpoofFiscalPrinter)) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.fiscalParent, PrinterFactory.PrinterSlots.STORNO_REC_PACKAGE,
                    "Name: " + text);
        }

        try {
            if (!this.fsThreadEnabled) {
                enterCriticalSection();
            }

            try {
                logEntry("stornoRecPackage()");
                this.delegate.stornoRecPackage(rec, text, amount, pcnt);
                logExit("stornoRecPackage()");
            } catch (PrinterException e) {
                logFailure(e, "stornoRecPackage()");
                throw e;
            } catch (Throwable e) {
                logFailure(e, "stornoRecPackage()");
                throw new PrinterException(e.getMessage());
            }
        } finally {
            if (!this.fsThreadEnabled) {
                leaveCriticalSection();
            }
        }

    }
}
