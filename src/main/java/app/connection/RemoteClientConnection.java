/*
 * Runs one client socket connection that exchanges Struct packets through a Channel2, using a
 * polling loop in run() plus a short-lived daemon waiter thread that receives one packet at a
 * time. Callers queue a request with sendStruct or sendStructWithId, then block in receiveStruct,
 * which polls receivedQueue for a packet carrying the same id. The waiter files replies there,
 * answers pings straight away and serves iterator batch requests by queuing responses. The queues
 * and flags are shared between threads through small synchronized accessors. run() must be running
 * on its own thread for anything queued to leave, and closeConnection stops it.
 */
package app.connection;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLSocket;

import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;

import app.transport.Channel2;
import app.transport.IdentifierResolver;
import app.transport.Packet;
import app.transport.XmlConversionException;
import app.transport.XmlConverter;

import io.printer.connection.AppLogger;

import resource.protocol.ConnectionListener;
import resource.protocol.IteratorFetcher;
import resource.protocol.MessageUtil;

// Supports receiving requests for resources, receiving replies to resource requests,
// and sending resource requests:
@SuppressLint("NewApi")
class RemoteClientConnection implements Runnable {
	
	// Resource requests which have not been sent are stored here:
	private ArrayList<QueuedPacket> sendQueue;
	
	// Sent resource requests for which replies have not been received are stored here:
	private ArrayList<QueuedPacket> pendingQueue;
	
	// Received packets are stored here before processing next request from client:
	private ArrayList<Packet> receivedQueue;
	
	// Last error that occured while sending or receiving:
	private XmlConversionException lastError;
	
	// Used for sending and receiving packets:
	private Channel2 channel;
	
	// Number of milliseconds between successive sends on receives:
	private int pollInterval;
	
	// If true, the loops pause for pollInterval between iterations:
	private boolean retryEnabled = true;
	
	//Used to track inactivity to determine when to send a ping packet
	private long lastActivity;
	/**
	 * Set to the current time just before a channel send or receive, and back to 0 when that call
	 * returns normally.
	 */
	private long sendStartTime=0;
	private long receiveStartTime=0;
	
	// Milliseconds to wait for a receive to complete (in the channel):
	private long responseTimeout = 60000;
	
	// Milliseconds of inactivity after which a 'ping' will be sent:
	private long idleTimeout;
	
	// Batch size used when building iterator responses:
	private int batchSize;
	
	// Encrypt connection; uses stream compression only if this is false:
	private boolean encrypted;
	/**
	 * Ends up true only when compression was requested, the socket is not an SSLSocket and
	 * encrypted is false; it selects the deflater-wrapped output in initialize.
	 */
	private boolean compressed;

	// True while the waiter thread is receiving a packet:
	private boolean waiterActive;
	
	// True when the connection thread should exit:
	private boolean closing;
	
	//False when connection is active; true when connection with client convered to inactive
	private boolean connectionLost;
	
	//True when connection with client closed
	private boolean closed;
	
	// Used to generate unique packet IDs; used to map responses to requests:
	private long idCounter;
	
	//Number of Packets received
	int receivedCount=0;
	
	// IP and port of connected client:
	private String address;
	
	/**
	 * Boxed so that initialize can append it to address with toString.
	 */
	private Integer port;
	
	/**
	 * closeConnection closes these three together; the channel reads input and writes output, or a
	 * deflater wrapped around output.
	 */
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private AppLogger logger;
	
	/**
	 * Read by MessageUtil.buildStructs when a client asks for the next batch of an iterator;
	 * within this class it is only created empty.
	 */
	private ArrayList<MessageUtil.IteratorEntry> cursors;
	/**
	 * Stays null until setListener is called, and while it is null no loss or reconnect
	 * notifications are made.
	 */
	private ConnectionListener connectionListener;
	
	/**
	 * When true, the informational log lines in initialize, closeConnection and at the end of run
	 * are skipped.
	 */
	boolean quiet =false;
	
