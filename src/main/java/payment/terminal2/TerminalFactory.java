/*
 * Static entry points that build the package's settings descriptor and its terminal connection,
 * handing them out only as the ParamSource and PaymentDevice interfaces.
 */
package payment.terminal2;

import app.report.PrefStore;
import app.report.SettingsStore;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import app.tlv.ReceiptTerminal;
import xml.PayloadCodec;
import comm.CommPort;
import io.printer.connection.AppLogger;
import params.ParamSource;

public class TerminalFactory {
    /**
     * Each call creates a new EServiceInfo over the given store.
     */
    public static ParamSource createService(SettingsStore globalStore) {
        return new EServiceInfo(globalStore);
    }

    public static PaymentDevice createPaymentHandler(CommPort comm, PrefStore settings, PaymentTerminal parent, ReceiptTerminal printer, AppLogger connectionLogger, AppLogger applicationLogger, boolean logFlag,
                                                     String logPath, PayloadCodec payloadCodec, boolean debugFlag) {
        return new ElbeVikConnection(comm, settings, parent, printer, connectionLogger, logFlag, logPath, payloadCodec, debugFlag);
    }
}
