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
 *                          range) "ESC P1#E" + "<first>/<last>/<first date>/<last date>/" (numbers
 *                          1..records, dates yyyyMMdd: what EcopyReportDialog reads from it);
 *                          "@ER" (e-copy report) and "@ET" (media operation) are recorded only (the
 *                          reader then asks ENQ whether the command was done); "@EP" (print
 *                          e-copy documents) -> "ESC P1#E" + "1/1/KOPIA\rELEKTRONICZNA/0/".
 * The protected memory (OnlineClient) holds documents 1..records (JPK ids): the last one a daily
 * report (kind 32), the others receipts (kind 2), each printed as two lines "PARAGON FISKALNY" /
 * "NR <id>" (the daily report "RAPORT DOBOWY"):
 *   "210#s" (memory info)  -> "ESC P210#S" + "1;PAMIEC\r<last id>;0;0;0;"
 *   "?PROC" (send info)    -> "ESC P?PROC" + "2024-01-31\r2024-02-29\r<to send>/<last sent>/" (records/0)
 *   "0@PMI<id>/<idz>/<sel>/<kinds>/" -> the first document from <id> on whose kind is in <kinds>:
 *                             "ESC P1#PM" + "1/<kind>/1/0/<id>\rJPK\r<body>/", the body a JSON
 *                             header (sel 0, 2) or its printout as 60-character lines (sel 1:
 *                             4 attribute bytes, length, type, text); none left: type 9.
 *   "0@PMF<n>/" / "1@PMF<n>/" (daily report n) -> "ESC P1#PF" + "1/<n>/RAPORT/<entry>\r/", the entry
 *                             one printout record of kind 2 (daily report) stamped n (fixed-width
 *                             fields as fiscal.PrintEntry reads them); past the last report priority 9.
 * Each answer is closed with a checksum and ESC \ like the link's own frames.
 */
package stubs.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.TcpStandIn;

public class FiscalModuleStandIn extends TcpStandIn {

    private static final int ESC = 27;

    private final List<String> frames = Collections.synchronizedList(new ArrayList<>());
    private final int records;

    /** A fiscalized module holding this many daily reports. */
    public FiscalModuleStandIn(int records) throws IOException {
        this.records = records;
        start("FiscalModuleStandIn");
    }

    /** The reader's port setting that reaches this stand-in. */
    @Override
    public String getAddress() {
        return "Port:" + super.getAddress();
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

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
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
            return answer(String.format("1#E%d/%d/%s/%s/", 1, records, "20240102", "20240131"));
        if (body.contains("@EP"))
            return answer("1#E1/1/KOPIA\rELEKTRONICZNA/0/");
        if (body.equals("210#s"))
            return answer(String.format("210#S1;PAMIEC\r%d;0;0;0;", records));
        if (body.equals("?PROC"))
            return answer(String.format("?PROC2024-01-31\r2024-02-29\r%d/%d/", records, 0));
        if (body.startsWith("0@PMI")) {
            String[] a = body.substring(5).split("/");
            int kinds = Integer.parseInt(a[3]);
            for (int id = Math.max(1, Integer.parseInt(a[0])); id <= records; id++) {
                int kind = id == records ? 32 : 2;
                if ((kind & kinds) != 0)
                    return answer(String.format("1#PM1/%d/1/0/%d\rJPK\r%s/", kind, id,
                            "1".equals(a[2]) ? printout(id, kind) : "{\"JPK\":{\"naglowek\":{\"dataJPK\":\"2024-01-31T13:45:00.000Z\"}}}"));
            }
            return answer("1#PM9/0/0/0/0\r\r/");
        }
        if (body.matches("[01]@PMF\\d+/")) {
            int n = Integer.parseInt(body.substring(5, body.length() - 1));
            if (n < 1 || n > records)
                return answer("1#PF9/0/KONIEC/-\r/");
            // header, author, date, width, kind, columns, rows, copies (10 each), stamp, tag (20), serial (32), content (width - 2) and 2 more
            String entry = String.format("%-10s%-10s%-10s%10d%10d%10d%10d%10d%20d%-20s%-32s%-10s  ",
                    "RAPORT", "KASJER", "2024-01-31", 12, 2, 1, 1, 1, n, "2024-01-31 21:00:00", "ABC12345678", "DOBOWY");
            return answer(String.format("1#PF1/%d/RAPORT/%s\r/", n, entry));
        }
        return null;
    }

    /** A document's printout as the module stores it: 60-character lines, the text 40 wide. */
    private static String printout(int id, int kind) {
        StringBuilder lines = new StringBuilder();
        for (String text : kind == 32 ? new String[]{"RAPORT DOBOWY", "NR " + id} : new String[]{"PARAGON FISKALNY", "NR " + id}) {
            String line = "\u0000\u0000\u0000\u0080" + (char) 40 + (char) 1 + String.format("%-40s", text);
            lines.append(String.format("%-60s", line));
        }
        return lines.toString();
    }

    private static byte[] answer(String body) {
        byte[] packet = ("\u001bP" + body).getBytes(StandardCharsets.ISO_8859_1);
        return ("\u001bP" + body + checksum(packet) + "\u001b\\").getBytes(StandardCharsets.ISO_8859_1);
    }
}
