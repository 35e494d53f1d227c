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

public class PrinterFactory {

	/**
	 * Loads a print document from an app resource id. The resource name is read first so that a
	 * failed load can report which file is missing.
	 */
	public static PrintDocument loadFormat(int resource) {
		String name = null;
		try {
			String wholeResource = AppContext.current().getResources().getResourceName(resource);
			// Keeps only the part after the last "/". For "pkg:layout/receipt" this gives
			// "receipt", which the error message then shows as "receipt.xml".
			name = wholeResource.substring(wholeResource.lastIndexOf("/") + 1, wholeResource.length());
			return DocumentLoader.loadDocument(resource);
		} catch (Exception e) {
			throw new RuntimeException("Brak pliku " + name + ".xml w repozytorium");
		}
	}

	/**
	 * Builds a NonFiscalPrinter from the given driver, the text formats keyed by template name,
	 * the preferences and the shop settings.
	 */
	public static NonFiscalPrinter createPrinter(PrinterDriver printer, HashMap<String, Bundle2> hashMap, PrefStore reader, FiscalSettings fiscalSettings) {
		return new NonFiscalPrinter(printer, hashMap, reader, fiscalSettings);
	}
}
