package app.connection;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import app.transport.IdentifierResolver;
import app.version.Version;
import io.printer.connection.AppLogger;

public class ChannelFactory {
public static Session2.Endpoint createEndpoint(String host,int port) {
	return new SimpleEndpoint(host,port);
	}

/**
 * No identity resolver and an empty password code are passed.
 */
public static Channel2 createChannel(
		String host,               /* Adres serwera.*/
		int port,                  /* Adres portu.*/
		String service,            /* Identyfikator usługi UDR.*/
  		String device,
		String domain,
		Version version,           /* Identyfikator wersji.*/
		AppLogger log,             /* Kanał komunikat z logiem.*/
		int timeout,               /* Limit czasu, w milisekundach odczytu.*/
		boolean useHeartbeat,
		boolean useEncryption,     /* Wybiera sposób zaszyfrowania.*/
		boolean validateCerts      /* Czy akceptować tylko zatwierdzone certyfikaty.*/
		) throws ResourceException {
	return new RemoteResource(host,port,service,device,domain,log,null,version,timeout,useHeartbeat,useEncryption,"",validateCerts);  
	}

public static Channel2 createChannelWithKey(
		String host,               /* Adres serwera.*/
		int port,                  /* Adres portu.*/
		String service,            /* Identyfikator usługi UDR.*/
  		String device,
		String domain,
		IdentifierResolver identity,
		Version version,           /* Identyfikator wersji.*/
		AppLogger log,             /* Kanał komunikat z logiem.*/
		int timeout,               /* Limit czasu, w milisekundach odczytu.*/
		boolean useHeartbeat,
		boolean useEncryption,     /* Wybiera sposób zaszyfrowania.*/
  		String passwordCode,       /* Ciąg kodowy hasła dostępu do UDR. */
		boolean validateCerts      /* Czy akceptować tylko zatwierdzone certyfikaty.*/
		) throws ResourceException {
	return new RemoteResource(host,port,service,device,domain,log,identity,version,timeout,useHeartbeat,useEncryption,passwordCode,validateCerts);  
	}

/**
 * Builds a channel from a key-store file path; Session2 uses this when its key file is not empty.
 */
public static Channel2 createKeyStoreChannel(
		String host,               /* Adres serwera.*/
		int port,                  /* Adres portu.*/
		String keyStore,           /* Plik zawierajacy parametry szyfrowania, ma pierwszenstwo. */
		String keyPassword,        /* Hasło do certyfikatu, jeśli było ustawione. */
		String keyAlias,           /* Alias certyfikatu. */
		String storeType,
		String service,            /* Identyfikator usługi UDR.*/
  		String device,
		String domain,
		Version version,           /* Identyfikator wersji.*/
		AppLogger log,             /* Kanał komunikat z logiem.*/
		IdentifierResolver identity,
		int timeout,               /* Limit czasu, w milisekundach odczytu.*/
  		String password,
		boolean useHeartbeat,
		boolean validateCerts      /* Czy akceptować tylko zatwierdzone certyfikaty.*/
		) throws IOException, KeyManagementException ,KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException ,ResourceException{
	// The argument order differs from the stream variant, so keep the positions aligned when
	// editing.
	return new RemoteResource(host,port,keyStore,keyPassword,keyAlias,storeType,service,device,domain,log,identity,version,timeout,password,useHeartbeat,validateCerts);  
	}

/**
 * Builds a channel from in-memory key and data streams, which the caller owns and must keep open.
 */
public static Channel2 createStreamChannel(
		String host,               /* Adres serwera.*/
		int port,                  /* Adres portu.*/
		java.io.InputStream keyStore,/* Plik zawierajacy parametry szyfrowania. */
		String keyPassword,        /* Hasło do certyfikatu, jeśli było ustawione. */
		java.io.InputStream dataStore,
		String storeType,
		String service,            /* Identyfikator usługi UDR.*/
  		String device,
		String domain,
		Version version,           /* Identyfikator wersji.*/
		AppLogger log,             /* Kanał komunikat z logiem.*/
		IdentifierResolver identity,
		int timeout,               /* Limit czasu, w milisekundach odczytu.*/
  		String password,
		boolean useHeartbeat,
		boolean validateCerts      /* Czy akceptować tylko zatwierdzone certyfikaty.*/
		) throws Exception {
	return new RemoteResource(host,port,keyStore,keyPassword,dataStore,storeType,service,device,domain,log,identity,version,timeout,password,useHeartbeat,validateCerts);  
	}

/* Zapisuje adres serwera. */
private static class SimpleEndpoint implements Session2.Endpoint {
	private String host;
	private int port;

	public SimpleEndpoint(String address,int number) {
		host=address;
		port=number;
		}

	@Override
	public String getHost() { return host; }
	@Override
	public int getPort() { return port; }
	}
}
