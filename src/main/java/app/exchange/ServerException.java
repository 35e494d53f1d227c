package app.exchange;

/**
 * Błąd zgłoszony przez serwer wymiany danych albo brak połączenia z nim. Niesprawdzany: metody
 * sesji serwera (app.session.ServerSession) go nie deklarują, a wołający go przechwytują.
 */
public class ServerException extends RuntimeException {

	public ServerException(String message) {
		super(message);
	}

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
