/*
 * Stand-in for an ElbeVik Vx510/iCT220 card terminal of the RS232 protocol driven by
 * elbevik.ElbeVikSession (test use only; no device is rebuilt). The driver talks to it through its
 * port setting (PT_RS232ConnectString) given as a TCP port of the port factory,
 * "TCPIP:127.0.0.1;<port>". Request: STX "32" fields LRC(2 hex digits of the XOR of STX and the
 * fields) ETX -> ACK, the progress byte '#' (card read), then the end frame STX "33" 8-digit
 * number, 6-digit result (0 = accepted) LRC ETX. The text of each request (without STX/ETX) is
 * kept: requests().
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

public class ElbeVikVx510StandIn extends TcpStandIn {

    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public ElbeVikVx510StandIn() throws IOException {
        start("elbevik-vx510-standin");
    }

    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        byte[] frame;
        // (a byte outside a frame is the driver's ACK of our end frame)
        while ((frame = readFrame(in)) != null) {
            requests.add(new String(frame, StandardCharsets.ISO_8859_1));
            out.write(0x06);
            out.write('#');
            String end = "\u000233" + "00000001" + "000000";
            byte lrc = 0;
            for (byte x : end.getBytes(StandardCharsets.ISO_8859_1)) lrc ^= x;
            out.write((end + String.format("%02X", lrc) + "\u0003").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }
}
