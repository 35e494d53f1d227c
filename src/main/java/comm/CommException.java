/*
 * Checked exception for port errors, optionally carrying the underlying cause.
 */
package comm;

public class CommException extends Exception {

	public CommException(String string) {
		super(string);
	}

	public CommException(String msg, Throwable x) {
		super(msg, x);
	}

}
