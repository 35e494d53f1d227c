/*
 * Holds a record of two leading amounts, two labels, three short codes and seven more amounts on a
 * numbered channel. Like its sibling records, it renders either a framed fixed-width serial packet
 * or a semicolon list for the FTP manager. Unlike the rate and timing variants, it writes no
 * separator after the kind. The constructor renders the serial form once and throws a
 * FiscalException unless its text is 118 characters.
 */
package device.message;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class ExtendedStatusRecord implements FiscalRecord
{
    private final String prefix = "D";
    private final String kind = "k";
    public final int code = 4;

    private final int expectedLength = 118;
    private final boolean encrypted;
    public final int channel;
    public final double valueA;
    public final double valueB;
    public final String labelA;
    public final String labelB;
    public final String codeI;
    public final String codeJ;
    public final String codeK;
    public final double valueC;
    public final double valueD;
    public final double valueE;
    public final double valueF;
    public final double valueG;
    public final double valueH;
    public final double valueI;

    public ExtendedStatusRecord(int _channel, double _valueA, double _valueB, String _labelA, String _labelB,
                                String _labelI, String _labelJ, String _labelK, double _valC, double _valD,
                                double _valE, double _valF, double _valG, double _valH, double _valI, boolean _encrypted) throws FiscalException
    {
        this.channel = _channel;
        this.valueA = _valueA;
        this.valueB = _valueB;
        this.labelA = _labelA;
        this.labelB = _labelB;

        this.codeI = _labelI;
        this.codeJ = _labelJ;
        this.codeK = _labelK;

        this.valueC = _valC;
        this.valueD = _valD;
        this.valueE = _valE;
        this.valueF = _valF;
        this.valueG = _valG;
        this.valueH = _valH;
        this.valueI = _valI;

        this.encrypted = _encrypted;

        // Runs after every assignment because it formats the stored fields. The fixed widths add
        // up to 112 characters when no value overflows its slot, and any wider value fails the
        // check.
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
            // codeI, codeJ and codeK fill right-aligned slots of one, two and one characters; a
            // longer string widens the packet instead of being cut.
            final String packet = String.format("%s%s%1d%3d%10.0f%10.0f%8s%4s%1s%2s%1s%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f",
                    prefix, kind, this.code, channel, valueA, valueB, labelA, labelB, codeI, codeJ, codeK,
                    valueC, valueD, valueE, valueF, valueG, valueH, valueI);
            return new EcrPacket(ByteUtil.buildFrame(packet, encrypted));
        }
        else if (type == ChannelType.FTP_MANAGER)
        {
            final String message = String.format("%s;%d;%d;%.0f;%.0f;%s;%s;%s;%s;%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;",
                    kind, this.code, channel, valueA, valueB, labelA, labelB, codeI, codeJ, codeK,
                    valueC, valueD, valueE, valueF, valueG, valueH, valueI);
            return new EcrPacket(message, encrypted);
        }
        // Any other channel type yields an empty packet, not an exception.
        return new EcrPacket();
    }
}
