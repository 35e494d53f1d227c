/*
 * Stand-in for the ElbeVik iPP3xx soft terminal over TCP (test use only; no device is rebuilt). It
 * listens on 127.0.0.1, where the settings GarbeLio_HostIP/GarbeLio_PortIP point, and answers the
 * packets app.terminal.response.ElbeVikConnection sends: STX, fields separated by FS (0x1C), ETX;
 * field 0 the packet number (echoed), field 1 the request name. trGetStatus -> trStatus with the
 * state (00 idle; 06 a finished transaction waits after trSale/trRefund/trReversal); trSale,
 * trRefund, trReversal, trConfirm -> trAck; trGetEnd -> trEnd (result set with setResult: 0
 * accepted, 1 refused; reference number REFERENCE, the amount as sent) and the state goes back to
 * idle. Day report: trRecon -> trAck and the state 0D (batch completed); trGetRecord 1 -> the one
 * sale of the day (REPORT_AMOUNT), any later number -> trError 08 (no more records);
 * trCloseReport -> trReconInfo and idle. Each request's fields are kept: requests().
 */
package stubs.terminals;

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

public class ElbeVikTerminalStandIn implements AutoCloseable {

    public static final String REFERENCE = "000123456789";
    /** The one sale of the day report, in minor units. */
    public static final String REPORT_AMOUNT = "1250";

    private static final char FS = 0x1C;

    private final ServerSocket server;
    private final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());
    private volatile int result = 0;
    private String state = "00";
    private String amount = "0";
    private int type = 1;

    public ElbeVikTerminalStandIn() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "elbevik-standin");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setResult(int result) {
        this.result = result;
    }

    public List<String[]> requests() {
        return new ArrayList<>(requests);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                while (true) {
                    String[] f = readPacket(in);
                    if (f == null) {
                        break;
                    }
                    requests.add(f);
                    switch (f[1]) {
                        case "trGetStatus":
                            send(out, f[0], "trStatus", state, "", "");
                            break;
                        case "trSale":
                        case "trRefund":
                        case "trReversal":
                            amount = f[2];
                            type = f[1].equals("trSale") ? 1 : f[1].equals("trRefund") ? 6 : 10;
                            state = "06";
                            send(out, f[0], "trAck");
                            break;
                        case "trGetEnd":
                            state = "00";
                            send(out, f[0], "trEnd", Integer.toString(type), Integer.toString(result), "17", details());
                            break;
                        case "trConfirm":
                            send(out, f[0], "trAck");
                            break;
                        case "trRecon":
                            state = "0D";
                            send(out, f[0], "trAck");
                            break;
                        case "trGetRecord":
                            if (f[2].equals("1")) {
                                amount = REPORT_AMOUNT;
                                type = 1;
                                send(out, f[0], "trEnd", "1", "0", "1", details());
                            } else {
                                send(out, f[0], "trError", "08");
                            }
                            break;
                        case "trCloseReport":
                            state = "00";
                            send(out, f[0], "trReconInfo", REPORT_AMOUNT, "1", "0", "M001", "Sklep", "2026-12-14", "18:00:00", "0", "OK");
                            break;
                        default:
                            send(out, f[0], "trError", "02");
                            break;
                    }
                }
            } catch (IOException e) {
                // connection closed by the driver, or the stand-in closed
            }
        }
    }

    /** The 32 comma-separated entries of a trEnd packet: ids, date, card, amount in minor units. */
    private String details() {
        String[] d = new String[32];
        java.util.Arrays.fill(d, "");
        d[0] = "T0001";
        d[2] = "AUTH01";
        d[3] = REFERENCE;
        d[4] = "2026-12-14";
        d[5] = "12:00:00";
        d[6] = "************1234";
        d[8] = "SN001";
        d[11] = amount;
        d[12] = "1";
        d[13] = result == 0 ? "AKCEPTACJA" : "ODMOWA";
        d[16] = "1";
        d[23] = "0";
        return String.join(",", d);
    }

    private static String[] readPacket(InputStream in) throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) {
                return null;
            }
        } while (b != 0x02);
        StringBuilder sb = new StringBuilder();
        while ((b = in.read()) != 0x03) {
            if (b < 0) {
                return null;
            }
            sb.append((char) b);
        }
        return sb.toString().split(String.valueOf(FS), -1);
    }

    private static void send(OutputStream out, String... fields) throws IOException {
        byte[] body = String.join(String.valueOf(FS), fields).getBytes(StandardCharsets.ISO_8859_1);
        out.write(0x02);
        out.write(body);
        out.write(0x03);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
