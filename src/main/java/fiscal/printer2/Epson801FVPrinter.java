package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import io.printer.connection.AppLogger;

/**
 * Epson 801FV driver (factory name "Epson801FV"), a Posnet-Thermal driver.
 */
public class Epson801FVPrinter extends FiscalPrinterBase {

	public Epson801FVPrinter(PrefStore cfg, PrefStore cfgCommPort, AppLogger logger, CommPort portDriver) {
		super(cfg, cfgCommPort, logger, portDriver);
	}
}
