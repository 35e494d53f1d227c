/*
 * Keeps one client session to a remote data service. connect walks the endpoint list in order and
 * keeps the first channel the factory can build, using the key-store factory methods when key
 * material was given and the plain one otherwise. sendAndReceive wraps a request as an Echo call
 * through EchoTask, run either inline or on a daemon thread that reports progress to an Operation.
 * A StateListener added to each new channel keeps the synchronized connected flag in step with
 * channel events, and closeConnection releases and closes the channel and clears that state.
 */
package app.connection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.logging.Level;

import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.UdrException;
import app.progress.Operation;
import app.progress.OperationException;
import app.progress.ProgressListener;
import app.transport.XmlConverter;
import app.version.Version;
import app.version.Versions;
import io.printer.connection.AppLogger;
import lombok.SneakyThrows;
import resource.protocol.ConnectionListener;

public class Session2 implements Connection {
/**
 * Set through the synchronized setConnected by the connect loops and by StateListener callbacks.
 */
private boolean connected=false;
protected String user="";
protected String password="";
protected String host="";
private final String keyStoreType;
private final InputStream keyStream;
private final InputStream dataStream;
private final String keyPassword;
private boolean useSsl=false;
private boolean validateCertificates=false;
/**
 * Always empty after the constructor, so connect takes the secure path only when a key stream was
 * given.
 */
private final String keyFile;
private final String keyAlias;
/**
 * Multiplied by 1000 when passed to the factory, whose timeout parameter is in milliseconds; for
 * example 60 becomes 60000.
 */
private int timeoutSeconds=60000;
private ConnectionListener listener=null;
private Endpoint[] endpoints; //!< Punkty dostępowe serwera.
protected AppLogger logger; //!< Zapisywanie do logu.
protected Version statistics; //!< Numer i wersja serwera.
protected Channel2 channel=null; //!< Kanał komunikacji.

/* Uruchamia wątek tylko do komunikacji. */
static class EchoTask implements Runnable {
	private Channel2 channel; //!< Komunikacja z serwerem.
	private AppLogger logger; //!< Zapisywanie do logu.
	/**
	 * params and progress are set by the caller before run; result and error are read by the
	 * caller afterwards, because run stores failures here instead of throwing.
	 */
	Struct params=null;//!< Parametry. 
	Struct result=null; //!< Odpowiedź serwera.
	ResourceException error=null; //!< Kod błędu.
	Operation progress=null; //!< Postęp.

	public EchoTask(Channel2 comm,AppLogger log) {
		channel=comm;
		logger=log;
		}

