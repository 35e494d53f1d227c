/*
 * Stand-in for a card terminal speaking the ECR-EFT protocol over Ethernet (test use only; no
 * device is rebuilt): the protocol of app.terminal4.TerminalConnection, shared by the FROB,
 * ElbeVik ECR-EFT, ITCard2 and Melteto drivers. It listens on 127.0.0.1 (the drivers' Ethernet
 * IP/port settings point there) and reads frames STX fields ETX checksum (fields each followed by
 * 0x1C: token, type, data...; checksum = XOR of the bytes after STX), acknowledging each with ACK.
 * Answers: sale S1 -> I1 (state 20) and S2 with the sale's token, result 0 (or the one set with
 * setResult), the amount paid and a transaction id; day report SA -> SB result 0; menu A1 -> A2 and
 * K2 (the menu closed); pairing B1 -> B2 (result, no usable RSA key) and the working key B3 -> B4
 * (result). Event M1 (day close) and the rest are only recorded: frames() holds each received frame's fields.
 */
package stubs.terminals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.TcpStandIn;

public class EcrEftTerminalStandIn extends TcpStandIn {

    public static final String TRANSACTION_ID = "000123";

    private final List<String[]> frames = Collections.synchronizedList(new ArrayList<String[]>());
    private volatile String result = "0";
    private volatile String printout = "";

    public EcrEftTerminalStandIn() throws IOException {
        start("ecreft-standin");
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * The slip the terminal has the ECR print with the next sale (its print file's text: quoted
     * segments): sent after I1 as D6 (a portion of the print file) and D3 (print it).
     */
    public void setPrintout(String printout) {
        this.printout = printout;
    }

    public List<String[]> frames() {
        return new ArrayList<>(frames);
    }

    /** The first received frame of the type (S1, SA, M1...), or null. */
    public String[] frame(String type) {
        for (String[] f : frames()) {
            if (f.length > 1 && type.equals(f[1])) return f;
        }
        return null;
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        byte[] frame;
        // (a byte outside a frame is the driver's ACK/NAK of our frames)
        while ((frame = readFrame(in)) != null) {
            in.read(); // checksum
            out.write(0x06);
            out.flush();
            String[] fields = new String(frame, StandardCharsets.ISO_8859_1).split("\u001c", -1);
            frames.add(fields);
            answer(out, fields);
        }
    }

    private void answer(OutputStream out, String[] f) throws IOException {
        if (f.length < 2) return;
        if ("S1".equals(f[1])) {
            send(out, "0000AA", "I1", "20", "", "");
            if (!printout.isEmpty()) {
                send(out, "0000D6", "D6", printout, "");
                send(out, "0000D3", "D3", "0", "");
            }
            // S2: result, card token, agent, EFT id, transaction id, amount paid, cashback, form, message, extras
            send(out, f[0], "S2", result, "", "", "EFT1", TRANSACTION_ID, f.length > 5 ? f[5] : "", "", "",
                    "0".equals(result) ? "" : "Odmowa", "");
        } else if ("SA".equals(f[1])) {
            send(out, f[0], "SB", result, "", "");
        } else if ("B1".equals(f[1])) {
            // B2: version, manufacturer, type, device id, result, RSA modulus, exponent, extras
            send(out, f[0], "B2", f.length > 2 ? f[2] : "", "STANDIN", "EFT", "T0000001", result, "", "", "");
        } else if ("B3".equals(f[1])) {
            send(out, f[0], "B4", result, "");
        } else if ("A1".equals(f[1])) {
            // the terminal's menu: A2 (started) with the request's token, then K2 (its dialog closed)
            send(out, f[0], "A2", result, "", "");
            send(out, "0000AB", "K2");
        }
    }

    private static void send(OutputStream out, String... fields) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String field : fields) {
            body.write(field.getBytes(StandardCharsets.ISO_8859_1));
            body.write(0x1c);
        }
        body.write(0x03);
        byte[] b = body.toByteArray();
        byte cs = 0;
        for (byte x : b) cs ^= x;
        out.write(0x02);
        out.write(b);
        out.write(cs);
        out.flush();
    }
}
