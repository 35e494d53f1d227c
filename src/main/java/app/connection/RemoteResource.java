/*
 * Client-side channel to a remote resource server. Construction can build a TLS context from key
 * and trust stores, then opens a socket, starts a daemon reader thread for it and registers with
 * user name, password, timeout, client version and owner, keeping the server version from the
 * reply. After that, open and release lock and unlock the resource, and execute and transmit send
 * a data struct and read replies under its id. Server Message packets go to the ErrorReporter
 * until a Response, IteratorResponse or Result arrives. The live connection sits in one field that
 * the caller's thread, the reconnect thread and the listener callback all replace or clear, so
 * each request checks it for null first. With reconnecting enabled, a failed first connect or a
 * lost connection starts a daemon thread that retries every 30 seconds and then re-attaches the
 * caller's listener.
 */
package app.connection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.logging.Level;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.db.result.Cursor2;
import app.db.result.Struct;
import app.db.result.UdrException;
import app.transport.IdentifierResolver;
import app.transport.Packet;
import app.transport.XmlConversionException;
import app.version.Version;
import app.version.Versions;
import io.printer.connection.AppLogger;
import resource.protocol.ConnectionListener;
import resource.protocol.ErrorReporter;
import resource.protocol.ErrorReporter.ErrorHandler;
import resource.protocol.MessageUtil;
import resource.protocol.MessageUtil.MessageType;
import resource.protocol.ServiceMessage;
import resource.protocol.ServiceMessage.DataKind;

class RemoteResource implements Channel2 {

    /**
     * False while a connect attempt is running or after one failed; set true only when
     * registration succeeds, and addListener reads it to report a lost connection at once.
     */
    private boolean conOpen = true;
    /**
     * Current registered connection, or null before the first success and while reconnecting; it
     * is read and replaced without locking from the caller's thread, the reconnect thread and the
     * connection's listener callback.
     */
    private RemoteClientConnection rcon = null;
    /**
     * Reader thread of the most recent connect attempt, replaced on every attempt.
     */
    private Thread t2 = null;
    private String host = "";
    private int port = 0;
    private String userName = "";
    private String passwordext = "";
    private String userPasswordext = "";
    private String clientNameext = "";
    private SSLContext sslContext = null;
    private SSLSocketFactory sslSocketFactory = null;
    /**
     * Set true only after a TLS context has been built; while false, createSocket opens a plain
     * socket.
     */
    private boolean sslUse = false;
    private boolean reconnect = true;
    /**
     * Milliseconds; used as the plain socket connect timeout and passed to the connection and to
     * the registration message.
     */
    private int timeout = 60000;
    private String userNameext = "";
    private String clientsystemext = "";
    private String threadext = "";
    private String owner = "";
    private AppLogger logger = null;
    /**
     * When true and no session id is given, the connection is built with its extra trailing flag
     * and createSocket skips its info log.
     */
    boolean silentmode = false;
    private boolean compressext = false;
    private boolean encryption = false;
    private IdentifierResolver converterext = null;
    private ConnectionListener remoteConnectionListener = null;
    private ErrorReporter messagehandler = null;
    /**
     * Created by setParams after a failed first connect or by ListenerWrapper after a loss;
     * release cancels it.
     */
    private ReconnectTask reconnectTask = null;
    private Thread reconnectThread = null;
    /**
     * When non-null, doOpenConnection uses the session-id constructor of the connection, and the
     * compression and encryption flags are not passed.
     */
    private String sessionId = null;
    /**
     * Starts at the default version and is overwritten from each registration reply.
     */
    private Version server = Versions.defaultVersion();
    private Version clientversion = null;

