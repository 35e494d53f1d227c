/*
 * Payment device for a serial terminal: the constructor reads the connection string from
 * preferences and prefixes log output with P26, and createSession hands each payment to a new
 * CyveviaSession, which reads the port, logger and connection string straight from these fields.
 * Status queries return fixed values; only dispose touches the port.
 */
package cyvevia;

import app.report.PrefStore;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;
import comm.CommPort;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

/**
 * Implementacja interfejsu dla terminala Cyvevia 2.6
 *
 */
class CyveviaDevice implements PaymentDevice {

	private static String defaultConnectString = "Port:COM4|Speed:BR_19200|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";
	
	
	final PrefStore config;
	final AppLogger logger;
	final String connectString;
	final CommPort port;
	final int reserved = 0;
	
	CyveviaDevice(CommPort port, PrefStore config, AppLogger logger) {
		this.config = config;
		this.logger = Loggers.createPrefixed("P26", logger);
		// The built-in default is passed as the fallback for the P26_RS232ConnectString setting.
		this.connectString = config.readStringOr("P26_RS232ConnectString", defaultConnectString);
		this.port = port;
	}

	@Override
	public boolean isInitialized() {
		return false;
	}

	@Override
	public String getStatus() {
		return "Terminal Cyvevia wer. 2.6 VeriFone Vx-510";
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
		// A null or inactive port is left alone.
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
		return "Cyvevia26";
	}

	@Override
	public EventHandler createSession(CardPaymentUi request) {
		return new CyveviaSession(request, this);
	}

	@Override
	public boolean isActive() {
		return true;
	}

	
}
