/*
 * Drives an ElbeVik card terminal over the ECR-EFT protocol as a PaymentDevice. The constructor
 * reads key bytes from the settings directory, opens a TerminalConnection with a fixed protocol
 * version, continuous mode and ISO-8859-2 text, and attaches a ReceiptPrinter as its listener.
 * Payment sessions are then created per UI through createSession, a day close is queued with
 * sendDayClose, and dispose disconnects the client.
 */
package app.terminal;

import java.io.File;
import java.util.logging.Level;

import app.terminal4.ReceiptPrinter;
import app.terminal4.TerminalConnection;
import app.terminal4.TerminalProtocol;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import comm.CommPort;
import fiscal.text.StringUtils;
import frob.data.EventPacket;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

public class ElbeVikDriver implements PaymentDevice {

    final String directory;
    final AppLogger log;
    final boolean debug;
    byte[] pathBytes;
    TerminalConnection client;
    final ReceiptPrinter handler;

    ElbeVikDriver(String directory, TerminalConnection.TerminalType terminalType, String connectionString, CommPort port, AppLogger log, PaymentTerminal terminal, String application, boolean printMode) {
        String sep = File.separator;
        // Appends the platform separator only when it is missing, so on Unix "/opt/pos" becomes
        // "/opt/pos/" while "/opt/pos/" stays as is; readAesKey and ReceiptPrinter both receive
        // this form.
        this.directory = directory.endsWith(sep) ? directory : directory + sep;
        // The prefixed logger, not the caller's, is what the connection receives below.
        this.log = Loggers.createPrefixed("PT3", log);
        this.debug = printMode;
        this.pathBytes = TerminalProtocol.readAesKey(this.directory);
        try {
            // Only the encrypted form of the key bytes is logged, at FINE; if conversion or
            // encryption throws, the exception message is logged instead so construction still
            // completes.
            this.log.log(Level.FINE, String.format("FROB_PARAMS[" + TerminalProtocol.encryptString(StringUtils.fromBytes(pathBytes)) + "]"));
        } catch (Exception ex) {
            this.log.log(Level.FINE, String.format("FROB_PARAMS[" + ex.getMessage() + "]"));
        }
        TerminalConnection.ProtocolVersion version = TerminalConnection.ProtocolVersion.VERSION_160;
        TerminalConnection.ConnectionMode mode = TerminalConnection.ConnectionMode.CONTINOUS;
        StringUtils.Encoding clientCharset = StringUtils.Encoding.ISO_8859_2;
        client = new TerminalConnection(version, terminalType, connectionString, this.log, port, application, mode, clientCharset);
        StringUtils.Encoding handlerCharset = StringUtils.Encoding.ISO_8859_2;
        // The printer takes the client in its constructor, so the client must be built first; the
        // printer then becomes the client's listener below.
        handler = new ReceiptPrinter(terminalType, terminal, client, handlerCharset, this.directory);
        client.setParams(pathBytes);
        client.setListener(handler);
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String getStatus() {
        return "ElbeVik (protokół ECR-EFT)";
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
        if(client != null) {
            client.disconnect(false);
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
        return "ElbeVik3";
    }

    @Override
    public EventHandler createSession(CardPaymentUi ui) {
        // Each call returns a new handler bound to this driver and the given UI.
        return new PosTerminalHandler(ui, this);
    }

    public void sendDayClose() {
        EventPacket request = new EventPacket();
        request.setEvent("20");
        request.setMessage("Zamknięcie dnia na kasie");
        // Event code "20" with a fixed message is queued on the client, and the method returns
        // without reading any reply.
        client.enqueue(request);
    }

    @Override
    public boolean isActive() {
        return true;
    }

}
