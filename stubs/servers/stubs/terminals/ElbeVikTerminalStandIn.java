/*
 * Stand-in for the ElbeVik iPP3xx soft terminal over TCP (test use only; no device is rebuilt). It
 * listens on 127.0.0.1, where the settings GarbeLio_HostIP/GarbeLio_PortIP point, and answers the
 * packets app.terminal.response.ElbeVikConnection sends: STX, fields separated by FS (0x1C), ETX;
 * field 0 the packet number (echoed), field 1 the request name. trGetStatus -> trStatus with the
 * state (00 idle; 06 a finished transaction waits after trSale/trRefund/trReversal); trSale,
 * trRefund, trReversal, trConfirm -> trAck; trGetEnd -> trEnd (result 0, accepted; reference
 * number REFERENCE, the amount as sent) and the state goes back to idle. Day report: trRecon ->
 * trAck and the state 0D (batch completed); trGetRecord 1 -> the one sale of the day
 * (REPORT_AMOUNT), any later number -> trError 08 (no more records); trCloseReport -> trReconInfo
 * and idle. Each request's fields are kept: requests().
 */
package stubs.terminals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.TcpStandIn;

public class ElbeVikTerminalStandIn extends TcpStandIn {

    public static final String REFERENCE = "000123456789";
    /** The one sale of the day report, in minor units. */
    public static final String REPORT_AMOUNT = "1250";

    private static final char FS = 0x1C;

    private final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());
    private String state = "00";
    private String amount = "0";
    private int type = 1;
    private volatile String cashback = "";

    public ElbeVikTerminalStandIn() throws IOException {
        start("elbevik-standin");
    }

    /** The cash the terminal pays out with the next sale (minor units), sent in trEnd's entry 30. */
    public void setCashback(String minorUnits) {
        this.cashback = minorUnits;
    }

    public List<String[]> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        byte[] frame;
        while ((frame = readFrame(in)) != null) {
            String[] f = new String(frame, StandardCharsets.ISO_8859_1).split(String.valueOf(FS), -1);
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
                    send(out, f[0], "trEnd", Integer.toString(type), "0", "17", details());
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
        // the total the card is charged: the sale with the cash paid out
        d[11] = cashback.isEmpty() ? amount : Integer.toString(Integer.parseInt(amount) + Integer.parseInt(cashback));
        d[12] = "1";
        d[13] = "AKCEPTACJA";
        d[16] = "1";
        d[23] = "0";
        d[30] = cashback;
        return String.join(",", d);
    }

    private static void send(OutputStream out, String... fields) throws IOException {
        byte[] body = String.join(String.valueOf(FS), fields).getBytes(StandardCharsets.ISO_8859_1);
        out.write(0x02);
        out.write(body);
        out.write(0x03);
        out.flush();
    }
}
