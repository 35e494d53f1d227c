package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import io.printer.connection.AppLogger;

/**
 * Novitus Delio 403 driver (Posnet-Thermal frames with the model's error table) and the base of
 * the K17 driver (FiscalPrinterDriver) and of the Bono LAN non-fiscal printer.
 */
public class BasePrinter extends BasePrinter2 {

	/** Szerokość linii wydruku (znaki), jak ją odczytuje sterownik SDF64 ("3$i"); wspólna dla wszystkich drukarek. */
	public static int fiscalYesCheck = 40;

	public BasePrinter(PrefStore cfg, PrefStore cfgCommPort, AppLogger logger, CommPort portDriver) {
		super(cfg, cfgCommPort, logger, portDriver);
	}
}
