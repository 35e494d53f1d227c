package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import io.printer.connection.AppLogger;

/**
 * Printer variant whose reset flushes pending data and then sends the reset command.
 *
 */
class ResetPrinter extends DuoPro310Printer {

    ResetPrinter(PrefStore prefs,
            PrefStore prefs2,
            AppLogger logDevice,
            CommPort commDevice)
    {
        super(prefs, prefs2, logDevice, commDevice);
    }

    /**
     * Pending data is flushed before the reset command so it is not lost or interleaved with the
     * reset.
     */
    @Override
    public void cancelReceipt() throws PrinterException {
        openPort();
        context.read(context.getAvailable());
        // The 2000 passed here is the wait (ms) for the printer's answers to the reset command.
        sendCommand(appendChecksum("\u001bP0$e"), 2000);
        currentTransaction = null;
    }

    @Override
    protected String buildAdditionalLines(FiscalPrinter.AdditionalInfo[] fields) {
        return "";
    }
}
