/*
 * Holds the connection settings of one payment terminal, read once from the preference store in
 * the constructor, together with the live connection objects that its sessions open and close.
 * createSession gives each payment a new FenterioSession bound to this object, so every session
 * shares its serial port, socket and streams. The state queries return fixed values, and dispose
 * only closes an active serial port.
 */
package pos.fenterio;

import app.report.PrefStore;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;
import comm.CommPort;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class FenterioTerminal implements PaymentDevice  {
    /**
     * Serial settings used when ELV_RS232ConnectString is not set: COM4, 9600 baud, no parity, one
     * stop bit and eight data bits.
     */
    static private String defaultConnectString = "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8"; //$NON-NLS-1$
    final int connectionType;
    final CommPort serialPort;
    final String serialConnectString;

    /**
     * Set and cleared by FenterioSession.openSocket and closeSocket; null means there is no open
     * TCP connection.
     */
    Socket socket = null;
    OutputStream outputStream = null;
    InputStream inputStream = null;

    final String host;
    final int timeoutMs;
    final int port;
    final PrefStore config;
    final AppLogger log;

    FenterioTerminal(CommPort serialPort, PrefStore config, AppLogger log) {
        this.config = config;
        this.log = Loggers.createPrefixed("", log); //$NON-NLS-1$

        // Only a setting value equal to the fallback passed to readStringOr gives serial; any
        // other value selects TCP.
        this.connectionType = config.readStringOr("ELV_TypeConnection", "").equals("")?0:1; // rodzaj połączenia z terminalem; // 0 - RS-232; 1 - TCP/IP //$NON-NLS-1$ //$NON-NLS-2$

        this.serialConnectString = config.readStringOr("ELV_RS232ConnectString", defaultConnectString); //$NON-NLS-1$

        this.host = config.readStringOr("", ""); //$NON-NLS-1$ //$NON-NLS-2$
        this.port = config.readIntOr("", 4000); //$NON-NLS-1$

        // The setting is in seconds, so the default 180 gives 180000 ms. This value serves as the
        // TCP connect and read timeout and as the serial wait after the first status.
        this.timeoutMs = config.readIntOr("ELV_WaitTimeoutSec", 180) * 1000; //$NON-NLS-1$
        this.serialPort = serialPort;
    }

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public String getStatus() {
        return "Terminal Fenterio";
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void dispose() {
        if (serialPort != null && serialPort.isActive()) {
            serialPort.close();
        }

    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public boolean isReadyToUse() {
        return false;
    }

    @Override
    public boolean isInError() {
        return false;
    }

    @Override
    public String getName() {
        return "Fenterio";
    }

    @Override
    public EventHandler createSession(CardPaymentUi ui) {
        return new FenterioSession(ui, this);
    }

    @Override
    public boolean isActive() {
        return true;
    }



}
