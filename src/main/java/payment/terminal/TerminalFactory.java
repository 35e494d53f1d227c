/*
 * Public entry point of the package: its static methods create either the parameter definitions
 * for eService or pep settings, or a PaymentTerminal of the matching kind. The device methods pass
 * the connection, settings, logger and autoStart flag through unchanged, so the terminal kind
 * depends only on which method is called.
 */
package payment.terminal;

import app.report.PrefStore;
import app.report.SettingsStore;
import app.tlv.PaymentDevice;
import comm.CommPort;
import io.printer.connection.AppLogger;
import params.ParamSource;

public class TerminalFactory {

    public static ParamSource eServiceSettings(SettingsStore settings)
    {
        return new EServiceTerminalSettings(settings);
    }

    public static ParamSource pepSettings(SettingsStore settings)
    {
        return new PepService(settings);
    }

    public static PaymentDevice eServiceTerminal(CommPort connection, PrefStore settings, AppLogger logger,
        boolean autoStart)
    {
        return new PaymentTerminal(connection, settings, logger, PaymentTerminal.TerminalKind.eService, autoStart);
    }

    public static PaymentDevice pepTerminal(CommPort connection, PrefStore settings, AppLogger logger,
        boolean autoStart)
    {
        return new PaymentTerminal(connection, settings, logger, PaymentTerminal.TerminalKind.pep, autoStart);
    }

}
