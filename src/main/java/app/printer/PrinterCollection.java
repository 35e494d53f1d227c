/*
 * Set of printers looked up by printer number, released together.
 */
package app.printer;

import java.util.List;

public interface PrinterCollection {
	Printer getPrinter(int printerNo);
	boolean hasPrinter(int printerNo);
	List<Printer> getPrinters();
	void dispose();
}
