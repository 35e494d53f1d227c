/*
 * Static entry points that build the settings definition and the device, so callers need neither
 * package-private class directly.
 */
package app.melteto;

import app.report.SettingsStore;
import app.terminal4.TerminalConnection;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;

import comm.CommPort;

import io.printer.connection.AppLogger;

import params.ParamSource;

/**
 * Factory for MeltetoSettings and MeltetoDevice
 */
public class MeltetoFactory
{
    public static ParamSource createSettings(SettingsStore settings)
    {
        return new MeltetoSettings(settings);
    }

    /**
     * Passes every argument through to the device constructor; waitForKeyExchange controls whether
     * a stored key is loaded.
     */
    public static PaymentDevice createDevice(String tableName, TerminalConnection.TerminalType terminalType, String terminalId
            , CommPort port, AppLogger logger, PaymentTerminal terminal, String merchantId, boolean encryptionEnabled
            , boolean waitForKeyExchange)
    {
        return new MeltetoDevice(tableName, terminalType, terminalId, port, logger, terminal, merchantId
                , encryptionEnabled, waitForKeyExchange);
    }
}
