package resource.protocol;

/**
 * Błąd wymiany pakietów protokołu zasobów zdalnych.
 */
public class ProtocolException extends Exception {
	public ProtocolException(String message) {
		super(message);
	}
}
