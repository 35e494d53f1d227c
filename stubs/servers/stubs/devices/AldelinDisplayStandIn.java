/*
 * Stand-in for the "Aldelin" customer pole display (test use only; no device is rebuilt). It
 * listens on 127.0.0.1, where the display's port setting "TCPIP:127.0.0.1;<port>" points, reads
 * the frames pos.display.AldelinDisplay sends (0x02 0x10 0x00 0x00, command, payload length
 * little-endian, LRC of bytes 2..8 from 0xff, payload, CRC32 of the payload little-endian), checks
 * LRC and CRC, and keeps each good frame's command and payload: frames().
 */
package stubs.devices;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import stubs.TcpStandIn;

public class AldelinDisplayStandIn extends TcpStandIn {

    /** One frame the display received. */
    public static class Frame {
        public final int command;
        public final byte[] payload;

        Frame(int command, byte[] payload) {
            this.command = command;
            this.payload = payload;
        }
    }

    private final List<Frame> frames = new ArrayList<>();

    public AldelinDisplayStandIn() throws IOException {
        start("AldelinDisplayStandIn");
    }

    public synchronized List<Frame> frames() {
        return new ArrayList<>(frames);
    }

    @Override
    protected void serve(InputStream stream, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        while (true) {
            byte[] header = new byte[10];
            in.readFully(header);
            int length = (header[5] & 0xff) | (header[6] & 0xff) << 8 | (header[7] & 0xff) << 16 | (header[8] & 0xff) << 24;
            byte[] payload = new byte[length];
            in.readFully(payload);
            byte[] crcBytes = new byte[4];
            in.readFully(crcBytes);
            int lrc = 0xff;
            for (int i = 2; i <= 8; i++) {
                lrc ^= header[i];
            }
            CRC32 crc = new CRC32();
            crc.update(payload);
            long sent = (crcBytes[0] & 0xffL) | (crcBytes[1] & 0xffL) << 8 | (crcBytes[2] & 0xffL) << 16 | (crcBytes[3] & 0xffL) << 24;
            if (header[0] == 0x02 && header[1] == 0x10 && (lrc & 0xff) == (header[9] & 0xff) && sent == crc.getValue()) {
                synchronized (this) {
                    frames.add(new Frame(header[4] & 0xff, payload));
                }
            }
        }
    }
}
