/*
 * Stand-in for a FirstData card terminal over Ethernet (test use only; no device is rebuilt). It
 * listens on 127.0.0.1, where the settings FData_IP/FData_Port point, and answers the frames
 * firstdata.TerminalConnection sends: two bytes of big-endian length, then "|field|field|...|".
 * Start of a transaction "2841111" -> "|2841111|0|"; sale/refund "2811011" -> the final answer
 * "|2810000|0||<result>|" (result 0 = approved, set with setResult; 1000 = refused). Each frame's
 * fields are kept: commands().
 */
package stubs.terminals;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
        DataInputStream in = new DataInputStream(input);
        while (true) {
            int len = in.readUnsignedShort();
            byte[] body = new byte[len];
            in.readFully(body);
            String[] fields = new String(body, StandardCharsets.UTF_8).split("\\|", -1);
            commands.add(fields);
            if ("2841111".equals(fields[1])) {
                send(out, "|2841111|0|");
            } else if ("2811011".equals(fields[1])) {
                send(out, "|2810000|0||" + result + "|");
            }
        }
    }

    private static void send(OutputStream out, String frame) throws IOException {
        byte[] b = frame.getBytes(StandardCharsets.UTF_8);
        out.write(new byte[]{(byte) (b.length >> 8), (byte) b.length});
        out.write(b);
        out.flush();
    }
}
