/*
 * Provides static entry points that build the FirstData parameter description from a settings
 * store and the FirstData payment device from a port, preferences, callbacks and loggers.
 */
package firstdata;

import xml.PayloadCodec;
import comm.CommPort;
import io.printer.connection.AppLogger;
import params.ParamSource;
import app.report.PrefStore;
import app.report.SettingsStore;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import app.tlv.ReceiptTerminal;

public class FirstDataFactory
{
	public static ParamSource createService(SettingsStore settings)
	{
		return new FirstDataServiceInfo(settings);
	}

	/**
	 * Every argument is handed unchanged to the package-private terminal constructor, which reads
	 * its own settings from prefs.
	 */
	public static PaymentDevice createTerminal( CommPort connection, PrefStore prefs,
			PaymentTerminal paymentHandler, ReceiptTerminal callback,
			AppLogger logger, AppLogger traceLogger,
			boolean secureMode, String sessionId, PayloadCodec statistics, boolean skipPin)
	{
		return new FirstDataTerminal( connection, prefs, paymentHandler, callback,
				logger, traceLogger, secureMode, sessionId, statistics, skipPin );
	}
}
