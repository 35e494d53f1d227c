/*
 * Checked exception that carries only a message and an optional cause, with no extra state.
 */
package ecr.protocol;

public class PrinterException extends Exception {

	public PrinterException(String message) {
		super(message);
	}

	public PrinterException(String message, Throwable cause) {
		super(message, cause);
	}

}
