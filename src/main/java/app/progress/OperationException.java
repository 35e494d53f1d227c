/*
 * Checked failure of an awaited operation; fromError separates a failure carrying an error text
 * from one raised without it, such as a wait timeout.
 */
package app.progress;

public class OperationException extends Exception {
	private boolean fromError;

	public OperationException() {
		super();
		this.fromError = false;
	}

	OperationException(String message, String cause) {
		super(cause);
		this.fromError = true;
	}
}
