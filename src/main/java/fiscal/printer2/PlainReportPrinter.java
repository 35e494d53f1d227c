package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import decimal.Decimal;
import io.printer.connection.AppLogger;

/**
 * Adds the discounted value of the line to the receipt total before printing the line.
 */
class PlainReportPrinter extends FiscalPrinterCombo {
	
	PlainReportPrinter(PrefStore storage, PrefStore altStorage, AppLogger logger, CommPort port) {
		super(storage, altStorage, logger, port);
	}
	@Override
	public void printDiscountedLine(FiscalPrinter.Marker receipt, String name, String sym, FiscalPrinter.Vat vat, 
			Decimal qty, Decimal price, FiscalPrinter.Discount discount, String[] desc, String code) 
																		throws PrinterException {
		// The marker must be a FiscalPrinter3.Receipt; any other type throws ClassCastException, and
		// null gives a NullPointerException.
		FiscalPrinter3.Receipt stats = (FiscalPrinter3.Receipt) receipt;
		Decimal total = stats.total;
		total = total.add2(applyDiscount(qty, price, discount, getDiscountType()));
		stats.total = total;
		printReceipt(receipt, name, sym, vat, qty, price, discount, desc, code, false);
	}
}
