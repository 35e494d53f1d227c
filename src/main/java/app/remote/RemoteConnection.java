/*
 * Serves one remote client over a socket, letting it register, lock and release a server-side
 * resource and feed that resource data, either as a single structure or as an iterator whose rows
 * are fetched from the client on demand. run drives a main loop that keeps at most one daemon
 * receiver thread alive, sends one queued packet per pass, pings after silence, and ends on the
 * finished flag, repeated receive errors or a stop request. The receiver thread dispatches each
 * packet by type. Data requests start worker threads that attach a handle to the resource and poll
 * it, while replies from the client reach those workers through shared lists matched by packet id.
 * All outgoing traffic goes through a synchronized FIFO queue, so handlers on any thread only
 * enqueue and only the main loop writes to the channel.
 */
package app.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLSocket;

import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import io.printer.connection.AppLogger;
import app.transport.Channel2;
import app.transport.IdentifierResolver;
import app.transport.Packet;
import app.transport.XmlConversionException;
import app.transport.XmlConverter;
import app.version.Version;
import datetime.DateUtils;
import resource.protocol.ConnectionListener;
import resource.protocol.IteratorFetcher;
import resource.protocol.MessageUtil;
import resource.protocol.ProtocolException;


/**
 * watek odpowiedzialny za polaczenie z klientem zdalnym
 */
class RemoteConnection implements Runnable {



    /**
     * Remote port of the socket, used only to build clientAddress in the constructor.
     */
    private Integer port;

    /**
     * Optional observer told when the link goes idle and when traffic resumes; every call site
     * checks it for null, so leaving it unset only drops those notifications.
     */
    private ConnectionListener listener = null;

    /**
     * Set from outside through setLimitReachedPublic; once true, every later RegisterResource
     * request is refused, and that refusal closes the connection after it is sent.
     */
    private boolean connectionLimitReached = false; /* wskazuje, czy wykorzystano juz limit dopuszczalnych zdalnych polaczen */


    /**
     * Called after every received packet and once when the loop starts. It restarts the idle clock
     * and clears the ping flag, so checkIdle waits a full timeout before pinging again; if loss
     * had been reported, it reports reconnection exactly once.
     */
    private void markActive () {
        lastPacketTime = System.currentTimeMillis();
        pingSent = false;
        if( idleNotified ) {
            if(listener != null)
                listener.onReconnected();
            idleNotified = false;
        }
    }

    /*
	    wstawia do puli obsluzonych iteratorow nowy iterator i zwraca jego numer
	 */
    private synchronized Long resolveIteratorId(Cursor2 iterator) {
        // Shares iteratorSessions with fetchIteratorBatch, which is why both are synchronized on
        // this connection.
        return MessageUtil.addIterator(iteratorSessions, iterator);
    }

    /**
     * Stays null until a RegisterResource succeeds; most handlers answer with a failure while it
     * is null, and handleStopServer only proceeds while it is.
     */
    private Resource resource = null; /* wybrany zasob */
    private ResourceServer resourceRegistry = null; /* rejestr zasobow po stronie serwera */

    /**
     * Token from acquire, held between LockResource and ReleaseResource; it is also passed into
     * every data handle, so data sent without a prior lock carries a null token.
     */
    private Token resourceHandle = null; /* rezerwacja zasobu */


    /**
     * Built once in initChannel; only the receiver thread reads from it and only the main loop
     * writes to it.
     */
    private Channel2 channel = null; /* kanal komunikacyjny */
    /**
     * Replaced by the client's value on a successful registration; it bounds idle detection,
     * channel sends, the SSL read timeout (still 60000 at handshake time) and the waits in worker
     * threads.
     */
    private long timeoutMs = 60000L; /* maksymalny czas oczekiwania na odpowiedz */

    /**
     * Runs on the receiver thread; its result becomes the stop flag that the main loop checks
     * after each pass.
     */
    private boolean handleStopServer (String packetId) {

        logger.log(Level.INFO, "[TRunRemoteConnection:stopServer] Dostalem zadanie zatrzymania serwera od klienta: [" + clientAddress + "]");

        /* reagujemy tylko wtedy, gdy zadanie pochodzi z tego samego komputera */

        /* ignorujemy zadanie, gdy zasob jest juz zainicjowany */
        if( resource != null ) {
            logger.log(Level.INFO, "[TRunRemoteConnection:stopServer] Zadanie zatrzymania serwera nie zostanie wykonane bo zasob jest juz zainicjowany");

            return false;
        }

        boolean accept = false;

        try {

            // Comparison is on address strings: the peer must equal this host's own address or the
            // IPv4 loopback text, otherwise the request is dropped without any reply.
            String hostname = InetAddress.getLocalHost().getHostAddress();

            String peerHostname = socket.getInetAddress().getHostAddress( );

            if( peerHostname.compareToIgnoreCase(hostname) == 0
                    || peerHostname.equalsIgnoreCase("127.0.0.1") ) {
                accept = true;
            }

        } catch (UnknownHostException e) {

            logger.logException(Level.INFO, "[TRunRemoteConnection:stopServer] Blad podczas odczytu lokalnego adresu", e);

            return false;
        }

        if(accept == false)
            return false;

        try {

            // The confirmation is only queued here; a failure while queuing is logged and does not
            // cancel the accepted stop.
            sendResponse (

                    MessageUtil.MessageType.StopServer,
                    true,
                    "",
                    packetId
            );

        } catch (Exception ex) {
            logger.logException(Level.INFO, "[TRunRemoteConnection:stopServer] B\u0142\u0105d podczas wysy\u0142ania odpowiedzi", ex);
        }

        return true;
    }




    /**
     * Starts empty and becomes host and port joined by a colon in the constructor; it prefixes log
     * lines and labels the registered resource.
     */
    private String clientAddress = ""; /* adres klienta w postaci adres:port */

    private InputStream inputStream = null; /* strumien wejsciowy */
    private OutputStream outputStream = null; /* strumien wyjsciowy scisle zwiazany ze strumieniem wejsciowym */


    private Socket socket = null; /* gniazdo, ktore obsluguje */


    /**
     * Forced off in the constructor whenever the enhanced protocol is chosen.
     */
    private boolean useCompression = false; /* wskazuje czy warstwa komunikacyjna ma wykorzystywac kompresje */


