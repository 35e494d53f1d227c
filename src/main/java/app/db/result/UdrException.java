/*
 * Checked exception used across this package for missing fields, wrong types and absent rows.
 */
package app.db.result;

public class UdrException extends Exception {

	public UdrException(String message) {
		super(message);
	}

	/**
	 * The details argument is not stored. Only message and cause are passed on.
	 */
	public UdrException(String message, String details, Throwable cause) {
		super(message, cause);
	}

	public UdrException(String message, Throwable cause) {
		super(message, cause);
	}

}
