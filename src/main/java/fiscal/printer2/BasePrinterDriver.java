package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import io.printer.connection.AppLogger;

/**
 * Emar Tempo 3 driver (factory name "EmarTempo3"), a Posnet-Thermal driver.
 */
public class BasePrinterDriver extends FiscalPrinterBase {

	public BasePrinterDriver(PrefStore cfg, PrefStore cfgCommPort, AppLogger logger, CommPort portDriver) {
		super(cfg, cfgCommPort, logger, portDriver);
	}
}
