/*
 * Holds a name and a number and renders them as a framed fixed-width serial packet or a semicolon
 * list for the FTP manager, never encrypted. The constructor throws a FiscalException unless the
 * serial text is 30 characters.
 */
package device.message;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

/**
 * A descriptor for the 18s 3d record
 *
 */
public class IdValueRecord implements FiscalRecord
{
    private final String prefix = "D";
    private final String kind = "k";
    public final int code = 5;

    private final boolean encrypted = false;
    private final int expectedLength = 30;
    public final String name;
    public final int number;

    public IdValueRecord(String _name, int _number) throws FiscalException
    {
        this.name = _name;
        this.number = _number;

        // With a name of at most 18 characters and a number from -99 to 999, the body is 24
        // characters; a longer name or a wider number fails this check.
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
            final String packet = String.format("%s%s%1d%18s%3d", prefix, kind, this.code,
                    name, number);
            return new EcrPacket(ByteUtil.buildFrame(packet, encrypted));
        }
        else if (type == ChannelType.FTP_MANAGER)
        {
            final String message = String.format("%s;%d;%s;%d;", kind, this.code, name, number);
            return new EcrPacket(message, encrypted);
        }

        // Other channel types give an empty packet.
        return new EcrPacket();
    }
}
