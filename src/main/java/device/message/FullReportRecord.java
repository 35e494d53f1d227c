/*
 * Holds a long report record: a caller-supplied kind, two names, amounts, a 70-character label,
 * three counts, four amounts, nine wide amounts and a closing three-character label. It renders
 * either a framed fixed-width serial packet or a semicolon list for the FTP manager. Encryption is
 * fixed off, so isReady always returns false. The constructor stores the arguments, renders the
 * serial form once and throws a FiscalException unless its text is 353 characters.
 */
package device.message;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class FullReportRecord implements FiscalRecord
{
    private final String prefix = "D";
    private final String separator = "#00";
    public final int code = 1;

    private final boolean encrypted = false;
    private final int expectedLength = 353;
    /**
     * kind has no fixed width in either format, so its length shifts the packet length directly
     * and must suit the 353-character check.
     */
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
    public final double valueH;
    public final double valueI;
    public final double valueJ;
    public final double valueK;
    public final double valueL;
    public final double valueM;
    public final double valueN;
    public final double valueO;
    public final double valueP;
    public final String labelB;

    public FullReportRecord(String _typeId, String _nameA, String _nameB, double _valA, double _valB,
                            String _labelA, double _valC, int _valAy, int _valBy, int _valC2, double _valA2,
                            double _valB2, double _valC3, double _valD, double _valE, double _valF,
                            double _valG, double _valH, double _valI, double _valJ, double _valK,
                            double _valL, double _valM, String _labelB) throws FiscalException
    {
        this.kind = _typeId;
        this.nameA = _nameA;
        this.nameB = _nameB;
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
        this.valueH = _valE;
        this.valueI = _valF;
        this.valueJ = _valG;
        this.valueK = _valH;
        this.valueL = _valI;
        this.valueM = _valJ;
        this.valueN = _valK;
        this.valueO = _valL;
        this.valueP = _valM;
        this.labelB = _labelB;

        // Placed after all assignments. Without kind, the widths add up to 346 characters, so a
        // one-character kind gives 347 before framing. A longer or shorter kind, or any
        // overflowing value, changes the total and fails this check.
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
            // The nine %20.0f slots take amounts of up to 20 characters, sign included, without
            // widening. %5d holds counts from -9999 to 99999, and %1d holds only 0 to 9 for
            // countC.
            final String packet = String.format("%s%s%s%1d%6s%1s%10.0f%10.0f%70s" +
                            "%10.0f%5d%5d%1d%10.0f%10.0f%10.0f%10.0f%20.0f%20.0f%20.0f%20.0f" +
                            "%20.0f%20.0f%20.0f%20.0f%20.0f%3s",
                    prefix, kind, separator, this.code, nameA, nameB,
                    valueA, valueB, labelA, valueC, countA, countB, countC,
                    valueD, valueE, valueF, valueG, valueH, valueI, valueJ,
                    valueK, valueL, valueM, valueN, valueO, valueP, labelB);
            return new EcrPacket(ByteUtil.buildFrame(packet, encrypted));
        }
        else if (type == ChannelType.FTP_MANAGER)
        {
            // Unlike the serial form, the FTP list starts with kind rather than the prefix and
            // pads nothing.
            final String message = String.format("%s%s;%d;%s;%s;%.0f;%.0f;%s;%.0f;%d;%d;%d" +
                            ";%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%s;",
                    kind, separator, this.code, nameA, nameB, valueA, valueB, labelA, valueC, countA, countB, countC,
                    valueD, valueE, valueF, valueG, valueH, valueI, valueJ, valueK,
                    valueL, valueM, valueN, valueO, valueP, labelB);
            return new EcrPacket(message, encrypted);
        }
        // Other channel types give an empty packet.
        return new EcrPacket();
    }
}
