/*
 * Holds a station's identifying data: code, name, region, address, phone, email and two hex flag
 * bytes. It converts this data between a 282-character serial frame and a semicolon-separated FTP
 * line. The packet constructor chooses the layout from the transport, trims each field and turns
 * the flag bytes into BitSets; serial input is re-encoded through toMessage and its length
 * checked. The 100-character extra field is never read and goes out as padding. Readiness is the
 * constant true.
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

public class StationNameRecord implements FiscalRecord {

    private final String prefix = "D";
    private final String kind = "A";
    private final String tag = "#05";

    private final boolean enabled = true;

    /**
     * The payload is 5 + 60 + 6 + 1 + 20 + 20 + 60 + 2 + 2 + 100 = 276 characters, so buildFrame
     * must add 6 to reach 282.
     */
    private final int recordLength = 282;

    public final String code;           // 60 char
    public final String name;           // 06 char

    public final String region;         // 01 char
    public final String address;        // 20 char
    public final String phone;          // 20 char
    public final String email;          // 60 char
    public final BitSet primaryFlags;   // 2 HEX
    public final BitSet secondaryFlags; // 2 HEX

    public final String extra;          // 100 char

    public StationNameRecord(EcrPacket packet) throws FiscalException {

        String frame = packet.text();

        try {

            Channel2.ChannelType type = packet.getTransport();

            if (type == Channel2.ChannelType.SERIAL_PORT) {

                // The fields are consecutive slices from offset 6 to 177; the last 100 characters
                // of the payload, which belong to the extra field, are not read.
                this.code = frame.substring(6, 66).trim();
                this.name = frame.substring(66, 72).trim();

                this.region = frame.substring(72, 73).trim();
                this.address = frame.substring(73, 93).trim();
                this.phone = frame.substring(93, 113).trim();
                this.email = frame.substring(113, 173).trim();
                // Each flag byte is two hex characters, trimmed of the padding %2s adds before
                // conversion.
                this.primaryFlags = ByteUtil.hexToBitSet(frame.substring(173, 175).trim());
                this.secondaryFlags = ByteUtil.hexToBitSet(frame.substring(175, 177).trim());
                // Kept empty, so the %100s slot is all spaces on output.
                this.extra = new String(); // always empty

                // Validate that the rebuilt frame has the expected length
                String rebuilt = toMessage(Channel2.ChannelType.SERIAL_PORT).text();

                if (rebuilt.length() != this.recordLength) {
                    throw new FiscalException(EXCEPTION_13, frame);
                }

            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

                // This split has no limit, so trailing empty strings are dropped; the empty extra
                // field and the final semicolon written by toMessage disappear here, and fields[8]
                // is the last index read.
                String[] fields = frame.split(";");

                this.code = fields[1].trim();
                this.name = fields[2].trim();

                this.region = fields[3].trim();
                this.address = fields[4].trim();
                this.phone = fields[5].trim();
                this.email = fields[6].trim();
                this.primaryFlags = ByteUtil.hexToBitSet(fields[7].trim());
                this.secondaryFlags = ByteUtil.hexToBitSet(fields[8].trim());
                this.extra = new String(); // always empty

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

            // Every field is right-aligned in its width, so a code shorter than 60 characters gets
            // leading spaces that the parser trims, while text longer than its width is not cut
            // and makes the frame fail the length check.
            String payload = String.format("%s%s%s%60s%6s%1s%20s%20s%60s%2s%2s%100s",
                this.prefix,
                this.kind,
                this.tag,

                this.code,
                this.name,

                this.region,
                this.address,
                this.phone,
                this.email,
                ByteUtil.bitSetToHex(this.primaryFlags),
                ByteUtil.bitSetToHex(this.secondaryFlags),

                this.extra
            );

            byte[] frameText = ByteUtil.buildFrame(payload, this.enabled);
            return new EcrPacket(frameText);

        } else if (type == Channel2.ChannelType.FTP_MANAGER) {

            // FTP text fields are written as they are and the flag bytes with %2s; the empty extra
            // field still adds a final ';'.
            String frameText = String.format("%s%s;%s;%s;%s;%s;%s;%s;%2s;%2s;%s;",
                this.kind,
                this.tag,

                this.code,
                this.name,

                this.region,
                this.address,
                this.phone,
                this.email,
                ByteUtil.bitSetToHex(this.primaryFlags),
                ByteUtil.bitSetToHex(this.secondaryFlags),

                this.extra
            );

            return new EcrPacket(frameText, this.enabled);
        }

        // Any other transport gets an empty packet.
        return new EcrPacket();
    }
}
