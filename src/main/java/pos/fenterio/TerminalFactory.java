/*
 * Creates the payment device for this terminal type, passing the serial port, preferences and
 * logger through unchanged.
 */
package pos.fenterio;

import app.report.PrefStore;
import app.tlv.PaymentDevice;
import comm.CommPort;
import io.printer.connection.AppLogger;

public class TerminalFactory {
    public static PaymentDevice create(CommPort serialPort, PrefStore config, AppLogger log) {
        return new FenterioTerminal(serialPort, config, log);
    }
}
