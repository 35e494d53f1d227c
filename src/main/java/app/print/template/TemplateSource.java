/*
 * Looks up a print template by index and throws TemplateException when it cannot.
 */
package app.print.template;

public interface TemplateSource {

	PrintTemplate getTemplate(int templateIndex) throws TemplateException;

}
