/*
 * Holds a route made of a 32-bit identifier kept as a BitSet, a 12-character origin and a
 * 160-character destination, and converts it between a fixed-width serial frame and a
 * semicolon-separated FTP line. Both the value constructor and the packet constructor encode the
 * serial frame through toMessage and compare its length with 191. The packet constructor chooses
 * slicing or splitting from the packet's transport. Readiness is the constant true.
 */
package app.frame;

import static ecr.protocol.FiscalException.ErrorCode.EXCEPTION_0E;
import static ecr.protocol.FiscalException.ErrorCode.EXCEPTION_13;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import java.util.BitSet;
import of.ByteUtil;

public class RouteRecord implements FiscalRecord {

    private final String prefix = "D";
    private final String kind = "A";
    private final String tag = "#07";

    private final boolean enabled = true;   // always true

    /**
     * The payload is 5 + 8 + 12 + 160 = 185 characters, so buildFrame must add 6 to reach 191.
     */
    private final int recordLength = 191;

    /**
     * Carried as hex text, eight characters wide in the serial frame.
     */
    public final BitSet routeId;    // 32 bits hexa

    public final String origin;     // 12 char
    public final String destination; // 160 char

    /**
     * Values are stored as given, the BitSet by reference; an origin over 12 characters or a
     * destination over 160 widens the frame and fails the check below.
     */
    public RouteRecord(BitSet routeId, String origin, String destination) throws FiscalException {
        this.routeId = routeId;
        this.origin = origin;
        this.destination = destination;

        String frame = toMessage(Channel2.ChannelType.SERIAL_PORT).text();

        if (frame.length() != this.recordLength) {
            throw new FiscalException(EXCEPTION_0E, frame);
        }
    }

    public RouteRecord(EcrPacket packet) throws FiscalException {

        String frame = packet.text();

        try {

            Channel2.ChannelType type = packet.getTransport();

            if (type == Channel2.ChannelType.SERIAL_PORT) {

                // Slice 6..14 holds the eight hex characters; trim drops the left padding %8s adds
                // when the hex text is shorter.
                this.routeId = ByteUtil.hexToBitSet(frame.substring(6, 14).trim());
                this.origin = frame.substring(14, 26).trim();
                // The destination is the largest field, 160 characters from offset 26 to 186.
                this.destination = frame.substring(26, 186).trim();

                // Validate that the rebuilt frame has the expected length
                String rebuilt = toMessage(Channel2.ChannelType.SERIAL_PORT).text();

                if (rebuilt.length() != this.recordLength) {
                    throw new FiscalException(EXCEPTION_13, frame);
                }

            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

                // With the -1 limit, fields[3] exists even when the destination is empty.
                String[] fields = frame.split(";", -1);

                this.routeId = ByteUtil.hexToBitSet(fields[1].trim());
                this.origin = fields[2].trim();
                this.destination = fields[3].trim();

            } else {
                throw new FiscalException(EXCEPTION_0E);
            }

        } catch (Exception e) {
            throw new FiscalException(EXCEPTION_0E, frame);
        }
    }

    @Override
    public boolean isReady() {
        return this.enabled;
    }

    @Override
    public EcrPacket toMessage(Channel2.ChannelType type) {

        if (type == Channel2.ChannelType.SERIAL_PORT) {

            // Text is right-aligned with spaces; if the hex text is longer than 8 characters, %8s
            // does not cut it and the frame grows past 191.
            String payload = String.format("%s%s%s%8s%12s%160s",
                this.prefix,
                this.kind,
                this.tag,

                ByteUtil.bitSetToHex(this.routeId),

                this.origin,
                this.destination
            );

            byte[] frameText = ByteUtil.buildFrame(payload, this.enabled);
            return new EcrPacket(frameText);

        } else if (type == Channel2.ChannelType.FTP_MANAGER) {

            // The FTP line also pads the id to 8 characters with %8s, while origin and destination
            // are written as they are.
            String frameText = String.format("%s%s;%8s;%s;%s;",
                this.kind,
                this.tag,

                ByteUtil.bitSetToHex(this.routeId),

                this.origin,
                this.destination
            );

            return new EcrPacket(frameText, this.enabled);
        }

        // Any other transport gets an empty packet.
        return new EcrPacket();
    }
}
