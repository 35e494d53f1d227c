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
	public static int printLineWidth = 40;

	public BasePrinter(PrefStore cfg, PrefStore cfgCommPort, AppLogger logger, CommPort portDriver) {
		super(cfg, cfgCommPort, logger, portDriver);
	}

	// The names the K17 and Bono LAN drivers' lines call for FiscalPrinterBase's printout primitives.
	protected void printLine(int header, int mode, String text, boolean bold, boolean singleLine, int font,
			boolean centered, int alignment) throws PrinterException {
		printTextLine(header, mode, text, bold, singleLine, font, centered, alignment);
	}

	protected void printText(int header, int mode, String text) throws PrinterException {
		sendRawLine(header, mode, text);
	}

	protected void printEmptyLine(int header) throws PrinterException {
		printBlankLines(header);
	}
}
