/*
 * Decodes a measurement record, holding a sequence, channel, label, status and two numbers, from
 * an EcrPacket on either transport and encodes it back. It can only be built from a packet, and
 * its ready flag comes from the packet's isComplete rather than being fixed to true. toMessage
 * passes that flag on to the frame or packet it creates. Integers that do not parse become -1, and
 * the two doubles become 0.
 */
package app.frame;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import of.ByteUtil;

public class MeasurementRecord implements FiscalRecord {

    private final String serialPrefix = "D";
    private final String ftpPrefix = "J";
    private final String marker = "#01";
    /**
     * The content is 50 characters: five tag characters, then widths 3, 2, 18, 2, 10 and 10. The
     * framed length of 56 therefore includes six characters from ByteUtil.buildFrame.
     */
    private final int expectedLength = 56;
    private final boolean valid;

    public final int sequence;
    public final int channel;
    public final String label;
    public final int status;
    /**
     * Both numbers are encoded without decimals in both layouts, so a fraction is rounded away:
     * 12.6 is written as 13 and reads back as 13.0.
     */
    public final double lowValue;
    public final double highValue;

    public MeasurementRecord(EcrPacket message) throws FiscalException {
        String asString = message.text();
        try {
            if (message.getTransport() == ChannelType.SERIAL_PORT) {
                // Columns start one past their content positions, after "DJ#01", and every column
                // is trimmed before it is converted.
                sequence = ByteUtil.parseIntOr(asString.substring(6, 9).trim(), -1);
                channel = ByteUtil.parseIntOr(asString.substring(9, 11).trim(), -1);
                label = asString.substring(11, 29).trim();
                status = ByteUtil.parseIntOr(asString.substring(29, 31).trim(), -1);
                lowValue = ByteUtil.parseDoubleOr(asString.substring(31, 41).trim(), 0);
                highValue = ByteUtil.parseDoubleOr(asString.substring(41, 51).trim(), 0);
                valid = message.isComplete();

                // re-encode to verify the fixed serial frame length
                String res = this.toMessage(ChannelType.SERIAL_PORT).text();
                if (res.length() != expectedLength) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, asString);
                }
            } else if (message.getTransport() == ChannelType.FTP_MANAGER) {
                String[] s = asString.split(";");
                sequence = ByteUtil.parseIntOr(s[1].trim(), -1);
                channel = ByteUtil.parseIntOr(s[2].trim(), -1);
                label = s[3].trim();
                status = ByteUtil.parseIntOr(s[4].trim(), -1);
                lowValue = ByteUtil.parseDoubleOr(s[5].trim(), 0);
                highValue = ByteUtil.parseDoubleOr(s[6].trim(), 0);
                valid = message.isComplete();
            } else {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
            }
        } catch (Exception e) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, asString);
        }
    }

    @Override
    public boolean isReady() {
        return valid;
    }

    @Override
    public EcrPacket toMessage(ChannelType channel) {
        EcrPacket message;
        if (channel == ChannelType.SERIAL_PORT) {
            String content = String.format(
                    "%s%s%s%3d%2d%18s%2d%10.0f%10.0f",
                    serialPrefix,
                    ftpPrefix,
                    marker,
                    sequence,
                    this.channel,
                    label,
                    status,
                    lowValue,
                    highValue);
            message = new EcrPacket(ByteUtil.buildFrame(content, valid));
        } else if (channel == ChannelType.FTP_MANAGER) {
            String asString = String.format(
                    "%s%s;%d;%d;%s;%d;%.0f;%.0f;",
                    ftpPrefix,
                    marker,
                    sequence,
                    this.channel,
                    label,
                    status,
                    lowValue,
                    highValue);
            message = new EcrPacket(asString, valid);
        } else {
            message = new EcrPacket();
        }
        return message;
    }
}
