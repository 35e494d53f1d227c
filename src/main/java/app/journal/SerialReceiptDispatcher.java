/*
 * Writes each queued JSON line to a serial port after converting it from UTF-8 to this class's
 * configured encoding. The port is opened during construction from the SerialConnectString
 * setting, and construction fails with ReceiptException if it cannot be opened.
 */
package app.journal;

import java.util.logging.Level;

import app.report.PrefStore;
import comm.CommException;
import comm.CommPort;
import fiscal.text.MessageQueue;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

class SerialReceiptDispatcher extends AbstractReceiptDispatcher implements MessageQueue.MessageListener<String> {


    private final CommPort commPort;
    private final AppLogger logger;

    /**
     * Separate from the base field and defaulting to WINDOWS instead of ASCII; onMessage uses this
     * one.
     */
    private final StringUtils.Encoding charSet;

    SerialReceiptDispatcher(PrefStore config, CommPort commPort, AppLogger logger) throws ReceiptException {

        super(config, logger);

        this.commPort = commPort;
        this.logger = Loggers.createPrefixed("CES", logger);

        this.charSet = StringUtils.encodingOf(config.readStringOr("CharSet", "WINDOWS"));

        // Opening here means a port failure aborts construction with ReceiptException.
        this.openPort();

        this.outputQueue.setListener(this);

    }

    private void openPort() throws ReceiptException {

        // Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8

        String prefix = "Port:";
        String comm = "COM4";
        // Used only when SerialConnectString is missing; the default joins the prefix, the port
        // name and these parameters into one string.
        String defaults = "|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";

        // zmienna, która przechowuje całą konfigurację połączenia
        String connectString = config.readStringOr("SerialConnectString", prefix + comm + defaults);

        try {
            logger.log(Level.INFO, "Otwieranie portu COM");
            this.commPort.openByConfig(connectString);
        } catch (CommException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            // The CommException is kept as the cause.
            throw new ReceiptException("Błąd otwarcia portu zdarzeń kasjerskich", ex);
        }

    }

    @Override
    protected void printLine(String line) {

        try {
            this.outputQueue.enqueue(line);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }

    }

    @Override
    public void onMessage(String str) {

        String doWyslania = StringUtils.convert(str, StringUtils.Encoding.UTF8, this.charSet);

        try {
            // Write errors are logged and the line dropped; there is no retry.
            this.commPort.writeString(doWyslania, false);
        } catch (CommException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }

    }

    @Override
    public void dispose() {

        if (this.commPort.isActive()) {

            logger.log(Level.INFO, "Zamykanie portu COM");
            this.commPort.close();

        }

        this.outputQueue.stop();

    }

}
