/*
 * Checked error for terminal connection and transfer failures, which can carry the underlying
 * cause.
 */
package app.terminal3;

public class TerminalException extends Exception {

	public TerminalException(String msg) {
		super(msg);
	}

	public TerminalException(String msg, Throwable e) {
		super(msg, e);
	}
}
