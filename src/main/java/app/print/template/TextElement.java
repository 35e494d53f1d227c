/*
 * Print element that carries a text size and a font object.
 */
package app.print.template;

public interface TextElement extends PrintElement {

	int getSize();

	Object getFont();

}
