/*
 * Delivers one receipt frame per transmit call over either a serial port or UDP. It opens the
 * link, sends with up to three acknowledged attempts, and closes the link again in a finally
 * block. Over Ethernet, connect broadcasts a 16-byte request with the local IP, the reply port and
 * the terminal id, learns the terminal's address from the answer and binds receiveSocket. send
 * then uses that socket and address, and disconnect broadcasts a release request and closes both
 * sockets. The socket and address fields are therefore valid only between connect and disconnect
 * of one transmit.
 */
package app.terminal3;

import io.printer.connection.AppLogger;
import comm.CommException;
import comm.CommPort;
import fiscal.text.StringUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

public class TerminalConnection {

	private DatagramSocket sendSocket, receiveSocket;
	private InetAddress broadcastHost, terminalAddress;
	private final CommPort serialPort;
	private final AppLogger logger;
	private final ConnectionType connectionType;
	private final String terminalId, portName, ipAddress, broadcastAddress;
	/**
	 * commPort is the terminal's port for receipt frames, broadcastPort takes connect and release
	 * requests, and receivePort is the local port announced in those requests and bound by
	 * receiveSocket.
	 */
	private int commPort = 5010, broadcastPort = 5000, receivePort = 5020;

	public TerminalConnection(AppLogger log, ConnectionType type, CommPort port, String portName,
			String terminalId, String ipAddress, String broadcastAddress) {
		this.serialPort = port;
		this.logger = log;
		this.connectionType = type;
		this.terminalId = terminalId;
		this.portName = portName;
		this.ipAddress = ipAddress;
		this.broadcastAddress = broadcastAddress;
	}

	// Broadcasts a release request to the terminal and closes both sockets.
	private void disconnectEthernet() {
		try {
			// Same address derivation as connectEthernet; an IP without four dotted parts makes
			// the indexing below throw, and the empty catch swallows that.
			String ip = ipAddress.length() > 0 ? ipAddress : StringUtils.getLocalAddress(true, "ppp");
			String[] ips = ip.split("\\.");

			String broadcast = broadcastAddress.length() > 0 ? broadcastAddress : ips[0] + "."
					+ ips[1] + "." + ips[2] + ".255";

			byte[] data = new byte[16];
			data[0] = 0x2E;
			data[1] = (byte) Integer.parseInt(ips[0]);
			data[2] = (byte) Integer.parseInt(ips[1]);
			data[3] = (byte) Integer.parseInt(ips[2]);
			data[4] = (byte) Integer.parseInt(ips[3]);

			data[5] = (byte) (receivePort >> 8);
			data[6] = (byte) receivePort;

			// Flag byte 0x00 here, where the connect request uses 0x80; opcode 0x2E marks the
			// release request.
			data[7] = 0x00;
			data[8] = (byte) terminalId.charAt(0);
			data[9] = (byte) terminalId.charAt(1);
			data[10] = (byte) terminalId.charAt(2);
			data[11] = (byte) terminalId.charAt(3);
			data[12] = (byte) terminalId.charAt(4);
			data[13] = (byte) terminalId.charAt(5);
			data[14] = (byte) terminalId.charAt(6);
			data[15] = (byte) terminalId.charAt(7);

			broadcastHost = InetAddress.getByName(broadcast);
			DatagramPacket p = new DatagramPacket(data, 16, broadcastHost, broadcastPort);
			sendSocket.send(p);

			byte[] buf = new byte[16];
			DatagramPacket p3 = new DatagramPacket(buf, buf.length);
			// Waits for one reply within the send socket's timeout. A timeout is ignored like
			// every other failure, and the sockets are closed either way.
			sendSocket.receive(p3);
		} catch (Exception ex) {
		} finally {
			// The null checks cover a connect that failed before the sockets were created.
			if (sendSocket != null) {
				sendSocket.disconnect();
				sendSocket.close();
			}
			if (receiveSocket != null) {
				receiveSocket.disconnect();
				receiveSocket.close();
			}
		}
	}

	private void disconnect() {
		switch (connectionType) {
		case SERIALPORT:
			this.closeSerial();
			break;
		case ETHERNET:
			this.disconnectEthernet();
			break;
		default:
			this.logger.log(Level.WARNING, "");
		}
	}

