/*
 * Represents one configured card terminal and owns the connection that every session reuses. The
 * constructor normalizes the data directory and may load a stored AES key from it. It logs that
 * key only in encrypted hex form, then builds the connection with a receipt printer as its
 * listener. Sessions made by createSession read and change the package-visible fields directly.
 * closeDay sends the day-close event on its own, outside any session.
 */
package app.melteto;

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

public class MeltetoDevice implements PaymentDevice
{

    final String directory;
    final AppLogger logger;
    final boolean encryptionEnabled;
    /**
     * Stays null when the constructor is told not to wait for a key exchange; the transaction
     * handler replaces it after a confirmed exchange.
     */
    byte[] encryptionKey;
    TerminalConnection terminal;
    /**
     * Attached as the connection's listener; the transaction handler asks it whether it has
     * finished before leaving its receive loop.
     */
    final ReceiptPrinter terminalHandler;

    @Override
    public boolean isInitialized()
    {
        return true;
    }

    @Override
    public String getStatus()
    {
        return "Melteto S.A. (terminale Ingenico iCT220, VeriFone Vx520)";
    }

    @Override
    public boolean isBusy()
    {
        return true;
    }

    @Override
    public boolean isEnabled()
    {
        return false;
    }

    @Override
    public void dispose()
    {
        if (terminal != null) {
            terminal.disconnect(false);
        }
    }

    @Override
    public boolean isOpen()
    {
        return false;
    }

    @Override
    public boolean isReadyToUse()
    {
        return true;
    }

    @Override
    public boolean isInError()
    {
        return true;
    }

    @Override
    public String getName()
    {
        return "MELTETO";
    }

    @Override
    public EventHandler createSession(CardPaymentUi callback)
    {
        return new MeltetoTransactionHandler(callback, this);
    }


    /**
     * encryptionEnabled is only stored here; waitForKeyExchange alone decides whether a key is
     * read from the directory.
     */
    MeltetoDevice(String tableName, TerminalConnection.TerminalType terminalType, String terminalId, CommPort port, AppLogger baseLogger
            , PaymentTerminal cppTerminal, String merchantId, boolean encryptionEnabled, boolean waitForKeyExchange)
    {
        // Guarantees a trailing separator so that file names can be appended; for example "data"
        // becomes "data/" on Unix, while "data/" is kept as is.
        directory = tableName.endsWith(File.separator)
                ? tableName
                : (tableName + File.separator);
        logger = Loggers.createPrefixed("PKO", baseLogger);
        this.encryptionEnabled = encryptionEnabled;
        if (waitForKeyExchange) encryptionKey = TerminalProtocol.readAesKey(directory);
        try
        {
            // The raw key never reaches the log: it is hex-encoded and passed through
            // encryptString. A missing or empty key logs empty brackets, and a separate marker is
            // logged when no key was requested.
            logger.log(Level.FINE, waitForKeyExchange
                    ? encryptionKey != null && encryptionKey.length > 0
                            ? String.format("MELTETO_PARAMS[" + TerminalProtocol.encryptString(StringUtils.toHex(encryptionKey)) + "]")
                            : "MELTETO_PARAMS[]"
                    : "MELTETO_PARAMS[ENCRYPTION_DISABLED]"
            );
        }
        catch (Exception ex)
        {
            // A failure while building the log line is logged as its message, and construction
            // continues.
            logger.log(Level.FINE, String.format("MELTETO_PARAMS[" + ex.getMessage() + "]"));
        }
        terminal = new TerminalConnection(TerminalConnection.ProtocolVersion.VERSION_160, terminalType, terminalId, logger, port
                , merchantId, TerminalConnection.ConnectionMode.SEPARATE, StringUtils.Encoding.ISO_8859_2);
        terminalHandler = new ReceiptPrinter(terminalType, cppTerminal, terminal, StringUtils.Encoding.WINDOWS, directory);
        // The key, which may be null, is handed over before the listener is attached.
        terminal.setParams(encryptionKey);
        terminal.setListener(terminalHandler);
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    /**
     * Clears the queues, connects, queues event 20 and waits a fixed 5 seconds without reading any
     * reply, then clears the queues again and disconnects.
     */
    public void closeDay()
    {
        EventPacket p = new EventPacket();
        p.setEvent("20");
        p.setMessage("Zamknięcie dnia na kasie");
        terminal.clearQueues();
        terminal.startConnecting(false);
        terminal.enqueue(p);
        StringUtils.sleep(5000);
        terminal.clearQueues();
        terminal.disconnect(true);
    }
}
