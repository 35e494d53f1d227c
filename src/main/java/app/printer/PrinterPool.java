package app.printer;

import java.util.LinkedList;
import java.util.List;

import app.ui.AppContext;
import app.ui.PrefsStore;

/**
 * Printers are built from sections named configName followed by 1 through count, so "Kitchen" with
 * count 2 reads Kitchen1 and Kitchen2.
 */
public class PrinterPool implements PrinterCollection {

	List<Printer> printers = new LinkedList<>();

	public PrinterPool(String configName, int count) {
		PrefsStore prefs = AppContext.getInstance().getPrefs();

		for (int i=1 ; i<=count ; i++) {
			try {
				String confName = configName+i;
				// A section without a Port key throws here and is skipped, as is any failure while
				// building its printer.
				prefs.requireKey(confName, "Port");
				printers.add(new TextPrinter(confName));
			}
			catch (Exception e) {
				// -- ignore
			}
		}
	}


	/**
	 * When no printer has the number, a NullPrinter is returned rather than null, so callers can
	 * print without a check.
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
