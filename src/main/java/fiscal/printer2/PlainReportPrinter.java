/*
 * Printer variant whose record printing adds each line's discounted value to the receipt's running
 * total before printing the item.
 */
package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import decimal.Decimal;
import io.printer.connection.AppLogger;

class PlainReportPrinter extends FiscalPrinterCombo {
	
	PlainReportPrinter(PrefStore storage, PrefStore altStorage, AppLogger logger, CommPort port) {
		super(storage, altStorage, logger, port);
	}
	@Override
	public void printRecord(FiscalPrinter.Receipt receipt, String name, String sym, FiscalPrinter.VatRate vat, 
			Decimal qty, Decimal price, FiscalPrinter.Discount discount, String[] desc, String code) 
																		throws PrinterException {
		// The marker must be a FiscalPrinter3.ReceiptState; any other type throws ClassCastException, and
		// null gives a NullPointerException.
		FiscalPrinter3.ReceiptState stats = (FiscalPrinter3.ReceiptState) receipt;
		Decimal total = stats.total;
		// The value applyDiscount returns for this quantity, price and discount mode is stored
		// before printItem runs, so the total already counts the line even if printing then
		// throws.
		total = total.add2(applyDiscount(qty, price, discount, getDiscountMode()));
		stats.total = total;
		printItem(receipt, name, sym, vat, qty, price, discount, desc, code, false);
	}
}
