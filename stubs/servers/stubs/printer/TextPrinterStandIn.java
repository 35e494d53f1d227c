/*
 * Stand-in for a network text (kitchen/order) printer (test use only). It is not a printer: it
 * listens on 127.0.0.1 and keeps every byte the app's text printer driver
 * (print.document.PrinterDriver over a TCPIP port) sends, one connection after another.
 * The app reaches it through the printer's setting Port = TCPIP:127.0.0.1;<port>
 * (tests pass 0 for a free port and use getPort()).
 */
package stubs.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TextPrinterStandIn implements AutoCloseable {

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Thread acceptor;

    public TextPrinterStandIn(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::serve, "TextPrinterStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                // closed, or the client went away: wait for the next connection
            }
        }
    }

    /** Everything received so far. */
    public byte[] getBytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** Everything received so far, one character per byte. */
    public String getText() {
        return new String(getBytes(), StandardCharsets.ISO_8859_1);
    }

    /** Waits until the received text contains part, or the time is up; true when it does. */
    public boolean waitFor(String part, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (getText().contains(part)) return true;
            Thread.sleep(20);
        }
        return getText().contains(part);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
