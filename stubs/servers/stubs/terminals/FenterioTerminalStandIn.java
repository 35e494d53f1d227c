/*
 * Stand-in for a card terminal of the old Fenterio protocol (pos.fenterio; test use only, no
 * device is rebuilt). The driver talks to it through its serial port setting
 * (ELV_RS232ConnectString) given as a TCP port of the port factory, "TCPIP:127.0.0.1;<port>".
 * Frames: STX, then 0xF4, 2-byte length, 2-byte code and TLV fields, each 0x03/0x10 byte preceded
 * by 0x10, then ETX and the XOR of the unescaped bytes. Start of a payment 0x9000 -> STATUS 0x9006
 * (DF02 = 20); the POS's confirmation 0x9016 -> TERMINATE 0x9990 with result DE = 0000 (accepted).
 * Each received frame (unescaped, from 0xF4 on) is kept: frames().
 */
package stubs.terminals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.TcpStandIn;

public class FenterioTerminalStandIn extends TcpStandIn {

    private final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());

    public FenterioTerminalStandIn() throws IOException {
        start("fenterio-standin");
    }

    public List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        int b;
        while ((b = in.read()) >= 0) {
            if (b != 0x02) continue;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            while ((b = in.read()) != 0x03) {
                if (b < 0) return;
                if (b == 0x10) b = in.read();
                data.write(b);
            }
            in.read(); // checksum
            byte[] frame = data.toByteArray();
            frames.add(frame);
            int code = ((frame[3] & 0xff) << 8) | (frame[4] & 0xff);
            if (code == 0x9000) {
                send(out, 0x9006, new byte[] {(byte) 0xdf, 0x02, 0x01, 0x14});
            } else if (code == 0x9016) {
                send(out, 0x9990, new byte[] {(byte) 0xde, 0x02, 0x00, 0x00});
            }
        }
    }

    private static void send(OutputStream out, int code, byte[] tlv) throws IOException {
        int len = 2 + tlv.length;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0xf4);
        body.write(len >> 8);
        body.write(len);
        body.write(code >> 8);
        body.write(code);
        body.write(tlv);
        byte cs = 0;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x02);
        for (byte x : body.toByteArray()) {
            cs ^= x;
            if (x == 0x03 || x == 0x10) frame.write(0x10);
            frame.write(x);
        }
        frame.write(0x03);
        frame.write(cs);
        out.write(frame.toByteArray());
        out.flush();
    }
}
