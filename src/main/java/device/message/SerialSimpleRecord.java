/*
 * Holds a record of slot, name, tag, count and three values, and renders it as a framed
 * fixed-width serial line or a semicolon line for the FTP manager. The constructor stores the
 * values, then renders the serial form and throws EXCEPTION_0E unless it is 77 characters. enabled
 * is the constant false, so isReady is always false.
 */
package device.message;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class SerialSimpleRecord implements FiscalRecord
{
    private final String recordTag = "D";

    private final String typeCode = "O";

    /**
     * Passed to buildFrame and to the FTP packet as false in every rendering.
     */
    private final boolean enabled = false;

    private final int recordLength = 77;

    // Поля записи
    public final int slot;
    public final String name;
    public final String remark;
    public final String tag;
    public final int count;
    public final double value1;
    public final double value2;
    public final double value3;

    public SerialSimpleRecord(int slot,
                              String name,
                              String tag,
                              int count,
                              double value1,
                              double value2,
                              double value3) throws FiscalException
    {
        this.slot = slot;
        this.name = name;
        // remark is always empty, which fills its 18-wide serial column with spaces.
        this.remark = new String();
        this.tag = tag;
        this.count = count;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;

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
            // Columns after D and O are 1, 18, 18, 1, 1 and three of 10, for 71 before framing.
            // slot and count must each be a single digit, 0 to 9. A count of -1 takes two
            // characters and fails the 77 check.
            String message = String.format("%s%s%1d%18s%18s%1s%1d%10.0f%10.0f%10.0f", recordTag, typeCode,
                                           slot,
                                           name,
                                           remark,
                                           tag,
                                           count,
                                           value1, value2, value3);
            return new EcrPacket(ByteUtil.buildFrame(message, enabled));
        }
        else if (type == ChannelType.FTP_MANAGER)
        {
            // Begins with typeCode and gives the nine values unpadded, each ending in a semicolon.
            String message = String.format("%s;%d;%s;%s;%s;%d;%.0f;%.0f;%.0f;", typeCode,
                                           slot,
                                           name,
                                           remark,
                                           tag,
                                           count,
                                           value1, value2, value3);
            return new EcrPacket(message, enabled);
        }
        else return new EcrPacket();
    }
}
