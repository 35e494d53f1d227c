/*
 * Stand-in for an ElbeVik Vx510/iCT220 card terminal of the RS232 protocol driven by
 * elbevik.ElbeVikSession (test use only; no device is rebuilt). The driver talks to it through its
 * port setting (PT_RS232ConnectString) given as a TCP port of the port factory,
 * "TCPIP:127.0.0.1;<port>". Request: STX "32" fields LRC(2 hex digits of the XOR of STX and the
 * fields) ETX -> ACK, the progress byte '#' (card read), then the end frame STX "33" 8-digit
 * number, 6-digit result (0 = accepted, else refused; set with setResult) LRC ETX. The text of
 * each request (without STX/ETX) is kept: requests().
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

public class ElbeVikVx510StandIn implements AutoCloseable {

    private final ServerSocket server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile int result = 0;

    public ElbeVikVx510StandIn() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "elbevik-vx510-standin");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setResult(int result) {
        this.result = result;
    }

    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    if (b != 0x02) continue; // the driver's ACK of our end frame
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    while ((b = in.read()) != 0x03) {
                        if (b < 0) return;
                        data.write(b);
                    }
                    requests.add(new String(data.toByteArray(), StandardCharsets.ISO_8859_1));
                    out.write(0x06);
                    out.write('#');
                    String end = "\u000233" + "00000001" + String.format("%06d", result);
                    byte lrc = 0;
                    for (byte x : end.getBytes(StandardCharsets.ISO_8859_1)) lrc ^= x;
                    out.write((end + String.format("%02X", lrc) + "\u0003").getBytes(StandardCharsets.ISO_8859_1));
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
