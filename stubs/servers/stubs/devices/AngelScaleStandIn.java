/*
 * Stand-in for an "Angel" scale (test use only; no device is rebuilt). It listens on 127.0.0.1,
 * where the scale driver's port setting "TCPIP:127.0.0.1;<port>" points, and answers the
 * protocol of app.scale.BinaryFrameScale: ENQ (0x05) -> ACK (0x06); DC1 (0x11) -> a 15-byte frame
 * SOH, 0x30, 'S' (stable), 0x20, six weight characters, two 0x30 bytes, the XOR of bytes 2..11,
 * 0x30, EOT. The weight it shows is set with setWeight("1.250").
 */
package stubs.devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import stubs.TcpStandIn;

public class AngelScaleStandIn extends TcpStandIn {

    private volatile String weight = "0.000";

    public AngelScaleStandIn() throws IOException {
        start("AngelScaleStandIn");
    }

    public void setWeight(String text) {
        weight = text;
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        int b;
        while ((b = in.read()) >= 0) {
            if (b == 0x05) {
                out.write(0x06);
            } else if (b == 0x11) {
                out.write(frame());
            }
            out.flush();
        }
    }

    private byte[] frame() {
        byte[] f = new byte[15];
        f[0] = 0x01;
        f[1] = 0x30;
        f[2] = 'S';
        f[3] = 0x20;
        byte[] text = String.format("%6s", weight).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, f, 4, 6);
        f[10] = 0x30;
        f[11] = 0x30;
        int xor = 0;
        for (int i = 2; i <= 11; i++) {
            xor ^= f[i];
        }
        f[12] = (byte) xor;
        f[13] = 0x30;
        f[14] = 0x04;
        return f;
    }
}
