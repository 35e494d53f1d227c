/*
 * Stand-in for a Fasy Shamal fiscal printer (test use only; nothing of the device is emulated
 * beyond what fiscal.printer2.ShamalPrinter sends and reads). It listens on 127.0.0.1, reached
 * with the port setting "127.0.0.1;port". A frame is ESC P, the two-character command, a two-digit
 * hex sequence number, CR, the CR-ended parameters, the XOR checksum (two hex digits, seeded 0xFF,
 * over the bytes after ESC P) and ESC \. Each frame is recorded and answered with a frame of the
 * same layout: the command echoed (its letter upper-case), the sequence number, error code 0 and
 * the answer's parameters:
 *   "*k" -> status word 0 (fiscal day closed, paper present)
 *   "*c" -> printer state: VAT totals A and B (7 each, zero), the rates 23, 8, 5, 0, 0, 0, 0, total
 *           sales and refunds, fiscal flag 1, receipt number, counter index, serial number, drawer,
 *           pending amount, daily counter, status 0, error count 0
 *   "*d" -> the current date and time "yyyy-MM-dd HH:mm"
 *   "*f" -> version "SHAMAL", "1.00", "STAND-IN"
 *   others -> no parameters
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

public class FasyShamalStandIn extends TcpStandIn {

    private static final int ESC = 27;

    private final List<String> frames = Collections.synchronizedList(new ArrayList<>());

    public FasyShamalStandIn() throws IOException {
        start("FasyShamalStandIn");
    }


    /** The frames received: command, sequence number, CR and the parameters (without checksum). */
    public List<String> getFrames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int previous = -1;
        int b;
        while ((b = in.read()) >= 0) {
            frame.write(b);
            if (previous == ESC && b == '\\') {
                String text = new String(frame.toByteArray(), StandardCharsets.ISO_8859_1);
                frame.reset();
                int start = text.indexOf((char) ESC + "P");
                if (start >= 0 && text.length() >= start + 10) {
                    String body = text.substring(start + 2, text.length() - 4);
                    frames.add(body);
                    out.write(answer(body).getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            }
            previous = b;
        }
    }

    private String answer(String body) {
        String command = body.substring(0, 2);
        String sequence = body.substring(2, 4);
        List<String> params = new ArrayList<>();
        switch (command) {
            case "*k":
                params.add("0");
                break;
            case "*c":
                for (int i = 0; i < 14; i++)
                    params.add("0.00");
                for (String rate : new String[] { "23.00", "8.00", "5.00", "0.00", "0.00", "0.00", "0.00" })
                    params.add(rate);
                params.add("0.00");
                params.add("0.00");
                params.add("1");
                params.add(String.valueOf(frames.size()));
                params.add("0");
                params.add("STAND-IN");
                params.add("0");
                params.add("0.00");
                params.add("0");
                params.add("0");
                params.add("0");
                break;
            case "*d":
                params.add(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                break;
            case "*f":
                params.add("SHAMAL");
                params.add("1.00");
                params.add("STAND-IN");
                break;
            default:
                break;
        }
        StringBuilder reply = new StringBuilder();
        reply.append((char) ESC).append('P').append(command.charAt(0)).append(Character.toUpperCase(command.charAt(1)))
                .append(sequence).append('\r').append("0\r");
        for (String param : params)
            reply.append(param).append('\r');
        byte[] bytes = reply.toString().getBytes(StandardCharsets.ISO_8859_1);
        int checksum = 0xff;
        for (int i = 2; i < bytes.length; i++)
            checksum ^= bytes[i] & 0xff;
        reply.append(String.format("%02X", checksum & 0xff)).append((char) ESC).append('\\');
        return reply.toString();
    }
}