	private boolean debug=false;
	/**
	 * Set by sendPing and cleared by markActive whenever a packet is processed; isTimedOut uses it
	 * to tell an unanswered ping from plain idleness.
	 */
	private boolean pingPending;
	
	
	/**
	 * Builds a traced channel over the raw socket streams using zooKey, without compression or
	 * encryption, and leaves responseTimeout at its field default.
	 */
	RemoteClientConnection(Socket socket, AppLogger logger, IdentifierResolver resolver, boolean connectionLost, int responseTimeout, String zooKey) throws IOException, XmlConversionException  {
		debug=false;
		this.cursors = new ArrayList<MessageUtil.IteratorEntry>();
		this.connectionListener = null;
		this.idCounter = 0;
		this.closing = false;
		this.waiterActive = false;
		this.sendQueue = new ArrayList<QueuedPacket>();
		this.pendingQueue = new ArrayList<QueuedPacket>();
		this.receivedQueue = new ArrayList<Packet>();
		this.lastError = null;
		this.pingPending=false;
		this.closed=false;
		
		this.socket = socket;
		setConnectionLostSignaled(connectionLost);
		output = this.socket.getOutputStream();
		input = this.socket.getInputStream();
		
		this.encrypted = false;
		this.compressed=false;
		channel = XmlConverter.createTracedReader(input, output, zooKey);
		channel.setResolver(resolver);
		// Blocks the constructor for 500 ms; an interrupt is only logged and construction carries
		// on.
		try {
			Thread.sleep(500);}
			catch (java.lang.InterruptedException e) {
				if (this.logger != null){
					this.logger.logWithCause(Level.INFO,"[TRunRemoteClientConnection:<init>] Wystąpił błąd przy wywołaniu funckji Thread.sleep ", e);}
			}
			
		// address becomes the host address followed by a colon and the remote port, and is used in
		// log lines.
		this.address = socket.getInetAddress().getHostAddress();
		
		this.port = socket.getPort();
		
		address+=":"+port.toString();
		this.logger = logger;
		if (logger != null)
		{
			this.logger.log(Level.INFO, "[TRunRemoteConnection:<init>] Połączenie z serwerem o adresie IP "  + address);
		}
		
		// Defaults: poll every 10 ms, iterator batches of 100 rows, and a ping after 60000 ms
		// without a received packet.
		pollInterval=10;
		batchSize=100;
		idleTimeout=60000;
		lastActivity=System.currentTimeMillis();
	}
	
	/**
	 * Delegates the socket, stream and channel setup to initialize after resetting the queues and
	 * flags.
	 */
	RemoteClientConnection(Socket socket, AppLogger logger, IdentifierResolver resolver, boolean connectionLost, int responseTimeout, boolean compressed, boolean encrypted ) throws IOException, XmlConversionException  {
		debug=false;
		this.cursors = new ArrayList<MessageUtil.IteratorEntry>();
		this.connectionListener = null;
		this.idCounter = 0;
		this.closing = false;
		this.waiterActive = false;
		this.sendQueue = new ArrayList<QueuedPacket>();
		this.pendingQueue = new ArrayList<QueuedPacket>();
		this.receivedQueue = new ArrayList<Packet>();
		this.lastError = null;
		this.pingPending=false;
		this.closed=false;
		
		initialize(socket,logger,resolver, connectionLost, responseTimeout,compressed,encrypted);
	}
	
	/**
	 * Sets quiet before calling initialize, so that the connection log line written there already
	 * honours it.
	 */
	RemoteClientConnection(Socket socket, AppLogger logger, IdentifierResolver resolver, boolean connectionLost, int responseTimeout, boolean compressed, boolean encrypted, boolean quiet ) throws java.io.IOException, XmlConversionException  {
		debug=false;
		this.cursors = new ArrayList<MessageUtil.IteratorEntry>();
		this.connectionListener = null;
		this.idCounter = 0;
		this.closing = false;
		this.waiterActive = false;
		this.sendQueue = new ArrayList<QueuedPacket>();
		this.pendingQueue = new ArrayList<QueuedPacket>();
		this.receivedQueue = new ArrayList<Packet>();
		this.lastError = null;
		this.pingPending=false;
		this.closed=false;
		this.quiet=quiet;
		
		initialize(socket, logger, resolver,connectionLost,responseTimeout,compressed, encrypted);
	}
	
	
	/**
	 * Returns true only when idleTimeout has elapsed with no ping outstanding, which makes run()
	 * send one. If a ping is already outstanding, the silence counts as lost contact: the listener
	 * hears onConnectionLost only on the first such detection, and false is returned so no further
	 * pings go out. Because sendPing resets lastActivity, with idleTimeout 60000 loss is signalled
	 * after about 120 s without any received packet.
	 */
	private boolean isTimedOut(){
	    if (System.currentTimeMillis()-lastActivity>idleTimeout){
	    	//Sprawdzenie czy ping już był wysłany i nie ma odpowiedzi, co oznacza informację o braku połączenia z klientem
	    	if (pingPending) {
	    		if (connectionListener!=null){
	    			if (!isConnectionLostSignaled()) {
	    				connectionListener.onConnectionLost();
	    			}
	    		}
	    		setConnectionLostSignaled(true);
	    		return false;
	    	}
	    	else return true;}
	    else return false;  
	}
	