	@Override
	public void run() {
		try {
			MapStruct request=RemoteCalls.buildRequest(RemoteCalls.Operation.echo);
			request.putStruct("Params",params);
			if(progress!=null)
				progress.setProgress(ProgressListener.ProgressUnit.PERCENT,50);
			Struct response=channel.transmit(request);
			// A response without a true Result goes to checkException, which throws only if its
			// Exception struct has a Message; otherwise result stays null.
			if(!RemoteCalls.hasResult(response))
				RemoteCalls.checkException(response);
			else {
				result=response.getStruct("Return");
				if(progress!=null)
					progress.setProgress(ProgressListener.ProgressUnit.PERCENT,100);
				}
			} 
		catch(ResourceException code) {
			if(logger!=null)
				logger.logWithCause(Level.SEVERE,"Błąd przy pobieraniu informacji z serwera",code); 
			error=code;
			} 
		catch(Exception code) {
			if(logger!=null)
				logger.logWithCause(Level.SEVERE,"Błąd przy pobieraniu informacji z serwera",code); 
			error=new ResourceException("Błąd przy pobieraniu informacji z serwera",code);
			} 
		finally {
			if(progress!=null)
				progress.release();
			}
		}
	}

protected Session2(
		Endpoint[] endpointList, /* Lista adresów potencjalnych serwerów.*/
		AppLogger log,           /* Kanał komunikacji z logiem.*/
		String dbName,
		String userName,
		InputStream keyStore,/* Plik zawierajacy parametry szyfrowania. */
		String keyPass,      /* Hasło do certyfikatu, jeśli było ustawione. */
		InputStream dataStore,
		String storeType,
		int timeout,         /* Limit czasu, w sekundach odczytu.*/
		Version version,     /* Identyfikator wersji klienta. */
		boolean validateCert,/* Czy akceptować tylko zatwierdzone certyfikaty. */
		String userPassword
		) {
	logger=log;
	statistics=version;
	endpoints=endpointList;
	host=new String(dbName);
	user=new String(userName);
	keyFile="";
	keyPassword=keyPass;
	keyAlias="";
	keyStoreType=storeType;
	// Streams without mark support are wrapped in a BufferedInputStream, then marked at their
	// current position.
	if(keyStore!=null && !keyStore.markSupported()) 
		keyStream=new BufferedInputStream(keyStore);
	else
		keyStream=keyStore;
	if(keyStream!=null)
		keyStream.mark(0);
	if(dataStore!=null && !dataStore.markSupported()) 
		dataStream=new BufferedInputStream(dataStore);
	else
		dataStream=dataStore;
	if(dataStream!=null)
		dataStream.mark(0);
	timeoutSeconds=timeout;
	useSsl=false;
	validateCertificates=validateCert;
	password=new String(userPassword);
	}

@Override
public void setEndpoints(Endpoint[] list) {
	endpoints=list;
	}

@Override
public Version getStatistics() {
	return channel!=null ? channel.getStatistics():Versions.defaultVersion();
	}

@Override
public void connect() {
	if(!keyFile.isEmpty() || keyStream!=null)
		connectSecure();
	else
		connectPlain();
	}

private void connectPlain() {
	// Tries endpoints in list order and stops at the first channel built without a
	// ResourceException; an empty list leaves the connected flag as it was.
	for(int i=0;i<endpoints.length;++i) {
		try {
			String url=endpoints[i].getHost();
			int port=endpoints[i].getPort();
			if(logger!=null) {
				String message=String.format("Proba polaczenia z serwerem o adresie:  %s:%s",url,Integer.toString(port));
				logger.log(Level.INFO,message);
				}
			// The session's host and user fields go in as the factory's device and domain
			// arguments, heartbeat is off and useSsl is false.
			channel=ChannelFactory.createChannelWithKey(url,port,RemoteCalls.serviceName(),host,user,XmlConverter.createStructFactory(),statistics,logger,timeoutSeconds*1000,false,useSsl,password,validateCertificates);
			setConnected(true);
			channel.addListener(new StateListener());
			if(logger!=null) {
				String message=String.format("Jest polaczenie z serwerem o adresie:  %s:%s",url,Integer.toString(port));
				logger.log(Level.INFO,message);
				}
			}
		catch(ResourceException code) {
			if(logger!=null)
				logger.logWithCause(Level.SEVERE,"Błąd połączenia z serwerem",code);
			setConnected(false);
			}
		if(isConnected())
			break;
		}
	}

private void connectSecure() {
	// Same loop as connectPlain but catches any Exception, since the key-store factory methods
	// declare checked key and certificate exceptions.
	for(int i=0;i<endpoints.length;++i) {
		try {
			String url=endpoints[i].getHost();
			int port=endpoints[i].getPort();
			if(logger!=null) {
				String message=String.format("Proba polaczenia z serwerem o adresie:  %s:%s",url,Integer.toString(port));
				logger.log(Level.INFO,message);
				}
			if(!keyFile.isEmpty()) {
				channel=ChannelFactory.createKeyStoreChannel(url,port,keyFile,keyPassword,keyAlias,keyStoreType,RemoteCalls.serviceName(),host,user,statistics,logger,XmlConverter.createStructFactory(),timeoutSeconds*1000,null,false,validateCertificates);
				}
			else if(keyStream!=null) {
				channel=ChannelFactory.createStreamChannel(url,port,keyStream,keyPassword,dataStream,keyStoreType,RemoteCalls.serviceName(),host,user,statistics,logger,XmlConverter.createStructFactory(),timeoutSeconds*1000,null,false,validateCertificates);
				}
			setConnected(true);
			channel.addListener(new StateListener());
			if(logger!=null) {
				String message=String.format("Jest polaczenie z serwerem o adresie:  %s:%s",url,Integer.toString(port));
				logger.log(Level.INFO,message);
				}
			}
		catch(Exception code) {
			if(logger!=null)
				logger.logWithCause(Level.SEVERE,"Błąd połączenia z serwerem",code);
			setConnected(false);
			}
		if(isConnected())
			break;
		}
	}

@Override
public void closeConnection() {
	// A release failure is only logged; close still runs in finally, and the reference and flag
	// are cleared even when there was no channel.
	if(channel!=null) {
		try {
			channel.release();
			} 
		catch(ResourceException code) {
			if(logger!=null)
				logger.logWithCause(Level.SEVERE,"Błąd podczas zamykania połączenia",code);
			}
		finally {
			if(channel!=null)
				channel.close();
			}
		}
	channel=null;
	connected=false;
	}

@Override
@SneakyThrows
public Struct sendAndReceive(Struct request,Operation operation) { 
	// Needs both a channel and the connected flag; otherwise, and also when the task ends with
	// neither error nor result, the no-connection exception below is thrown.
	if(channel!=null && isConnected()) {
		EchoTask task=new EchoTask(channel,logger);
		task.params=request; 
		task.progress=operation;
		// With an Operation the task runs on a daemon thread while this thread waits in await;
		// without one it runs inline on the caller's thread.
		if(operation!=null) {
			operation.setProgress(ProgressListener.ProgressUnit.PERCENT,10);
			Thread loader=new Thread(task,"SendAndReceiveEcho");
			loader.setDaemon(true);
			loader.start();
			try {
				operation.await();
				} 
			catch(OperationException code) {
				if(logger!=null)
					logger.log(Level.SEVERE,"Błąd przy pobieraniu informacji z serwera, operacja przerwana"); 
				// An OperationException from await becomes a ResourceException; the worker thread
				// is not stopped here.
				throw new ResourceException("Błąd przy pobieraniu informacji z serwera, operacja przerwana");
				}
			} else
			task.run();
		if(task.error!=null)
			throw task.error;
		else if(task.result!=null)
			return task.result;
		}
	if(logger!=null)
		logger.log(Level.SEVERE,"Błąd przy pobieraniu informacji z serwera, brak połączenia"); 
	throw new ResourceException("Błąd przy pobieraniu informacji z serwera, brak połączenia");
	}

/**
 * Added to each channel that connect creates, it mirrors channel events into the connected flag
 * and forwards them to listener when one is set.
 */
private class StateListener implements ConnectionListener {
	@Override
	public synchronized void onReconnected() {
		setConnected(true);
		if(listener!=null)
			listener.onReconnected();
		}

	@Override
	public synchronized void onConnectionLost() {
		setConnected(false);
		if(listener!=null)
			listener.onConnectionLost();
		}
	}

private synchronized void setConnected(boolean state) {
	connected=state;
	}

@Override
public synchronized boolean isConnected() {
	return connected;
	}

/** Punkt dostępowy serwera. */
public interface Endpoint {
	String getHost();
	int getPort();
	}
}
