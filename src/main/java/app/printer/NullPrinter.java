/*
 * Printer that ignores print and dispose calls, reporting 32 columns in both widths and printer
 * number -1.
 */
package app.printer;

import app.print.template.TemplateContext;

public class NullPrinter implements Printer {

	@Override
	public int getColumns() {
		return 32;
	}

	@Override
	public int getPrinterNo() {
		return -1;
	}

	@Override
	public void print(TemplateContext data) {
	}

	@Override
	public int getDoubleWidthColumns() {
		return 32;
	}

	@Override
	public void dispose() {
	}

}
