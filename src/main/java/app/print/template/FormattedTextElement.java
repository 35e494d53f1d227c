/*
 * Aligned print element that also carries a format string for its text.
 */
package app.print.template;

public interface FormattedTextElement extends AlignedElement {

	String getFormat();

}
