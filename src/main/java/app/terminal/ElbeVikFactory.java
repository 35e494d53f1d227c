/*
 * Static entry points for the ElbeVik terminal: one builds its settings section over a
 * SettingsStore, and the other builds the driver, whose constructor is package-private, passing
 * every argument through unchanged.
 */
package app.terminal;

import app.report.SettingsStore;
import app.terminal4.TerminalConnection;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import comm.CommPort;
import io.printer.connection.AppLogger;
import params.ParamSource;

public class ElbeVikFactory {

    public static ParamSource createSettings(SettingsStore store) {
        return new ElbeVikService(store);
    }
    
    public static PaymentDevice createDriver(String directory, TerminalConnection.TerminalType terminalType, String connectionString, CommPort port, AppLogger log,
            PaymentTerminal paymentTerminal, String application, boolean traceOn) {
        
        // traceOn becomes the driver's debug flag.
        return new ElbeVikDriver(directory, terminalType, connectionString, port, log, paymentTerminal, application, traceOn);
    }
        
}
