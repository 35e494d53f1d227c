/*
 * Connects a payment device to a terminal link. The constructor adds a trailing separator to the
 * working directory if missing and reads the stored AES key from it. It logs the key only in
 * encrypted form. It then builds a TerminalConnection in continuous mode with protocol 160 and
 * ISO-8859-2 text, plus a ReceiptPrinter that the connection notifies of terminal frames. The key
 * and the printer are handed to the connection only after both exist, because the printer needs
 * the connection when it is built. Sessions wrap this device per payment UI, and sendEndOfDay
 * queues an event on the shared connection.
 */
package app.terminal4;

import java.io.File;
import java.util.logging.Level;

import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import comm.CommPort;
import fiscal.text.StringUtils;
import frob.data.EventPacket;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

public class FrobDevice implements PaymentDevice {
    final ReceiptPrinter listener;
    final boolean enabled;
    final AppLogger log;
    final String directory;
    byte[] params;
    TerminalConnection connection;

    //region INIT
    FrobDevice(final String dir, TerminalConnection.TerminalType terminalType, final String terminalId, final CommPort port,
               final AppLogger logger, final PaymentTerminal adapter, final String portName, final boolean enabled) {
        final String sep = File.separator;
        // The separator is added only when missing, so "data" becomes "data/" on Unix-like systems
        // and "data/" stays as it is. readAesKey and ReceiptPrinter both receive this form.
        this.directory = !dir.endsWith(sep) ? dir + sep : dir;
        this.log = Loggers.createPrefixed("FRO", logger);
        this.enabled = enabled;

        // A null or empty result means no key, both here and in TerminalConnection.setParams,
        // which ignores such values.
        this.params = TerminalProtocol.readAesKey(directory);

        try {
            Level level = Level.FINE;
            String message;

            // With no key, the log line shows empty brackets. Any exception from the encryption is
            // caught and its message is logged instead, so construction still completes.
            if((params != null) && (params.length > 0)) {
                String aesEncoded = TerminalProtocol.encryptString(StringUtils.bytesToString(params));
                message = String.format("FROB_PARAMS[" + aesEncoded + "]");
            }
            else {
                String aesUnencoded = "";
                message = String.format("FROB_PARAMS[" + aesUnencoded + "]");
            }

            this.log.log(level, message);
        }
        catch(Exception exp) {
            this.log.log(Level.FINE, String.format("FROB_PARAMS[" + exp.getMessage() + "]"));
        }

        TerminalConnection.ProtocolVersion protocolVersion = TerminalConnection.ProtocolVersion.VERSION_160;
        TerminalConnection.ConnectionMode connectionMode = TerminalConnection.ConnectionMode.CONTINOUS;
        StringUtils.Encoding charset = StringUtils.Encoding.ISO_8859_2;

        // In CONTINOUS mode the TerminalConnection constructor already starts its connect thread,
        // so that thread is running before setParams and setListener below are called.
        this.connection = new TerminalConnection(protocolVersion, terminalType, terminalId, this.log, port,
                                                        portName, connectionMode, charset);

        // The printer takes the connection, so it can only be created after it; that is why the
        // listener is attached afterwards rather than passed to the connection's constructor.
        this.listener = new ReceiptPrinter(terminalType, adapter, this.connection, charset, this.directory);
        this.connection.setParams(this.params);
        this.connection.setListener(this.listener);
    }

    //endregion INIT

    //region PUBLIC

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String getStatus() {
        return "FROB - protokół";
    }

    @Override
    public boolean isBusy() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void dispose() {
        // The field is read once into a local so the null check and the call use the same
        // reference. The argument false makes disconnect close the port even in continuous mode.
        TerminalConnection c =  this.connection;

        if(c != null) {
            c.disconnect(false);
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
        return true;
    }

    @Override
    public String getName() {
        return "FROB";
    }

    @Override
    public EventHandler createSession(CardPaymentUi cardPaymentUi) {
        return new TerminalSessionHandler(cardPaymentUi, this);
    }

    //endregion PUBLIC

    //region FROB

    public void sendEndOfDay() {
        // The packet is only queued here; the connection's message loop thread transmits it on a
        // later pass.
        EventPacket msg = new EventPacket();
        msg.setEvent("20");
        msg.setMessage("Zamknięcie dnia na kasie");

        this.connection.enqueue(msg);
    }

    //endregion FROB

    @Override
    public boolean isActive() {
        return true;
    }
}
