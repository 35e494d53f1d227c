/*
 * Stand-in for an Elzab STX printer (test use only; nothing of the device is emulated beyond what
 * fiscal.printer2.ElzabStxFiscalPrinter sends and reads). It listens on 127.0.0.1, reached with
 * the port setting "127.0.0.1;port". Every command is one frame STX ... ETX (the driver's
 * ReceiptFormatter: the command id and its TAB-separated arguments); each frame is recorded and
 * answered with STX "0" (status: done) TAB "1" ETX, which the driver reads as a done command whose
 * first answer field is 1 (counters, flags).
 */
package stubs.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ElzabStxStandIn implements AutoCloseable {

    private static final int STX = 2;
    private static final int ETX = 3;

    private final ServerSocket server;
    private final List<String> frames = Collections.synchronizedList(new ArrayList<>());

    public ElzabStxStandIn() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "ElzabStxStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /** The value of the driver's Port setting that reaches this stand-in. */
    public String getAddress() {
        return "127.0.0.1;" + server.getLocalPort();
    }

    /** The frames received, without STX and ETX (ISO-8859-1). */
    public List<String> getFrames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                ByteArrayOutputStream frame = null;
                int b;
                while ((b = in.read()) >= 0) {
                    if (b == STX) {
                        frame = new ByteArrayOutputStream();
                    } else if (b == ETX && frame != null) {
                        frames.add(new String(frame.toByteArray(), StandardCharsets.ISO_8859_1));
                        frame = null;
                        out.write(new byte[] { STX, '0', '\t', '1', ETX });
                        out.flush();
                    } else if (frame != null) {
                        frame.write(b);
                    }
                }
            } catch (IOException e) {
                // connection closed by the driver or the stand-in
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
