/*
 * Holds a short text record (kind, name and a 24-column text) and renders it as a framed
 * fixed-width serial line or a semicolon line for the FTP manager. The constructor fills remark
 * and trailer with empty strings, renders the serial form, and throws EXCEPTION_0E unless it is
 * 147 characters. enabled is false, so isReady is always false.
 */
package device.message;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class SerialTextRecord implements FiscalRecord
{
    private final String recordTag = "D";

    public final int typeCode = 4;

    private final boolean enabled = false;

    private final int recordLength = 147;

    // Поля записи
    private final String kind;
    public final String name;
    public final String remark;
    public final String text;
    public final String trailer;

    public SerialTextRecord(String kind,
                            String name,
                            String text) throws FiscalException
    {
        this.kind = kind;
        this.name = name;
        this.remark = new String();
        this.text = text;
        // The empty trailer becomes 107 spaces in the serial line, padding it to the same 147 as
        // the other records of that length.
        this.trailer = new String();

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
            // The body is 140 characters plus the length of kind before framing. A text over 24
            // characters or a name over 6 widens it and fails the length check.
            String message = String.format("%s%s%1d%6s%1s%24s%107s", recordTag, kind, typeCode, name, remark, text, trailer);
            return new EcrPacket(ByteUtil.buildFrame(message, enabled));
        }
        else if (type == ChannelType.FTP_MANAGER)
        {
            // Six values, each ending in a semicolon; remark and trailer are always empty fields
            // here.
            String message = String.format("%s;%d;%s;%s;%s;%s;", kind, typeCode, name, remark, text, trailer);
            return new EcrPacket(message, enabled);
        }
        else return new EcrPacket();
    }
}
