/*
 * Holds a two-digit id with a 10-character label and converts it between a 23-character serial
 * frame and a semicolon-separated FTP line. A record built from values is checked at once by
 * encoding its serial frame. A record built from a packet is read by transport and takes readiness
 * from packet.isComplete(); for serial input it is re-encoded and checked in the same way.
 */
package app.frame;

import static ecr.protocol.FiscalException.ErrorCode.EXCEPTION_0E;
import static ecr.protocol.FiscalException.ErrorCode.EXCEPTION_13;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class ShortIdRecord implements FiscalRecord {

    private final String prefix = "D";
    private final String kind = "I";
    private final String tag = "#01";

    /**
     * The payload is 5 + 2 + 10 = 17 characters, so buildFrame must add 6 to reach 23.
     */
    private final int recordLength = 23;

    public final int shortId;        // 02 digit
    public final String shortLabel;  // 10 char

    private final boolean enabled;

    /**
     * A label over 10 characters or an id over 99 widens the frame past 23 and throws
     * EXCEPTION_0E; a negative id such as -5 is written as "-5" and still fits.
     */
    public ShortIdRecord(int shortId, String shortLabel, boolean enabled) throws FiscalException {
        this.shortId = shortId;
        this.shortLabel = shortLabel;
        this.enabled = enabled;

        String frame = toMessage(Channel2.ChannelType.SERIAL_PORT).text();

        if (frame.length() != this.recordLength) {
            throw new FiscalException(EXCEPTION_0E, frame);
        }
    }

    public ShortIdRecord(EcrPacket packet) throws FiscalException {

        String frame = packet.text();

        try {

            Channel2.ChannelType type = packet.getTransport();

            if (type == Channel2.ChannelType.SERIAL_PORT) {

                // The id is zero-padded by %02d on output, so "07" parses to 7; an unparseable
                // slice gives -1.
                this.shortId = ByteUtil.parseIntOr(frame.substring(6, 8).trim(), -1);
                // The label is left-aligned by %-10s, so trim removes the trailing spaces.
                this.shortLabel = frame.substring(8, 18).trim();

                this.enabled = packet.isComplete();

                // Validate that the rebuilt frame has the expected length
                String rebuilt = toMessage(Channel2.ChannelType.SERIAL_PORT).text();

                if (rebuilt.length() != this.recordLength) {
                    throw new FiscalException(EXCEPTION_13, frame);
                }

            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

                // The -1 limit keeps an empty label at index 2; index 0 is the kind and tag.
                String[] fields = frame.split(";", -1);

                this.shortId = ByteUtil.parseIntOr(fields[1].trim(), -1);
                this.shortLabel = fields[2].trim();

                this.enabled = packet.isComplete();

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

            // The id is zero-padded and the label is left-aligned, so both always fill their
            // widths of 2 and 10 when they fit.
            String payload = String.format("%s%s%s%02d%-10s",
                this.prefix,
                this.kind, 
                this.tag,

                this.shortId,
                this.shortLabel
            );

            byte[] frameText = ByteUtil.buildFrame(payload, this.enabled);
            return new EcrPacket(frameText);

        } else if (type == Channel2.ChannelType.FTP_MANAGER) {

            // The FTP id is written without padding, so 7 appears as "7".
            String frameText = String.format("%s%s;%d;%s;",
                this.kind, 
                this.tag,

                this.shortId,
                this.shortLabel
            );

            return new EcrPacket(frameText, this.enabled);
        }

        // Any other transport gets an empty packet.
        return new EcrPacket();
    }
}
