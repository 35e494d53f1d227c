/*
 * Wraps an identifier as a fiscal record: framed fixed-width text for SERIAL_PORT,
 * semicolon-separated text for FTP_MANAGER, and an empty EcrPacket otherwise. The record is always
 * ready, and the constructor throws FiscalException when the length of the serial form is not 24.
 */
package app.settings;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class IdentTelegram implements FiscalRecord {

    private final String typePrefix = "D";
    private final String variant = "1";
    private final String terminator = "#00";
    private final boolean enabled = true;
    private final int recordLength = 24;

    public final String identifier;

    public IdentTelegram(String identifier) throws FiscalException {

        this.identifier = identifier;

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
            // The identifier is right-aligned in 13 columns, which gives 18 characters before
            // framing. An identifier longer than 13 characters is printed whole and fails the
            // length check.
            text = String.format("%s%s%s%13s", typePrefix, variant, terminator, identifier);
            return new EcrPacket(ByteUtil.buildFrame(text, enabled));
        } else if (channelType == ChannelType.FTP_MANAGER) {
            // Unlike the serial form, the FTP form omits the type prefix and separates the
            // variant, terminator and identifier with semicolons.
            text = String.format("%s;%s;%s;", variant, terminator, identifier);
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