	/**
	 * Walks backwards so that removals do not shift unvisited entries, and drops every entry whose
	 * id matches ignoring case.
	 */
	private synchronized void removePending(String packetId) {
		for(int i=pendingQueue.size()-1; i >= 0; i--)
			if(pendingQueue.get(i).packetId.compareToIgnoreCase(packetId)==0)
				pendingQueue.remove(i);
	}
	
	/**
	 * Builds the next batch of up to batchSize rows for iteratorId. If that fails with a
	 * UdrException, an error response is queued instead. Either way the reply uses the requester's
	 * packet id, so the client's receiveStruct can match it.
	 */
	private void sendNextIterator(String packetDesc,String packetIdString,Long iteratorId) {
		Table statuses;
		Struct pack;
		try {
			statuses = MessageUtil.buildStructs(cursors,iteratorId,batchSize,logger);
		} 
		catch (UdrException exc) {
			pack = MessageUtil.createErrorResponse(iteratorId,exc);
			enqueue(packetDesc,pack,false,packetIdString);
			return;
		}
		
		pack = MessageUtil.createIteratorResponse(iteratorId, batchSize, statuses);
		enqueue(packetDesc, pack, false, packetIdString);
	}
	
	/**
	 * These one-line synchronized setters and getters let the run loop, the waiter thread and
	 * caller threads see each other's writes.
	 */
	private synchronized void markClosing() 
	{ closing = true; }
	
	private synchronized void setWaiterActive(boolean active) 
	{ waiterActive = active; }
	
	private synchronized void setReceiveStart(long receiveStart)
	{this.receiveStartTime=receiveStart;}
	
	private synchronized void setSendStart(long sendStart)
	{this.sendStartTime=sendStart;}
	
	
	private synchronized void setConnectionLostSignaled(boolean connectionLost)
	{this.connectionLost=connectionLost;}
	
	
	/**
	 * A message needing an answer is stored and its pending entry dropped. Otherwise it is stored
	 * but the pending entry stays, with its timestamp refreshed: with responseTimeout 60000, a
	 * message arriving 50 s after sending restarts the 60 s window.
	 */
	private void handleMessage(Packet incoming) {
		boolean needAnswer = MessageUtil.getNeedAnswer(incoming.getData());
		if( needAnswer )
			storeResponse(incoming, true);
		else {
			storeResponse(incoming, false);
			touchPending(incoming.getId(), System.currentTimeMillis());
		}
	}
	
	/**
	 * Refreshes the pending timestamp for this id before building the batch, then answers the
	 * client's request with an IteratorResponse under the same id.
	 */
	private void handleNextIteratorData(Packet incoming)  {
		this.touchPending(incoming.getId(), System.currentTimeMillis());
		Long iteratorId = MessageUtil.getIteratorId(incoming.getData());
		
		String packetDesc = MessageUtil.messageTypeName(MessageUtil.MessageType.IteratorResponse);
		String packetIdString = incoming.getId();
		
		sendNextIterator(packetDesc, packetIdString, iteratorId);
	}
	
	/**
	 * Appends at the tail; pollSendQueue takes from the head, so packets are sent in the order
	 * they were queued.
	 */
	private synchronized void enqueue(String type, Struct packet, boolean needAnswer, String packetId) 
	{ sendQueue.add(new QueuedPacket(type, packet, needAnswer, packetId)); }
	
	private synchronized void setLastError(XmlConversionException error)
	{ lastError = error; }
	
