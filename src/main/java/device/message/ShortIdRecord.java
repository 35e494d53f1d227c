/*
 * Holds a name and a one-digit number and renders them as a framed fixed-width serial packet or a
 * semicolon list for the FTP manager, never encrypted. The constructor throws a FiscalException
 * unless the serial text is 26 characters.
 */
package device.message;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

/**
 * A descriptor for the short id record
 *
 */
public class ShortIdRecord implements FiscalRecord
{
    private final String prefix = "D";
    private final String kind = "k";
    public final int code = 8;

    private final boolean encrypted = false;
    private final int expectedLength = 26;
    public final String name;
    public final int number;

    public ShortIdRecord(String _name, int _number) throws FiscalException
    {
        this.name = _name;
        this.number = _number;

        // The body is 20 characters when the name fits in 16 and the number is 0 to 9. A number of
        // 10 or -1 takes two characters and fails this check.
        final String packet = this.toMessage(ChannelType.SERIAL_PORT).text();
        if (packet.length() != expectedLength)
            throw new FiscalException(ErrorCode.EXCEPTION_0E, packet);
    }

    @Override
    public boolean isReady()
    {
        return encrypted;
    }

    @Override
    public EcrPacket toMessage(ChannelType type)
    {
        if (type == ChannelType.SERIAL_PORT)
        {
            final String packet = String.format("%s%s%1d%16s%1d", prefix, kind, this.code,
                    name, number);
            return new EcrPacket(ByteUtil.buildFrame(packet, encrypted));
        }
        else if (type == ChannelType.FTP_MANAGER)
        {
            final String message = String.format("%s;%d;%s;%d;", kind, this.code, name, number);
            return new EcrPacket(message, encrypted);
        }

        return new EcrPacket();
    }
}
