/*
 * Stand-in for a scanner speaking SSI (test use only; no device is rebuilt). It listens on
 * 127.0.0.1, where the reader's port setting "TCPIP:127.0.0.1;<port>" points, and answers the
 * frames of app.barcode.SsiBarcodeReader: each frame is a length byte (checksum left out), the
 * opcode, the source, the status, the parameters and a 2-byte checksum (the negated 16-bit sum).
 * Every command but an ACK (0xD0) is answered with an ACK. The code given to scan(code) goes out
 * as a decode-data frame (0xF3) when the reader, having paused the scanner (0xEA: nobody listens),
 * asks it to listen again (0xE9: a listener came) and has acknowledged the scanner's answer.
 */
package stubs.devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import stubs.TcpStandIn;

public class SsiScannerStandIn extends TcpStandIn {

    private volatile String pending;

    public SsiScannerStandIn() throws IOException {
        start("SsiScannerStandIn");
    }

    /** The code is sent when a listener has come (the reader's "listen" after its "pause"). */
    public void scan(String code) {
        pending = code;
    }

    private static byte[] frame(int opcode, byte[] data) {
        byte[] f = new byte[data.length + 6];
        f[0] = (byte) (data.length + 4);
        f[1] = (byte) opcode;
        f[2] = 0;
        f[3] = 0;
        System.arraycopy(data, 0, f, 4, data.length);
        int sum = 0;
        for (int i = 0; i < f.length - 2; i++)
            sum += f[i] & 0xff;
        sum = -sum & 0xffff;
        f[f.length - 2] = (byte) (sum >> 8);
        f[f.length - 1] = (byte) sum;
        return f;
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        boolean paused = false;
        boolean listening = false;
        int length;
        while ((length = in.read()) >= 0) {
            byte[] rest = new byte[length + 1];
            for (int i = 0; i < rest.length; i++)
                rest[i] = (byte) in.read();
            int opcode = rest[0] & 0xff;
            String code = pending;
            if (opcode == 0xD0) {
                // the reader's ACK of the scanner's ACK: the line is free for the code
                if (listening && code != null) {
                    pending = null;
                    byte[] text = code.getBytes(StandardCharsets.US_ASCII);
                    byte[] data = new byte[text.length + 1];
                    data[0] = 0x0B; // code type: EAN-13
                    System.arraycopy(text, 0, data, 1, text.length);
                    out.write(frame(0xF3, data));
                    out.flush();
                }
                continue;
            }
            out.write(frame(0xD0, new byte[0]));
            out.flush();
            if (opcode == 0xEA)
                paused = true;
            listening = opcode == 0xE9 && paused;
        }
    }
}