	// Append response packet:
	private synchronized void storeResponse( Packet incoming, boolean removeFromSended ) {
		if (debug)
		   System.out.println("Jestem w funkcji setResponsePacket. Type: "+incoming.getDescription()+", removeFromSended:"+removeFromSended);		
		receivedQueue.add(incoming);
		if (removeFromSended)
		{
		   removePending(incoming.getId());}
	}
	
	// Track which packets have timed out:
	private synchronized void checkResponseTimeouts() {
		// An entry sent at time t with responseTimeout 60000 expires once more than 59900 ms have
		// passed. Only the last expiry's error is kept in lastError, and the entry is discarded.
		for(int i=pendingQueue.size()-1; i >= 0; i--) {
			QueuedPacket entry = pendingQueue.get(i);
			// 100 ms margin before responseTimeout:
			long responseWaitTime = System.currentTimeMillis() - entry.timestamp;
			if( responseWaitTime > responseTimeout-100 ) {
				setLastError(XmlConverter.createError(
					"Upłynął czas oczekiwania na dane [packetDesc:"+entry.description +" i packetId: "+entry.packetId+"]: " + responseTimeout + " ms."));
				pendingQueue.remove(i);
			}
		}
	}
	
	/**
	 * Runs after each successfully processed incoming packet. It restarts the idle clock and
	 * clears the ping flag, and if loss had been signalled it calls onReconnected once and clears
	 * the loss flag.
	 */
	private void markActive(){
		lastActivity = System.currentTimeMillis();
		pingPending=false;
		if (isConnectionLostSignaled()){
			if (connectionListener!=null){ 
				connectionListener.onReconnected();
			}
			setConnectionLostSignaled(false);
		}
	}
	
	// Associate a timestamp with the pending packet that matches packetId:
	private synchronized void touchPending(String packetId, Long time) {
		// Updates every entry whose id matches ignoring case, so duplicate ids all get the new
		// time.
		for(int i=pendingQueue.size()-1; i >= 0; i--)
			if(pendingQueue.get(i).packetId.compareToIgnoreCase(packetId)==0)
				pendingQueue.get(i).timestamp=time;
	}
	
	// Discard empty responses (i.e., those with empty packet ID):
	private synchronized void removeEmptyResponses() {
		// Besides removing packets with an empty id, this also clears lastError, so an error left
		// over from an earlier exchange is discarded.
		for( int i=receivedQueue.size()-1; i >= 0; i-- )
			if( receivedQueue.get(i).getId().length() == 0 )
				receivedQueue.remove(i);
		lastError = null;
	}
	
	/**
	 * Decides compression and encryption before creating the channel. For example, with
	 * compressed=true, encrypted=false and a plain socket, output is wrapped in a deflater and a
	 * strict reader is used; with an SSLSocket, the compressed request is ignored.
	 */
	private void initialize(Socket socket, AppLogger logger, IdentifierResolver resolver, boolean connectionLost, int responseTimeout,boolean compressed, boolean encrypted) throws IOException, XmlConversionException  {
		this.logger = logger;
		
		this.socket = socket;
		if (!(socket instanceof SSLSocket)) 
		   this.compressed=compressed;		// Jesli jest SSL- to kompresja jest niewazna
		this.encrypted = encrypted;
		if (this.encrypted)
		   this.compressed=false;
		setConnectionLostSignaled(connectionLost);
		
		output = this.socket.getOutputStream();
		input = this.socket.getInputStream();

		// The deflater is built with syncFlush enabled, so every flush emits all compressed data
		// so far; the peer can then decode a packet without waiting for later bytes.
		if (this.compressed)
		{	
			// Compression output stream with "syncFlush" enabled:
			DeflaterOutputStream zipOut = new DeflaterOutputStream(output,true);
			Channel2 chanel;	
			if (this.encrypted)
			   chanel = XmlConverter.createJsonReader(input, zipOut,true);
			else
			   chanel = XmlConverter.createStrictReader(input, zipOut);
			this.channel = chanel;
		}
		else
		{
			// Bez kompresji zlib
			Channel2 chanel;
			// Without compression, encrypted connections use the JSON reader with its flag false,
			// and the others use the plain reader.
			if (this.encrypted)
			   chanel = XmlConverter.createJsonReader(input, output,false);
			else
			   chanel = XmlConverter.createReader(input, output);
			this.channel = chanel;
		}	
		channel.setResolver(resolver);
		
		try {
			Thread.sleep(500);}
			catch (java.lang.InterruptedException e) {
				if (this.logger != null){
					this.logger.logWithCause(Level.INFO,"[TRunRemoteClientConnection:<init>] Wystąpił błąd przy wywołaniu funckji Thread.sleep ", e);}
			}
		
		this.address = socket.getInetAddress().getHostAddress();
		this.port = socket.getPort();
		address+=":"+port.toString();
		
		if (this.socket instanceof SSLSocket) { 
			if (logger != null && !quiet) {
			   this.logger.log(Level.INFO, "[TRunRemoteClientConnection:<init>] Połączenie SSL z serwerem o adresie IP "  + address);}
		}
		else
		{
			if (logger != null && !quiet) {
				this.logger.log(Level.INFO, "[TRunRemoteClientConnection:<init>] Połączenie z serwerem o adresie IP "  + address);}
		}
						
		pollInterval=10;
		batchSize=100;
		idleTimeout=60000;
		lastActivity=System.currentTimeMillis();
		// Applied last; it bounds both channel sends and the pending-reply expiry in
		// checkResponseTimeouts.
		this.responseTimeout=responseTimeout;
	}
	
