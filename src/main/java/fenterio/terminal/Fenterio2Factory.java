/*
 * Exposes the two creation points for the terminal service: createDevice binds the settings
 * definition to a store, and createTerminal passes every argument unchanged to the device
 * constructor, which reads its settings from config at once.
 */
package fenterio.terminal;

import java.net.ServerSocket;

import app.report.PrefStore;
import app.report.SettingsStore;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import app.tlv.ReceiptTerminal;
import xml.PayloadCodec;
import io.printer.connection.AppLogger;
import params.ParamSource;

public class Fenterio2Factory {
    public static ParamSource createDevice(SettingsStore store) {
        return new Fenterio2ConfigurableDevice(store);
    }

    public static PaymentDevice createTerminal(final PrefStore config, final PaymentTerminal printer, final ReceiptTerminal transactionFactory, final AppLogger listener, final AppLogger errorListener, final String host, final ServerSocket serverSocket, final String sessionId, final boolean secure, final PayloadCodec logSink) {
        return new Fenterio2TerminalDevice(config, printer, transactionFactory, listener, errorListener, host, serverSocket, sessionId, secure, logSink);
    }
}
