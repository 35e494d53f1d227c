/*
 * Stand-in for a UPOS FPT fiscal printer (test use only; no device is emulated beyond what the
 * drivers' own code sends and reads: fiscal.printer2.UposFpt260Printer and the drivers built on
 * it). It listens on 127.0.0.1 (the port setting "127.0.0.1;port") and speaks their frames:
 *   ESC 0x80 field [ESC 0x81 field [ESC 0x82 field]] ESC 0x83
 *       a command: recorded (fields joined with '|') and answered with ACK (6); "C" opens a
 *       receipt, "T" + "c" cancels it, "E" closes it and counts it;
 *       a record query (first field starting with 'L'): answered with ESC, three header bytes
 *       (0, length high, length low) and the record: "LT<counter>" one 11-digit value after a
 *       lead byte ("LTday_n.rcpt_clos" = closed receipts), "LN" the seven VAT slots (23, 8, 5, 0,
 *       exempt, two unused), "LG" the clock (HHmmddMMyySS), any other record a lead byte only;
 *   ESC '+' q    a status query, answered the same way: 0x01 -> [receipt open, 0], 0x0C -> four
 *                status bytes (fiscal mode), 'e' -> error code [0, 0], 'o' -> error text.
 * loseNextClose() makes the next "E" leave the receipt counter as it was.
 */
package stubs.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubs.TcpStandIn;

public class UposFptStandIn extends TcpStandIn {

    private static final int ESC = 27;
    private static final int ACK = 6;

    private final List<String> frames = Collections.synchronizedList(new ArrayList<>());
    private volatile int receipts = 0;
    private volatile boolean open = false;
    private volatile boolean loseNextClose = false;

    public UposFptStandIn() throws IOException {
        start("UposFptStandIn");
    }


    /** The commands received (not the queries), each as its fields joined with '|'. */
    public List<String> getFrames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /** The next "E" is acknowledged but the receipt is not counted (a close the printer did not print). */
    public void loseNextClose() {
        loseNextClose = true;
    }

    /** Receipts closed with "E". */
    public int getReceiptCount() {
        return receipts;
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        int b;
        while ((b = in.read()) >= 0) {
            if (b != ESC)
                continue;
            int kind = in.read();
            if (kind == '+') {
                reply(out, query(in.read()));
            } else if (kind == 0x80) {
                List<String> fields = readFields(in);
                if (fields.get(0).startsWith("L"))
                    reply(out, record(fields.get(0)));
                else {
                    command(fields);
                    out.write(ACK);
                    out.flush();
                }
            }
        }
    }

    /** Fields up to ESC 0x83; ESC 0x81 and ESC 0x82 separate them. */
    private static List<String> readFields(InputStream in) throws IOException {
        List<String> fields = new ArrayList<>();
        ByteArrayOutputStream field = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == ESC) {
                int c = in.read();
                fields.add(new String(field.toByteArray(), StandardCharsets.ISO_8859_1));
                field.reset();
                if (c == 0x83 || c < 0)
                    break;
            } else {
                field.write(b);
            }
        }
        return fields;
    }

    private void command(List<String> fields) {
        frames.add(String.join("|", fields));
        String cmd = fields.get(0);
        if (cmd.equals("C")) {
            open = true;
        } else if (cmd.equals("T") && fields.size() > 1 && fields.get(1).equals("c")) {
            open = false;
        } else if (cmd.equals("E") && open) {
            if (!loseNextClose)
                receipts++;
            loseNextClose = false;
            open = false;
        }
    }

    private byte[] record(String name) {
        String data;
        if (name.equals("LTday_n.rcpt_clos"))
            data = String.format("X%011d", receipts);
        else if (name.startsWith("LT"))
            data = String.format("X%011d", 0);
        else if (name.equals("LN"))
            data = "X2300080005000000====????????";
        else if (name.equals("LG"))
            data = new SimpleDateFormat("HHmmddMMyyss").format(new Date());
        else
            data = "X";
        return data.getBytes(StandardCharsets.ISO_8859_1);
    }

    private byte[] query(int q) {
        switch (q) {
            case 0x01:
                return new byte[]{(byte) (open ? 1 : 0), 0};
            case 0x0C:
                return new byte[]{0, 0, 1, 0};
            case 'e':
                return new byte[]{0, 0};
            case 'o':
                return "Blad".getBytes(StandardCharsets.ISO_8859_1);
            default:
                return new byte[0];
        }
    }

    private static void reply(OutputStream out, byte[] data) throws IOException {
        out.write(ESC);
        out.write(0);
        out.write((data.length >> 8) & 0xff);
        out.write(data.length & 0xff);
        out.write(data);
        out.flush();
    }
}
