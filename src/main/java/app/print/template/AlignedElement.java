/*
 * Print element that adds a width, a color and a left, center or right alignment.
 */
package app.print.template;

public interface AlignedElement extends PrintElement {

	public enum Alignment {
		Left,
		Center,
		Right
	}

	int getWidth();

	Object getColor();

	Alignment getAlignment();

}
