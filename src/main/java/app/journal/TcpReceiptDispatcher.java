/*
 * Streams each queued JSON line over one persistent TCP socket to a host:port read from HttpHost.
 * The socket is opened lazily by onMessage through connectIfNeeded, at most once per retry
 * interval. Any write error closes the socket so that a later message reconnects. Lines that
 * arrive while no connection exists are dropped.
 */
package app.journal;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;

import app.report.PrefStore;
import fiscal.text.MessageQueue;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

class TcpReceiptDispatcher extends AbstractReceiptDispatcher implements MessageQueue.MessageListener<String> {

    private Socket socket = null;
    private OutputStream outputStream = null;

    /**
     * Time of the last connection attempt in ms; starting at 0 lets the very first message try
     * immediately.
     */
    private long lastConnectAttempt = 0;

    private final String host;
    private final int port;
    private final int retryTimeoutMs;


    TcpReceiptDispatcher(PrefStore config, AppLogger logger) throws ReceiptException {
        super(config, logger);

        String addressAndPort = config.readStringOr("HttpHost", "192.168.0.39:1002");
       
        if(addressAndPort.startsWith("http://")) {
            addressAndPort = addressAndPort.replace("http://", "");
        }

        // The value must split on ':' into exactly two parts, so "host:1002" gives host and port
        // 1002. A missing port or extra colons throw ReceiptException, and a non-numeric port
        // makes parseInt throw.
        String[] ipAddressAndPort = addressAndPort.split("\\:");

        if (ipAddressAndPort == null || ipAddressAndPort.length != 2) {
            throw new ReceiptException("Niepoprawny adres serwera: " + addressAndPort);
        }

        host = ipAddressAndPort[0];
        port = Integer.parseInt(ipAddressAndPort[1]);

        // Defaults to 60000 ms between connection attempts.
        retryTimeoutMs = config.readIntOr("TCPIPRetryTimeoutMs", 60000);

        this.outputQueue.setListener(this);

    }

    private void connectIfNeeded() {

        if (socket == null) {

            long now = System.currentTimeMillis();

            // ponowna próba połączenia dopiero po upływie retryTimeoutMs
            if (now > lastConnectAttempt + retryTimeoutMs) {

                // Recorded before connecting, so a failed attempt at t=1000 with a 60000 ms
                // interval blocks retries until the time exceeds 61000.
                lastConnectAttempt = now;

                try {

                    socket = new Socket();
                    // The connect and read timeouts are both 1000 ms.
                    socket.connect(new InetSocketAddress(host, port), 1000);
                    socket.setSoTimeout(1000);

                    outputStream = socket.getOutputStream();

                } catch (Exception ex) {

                    cetLogger.logWithCause(Level.SEVERE,
                            "Nie można nawiązać połączenia z serwerem " + host + ":" + port, ex);

                    // On failure the socket is closed and both fields are reset, so the next
                    // eligible call starts fresh.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Throwable e) {
                        }
                        socket = null;
                        outputStream = null;
                    }
                }
            }
        }
    }

    @Override
    protected void printLine(String line) {

        try {
            this.outputQueue.enqueue(line);
        } catch (Exception ex) {
            cetLogger.log(Level.SEVERE, ex.getMessage());
        }

    }

    @Override
    public void onMessage(String str) {

        connectIfNeeded();

        // Still null after connectIfNeeded means the attempt failed or is throttled; the line is
        // discarded.
        if (socket != null && outputStream != null) {

            str = StringUtils.convert(str, StringUtils.Encoding.UTF8, charSet);

            // Converted to the base CharSet first, then to raw bytes for the stream.
            byte[] bytes = StringUtils.toBytes(str);

            try {

                outputStream.write(bytes);

            } catch (IOException ex) {

                cetLogger.logWithCause(Level.SEVERE, "Błąd wysłania danych", ex);

                try {

                    try {
                        outputStream.close();
                    } catch (IOException ex2) {
                        cetLogger.logWithCause(Level.SEVERE, "Błąd podczas zamykania strumienia TCP/IP", ex);
                    }

                    try {
                        socket.close();
                    } catch (IOException ex2) {
                        cetLogger.logWithCause(Level.SEVERE, "Błąd podczas zamykania socketu TCP/IP", ex);
                    }

                } finally {
                    // Clearing both fields lets the next message reconnect, subject to the retry
                    // interval counted from the last attempt.
                    outputStream = null;
                    socket = null;
                }

            }
        }
    }

    @Override
    public void dispose() {

        // The queue is stopped before the socket is closed, and both fields are cleared even if
        // closing throws.
        outputQueue.stop();

        if (socket != null) {

            try {

                if (outputStream != null) {

                    try {
                        outputStream.close();
                    } catch (IOException ex2) {
                        cetLogger.logWithCause(Level.SEVERE, "Błąd podczas zamykania strumienia TCP/IP", ex2);
                    }
                }

                try {
                    socket.close();
                } catch (IOException ex2) {
                    cetLogger.logWithCause(Level.SEVERE, "Błąd podczas zamykania socketu TCP/IP", ex2);
                }

            } finally {
                outputStream = null;
                socket = null;
            }
        }
    }
}
