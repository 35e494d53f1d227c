/*
 * Stand-in for an Elzab fiscal printer (test use only; nothing of the device is emulated beyond
 * what the drivers' own code sends and reads). It listens on 127.0.0.1 and answers the commands of
 * fiscal.printer2.ElzabOmega14Printer and the Mera drivers on it (DataExchange ...), reached with the
 * port setting "127.0.0.1;port". Every command is ESC and a command byte, followed by its data:
 *   0x94, 0x95         -> status byte 1 / 2 (0: ready, no error)
 *   invoice header     -> 0x4D number (ACK, 20 chars), 0x4E buyer (6 x 40 chars), 0x4F NIP (13 chars):
 *                         a status byte 0 once the data is in
 *   acknowledged ones  -> ACK (0x06) right after the command byte: 0x21 open receipt, 0x23 cancel,
 *                         0x24 close receipt, 0x25 daily report, 0x2A resume, 0x57 drawer, 0x73
 *                         text printout (cash in/out, shift report), 0x4D invoice number
 *   queries            -> ACK and the answer: 0x40 clock (12 digits YYMMDDhhmmss, one per byte),
 *                         0xD1 VAT rates (7 x 2 bytes, hundredths: 23, 8, 5 %, tax free 0x4000,
 *                         unset 0x8000), 0x66 receipt counter (2 bytes little-endian), 0xD9 report
 *                         counter, 0x71 unique number (11 chars), 0xFF 1 byte, 0xDA totals (7 x 5
 *                         bytes, zero)
 *   others (item 0x06 or, on the Mera 302 drivers, 0x05, total 0x07, lines 0x09, payments 0x81/0x82 ...) carry data and get no answer.
 * An ESC inside the data (the VAT symbol after ESC, "ESC Q" ending a printout) is data: only ESC and
 * a command byte of the list above starts a command. The commands are recorded with their data.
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

public class ElzabStandIn extends TcpStandIn {

    private static final int ESC = 0x1B;
    private static final int ACK = 0x06;
    private static final int[] ACKNOWLEDGED = { 0x21, 0x23, 0x24, 0x25, 0x2A, 0x57, 0x73, 0x4D, 0x40, 0xD1, 0x66,
            0xD9, 0x71, 0xFF, 0xDA };
    private static final int[] DATA = { 0x4E, 0x4F, 0x05, 0x06, 0x07, 0x09, 0x19, 0x4B, 0x80, 0x81, 0x82 };

    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private int receipts = 0;
    private int command = -1;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public ElzabStandIn() throws IOException {
        start("ElzabStandIn");
    }


    /** The commands received, each as "XX:" (hex command byte) and its data (ISO-8859-1), the last one too. */
    public List<String> getCommands() {
        synchronized (commands) {
            List<String> all = new ArrayList<>(commands);
            if (command >= 0 && command != 0x94 && command != 0x95)
                all.add(String.format("%02X:", command) + new String(data.toByteArray(), StandardCharsets.ISO_8859_1));
            return all;
        }
    }

    private static boolean in(int[] set, int b) {
        for (int v : set)
            if (v == b)
                return true;
        return false;
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        boolean escape = false;
        int awaited = 0;
        int b;
        while ((b = in.read()) >= 0) {
            if (escape) {
                escape = false;
                if (b == 0x94 || b == 0x95 || in(ACKNOWLEDGED, b) || in(DATA, b)) {
                    synchronized (commands) {
                        record();
                        command = b;
                    }
                    awaited = b == 0x4D ? 20 : b == 0x4E ? 240 : b == 0x4F ? 13 : 0;
                    byte[] answer = answer(b);
                    if (answer != null) {
                        out.write(answer);
                        out.flush();
                    }
                    continue;
                }
                synchronized (commands) {
                    data.write(ESC);
                }
            }
            if (b == ESC) {
                escape = true;
                continue;
            }
            synchronized (commands) {
                data.write(b);
            }
            if (awaited > 0 && --awaited == 0) {
                out.write(0);
                out.flush();
            }
        }
        synchronized (commands) {
            record();
            command = -1;
        }
    }

    private void record() {
        if (command >= 0 && command != 0x94 && command != 0x95)
            commands.add(String.format("%02X:", command) + new String(data.toByteArray(), StandardCharsets.ISO_8859_1));
        data.reset();
    }

    private byte[] answer(int command) {
        switch (command) {
            case 0x94:
            case 0x95:
                return new byte[] { 0 };
            case 0x24:
                receipts++;
                return new byte[] { ACK };
            case 0x40: {
                Calendar c = Calendar.getInstance();
                int[] f = { c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND) };
                byte[] a = new byte[13];
                a[0] = ACK;
                for (int i = 0; i < 6; i++) {
                    a[1 + 2 * i] = (byte) (f[i] / 10);
                    a[2 + 2 * i] = (byte) (f[i] % 10);
                }
                return a;
            }
            case 0xD1: {
                int[] rates = { 2300, 800, 500, 0x4000, 0x8000, 0x8000, 0x8000 };
                byte[] a = new byte[15];
                a[0] = ACK;
                for (int i = 0; i < 7; i++) {
                    a[1 + 2 * i] = (byte) (rates[i] >> 8);
                    a[2 + 2 * i] = (byte) rates[i];
                }
                return a;
            }
            case 0x66:
                return new byte[] { ACK, (byte) receipts, (byte) (receipts >> 8) };
            case 0xD9:
                return new byte[] { ACK, 0, 0 };
            case 0x71: {
                byte[] a = new byte[12];
                a[0] = ACK;
                System.arraycopy("ABC12345678".getBytes(StandardCharsets.ISO_8859_1), 0, a, 1, 11);
                return a;
            }
            case 0xFF:
                return new byte[] { ACK, 0 };
            case 0xDA:
                byte[] a = new byte[36];
                a[0] = ACK;
                return a;
            default:
                return in(ACKNOWLEDGED, command) ? new byte[] { ACK } : null;
        }
    }
}
