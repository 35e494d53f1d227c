package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import io.printer.connection.AppLogger;

/**
 * Aldelin Online driver (factory names "AldelinOnline", "_a".."_d"), a Posnet-Thermal driver; the
 * base of the SDF64 driver.
 */
public class PosnetThermalPrinter extends FiscalPrinterBase {

	public PosnetThermalPrinter(PrefStore cfg, PrefStore cfgCommPort, AppLogger logger, CommPort portDriver) {
		super(cfg, cfgCommPort, logger, portDriver);
	}
}