    /**
     * When both streams are given they must support mark, because initBksSsl rewinds them after
     * loading. TLS setup runs before any connect attempt. The trailing flag fills setParams's
     * encryption slot, while compression is passed as false and the owner as empty.
     */
    RemoteResource(String _host, int _port, java.io.InputStream _keyfile, String _keypassword, InputStream _trustkeyfile, String _trustpassword, String _username, String _passwordext, String _clientsystemext, AppLogger _logger, IdentifierResolver _converterext, Version _client, int _timeout, String sessionid, boolean _reconnect, boolean compressext) throws Exception {
        if (_keyfile != null && _trustkeyfile != null && (!_keyfile.markSupported() || !_trustkeyfile.markSupported())) {
            throw new Exception("Błąd dprogramisty: brak implementacji markSupported w strumieniach SSL");
        }

        this.sessionId = sessionid;
        this.init(_keyfile, _trustkeyfile, _keypassword, _trustpassword);
        this.setParams(_host, _port, _username, _passwordext, _clientsystemext, _logger, _converterext, _client, _timeout, _reconnect, false, "", compressext);
    }

    /**
     * No TLS context is built here, so sslUse stays false. The flag after _reconnect is the
     * compression setting and the last flag is the encryption setting.
     */
    RemoteResource(String _host, int _port, String _username, String _passwordext, String _clientsystemext, AppLogger _logger, IdentifierResolver _converterext, Version _client, int _timeout, boolean _reconnect, boolean compressext, String owner, boolean compressext2) throws ResourceException {
        this.setParams(_host, _port, _username, _passwordext, _clientsystemext, _logger, _converterext, _client, _timeout, _reconnect, compressext, owner, compressext2);
    }

    /**
     * Opens the key and trust stores from file paths, then works like the stream constructor.
     */
    RemoteResource(String _host, int _port, String _keyfile, String _keypassword, String _trustkeyfile, String _trustpassword, String _username, String _passwordext, String _clientsystemext, AppLogger _logger, IdentifierResolver _converterext, Version _client, int _timeout, String sessionid, boolean _reconnect, boolean _compressext) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, ResourceException {
        this.sessionId = sessionid;
        this.init(new FileInputStream(_keyfile), new FileInputStream(_trustkeyfile), _keypassword, _trustpassword);
        this.setParams(_host, _port, _username, _passwordext, _clientsystemext, _logger, _converterext, _client, _timeout, _reconnect, false, "", _compressext);
    }

    /**
     * Sends the struct as UdrData without waiting and returns the id the connection assigned;
     * callers pass that id to receiveStruct to read the matching replies.
     */
    private String prepareRequestNoWait(Struct si) throws ResourceException {
        if (this.rcon == null) {
            throw new ResourceException("Brak połączenia z serwerem");
        }

        String ido = MessageUtil.messageTypeName(MessageType.UdrData);
        return this.rcon.sendStruct(ido, si);
    }

    /**
     * Connects and registers in one step. The new connection replaces rcon only after the server
     * accepts it, so a failed attempt leaves rcon as it was.
     */
    private void doOpenConnection(boolean initialConnection) throws ResourceException {
        RemoteClientConnection localrcon = null;

        try {
            // Cleared first, so a listener added during this attempt, or after it fails, is told
            // the connection is lost.
            this.conOpen = false;
            Socket socket = this.createSocket();
            // A session id takes priority over silent mode; otherwise the normal constructor gets
            // the compression and encryption flags.
            if (this.sessionId != null) {
                localrcon = new RemoteClientConnection(socket, this.logger, this.converterext, false, this.timeout, this.sessionId);
            } else if (this.silentmode) {
                localrcon = new RemoteClientConnection(socket, this.logger, this.converterext, false, this.timeout, this.compressext, this.encryption, true);
            } else {
                localrcon = new RemoteClientConnection(socket, this.logger, this.converterext, false, this.timeout, this.compressext, this.encryption);
            }

            // The reader must run before sendAndReceive, since replies arrive through it; it is a
            // daemon so it does not keep the JVM alive.
            this.t2 = new Thread(localrcon, this.threadext + ", TRunRemoteClientConnection");
            this.t2.setDaemon(true);
            this.t2.start();
            // A fixed half-second pause lets the reader thread start before the registration
            // request goes out; an interrupt only shortens it.
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignored) {
            }
            Struct sto = MessageUtil.createRegisterResource(this.userName, this.passwordext, this.timeout, this.clientversion, this.owner);
            MessageType ido = MessageType.RegisterResource;
            String idoStr = MessageUtil.messageTypeName(ido);
            Packet odpp = localrcon.sendAndReceive(idoStr, sto);
            ido = MessageUtil.parseMessageType(odpp.getDescription());
            // The reply must carry the RegisterResource type, otherwise the attempt fails with the
            // received description.
            if (ido != MessageType.RegisterResource) {
                throw new ResourceException("Nieprawidłowa odpowiedź serwera, opis pakietu: " + odpp.getDescription() + " [zamiast: " + MessageType.RegisterResource + "]");
            }

            Boolean accepted = MessageUtil.isSuccess(odpp.getData());
            String txtreason = MessageUtil.getErrorText(odpp.getData());
            // The version is read before acceptance is checked, so even a rejected registration
            // updates the stored server version.
            this.server = this.getServerVersion(odpp.getData());
            if (!accepted) {
                throw new ResourceException("Błąd rejestracji zasobu, odpowiedź serwera: " + txtreason);
            }
        } catch (IOException e) {
            if (localrcon != null) {
                localrcon.closeConnection();
            }

            throw new ResourceException("Błąd tworzenia zasobu zdalnego", e);
        } catch (XmlConversionException e) {
            if (localrcon != null) {
                localrcon.closeConnection();
            }
            throw new ResourceException("Błąd tworzenia zasobu zdalnego", e);
        } catch (UdrException e) {
            if (localrcon != null) {
                localrcon.closeConnection();
            }

            throw new ResourceException("Błąd tworzenia zasobu zdalnego", e);
        } catch (Exception e) {
            if (localrcon != null) {
                localrcon.closeConnection();
            }

            throw new ResourceException("Błąd tworzenia zasobu zdalnego", e);
        }

