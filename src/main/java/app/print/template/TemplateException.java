/*
 * Checked exception that template sources and printers throw, with an optional cause.
 */
package app.print.template;

public class TemplateException extends Exception {

	public TemplateException(String message) {
		super(message);
	}

	public TemplateException(String message, Throwable cause) {
		super(message, cause);
	}
}
