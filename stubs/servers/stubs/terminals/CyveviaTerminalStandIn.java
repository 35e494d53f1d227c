/*
 * Stand-in for a Cyvevia 2.6 (Vx-510) card terminal (test use only; no device is rebuilt). The
 * driver talks to it through its serial port setting (P26_RS232ConnectString) given as a TCP port
 * of the port factory, "TCPIP:127.0.0.1;<port>". It reads a frame STX "|field|...|" ETX checksum,
 * answers ACK, then the result frame STX "|1111100|0|" ETX checksum (0 = accepted); after the
 * driver's ACK it ends with DLE EOT. Each frame's fields are kept: frames() (field 0 is the empty
 * text before the first '|').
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

public class CyveviaTerminalStandIn extends TcpStandIn {

    private final List<String[]> frames = Collections.synchronizedList(new ArrayList<String[]>());

    public CyveviaTerminalStandIn() throws IOException {
        start("cyvevia-standin");
    }

    public List<String[]> frames() {
        return new ArrayList<>(frames);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        byte[] frame;
        while ((frame = readFrame(in)) != null) {
            in.read(); // checksum
            frames.add(new String(frame, StandardCharsets.ISO_8859_1).split("\\|", -1));
            out.write(0x06);
            byte[] body = "|1111100|0|\u0003".getBytes(StandardCharsets.ISO_8859_1);
            byte cs = 0;
            for (byte x : body) cs ^= x;
            out.write(0x02);
            out.write(body);
            out.write(cs);
            out.flush();
            // the driver's ACK, then the end of the exchange
            int b;
            while ((b = in.read()) >= 0 && b != 0x06) { }
            out.write(new byte[] {0x10, 0x04});
            out.flush();
        }
    }
}
