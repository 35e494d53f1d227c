/*
 * Sends each queued JSON line as the body of a separate HTTP POST to the URL in HttpHost, using
 * timeouts from configuration. The queue calls onMessage for every line. Each request is opened,
 * written, checked for status 200 and closed, and every failure is logged and the line dropped.
 */
package app.journal;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import fiscal.text.MessageQueue;
import gateway.GatewayException;
import io.printer.connection.AppLogger;
import app.report.PrefStore;

class HttpReceiptDispatcher extends AbstractReceiptDispatcher implements MessageQueue.MessageListener<String> {

    /**
     * Empty by default; while it is empty, onMessage returns at once and lines are discarded.
     */
    private String host = "";
    private int readTimeoutMs = 0;
    private int connectTimeoutMs = 0;

    private AppLogger logger = null;


    HttpReceiptDispatcher(PrefStore config, AppLogger logger) {
        super(config, logger);

        this.logger = logger;

        this.host = config.readStringOr("HttpHost", "");
        // Both timeouts default to 10000 ms when the keys are absent.
        this.connectTimeoutMs = config.readIntOr("HttpConnectionTimeoutMs", 10000);
        this.readTimeoutMs = config.readIntOr("HttpReadTimeoutMs", 10000);

        this.outputQueue.setListener(this);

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

        if (this.host.length() <= 0) return;

        try {

            // The body is always UTF-8 regardless of CharSet, and Content-Length uses the byte
            // count, so a two-byte character counts twice.
            byte[] b = str.getBytes("UTF-8");

            URL nUrl = new URL(host);
            HttpURLConnection cLink = (HttpURLConnection) nUrl.openConnection();

            cLink.setConnectTimeout(connectTimeoutMs); // ustawienie connection timeout'a
            cLink.setReadTimeout(readTimeoutMs); // ustawienie read timeout'a

            cLink.setDoOutput(true);
            cLink.setDoInput(true);
            cLink.setAllowUserInteraction(false);
            cLink.setUseCaches(false);

            cLink.setRequestMethod("POST");
            cLink.setRequestProperty("Cache-Control", "no-cache");
            cLink.setRequestProperty("Pragma", "no-cache");
            cLink.setRequestProperty("Accept", "text/plain");

            cLink.setRequestProperty("From", "pos@journal.example");
            cLink.setRequestProperty("User-Agent", "PCPOS7");

            cLink.setRequestProperty("Content-Type", "text/plain");
            cLink.setRequestProperty("Content-Encoding", "identity");
            cLink.setRequestProperty("Content-Length", String.valueOf(b.length));

            cLink.connect();

            try {
                DataOutputStream os = new DataOutputStream(cLink.getOutputStream());
                try {

                    os.write(b);

                    // Reading the status completes the request; any code other than 200 becomes a
                    // GatewayException, which the outer catch logs.
                    int kod = cLink.getResponseCode();
                    if (kod != HttpURLConnection.HTTP_OK) {
                        String odpowiedz = cLink.getResponseMessage();
                        String komunikat = String.format("Serwer zwrócił błąd: \"%d %s\"", kod, odpowiedz == null ? "" : odpowiedz);

                        throw new GatewayException(komunikat);		
                    }

                    InputStream responseStream = cLink.getInputStream();

                    // The response body is not used; only the bytes available at this moment are
                    // skipped before the connection is released.
                    responseStream.skip(responseStream.available());

                } finally {
                    // The nested finally blocks close the stream first and disconnect last, even
                    // when the status check throws.
                    os.close();
                }
            } finally {
                cLink.disconnect();
            }

        } catch (Throwable ex) {
            // Catching Throwable means onMessage never throws back into the queue; the line is
            // simply lost.
            logger.logWithCause(Level.SEVERE, ex.getMessage(), ex);
        }

    }

    @Override
    public void dispose() {
        // Only the queue is stopped; each connection is per request and already disconnected in
        // onMessage.
        outputQueue.stop();
    }

}