	private void closeSerial() {
		// Closing only an active port lets disconnect run after a failed open.
		if (this.serialPort.isActive()) {
			this.serialPort.close();
		}
	}

	// Broadcasts a connect request; the terminal answers with ':' when it is free.
	private void connectEthernet() throws TerminalException {
		try {
			// Broadcast permission is needed to send to the subnet broadcast address; the 5000 ms
			// timeout bounds the wait for the terminal's answer.
			sendSocket = new DatagramSocket();

			sendSocket.setBroadcast(true);
			sendSocket.setSoTimeout(5000);

			String ip = ipAddress.length() > 0 ? ipAddress : StringUtils.getLocalAddress(true, "ppp");
			String[] ips = ip.split("\\.");

			String broadcast = broadcastAddress.length() > 0 ? broadcastAddress : ips[0] + "."
					+ ips[1] + "." + ips[2] + ".255";

			byte[] data = new byte[16];
			data[0] = 0x3F;
			// Octets above 127 wrap when cast: 192 becomes the byte 0xC0.
			data[1] = (byte) Integer.parseInt(ips[0]);
			data[2] = (byte) Integer.parseInt(ips[1]);
			data[3] = (byte) Integer.parseInt(ips[2]);
			data[4] = (byte) Integer.parseInt(ips[3]);

			// receivePort is sent big-endian: 5020 is 0x139C, sent as 0x13 then 0x9C.
			data[5] = (byte) (receivePort >> 8);
			data[6] = (byte) receivePort;

			data[7] = (byte) 0x80;

			// terminalId needs at least eight characters; a shorter one throws
			// StringIndexOutOfBoundsException, which is reported as a failed Ethernet open.
			data[8] = (byte) terminalId.charAt(0);
			data[9] = (byte) terminalId.charAt(1);
			data[10] = (byte) terminalId.charAt(2);
			data[11] = (byte) terminalId.charAt(3);
			data[12] = (byte) terminalId.charAt(4);
			data[13] = (byte) terminalId.charAt(5);
			data[14] = (byte) terminalId.charAt(6);
			data[15] = (byte) terminalId.charAt(7);

			this.logger.log(Level.INFO, "-> COMM_PARAMS: IP[" + ip + "], BROADCAST[" + broadcast
					+ "], PORTS[comm:" + commPort + ",broadcast:" + broadcastPort + ",reciver:"
					+ receivePort + "" + this.terminalId);

			broadcastHost = InetAddress.getByName(broadcast);

			DatagramPacket dp = new DatagramPacket(data, 16, broadcastHost, broadcastPort);
			sendSocket.send(dp);

			byte[] buf = new byte[16];
			DatagramPacket dp2 = new DatagramPacket(buf, buf.length);
			sendSocket.receive(dp2);

			String received = StringUtils.bytesToAscii(StringUtils.subArray(dp2.getData(), 0, 1));
			// A first byte other than ':' means the terminal is taken by another cash register
			// system. This exception is caught below and becomes the cause of the general open
			// error.
			if (!received.equals(":")) {
				throw new TerminalException("Terminal jest zaj\u0119ty przez inny system kasowy");
			}

			// The sender of the answer is where receipt frames go later.
			terminalAddress = dp2.getAddress();

			this.logger.log(Level.INFO,
					"-> COMM_PARAMS: IP_TERMINAL[" + terminalAddress.getHostAddress() + "]");
			// Bound only after the handshake, with a 3000 ms timeout for acknowledgements.
			this.receiveSocket = new DatagramSocket(receivePort);
			this.receiveSocket.setSoTimeout(3000);
		} catch (Exception ex) {
			throw new TerminalException("B\u0142\u0105d otwarcia po\u0142\u0105czenia ethernetowego", ex);
		}
	}

	private void connect() throws TerminalException {
		switch (connectionType) {
		case SERIALPORT:
			this.openSerial();
			break;
		case ETHERNET:
			this.connectEthernet();
			break;
		default:
			throw new TerminalException("");
		}
	}

