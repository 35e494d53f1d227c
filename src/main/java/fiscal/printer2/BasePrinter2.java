package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import io.printer.connection.AppLogger;

/**
 * Base of the Posnet-Thermal drivers that describe the printer's error numbers from their own
 * tables (Duo Pro, Emar, Innova Market, Thermal 391, Quarto, Delio): each model answers
 * getErrorInfo with the descriptor of its table, and an error the table knows is reported with its
 * text.
 */
public class BasePrinter2 extends FiscalPrinterBase {

	/** Error number of the printer as one model's table describes it. */
	public interface ErrorDescriptor {
		/** Whether the model's table holds this number. */
		boolean isKnownError();

		String getDescription();
	}

	public BasePrinter2(PrefStore cfg, PrefStore cfgCommPort, AppLogger logger, CommPort portDriver) {
		super(cfg, cfgCommPort, logger, portDriver);
	}

	/** The model's description of an error number; this base's table holds none. */
	protected ErrorDescriptor getErrorInfo(final int code) {
		return new ErrorDescriptor() {
			@Override
			public boolean isKnownError() {
				return false;
			}

			@Override
			public String getDescription() {
				return "";
			}
		};
	}

	@Override
	protected PrinterException.ErrorInfo createPrinterError(PrinterException.ErrorCode kind, int code) {
		ErrorDescriptor descriptor = getErrorInfo(code);
		if (descriptor.isKnownError())
			return new ErrorDetails(kind, code, descriptor.getDescription());
		return super.createPrinterError(kind, code);
	}
}
