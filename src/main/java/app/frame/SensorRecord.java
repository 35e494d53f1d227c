/*
 * Holds a sensor record: an id, a group number, a name, a minimum, a maximum, a one-byte mask in
 * hex and a note. It converts the record between a fixed-width serial frame and a
 * semicolon-separated FTP line. The packet constructor reads the fields for the packet's
 * transport, turning unparseable numbers into -1 and the hex mask into a BitSet. Serial input is
 * re-encoded through toMessage and must come out at 76 characters. Readiness is the constant true.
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

public class SensorRecord implements FiscalRecord {

    private final String prefix = "D";
    private final String kind = "A";
    private final String tag = "#04";

    private final boolean enabled = true;   // always true

    /**
     * The payload is 5 + 2 + 6 + 15 + 6 + 2 + 2 + 32 = 70 characters, so buildFrame must add 6 to
     * reach 76.
     */
    private final int recordLength = 76;

    public final int sensorId;      // 02 digit
    public final int sensorGroup;   // 06 integer
    public final String sensorName; // 15 char

    public final int sensorMin;     // 06 integer
    /**
     * Written with %2d, so a maximum above 99 or below -9 takes three or more characters and the
     * serial length check fails.
     */
    public final int sensorMax;     // 02 integer
    /**
     * Two hex characters wide in both encodings.
     */
    public final BitSet sensorMask; // 1 byte in HEX
    public final String sensorNote; // 32 char

    public SensorRecord(EcrPacket packet) throws FiscalException {

        String frame = packet.text();

        try {

            Channel2.ChannelType type = packet.getTransport();

            if (type == Channel2.ChannelType.SERIAL_PORT) {

                // The slices 6..8, 8..14, 14..29, 29..35, 35..37, 37..39 and 39..71 follow the
                // widths in toMessage's format one after another, so one changed width moves every
                // later offset.
                this.sensorId = ByteUtil.parseIntOr(frame.substring(6, 8).trim(), -1);
                this.sensorGroup = ByteUtil.parseIntOr(frame.substring(8, 14).trim(), -1);
                this.sensorName = frame.substring(14, 29).trim();

                this.sensorMin = ByteUtil.parseIntOr(frame.substring(29, 35).trim(), -1);
                this.sensorMax = ByteUtil.parseIntOr(frame.substring(35, 37).trim(), -1);

                // The mask slice is trimmed first, so a one-character hex value padded to " F" by
                // %2s reads back as "F".
                this.sensorMask = ByteUtil.hexToBitSet(frame.substring(37, 39).trim());
                this.sensorNote = frame.substring(39, 71).trim();

                // Validate that the rebuilt frame has the expected length
                String rebuilt = toMessage(Channel2.ChannelType.SERIAL_PORT).text();

                if (rebuilt.length() != this.recordLength) {
                    throw new FiscalException(EXCEPTION_13, frame);
                }

            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

                // Index 0 holds the kind and tag; with the -1 limit an empty note still yields
                // fields[7].
                String[] fields = frame.split(";", -1);

                this.sensorId = ByteUtil.parseIntOr(fields[1].trim(), -1);
                this.sensorGroup = ByteUtil.parseIntOr(fields[2].trim(), -1);
                this.sensorName = fields[3].trim();

                this.sensorMin  = ByteUtil.parseIntOr(fields[4].trim(), -1);
                this.sensorMax  = ByteUtil.parseIntOr(fields[5].trim(), -1);

                this.sensorMask = ByteUtil.hexToBitSet(fields[6].trim());
                this.sensorNote = fields[7].trim();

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

            // Every field is right-aligned in its width, so text and numbers get leading spaces; a
            // sensorGroup of 42 becomes "    42", which trims and parses back to 42.
            String payload = String.format("%s%s%s%2d%6d%15s%6d%2d%2s%32s",
                this.prefix,
                this.kind,
                this.tag,

                this.sensorId,
                this.sensorGroup,
                this.sensorName,

                this.sensorMin,
                this.sensorMax,
                ByteUtil.bitSetToHex(this.sensorMask),
                this.sensorNote
            );

            byte[] frameText = ByteUtil.buildFrame(payload, this.enabled);
            return new EcrPacket(frameText);

        } else if (type == Channel2.ChannelType.FTP_MANAGER) {

            // Numbers are unpadded here, but the mask keeps %2s, so it may begin with a space,
            // which the parser trims.
            String frameText = String.format("%s%s;%d;%d;%s;%d;%d;%2s;%s;",
                this.kind,
                this.tag,

                this.sensorId,
                this.sensorGroup,
                this.sensorName,

                this.sensorMin,
                this.sensorMax,
                ByteUtil.bitSetToHex(this.sensorMask),
                this.sensorNote
            );

            return new EcrPacket(frameText, this.enabled);
        }

        // Any other transport gets an empty packet.
        return new EcrPacket();
    }
}
