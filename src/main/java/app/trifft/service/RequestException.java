package app.trifft.service;

/** Raised when reading the service response failed or the service rejected the operation. */
public class RequestException extends Exception {

	public RequestException(String message) {
		super(message);
	}

	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}

}
