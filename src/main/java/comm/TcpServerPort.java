/*
 * Acts as a port by running a TCP server that serves one client at a time, reading and writing the
 * client's streams directly on the caller's thread with no queues. open2 binds the listening
 * socket and starts an AcceptThread. That thread closes any previous client, waits for a
 * connection, optionally rejects hosts other than allowedHost, then publishes the streams, sets
 * connected and exits. A SocketException during read, write, writeByte or get clears connected
 * and, through resetConnection, starts a new AcceptThread so another client can attach.
 */
package comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import fiscal.text.StringUtils;

class TcpServerPort extends BaseCommPort implements CommPort {
	private ServerSocket serverSocket = null;
	private Socket client = null;
	private OutputStream output = null;
	private InputStream input = null;
	private AcceptThread acceptor = null;
	private int lastReadCount = 0;
	private boolean connected = false;

	private String allowedHost = null;
	private int timeout = 1000;

	private class AcceptThread extends Thread {
		private volatile boolean running;

		/**
		 * The thread starts itself on construction, so creating one is enough to begin accepting.
		 */
		AcceptThread() {
			super();
			running = true;
			setName("TSocketConnectThread");
			start();
		}

		public void cancel() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		@Override
		public void run() {
			while (running) {
				try {
					if (client != null) {
						try {
							client.close();
						} catch (Exception e) {
						}
						client = null;
					}
					StringUtils.sleep(5);
					// With the server socket's accept timeout set, accept throws periodically; the
					// catch keeps looping while running, so cancel takes effect within about one
					// timeout.
					client = serverSocket.accept();
					if (allowedHost != null) {
						if (!client.getInetAddress().getHostAddress().equals(allowedHost)) {
							// The rejected client stays in the field and is closed at the top of
							// the next pass.
							continue;
						}
					}
					client.setSoTimeout(timeout);
					output = client.getOutputStream();
					input = client.getInputStream();
					connected = true;
					// The loop ends after one accepted client; a later connection failure starts a
					// fresh thread through resetConnection.
					running = false;
					acceptor = null;
				} catch (Throwable ex) {
					if (running) {
						continue;
					} else {
						break;
					}
				}
			}
		}
	}

	private void resetConnection() {
		connected = false;
		// A new acceptor is started only when none is running, so repeated errors do not spawn
		// parallel acceptors.
		if (acceptor == null || !acceptor.isRunning()) {
			if (acceptor != null) {
				acceptor.cancel();
				acceptor = null;
			}
			acceptor = new AcceptThread();
		}
	}

	/**
	 * Prefers the live client's socket timeout, falling back to the stored value when there is no
	 * client or the query fails.
	 */
	public int getTimeout() {
		if (client == null)
			return timeout;
		try {
			return client.getSoTimeout();
		} catch (SocketException e) {
			return timeout;
		}
	}

	public String readString(int len) {
		return StringUtils.bytesToString(read(len));
	}

	public void open2(String address, BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity)
			throws CommException {
		int port;

		try {
			port = Integer.parseInt(address);
			serverSocket = new ServerSocket(port);
			// The same timeout bounds each accept call, which lets AcceptThread recheck its
			// running flag.
			serverSocket.setSoTimeout(timeout);
		} catch (NumberFormatException e) {
			throw new CommException("Nieprawidłowy adres (powinno być: \"port\"): " + address);
		} catch (IOException e) {
			throw new CommException("Błąd utworzenia serwera na porcie: \"port\"): " + address);
		}
		acceptor = new AcceptThread();
	}

	public void close() {
		if (acceptor != null) {
			acceptor.cancel();
			acceptor = null;
		}
		if (client != null) {
			try {
				client.close();
			} catch (Throwable ignore) {
			}
			client = null;
			output = null;
			input = null;
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Throwable ignore) {
			}
			serverSocket = null;
		}
	}

	/**
	 * Returns after a single stream read, so it may deliver fewer than len bytes; end of stream
	 * (-1) is treated as a dropped connection and takes the reset path.
	 */
	public byte[] read(int len) {
		byte[] buf;
		byte[] data;
		int i;

		buf = new byte[len];
		lastReadCount = 0;
		try {
			lastReadCount = input.read(buf);
			if (lastReadCount == -1)
				throw new SocketException("Błąd, odczyt z zamkniętego socketu");
		} catch (SocketException e) {
			resetConnection();
			// rethrow lets a checked CommException leave a method that declares none.
			throw TcpServerPort.<RuntimeException>rethrow(new CommException("Błąd podczas komunikacji TCP/IP", e));

		} catch (IOException e) {
			throw TcpServerPort.<RuntimeException>rethrow(new CommException("Błąd podczas komunikacji TCP/IP", e));
		}
		// Copying trims the buffer to the bytes actually received.
		data = new byte[lastReadCount];
		for (i = 0; i < lastReadCount; i++) {
			data[i] = buf[i];
		}
		return data;
	}

	public void write(byte val[], boolean clearIn) throws CommException {
		try {
			output.write(val);
		} catch (SocketException e) {
			resetConnection();
			throw new CommException("Błąd podczas komunikacji TCP/IP", e);
		} catch (IOException e) {
			throw new CommException("Błąd podczas komunikacji TCP/IP", e);
		}
	}

	/**
	 * The stored value is updated even if applying it to the current client fails, and it is
	 * applied to clients accepted later.
	 */
	public void setTimeout(int t) {
		timeout = t;
		if (client != null) {
			try {
				client.setSoTimeout(t);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}

	public void writeByte(byte b, boolean clearIn) {
		try {
			output.write(new byte[] { b });
		} catch (SocketException e) {
			resetConnection();
			throw TcpServerPort.<RuntimeException>rethrow(new CommException("Błąd podczas komunikacji TCP/IP", e));
		} catch (IOException e) {
			throw TcpServerPort.<RuntimeException>rethrow(
					new CommException("Błąd I/O podczas wysyłania bajtu na port TCP/IP", e));
		}
	}

	/**
	 * Unlike the queued port, a timeout here surfaces as a CommException instead of returning 0.
	 */
	public byte get() {
		byte result[] = new byte[1];

		lastReadCount = 0;
		try {
			lastReadCount = input.read(result);
			if (lastReadCount == -1)
				throw new SocketException("Błąd, odczyt z zamkniętego socketu");
		} catch (SocketException e) {
			resetConnection();
			throw TcpServerPort.<RuntimeException>rethrow(new CommException("Błąd podczas komunikacji TCP/IP", e));
		} catch (IOException e) {
			throw TcpServerPort.<RuntimeException>rethrow(new CommException("Błąd podczas komunikacji TCP/IP", e));
		}
		return result[0];
	}

	public void writeString(String string, boolean clearIn) throws CommException {
		write(StringUtils.stringToBytes(string), clearIn);
	}

	@Override
	public boolean isActive() {
		return connected;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public int getLastReadCount() {
		return lastReadCount;
	}

	@Override
	public int getAvailable() {
		// Any error from available() is reported as zero bytes available.
		if (isActive()) {
			try {
				return input.available();
			} catch (Exception x) {
				return 0;
			}
		} else
			return 0;
	}

	@Override
	public void setDTR(boolean active) {
	}

	@Override
	public void setRTS(boolean active) {
	}

	/** Rzuca wyjątek bez deklarowania go w sygnaturze metody. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
