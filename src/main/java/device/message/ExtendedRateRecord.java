/*
 * Holds a record of two leading amounts, five text fields and ten more amounts on a numbered
 * channel. It renders the record either as a framed fixed-width serial packet or as a semicolon
 * list for the FTP manager. The constructor stores every argument, renders the serial form once
 * and throws a FiscalException unless that text is 151 characters long, so values that overflow
 * their slots are rejected. isReady returns the same encryption flag that toMessage hands to the
 * framing and packet builders.
 */
package device.message;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class ExtendedRateRecord implements FiscalRecord
{
    private final String prefix = "D";
    private final String kind = "k";
    private final String separator = "#00";
    public final int code = 4;

    private final int expectedLength = 151;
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
    public final double valueD;
    public final double valueE;
    public final double valueF;
    public final double valueG;
    public final double valueH;
    public final double valueI;
    public final double valueJ;
    public final double valueK;
    public final double valueL;

    public ExtendedRateRecord(int _channel, double _valueA, double _valueB, String _labelA, String _labelB,
                              String _labelC, String _labelD, String _labelE, double _valC, double _valD,
                              double _valE, double _valF, double _valG, double _valH, double _valI,
                              double _valJ, double _valK, double _valL, boolean _encrypted) throws FiscalException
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
        this.valueD = _valD;
        this.valueE = _valE;
        this.valueF = _valF;
        this.valueG = _valG;
        this.valueH = _valH;
        this.valueI = _valI;
        this.valueJ = _valJ;
        this.valueK = _valK;
        this.valueL = _valL;

        this.encrypted = _encrypted;

        // All fields must be assigned before this point, since toMessage reads them. Widths are
        // minimums: a channel of 1000 prints four digits and an over-long label is not cut, so any
        // overflow lengthens the text and fails this check. With every value in range, the body is
        // 145 characters before framing.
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
            // %10.0f rounds to a whole number, so 12.5 prints as eight spaces followed by 13;
            // strings are right-aligned with leading spaces.
            final String packet = String.format("%s%s%s%1d%3d%10.0f%10.0f%8s%4s%1s%2s%1s%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f",
                    prefix, kind, separator, this.code, channel, valueA, valueB, labelA, labelB,
                    labelC, labelD, labelE, valueC, valueD, valueE, valueF, valueG, valueH,
                    valueI, valueJ, valueK, valueL);
            return new EcrPacket(ByteUtil.buildFrame(packet, encrypted));
        }
        else if (type == ChannelType.FTP_MANAGER)
        {
            // The FTP form has no widths and no prefix, ends with a semicolon and does not go
            // through buildFrame.
            final String message = String.format("%s%s;%d;%d;%.0f;%.0f;%s;%s;%s;%s;%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;",
                    kind, separator, this.code, channel, valueA, valueB, labelA, labelB, labelC, labelD, labelE,
                    valueC, valueD, valueE, valueF, valueG, valueH, valueI, valueJ, valueK, valueL);
            return new EcrPacket(message, encrypted);
        }
        return new EcrPacket();
    }
}
