package config;

/**
 * Wyjątek zgłaszany przy operacjach interfejsów
 */
public class MonitoringException extends Exception
{
	/**
	 * Konstruktor
	 * @param komunikat tekst komunikatu zgłaszanego wyjątku
	 */
	public MonitoringException(String komunikat)
	{
		// The message is passed unchanged to Exception.
		super(komunikat);
	}

	/**
	 * Konstruktor
	 * @param komunikat tekst komunikatu zgłaszanego wyjątku
	 * @param przyczyna wyjątek będący bezpośrednią przyczyną zgłoszenia wyjątku
	 */
	public MonitoringException(
		String komunikat,
		Throwable przyczyna)
	{
		// The cause is kept so callers can reach the underlying failure.
		super(komunikat, przyczyna);
	}


} //class MonitoringException
