/*
 * Holds a measurement record with a status, an amount, six text parts and seven numeric values. It
 * renders the record as a framed fixed-width serial line or as a semicolon line for the FTP
 * manager. The constructor stores everything, including the caller's flag as enabled, then renders
 * the serial form and throws EXCEPTION_0E unless it is 126 characters. isReady returns the flag,
 * and both renderings pass it to the packet.
 */
package device.message;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class SerialMeasureRecord implements FiscalRecord
{
    private final String recordTag = "D";

    /**
     * Follows D in the serial line and opens the FTP line.
     */
    private final String typeCode = "O";

    /**
     * The constant 4 is written into both lines as a value; it is not used as a width anywhere in
     * the formats.
     */
    public final int countWidth = 4;

    private final int recordLength = 126;

    // Поля записи
    public final int status;
    public final double amount;
    public final String part1;
    public final String part2;
    public final String part3;
    public final String part4;
    public final String part5;
    public final String part6;
    public final double value1;
    public final double value2;
    public final double value3;
    public final double value4;
    public final double value5;
    public final double value6;
    public final double value7;

    private final boolean enabled;

    /**
     * flag becomes enabled, which feeds the framing and so the length check.
     */
    public SerialMeasureRecord(int status,
                               double amount,
                               String part1,
                               String part2,
                               String part3,
                               String part4,
                               String part5,
                               String part6,
                               double value1,
                               double value2,
                               double value3,
                               double value4,
                               double value5,
                               double value6,
                               double value7,
                               boolean flag) throws FiscalException
    {
        this.status = status;
        this.amount = amount;
        this.part1 = part1;
        this.part2 = part2;
        this.part3 = part3;
        this.part4 = part4;
        this.part5 = part5;
        this.part6 = part6;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
        this.value7 = value7;
        this.enabled = flag;

        // Запись для последовательного порта имеет фиксированную длину
        String message = toMessage(ChannelType.SERIAL_PORT).text();
        if (message.length() != recordLength) throw new FiscalException(ErrorCode.EXCEPTION_0E, message);
    }

    @Override
    public boolean isReady()
    {
        return enabled;
    }

    @Override
    public EcrPacket toMessage(ChannelType type)
    {
        if (type == ChannelType.SERIAL_PORT)
        {
            // Widths are D 1, O 1, the constant 1, status 3, amount 10, parts 8, 4, 1, 18, 2 and
            // 1, then seven values of 10, for 120 before framing. Status must fit 3 characters, so
            // -99 to 999. A status of 1000, or a part1 of 9 characters, widens the line and fails
            // the 126 check. Doubles are rounded half up to whole numbers.
            String message = String.format("%s%s%1d%3d%10.0f%8s%4s%1s%18s%2s%1s%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f", recordTag, typeCode, countWidth, status, amount,
                                           part1,
                                           part2,
                                           part3,
                                           part4, part5, part6,
                                           value1, value2, value3, value4, value5, value6, value7);
            return new EcrPacket(ByteUtil.buildFrame(message, enabled));
        }
        else if (type == ChannelType.FTP_MANAGER)
        {
            // Starts with typeCode instead of D and lists the same 17 values unpadded, each
            // followed by a semicolon.
            String message = String.format("%s;%d;%d;%.0f;%s;%s;%s;%s;%s;%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;", typeCode, countWidth,
                                           status,
                                           amount,
                                           part1,
                                           part2,
                                           part3,
                                           part4, part5, part6,
                                           value1, value2, value3, value4, value5, value6, value7);
            return new EcrPacket(message, enabled);
        }
        else return new EcrPacket();
    }
}
