package resource.protocol;

/**
 * Zdarzenia połączenia z zasobem zdalnym: utrata połączenia i jego przywrócenie.
 */
public interface ConnectionListener {
	void onConnectionLost();
	void onReconnected();
}
