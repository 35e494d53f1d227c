/*
 * Holds a short code made of a one-digit channel, a two-digit bank and index, an 18-character name
 * and a 40-character note. It converts the code between a fixed-width serial frame and a
 * semicolon-separated FTP line. The packet constructor reads the fields by transport and takes
 * readiness from packet.isComplete(); for serial input it re-encodes through toMessage and
 * requires 74 characters. The note is read from input and written back out.
 */
package app.frame;

import static ecr.protocol.FiscalException.ErrorCode.EXCEPTION_0E;
import static ecr.protocol.FiscalException.ErrorCode.EXCEPTION_13;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class ShortCodeRecord implements FiscalRecord {

    private final String prefix = "D";
    private final String kind = "I";
    private final String tag = "#02";

    /**
     * The payload is 5 + 1 + 2 + 2 + 18 + 40 = 68 characters, so buildFrame must add 6.
     */
    private final int recordLength = 74;

    public final int channel;       // 01 digit
    public final int bank;          // 02 digit
    public final int index;         // 02 digit
    public final String shortName;  // 18 char
    public final String shortNote;  // 40 char

    private final boolean enabled;

    public ShortCodeRecord(EcrPacket packet) throws FiscalException {

        String frame = packet.text();

        try {

            Channel2.ChannelType type = packet.getTransport();

            if (type == Channel2.ChannelType.SERIAL_PORT) {

                // The channel is one character wide, so the -1 fallback for an unparseable digit
                // takes two characters under %1d and fails the length check, as does any channel
                // above 9.
                this.channel = ByteUtil.parseIntOr(frame.substring(6, 7).trim(), -1);
                this.bank = ByteUtil.parseIntOr(frame.substring(7, 9).trim(), -1);
                this.index = ByteUtil.parseIntOr(frame.substring(9, 11).trim(), -1);
                this.shortName = frame.substring(11, 29).trim();
                // Slice 29..69 holds the 40-character note that ends the payload.
                this.shortNote = frame.substring(29, 69).trim();

                this.enabled = packet.isComplete();

                // Validate that the rebuilt frame has the expected length
                String rebuilt = toMessage(Channel2.ChannelType.SERIAL_PORT).text();

                if (rebuilt.length() != this.recordLength) {
                    throw new FiscalException(EXCEPTION_13, frame);
                }

            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

                // The -1 limit keeps empty trailing fields; index 0 is the kind and tag.
                String[] fields = frame.split(";", -1);

                this.channel = ByteUtil.parseIntOr(fields[1].trim(), -1);
                this.bank = ByteUtil.parseIntOr(fields[2].trim(), -1);
                this.index = ByteUtil.parseIntOr(fields[3].trim(), -1);
                this.shortName = fields[4].trim();
                this.shortNote = fields[5].trim();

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

            // Widths here must match the slices above; %2d pads with spaces, so bank 3 becomes "
            // 3" and parses back to 3 after trim.
            String payload = String.format("%s%s%s%1d%2d%2d%18s%40s",
                this.prefix,
                this.kind,
                this.tag,

                this.channel,
                this.bank,
                this.index,
                this.shortName,
                this.shortNote
            );

            byte[] frameText = ByteUtil.buildFrame(payload, this.enabled);
            return new EcrPacket(frameText);

        } else if (type == Channel2.ChannelType.FTP_MANAGER) {

            // FTP values are unpadded, and the line ends with a semicolon after the note.
            String frameText = String.format("%s%s;%d;%d;%d;%s;%s;",
                this.kind,
                this.tag,

                this.channel,
                this.bank,
                this.index,
                this.shortName,
                this.shortNote
            );

            return new EcrPacket(frameText, this.enabled);
        }

        // Any other transport gets an empty packet.
        return new EcrPacket();
    }
}
