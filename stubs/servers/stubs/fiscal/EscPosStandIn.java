/*
 * Stand-in for an ESC/POS receipt printer on the network (test use only; nothing of a device is
 * emulated). It listens on 127.0.0.1 (the port setting "127.0.0.1;port") and keeps every byte that
 * fiscal.printer2.FiscalPrinterEscPosPrinter writes to it; such a printer answers nothing, so the
 * stand-in answers nothing either. getText() gives what was received, one byte a character.
 */
package stubs.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import stubs.TcpStandIn;

public class EscPosStandIn extends TcpStandIn {

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public EscPosStandIn() throws IOException {
        start("EscPosStandIn");
    }


    /** The bytes received so far, one character each. */
    public String getText() {
        synchronized (received) {
            return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            synchronized (received) {
                received.write(buffer, 0, n);
            }
        }
    }
}
