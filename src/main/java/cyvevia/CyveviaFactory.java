/*
 * Public entry point that builds the package-private Cyvevia device from a port, preferences and
 * logger.
 */
package cyvevia;

import app.report.PrefStore;
import app.tlv.PaymentDevice;
import comm.CommPort;
import io.printer.connection.AppLogger;

public class CyveviaFactory {

	public static PaymentDevice createConnection(CommPort port, PrefStore config, AppLogger logger) {
		return new CyveviaDevice(port, config, logger);
	}
	
}
