/*
 * Builds a single-code record: framed fixed-width text on SERIAL_PORT, semicolon-separated text on
 * FTP_MANAGER, and an empty EcrPacket on any other channel. The constructor renders the serial
 * form once and throws FiscalException when its length is not 19, so every instance that gets
 * created has passed that check.
 */
package app.settings;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class CodeTelegram implements FiscalRecord {

    private final String typePrefix = "D";
    private final String variant = "1";
    private final boolean enabled = true;
    private final int recordLength = 19;

    public final String code;

    public CodeTelegram(String code) throws FiscalException {

        this.code = code;

        checkIntegrity();
    }

    @Override
    public boolean isReady() {
        return enabled;
    }

    @Override
    public EcrPacket toMessage(ChannelType channelType) {
        String text = "";
        if (channelType == ChannelType.SERIAL_PORT) {
            // %11s left-pads the code to 11 characters but never truncates it, so a longer code
            // lengthens the text and fails the length check.
            text = String.format("%s%s%11s", typePrefix, variant, code);
            return new EcrPacket(ByteUtil.buildFrame(text, enabled));
        } else if (channelType == ChannelType.FTP_MANAGER) {
            text = String.format("%s;%s;", variant, code);
            return new EcrPacket(text, enabled);
        }
        return new EcrPacket();
    }

    private void checkIntegrity() throws FiscalException {
        String line = toMessage(ChannelType.SERIAL_PORT).text();
        if (line.length() != recordLength) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, line);
        }
    }

}
