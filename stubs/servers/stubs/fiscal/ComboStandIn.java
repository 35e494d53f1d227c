/*
 * Stand-in for a Posnet "Combo" fiscal printer (test use only; nothing of the device is emulated
 * beyond what the drivers' own code sends and reads). It listens on 127.0.0.1 and answers the
 * frames of fiscal.printer2.FiscalPrinter3 (Combo 101) and the drivers on it (Combo 101 G / 102 A,
 * ComboHD, Combo Online, Pospay), reached with the port setting "127.0.0.1;port".
 * A frame is STX, the command name, TAB, each parameter (two-letter name and value) followed by TAB,
 * then "#" and the CRC16 of everything between STX and "#" as four hex digits, then ETX
 * (fiscal.text.Crc16). A frame with a wrong CRC is answered "ERR" with "?4" (token invalid).
 * Every other frame is answered with a frame of the same shape carrying the command's name and its
 * reply fields:
 *   strns  -> to1 while a receipt is open, else to0
 *   vatget -> va23.00 vb8.00 vc5.00 vd0.00 ve100.00 vf101.00 vg101.00 (100 tax free, 101 unused)
 *   scnt   -> bn and bt (receipts closed so far: Combo 101 reads bn, Combo Online bt), fn0, rd
 *             (daily reports so far)
 *   rtcget -> da "yyyy-MM-dd;HH:mm" (the PC's time)
 *   sdev   -> ds0, sprn -> no field (ready)
 *   trinit / trpackinit open a receipt, trend closes it (counted), prncancel cancels it, dailyrep
 *   counts a report; all others get no field.
 * failNext(name, code) makes the next frame of that command answer with the status "?code" (the
 * printer's error reply). The frames received are recorded as "name param param ...".
 */
package stubs.fiscal;

import fiscal.text.Crc16;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.TcpStandIn;

public class ComboStandIn extends TcpStandIn {

    private static final int STX = 0x02;
    private static final int ETX = 0x03;

    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> failures = Collections.synchronizedMap(new HashMap<>());
    private boolean receiptOpen = false;
    private int receipts = 0;
    private int reports = 0;

    public ComboStandIn() throws IOException {
        start("ComboStandIn");
    }


    /** The frames received, each as its name and parameters separated by single spaces. */
    public List<String> getCommands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Receipts closed with "trend". */
    public int getReceiptCount() {
        return receipts;
    }

    /** The next frame of this command is refused with the printer error code. */
    public void failNext(String name, int code) {
        failures.put(name, code);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream frame = null;
        int b;
        while ((b = in.read()) >= 0) {
            if (b == STX) {
                frame = new ByteArrayOutputStream();
            } else if (b == ETX && frame != null) {
                out.write(answer(new String(frame.toByteArray(), StandardCharsets.ISO_8859_1)));
                out.flush();
                frame = null;
            } else if (frame != null) {
                frame.write(b);
            }
        }
    }

    /** The reply to one frame's body (between STX and ETX). */
    private byte[] answer(String body) {
        int hash = body.lastIndexOf('#');
        if (hash < 0 || !String.format("%04X", Crc16.compute(body.substring(0, hash))).equalsIgnoreCase(body.substring(hash + 1))) {
            return reply("ERR", "?4");
        }
        String[] parts = body.substring(0, hash).split("\t");
        String name = parts[0];
        StringBuilder recorded = new StringBuilder(name);
        for (int i = 1; i < parts.length; i++) {
            recorded.append(' ').append(parts[i]);
        }
        commands.add(recorded.toString());
        Integer failure = failures.remove(name);
        if (failure != null) {
            return reply(name, "?" + failure);
        }
        switch (name) {
            case "strns":
                return reply(name, receiptOpen ? "to1" : "to0");
            case "vatget":
                return reply(name, "va23.00", "vb8.00", "vc5.00", "vd0.00", "ve100.00", "vf101.00", "vg101.00");
            case "scnt":
                return reply(name, "bn" + receipts, "bt" + receipts, "fn0", "rd" + reports);
            case "rtcget":
                return reply(name, "da" + new SimpleDateFormat("yyyy-MM-dd;HH:mm").format(new Date()));
            case "sdev":
                return reply(name, "ds0");
            case "trinit":
            case "trpackinit":
                receiptOpen = true;
                return reply(name);
            case "trend":
                receiptOpen = false;
                receipts++;
                return reply(name);
            case "prncancel":
                receiptOpen = false;
                return reply(name);
            case "dailyrep":
                reports++;
                return reply(name);
            default:
                return reply(name);
        }
    }

    /** STX name TAB (field TAB)... "#" CRC16 ETX. */
    private static byte[] reply(String name, String... fields) {
        StringBuilder sb = new StringBuilder(name).append('\t');
        for (String field : fields) {
            sb.append(field).append('\t');
        }
        String crc = String.format("#%04X", Crc16.compute(sb.toString()));
        return ((char) STX + sb.toString() + crc + (char) ETX).getBytes(StandardCharsets.ISO_8859_1);
    }
}
