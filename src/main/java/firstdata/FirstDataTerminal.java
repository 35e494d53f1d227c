/*
 * Implements the payment device for FirstData terminals. The constructor copies its collaborators
 * and reads the connection, timeout and receipt-printing settings from preferences once, into
 * package-visible fields. createSession then gives each card payment UI a new TerminalHandler
 * bound to this device, which reads those fields. The status methods return fixed values, and
 * dispose closes the port only when one is present and active.
 */
package firstdata;

import xml.PayloadCodec;
import comm.CommPort;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import app.report.PrefStore;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import app.tlv.PaymentTerminal.ReceiptCopyMode;
import app.tlv.ReceiptTerminal;
import fiscal.text.StringUtils;

class FirstDataTerminal implements PaymentDevice
{
	final String serialPort;
	final String ipAddress;
	final int port;
	final CommPort connection;
	final PaymentTerminal paymentHandler;
	final ReceiptTerminal callback;
	final AppLogger logger;
	final AppLogger traceLogger;
	final boolean secureMode;
	final String sessionId;
	final PayloadCodec statistics;
	final boolean skipPin;
	final int waitTimeoutMs;
	final int connectionType;
	boolean skipMobileQuestion;

	ReceiptCopyMode printMode;

	/**
	 * Used as the RS232 setting when no port string is stored; its entries are key:value pairs
	 * separated by '|'.
	 */
	private static String defaultSerialSettings = "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";

	FirstDataTerminal( CommPort connection, PrefStore prefs,
			PaymentTerminal paymentHandler, ReceiptTerminal callback,
			AppLogger logger, AppLogger traceLogger,
			boolean secureMode, String sessionId, PayloadCodec statistics, boolean skipPin )
	{
		this.connection = connection;
		this.paymentHandler = paymentHandler;
		this.callback = callback;
		// Only the main logger gets the "FDA" prefix; the trace logger is kept as passed.
		this.logger = Loggers.createPrefixed( "FDA", logger );
		this.traceLogger = traceLogger;
		this.secureMode = secureMode;
		this.sessionId = sessionId;
		this.statistics = statistics;
		this.skipPin = skipPin;

		// A missing value defaults to "Ethernet", so only an exact "RS232" gives 0 and everything
		// else gives 1.
		connectionType = prefs.readStringOr("FData_TypeConnection", "Ethernet").equals("RS232") ? 0 : 1;
		serialPort = prefs.readStringOr("FData_RS232ConnectString", defaultSerialSettings);
		ipAddress = prefs.readStringOr("FData_IP", "192.168.0.100");
		port = prefs.readIntOr("FData_Port", 5050);
		// Seconds are converted to milliseconds, so the default 60 becomes 60000.
		waitTimeoutMs = prefs.readIntOr("FData_WaitTimeoutSec", 60) * 1000;
		skipMobileQuestion = prefs.readBooleanOr("SkipMobilePaymentQuestion", false);
		// skipPin forces the mobile question to be skipped whatever the stored preference says.
		if( skipPin )
			skipMobileQuestion = true;

		// A stored FData_PrintMode always wins. Otherwise: ReceiptPrint false gives NONE; with it
		// true, PrintFirstPINReceipt false gives SCO, and true gives ORIGINAL_AND_ASK_FOR_COPY
		// when ReceiptPrintPause is set, else ORIGINAL_AND_COPY. With all three defaults (F, T, F)
		// the result is NONE.
		try {
			boolean pause = StringUtils.toBoolean( prefs.readStringOr("FData_ReceiptPrintPause", "F") );
			boolean printFirstPin = StringUtils.toBoolean( prefs.readStringOr("FData_PrintFirstPINReceipt", "T") );
			boolean printReceipt = StringUtils.toBoolean( prefs.readStringOr("FData_ReceiptPrint", "F") );
			String defaultPrintMode = (pause ? ReceiptCopyMode.ORIGINAL_AND_ASK_FOR_COPY : ReceiptCopyMode.ORIGINAL_AND_COPY).toString();
			String defaultWithoutPin = (printFirstPin ? defaultPrintMode : ReceiptCopyMode.SCO.toString() );
			printMode = ReceiptCopyMode.valueOf( prefs.readStringOr( "FData_PrintMode", (printReceipt ? defaultWithoutPin : ReceiptCopyMode.NONE.toString()) ) );
		} catch( Exception ex )
		{
			printMode = ReceiptCopyMode.ORIGINAL_AND_COPY;
		}
	}

	@Override
	public boolean isInitialized() { return true; }

	@Override
	public String getStatus() { return "First Data Cyvevia " +
			"(Desk3200 / Lane3000 / Vx520 / Vx820)"; }

	@Override
	public boolean isBusy() { return true; }

	@Override
	public boolean isEnabled() { return false; }

	@Override
	public void dispose()
	{
		// The null check lets a device built without a port be disposed without error.
		if( connection != null && connection.isActive() )
			connection.close();
	}

	@Override
	public boolean isOpen() { return false; }

	@Override
	public boolean isReadyToUse() { return true; }

	@Override
	public boolean isInError() { return false; }

	@Override
	public String getName() { return "FirstData"; }

	@Override
	public EventHandler createSession(CardPaymentUi ui) {
		// Each call creates a separate handler that shares this device's settings.
		return new TerminalHandler( ui, this );
	}

	@Override
	public boolean isActive() { return true; }

}
