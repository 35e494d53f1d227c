package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import io.printer.connection.AppLogger;

/**
 * Thermal 202 driver (factory name "Thermal202"), the Posnet-Thermal variant that Temo 101 and
 * Andros 100 build on: its status answer carries the unique number, and the cashier of a shift
 * report is logged on before the report.
 */
public class BaseFiscalPrinter extends FiscalPrinterBase {

	public BaseFiscalPrinter(PrefStore cfg, PrefStore cfgCommPort, AppLogger logger, CommPort portDriver) {
		super(cfg, cfgCommPort, logger, portDriver);
	}

	/** Sent before a shift report: logs the report's cashier on. */
	protected void beforeReport(FiscalPrinter.CashStatusReport report) throws PrinterException {
		operatorLogOn(report.getOperator(), report.getECRNumber());
	}

	@Override
	protected boolean hasExtendedStatus() {
		return true;
	}

	@Override
	public void printCashStatus(CashStatusReport report) throws PrinterException {
		beforeReport(report);
		super.printCashStatus(report);
	}
}
