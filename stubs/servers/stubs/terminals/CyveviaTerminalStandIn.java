/*
 * Stand-in for a Cyvevia 2.6 (Vx-510) card terminal (test use only; no device is rebuilt). The
 * driver talks to it through its serial port setting (P26_RS232ConnectString) given as a TCP port
 * of the port factory, "TCPIP:127.0.0.1;<port>". It reads a frame STX "|field|...|" ETX checksum,
 * answers ACK, then the result frame STX "|1111100|<result>|" ETX checksum (result 0 = accepted,
 * set with setResult); after the driver's ACK it ends with DLE EOT. Each frame's fields are kept:
 * frames() (field 0 is the empty text before the first '|').
 */
package stubs.terminals;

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

public class CyveviaTerminalStandIn implements AutoCloseable {

    private final ServerSocket server;
    private final List<String[]> frames = Collections.synchronizedList(new ArrayList<String[]>());
    private volatile int result = 0;

    public CyveviaTerminalStandIn() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "cyvevia-standin");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setResult(int result) {
        this.result = result;
    }

    public List<String[]> frames() {
        return new ArrayList<>(frames);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    if (b != 0x02) continue;
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    while ((b = in.read()) != 0x03) {
                        if (b < 0) return;
                        data.write(b);
                    }
                    in.read(); // checksum
                    frames.add(new String(data.toByteArray(), StandardCharsets.ISO_8859_1).split("\\|", -1));
                    out.write(0x06);
                    byte[] body = ("|1111100|" + result + "|\u0003").getBytes(StandardCharsets.ISO_8859_1);
                    byte cs = 0;
                    for (byte x : body) cs ^= x;
                    out.write(0x02);
                    out.write(body);
                    out.write(cs);
                    out.flush();
                    // the driver's ACK, then the end of the exchange
                    while ((b = in.read()) >= 0 && b != 0x06) { }
                    out.write(new byte[] {0x10, 0x04});
                    out.flush();
                }
            } catch (IOException e) {
                // connection closed by the driver, or the stand-in closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
