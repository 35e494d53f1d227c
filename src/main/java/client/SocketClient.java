package client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

/** An abstract class used as a base for socket based clients.
  *
  */
public abstract class SocketClient {

  /** Default socket factory. */
  private static final SocketFactory DEFAULT_SOCKET_FACTORY = SocketFactory.getDefault();

  /** Default server socket factory. */
  private static final ServerSocketFactory DEFAULT_SERVER_SOCKET_FACTORY = ServerSocketFactory.getDefault();

  /** Timeout to use when creating socket connections. */
  protected int connectTimeout = 0;

  /** Socket used for the connection. */
  protected Socket socket = null;

  /** Hostname of the connected remote system. */
  protected String remoteHost = null;

  /** Default timeout of a socket in milliseconds. */
  protected int soTimeout = 0;

  /** Receive buffer size for a socket */
  private int receiveBufferSize = -1;

  /** Send buffer size for a socket */
  private int sendBufferSize = -1;

  /** The socket's InputStream. */
  protected InputStream input = null;

  /** The socket's OutputStream. */
  protected OutputStream output = null;

  /** Port set by setDataPort. */
  protected int dataPort = 0;

  /** The socketFactory used by this client to create Socket instances. */
  protected SocketFactory socketFactory = DEFAULT_SOCKET_FACTORY;

  /** The serverSocketFactory used by this client to create
    * ServerSocket instances. */
  protected ServerSocketFactory serverSocketFactory =
    DEFAULT_SERVER_SOCKET_FACTORY;

  private Proxy proxy;

  /** Default Charset to use for socket connections. */
  private Charset charset = Charset.defaultCharset();


  public SocketClient() {
  }


  private void connect( InetAddress host
                           , int port
                           , InetAddress localAddress
                           , int localPort
                           ) throws IOException
  {
    socket = socketFactory.createSocket();
    // Buffer sizes are set before connect so they apply to connection setup; -1 keeps the platform
    // default.
    if (receiveBufferSize != -1) {
      socket.setReceiveBufferSize(receiveBufferSize);
    }
    if (sendBufferSize != -1) {
      socket.setSendBufferSize(sendBufferSize);
    }
    // Binds only when a local address is given. The public connect passes null, so that path never
    // binds.
    if (localAddress != null) {
      socket.bind( new InetSocketAddress( localAddress
                                        , localPort));
    }

    // A connectTimeout of 0 waits without limit.
    socket.connect( new InetSocketAddress(host, port)
                  , connectTimeout);
    configureStreams();
  }


  private void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (final IOException ignored) {
      }
    }
  }
  private void closeSocketQuietly(Socket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (final IOException ignored) {
      }
    }
  }


  /**
   * Applies soTimeout before exposing the streams; 0 means reads block without limit. An override
   * must still set input and output.
   */
  protected void configureStreams() throws IOException {
    socket.setSoTimeout(soTimeout);
    input = socket.getInputStream();
    output = socket.getOutputStream();
  }


  /**
   * The name is resolved first; UnknownHostException propagates before any socket is created.
   */
  public void connect( String hostname
                                  , int port
                                  ) throws IOException
  {
    remoteHost = hostname;
    connect( InetAddress.getByName( hostname)
                                  , port
                                  , null
                                  , -1
                                  );
  }


  /**
   * Closing the socket also closes its streams. Nulling the fields afterwards makes isConnected
   * false and lets a reconnect start from scratch.
   */
  public void disconnect() throws IOException {
    closeSocketQuietly( socket);
    closeQuietly(input);
    closeQuietly(output);
    socket = null;
    remoteHost = null;
    input = null;
    output = null;
  }


  /**
   * Skips the notifier, and so event creation, when nobody listens.
   */
  protected void fireText(String command, String message) {
    if (getListeners().listenerCount() > 0) {
      getListeners().fireText(command, message);
    }
  }


  protected void fireCode(int reply, String message) {
    if (getListeners().listenerCount() > 0) {
      getListeners().fireCode(reply, message);
    }
  }

  protected abstract ClientNotifier getListeners();


  /**
   * Only valid while connected: socket is null before connect and after disconnect.
   */
  public InetAddress getLocalAddress() {
    return socket.getLocalAddress();
  }

  /** Returns the address of the connected remote host.
    *
    * @return The address of the connected remote host.
    */
  public InetAddress getRemoteAddress() {
    return socket.getInetAddress();
  }


  public int getSoTimeout() throws SocketException {
    return socket.getSoTimeout();
  }


  /** Determines if the client is currently connected to a server.
    *
    * @return True if the client is currently connected to a server,
    * false otherwise.
    */
  public boolean isConnected() {
    return (socket == null) ? false : socket.isConnected();
  }


  /** Sets the data port.
    *
    * @param port The new port.
    */
  public void setDataPort(int port) {
    this.dataPort = port;
  }


  /** Set the serverSocketFactory used by the client.
    *
    * @param factory The new serverSocketFactory.
    */
  public void setServerSocketFactory(ServerSocketFactory factory) {
    serverSocketFactory =
      factory == null ? DEFAULT_SERVER_SOCKET_FACTORY : factory;
  }


  /**
   * Changes only the current socket; the next connect applies soTimeout again.
   */
  public void setSoTimeout(int timeout) throws SocketException {
    socket.setSoTimeout(timeout);
  }

  /** Sets the socketFactory used by the Client to create Socket instances.
    *
    * @param factory The new socketFactory to be used.
    */
  public void setSocketFactory(SocketFactory factory) {
    // null restores the default factory; any proxy is dropped either way.
    socketFactory = factory == null ? DEFAULT_SOCKET_FACTORY : factory;
    proxy = null;
  }

  /** Determines if the Client's host IP address matches that of the
    * given Socket.
    *
    * @param socket The Socket to use in the comparison
    */
  public boolean isConnectedTo(Socket socket) {
    // Compares addresses only, not ports, and needs a connected client.
    return socket.getInetAddress().equals(getRemoteAddress());
  }

}
