/*
 * Wraps a message string as a fiscal record: framed fixed-width text for SERIAL_PORT,
 * semicolon-separated text for FTP_MANAGER, and an empty EcrPacket otherwise. The record is always
 * ready, and the constructor throws FiscalException when the length of the serial form is not 18.
 */
package app.settings;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class MessageTelegram implements FiscalRecord {

    private final String typePrefix = "D";
    private final String variant = "M";
    private final boolean enabled = true;
    private final int recordLength = 18;

    public final String message;

    public MessageTelegram(String message) throws FiscalException {

        this.message = message;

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
            // The unframed text is 12 characters for a message of up to 10 characters. A longer
            // message is not cut, so it changes the length and fails the check.
            text = String.format("%s%s%10s", typePrefix, variant, message);
            return new EcrPacket(ByteUtil.buildFrame(text, enabled));
        } else if (channelType == ChannelType.FTP_MANAGER) {
            text = String.format("%s;%s;", variant, message);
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
