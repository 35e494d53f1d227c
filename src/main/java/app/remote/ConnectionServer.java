/*
 * Listens on a port in a dedicated accept thread and hands each accepted socket to a
 * RemoteConnection run on a cached thread pool. Each connection is tracked as an entry in a list
 * guarded by this object's lock. A daemon cleanup thread closes entries every 5 s once they are
 * flagged as lost or have never started, and drops those whose handler reports closed. run() acts
 * as a watchdog: when restartOnIdle is set and nothing was accepted for restartIdleSeconds, it
 * closes and reopens the listening socket. Shutdown arrives through the ResourceServer listener;
 * closeServer sets closing so the accept loop exits quietly, and run() ends once that thread has
 * died.
 */
package app.remote;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import app.report.MemoryReporter;
import app.transport.IdentifierResolver;
import app.version.Version;
import datetime.CalendarDate;
import datetime.DateUtils;
import io.printer.connection.AppLogger;
import resource.protocol.ConnectionListener;

class ConnectionServer implements Runnable {

	/**
	 * Bookkeeping for one connection. closed is set by the listener or by the idle check, and
	 * idleChecks counts consecutive cleanup passes in which the handler had not started.
	 */
	private class ClientEntry{
		boolean closed;
		int idleChecks;
		RemoteConnection handler;
		
		ClientEntry(RemoteConnection handler){
			this.handler = handler;
			idleChecks = 0;
		}
	}

	
	/**
	 * A lost connection sets the flag here; the handler is closed and removed on a later cleanup
	 * pass, about 5 s later.
	 */
	private class ClientEntryListener implements ConnectionListener
	{
		private ClientEntry clientEntry;
		
		public ClientEntryListener(ClientEntry clientEntry){
			this.clientEntry = clientEntry;
		}
		
		@Override
		public void onReconnected(){}
		
		@Override
		public void onConnectionLost(){
			clientEntry.closed = true;
			context.getLogger().log(java.util.logging.Level.INFO, "[TRunServer:connectionLost] Utrata połączenia z klientem zasobu zdalnego");
		}
	};
	
	/**
	 * Polls every 5 s until closeServer shuts the executor down; interrupts are ignored so polling
	 * continues.
	 */
	private class CleanupTask implements Runnable {

