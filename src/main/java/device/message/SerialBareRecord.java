/*
 * Holds one fixed set of record values and renders them either as a framed fixed-width line for
 * the serial port or as a semicolon-separated line for the FTP manager channel. The constructor
 * assigns every field, renders the serial form once, and throws EXCEPTION_0E with that text unless
 * it is exactly 147 characters long. A value too wide for its column therefore fails when the
 * object is built. The enabled flag is the constant false, so isReady always returns false and
 * both renderings pass false to the packet.
 */
package device.message;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class SerialBareRecord implements FiscalRecord
{
    /**
     * Starts only the serial line; the FTP line begins with kind instead.
     */
    private final String recordTag = "D";

    public final int typeCode = 1;

    private final boolean enabled = false;

    private final int recordLength = 147;

    // Поля записи
    private final String kind;
    public final String name;
    public final String remark;
    public final double amount;
    public final double rate;
    public final String text;
    public final double total;
    public final int count;
    public final int number;
    public final int level;
    public final double value1;
    public final double value2;

    public SerialBareRecord(String kind,
                            String name,
                            double amount,
                            double rate,
                            String text,
                            double total,
                            int count,
                            int number,
                            int level,
                            double value1,
                            double value2) throws FiscalException
    {
        this.kind = kind;
        this.name = name;
        // remark is always empty here, so its %1s column becomes one space in the serial line and
        // an empty field between two semicolons in the FTP line.
        this.remark = "";
        this.amount = amount;
        this.rate = rate;
        this.text = text;
        this.total = total;
        this.count = count;
        this.number = number;
        this.level = level;
        this.value1 = value1;
        this.value2 = value2;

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
            // Widths are minimums, so a long value widens the line instead of being cut. A
            // 7-character name, or an amount of 1e10 (11 digits), pushes the text past 147 and the
            // constructor throws. Before framing, the columns add up to 140 plus the length of
            // kind. %10.0f rounds half up, so 2.5 is written as 3.
            String message = String.format("%s%s%1d%6s%1s%10.0f%10.0f%70s%10.0f%5d%5d%1d%10.0f%10.0f", recordTag, kind, typeCode,
                                           name,
                                           remark,
                                           amount,
                                           rate,
                                           text,
                                           total,
                                           count,
                                           number,
                                           level,
                                           value1, value2);
            return new EcrPacket(ByteUtil.buildFrame(message, enabled));
        }
        else if (type == ChannelType.FTP_MANAGER)
        {
            // Has no record tag and no padding, ends with a semicolon and is never length-checked.
            String message = String.format("%s;%d;%s;%s;%.0f;%.0f;%s;%.0f;%d;%d;%d;%.0f;%.0f;", kind, typeCode,
                                           name,
                                           remark,
                                           amount,
                                           rate,
                                           text,
                                           total,
                                           count,
                                           number,
                                           level,
                                           value1, value2);
            return new EcrPacket(message, enabled);
        }
        else return new EcrPacket();
    }
}
