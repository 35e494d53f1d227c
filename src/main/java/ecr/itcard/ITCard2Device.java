/*
 * Adapts a card terminal to the PaymentDevice interface. The constructor builds one
 * TerminalConnection, which every session made by createSession uses through the terminal field,
 * and dispose disconnects it. The status methods return fixed values and never consult the
 * terminal.
 */
package ecr.itcard;

import comm.CommPort;

import app.tlv.PaymentDevice;
import app.tlv.EventHandler;
import app.tlv.CardPaymentUi;

import app.terminal4.TerminalConnection;

import fiscal.text.StringUtils;

import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

class ITCard2Device implements PaymentDevice {

    final AppLogger logger;
    final boolean cashBackEnabled;

    TerminalConnection terminal;

    ITCard2Device(TerminalConnection.TerminalType type, CommPort commPort, AppLogger logger, String parameters, boolean cashBackEnabled) {
        // Wraps the supplied logger with the IT2 prefix; the same wrapped logger is handed to the
        // connection, so its messages carry the prefix too.
        this.logger = Loggers.createPrefixed("IT2", logger);
        this.cashBackEnabled = cashBackEnabled;
        // The connection is created once here with an empty string argument and the caller's
        // parameters; sessions connect and disconnect it per operation rather than replacing it.
        terminal = new TerminalConnection(TerminalConnection.ProtocolVersion.VERSION_160, type, "", this.logger, commPort, parameters, TerminalConnection.ConnectionMode.SEPARATE, StringUtils.Encoding.WINDOWS);
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String getStatus() {
        return "ITCard VeriFone Vx 520 (nowy protokół)";
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isBusy() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void dispose() {
        // terminal is a non-final package-visible field, so it is checked before disconnecting.
        if (terminal != null) {
            terminal.disconnect(false);
        }
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public boolean isReadyToUse() {
        return true;
    }

    @Override
    public boolean isInError() {
        return false;
    }

    @Override
    public String getName() {
        return "ITCard2";
    }

    @Override
    public EventHandler createSession(CardPaymentUi helper) {
        return new ITCard2Session(helper, this);
    }

}
