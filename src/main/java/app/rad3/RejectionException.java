package app.rad3;

/**
 * Raised by the cloud API client when the service answered but refused the request (an error
 * returned by the service). The engine reports it as "Błąd zwrócony przez serwis"; a queued receipt
 * refused this way is dropped instead of retried.
 */
public class RejectionException extends Exception {

	public RejectionException(String message) {
		super(message);
	}
}
