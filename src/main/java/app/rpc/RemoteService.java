/*
 * Extends Service2 with a remote session: login and connect return a Pairing, fetchToken returns
 * Tokens, and isConnected and disconnect manage the session; Options holds enabled, secure and
 * server-name settings.
 */
package app.rpc;

import decimal.Decimal;
import service.registry.Service2;

public interface RemoteService extends Service2 {
/** Parametry połączenia. */
public class Options {
    public boolean enabled;
    public boolean secure;
    public String serverName;
	}

String getServerName();
Options getLastError();
int getRetryCount();
Pairing connect(String userName, Decimal amount, String comment, String desc, boolean silent) throws ApiException;
Pairing login(String username, String password) throws ApiException;
/** Zwraca informację, czy właśnie przebiega sesja. */
boolean isConnected();
/** Rozłącza urządzenie i kończy sesję. */
void disconnect() throws ApiException;
Tokens fetchToken(String user) throws Exception;
}
