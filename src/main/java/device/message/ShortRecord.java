/*
 * Fiscal record of block type 4, like MediumRecord but with no header code and a shorter footer.
 * It is rendered as a fixed-width serial frame or as a semicolon-separated FTP manager line. The
 * constructor renders the serial form and throws FiscalException unless its text is 147
 * characters; isReady always reports false.
 */
package device.message;

import of.ByteUtil;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;

public class ShortRecord implements FiscalRecord {

    public final String name;
    public final String extraText;
    public final String memo;
    public final String footer;

    private final String prefix   = "D";
    private final String deviceId;
    public final int blockType = 4;
    private final boolean valid = false;
    private final int recordLength = 147;

    public ShortRecord(final String deviceId, final String name, final String memo) throws FiscalException {
        super();
        this.deviceId  = deviceId;
        this.name      = name;
        this.extraText = new String();
        this.memo      = memo;
        this.footer    = new String();

        String dataWithoutCRC = toMessage(ChannelType.SERIAL_PORT).text();

        if (dataWithoutCRC.length() != recordLength) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, dataWithoutCRC);
        }
    }
    
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public EcrPacket toMessage(final ChannelType channel) {
        if (channel == ChannelType.SERIAL_PORT) {
            // Apart from deviceId, the fields take 140 characters: prefix 1, block type 1, name 6,
            // extra text padded to 1, memo 28 and footer padded to 103. A longer name or memo
            // widens the frame and fails the length check.
            final String pattern = "%s%s%1d%6s%1s%28s%103s";
            String data = String.format(
                                pattern,
                                prefix,
                                deviceId,
                                Integer.valueOf(blockType),
                                name,
                                extraText,
                                memo,
                                footer
                            );
            return new EcrPacket(ByteUtil.buildFrame(data, false));
        }
        if (channel == ChannelType.FTP_MANAGER) {
            // With extra text and footer empty, a row reads deviceId;4;name;;memo;; with no
            // padding.
            String form = "%s;%d;%s;%s;%s;%s;";
            Integer boxedBlockType = Integer.valueOf(blockType);
            String data = String.format(form,
            deviceId,
            boxedBlockType,
            name,
            extraText,
            memo,
            footer);
            return new EcrPacket(data, false);
        }
        return new EcrPacket();
    }
    
}
