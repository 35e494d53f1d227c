/*
 * Prints a template against a context for a number of copies, optionally feeding and cutting
 * afterwards.
 */
package app.print.template;

public interface TemplatePrinter {

	void print(PrintTemplate template, TemplateContext context, int copies, boolean feedAfter, boolean cut) throws TemplateException;

}
