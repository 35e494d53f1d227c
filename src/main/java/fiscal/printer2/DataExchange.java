package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import io.printer.connection.AppLogger;

/**
 * Elzab Mera 301 driver (factory name "ElzabMera301") and the base of the Mera drivers (302, EFV
 * 201, 401, Online ESC): the Elzab protocol (ESC + command byte, data, ACK/NAK and status bytes)
 * as the Omega 14 driver speaks it.
 */
public class DataExchange extends ElzabOmega14Printer {

	public DataExchange(PrefStore cfg, PrefStore cfgCommPort, AppLogger logger, CommPort portDriver) {
		super(cfg, cfgCommPort, logger, portDriver);
	}
}
