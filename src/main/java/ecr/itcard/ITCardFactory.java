/*
 * Package entry point: createService returns the settings definitions and createDevice builds the
 * terminal device, passing tipsEnabled on as the device's cashback flag.
 */
package ecr.itcard;

import app.report.SettingsStore;

import app.tlv.PaymentDevice;

import app.terminal4.TerminalConnection;

import comm.CommPort;

import io.printer.connection.AppLogger;

import params.ParamSource;

public class ITCardFactory {

    public static ParamSource createService(SettingsStore settings) {
        return new ITCard2Service(settings);
    }

    public static PaymentDevice createDevice(TerminalConnection.TerminalType terminalType, CommPort port, AppLogger logger, String parameters, boolean tipsEnabled) {
        return new ITCard2Device(terminalType, port, logger, parameters, tipsEnabled);
    }

}
