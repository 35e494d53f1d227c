/*
 * Holds a record that mixes amounts with pairs of small counts. After two leading amounts and five
 * text fields come four groups of one amount and two two-digit counts, then three trailing
 * amounts. Both renderings put the separator right after the kind: the serial form is fixed-width
 * and framed, the FTP form is a semicolon list. The constructor renders the serial form once and
 * throws a FiscalException unless its text is 137 characters, and isReady returns the encryption
 * flag that is also used in framing.
 */
package device.message;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class ExtendedTimingRecord implements FiscalRecord
{
    private final String prefix = "D";
    private final String kind = "k";
    private final String separator = "#01";
    public final int code = 4;

    private final int expectedLength = 137;
    private final boolean encrypted;
    public final int channel;
    public final double valueA;
    public final double valueB;
    public final String labelA;
    public final String labelB;
    public final String labelC;
    public final String labelD;
    public final String labelE;
    public final double valueC;
    /**
     * Each count pair is written directly after the amount declared before it, as in valueC,
     * countA, countB.
     */
    public final int countA;
    public final int countB;
    public final double valueD;
    public final int countC;
    public final int countD;
    public final double valueE;
    public final int countE;
    public final int countF;
    public final double valueF;
    public final int countG;
    public final int countH;
    public final double valueG;
    public final double valueH;
    public final double valueI;

    public ExtendedTimingRecord(int _channel, double _valueA, double _valueB, String _labelA, String _labelB,
                                String _labelC, String _labelD, String _labelE, double _valC, int _valClD1,
                                int _valClD2, double _valD, int _valD1, int _valD2, double _valE, int _valE1, int _valE2,
                                double _valF, int _valF1, int _valF2, double _valG, double _valH, double _valI, boolean _encrypted) throws FiscalException
    {
        this.channel = _channel;
        this.valueA = _valueA;
        this.valueB = _valueB;
        this.labelA = _labelA;
        this.labelB = _labelB;

        this.labelC = _labelC;
        this.labelD = _labelD;
        this.labelE = _labelE;

        this.valueC = _valC;
        this.countA = _valClD1;
        this.countB = _valClD2;
        this.valueD = _valD;
        this.countC = _valD1;
        this.countD = _valD2;
        this.valueE = _valE;
        this.countE = _valE1;
        this.countF = _valE2;
        this.valueF = _valF;
        this.countG = _valF1;
        this.countH = _valF2;
        this.valueG = _valG;
        this.valueH = _valH;
        this.valueI = _valI;

        this.encrypted = _encrypted;

        // Placed after all assignments because it formats the fields. In range, the body is 131
        // characters: 45 for the head and labels, 14 for each of the four amount-and-two-count
        // groups, and 30 for the trailing amounts.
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
            // %2d fits counts from -9 to 99; a count of 100 prints three digits, lengthens the
            // packet and fails the constructor's check.
            final String packet = String.format("%s%s%s%1d%3d%10.0f%10.0f%8s%4s%1s%2s%1s%10.0f%2d%2d%10.0f%2d%2d%10.0f%2d%2d%10.0f%2d%2d%10.0f%10.0f%10.0f",
                    prefix, kind, separator, this.code, channel, valueA, valueB, labelA, labelB,
                    labelC, labelD, labelE, valueC, countA, countB, valueD, countC, countD,
                    valueE, countE, countF, valueF, countG, countH, valueG, valueH, valueI);
            return new EcrPacket(ByteUtil.buildFrame(packet, encrypted));
        }
        else if (type == ChannelType.FTP_MANAGER)
        {
            // Counts print with %d and amounts with %.0f, so 3 and 7.6 appear as 3 and 8.
            final String message = String.format("%s%s;%d;%d;%.0f;%.0f;%s;%s;%s;%s;%s;%.0f;%d;%d;%.0f;%d;%d;%.0f;%d;%d;%.0f;%d;%d;%.0f;%.0f;%.0f;",
                    kind, separator, this.code, channel, valueA, valueB, labelA, labelB, labelC, labelD, labelE,
                    valueC, countA, countB, valueD, countC, countD, valueE, countE, countF, valueF,
                    countG, countH, valueG, valueH, valueI);
            return new EcrPacket(message, encrypted);
        }
        // Unhandled channel types give an empty packet.
        return new EcrPacket();
    }
}
