package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import io.printer.connection.AppLogger;

/**
 * Thermal 202 driver (factory name "Thermal202"), the Posnet-Thermal variant that Temo 101 and
 * Andros 100 build on.
 */
public class BaseFiscalPrinter extends FiscalPrinterBase {

	public BaseFiscalPrinter(PrefStore cfg, PrefStore cfgCommPort, AppLogger logger, CommPort portDriver) {
		super(cfg, cfgCommPort, logger, portDriver);
	}
}
