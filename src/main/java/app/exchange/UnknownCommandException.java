package app.exchange;

/**
 * Rozkaz spoza ProtocolUtils.Command, dla którego nie ma nazwy funkcji serwera.
 */
public class UnknownCommandException extends Exception {

	public UnknownCommandException(String message) {
		super(message);
	}
}
