/*
 * Holds a label record made of a three-digit code, a two-digit rank and 18 characters of text, and
 * converts it between a fixed-width serial frame and a semicolon-separated FTP line. Parsing picks
 * the layout from the packet's transport and takes readiness from packet.isComplete(). Serial
 * input is re-encoded with toMessage and must reach 34 characters, which a code above 999 or a
 * rank above 99 would exceed.
 */
package app.frame;

import static ecr.protocol.FiscalException.ErrorCode.EXCEPTION_0E;
import static ecr.protocol.FiscalException.ErrorCode.EXCEPTION_13;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class LabelRecord implements FiscalRecord {

    private final String prefix = "D";
    private final String kind = "J";
    private final String tag = "#00";

    /**
     * The 5-character header plus 3 + 2 + 18 gives a 28-character payload, which buildFrame must
     * bring to 34.
     */
    private final int recordLength = 34;

    public final int labelCode;        // 03 digit
    public final int labelRank;        // 02 digit
    public final String labelText;     // 18 char

    private final boolean enabled;

    public LabelRecord(EcrPacket packet) throws FiscalException {

        String frame = packet.text();

        try {

            Channel2.ChannelType type = packet.getTransport();

            if (type == Channel2.ChannelType.SERIAL_PORT) {

                // Numbers that do not parse become -1, which %3d and %2d still write within their
                // widths, as " -1" and "-1".
                this.labelCode = ByteUtil.parseIntOr(frame.substring(6, 9).trim(), -1);
                this.labelRank = ByteUtil.parseIntOr(frame.substring(9, 11).trim(), -1);
                // The text is right-aligned by %18s on output, so trim here strips the leading
                // padding.
                this.labelText = frame.substring(11, 29).trim();

                this.enabled = packet.isComplete();

                // Validate that the rebuilt frame has the expected length
                String rebuilt = toMessage(Channel2.ChannelType.SERIAL_PORT).text();

                if (rebuilt.length() != this.recordLength) {
                    throw new FiscalException(EXCEPTION_13, frame);
                }

            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

                // Index 0 is the kind and tag; the -1 limit keeps empty fields, so an empty text
                // still occupies index 3.
                String[] fields = frame.split(";", -1);

                this.labelCode = ByteUtil.parseIntOr(fields[1].trim(), -1);
                this.labelRank = ByteUtil.parseIntOr(fields[2].trim(), -1);
                this.labelText = fields[3].trim();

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

            // Both numbers are padded with spaces, not zeros, so a code of 5 is sent as "  5" and
            // trims back to 5.
            String payload = String.format("%s%s%s%3d%2d%18s",
                this.prefix,
                this.kind, 
                this.tag,

                this.labelCode,
                this.labelRank,
                this.labelText
            );

            byte[] frameText = ByteUtil.buildFrame(payload, this.enabled);
            return new EcrPacket(frameText);

        } else if (type == Channel2.ChannelType.FTP_MANAGER) {

            // FTP numbers are unpadded, so a code of 5 is written as "5", not "  5".
            String frameText = String.format("%s%s;%d;%d;%s;",
                this.kind, 
                this.tag,

                this.labelCode,
                this.labelRank,
                this.labelText
            );

            return new EcrPacket(frameText, this.enabled);
        }

        // Any other transport yields an empty packet.
        return new EcrPacket();
    }
}
