package app.rad3;

/**
 * Raised by the cloud API client when a call did not get a usable answer: no connection, a
 * transport error or a reply that could not be read. The engine reports it as a communication error.
 */
public class ServerDataException extends Exception {

	public ServerDataException(String message) {
		super(message);
	}

	public ServerDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