    /**
     * Counts consecutive failed receives; a successful dispatch resets it, and the main loop stops
     * once it exceeds 3, that is on the fourth failure in a row.
     */
    private volatile int errorCount = 0; /* licznik liczby bledow. Czyszczone po kazdej poprawnie obsluzonej iteracji */
	private void resetErrorCount() {
        errorCount = 0;
    }

	private void incrementErrorCount() {
        errorCount = errorCount + 1;
    }

    private int getErrorCount() {
        return errorCount;
    }

    /**
     * Message packets from the client, held until the worker whose request has the same id
     * consumes them through hasIncoming and removeIncomingById.
     */
    private ArrayList<Packet> incomingPackets = new ArrayList<Packet>(); /* lista pakietow, ktore zostaly odebrane od klienta */

    private synchronized void removeIncomingById (String id ) {

        // Walking from the end lets remove(i) run without skipping elements; every entry whose id
        // matches case-insensitively is removed, not just the first.
        for(int i = incomingPackets.size() - 1; i >= 0; i = i - 1) {

            if( incomingPackets.get(i).getId().compareToIgnoreCase(id) == 0) {

                incomingPackets.remove(i);

            }

        } /* petla po liscie pakietow */

    }

	/**
	 * Server-side iterators handed out to the client, looked up by the id that resolveIteratorId
	 * returned.
	 */
	private ArrayList<MessageUtil.IteratorEntry> iteratorSessions = new ArrayList<MessageUtil.IteratorEntry>();

	/**
	 * Set first by closeConnection, so the main loop exits on its next check even while the rest
	 * of closing is still running.
	 */
	private boolean finished = false; /* wskazuje, czy obsluga zdalnego klienta zakonczona */
    private synchronized void markFinished () {
        finished = true;
    }

	private synchronized boolean isFinished () {
        return finished;
    }

    /**
     * Appended by any thread through the synchronized enqueue methods and drained from the front
     * by pollOutgoing, so packets leave in the order they were queued.
     */
    private ArrayList<OutgoingPacket> outgoingQueue  = new ArrayList<OutgoingPacket>(); /* kolejka pakietow do wyslania */
	/**
	 * Receives packets whose tracked flag is false, after the main loop has sent them.
	 */
	private ArrayList<OutgoingPacket> pendingQueue  = new ArrayList<OutgoingPacket>(); /* kolejka wyslanych pakietow nieoznaczonych do sledzenia */

    /**
     * Time of the last received packet or sent ping, compared with timeoutMs by checkIdle.
     */
    private long lastPacketTime = 0;
    private long startTime = 0;
    private String resourceName = "";
    private String resourceDescription = "";
    /**
     * pingSent and idleNotified form the idle state: a ping goes out after one silent timeout,
     * loss is reported after a second, and markActive clears both.
     */
    private boolean pingSent = false;
    private boolean idleNotified = false;

    /**
     * Moving lastPacketTime forward gives the client a full timeout to answer before checkIdle
     * reports loss; with the default 60000 ms, loss is reported a little over 120 s after the last
     * received packet.
     */
    private void sendPing() {
        Struct payload = MessageUtil.createPingRequest();
        pingSent = true;
        lastPacketTime = System.currentTimeMillis();
        enqueueResponse(MessageUtil.messageTypeName(MessageUtil.MessageType.PingRequest), payload, true, "");
    }

    /**
     * Answers a client ping by echoing its Id; if the Id cannot be read, the reply carries an
     * empty one instead of failing.
     */
    private void handlePingRequest(Struct data) {
        String packetId = "";
        try {
            packetId = data.getString("Id");
        } catch (Exception e) {
            // ignore
        }
        Struct payload = MessageUtil.createPingResponse(packetId);
        // Queued with an empty packet id; the echoed Id travels inside the payload.
        enqueueResponse(MessageUtil.messageTypeName(MessageUtil.MessageType.PingResponse), payload, true, "");
    }

	/**
	 * Set at the end of closeConnection; isClosed uses it to turn repeated close calls into
	 * no-ops.
	 */
	private boolean closed = false; /* wskazuje, czy polaczenie zostalo zamkniete */
    public synchronized boolean isClosed () {
        return closed;
    }

    private synchronized void markClosed () {
        closed = true;
    }

