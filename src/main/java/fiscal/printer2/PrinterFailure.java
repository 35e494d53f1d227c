/*
 * Checked exception with a message and, optionally, the exception that caused it.
 */
package fiscal.printer2;

/**
 * exception class
 * 
 */

public class PrinterFailure extends Exception {

	public PrinterFailure(String description) {
		super(description);
	}

	public PrinterFailure(String description, Exception cause) {
		super(description, cause);
	}
}
