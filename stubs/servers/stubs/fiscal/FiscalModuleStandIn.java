/*
 * Stand-in for the fiscal module that the e-copy and protected-memory readers of package fiscal
 * talk to (fiscal.SerialFiscalPrinterLink under fiscal.BasicClient / OnlineClient; test use only,
 * nothing of the device is emulated beyond what their code sends and reads). It listens on
 * 127.0.0.1, reached with the reader's port setting "Port:127.0.0.1;port":
 *   DLE (0x10)          -> status byte 0x04 (online, no paper/battery problem, no error)
 *   ENQ (0x05)          -> 0x04 (last command done)
 *   ESC P ... cccc ESC \ -> the frame is checked (the link's 16-bit rotating checksum, four hex
 *                          digits) and recorded; "1$i" (fiscal memory information) is answered
 *                          "ESC P1#I" + "index/fiscalized/records/last record/", "@EI" (e-copy
 *                          range) "ESC P1#E" + "0/0/<first>-<last>/" for the reports it holds.
 * Each answer is closed with a checksum and ESC \ like the link's own frames.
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

public class FiscalModuleStandIn implements AutoCloseable {

    private static final int ESC = 27;

    private final ServerSocket server;
    private final List<String> frames = Collections.synchronizedList(new ArrayList<>());
    private final int records;

    /** A fiscalized module holding this many daily reports. */
    public FiscalModuleStandIn(int records) throws IOException {
        this.records = records;
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "FiscalModuleStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /** The reader's port setting that reaches this stand-in. */
    public String getAddress() {
        return "Port:127.0.0.1;" + server.getLocalPort();
    }

    /** The frames received, each as the text between ESC P and the checksum. */
    public List<String> getFrames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    static String checksum(byte[] packet) {
        int crc = 0xFFFF;
        for (int i = 2; i < packet.length; i++)
            crc ^= (packet[i] & 0xFF) << ((i - 2) + 170) % 9;
        return String.format("%04X", crc & 0xFFFF);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                ByteArrayOutputStream frame = null;
                int b;
                while ((b = in.read()) >= 0) {
                    if (frame == null) {
                        if (b == 0x10 || b == 0x05) {
                            out.write(0x04);
                            out.flush();
                        } else if (b == ESC) {
                            frame = new ByteArrayOutputStream();
                            frame.write(b);
                        }
                        continue;
                    }
                    frame.write(b);
                    byte[] f = frame.toByteArray();
                    if (f.length >= 8 && f[f.length - 2] == ESC && b == '\\') {
                        frame = null;
                        byte[] answer = handle(f);
                        if (answer != null) {
                            out.write(answer);
                            out.flush();
                        }
                    }
                }
            } catch (IOException e) {
                // connection closed or server stopped
            }
        }
    }

    private byte[] handle(byte[] f) {
        byte[] packet = java.util.Arrays.copyOf(f, f.length - 6);
        String cc = new String(f, f.length - 6, 4, StandardCharsets.ISO_8859_1);
        if (!checksum(packet).equals(cc))
            return null;
        String body = new String(packet, 2, packet.length - 2, StandardCharsets.ISO_8859_1);
        frames.add(body);
        if (body.equals("1$i"))
            return answer(String.format("1#I%s/%d/%d/%d/", "ABC12345678", 1, records, records));
        if (body.startsWith("@EI"))
            return answer(String.format("1#E%d/%d/%d-%d/", 0, 0, 1, records));
        return null;
    }

    private static byte[] answer(String body) {
        byte[] packet = ("\u001bP" + body).getBytes(StandardCharsets.ISO_8859_1);
        return ("\u001bP" + body + checksum(packet) + "\u001b\\").getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
