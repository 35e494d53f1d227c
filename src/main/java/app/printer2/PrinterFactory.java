/*
 * Loads print formats from the app's raw resources and builds NonFiscalPrinter instances.
 * loadTextFormats fills the template map that the printer's printTemplate looks up by name.
 * createPrinter passes that map, the preferences and the shop settings straight to the
 * constructor.
 */
package app.printer2;

import app.print.template.TemplateException;
import app.report.PrefStore;
import app.ui.AppContext;
import fiscal.settings.FiscalSettings;
import print.document.DocumentLoader;
import print.document.PrintDocument;
import print.document.PrinterDriver;
import service.Bundle2;

import java.util.HashMap;

import pl.com.galnolix.android.andropos.R;

public class PrinterFactory {

	/**
	 * Derives the file name only for the error message: a resource name such as
	 * "pkg:raw/txt_fiscal_receipt" becomes "txt_fiscal_receipt". Any exception turns into a
	 * RuntimeException whose message uses that name, which stays null if getResourceName itself
	 * fails; the original exception is not attached.
	 */
	public static PrintDocument loadFormat(int resource) {
		String name = null;
		try {
			String wholeResource = AppContext.current().getResources().getResourceName(resource);
			name = wholeResource.substring(wholeResource.lastIndexOf("/") + 1, wholeResource.length());
			return DocumentLoader.loadDocument(resource);
		} catch (Exception e) {
			throw new RuntimeException("Brak pliku " + name + ".xml w repozytorium");
		}
	}

	/**
	 * The text formats of the plain (matrix) printer, keyed by the names NonFiscalPrinter prints
	 * them under (its messages name each file Txt + name + .xml).
	 */
	public static HashMap<String, Bundle2> loadTextFormats() {
		HashMap<String, Bundle2> formats = new HashMap<>();
		// Loads each format eagerly, so one missing resource makes the whole call throw.
		formats.put("FiscalReceipt", loadFormat(R.raw.txt_fiscal_receipt));
		formats.put("FiscalLogInOut", loadFormat(R.raw.txt_fiscal_log_in_out));
		formats.put("FiscalCashInOut", loadFormat(R.raw.txt_fiscal_cash_in_out));
		formats.put("FiscalCashierReport", loadFormat(R.raw.txt_fiscal_cashier_report));
		formats.put("FiscalDailyReport", loadFormat(R.raw.txt_fiscal_daily_report));
		formats.put("FiscalCustomReport", loadFormat(R.raw.txt_fiscal_custom_report));
		formats.put("TransportOrder", loadFormat(R.raw.txt_transport_order));
		return formats;
	}

	public static NonFiscalPrinter createPrinter(PrinterDriver printer, HashMap<String, Bundle2> hashMap, PrefStore reader, FiscalSettings fiscalSettings) {
		return new NonFiscalPrinter(printer, hashMap, reader, fiscalSettings);
	}
}
