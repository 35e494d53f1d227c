/*
 * A printer driver that adds one thing to FiscalPrinterDriver: a fixed layout resource id, 28,
 * returned by getLayoutResId.
 */
package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import io.printer.connection.AppLogger;

public class AldelinK19Printer extends FiscalPrinterDriver {
    private final int layoutResId = 28;

    AldelinK19Printer(PrefStore prefs, PrefStore prefs2, AppLogger logger, CommPort commPort) {
        super(prefs, prefs2, logger, commPort);
    }

    public int getLayoutResId() {
        return layoutResId;
    }
}
