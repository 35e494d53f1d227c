/*
 * Print element that exposes a size and an image object.
 */
package app.print.template;

public interface SizedElement extends PrintElement {

	int getSize();

	Object getImage();

}
