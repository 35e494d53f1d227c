/*
 * Stand-in for a FirstData card terminal over Ethernet (test use only; no device is rebuilt). It
 * listens on 127.0.0.1, where the settings FData_IP/FData_Port point, and answers the frames
 * firstdata.TerminalConnection sends: two bytes of big-endian length, then "|field|field|...|".
 * Start of a transaction "2841111" -> "|2841111|0|"; sale/refund "2811011" -> the final answer
 * "|2810000|0||<result>|" (result 0 = approved, set with setResult; 1000 = refused). Each frame's
 * fields are kept: commands(). Reached through an RS232 port setting (TCPIP:127.0.0.1;port) the
 * driver frames them as on the serial line: STX, the frame, ETX and a BCC (XOR of the frame and
 * ETX), each acknowledged with ACK; the stand-in takes and answers them so when the first byte is STX.
 */
package stubs.terminals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.TcpStandIn;

public class FirstDataTerminalStandIn extends TcpStandIn {

    private final List<String[]> commands = Collections.synchronizedList(new ArrayList<String[]>());
    private volatile int result = 0;

    public FirstDataTerminalStandIn() throws IOException {
        start("firstdata-standin");
    }

    public void setResult(int result) {
        this.result = result;
    }

    public List<String[]> commands() {
        return new ArrayList<>(commands);
    }

    @Override
    protected void serve(InputStream input, OutputStream out) throws IOException {
        PushbackInputStream peek = new PushbackInputStream(input);
        int first = peek.read();
        if (first < 0) return;
        peek.unread(first);
        boolean serial = first == 0x02;
        DataInputStream in = new DataInputStream(peek);
        while (true) {
            byte[] body;
            if (serial) {
                if ((body = readSerialFrame(peek)) == null) return;
                out.write(0x06);
            } else {
                int len = in.readUnsignedShort();
                body = new byte[len];
                in.readFully(body);
            }
            String[] fields = new String(body, StandardCharsets.UTF_8).split("\\|", -1);
            commands.add(fields);
            if ("2841111".equals(fields[1])) {
                send(out, "|2841111|0|", serial);
            } else if ("2811011".equals(fields[1])) {
                send(out, "|2810000|0||" + result + "|", serial);
            }
        }
    }

    /** A serial frame's bytes after STX up to the ETX that its BCC closes (its TLVs may hold 0x03). */
    private static byte[] readSerialFrame(PushbackInputStream in) throws IOException {
        int b;
        do {
            if ((b = in.read()) < 0) return null;
        } while (b != 0x02);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int bcc = 0;
        while ((b = in.read()) >= 0) {
            bcc ^= b;
            if (b == 0x03) {
                int check = in.read();
                if (check == bcc) return data.toByteArray();
                if (check < 0) return null;
                in.unread(check);
            }
            data.write(b);
        }
        return null;
    }

    private static void send(OutputStream out, String frame, boolean serial) throws IOException {
        byte[] b = frame.getBytes(StandardCharsets.UTF_8);
        if (serial) {
            byte bcc = 0x03;
            for (byte x : b) bcc ^= x;
            out.write(0x02);
            out.write(b);
            out.write(new byte[]{0x03, bcc});
        } else {
            out.write(new byte[]{(byte) (b.length >> 8), (byte) b.length});
            out.write(b);
        }
        out.flush();
    }
}
