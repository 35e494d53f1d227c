/*
 * Sends receipt data to a terminal in the background. The constructor reads connection settings
 * from PrefStore under a prefix chosen from the terminal type and builds one TerminalConnection.
 * printReceiptAsync starts a new thread per call, but only when the loyalty setting is on.
 * sendReceipt is synchronized, so concurrent sends run one after another on this instance.
 * Failures are logged and never reach the caller.
 */
package app.terminal3;

import datetime.CalendarDate;
import decimal.Decimal;
import fiscal.text.StringUtils;
import app.report.PrefStore;
import comm.CommPort;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import java.util.logging.Level;

public class ReceiptSender {
	private final AppLogger logger;
	private final TerminalConnection terminal;
	private String rs232ConnectString, terminalId, ipAddress, broadcastAddress;
	private final String cashierId;
	private boolean loyaltyEnabled = false;
	private TerminalConnection.ConnectionType connectionType;

	public ReceiptSender(AppLogger logger, String terminalType, String cashierId,
			PrefStore config, CommPort port) {
		this.loadSettings(config, terminalType);
		this.logger = Loggers.createPrefixed("", logger);
		this.cashierId = cashierId;

		this.terminal = new TerminalConnection(this.logger, connectionType,
				port, rs232ConnectString, terminalId, ipAddress, broadcastAddress);
	}

	/**
	 * Errors from building the packet or transmitting it are caught here; the log entry reports an
	 * error while sending the receipt.
	 */
	private synchronized void sendReceipt(Decimal amount, Decimal tax, CalendarDate date, int posnum1,
			int posnum2, int posnum3) {
		try {
			ReceiptPacket packet = new ReceiptPacket(amount, tax, date, posnum1, posnum2, posnum3,
					cashierId);
			terminal.transmit(packet);
		} catch (Exception e) {
			this.logger.log(Level.SEVERE,
					"Wystapi\u0142 b\u0142\u0105d podczas wysy\u0142ania paragonu: "
							+ e.getLocalizedMessage());
		}
	}

	private void loadSettings(PrefStore config, String prefix) {
		// The terminal type passed in is replaced by a settings prefix, chosen by which marker it
		// contains. Every key below except the loyalty flag is built from that prefix.
		if (prefix.contains("")) {
			prefix = "";
		} else if (prefix.contains("")) {
			prefix = "";
		} else {
			prefix = "";
		}

		// Serial is chosen only when the stored connection type equals the compared value; any
		// other value selects Ethernet.
		connectionType = config
				.readStringOr(prefix + "_TypeConnection", "")
				.equals("") ? TerminalConnection.ConnectionType.SERIALPORT : TerminalConnection.ConnectionType.ETHERNET;

		// Without a stored value, the serial link defaults to COM4 at 9600 baud, no parity, one
		// stop bit and eight data bits.
		rs232ConnectString = config.readStringOr(prefix + "_RS232ConnectString",
				"Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8");
		terminalId = config.readStringOr(prefix + "", "");
		ipAddress = config.readStringOr(prefix + "", "");
		broadcastAddress = config.readStringOr(prefix + "_EthBroadcast", "");

		// Read without the prefix, so one flag governs every terminal type; when it is false,
		// printReceiptAsync does nothing.
		loyaltyEnabled = StringUtils
				.toBoolean(config.readStringOr("PEP_LoyaltyTrans", ""));
	}

	/**
	 * Nothing to release: TerminalConnection opens and closes its link inside each transmit.
	 */
	public void close() {
	}

	public void printReceiptAsync(final Decimal amount, final Decimal tax, final CalendarDate date,
			final int posnum1, final int posnum2, final int posnum3) {
		final ReceiptSender temp = this;
		if (loyaltyEnabled) {
			new Thread(
					() -> temp.sendReceipt(amount, tax, date, posnum1, posnum2, posnum3)).start();
		}
	}

}
