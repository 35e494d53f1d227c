/*
 * Stand-in for an ESC/POS receipt printer on the network (test use only; nothing of a device is
 * emulated). It listens on 127.0.0.1 (the port setting "127.0.0.1;port") and keeps every byte that
 * fiscal.printer2.FiscalPrinterEscPosPrinter writes to it; such a printer answers nothing, so the
 * stand-in answers nothing either. getText() gives what was received, one byte a character.
 */
package stubs.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class EscPosStandIn implements AutoCloseable {

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public EscPosStandIn() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "EscPosStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /** The value of the driver's Port setting that reaches this stand-in. */
    public String getAddress() {
        return "127.0.0.1;" + server.getLocalPort();
    }

    /** The bytes received so far, one character each. */
    public String getText() {
        synchronized (received) {
            return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                // connection closed or server stopped
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
