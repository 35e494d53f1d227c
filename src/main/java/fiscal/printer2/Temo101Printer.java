/*
 * A driver built on BaseFiscalPrinter. It reports no extended status and does nothing before a
 * cash status report. A sale goes out as one command built from a single payment line chosen by
 * selectPaymentMethod, followed by an optional cashier block, with a checksum appended before
 * sending. printPaymentWithMethods reuses printPlnPayment with that same chosen value.
 */
package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

class Temo101Printer extends BaseFiscalPrinter {





    public Temo101Printer(PrefStore prefs, PrefStore prefs2, AppLogger logger, CommPort commPort) {
        super(prefs, prefs2, logger, commPort);
    }





    @Override
    protected void beforeReport(FiscalPrinter.CashStatusReport report) {

    }


    @Override
    protected boolean hasExtendedStatus() {
        return false;
    }


    @Override
    public void printSale(FiscalPrinter.Cashier receipt, String cashierNumber, String customerId, String terminal, FiscalPrinter.Payment[] items) throws PrinterException {
        FiscalPrinter.Payment paymentMethod = selectPaymentMethod(items);
        String seller = this.loggedOnEcrNumber;
        // The block needs both an ECR number and a cashier. It holds the ECR number fitted to 8
        // characters and the encoded cashier name fitted to 17 (8 + 9), each followed by \r.
        String cashierSection = (seller != null && this.loggedOnCashier != null)
                        ? String.format("%s\r%s\r", StringUtils.fit(seller, 8),
                                StringUtils.fit(encodeText(getCashierName(this.loggedOnCashier)), 8 + 9)) : "";
        // The amount comes from the selected payment line and is formatted with two decimals; the
        // cashier block is left out when the cashier logins are printed.
        String bundle = "\u001bP0#d" + paymentMethod.getValue().format("0.00")
                + "/"
                        + ((!printCashierLogins) ? cashierSection : "");
        // The checksum covers the finished bundle, so any change to the command text must happen
        // before this line.
        bundle = appendChecksum(bundle);
        sendCommand(bundle);
    }


    @Override
    public void printPaymentWithMethods(FiscalPrinter.Cashier receipt, String number, String customerId, String terminal, FiscalPrinter.Payment[] items) throws PrinterException {
        // Passes the chosen line's value as the amount, with customerId and terminal in the last
        // two argument positions.
        this.printPlnPayment(receipt, number, selectPaymentMethod(items).getValue(), customerId, terminal);
    }
}