	private void openSerial() throws TerminalException {
		try {
			// Opening is skipped when the port is already active, so its timeout is then left as
			// it was.
			if (!serialPort.isActive()) {
				serialPort.openByConfig(portName);
				serialPort.setTimeout(3000);
			}
		} catch (CommException ex) {
			throw new TerminalException("B\u0142\u0105d otwarcia portu szeregowego", ex);
		}
	}

	private void send(byte[] packet) throws TerminalException {
		switch (connectionType) {
		case SERIALPORT:
			this.sendSerial(packet);
			break;
		case ETHERNET:
			this.sendEthernet(packet);
			break;
		default:
			throw new TerminalException("");
		}
	}

	// Up to three attempts; 0x06 (ACK) ends successfully, 0x15 (NAK) retries.
	private void sendEthernet(byte[] packet) throws TerminalException {
		int loops = 0;
		while (loops < 3) {
			try {
				this.logger.log(Level.INFO, "-> " + StringUtils.toHex(packet));
				DatagramPacket dp = new DatagramPacket(packet, packet.length, terminalAddress,
						commPort);
				// Sent through receiveSocket, bound to the announced receivePort, to the
				// terminal's commPort.
				receiveSocket.send(dp);
			} catch (IOException ex) {
				// A send failure aborts at once, without further attempts.
				throw new TerminalException("B\u0142\u0105d wysy\u0142ania danych do terminala.", ex);
			}

			try {
				byte[] buf = new byte[1024];
				DatagramPacket dp = new DatagramPacket(buf, 1024);
				receiveSocket.receive(dp);
				byte b = dp.getData()[0];
				this.logger.log(Level.INFO, "<- " + StringUtils.toHex(new byte[] { b }));

				if (b == (byte) 0x06) {
					return;
				} else if (b != (byte) 0x15) {
					// An unexpected byte is thrown only to reach the catch below, which logs it
					// and retries, as for a timeout or a 0x15.
					throw new Exception("B\u0142\u0105d danych otrzymanych z terminala.");
				}
			} catch (Exception ex) {
				this.logger.log(Level.WARNING, "Brak potwiedzenia z terminala: "
						+ ex.getLocalizedMessage());
			}
			loops++;
		}
		// Reached after three attempts without a 0x06.
		throw new TerminalException("");
	}

	private void sendSerial(byte[] packet) throws TerminalException {
		// Unlike the Ethernet path, sending needs the port already opened by connect.
		if (!serialPort.isActive()) {
			throw new TerminalException("Pr\u00f3ba wys\u0142ania pakietu na nieotwarty port.");
		}

		int loops = 0;
		while (loops < 3) {
			byte b = 0;
			try {
				this.logger.log(Level.INFO, "-> " + StringUtils.toHex(packet));
				serialPort.write(packet, false);
			} catch (CommException ex) {
				throw new TerminalException("B\u0142\u0105d wysy\u0142ania danych do terminala.", ex);
			}
			try {
				// get reads a single byte; a getLastReadCount of 0 means nothing arrived within
				// the port timeout.
				b = serialPort.get();
				if (serialPort.getLastReadCount() == 0) {
					throw new TimeoutException("Terminal nie odpowiada.");
				}

				this.logger.log(Level.INFO, "<- " + StringUtils.toHex(new byte[] { b }));
				if (b == (byte) 0x06) {
					return;
				} else if (b != (byte) 0x15) {
					// Caught just below, as on the Ethernet path, so a wrong byte costs one
					// attempt instead of ending the send.
					throw new TerminalException("B\u0142\u0105d danych otrzymanych z terminala.");
				}
			} catch (Exception ex) {
				this.logger.log(Level.WARNING,
						"Brak potwiedzenia z terminala: " + ex.getLocalizedMessage());
			}
			loops++;
		}
		throw new TerminalException("");
	}

	public void transmit(ReceiptPacket packet) throws TerminalException {
		try {
			this.logger.log(Level.INFO, "");
			// disconnect runs in finally even when connect fails, so a half-open link is closed;
			// the connect or send exception still propagates.
			this.connect();
			this.send(packet.getData());
		} finally {
			this.disconnect();
		}
	}

	public enum ConnectionType {
		SERIALPORT, ETHERNET
	}
}