	/**
	 * Sends directly on the channel, bypassing sendQueue, with an empty id, from the run thread.
	 * Resetting lastActivity opens a new idle window: if no packet arrives within it, isTimedOut
	 * reports lost contact.
	 */
	private void sendPing() throws XmlConversionException {
		Struct ping = MessageUtil.createPingRequest();
		pingPending=true;
		lastActivity=System.currentTimeMillis();
		channel.send(ping, MessageUtil.messageTypeName(MessageUtil.MessageType.PingRequest), "",responseTimeout);	
	}
	
	/**
	 * Echoes the request's "Id" field back in the reply, or an empty string if reading it throws.
	 * It is sent at once from the waiter thread rather than queued.
	 */
	private void answerPing(Struct received) throws XmlConversionException {
	    String decodedClientId;
	    try {
	    	decodedClientId = received.getString("Id");
	    } catch (Exception exc) {
	  		decodedClientId = "";
	   	}

		Struct pong = MessageUtil.createPingResponse(decodedClientId);
		channel.send(pong, MessageUtil.messageTypeName(MessageUtil.MessageType.PingResponse), "", responseTimeout);		
	}
		
	// Returns a new packet ID. Note that responses must correctly associate
	// to packet IDs for this client to work:
	private synchronized String nextId() 
	{ return (new Long(idCounter++)).toString(); }
	
	private synchronized boolean isWaiterActive()
	{ return waiterActive; }
	
	private synchronized boolean isConnectionLostSignaled()
	{return connectionLost;}
	
	// Returns first packet in queue of those to send:
	private synchronized QueuedPacket pollSendQueue() {
		// Returns null on an empty queue, so that the run loop sends nothing in that iteration.
		if( sendQueue.size() == 0 )
			return null;
		return sendQueue.remove(0); // Remove from front for FIFO.
	}
	
	private synchronized XmlConversionException getLastError()
	{ return lastError; }
	
	// Returns the response packet that corresponds to packetId:
	private synchronized Packet takeResponse(String packetIdString) {
		 // Searches from the front and removes and returns the first packet whose id matches
		 // ignoring case, or null if there is none. The finally block only prints debug traces and
		 // changes nothing.
		 try{
	         if (receivedQueue.size()>1) {
	         	if (debug) System.out.println("Mam więcej niż 1 odpowiedź w kolejce: "+receivedQueue.size());
	         	
         	   	for(int i=0; i < receivedQueue.size(); i++) {
         	   	   Packet firstPacket = receivedQueue.get(i);
         	   	   if (debug) System.out.print(firstPacket.getDescription()+":"+firstPacket.getId()+"|");
         	    }
         	    if (debug) System.out.println("");		
         	       
         	}
		    for(int i=0; i < receivedQueue.size(); i++) { 
		    	Packet incoming = receivedQueue.get(i);
		    	if (debug) System.out.println("Mam jakąś odpowiedź w kolejce. Typ: "+incoming.getDescription()+", id:"+incoming.getId()+". Szukam ID="+packetIdString);			
		    	if(incoming.getId().compareToIgnoreCase(packetIdString)==0) {
		    		if (debug) System.out.println("Zwrocilem odpowiedz");
		    		return receivedQueue.remove(i);
		    	}
		    }
		    return null;}
		    finally{
		         if (receivedQueue.size()>1) {
		         	if (debug) System.out.println("Po wszystkim nadal mam  więcej niż 1 odpowiedź w kolejce:"+receivedQueue.size());
		         	
	         	   	for(int i=0; i < receivedQueue.size(); i++) { 
	         	   	   Packet firstPacket = receivedQueue.get(i);
	         	   	   if (debug) System.out.print(firstPacket.getDescription()+":"+firstPacket.getId()+"|");
	         	    }
	         	    if (debug) System.out.println();		
	         	       
	         	}

		    }
	}
	
