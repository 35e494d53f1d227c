/*
 * Stand-in for a network text (kitchen/order) printer (test use only). It is not a printer: it
 * listens on 127.0.0.1 and keeps every byte the app's text printer driver
 * (print.document.PrinterDriver over a TCPIP port) sends, one connection after another.
 * The app reaches it through the printer's setting Port = TCPIP:127.0.0.1;<port> (getPort(): a
 * free port).
 */
package stubs.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import stubs.TcpStandIn;

public class TextPrinterStandIn extends TcpStandIn {

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public TextPrinterStandIn() throws IOException {
        start("TextPrinterStandIn");
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            synchronized (received) {
                received.write(buffer, 0, n);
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
}
