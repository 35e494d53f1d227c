/*
 * Contract for an output device: its number, line widths in columns, template printing and
 * release.
 */
package app.printer;

import app.print.template.TemplateContext;
import app.print.template.TemplateException;

public interface Printer {
	int getColumns();
	int getPrinterNo();
	void print(TemplateContext data) throws TemplateException;
	int getDoubleWidthColumns();
	void dispose();
}
