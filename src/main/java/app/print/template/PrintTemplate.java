/*
 * Top-level print template with a width, its sections and the font names it uses.
 */
package app.print.template;

public interface PrintTemplate {

	int getWidth();

	PrintSection[] getSections();

	String[] getFontNames();

}
