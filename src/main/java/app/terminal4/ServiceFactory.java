/*
 * Static entry points that create the settings definition and the payment device for the terminal
 * service; createTerminal passes every argument unchanged to the FrobDevice constructor.
 */
package app.terminal4;

import app.report.SettingsStore;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import comm.CommPort;
import io.printer.connection.AppLogger;
import params.ParamSource;

public class ServiceFactory {

	public static ParamSource createService(SettingsStore cfg) {
		return new FrobService(cfg);
	}

	public static PaymentDevice createTerminal(String name, TerminalConnection.TerminalType terminalType, String connectString,
			CommPort commPort, AppLogger appLogger, PaymentTerminal paymentTerminal, String directory, boolean flag) {
		return new FrobDevice(name, terminalType, connectString, commPort, appLogger, paymentTerminal, directory, flag);
	}
}
