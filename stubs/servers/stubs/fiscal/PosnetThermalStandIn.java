/*
 * Stand-in for a Posnet-Thermal style fiscal printer (test use only; no device is emulated beyond
 * what the drivers' own code sends and reads). It listens on 127.0.0.1 and speaks the frames of
 * fiscal.printer2.FiscalPrinterBase and the drivers built on it (the port setting "127.0.0.1;port"):
 *   DLE (0x10)            -> one status byte: bit 2 online, bit 0 set when the last frame had a bad
 *                            checksum or was refused (cleared once reported); the answer to a query
 *                            frame follows that status byte (the drivers poll DLE after each frame)
 *   ESC P ... cc ESC \    -> the frame is checked (XOR of the bytes after ESC P, seeded 0xFF, two
 *                            hex digits) and recorded (not "#s" nor "#n"); queries are answered with a frame:
 *                              "#s" -> status: "0;0;1;0;0;0;0;0;N/" + 7 VAT rates + "/" + receipt
 *                                      count + "/" + 7 VAT totals + "/" + cash + "/" + unique number
 *                              "0#c" -> clock: "1#CYY;MM;DD;HH;MM;SS/"
 *                              "#n"  -> number of the last error: "1#E<number>/"
 *                              "3$i" -> printer information: "3#i" CR line width (40) CR
 * It keeps a receipt counter ("$e" with a code other than 0 closes a receipt) and the totals of
 * the closed receipts' item lines ("$l"), so a status query reflects what was printed. failNext(n)
 * makes it refuse the next frame with error n, as a printer refuses a command it cannot run.
 * Made with rotatingChecksum (the K17 printer's frames, fiscal.printer2.FiscalPrinterDriver), the
 * checksum is four hex digits: 0xFFFF XOR each byte after ESC P shifted left by (index + 168) % 9,
 * index counted from the ESC. A terminator ESC \ without a frame before it (a driver's lost
 * command) is refused with an error status at once, in every mode.
 * Made by withOptionalChecksum(), it takes frames without a checksum as well (the Posnet frames'
 * checksum is optional; the SDF64 driver sends its login and setup frames so).
 */
package stubs.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import stubs.TcpStandIn;

public class PosnetThermalStandIn extends TcpStandIn {

    private static final int ESC = 27;
    private static final int DLE = 16;

    private final List<String> frames = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean error = false;
    private volatile int failNext = 0;
    private int lastError = 0;
    private byte[] pending = null;
    private int receipts = 0;
    private long cashCents = 0;
    private long openReceiptCents = 0;
    private final boolean rotatingChecksum;
    private volatile boolean optionalChecksum = false;

    public PosnetThermalStandIn() throws IOException {
        this(false);
    }

    /** A stand-in that takes a frame without its checksum too (ESC P body ESC \\), as the SDF64 driver sends its setup frames. */
    public static PosnetThermalStandIn withOptionalChecksum() throws IOException {
        PosnetThermalStandIn standIn = new PosnetThermalStandIn(false);
        standIn.optionalChecksum = true;
        return standIn;
    }

    public PosnetThermalStandIn(boolean rotatingChecksum) throws IOException {
        this.rotatingChecksum = rotatingChecksum;
        start("PosnetThermalStandIn");
    }


    /** The frames received, each as the text between ESC P and the checksum. */
    public List<String> getFrames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream frame = null;
        int b;
        while ((b = in.read()) >= 0) {
            if (frame == null) {
                if (b == DLE) {
                    out.write(0x04 | (error ? 1 : 0));
                    error = false;
                    if (pending != null) {
                        out.write(pending);
                        pending = null;
                    }
                    out.flush();
                } else if (b == ESC) {
                    frame = new ByteArrayOutputStream();
                    frame.write(b);
                }
                continue;
            }
            if (frame.size() == 1 && b != 'P') {
                // ESC \ with no frame before it
                frame = null;
                lastError = 1;
                error = true;
                continue;
            }
            frame.write(b);
            byte[] f = frame.toByteArray();
            if (f.length >= 4 && f[f.length - 2] == ESC && b == '\\') {
                frame = null;
                pending = handle(f);
            }
        }
    }

    /** The next frame is refused with this error number: the status after it reports an error. */
    public void failNext(int errorCode) {
        failNext = errorCode;
    }

    private byte[] handle(byte[] f) {
        // ESC P body cc ESC \
        if (f.length < 6 || f[1] != 'P') {
            error = true;
            return null;
        }
        int digits = rotatingChecksum ? 4 : 2;
        if (f.length < 4 + digits) {
            error = true;
            return null;
        }
        String body = new String(f, 2, f.length - 4 - digits, StandardCharsets.ISO_8859_1);
        String cc = new String(f, f.length - 2 - digits, digits, StandardCharsets.ISO_8859_1);
        if (!checksum(f, 2, f.length - 2 - digits).equals(cc)) {
            if (!optionalChecksum) {
                lastError = 2;
                error = true;
                return null;
            }
            body = new String(f, 2, f.length - 4, StandardCharsets.ISO_8859_1);
        }
        if (body.equals("#n"))
            return reply("1#E" + lastError + "/");
        if (failNext != 0) {
            lastError = failNext;
            failNext = 0;
            error = true;
            return null;
        }
        if (!body.equals("#s")) // a status query, like "#n", is answered but not recorded
            frames.add(body);
        if (body.matches("(?s)\\d*\\$h.*")) {
            openReceiptCents = 0;
        } else if (body.matches("(?s)\\d+\\$l.*")) {
            String[] p = body.split("\r");
            String[] amounts = p[2].split("/");
            openReceiptCents += Math.round(Double.parseDouble(amounts[2]) * 100);
        } else if (body.startsWith("1;0;0;0$e")) {
            receipts++;
            cashCents += openReceiptCents;
            openReceiptCents = 0;
        } else if (body.equals("#s")) {
            return reply(String.format("0;0;1;0;0;0;0;0;0/23.00/8.00/5.00/0.00/100/101/101/%d/%s/0.00/0.00/0.00/0.00/0.00/0.00/%s/ABC12345678/",
                    receipts, money(cashCents), money(cashCents)));
        } else if (body.equals("3$i")) {
            // printer information: the SDF64 driver reads the line width from its second field
            return reply("3#i\r40\r");
        } else if (body.equals("0#c")) {
            Calendar c = Calendar.getInstance();
            return reply(String.format("1#C%d;%d;%d;%d;%d;%d/", c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
        }
        return null;
    }

    private static String money(long cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    private String checksum(byte[] f, int from, int to) {
        int sum = rotatingChecksum ? 0xffff : 0xff;
        for (int i = from; i < to; i++)
            sum ^= rotatingChecksum ? (f[i] & 0xff) << ((i + 168) % 9) : f[i] & 0xff;
        return String.format(rotatingChecksum ? "%04X" : "%02X", sum & 0xffff);
    }

    private byte[] reply(String body) {
        byte[] f = String.format("%cP%s", (char) ESC, body).getBytes(StandardCharsets.ISO_8859_1);
        return String.format("%cP%s%s%c\\", (char) ESC, body, checksum(f, 2, f.length), (char) ESC).getBytes(StandardCharsets.ISO_8859_1);
    }
}
