/*
 * Exposes the package-private PeP settings and terminal classes through two static factory
 * methods, so callers outside the package can create them.
 */
package app.terminal2;

import app.report.PrefStore;
import app.report.SettingsStore;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import app.tlv.ReceiptTerminal;
import xml.PayloadCodec;
import comm.CommPort;
import io.printer.connection.AppLogger;
import params.ParamSource;

/**
 * Tworzy ustawienia i urządzenie płatnicze PeP.
 */
public class PepFactory {

    public static ParamSource createSettings(SettingsStore config) {
        return new PepSettings(config);
    }

    public static PaymentDevice createTerminal(CommPort port, PrefStore config,
                                               PaymentTerminal checkTerm, ReceiptTerminal writeTerm,
                                               AppLogger exchangeLog, AppLogger issueLog, boolean dstConfigured, String serviceName, PayloadCodec logger, String origin, String pepService)
    {
        // Arguments pass straight through; dstConfigured becomes the terminal's printOnSuccess
        // flag, origin its deviceLabel and pepService its sessionTag.
        return new PepTerminal(port, config, checkTerm, writeTerm, exchangeLog, issueLog, dstConfigured, serviceName, logger, origin, pepService);
    }
}