        // Published only here, after the server has accepted the registration.
        this.rcon = localrcon;
        this.conOpen = true;
    }

    /**
     * TLS sockets come from the factory built in init and connect without the timeout; plain
     * sockets connect with the timeout field, 60000 ms by default.
     */
    private Socket createSocket() throws IOException {
        if (this.logger != null && !this.silentmode) {
            this.logger.log(Level.INFO, "Probuję nawiązać połączenie z serwerem o adresie " + this.host + ":" + this.port);
        }

        if (this.sslUse) {
            return this.sslSocketFactory.createSocket(this.host, this.port);
        } else {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(this.host, this.port), this.timeout);
            return socket;
        }
    }

    // Falls back to the default version when the field is missing or is not a struct
    private Version getServerVersion(Struct inputStruct) throws UdrException {
        if (!inputStruct.hasField("ServerAppVersion") || !(inputStruct.getValue2("ServerAppVersion") instanceof Struct)) {
            return Versions.defaultVersion();
        }

        return Versions.fromConfig(inputStruct.getStruct("ServerAppVersion"));
    }

    /**
     * Picks the store format by VM name: on a VM whose name starts with Dalvik both stores are
     * BKS; otherwise the key store is PKCS12, the trust store JKS, and both factories use SunX509.
     */
    private void init(InputStream _keyfile, InputStream _trustkeyfile, String _keypassword, String _trustpassword) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

        if (System.getProperty("java.vm.name").startsWith("Dalvik")) {
            this.initBksSsl(_keyfile, _trustkeyfile, _keypassword, _trustpassword);
        } else {
            this.initPkcs12Ssl(_keyfile, _trustkeyfile, _keypassword, _trustpassword);
        }

    }

    private void initBksSsl(InputStream _keyfile, InputStream _trustkeyfile, String _keypassword, String _trustpassword) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

        // Marking with Integer.MAX_VALUE as the read limit lets the whole store be read and still
        // rewound in the finally block.
        try {
            if (_keyfile.markSupported()) {
                _keyfile.mark(Integer.MAX_VALUE);
            }
            if (_trustkeyfile.markSupported()) {
                _trustkeyfile.mark(Integer.MAX_VALUE);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore keyStoreak = KeyStore.getInstance("BKS");
            keyStoreak.load(_keyfile, _keypassword.toCharArray());
            kmf.init(keyStoreak, _keypassword.toCharArray());
            // The trust manager factory is asked for the key manager factory's default algorithm
            // name.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore keyStoretk = KeyStore.getInstance("BKS");
            keyStoretk.load(_trustkeyfile, _trustpassword.toCharArray());
            tmf.init(keyStoretk);
            this.sslContext = SSLContext.getInstance("TLS");
            this.sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            this.sslSocketFactory = this.sslContext.getSocketFactory();
            this.sslUse = true;
        } catch (Exception e) {
            this.sslUse = false;
            throw e;
        } finally {
            // Each stream that supports mark is rewound to where loading started, whether or not
            // loading worked.
            if (_keyfile.markSupported()) {
                _keyfile.reset();
            }
            if (_trustkeyfile.markSupported()) {
                _trustkeyfile.reset();
            }
        }

    }

    /**
     * No mark or reset here, so both streams are left where loading stopped; any exception
     * propagates before sslUse is set.
     */
    private void initPkcs12Ssl(InputStream _keyfile, InputStream _trustkeyfile, String _keypassword, String _trustpassword) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        KeyStore keyStoreak = KeyStore.getInstance("PKCS12");
        keyStoreak.load(_keyfile, _keypassword.toCharArray());
        kmf.init(keyStoreak, _keypassword.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        KeyStore keyStoretk = KeyStore.getInstance("JKS");
        keyStoretk.load(_trustkeyfile, _trustpassword.toCharArray());
        tmf.init(keyStoretk);
        this.sslContext = SSLContext.getInstance("TLS");
        // Passing null as the SecureRandom lets the SSLContext use its default source of
        // randomness.
        this.sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        this.sslSocketFactory = this.sslContext.getSocketFactory();
        this.sslUse = true;
    }

    /**
     * Reads replies for request id ido until one is not a Message. Each Message goes to the
     * handler with a callback that answers under the same id, so the server can continue. Without
     * a handler, Messages are dropped and reading goes on.
     */
    private Struct waitForResponse(String ido) throws Exception {
        if (this.rcon == null) {
            throw new ResourceException("Brak połączenia z serwerem");
        }

        Packet odpp;
        do {
            odpp = this.rcon.receiveStruct(ido);
            if (MessageUtil.parseMessageType(odpp.getDescription()) != MessageType.Message) {
                break;
            }

            if (this.messagehandler != null) {
                this.messagehandler.report(MessageUtil.getMessageText(odpp.getData()), new ErrorHandler() {
                    @Override
                    public void handle(String _txt) {
                        RemoteResource.this.rcon.sendStructWithId(MessageUtil.messageTypeName(MessageType.Message), MessageUtil.createMessageRequest(_txt, false), ido);
                    }
                });
            }
        } while (true);

        MessageType ido2 = MessageUtil.parseMessageType(odpp.getDescription());
        MessageType myido = MessageType.Response;
        // Only a Response returns data. A Result always throws: with the server's error text when
        // it reports failure, otherwise because it carries no data for the caller. Any other type
        // throws with the received description.
        if (ido2 == myido) {
            return odpp.getData();
        } else {
            ido2 = MessageUtil.parseMessageType(odpp.getDescription());
            myido = MessageType.Result;
            if (ido2 != myido) {
                throw new ResourceException("Nieprawidłowa odpowiedź serwera, opis pakietu: " + odpp.getDescription() + " [zamiast: " + myido + " lub " + MessageType.Response + "]");
            } else {
                Boolean accepted = MessageUtil.isSuccess(odpp.getData());
                String txtreason = MessageUtil.getErrorText(odpp.getData());
                if (!accepted) {
                    throw new ResourceException("Błąd podczas wykonywania zadania przez zasób serwera, odpowiedź serwera: " + txtreason);
                } else {
                    throw new ResourceException("Brak zwrotnych danych z zasobu serwera");
                }
            }
        }
    }

    @Override
    public void open() throws ResourceException {
        try {
            if (this.rcon == null) {
                throw new ResourceException("Brak połączenia z serwerem");
            }

            Struct sto = MessageUtil.newMessage();
            MessageType ido = MessageType.LockResource;
            String idoStr = MessageUtil.messageTypeName(ido);
            Packet odpp = this.rcon.sendAndReceive(idoStr, sto);
            ido = MessageUtil.parseMessageType(odpp.getDescription());
            if (ido != MessageType.LockResource) {
                throw new ResourceException("Nieprawidłowa odpowiedź serwera, opis pakietu: " + odpp.getDescription() + " [zamiast: " + MessageType.LockResource + " ]");
            }

            Boolean accepted = MessageUtil.isSuccess(odpp.getData());
            String txtreason = MessageUtil.getErrorText(odpp.getData());
            if (!accepted) {
                throw new ResourceException("Błąd rezerwacji zasobu, odpowiedź serwera: " + txtreason);
            }
        } catch (XmlConversionException e) {
            throw new ResourceException(e.getMessage());
        } catch (UdrException e) {
            throw new ResourceException(e.getMessage());
        } catch (Exception e) {
            throw new ResourceException(e.getMessage());
        }
    }

    // Returns the server version reported at registration
    @Override
    public Version getStatistics() {
        return this.server;
    }

    @Override
    public void addListener(ConnectionListener listener) {
        this.remoteConnectionListener = listener;
        if (this.rcon != null) {
            this.rcon.setListener(new ListenerWrapper(listener));
        }

        if (!this.conOpen) {
            listener.onConnectionLost();
        }

    }

    @Override
    public void close() {
        try {
            Struct sto = MessageUtil.newMessage();
            String idoStr = MessageUtil.messageTypeName(MessageType.CloseConnection);
            if (this.rcon != null) {
                this.rcon.sendStructOnly(idoStr, sto);
            }

            Thread.sleep(500L);
        } catch (InterruptedException ignored) {
        }

        if (this.rcon != null) {
            this.rcon.closeConnection();
        }

    }

    @Override
    public ServiceMessage execute(Struct sti) throws ResourceException {
        try {
            if (this.rcon == null) {
                throw new ResourceException("Brak połączenia z serwerem");
            }

            String ido = this.prepareRequestNoWait(sti);

            // Same Message loop as waitForResponse: server messages are answered under the request
            // id until another packet type arrives.
            Packet odpp;
            do {
                odpp = this.rcon.receiveStruct(ido);
                if (MessageUtil.parseMessageType(odpp.getDescription()) != MessageType.Message) {
                    break;
                }

                if (this.messagehandler != null) {
                    this.messagehandler.report(MessageUtil.getMessageText(odpp.getData()), new ErrorHandler() {
                        @Override
                        public void handle(String _txt) {
                            RemoteResource.this.rcon.sendStructWithId(MessageUtil.messageTypeName(MessageType.Message), MessageUtil.createMessageRequest(_txt, false), ido);
                        }
                    });
                }
            } while (true);

            // IteratorResponse is checked before Response; only these two return, and every other
            // type ends in an exception below.
            if (MessageUtil.parseMessageType(odpp.getDescription()) == MessageType.IteratorResponse) {
                return new DataValue(MessageUtil.createIterator(odpp.getData(), ido, this.rcon.createPacketIterator()));
            }

            MessageType ido2 = MessageUtil.parseMessageType(odpp.getDescription());
            MessageType myido = MessageType.Response;
            if (ido2 == myido) {
                return new DataValue(odpp.getData());
            }

            ido2 = MessageUtil.parseMessageType(odpp.getDescription());
            myido = MessageType.Result;
            if (ido2 != myido) {
                throw new ResourceException("Nieprawidłowa odpowiedź serwera, opis pakietu: " + odpp.getDescription() + " [zamiast: " + myido + " lub " + MessageType.Response + "]");
            }

            Boolean accepted = MessageUtil.isSuccess(odpp.getData());
            String txtreason = MessageUtil.getErrorText(odpp.getData());
            if (!accepted) {
                throw new ResourceException("Błąd podczas wykonywania zadania przez zasób serwera, odpowiedź serwera: " + txtreason);
            }
            throw new ResourceException("Brak zwrotnych danych z zasobu serwera");
        } catch (XmlConversionException e) {
            throw new ResourceException(e.getMessage());
        } catch (UdrException e) {
            throw new ResourceException(e.getMessage());
        } catch (Exception e) {
            throw new ResourceException(e.getMessage());
        }
    }

    @Override
    public Struct transmit(Struct sti) throws ResourceException {
        try {
            if (this.rcon == null) {
                throw new ResourceException("Brak połączenia z serwerem");
            } else {
                String ido = this.prepareRequestNoWait(sti);
                return this.waitForResponse(ido);
            }
        } catch (XmlConversionException e) {
            throw new ResourceException(e.getMessage(), e);
        } catch (UdrException e) {
            throw new ResourceException(e.getMessage(), e);
        } catch (Exception e) {
            throw new ResourceException(e.getMessage(), e);
        }
    }

    @Override
    public void setHandler(ErrorReporter handler) {
        this.messagehandler = handler;
    }

    @Override
    public void release() throws ResourceException {
        try {
            if (this.reconnectTask != null) {
                this.reconnectTask.cancel();
            }

            Struct sto = MessageUtil.newMessage();
            MessageType ido = MessageType.ReleaseResource;
            String idoStr = MessageUtil.messageTypeName(ido);
            Packet odpp = this.rcon.sendAndReceive(idoStr, sto);
            ido = MessageUtil.parseMessageType(odpp.getDescription());
            if (ido != MessageType.ReleaseResource) {
                throw new ResourceException("Nieprawidłowa odpowiedź serwera, opis pakietu: " + odpp.getDescription() + " [zamiast: " + MessageType.ReleaseResource + "]");
            }

            Boolean accepted = MessageUtil.isSuccess(odpp.getData());
            String txtreason = MessageUtil.getErrorText(odpp.getData());
            if (!accepted) {
                throw new ResourceException("Błąd odblokowania zasobu, odpowiedź serwera: " + txtreason);
            }
        } catch (XmlConversionException e) {
            throw new ResourceException(e.getMessage());
        } catch (UdrException e) {
            throw new ResourceException(e.getMessage());
        } catch (Exception e) {
            throw new ResourceException(e.getMessage());
        }
    }

    /**
     * Stores the settings and makes the first connect attempt. Encryption turns compression off:
     * with _compressext true and _encryption true, compressext ends up false.
     */
    void setParams(String _host, int _port, String _username, String _passwordext, String _clientsystemext, AppLogger _logger, IdentifierResolver _converterext, Version _client, int _timeout, boolean _reconnect, boolean _compressext, String _owner, boolean _encryption) throws ResourceException {
        this.clientversion = _client;
        this.host = new String(_host);
        this.timeout = _timeout;
        this.compressext = _compressext;
        this.encryption = _encryption;
        if (_encryption) {
            this.compressext = false;
        }

        this.port = _port;
        this.userName = new String(_username);
        this.passwordext = new String(_passwordext);
        this.threadext = new String(_clientsystemext);
        this.owner = _owner;
        this.logger = _logger;
        this.converterext = _converterext;
        this.reconnect = _reconnect;

        // When the first attempt fails and reconnecting is off, the error reaches the
        // constructor's caller. Otherwise a background ReconnectTask is started and construction
        // returns with rcon null, so requests fail until a retry succeeds.
        try {
            this.doOpenConnection(false);
        } catch (ResourceException e) {
            if (!this.reconnect) {
                throw e;
            }

            this.reconnectTask = new ReconnectTask(false);
            this.reconnectThread = new Thread(this.reconnectTask, "RemoteResourceReconnect");
            this.reconnectThread.setDaemon(true);
            this.reconnectThread.start();
        }

        // A wrapper with no listener is installed so that a loss still triggers reconnection
        // before addListener is called.
        if (this.rcon != null) {
            this.rcon.setListener(new ListenerWrapper(null));
        }

    }

    /**
     * The cancel flag is guarded by the task's own monitor, because release sets it from another
     * thread while run reads it.
     */
    private class ReconnectTask implements Runnable {

        /**
         * Passed to doOpenConnection: false for retries after a failed first connect, true for
         * retries after a lost connection.
         */
        private boolean reconnect;
        private boolean cancelled = false;

        public ReconnectTask(boolean _reconnect) {
            this.reconnect = _reconnect;
        }

        synchronized boolean isCancelled() {
            return this.cancelled;
        }

        synchronized void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(5000L);
                if (RemoteResource.this.rcon != null) {
                    RemoteResource.this.rcon.closeConnection();
                }

                RemoteResource.this.rcon = null;
                boolean isAlive = true;

                while (isAlive && !this.isCancelled()) {
                    Thread.sleep(30000L);

                    try {
                        RemoteResource.this.doOpenConnection(this.reconnect);
                        // On success, a new wrapper around the stored listener, which may be null,
                        // is attached and onReconnected fires on this thread.
                        if (RemoteResource.this.rcon != null) {
                            RemoteClientConnection connection = RemoteResource.this.rcon;
                            ListenerWrapper wrapper = RemoteResource.this.new ListenerWrapper(RemoteResource.this.remoteConnectionListener);
                            connection.setListener(wrapper);
                            wrapper.onReconnected();
                        }

                        isAlive = false;
                    } catch (ResourceException e) {
                        if (RemoteResource.this.logger != null) {
                            RemoteResource.this.logger.logWithCause(Level.INFO, "[TRemoteResource:reopenConnection] Błąd podczas próby ponownego połączenia z serwerem [" + RemoteResource.this.host + ":" + RemoteResource.this.port + "]", e);
                        }
                    }
                }
            } catch (InterruptedException ignored) {
            }

        }
    }

    /**
     * Holds either a cursor or a struct. The kind is fixed at construction, and asking for the
     * other kind throws InvalidObjectException instead of casting.
     */
    private class DataValue implements ServiceMessage {

        private Object value;
        private DataKind type;

        public DataValue(Cursor2 ite) {
            this.value = ite;
            this.type = DataKind.UdrIterator;
        }

        public DataValue(Struct sto) {
            this.value = sto;
            this.type = DataKind.UdrStruct;
        }

        @Override
        public Cursor2 getHeader() throws InvalidObjectException {
            if (this.type != DataKind.UdrIterator) {
                throw new InvalidObjectException("Niepoprawny typ danych. Obiekt jest typu UdrStruct a nie UdrIterator");
            } else {
                return (Cursor2)this.value;
            }
        }

        @Override
        public Struct getBody() throws InvalidObjectException {
            if (this.type != DataKind.UdrStruct) {
                throw new InvalidObjectException("Niepoprawny typ danych. Obiekt jest typu UdrIterator a nie UdrStruct");
            } else {
                return (Struct)this.value;
            }
        }

        @Override
        public DataKind getType() {
            return this.type;
        }
    }

    /**
     * Sits between the connection and the caller's listener and starts reconnection on loss; a
     * null target is allowed and then only reconnection happens.
     */
    private class ListenerWrapper implements ConnectionListener {

        private ConnectionListener toinform;

        public ListenerWrapper(ConnectionListener _toinform) {
            this.toinform = _toinform;
        }

        @Override
        public void onReconnected() {
            if (this.toinform != null) {
                this.toinform.onReconnected();
            }

        }

        @Override
        public void onConnectionLost() {
            // Acts only while connected and with reconnecting enabled. It closes and clears rcon,
            // then starts a new task when none exists yet or the previous retry thread has
            // finished. Because rcon is cleared here, a repeated loss event during reconnection is
            // only forwarded.
            if (RemoteResource.this.rcon != null && RemoteResource.this.reconnect) {
                RemoteResource.this.rcon.closeConnection();
                RemoteResource.this.rcon = null;
                if (RemoteResource.this.reconnectTask == null || RemoteResource.this.reconnectThread != null && !RemoteResource.this.reconnectThread.isAlive()) {
                    RemoteResource.this.reconnectTask = RemoteResource.this.new ReconnectTask(true);
                    RemoteResource.this.reconnectThread = new Thread(RemoteResource.this.reconnectTask, "RemoteResourceReconnect");
                    RemoteResource.this.reconnectThread.setDaemon(true);
                    RemoteResource.this.reconnectThread.start();
                    if (RemoteResource.this.logger != null) {
                        RemoteResource.this.logger.log(Level.INFO, "[TRemoteResource:connectionLost] RemoteResourceReconnect start");
                    }
                }
            }

            // The wrapped listener hears about the loss in every case, after any reconnect task
            // has been scheduled.
            if (this.toinform != null) {
                this.toinform.onConnectionLost();
            }

        }
    }
}
