/*
 * Holds a profile record with a caller-supplied kind, a name, amounts, a 70-character label, three
 * counts and four trailing amounts. It renders them as a framed fixed-width serial packet or as an
 * FTP semicolon list. Encryption is fixed off, so isReady always returns false and frames are
 * built unencrypted. The constructor throws a FiscalException unless the serial text is 167
 * characters.
 */
package device.message;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

/**
 * a profile record without the encryption flag
 *
 */
public class ProfileNoFlagRecord implements FiscalRecord
{
    private final String prefix = "D";
    public final int code = 1;

    private final boolean encrypted = false;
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

    public ProfileNoFlagRecord(String _typeId, String _nameA, double _valA, double _valB, String _labelA,
                               double _valC, int _valAy, int _valBy, int _valC2, double _valA2, double _valB2,
                               double _ValC3, double _valD) throws FiscalException
    {
        this.kind = _typeId;
        this.nameA = _nameA;
        // nameB is not taken from the caller, so its one-character serial slot is filled only by
        // %1s padding, and the FTP list shows nothing between its semicolons.
        this.nameB = new String();

        this.valueA = _valA;
        this.valueB = _valB;
        this.labelA = _labelA;
        this.valueC = _valC;
        this.countA = _valAy;
        this.countB = _valBy;
        this.countC = _valC2;
        this.valueD = _valA2;
        this.valueE = _valB2;
        this.valueF = _ValC3;
        this.valueG = _valD;

        // Placed after all assignments. Without kind the widths sum to 160 characters, so kind's
        // length, which has no fixed width, decides whether the total matches.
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
            // countC sits in a %1d slot, so only 0 to 9 keep the layout; 10 would add a digit.
            final String packet = String.format("%s%s%1d%6s%1s%10.0f%10.0f%70s%10.0f%5d%5d%1d%10.0f%10.0f%10.0f%10.0f",
                    prefix, kind, this.code, nameA, nameB, valueA, valueB, labelA, valueC,
                    countA, countB, countC, valueD, valueE, valueF, valueG);
            return new EcrPacket(ByteUtil.buildFrame(packet, encrypted));
        }
        else if (type == ChannelType.FTP_MANAGER)
        {
            final String message = String.format("%s;%d;%s;%s;%.0f;%.0f;%s;%.0f;%d;%d;%d;%.0f;%.0f;%.0f;%.0f;",
                    kind, this.code, nameA, nameB, valueA, valueB, labelA, valueC, countA,
                    countB, countC, valueD, valueE, valueF, valueG);
            return new EcrPacket(message, encrypted);
        }
        return new EcrPacket();
    }
}