    /**
     * Repeated calls do nothing once the connection is closed. The shutdown order is: release the
     * lock, flush, close the input, close the output, close the socket, then close the resource.
     * An IOException or TokenException skips the remaining stream steps, but the socket and the
     * resource are still closed and the connection is marked closed.
     */
    public void closeConnection() {

        if( isClosed() ) {
            return;
        }

        // Marking finished before any closing step lets the main loop stop even if a later step
        // throws.
        markFinished();

        try {

            // The lock is released before the streams close; both a token and a resource are
            // required, so a connection that never locked skips this.
            if(resourceHandle != null && resource != null) {
                resource.release(resourceHandle);
            }

            if(outputStream != null) {
                outputStream.flush();
            }

            if(inputStream != null) {
                inputStream.close();
            }

            if(outputStream != null) {
                outputStream.close();
            }

            socket.close();

            if( resource != null ) {
                resource.close();
                // Clearing the field here turns the second close in the finally block into a
                // no-op.
                resource = null;
            }

        } catch (IOException ex) {

            ex.printStackTrace();

        } catch (TokenException ex) {

            ex.printStackTrace();

        } finally {

            // Runs whether or not the try block completed; closing an already closed Socket has no
            // effect, so repeating it changes nothing.
            try {
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            try {
                if( resource != null ) {
                    resource.close();
                    resource = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        markClosed();

        logger.log(Level.INFO, "[" + clientAddress + "][TRunRemoteConnection:closeConnection] Zamknieto polaczenie z klientem zdalnym");
    }

    /**
     * Wraps a success flag and message in the standard result payload and queues it as a tracked
     * reply to packetId.
     */
    private void sendResponse(MessageUtil.MessageType type, boolean success, String message, String packetId) {

        Struct payload = MessageUtil.createResult(success, message);
        enqueueResponse(MessageUtil.messageTypeName(type), payload, true, packetId);
    }

    /**
     * Unlike sendResponse, this reply also carries the server's version, taken from
     * serverVersion.toConfig().
     */
    private void sendRegisterResult(boolean success, String message, String requestPacketId) {

        MapStruct payload = null;

        payload = new MapStruct();

        payload.putBoolean(
                "IsSuccess",
                new Boolean(success));

        payload.putString(
                "Message",
                message);

        payload.putStruct(
                "ServerAppVersion",
                serverVersion.toConfig()
                );

        /* po odmowie polaczenie jest zamykane zaraz po wyslaniu odpowiedzi */
        if( success == false ) {

            // The close itself is done by the main loop right after it has sent this packet.
            enqueueTrackedResponse( MessageUtil.messageTypeName(MessageUtil.MessageType.RegisterResource), payload, true, requestPacketId, true);

        } else {

            enqueueResponse( MessageUtil.messageTypeName(MessageUtil.MessageType.RegisterResource), payload, true, requestPacketId);

        } /* jesli success */

    }

    /**
     * Runs on the receiver thread, so lock requests are answered in arrival order and never
     * overlap with release or registration handling.
     */
    private void handleLockResource(String packetId) {

        logger.log(Level.INFO, "[" + clientAddress + "][TRunRemoteConnection:lockResource] Rezerwacja zasobu");

        /* wychodzimy w przypadku, gdy zasob nie jest jeszcze zainicjowany */
        if( resource == null ) {
            sendResponse(MessageUtil.MessageType.LockResource, false, "Zasob po stronie serwera nie zostal jeszcze zainicjowany" , new String(packetId));
            return;
        }

        // probujemy zajac zasob
        String errorMessage = "";
        boolean success = false;

        try {

            // A TokenException from acquire is caught below and reported to the client as the
            // failure message.
            if( resource.isLocked() == false ) {

                // The token is kept so release and the data handles can refer to this lock.
                resourceHandle = resource.acquire();

                success = true;
                errorMessage = "";

            }else {

                success = false;
                errorMessage = "Zasob jest juz zajety przez innego klienta. Nie mozna go teraz przydzielic biezacemu. Sprobuj pozniej";

            }

        } catch (TokenException ex) {

            success = false;
            errorMessage = ex.getMessage();

        }

        if(success)
            sendResponse(MessageUtil.MessageType.LockResource, true, "", new String(packetId) );
        else
            sendResponse(MessageUtil.MessageType.LockResource, false, errorMessage, new String(packetId) );

    }

    /**
     * The client asks for the next page of an iterator this server handed out earlier; the id read
     * from the request selects the entry in iteratorSessions.
     */
    private void handleNextIteratorData(Struct data, String packetId) {

        long iteratorId = MessageUtil.getIteratorId(data);

        sendIteratorPage(packetId, iteratorId);

    }

    /**
     * Any UdrException thrown while reading the request escapes to the receiver thread, where it
     * is counted as a receive error.
     */
    private void handleRegisterResource(Struct data, String packetId) throws UdrException {

        logger.log(Level.INFO, "[" + clientAddress + "][TRunRemoteConnection:registerResource] Dostalem zadanie rejestracji zasobu");

        resourceName = MessageUtil.getResourceName(data);

        resourceDescription = MessageUtil.getResourceDescription(data);

        /* zapamietujemy typ zgloszonego zasobu */
        String resourceType = MessageUtil.getResourceType(data);

        // A missing client version skips the check; a different version is only logged and
        // registration continues.
        Version clientVersion = MessageUtil.getAppVersion(data);

        if( clientVersion != null) {

            logger.log(Level.INFO, "[" + clientAddress + "][TRunRemoteConnection:registerResource] Wersja klienta: " + clientVersion.format());
            logger.log(Level.INFO, "[" + clientAddress + "][TRunRemoteConnection:registerResource] Wersja serwera: " + serverVersion.format());

            if( serverVersion.compareTo(clientVersion) != 0 ) {

                logger.log(Level.INFO, "[" + clientAddress + "]" +
                                "[TRunRemoteConnection:registerResource] Ostrzezenie: Wersja klienta i serwera sa rozne. Moze wystapic " +
                                "niezgodnosc formatow komunikacji"
                );

            }
        }

        /* czas oczekiwania na pakiet */
        int timeoutMs = MessageUtil.getResourceTimeout(data);


        // The local timeoutMs shadows the field and is copied into it only after registration
        // succeeds, so a refused request leaves the old value in place.
        if( connectionLimitReached ) {

            /* wychodzimy w przypadku, gdy przekroczono juz limit polaczen */
            resource = null;

            sendRegisterResult(false, "Nie udalo sie zarejestrowac zasobu. Przekroczony limit jednoczesnych polaczen", new String(packetId));

            logger.log(Level.INFO, "[" + clientAddress + "][TRunRemoteConnection:registerResource] Wyslalem odmowe rejestracji zasobu, Przekroczony limit jednoczesnych polaczen");

            return;

        } else {

            try {

                // Looks the resource up by name and type; a ResourceException means no match and
                // leads to a refusal that closes the connection.
                resource = resourceRegistry.findResource(resourceName, resourceType);

            } catch( ResourceException e ) {
                /* jesli nie ma zasobu, wychodzimy */
                resource = null;

                sendRegisterResult(false, "Nie udalo sie zarejestrowac zasobu. Brak zasobu: " + resourceName + " / " + resourceType, new String(packetId));

                logger.log(Level.INFO, "[" + clientAddress + "]" +
                                "[TRunRemoteConnection:registerResource] Wyslalem odmowe rejestracji zasobu, brak zasobu: " +
                                resourceName + " [" + clientAddress + "]"
                );

                return;
            }

        }


        // Labeling is the last step; any failure refuses the registration, closes the found
        // resource and clears the field.
        try {

            /* oznaczamy zasob adresem biezacego polaczenia */
            if( resource != null)
                resource.setLabel("[" + clientAddress + "]");

        } catch (Exception ex) {

            sendRegisterResult(false, "Nie udalo sie zarejestrowac zasobu. Blad inicjacji zasobu: " + resourceName + " / " + resourceType, new String(packetId) + ", komunikat: " + ex.getMessage());

            /* zrezygnowano z obslugi biezacego zasobu */
            resource.close();
            resource = null;

            logger.log(Level.SEVERE, "[" + clientAddress + "]" +
                            "[TRunRemoteConnection:registerResource] Wyslalem odmowe rejestracji zasobu, blad inicjacji zasobu: " +
                            resourceName + " [" + clientAddress + "], komunikat: " + ex.getMessage()
            );

        }

        // Still non-null here only when lookup and labeling both succeeded.
        if( resource != null ) {

            // From here on, idle detection, sends and worker waits use the client's timeout
            // instead of 60000 ms.
            this.timeoutMs = timeoutMs;

            sendRegisterResult(true, "", new String(packetId));

            String replyMessage = String.format(

                    "%s Wyslalem potwierdzenie rejestracji zasobu [%s] timeout [%s] ms.",

                    "[TRunRemoteConnection:registerResource]",
                    clientAddress,
                    String.valueOf(timeoutMs)

            );

            logger.log(Level.INFO, "[" + clientAddress + "] " + replyMessage);
        }

    }

    /**
     * Release succeeds even when no lock is held, and the token is cleared so later data handles
     * carry none.
     */
    private void handleReleaseResource(String packetId) {

        logger.log(Level.INFO, "[" + clientAddress + "][TRunRemoteConnection:releaseResource] Zwolnienie zasobu");

        /* wychodzimy w przypadku, gdy zasob nie jest zainicjowany */
        if( resource == null ) {
            sendResponse(MessageUtil.MessageType.ReleaseResource, false, "Zasob po stronie serwera nie zostal jeszcze zainicjowany" , new String(packetId));
            return;
        }

        String errorMessage = "";
        boolean success = false;

        try {

            if(resourceHandle != null) {

                // If release throws, the token stays set and the client receives the exception
                // message.
                resource.release(resourceHandle);

            }

            success = true;
            resourceHandle = null;

            errorMessage = "";

        } catch (TokenException ex) {

            success = false;
            errorMessage = ex.getMessage();

        }

        if(success) {

            sendResponse(MessageUtil.MessageType.ReleaseResource, true, "", new String(packetId) );
        }
        else
            sendResponse(MessageUtil.MessageType.ReleaseResource, false, errorMessage, new String(packetId) );


    }

    /**
     * Here the rows live on the client: the cursor built below pulls each batch by sending
     * NextIteratorData and waiting for the matching IteratorResponse, which the receiver thread
     * stores in iteratorResponses.
     */
    private void handleIteratorData(Struct data, String packetId) {

        if( resource == null ) {

            sendResponse(MessageUtil.MessageType.Result, false, "Zasob po stronie serwera nie zosta\u0142 jeszcze zainicjowany" , new String(packetId));
            return;
        }

        Cursor2 iterator = MessageUtil.createIterator(data, packetId, new IteratorFetcher() {
            @Override
            public Struct fetchBatch(Long iteratorId, String requestPacketId) throws ProtocolException {

                Struct request = MessageUtil.createIteratorRequest(iteratorId);

                // The request packet id is the key under which the client's answer is expected
                // back.
                enqueueResponse(
                        MessageUtil.messageTypeName(MessageUtil.MessageType.NextIteratorData),
                        request,
                        true,
                        requestPacketId
                );

                // Polls about once per millisecond; the limit reads timeoutMs at call time, so
                // with 60000 a batch that never arrives ends in a ProtocolException after roughly
                // a minute.
                long startedAt = System.currentTimeMillis();

                do {

                    try {

                        Thread.sleep(1);

                    } catch (InterruptedException ex) {

                        logger.logException(Level.INFO, "[TRunRemoteConnection:getNext] Wyst\u0105pil blad przy wywolaniu funkcji Thread.sleep ", ex);
                    }

                    // The response found here is removed by takeResponse under a separate lock
                    // call.
                    if( hasResponse(requestPacketId) ) {

                        return takeResponse(requestPacketId);
                    }
                } while( System.currentTimeMillis() - startedAt <= timeoutMs );

                throw new ProtocolException("Uplynal limit czasu oczekiwania na odpowiedz");
            }
        });

        // The resource is fed on its own thread because its batch requests need the receiver
        // thread free to deliver the client's answers.
        Runnable r = new ResourceDataTask (iterator, packetId);
        new Thread(r, "UdrIteratorForResource").start();

    }

    /**
     * Registers a cursor produced by the resource and sends its first page at once; later pages
     * are requested through NextIteratorData.
     */
    private void sendIteratorResponse(Cursor2 iterator, String packetId) {

        Long iteratorId = resolveIteratorId(iterator);

        sendIteratorPage(packetId, iteratorId);
    }

    /**
     * Both outcomes use the IteratorResponse type; a fetch failure sends an error payload for the
     * same iterator id instead of rows.
     */
    private void sendIteratorPage(String packetId, long iteratorId) {

        Table rows;

        try {

            rows = fetchIteratorBatch(iteratorId, iteratorBatchSize);

        }catch (UdrException e) {

            String error = MessageUtil.messageTypeName(MessageUtil.MessageType.IteratorResponse);
            Struct payload = MessageUtil.createErrorResponse(iteratorId, e);

            enqueueResponse(error, payload, true, new String(packetId));

            return;
        }

        String error = MessageUtil.messageTypeName(MessageUtil.MessageType.IteratorResponse);

        Struct payload = MessageUtil.createIteratorResponse(iteratorId, iteratorBatchSize, rows);

        enqueueResponse(error, payload, true, new String(packetId));
    }


    /**
     * Removes and returns the newest response whose id matches case-insensitively and throws when
     * none is present, so callers check hasResponse first.
     */
    private synchronized Struct takeResponse(String packetId) throws ProtocolException  {

        for(int i = iteratorResponses.size() - 1; i >= 0; i = i - 1) {
            if( iteratorResponses.get(i).getId().compareToIgnoreCase(packetId) == 0) {

                Struct data = iteratorResponses.get(i).getData();

                iteratorResponses.remove(i);

                return data;

            }

        }/* for po liscie odpowiedzi */

        throw new ProtocolException("Nie mozna bylo odczytac odpowiedzi otrzymanej od klienta");
    }

    /**
     * True while a receiver thread is in channel.receive; the main loop starts a new receiver only
     * when it is false, so at most one receive runs at a time.
     */
    private boolean waitingForPacket = false; /* wskazuje, czy watek oczekuje na pakiet od klienta */
    private synchronized boolean isWaitingForPacket () {
        return waitingForPacket;
    }

    private synchronized void setWaitingForPacket (boolean value) {
        waitingForPacket = value;
    }

    /**
     * A structure payload is likewise handed to a worker thread, keeping the receiver free to
     * deliver the Message replies the worker may wait for.
     */
    private void handleUdrData(Struct data, String packetId) {

        if( resource == null ) {

            sendResponse(MessageUtil.MessageType.Result, false, "Zasob po stronie serwera nie zosta\u0142 jeszcze zainicjowany" , new String(packetId));
            return;
        }

        Runnable r = new ResourceDataTask (data, packetId);
        new Thread(r, "UdrDataForResource").start();
    }

    /**
     * When true, workers and the receiver print packet traces to standard output.
     */
    private boolean debugEnabled = false; /* wskazuje, czy ma byc rejestrowany debug dla modulu polaczen zdalnych. */

    /*
    watek przekazujacy dane (strukture lub iterator) do zasobu i odsylajacy klientowi odpowiedz
     */

    private class ResourceDataTask implements Runnable {

        /**
         * Exactly one of iterator and struct is set, and kind records which, so run knows how to
         * build the handle.
         */
        private Cursor2 iterator = null;
        private Struct struct = null;

        private ResourceHandle.HandleType kind = null;

        /**
         * Id of the client request; every reply from this task and every Message reply it waits
         * for carries this id.
         */
        private String packetId;

        ResourceDataTask(Cursor2 iterator, String packetId) {
            this.iterator = iterator;
            this.packetId = packetId;
            this.kind = ResourceHandle.HandleType.UdrClosableIterator;
        }


        ResourceDataTask(Struct data, String packetId) {
            this.struct = data;
            this.packetId = packetId;
            this.kind = ResourceHandle.HandleType.UdrStruct;
        }

        /**
         * Attaches the handle to the resource and then polls it about every millisecond. The
         * result, cursor, timeout, token-failure and interrupt branches each send one final packet
         * and end the task; other exceptions are only logged.
         */
        public void run () {

            try {

                try {

                    ResourceHandleImpl handle;

                    if(kind == ResourceHandle.HandleType.UdrStruct)
                        handle = ResourceHandleImpl.ofStruct(struct, resourceHandle);
                    else
                        handle = ResourceHandleImpl.ofIterator(iterator, resourceHandle);

                    /* podpiecie pod zasob */
                    resource.attach(handle);

                    // The timer is restarted whenever a message goes either way, so the limit
                    // measures silence, not total run time.
                    long startedAt = System.currentTimeMillis();

                    while( true ) {

                        Thread.sleep(1);

                        /* wychodzimy, gdy zasob konczy z danymi */
                        if( handle.hasCurrentPayload() ) {

                            /* przekazanie ostatniego pakietu z odpowiedzia */
                            enqueueResponse(MessageUtil.messageTypeName(MessageUtil.MessageType.Response), handle.getCurrentPayload(), true, new String(packetId));

                            if(debugEnabled)
                                System.out.println("Wyslalem odpowiedz [Struct] na pakiet o Id: " + packetId );

                            return;
                        }

                        // Checked after the payload, so a handle that offers both sends the
                        // structure.
                        if( handle.hasIteratorHandle() ) {

                            sendIteratorResponse(handle.getIteratorHandle(), new String(packetId));

                            if(debugEnabled)
                                System.out.println("Wyslalem odpowiedz [Iterator] na pakiet o Id: " + packetId );

                            return;
                        }

                        // A message for the client is sent together with the handle's waiting
                        // flag, and the key is cleared so it goes out only once.
                        if( handle.hasKey() ) {
                            System.out.println("!!!!! Wysylam wiadomosc do Klienta:" + handle.getKey() );
                            /* przekazanie komunikatu */
                            enqueueResponse(MessageUtil.messageTypeName(MessageUtil.MessageType.Message), MessageUtil.createMessageRequest(handle.getKey(), handle.isWaiting()), true, new String(packetId));


                            /* kasujemy */
                            handle.clearKey();

                            /* nie bede czekal z obsluga przekroczenia czasu, skoro rozmawiamy */
                            startedAt = System.currentTimeMillis();

                        }

                        // A client Message with this task's id marks the handle ready and is
                        // removed; because removal matches by id, several queued replies with that
                        // id are all consumed in one pass.
                        if( hasIncoming(packetId) ) {

                            handle.setReady(true);
                            removeIncomingById(packetId);
                            /* nie bede czekal z obsluga przekroczenia czasu, skoro rozmawiamy */
                            startedAt = System.currentTimeMillis();

                        }

                        /* przekroczenie limitu czasu. Wysylamy tylko pakiet i wychodzimy */
                        if(handle.isWaiting() == false &&  System.currentTimeMillis() - startedAt > timeoutMs ) {

                            // While the handle reports waiting, this timeout never fires;
                            // otherwise silence longer than timeoutMs, 60000 ms by default, ends
                            // the task with a failed Result.
                            sendResponse(MessageUtil.MessageType.Result, false, "Uplynal limit czasu oczekiwania na odpowiedz" , new String(packetId));

                            return;
                        }

                    } /* petla oczekiwania na odpowiedz zasobu */

                } catch (TokenException ex) {

                    // Token and interrupt failures are reported to the client as a failed Result
                    // carrying the exception message.
                    sendResponse(MessageUtil.MessageType.Result, false, ex.getMessage() , new String(packetId));

                } catch( InterruptedException ex) {

                    sendResponse(MessageUtil.MessageType.Result, false, ex.getMessage() , new String(packetId));

                }

            }catch (Exception e) { /* bledy komunikacji */

                // Anything else is only logged, and the client receives no final answer from this
                // task.
                logger.logException(Level.SEVERE, e.getMessage(), e);

            }


        } /* run */

    }




    /**
     * Filled by the receiver thread and drained by cursors waiting in hasResponse and
     * takeResponse.
     */
    private ArrayList<Packet> iteratorResponses = new ArrayList<Packet>(); /* lista odpowiedzi klienta na zadania iteratora */


    private synchronized void addIteratorResponse(Packet packet) {
        iteratorResponses.add(packet);
    }

    /**
     * Written by the receiver thread from handleStopServer's result and read by the main loop
     * after each pass.
     */
    private boolean stopRequested = false; /* wskazuje, ze otrzymano zadanie zatrzymania serwera */

    private synchronized boolean isStopRequested() {
        return stopRequested;
    }

    private synchronized void setStopRequested(boolean value) {
        stopRequested = value;
    }

    private AppLogger logger;

    /* podpiecie pod strumienie */
    private void initChannel() throws IOException, XmlConversionException {

        // The handshake and certificate check finish before any stream is opened; a failure there
        // throws out of initChannel.
        if(socket instanceof SSLSocket) {

            initSsl();

        }

        /* otwieramy strumienie */

        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();

        if( useCompression ) {

            // syncFlush true makes each flush push compressed bytes to the socket instead of
            // holding them until the stream closes.
            DeflaterOutputStream dOutputStream = new DeflaterOutputStream(outputStream, true);

            if(useEnhancedProtocol)
                channel = XmlConverter.createJsonReader(inputStream, dOutputStream, true);
            else
                channel = XmlConverter.createStrictReader(inputStream, dOutputStream);

        }else {

            if(useEnhancedProtocol)
                channel = XmlConverter.createJsonReader(inputStream, outputStream, false);
            else
                channel = XmlConverter.createReader( inputStream, outputStream );

        } /* czy uzywac kompresji */

        // started becomes true only after the streams, channel and resolver are all in place.
        channel.setResolver(resolver); /* zakonczenie inicjacji kanalu */


        /* czas poczatku dzialania polaczenia */
        startTime = lastPacketTime = System.currentTimeMillis();

        /* calkowity koniec inicjowania */
        started = true;
    }

    /**
     * Volatile so that a read from another thread sees the write made at the end of initChannel.
     */
    private volatile boolean started  = false; /* wskazuje, czy watek zostal zainicjowany. */

    boolean isStarted() {
        return started;
    }

    /**
     * Completes the TLS handshake, then checks the client's certificate subject. getPeerPrincipal
     * throws when the client presented no verified certificate, which lands in the catch like any
     * other failure. When expectedCertificate is non-empty, the X.500 name must equal it exactly,
     * case included; an empty value accepts any certificate. Every failure closes the socket and
     * is rethrown as IOException.
     */
    private void initSsl() throws IOException {

        SSLSocket ssl = null;

        try {

            ssl = (SSLSocket)socket;

            // Set before the handshake so a silent client cannot hold it longer than timeoutMs,
            // which is still 60000 ms at this point.
            ssl.setSoTimeout((int)timeoutMs);

            ssl.startHandshake();

            /* sprawdzamy certyfikat klienta */

            Principal p = ssl.getSession().getPeerPrincipal();

            if( p instanceof javax.security.auth.x500.X500Principal ) {

                javax.security.auth.x500.X500Principal x500 = (javax.security.auth.x500.X500Principal) p;
                String certificateName = x500.getName();

                // Local variable that shadows the field; it is built the same way and used only
                // for the log line.
                String clientAddress = ssl.getInetAddress().getHostAddress() + ":" + Integer.toString(ssl.getPort());

                logger.log(Level.INFO, "[TRunRemoteConnection.initSsl] Po\u0142\u0105czy\u0142 si\u0119 klient: " + clientAddress + ", Certyfikat: " + certificateName);

                if(expectedCertificate.length() > 0) {

                    /* sprawdzamy, czy zgadza sie certyfikat */
                    if( certificateName.equals(expectedCertificate) == false ) {

                        logger.log(Level.INFO, "[TRunRemoteConnection.initSsl] Klient o certyfikacie: " + certificateName + " nie zosta\u0142 zaakceptowany");

                        throw new Exception("[TRunRemoteConnection.initSsl] Klient o certyfikacie: " + certificateName + " nie zosta\u0142 zaakceptowany");
                    }

                }

            }

        } catch (Throwable t) {

            logger.logException(Level.INFO, "[TRunRemoteConnection.initSsl] B\u0142\u0105d podczas oczekiwania na po\u0142\u0105czenie", t);

            if(ssl != null) {
                ssl.close();
            }

            throw new IOException("[TRunRemoteConnection.initSsl] B\u0142\u0105d podczas oczekiwania na po\u0142\u0105czenie", t);

        }

    }

	private IdentifierResolver resolver = null;
	
	/**
	 * Rows per iterator page; the constructor keeps 100 unless it receives a positive value.
	 */
	private int iteratorBatchSize = 100;

	/**
	 * Sent to the client in registration replies and compared with the client's version.
	 */
	private Version serverVersion = null;
	/**
	 * Exact X.500 subject name required from SSL clients; empty turns the check off.
	 */
	private String expectedCertificate = "";
    

	/**
	 * Only stores settings and logs the connection; streams and the channel are opened later, when
	 * run is invoked.
	 */
	RemoteConnection(
            Socket socket,

            AppLogger logger,

            ResourceServer resourceRegistry,

            IdentifierResolver resolver,

            Version serverVersion,

            /* powoduje owiniecie strumienia komunikacji w kompresor */
            boolean useCompression,
            int iteratorBatchSize,
            boolean useEnhancedProtocol,
            String expectedCertificate
		) {

        this.resourceRegistry = resourceRegistry;
        this.useCompression = useCompression;

        // The enhanced protocol always runs uncompressed, whatever useCompression asked for.
        if (useEnhancedProtocol) {
            this.useCompression = false;
        }

        this.useEnhancedProtocol = useEnhancedProtocol;

        if( iteratorBatchSize > 0 )
            this.iteratorBatchSize = iteratorBatchSize;
        
    	this.serverVersion = serverVersion;

        // clientAddress becomes host and port joined by a colon.
        this.clientAddress = socket.getInetAddress().getHostAddress();
        this.port = socket.getPort();

        this.clientAddress = this.clientAddress + ":" + port.toString();

        this.socket = socket;

        this.resolver = resolver;

        this.logger = logger;

        this.expectedCertificate = expectedCertificate;
        
        if(socket instanceof SSLSocket) {

            /* informuje o podlaczeniu sie klienta */
            logger.log(Level.INFO, "[" + this.clientAddress + "][TRunRemoteConnection:<init>] Polaczyl sie klient zdalny SSL");

        } else {

            /* informuje o podlaczeniu sie klienta */
            logger.log(Level.INFO, "[" + this.clientAddress + "][TRunRemoteConnection:<init>] Polaczyl sie klient zdalny");

        }
    }

    private boolean useEnhancedProtocol = false; /* wskazuje, czy uzywac rozszerzonego protokolu (wylacza kompresje) */
	
	


    /**
     * Builds a one-line diagnostic summary from the connection's fields; StartTime stays 0 until
     * initChannel succeeds.
     */
    String describeState() {

        String msg = "[" + this.clientAddress + "] ";

        msg = msg + " Zasob=" + this.resourceName + " ";

        msg = msg + " Opis=" + this.resourceDescription + " ";

        msg = msg + " Timeout=" + String.valueOf(this.timeoutMs) + "ms. ";

        /* czas rozpoczecia polaczenia */
        msg = msg + " StartTime=" + DateUtils.fromMillis(this.startTime).format() + " ";

        msg = msg + " FinishThread=" + (this.isFinished() ? "Y" : "N") + " ";

        msg = msg + " StopServer=" + (this.isStopRequested() ? "Y" : "N") + " ";

        /* czas ostatniego pakietu */
        msg = msg + " LastPacketTime=" + DateUtils.fromMillis(this.lastPacketTime).format() + " ";

        msg = msg + " IsWaitingForPacket=" + (this.isWaitingForPacket() ? "Y" : "N") + " ";

        return msg;
    }


    /**
     * May be called from another thread at any time; it only affects registration requests handled
     * afterwards.
     */
    public void setLimitReachedPublic () {
        this.connectionLimitReached = true;
    }
    
    /**
     * Like the other list operations, this one is synchronized, because hasIncoming and
     * removeIncomingById read the same list from other threads.
     */
    private synchronized void addIncoming(Packet packet) {

        incomingPackets.add(packet);

        System.out.println("Dostalem jakas informacje zwrotn\u0105");
    }
    
    /**
     * Logs failures of channel.send in the main loop; the failed packet is dropped, not retried.
     */
    private synchronized void logProtocolError(XmlConversionException e) {
        logger.logException(Level.SEVERE, e.getMessage(), e);
    }

	/**
	 * Same as enqueueResponse, but lets the caller ask for the connection to be closed once this
	 * packet has been sent.
	 */
	private synchronized void enqueueTrackedResponse (String keyword, Struct payload, boolean isTacked, String packetId, boolean closeAfterSend) {
        outgoingQueue.add(new OutgoingPacket(keyword, payload, isTacked, packetId, closeAfterSend));
    }

	/**
	 * Appends to the end of the outbound queue under the connection's lock; any thread may call
	 * it, and nothing is written until the main loop polls the packet.
	 */
	private synchronized void enqueueResponse (String keyword, Struct payload, boolean isTacked, String packetId) {
        outgoingQueue.add(new OutgoingPacket(keyword, payload, isTacked, packetId));
    }

	/**
	 * True if any stored iterator response has this id, compared case-insensitively.
	 */
	private synchronized boolean hasResponse (String packetId) {

		for(int i = iteratorResponses.size() - 1; i >= 0; i = i - 1) {

			if( iteratorResponses.get(i).getId().compareToIgnoreCase(packetId) == 0) {

				return true;

			} /* jesli jest odpowiedz na pakiet */

		}

		return false;

	} /* odbieranie odpowiedzi na zadanie przyslane od zdalnego polaczenia */


	/**
	 * Same search over client Message packets; a ResourceDataTask polls it with its own packet id.
	 */
	private synchronized boolean hasIncoming (String packetId) {

		for(int i = incomingPackets.size() - 1; i >= 0; i = i - 1) {

			if( incomingPackets.get(i).getId().compareToIgnoreCase(packetId) == 0) {

				return true;

			}

		} /* czy sa komunikaty */

		return false;
	}

	/**
	 * Returns true only when the link has been silent for more than timeoutMs and no ping is
	 * outstanding, telling run to send one. With a ping already out, it reports loss to the
	 * listener once and keeps returning false, so no further pings go out until markActive clears
	 * pingSent. With 60000 ms, 61 s of silence sends a ping, and another 61 s without a packet
	 * triggers onConnectionLost.
	 */
	private boolean checkIdle() {

        if( System.currentTimeMillis() - lastPacketTime > timeoutMs ) {

            if( pingSent ) {
                if(listener != null && idleNotified == false) {
                    listener.onConnectionLost();
                }
                idleNotified = true;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the oldest queued packet, or null when the queue is empty; removing index 0 keeps
     * FIFO order.
     */
    private synchronized OutgoingPacket pollOutgoing() {

        if(outgoingQueue.size() == 0) {
            return null;
        }

        return outgoingQueue.remove(0);

    }

    /**
     * If initChannel fails, the loop still runs; with no channel each receive attempt throws and
     * is counted, so the loop ends after the fourth such failure.
     */
    public void run() {

        try {

            /* podpiecie pod kanal */
            initChannel();

        } catch (Throwable ex) {

            logger.logException(Level.INFO, "[TRunRemoteConnection:run] Wystapil blad przy inicjacji kanalu komunikacji ", ex);

        }

        OutgoingPacket packet = null;

        // Starts the idle clock so the first ping is not sent before a full timeout has passed.
        markActive();

        /* glowna petla */
        while( isFinished() == false ) {

            try {

                /* jesli nie czekamy na pakiet, uruchamiamy watek oczekujacy na pakiet od klienta */
                if( isWaitingForPacket() == false ) {

                    // The receiver reads exactly one packet and exits; the main loop starts a
                    // fresh one on a later pass, once waitingForPacket is false again.
                    Runnable r2 = new Runnable() {

                        public void run() {
                            try {

                                Packet packet = channel.receive();
                                MessageUtil.MessageType packetType = MessageUtil.parseMessageType(packet.getDescription());

                                if( debugEnabled) {
                                    System.out.println("Odebralem pakiet: " + packet.getDescription() + ", Id: " + packet.getId());
                                }

                                // Handlers run on this receiver thread, so a slow handler delays
                                // the next receive; UdrData and IteratorData only start worker
                                // threads and return.
                                switch(packetType) {

                                	case RegisterResource:
                                		handleRegisterResource(packet.getData(), packet.getId());
                                		break;
                                	case PingRequest:
                                		handlePingRequest(packet.getData());
                                		break;
                                	case LockResource:
		                                handleLockResource(packet.getId());
		                                break;
	                                case ReleaseResource:
		                                handleReleaseResource(packet.getId());
		                                break;
	                                case UdrData:
		                                handleUdrData(packet.getData(), packet.getId());
		                                break;
	                                case CloseConnection:
		                                closeConnection();
		                                break;
	                                case Message:
		                                // Client Message packets answer a worker's message and
		                                // wait in incomingPackets until that worker picks them up.
		                                addIncoming(packet);
		                                break;
	                                case IteratorData:
		                                handleIteratorData(packet.getData(), packet.getId());
		                                break;
	                                case NextIteratorData:
		                                handleNextIteratorData(packet.getData(), packet.getId());
		                                break;
	                                case IteratorResponse:
		                                // Batch answers for cursors fed from the client go to
		                                // iteratorResponses, where the waiting fetcher finds them.
		                                addIteratorResponse(packet);
		                                break;
	                                case StopServer:
		                                setStopRequested(handleStopServer(packet.getId()));
		                                break;
	                                default:
		                                break;
                                }

                                // Any received packet, including one of an unknown type, counts as
                                // activity and clears the error count.
                                markActive();

                                /* czyscimy bledy, jesli wykonano cala iteracje */
                                resetErrorCount();


                            } catch (XmlConversionException exx) {

                                // Error code 1 holds this receiver for about 250 ms before it
                                // finishes, and because waitingForPacket stays true meanwhile, the
                                // next receive is delayed by the same amount.
                                if( exx.getErrorCode() == 1) {

                                    try {

                                        /* przy kodzie bledu 1 czekamy ok. 1/4 sekundy */
                                        Thread.sleep(250);

                                    } catch (Throwable t) {
                                        // ignorujemy blad
                                    }

                                }

                                incrementErrorCount();

                            }
                            catch (Throwable ex) {
                                ex.printStackTrace();
                                incrementErrorCount();
                            } finally {
                                // Cleared in finally so the main loop can always start the next
                                // receiver, even after a failure.
                                setWaitingForPacket(false);
                            }

                        }
                    };



                    /* po przekroczeniu limitu bledow konczymy obsluge klienta */
                    if( this.getErrorCount() > 3) {

                        // With a count of 4 or more, the listener hears of the loss once and the
                        // loop ends without starting another receiver.
                        if(listener != null && idleNotified == false) {
                            listener.onConnectionLost();
                        }
                        idleNotified = true;

                        break;

                    }

                    // Set before starting the thread so the next pass cannot launch a second
                    // receiver while this one is still starting.
                    setWaitingForPacket(true);

                    Thread taskWaitingForPacket = new Thread(r2, "PacketWaiting - RemoteResourcesServer");
                    // Daemon so a receiver blocked in channel.receive does not keep the JVM alive.
                    taskWaitingForPacket.setDaemon(true);
                    taskWaitingForPacket.start();

                }


                // Only one packet is sent per pass and each pass sleeps 10 ms, so the queue drains
                // at no more than about 100 packets a second.
                packet = pollOutgoing();

                if( packet != null ) {

                    try {
                        // Each send is bounded by timeoutMs; a conversion failure is logged and
                        // the packet is not retried.
                        channel.send(packet.payload, packet.type, packet.id, timeoutMs);

                        if (packet.tracked == false) {
                            System.currentTimeMillis();
                            pendingQueue.add(packet);
                        }
                    } catch(XmlConversionException ex) {
                        logProtocolError(ex);
                    }
                }

                // Idle checking runs on every pass, roughly every 10 ms, after the send step.
                boolean idle = checkIdle();

                if(idle) {
                    try {
                        sendPing();
                    } catch (Exception e) {
                        // ignore
                    }
                }

                /* zamkniecie polaczenia po wyslaniu pakietu, jesli tego zazadano */
                if(packet != null) {

                    // Used for refused registrations: the refusal is written first, and only then
                    // is the connection closed, which also ends the loop through the finished
                    // flag.
                    if(packet.closeAfterSend) {

                        closeConnection();
                    }
                }

            } catch(RuntimeException ex) {
                // A RuntimeException in one pass is printed and the loop carries on.
                ex.printStackTrace();
            }

            /* uspienie watku na 10 ms */
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                logger.logException(Level.INFO, "[TRunRemoteConnection:run] Wystapil blad przy wywolaniu funkcji Thread.sleep ", ex);
            }


			// Shutdown of the whole registry runs on a separate thread after about 50 ms, and this
			// loop ends at once.
			if( isStopRequested() ) {

                // tutaj uruchamiam w innym wątku
                Thread stopServerThread = new Thread(new Runnable() {

                    public void run() {

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        resourceRegistry.resetAll();
                        resourceRegistry.close();

                    }

                }, "StopServer");

                stopServerThread.start();

                break;

            }


        } /* glowna petla */

        logger.log(Level.INFO, "[" + clientAddress + "][TRunRemoteConnection:run] Koniec dzialania watku polaczeniowego z klientem zdalnym");

    }

    /**
     * Reads up to batchSize rows from the iterator with this id; synchronized because
     * resolveIteratorId changes the same list from other threads.
     */
    private synchronized Table fetchIteratorBatch(Long iteratorId, int batchSize) throws UdrException {

        return MessageUtil.buildStructs(iteratorSessions, iteratorId, batchSize, logger);
    }
    
    /**
     * One queued outgoing message: type name, payload, the id it answers, and whether to close
     * after sending. closeAfterSend stays false unless the five-argument constructor is used.
     */
    private class OutgoingPacket {
        
        boolean closeAfterSend  = false;
        String type;
        Struct payload;
        
        boolean tracked;
        String id;
        
        OutgoingPacket(String type, Struct payload, boolean isTracked, String packetId) {
            
            this.type = type;
            
            this.payload = payload;
            
            this.tracked = isTracked;
            
            this.id = packetId;
            
        }
        
        OutgoingPacket(String type, Struct payload, boolean isTracked, String packetId, boolean closeAfterSending) {
            
            this.type = type;
            
            this.payload = payload;
            
            this.tracked = isTracked;
            
            this.id = packetId;
        
            this.closeAfterSend = closeAfterSending;
        }
        
    }

    /**
     * May be set after the connection has started; until then, idle and reconnect notifications
     * are skipped.
     */
    public void setListener(ConnectionListener listener) {

        this.listener = listener;

    }
}
