/*
 * Exposes an Android local (UNIX-domain) socket as a serial port, with the port name as the socket
 * address. Line settings, DTR and RTS are accepted but have no effect. open2 connects a
 * LocalSocket with a one-second read timeout and starts a ReaderTask thread. pumpIn copies
 * available socket bytes into inBuffer, and pumpOut drains outBuffer to the socket. The reading
 * flag, set by open2 and cleared by close, bounds pumpIn's retry loop, and isActive, which probes
 * the input stream, gates both pumps. No method here is synchronized.
 */
package pl.com.galnolix.android.serialport;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.ui.AppContext;
import comm.AbstractCommPort;
import comm.CommException;
import comm.CommPort;
import io.printer.connection.AppLogger;
import lombok.SneakyThrows;

/**
 * Port serialowy dostepny poprzez gniazdo lokalne systemu UNIX
 */
public class UnixSocketSerialPort extends AbstractCommPort {
	private LocalSocket socket = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private Thread readThread = null;
	private boolean reading = false;
	private AppLogger settings = null;

	/**
	 * Returns a fixed list of socket names chosen by the device model that AppContext reports. Two
	 * models share one pair, a third model gets another pair, and any other model gets all three
	 * names.
	 */
	public static List<SerialPortInfo> listPorts(final Context ctx) {
		List<SerialPortInfo> list = new ArrayList<SerialPortInfo>();

		switch (AppContext.getInstance().getDeviceInfo().getModel())
		{
		case K31_OnePro:
		case K19_One:
		{
			list.add(new UnixPortInfo("pl.aldelin.k17.ports.ext1"));
			list.add(new UnixPortInfo("pl.aldelin.k17.ports.ext2"));
			break;
		}
		case K30_NextPro:
		{
			list.add(new UnixPortInfo("pl.aldelin.k17.ports.ext2"));
			list.add(new UnixPortInfo("pl.aldelin.k17.ports.ext3"));
			break;
		}
		default:
			list.add(new UnixPortInfo("pl.aldelin.k17.ports.ext1"));
			list.add(new UnixPortInfo("pl.aldelin.k17.ports.ext2"));
			list.add(new UnixPortInfo("pl.aldelin.k17.ports.ext3"));
		}

		return list;
	}

	UnixSocketSerialPort(final AppLogger settings) {
		super();
		this.settings = settings;
	}

	@Override
	public void open2(final String portName, final CommPort.BaudRate baudRate, final CommPort.DataBits dataBits,
					  final CommPort.StopBits stopBits, final CommPort.Parity parity)
			throws CommException {
		// If a connection is already active, open2 returns without reconnecting and ignores the
		// new arguments.
		if (isActive())
			return;

		try {
			// close clears any socket or reader left from an earlier attempt. reading must be set
			// after close, because close clears the flag.
			close();
			reading = true;

			socket = new LocalSocket();
			socket.connect(new LocalSocketAddress(portName));
			socket.setSoTimeout(1000);

			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();

			reader = new ReaderTask();
			readThread = new Thread(reader, "UNIXSocketCommRunnable ("
					+ portName + ")");
			readThread.start();
		} catch (Exception e) {
			if (socket != null) {
				try {
					socket.close();
				} catch (Throwable ignored) {
				}
				socket = null;
				outputStream = null;
				inputStream = null;
			}

			throw new CommException("Nie mo\u017cna nawi\u0105za\u0107 po\u0142\u0105czenia z "
					+ portName);
		}
	}

	@Override
	public void close() {
		try {
			// Sends whatever is still queued in outBuffer before tearing down. pumpOut itself does
			// nothing once the connection is inactive.
			pumpOut();
		} catch (Exception ignore) {
		}

		reading = false;

		if (reader != null) {
			reader.stop();
			try {
				// Waits at most 10 ms for the reader thread before dropping the references to it.
				readThread.join(10);
			} catch (InterruptedException ignore) {
			}

			reader = null;
			readThread = null;
		}

		if (socket != null) {
			try {
				outputStream.close();
				inputStream.close();
				socket.close();
			} catch (Throwable ignored) {
			}

			socket = null;
			outputStream = null;
			inputStream = null;
		}
	}

	@Override
	public boolean isActive() {
		boolean isActive = false;
		try {
			// available() fails on a closed stream, and that failure is how a broken connection is
			// detected. A null inputStream before the first open throws as well and lands in the
			// same catch.
			inputStream.available();
			isActive = true;
		} catch (Exception ignore) {
		}

		return (socket != null) && (socket.isConnected()) && isActive;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	/*
	 * Non-public methods (tool functions, etc.).
	 */
	/**
	 * Try to fetch any incoming bytes pending at the socket into the input
	 * buffer.
	 */
	@Override
	protected void pumpIn() {
		if (!isActive())
			return;

		try {
			long timeStart = System.currentTimeMillis();

			int available = inputStream.available();
			if (available <= 0)
				return;

			byte[] buf = new byte[available];

			// An IOException with the message "Try again" is retried until 2000 ms after entry or
			// until close clears reading. Any other IOException leaves the loop, and the outer
			// catch drops it together with the bytes.
			while (reading) {
				try {
					inputStream.read(buf);
					break;
				} catch (IOException ioEx) {
					String message = ioEx.getMessage();
					if ((message != null) && message
							.equals("Try again")) {
						if (System.currentTimeMillis() > timeStart + 2000)
							return;
					} else
						throw ioEx;
				}
			}

			for (int i = 0; i < available; i++) {
				byte b = buf[i];
				inBuffer.put(b);
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Transmit all bytes from the output buffer to the socket.
	 */
	@Override
	protected void pumpOut() {
		if (!isActive())
			return;

		// Bytes are drained from outBuffer before the write, so if the write fails they are lost,
		// not requeued.
		ArrayList<Byte> buf = new ArrayList<Byte>();
		this.outBuffer.drainTo(buf);

		try {
			byte[] data;
			int len = buf.size();
			data = new byte[len];
			for (int i = 0; i < len; i++)
				data[i] = (byte) buf.get(i);

			if ((socket != null) && len > 0) {
				outputStream.write(data);
				outputStream.flush();
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Checks whether a serial port connection has been established. Throws a
	 * communication-exception if not.
	 */
	@Override
	@SneakyThrows
	protected void checkOpen() {
		if ((socket == null) || (!socket.isConnected()))
			throw new CommException("Port UNIX nie jest otwarty.");
	}

	/**
	 * DTR and RTS requests have no effect on this port.
	 */
	@Override
	public void setDTR(boolean dtrEnabled) {
	}

	@Override
	public void setRTS(boolean rtsEnabled) {
	}

}
