/*
 * Builds printers from numbered preference sections once, at construction, then serves them by
 * their configured printer number. Section names are the prefix plus 1 to count, so prefix P with
 * count 3 tries P1, P2 and P3.
 */
package app.printer;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import app.report.ReportException;
import app.ui.AppContext;
import app.ui.PrefsStore;

public class PrinterPool implements PrinterCollection {

	List<Printer> printers = new LinkedList<>();

	public PrinterPool(String configName, int count) {
		PrefsStore prefs = AppContext.getInstance().getPrefs();

		for (int i=1 ; i<=count ; i++) {
			String confName = configName+i;
			try {
				// A section without a Port key throws here and is skipped; a failure while building
				// its printer skips it too, but is logged.
				prefs.requireKey(confName, "Port");
				printers.add(new TextPrinter(confName));
			}
			catch (ReportException e) {
				// -- ignore
			}
			catch (Exception e) {
				AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd utworzenia drukarki " + confName, e);
			}
		}
	}


	/**
	 * Returns the first printer whose number matches, or a new NullPrinter, so callers can print
	 * without a null check; hasPrinter tells the two cases apart.
	 */
	@Override
	public Printer getPrinter(int printerNo) {
		for (Printer printer: printers)
			if (printer.getPrinterNo()==printerNo)
				return printer;
		return new NullPrinter();
	}

	@Override
	public boolean hasPrinter(int printerNo) {
		for (Printer printer: printers)
			if (printer.getPrinterNo()==printerNo)
				return true;
		return false;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it alter the pool.
	 */
	@Override
	public List<Printer> getPrinters() {
		return printers;
	}

	@Override
	public void dispose() {
		for (Printer printer: printers)
			printer.dispose();
	}

}
