/*
 * Runs the queue-backed port over a TCP client socket. open2 connects to an address of the form
 * "host;port" and starts a ReaderTask thread; its pumpIn copies whatever the socket has available
 * into inBuffer, and its pumpOut sends everything queued in outBuffer. close stops that thread and
 * waits for it before closing the socket.
 */
package comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import fiscal.text.StringUtils;

class TcpClientPort extends AbstractCommPort {

	private Socket socket = null;
	private OutputStream output = null;
	private InputStream input = null;
	private Thread thread = null;

	@Override
	public void open2(String address, BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity)
			throws CommException {
		String[] tab;
		int port;
		String host;

		tab = StringUtils.split(address, ";");
		if (tab.length != 2)
			throw new CommException("Nieprawidłowy adres (powinno być: \"host;port\"): " + address);
		host = tab[0];
		port = StringUtils.toInt(tab[1], 1000);
		// When a socket already exists, a repeated open2 does nothing.
		if (socket == null) {
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), 5000);
				// A 1 ms read timeout keeps a socket read on the pump thread from blocking it for
				// long.
				socket.setSoTimeout(1);
				output = socket.getOutputStream();
				input = socket.getInputStream();
				reader = new ReaderTask();
				thread = new Thread(reader, "TCPIPCommRunnable (" + address + ")");
				thread.start();
			} catch (Exception e) {
				if (socket != null) {
					try {
						socket.close();
					} catch (Throwable ignore) {
					}
					socket = null;
					output = null;
					input = null;
				}
				throw new CommException("Nie można nawiązać połączenia z " + address);
			}
		}
	}

	/**
	 * The reader is stopped first so it can flush queued output while the socket is still open;
	 * the join waits at most getTimeout milliseconds.
	 */
	public void close() {
		if (reader != null) {
			reader.stop();
			try {
				thread.join(getTimeout());
			} catch (InterruptedException ignore) {
			}
			reader = null;
			thread = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (Throwable ignore) {
			}
			socket = null;
			output = null;
			input = null;
		}
	}

	@Override
	public boolean isActive() {
		return socket != null;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	protected void pumpIn() throws IOException, InterruptedException {
		if (socket != null) {
			int l = input.available();
			if (l > 0) {
				byte[] buf = new byte[l];
				input.read(buf);
				for (int i = 0; i < l; i++) {
					byte b = buf[i];
					inBuffer.put(b);
				}
			}
		}
	}

	@Override
	protected void pumpOut() throws IOException {
		List<Byte> arr = new ArrayList<Byte>();
		// The queue is drained even when the socket is null, so bytes queued then are discarded.
		outBuffer.drainTo(arr);
		int len = arr.size();
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++) {
			buf[i] = arr.get(i);
		}
		if (socket != null) {
			output.write(buf);
		}
	}

	@Override
	protected void checkOpen() {
		// checkOpen declares no exceptions, so the CommException is thrown unchecked through
		// rethrow.
		if (socket == null)
			try {
				throw new CommException("Port TCP/IP nie jest otwarty.");
			} catch (Throwable x) {
				throw TcpClientPort.<RuntimeException>rethrow(x);
			}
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
		// The cast to T is erased, so the original exception propagates unchanged while the
		// compiler sees only a RuntimeException.
		throw (T) thrown;
	}

}
