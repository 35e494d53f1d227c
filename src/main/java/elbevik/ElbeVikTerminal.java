/*
 * Holds the serial port, a prefixed logger and the connection settings read once at construction.
 * Each session created by createSession reads these package-private fields directly. The status
 * methods return fixed values, and only dispose acts on the port.
 */
package elbevik;

import app.report.PrefStore;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;
import comm.CommPort;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

class ElbeVikTerminal implements PaymentDevice {
	final int reserved = 0;
	final PrefStore settings;
	final AppLogger logger;
	final String connectString;
	final int timeoutMillis;
	private static String defaultSettings = "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|"
			+ "StopBits:STOPBITS_1|DataBits:DATABITS_8";
	final CommPort port;

	ElbeVikTerminal(final CommPort commPort, final PrefStore settings, final AppLogger logger) {
		this.settings = settings;
		// Every line logged by this device and its sessions carries the given prefix.
		this.logger = Loggers.createPrefixed("PPT", logger);
		// When the key is absent, the port falls back to COM4 at 9600 baud with 8 data bits, no
		// parity and one stop bit.
		connectString = settings.readStringOr("PT_RS232ConnectString", defaultSettings);
		// The setting is in seconds and is turned into milliseconds, so the default of 60 gives
		// 60000 for the port timeout.
		timeoutMillis = settings.readIntOr("PT_TimeoutSec", 60) * 1000;
		port = commPort;
	}

	@Override
	public boolean isInitialized() {
		return false;
	}

	@Override
	public String getStatus() {
		return "Terminal ElbeVik VeriFone Vx-510";
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void dispose() {
		// Only an active port is closed, so calling dispose again is harmless.
		if (port != null && port.isActive())
			port.close();
	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public boolean isReadyToUse() {
		return false;
	}

	@Override
	public boolean isInError() {
		return false;
	}

	@Override
	public String getName() {
		return "ElbeVik";
	}

	@Override
	public EventHandler createSession(final CardPaymentUi ui) {
		return new ElbeVikSession(ui, this);
	}

	@Override
	public boolean isActive() {
		return true;
	}
}
