/*
 * Builds the ElbeVik settings page from a SettingsStore, and the ElbeVik payment device from a
 * serial port, preference store and logger, returning each only through its interface type.
 */
package elbevik;

import app.report.PrefStore;
import app.report.SettingsStore;
import app.tlv.PaymentDevice;
import comm.CommPort;
import io.printer.connection.AppLogger;
import params.ParamSource;

public class ElbeVikFactory {
	public ElbeVikFactory() {
		super();
	}

	public static ParamSource createService(SettingsStore settings) {
		return new ElbeVikServiceInfo(settings);
	}

	public static PaymentDevice createTerminal(final CommPort port, final PrefStore settings,
			final AppLogger logger) {
		return new ElbeVikTerminal(port, settings, logger);
	}
}
