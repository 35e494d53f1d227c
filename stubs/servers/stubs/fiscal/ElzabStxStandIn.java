/*
 * Stand-in for an Elzab STX printer (test use only; nothing of the device is emulated beyond what
 * fiscal.printer2.ElzabStxFiscalPrinter sends and reads). It listens on 127.0.0.1, reached with
 * the port setting "127.0.0.1;port". Every command is one frame STX ... ETX (the driver's
 * ReceiptFormatter: the command id and its TAB-separated arguments); each frame is recorded and
 * answered with STX "0" (status: done) TAB "1" ETX, which the driver reads as a done command whose
 * first answer field is 1 (counters, flags).
 */
package stubs.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.TcpStandIn;

public class ElzabStxStandIn extends TcpStandIn {

    private static final int STX = 2;
    private static final int ETX = 3;

    private final List<String> frames = Collections.synchronizedList(new ArrayList<>());

    public ElzabStxStandIn() throws IOException {
        start("ElzabStxStandIn");
    }


    /** The frames received, without STX and ETX (ISO-8859-1). */
    public List<String> getFrames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream frame = null;
        int b;
        while ((b = in.read()) >= 0) {
            if (b == STX) {
                frame = new ByteArrayOutputStream();
            } else if (b == ETX && frame != null) {
                frames.add(new String(frame.toByteArray(), StandardCharsets.ISO_8859_1));
                frame = null;
                out.write(new byte[] { STX, '0', '\t', '1', ETX });
                out.flush();
            } else if (frame != null) {
                frame.write(b);
            }
        }
    }
}
