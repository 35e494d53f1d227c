/*
 * Starts a receipt on this printer by sending checksummed escape frames. Any receipt still open is
 * ended first. The cashier, ECR number and description are then stored in fields, and a header
 * frame carrying the name and the merchant's address and NIP is sent. The method waits for the
 * printer to become ready and then records and returns a new FiscalSale as the current
 * transaction.
 */
package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import datetime.CalendarDate;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

class InnovaDF1BPrinter extends DocumentPrinterBase {

    public InnovaDF1BPrinter(PrefStore prefs, PrefStore scriptPrefs,
                             AppLogger lg, CommPort cp) {
        super(prefs, scriptPrefs, lg, cp);
    }

    @Override
    public Receipt beginReceipt(Cashier csh, String dptIds, String saleId, FiscalSettings settings, String oName, String invoiceDescription, CalendarDate transactionDate, Address merchantAddress, Address buyerAddress, String operator, InvoiceInfo invoiceInfo, Callback callback)
            throws PrinterException {
        {
            // Close a receipt that is still open
            if (isReceiptOpen()) {
                // The open-receipt frame goes through sendCommand, while the header below goes
                // through sendFrame. Both are checksummed with appendChecksum.
                sendCommand(appendChecksum("\u001bP" +
                        "0" + "$" +
                        "e"
                ));
            }

            receiptCashier = csh;
            // The stored abbreviation comes from the merchant address, not from a buyer address.
            // buyerAddress, settings and the other trailing parameters are not read here.
            buyerNameAbbrev = merchantAddress.getNameAbbrev();

            receiptEcrNumber = dptIds;
            this.invoiceDescription = invoiceDescription;

            // The block combines the name, the street and "city zip" under a limit of 47. The name
            // passed as oName is separately fitted to 15 characters.
            String merchantAddressBlock = formatAddressBlock(
                    merchantAddress.getName(),
                    merchantAddress.getStreetBuildingApartment(),
					merchantAddress.getCity() + " " + merchantAddress.getZipCode(),
                    47);

            String merchantName = oName;

            sendFrame(appendChecksum("\u001bP" +

                    "0" + ";" +
                    "0" + ";" +
                    "1" + ";" +
                    "0" + ";" +
                    "0" + ";" +
                    "0" + ";" +
                    "0" + "$" +

                    "h" +
                    StringUtils.fitToWidth(merchantName, 15) +

                    "\r" +
                    merchantAddressBlock + "\r" +
                    StringUtils.formatWithChar(merchantAddress.getNip(), 10, 13, '-') + "\r"));
            // The transaction object is created only after the printer reports ready. A printer
            // exception before this point leaves currentTransaction unchanged.
            waitUntilReady();
        }

        currentTransaction = new FiscalSale(saleId, 0);
        return currentTransaction;
    }
}
