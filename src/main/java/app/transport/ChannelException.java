/*
 * Checked exception for channel failures, built from a message and optionally a cause.
 */
package app.transport;

public class ChannelException extends Exception {

	ChannelException(String message) {
		super(message);
	}

	ChannelException(String message, Throwable clause) {
		super(message, clause);
	}
}
