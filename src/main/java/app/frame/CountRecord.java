/*
 * Holds a two-digit count with an 18-character label and converts it between a fixed-width serial
 * frame and a semicolon-separated FTP line. The packet constructor reads the fields for the
 * packet's transport and takes its ready flag from packet.isComplete(). Serial input is then
 * re-encoded through toMessage and must come to 28 characters. The serial header here is only "D"
 * and "J", with no tag, so the count begins at offset 3.
 */
package app.frame;

import static ecr.protocol.FiscalException.ErrorCode.EXCEPTION_0E;
import static ecr.protocol.FiscalException.ErrorCode.EXCEPTION_13;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class CountRecord implements FiscalRecord {

    private final String prefix = "D";
    private final String kind = "J";

    private final boolean enabled;

    /**
     * The payload is 1 + 1 + 2 + 18 = 22 characters, so the check passes only when buildFrame
     * brings it to 28.
     */
    private final int recordLength = 28;

    public final int count;        // 02 digit
    public final String countLabel; // 18 char

    public CountRecord(EcrPacket packet) throws FiscalException {

        String frame = packet.text();

        try {

            Channel2.ChannelType type = packet.getTransport();

            if (type == Channel2.ChannelType.SERIAL_PORT) {

                // A count that does not parse becomes -1, which %2d still writes in two
                // characters, so it keeps the frame at its width.
                this.count = ByteUtil.parseIntOr(frame.substring(3, 5).trim(), -1);
                this.countLabel = frame.substring(5, 23).trim();

                this.enabled = packet.isComplete();

                // Validate that the rebuilt frame has the expected length
                String rebuilt = toMessage(Channel2.ChannelType.SERIAL_PORT).text();

                // A count of 100 or more, or below -9, widens %2d to three characters, making a
                // 29-character frame that fails this check.
                if (rebuilt.length() != this.recordLength) {
                    throw new FiscalException(EXCEPTION_13, frame);
                }

            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

                String[] fields = frame.split(";", -1);

                this.count = ByteUtil.parseIntOr(fields[1].trim(), -1);
                // Index 0 holds the kind; the -1 limit keeps an empty label at index 2.
                this.countLabel = fields[2].trim();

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

            String payload = String.format("%s%s%2d%18s",
                this.prefix,
                this.kind,

                this.count,
                this.countLabel
            );

            byte[] frameText = ByteUtil.buildFrame(payload, this.enabled);
            return new EcrPacket(frameText);

        } else if (type == Channel2.ChannelType.FTP_MANAGER) {

            // In the FTP line the count is written with %d, so it has no fixed width.
            String frameText = String.format("%s;%d;%s;",
                this.kind,

                this.count,
                this.countLabel
            );

            return new EcrPacket(frameText, this.enabled);
        }

        // Any other transport gets an empty packet.
        return new EcrPacket();
    }
}
