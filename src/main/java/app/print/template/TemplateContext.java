/*
 * Supplies field data and measurements to rendering: it checks whether a field is known, formats
 * or resolves field values, and measures text width and height.
 */
package app.print.template;

public interface TemplateContext {

	boolean isKnown(String field);

	String formatValue(String field, int codepage, int columnWidth, String format);

	int measureWidth(String text);

	int measureHeight(String text);

	String resolveValue(String field, String format);

}
