package app.connection;

/**
 * Błąd połączenia z serwerem lub zasobem zdalnym po stronie klienta.
 */
public class ResourceException extends Exception {

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