		@Override
		public void run() {
			while (!executor.isShutdown()) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {

				}
				removeFinishedClients();
			}
		}

	}

	
	/**
	 * Volatile because closeServer and restartServer write it while the accept thread and run()
	 * read it. While true, socket errors in the accept loop count as shutdown.
	 */
	private volatile boolean closing;
	private AppLogger logger = null;
	private ResourceServer context = null;
	private ServerSocket serverSocket = null;
	private SSLServerSocket sslServerSocket = null;
	private AcceptLoop acceptLoop = null;
	private Thread acceptThread = null;
	private SSLContext sslContext = null;
	private String serverName = "";

	private ExecutorService executor = Executors.newCachedThreadPool();
	private ArrayList<ClientEntry> clients = new ArrayList<ClientEntry>();
	private MemoryReporter memoryReporter = null;

	private int port;
	private int maxClients;
    /**
     * 1800 s is 30 minutes without an accepted connection before run() recreates the listening
     * socket.
     */
    private long restartIdleSeconds = 1800;
    /**
     * Time of the last heartbeat log in run(), written every 900000 ms (15 minutes).
     */
    private long lastRunCheck = 0L;
    private long lastThreadLog = 0L;
	private boolean useCompression;
	private boolean useEnhancedProtocol;
	private int iteratorBatchSize;
	private boolean restartOnIdle;
	private IdentifierResolver resolver;
	private Version serverVersion;

	
	/**
	 * Registers the close listener and opens a plain listening socket, throwing IOException if the
	 * port cannot be bound. The cleanup thread and idle watchdog start only when run() is
	 * executed.
	 */
	ConnectionServer(ResourceServer context, AppLogger logger, int port, Version serverVersion,
			IdentifierResolver resolver, boolean useCompression, int maxClients, boolean restartOnIdle, int iteratorBatchSize, boolean useEnhancedProtocol) throws IOException {
		this.maxClients = maxClients;
		this.context = context;
		this.logger = logger;
		this.port = port;
		this.serverVersion = serverVersion;
		this.useCompression = useCompression;
		this.useEnhancedProtocol = useEnhancedProtocol;
		this.iteratorBatchSize = iteratorBatchSize;
		this.restartOnIdle = restartOnIdle;
		this.resolver = resolver;
		
		context.getLogger().log(Level.INFO, "Uruchamiam serwer na porcie: " + Integer.toString(port));
		
		context.addListener(new ResourceServer.ServerListener() {
			@Override
			public void close()
			{
				closeServer();
			}
		});
		startServer();
	}

	/**
	 * Dumps each handler's state once the list holds 16 or more entries, at most once per 3600000
	 * ms (an hour). The first call logs because lastThreadLog starts at 0. Errors go to stderr so
	 * they cannot break addClient.
	 */
	private void logThreadList(){
		if(clients.size() < 16){
			return;
		}
		try{
			long n = System.currentTimeMillis();
			if (lastThreadLog == 0L || n > lastThreadLog + 3600000L) {
				lastThreadLog = n;
				logger.log(Level.INFO, "Lista watkow - poczatek");
				for (int i = 0; i < clients.size(); i++) {
					String description = clients.get(i).handler.describeState();
					logger.log(Level.INFO, description);
				}
				logger.log(Level.INFO, "Lista watkow - koniec");
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	
	/**
	 * maxClients of 0 or less means no limit. At the limit the connection is still added and run,
	 * but flagged first; with maxClients 5 and 5 entries, the sixth is flagged.
	 */
	private synchronized void addClient(ClientEntry client) {
		context.getLogger().log(Level.INFO, "Ilosc watkow = " + clients.size() + ", limit = " + maxClients);
		if (maxClients > 0 && clients.size() >= maxClients) {
			client.handler.setLimitReachedPublic();
		}
		clients.add(client);
		executor.submit(client.handler);
		logThreadList();
	}
	
	/**
	 * The counter resets whenever the handler has started, so only consecutive unstarted passes
	 * count; 10 passes at 5 s is roughly 50 s.
	 */
	private synchronized void removeFinishedClients(){
		for(int i=0; i<clients.size(); i++){
			ClientEntry entry = clients.get(i);
			
			if(!entry.handler.isStarted()){
				entry.idleChecks ++;
			}
			else{
				entry.idleChecks = 0;
			}
			
			// a handler that has not started after 10 checks is closed
			if(entry.idleChecks >= 10){
				entry.closed = true;
			}
			if(entry.closed){
				entry.handler.closeConnection();
			}
			// Closing may finish asynchronously, so an entry stays until a later pass sees
			// isClosed. The index steps back after removal so the following entry is not skipped.
			if(entry.handler.isClosed()){
				clients.remove(i);
				i--;
			}
		}
	}

	private synchronized void closeServer() {
		try {	
			for(int i=0; i<clients.size(); i++){
				clients.get(i).handler.closeConnection();
			}
			clients.clear();
			// Shutting the executor also ends CleanupTask, whose loop checks isShutdown.
			this.executor.shutdown();

			// closing is set before the sockets close, so the SocketException raised in the
			// blocked accept call is treated as a normal exit.
			this.closing = true;
			this.closeServerSocket();
			
			if(memoryReporter != null){
				memoryReporter.stop();
				memoryReporter = null;
			}
		}
		catch (Throwable e) {
			context.getLogger().logWithCause(java.util.logging.Level.INFO, "[TRunServer:closeServer] Błąd podczas zamykania połączenia serwera", e);
		}
		context.getLogger().log(java.util.logging.Level.INFO, "[TRunServer:closeServer] Zamknięcie połączenia serwera");
	}

	/**
	 * Closing the socket makes a blocked accept() throw in the accept thread. Both fields are
	 * nulled, which is why restartServer records which kind was open beforehand.
	 */
	private synchronized void closeServerSocket() {
		try {
			if (this.serverSocket != null) {
				this.serverSocket.close();
				this.serverSocket = null;
			}
			if (this.sslServerSocket != null) {
				this.sslServerSocket.close();
				this.sslServerSocket = null;
			}
		} catch (Throwable e) {
			context.getLogger().logWithCause(java.util.logging.Level.INFO, "[TRunServer:closeServerSocket] Błąd podczas zamykania połączenia serwera", e);
		}
		context.getLogger().log(java.util.logging.Level.INFO, "[TRunServer:closeServerSocket] Zamknięcie połączenia serwera");
	}

	private SSLServerSocket createSslServerSocket(SSLContext sslContext, int port) throws IOException {
		SSLServerSocketFactory factory = sslContext.getServerSocketFactory();
		SSLServerSocket sslSocket = (SSLServerSocket) factory.createServerSocket(port);
		// Clients must present a certificate, otherwise the TLS handshake fails.
		sslSocket.setNeedClientAuth(true);
		return sslSocket;
	}

	/**
	 * One instance per listening socket; a fresh one on each start resets the idle clock.
	 */
	private class AcceptLoop implements Runnable {

		private CalendarDate lastAcceptTime = DateUtils.now();

		/**
		 * Synchronized because the accept thread writes the time while the run() thread reads it.
		 */
		public synchronized CalendarDate getLastAcceptTime() {
			return this.lastAcceptTime.duplicate();
		}

		public synchronized void refreshLastAcceptTime() {
			this.lastAcceptTime = DateUtils.now();
		}

		@Override
		public void run() {
			context.getLogger().log(java.util.logging.Level.INFO, "[TServerRunImpl:run] wejscie");
						
			try {
				Socket socket = null;

				while (true) {
					socket = null;
					try {
						context.getLogger().log(java.util.logging.Level.INFO, "[TServerRunImpl:run] waiting for accept");
						if (sslServerSocket != null){
							socket = acceptSslSocket();
						}
						else{
							socket = serverSocket.accept();
						}
						// Refreshed whenever accept returns, which feeds the idle check in run().
						refreshLastAcceptTime();
						if (socket != null) {
							RemoteConnection connectionHandler = new RemoteConnection(socket, context.getLogger(), context, resolver, serverVersion, useCompression, iteratorBatchSize, useEnhancedProtocol, serverName);
							ClientEntry entry = new ClientEntry(connectionHandler);
							connectionHandler.setListener(new ClientEntryListener(entry));
							addClient(entry);
							// The socket now belongs to the handler, so clearing it keeps the
							// catch below from closing it.
							socket = null;
							context.getLogger().log(java.util.logging.Level.INFO, "[TServerRunImpl:run] new connection thread added");
						}
					} catch (Throwable e) {
						// During shutdown the error is rethrown to leave the loop; otherwise it is
						// logged, any socket not yet handed off is closed, and accepting
						// continues.
						if (closing) {
							throw e;
						}
						context.getLogger().logWithCause(java.util.logging.Level.INFO, "[TServerRunImpl:run] Błąd podczas oczekiwania na połączenie", e);
						if (socket != null) {
							try {
								socket.close();
							} catch (IOException ce) {
							}
						}
					}
				}
			} catch (SocketException e) {
				if (closing) {
					context.getLogger().log(java.util.logging.Level.INFO, "[TServerRunImpl:run] zamykanie, isClosing=true");
					context.getLogger().log(java.util.logging.Level.INFO, "[TServerRunImpl:run] wyjscie");
					return;
				}
				context.getLogger().logWithCause(java.util.logging.Level.INFO, "[TServerRunImpl:run] Błąd podczas oczekiwania na połączenie", e);
			} catch (Throwable e) {
				context.getLogger().logWithCause(java.util.logging.Level.INFO, "[TServerRunImpl:run] Błąd podczas oczekiwania na połączenie", e);
			}
			context.getLogger().log(java.util.logging.Level.INFO, "[TServerRunImpl:run] wyjscie");
		}

	}

	
	/**
	 * Reads the size under the same lock that guards list changes.
	 */
	private synchronized int clientCount(){
		return clients.size();
	}
	
	/**
	 * Waits up to 21 checks of 500 ms (about 10.5 s) for the old accept thread to die. It then
	 * reopens the same kind of socket, and startServer resets closing. If neither socket was open,
	 * nothing is restarted.
	 */
	private void restartServer() throws IOException {
		boolean restartNormal = serverSocket != null;
		boolean restartSsl = sslServerSocket != null;
		closing = true;
		closeServerSocket();
		if (this.acceptThread != null) {
			for (int i = 0; i <= 20 && this.acceptThread.isAlive(); i++) {
				try {
					Thread.sleep(500L);
				} catch (Throwable t) {
				}
			}
		}
		if (restartNormal) {
			startServer();
		}
		else if (restartSsl) {
			startSslServer();
		}
	}

	/**
	 * Any Throwable from accept is wrapped in an IOException that keeps its message and cause.
	 */
	private SSLSocket acceptSslSocket() throws IOException {
		try {
			return (SSLSocket) sslServerSocket.accept();
		}
		catch (Throwable t) {
			throw new IOException(t.getMessage(), t);
		}
	}

	private void startServer() throws IOException {
		context.getLogger().log(java.util.logging.Level.INFO, "[TRunServer.startServerImpl] - wejscie");
		// Reset before the new socket opens so the new accept loop does not treat its errors as
		// shutdown.
		closing = false;
		serverSocket = new ServerSocket(port);
		acceptLoop = new AcceptLoop();
		acceptThread = new Thread(acceptLoop);
		acceptThread.setName("ServerRunImpl");
		acceptThread.start();
	}

	private void startSslServer() throws IOException {
		context.getLogger().log(java.util.logging.Level.INFO, "[TRunServer.startServerImplSSL] - wejscie");
		closing = false;
		sslServerSocket = createSslServerSocket(sslContext, port);
		acceptLoop = new AcceptLoop();
		acceptThread = new Thread(acceptLoop);
		acceptThread.setName("SslServerRunImpl");
		acceptThread.start();
	}

	/**
	 * Starts the cleanup thread, then wakes every 5 s. It exits once closing is set and the accept
	 * thread has died, or when a restart throws.
	 */
	@Override
	public void run() {
        Thread cleanThread = new Thread(new CleanupTask(), "TRunServer:RunClean");
        cleanThread.setDaemon(true);
        cleanThread.start();
        context.getLogger().log(java.util.logging.Level.INFO, "[TRunServer:run] wejscie");
		lastRunCheck = System.currentTimeMillis();
		while (true) {
			try {
				Thread.sleep(5000);
			}
			catch (InterruptedException e) {
				logger.logWithCause(Level.SEVERE, "[TRunServer.run] - InterruptedException", e);
			}
            if (System.currentTimeMillis() - lastRunCheck > 900000L) {
                context.getLogger().log(java.util.logging.Level.INFO, "[TRunServer:run] loop");
                lastRunCheck = System.currentTimeMillis();
            }
			if (this.closing && !this.acceptThread.isAlive()) break;
            final CalendarDate lastAcceptTime = acceptLoop.getLastAcceptTime();
            // With the last accept at 10:00:00 and now 10:30:01, idleMillis is 1801000, above 1800
            // × 1000, so a restart runs if restartOnIdle is set.
            final long idleMillis = DateUtils.now().toDate().getTime() - lastAcceptTime.toDate().getTime();
			// restart the listening socket when nothing was accepted for too long
			if (this.restartOnIdle && idleMillis > this.restartIdleSeconds * 1000L) {
				final int clientCount = clientCount();
                context.getLogger().log(java.util.logging.Level.INFO, "[TRunServer:run] LastAcceptTime: " + lastAcceptTime.format2("yyyy.MM.dd HH:mm:ss:SSS") + ", Ilosc watkow: " + Integer.toString(clientCount));
				try {
                    context.getLogger().log(java.util.logging.Level.INFO, "[TRunServer:run] - restartServer");
					restartServer();
                    context.getLogger().log(java.util.logging.Level.INFO, "[TRunServer:run] - restartServer done");
				}
				catch (Throwable t) {
					logger.logWithCause(Level.SEVERE, "[TRunServer.run] - restartServer exception", t);
					break;
				}
			}
		}
        context.getLogger().log(java.util.logging.Level.INFO, "[TRunServer:run] wyjscie");
	}
	
	void startMemoryReporter()
	{		
		// The reporter is stored so that closeServer can stop and release it.
		memoryReporter = new MemoryReporter(600, 3600, context.getLogger(), "" , "");
	}

}
