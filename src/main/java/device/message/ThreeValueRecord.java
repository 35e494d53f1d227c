/*
 * Holds a channel, two names, a count and three amounts and renders them as a framed fixed-width
 * serial packet or a semicolon list for the FTP manager, never encrypted. Unlike its sibling
 * records it carries no code, so the channel digit follows the kind directly. The constructor
 * throws a FiscalException unless the serial text is 59 characters.
 */
package device.message;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

/**
 * A descriptor for the 3 val record
 *
 */
public class ThreeValueRecord implements FiscalRecord
{
    private final String prefix = "D";
    private final String kind = "k";
    private final boolean encrypted = false;

    private final int expectedLength = 59;
    public final int channel; //1d
    public final String nameA; //18s
    public final String nameB; //1s
    public final int countA; //1d
    public final double valueA; //10f
    public final double valueB; //10f
    public final double valueC; //10f

    public ThreeValueRecord(int _channel, String _nameA, String _nameB,
                            int _countA, double _valA, double _valB,
                            double _valC) throws FiscalException
    {
        this.channel = _channel;
        this.nameA = _nameA;
        this.nameB = _nameB;
        this.countA = _countA;
        this.valueA = _valA;
        this.valueB = _valB;
        this.valueC = _valC;

        // Runs after all assignments. The widths add up to 53 characters, so a channel or count
        // outside 0 to 9, or a name longer than its slot, fails the check.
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
            final String packet = String.format("%s%s%1d%18s%1s%1d%10.0f%10.0f%10.0f",
                    prefix, kind, channel, nameA, nameB, countA, valueA, valueB, valueC);
            return new EcrPacket(ByteUtil.buildFrame(packet, encrypted));
        }
        else if (type == ChannelType.FTP_MANAGER)
        {
            // Amounts are rounded by %.0f here too, so 2.5 is sent as 3.
            final String message = String.format("%s;%d;%s;%s;%d;%.0f;%.0f;%.0f;",
                    kind, channel, nameA, nameB, countA, valueA, valueB, valueC);
            return new EcrPacket(message, encrypted);
        }

        return new EcrPacket();
    }
}
