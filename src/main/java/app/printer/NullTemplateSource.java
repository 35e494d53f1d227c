/*
 * Template data source that knows no variables: every lookup and format call yields an empty
 * string, and every line measures one unit wide and tall.
 */
package app.printer;

import app.print.template.TemplateContext;

public class NullTemplateSource implements TemplateContext {

	@Override
	public boolean isKnown(String variable) {
		return false;
	}

	@Override
	public String formatValue(String value, int length, int frameWidth, String form) {
		return "";
	}

	@Override
	public int measureWidth(String line) {
		return 1;
	}

	@Override
	public int measureHeight(String line) {
		return 1;
	}

	@Override
	public String resolveValue(String name, String args) {
		return "";
	}

}
