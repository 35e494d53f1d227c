/*
 * Fiscal record of block type 4 that carries a name and a memo, plus an empty extra text and
 * footer. It is rendered as a fixed-width serial frame or as a semicolon-separated FTP manager
 * line. The constructor renders the serial form and throws FiscalException unless its text is 170
 * characters long; isReady always reports false.
 */
package device.message;

import of.ByteUtil;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;

public class MediumRecord implements FiscalRecord {

    public final String name;
    public final String extraText;
    public final String memo;
    public final String footer;

    private final String prefix   = "D";
    private final String deviceId;
    private final String headerCode = "#00";
    public final int blockType = 4;
    private final boolean valid = false;
    private final int recordLength = 170;

    public MediumRecord(final String deviceId, final String name, final String memo) throws FiscalException {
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
            // Apart from deviceId, the fields take 163 characters: prefix 1, header code 3, block
            // type 1, name 6, extra text padded to 1, memo 28 and footer padded to 123. A name
            // over 6 or a memo over 28 characters lengthens the frame and fails the length check.
            final String pattern = "%s%s%s%1d%6s%1s%28s%123s";
            String data = String.format(
                                pattern,
                                prefix,
                                deviceId,
                                headerCode,
                                Integer.valueOf(blockType),
                                name,
                                extraText,
                                memo,
                                footer
                            );
            return new EcrPacket(ByteUtil.buildFrame(data, false));
        }
        if (channel == ChannelType.FTP_MANAGER) {
            // deviceId and the header code are joined with no separator. Because extra text and
            // footer are empty, the part after the block type reads ;name;;memo;;.
            String form = "%s%s;%d;%s;%s;%s;%s;";
            Integer boxedBlockType = Integer.valueOf(blockType);
            String data = String.format(form,
            deviceId,
            headerCode,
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
