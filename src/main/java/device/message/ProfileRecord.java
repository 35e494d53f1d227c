/*
 * Holds a profile record with a caller-supplied kind, a name, amounts, a 70-character label, three
 * counts and four trailing amounts. It uses the same layout as the flagless profile record, but
 * the caller chooses the encryption flag. That flag is what isReady returns and what toMessage
 * passes when framing or building the FTP packet. The constructor throws a FiscalException unless
 * the serial text is 167 characters.
 */
package device.message;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

/**
 * a profile record
 *
 */
public class ProfileRecord implements FiscalRecord
{
    private final String prefix = "D";
    public final int code = 1;

    private final int expectedLength = 167;
    private final String kind;
    public final String nameA;
    public final String nameB;

    public final double valueA;
    public final double valueB;
    public final String labelA;
    public final double valueC;
    public final int countA;
    public final int countB;
    public final int countC;
    public final double valueD;
    public final double valueE;
    public final double valueF;
    public final double valueG;
    private final boolean encrypted;

    public ProfileRecord(String _typeId, String _nameA, double _valA, double _valB, String _labelA,
                         double _valC, int _valAy, int _valBy, int _valC2, double _valA2, double _valB2,
                         double _valC3, double _valD, boolean _encrypted) throws FiscalException {
        this.kind = _typeId;
        this.nameA = _nameA;
        // nameB is fixed here, so its one-character serial slot holds only padding.
        this.nameB = "";

        this.valueA = _valA;
        this.valueB = _valB;
        this.labelA = _labelA;
        this.valueC = _valC;
        this.countA = _valAy;
        this.countB = _valBy;
        this.countC = _valC2;
        this.valueD = _valA2;
        this.valueE = _valB2;
        this.valueF = _valC3;
        this.valueG = _valD;
        this.encrypted = _encrypted;

        // Placed after all assignments. The fixed widths sum to 160 characters without kind, whose
        // unpadded length decides the rest of the total.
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
            final String packet = String.format("%s%s%1d%6s%1s%10.0f%10.0f%70s%10.0f%5d%5d%1d%10.0f%10.0f%10.0f%10.0f",
                    prefix, kind, this.code, nameA, nameB, valueA, valueB, labelA, valueC,
                    countA, countB, countC, valueD, valueE, valueF, valueG);
            return new EcrPacket(ByteUtil.buildFrame(packet, encrypted));
        }
        else if (type == ChannelType.FTP_MANAGER)
        {
            // The 1 in %1.0f is only a minimum width, so valueE prints the same as the other %.0f
            // amounts.
            final String message = String.format("%s;%d;%s;%s;%.0f;%.0f;%s;%.0f;%d;%d;%d;%.0f;%1.0f;%.0f;%.0f;",
                    kind, this.code, nameA, nameB, valueA, valueB, labelA, valueC, countA,
                    countB, countC, valueD, valueE, valueF, valueG);
            return new EcrPacket(message, encrypted);
        }
        // Other channel types give an empty packet.
        return new EcrPacket();
    }
}