	private synchronized boolean isClosing()
	{ return closing; }
	
	/**
	 * Blocks the calling thread, checking every pollInterval ms, until a matching packet arrives,
	 * lastError becomes non-null or loss is signalled. There is no deadline of its own: a missing
	 * reply ends only when checkResponseTimeouts sets lastError. Because lastError is shared,
	 * whichever waiting caller looks first throws it and then clears it.
	 */
	Packet receiveStruct(String packetIdString) {
		try {
			while( true ) {
				Packet response = takeResponse(packetIdString);
				if( response != null ) {
					removeEmptyResponses();
					return response;
				}
				else {
					XmlConversionException lastError = getLastError();
					if( lastError != null ) {
						removeEmptyResponses();
						throw lastError;
					}
					else if( isConnectionLostSignaled() ) {
						throw XmlConverter.createError(
								"[TRunRemoteClientConnection:receiveStruct] Brak połączenia z zasobem zdalnym [locConnectionLostSignaled is TRUE]"
								);
					}
					else if (retryEnabled) {
						try { Thread.sleep(pollInterval); }
						catch(InterruptedException c) {
							if (logger != null){
								logger.logWithCause(Level.INFO, "[TRunRemoteClientConnection:receiveStruct] Wystąpił błąd przy wywołaniu funkcji Thread.sleep ", c);}
							throw XmlConverter.createError("[TRunRemoteClientConnection:receiveStruct] Przerwanie w trakcie funkcji Thread.sleep]");
						}
					}
				}
			}
		} catch (Throwable thrown) {
			// Lets the checked XmlConversionException escape a method that does not declare it.
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Takes the next decimal id from the counter (0, 1, 2 and so on) and queues the packet with
	 * needAnswer false. Once sent, it is tracked in pendingQueue, and the id is returned for
	 * receiveStruct.
	 */
	String sendStruct(String packetDesc, Struct pack) {
		String packetIdString = nextId();
		if (debug) System.out.println("[sendStruct]: "+packetDesc+", Id: "+packetIdString);			
		sendStructWithId(packetDesc,pack,packetIdString);
		return new String(packetIdString);
	}
	
	/**
	 * Blocks until the reply arrives or an error is raised; if run() is not running, the packet
	 * never leaves sendQueue and the call waits until loss is signalled.
	 */
	Packet sendAndReceive(String packetDesc, Struct pack) {
		if (debug) System.out.println("Wysyłam i czekam [sendAndReceive]: "+packetDesc);			
		return receiveStruct(sendStruct(packetDesc,pack));
	}
	
	// Sends without waiting for a response:
	void sendStructOnly(String packetDesc, Struct pack) {
		// Queued with needAnswer true and an empty id, so no pending entry or timeout is tracked
		// for it. The caller then pauses 250 ms, and an interrupt is only logged.
		if (debug) System.out.println("Tylko wysyłam: "+packetDesc);		
		enqueue(packetDesc, pack, true, "");
		try { Thread.sleep(250); }
		catch(InterruptedException c) {
			if (logger != null){
				logger.logWithCause(Level.INFO, "[TRunRemoteClientConnection:sendStructOnly] Wystąpił błąd przy wywołaniu funckji Thread.sleep ", c);}
		}
	}
	
	// Send with desired ID:
	void sendStructWithId(String packetDesc, Struct pack, String packetIdString) {
		// Clearing first drops stale empty-id packets and any earlier error, so that a previous
		// failure does not abort this exchange.
		removeEmptyResponses();
		enqueue(packetDesc, pack, false, packetIdString);
	}
	
	/**
	 * Passing null turns off loss and reconnect notifications.
	 */
	void setListener(ConnectionListener listener) {
		connectionListener=listener;
	}
	
	// Thread exits when it notices this:
	public void closeConnection() {
		// The closed flag makes repeated calls, including one from the waiter thread on a
		// CloseConnection packet, do nothing. Flushing before closing pushes out buffered bytes,
		// including deflater output. An IOException is printed, yet closed is still set, and
		// markClosing ends the run loop after its current iteration.
		if (this.closed) return;
		else{
			markClosing();
		
			try {
				output.flush();
				input.close();
				output.close();
				socket.close();
	
				} catch (IOException e) {
					e.printStackTrace();
					}
			
			this.closed=true;
			if (logger != null && !quiet){
				logger.log(Level.INFO, "[TRunRemoteClientConnection:closeConnection] Zamknięto połączenie z serwerem "+address+"]");
				}
		}
	}
	
	// For all pending communications, checks for timeouts and receives incoming packets.
	// Sends packets queued via enqueue:
	@Override
	public void run()  {
		
		// Each iteration makes sure a waiter exists, sends at most one queued packet, pings if
		// idle, expires overdue pending entries and sleeps pollInterval ms. At 10 ms this allows
		// roughly 100 sends per second.
		while( !isClosing() ) {
			try 
			{
				// Start thread which will wait to receive a packet:
				if( !isWaiterActive() ) {
					// The waiter receives and dispatches exactly one packet, then exits; its
					// finally block clears waiterActive so the next loop iteration starts a fresh
					// one. After a failed receive it sleeps 5 s first, so no new receive starts
					// for that time.
					Runnable waiter = new Runnable() {
						@Override
						public void run() {
							try {
								try {
									setReceiveStart(System.currentTimeMillis());
									Packet incoming = channel.receive();
									setReceiveStart(0);
									receivedCount++;
									
									MessageUtil.MessageType receivedType = MessageUtil.parseMessageType(incoming.getDescription());
									if (debug)	System.out.println("Przyszlo: "+receivedType+", Id:"+incoming.getId());			
									
									// Ping requests are answered at once. PingResponse and UdrData
									// only count as activity, CloseConnection shuts the
									// connection, Message depends on its need-answer flag,
									// NextIteratorData is served here, and every other type is
									// stored as a reply with its pending entry removed.
									switch( receivedType ) {
										case PingRequest:
											// Odpowiedź na ping jest odsyłana natychmiast, bez kolejki.
											answerPing(incoming.getData());
											break;
										case PingResponse:
											if (debug) System.out.println("Przyszlo: PingResponse");			
											break;
										case UdrData:
											if (debug) System.out.println("Przyszlo: UdrData");
											break;
										case CloseConnection:
											closeConnection();
											break;
										case RegisterResource:
										case Result:
										case LockResource:
										case Response:
											storeResponse(incoming, true);
											break; 					
										case Message:
											handleMessage(incoming);
											break;
										case NextIteratorData:
											handleNextIteratorData(incoming);
											break;
										case IteratorResponse:
											storeResponse(incoming, true);
											break;
										default:
											storeResponse(incoming, true);
											break;
									}
									// Reached only after a successful receive and dispatch; a
									// failure skips it, so the idle clock keeps running toward a
									// ping.
									markActive();						
									return;
								}
								catch(XmlConversionException c) {
									setLastError(c);
								}
								catch(Exception d) { 
								}
								// Wait before a new waiter is started after an error:
								try { Thread.sleep(5000); }
								catch( InterruptedException c ) { }
							}
							finally {
								setWaiterActive(false);
							}
						}
					};
					
					// Only one waiter thread runs at a time:
					setWaiterActive(true);
					Thread sendThread = new Thread(waiter,"PacketWaiting - RemoteResourcesClient");
					sendThread.setDaemon(true);
					sendThread.start();
				}
				
				// At most one packet is sent per iteration.
				QueuedPacket entry = pollSendQueue();
				if( entry != null ) {
					try {
						setSendStart(System.currentTimeMillis());
						channel.send(entry.packet, entry.description, entry.packetId, responseTimeout);
						setSendStart(0);
						if (debug) System.out.println("Wyslane [channel.send]: "+entry.description+", Id:"+entry.packetId);			
						
						// awaitsResponse false marks a packet that expects a reply: it is stamped
						// with the send time and tracked for timeout. A failed send records the
						// error in lastError, and the packet is not retried.
						if( !entry.awaitsResponse ) {
							
							entry.timestamp = System.currentTimeMillis();
							synchronized( this ) { pendingQueue.add(entry); }
						}
					}
					catch(XmlConversionException c)
					{ setLastError(c); }
				}
				// Ping send failures are swallowed; an unanswered ping is detected by the next
				// idle check.
				if (isTimedOut()) { 
					try{ sendPing();} catch (java.lang.Exception c) {}
				
				}
				checkResponseTimeouts();
				
			}
			catch(RuntimeException d)
			{ d.printStackTrace(); }
			
			// An interrupt during the pause is logged and ends the loop through markClosing.
			if( retryEnabled ) 
				try { Thread.sleep(pollInterval); }
				catch(InterruptedException c){ 
					if (logger != null){
						logger.logWithCause(Level.INFO, "[TRunRemoteClientConnection:run] Wystąpił błąd przy wywołaniu funckji Thread.sleep ", c);}
					markClosing();
				}
		}
		
		if (logger != null && !quiet){
			logger.log(Level.INFO, "[TRunRemoteClientConnection:run] Koniec działania wątku połączeniowego z serwerem zdalnym ["+address+"]");
			}
	}
	
	/**
	 * The returned fetcher asks for the next batch of iterator itId under the caller-chosen packId
	 * and blocks until the reply arrives. A reply of any other type than IteratorResponse, or any
	 * failure reading it, is raised as an XmlConversionException carrying the cause.
	 */
	IteratorFetcher createPacketIterator() {
		return new IteratorFetcher() {
		 @Override
		 public Struct fetchBatch(Long itId, String packId) throws XmlConversionException {
				pollInterval=10;
				try {
					sendStructWithId(
							MessageUtil.messageTypeName(MessageUtil.MessageType.NextIteratorData), 
							MessageUtil.createIteratorRequest(itId),
							packId
						);
					
					Packet relay = receiveStruct(packId);
					try {
						MessageUtil.MessageType itResp = MessageUtil.parseMessageType(relay.getDescription());
						if( itResp != MessageUtil.MessageType.IteratorResponse ) {
							throw XmlConverter.createError(
									"[TRunREmoteClientConnection:getNextPacket] Nieprawidłowa odpowiedź serwera, opis pakietu:"
									+ relay.getDescription()
									+ "[zamiast: " + MessageUtil.MessageType.IteratorResponse + "]"
								);
						}
						
						return relay.getData();
					} catch( UdrException exc ) {
						throw XmlConverter.createErrorWithCause(
								"[TRunREmoteClientConnection:getNextPacket] Wystąpił błąd podczas przetwarzania danych otrzymanych z serwera", exc
							);
					}
					catch( Exception ee) {
						throw XmlConverter.createErrorWithCause(
								"[TRunREmoteClientConnection:getNextPacket] Wystąpił błąd podczas przetwarzania danych otrzymanych z serwera", ee
							);
					}
				} finally {
					pollInterval=10;
				}
		 }
		};
	}
	
	// Rethrows a checked exception without declaring it:
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so any Throwable, checked or not, is rethrown
		// unchanged. The RuntimeException return type lets callers write throw sneakyThrow(x) to
		// satisfy flow analysis.
		throw (T) thrown;
	}
	
	/**
	 * One queue entry, moved from sendQueue into pendingQueue once sent when it expects a reply;
	 * touchPending rewrites its timestamp under the connection's lock.
	 */
	private class QueuedPacket {
		String packetId;
		String description;
		Struct packet;
		long timestamp;
		boolean awaitsResponse;
		QueuedPacket( String description, Struct packet, boolean needAnswer, String packetId ) {
			// Set when the packet has been sent:
			timestamp = 0;
			// Packet type description:
			this.description = description;
			// Data to send:
			this.packet = packet;
			// True for packets sent with sendStructOnly, which are not tracked in pendingQueue:
			this.awaitsResponse = needAnswer;
			// Empty for packets from sendStructOnly; otherwise it is matched against replies
			// ignoring case.
			this.packetId = packetId;
		}
	}
}
