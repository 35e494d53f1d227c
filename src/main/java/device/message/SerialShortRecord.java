/*
 * Holds a status, mode, name, address, port, code, note and weight record, built from values or
 * parsed from a received packet. It renders the record as a framed fixed-width serial line or as a
 * "$#00"-prefixed semicolon line for the FTP manager. Every serial rendering must be 89
 * characters. The value constructor throws EXCEPTION_0E otherwise, and the parsing constructor
 * re-renders what it read before the same check. enabled comes from the caller or from the
 * packet's completeness, and is passed to the framing and returned by isReady.
 */
package device.message;

import fiscal4.FiscalRecord;
import lombok.SneakyThrows;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class SerialShortRecord implements FiscalRecord
{
    private final String recordTag = "D";

    /**
     * Placed right after D in the serial line and first in the FTP line.
     */
    private final String separator = "$";

    private final String versionCode = "#00";

    private final int recordLength = 89;

    // Поля записи
    public final int status;
    public final int mode;
    public final String name;
    public final String address;
    public final int port;
    public final String code;
    public final String note;
    public final double weight;
    private final boolean enabled;

    /**
     * SneakyThrows passes on the FiscalException from the length check without declaring it.
     */
    @SneakyThrows
    public SerialShortRecord(int status,
                             int mode,
                             String name,
                             String address,
                             int port,
                             String code,
                             String note,
                             double weight,
                             boolean enabled)
    {
        this.status = status;
        this.mode = mode;
        this.name = name;
        this.address = address;
        this.port = port;
        this.code = code;
        this.note = note;
        this.weight = weight;
        this.enabled = enabled;

        // Запись для последовательного порта имеет фиксированную длину
        String message = toMessage(ChannelType.SERIAL_PORT).text();
        if (message.length() != recordLength) throw new FiscalException(ErrorCode.EXCEPTION_0E, message);
    }

    /**
     * Chooses the layout from the packet's transport. Any other transport, short text or missing
     * field ends as EXCEPTION_0E carrying the received text.
     */
    public SerialShortRecord(EcrPacket transport) throws FiscalException
    {
        String message = transport.text();

        try
        {
            if (transport.getTransport() == ChannelType.SERIAL_PORT)
            {
                // Offsets are one place later than the columns in the unframed format: status 6,
                // mode 7, name 8 to 17, address 18 to 37, port 38 to 41, code 42 to 53, note 54 to
                // 73, weight 74 to 83. A blank or non-numeric port yields the passed fallback of
                // -1.
                this.status = ByteUtil.parseIntOr(message.substring(6, 7).trim(), -1);
                this.mode = ByteUtil.parseIntOr(message.substring(7, 8).trim(), -1);
                this.name = message.substring(8, 18).trim();
                this.address = message.substring(18, 38).trim();
                this.port = ByteUtil.parseIntOr(message.substring(38, 42).trim(), -1);
                this.code = message.substring(42, 54).trim();
                this.note = message.substring(54, 74).trim();
                this.weight = ByteUtil.parseDoubleOr(message.substring(74, 84).trim(), 0.0);
                this.enabled = transport.isComplete();

                // Runs after enabled is assigned, because buildFrame receives it and the framed
                // length is what gets compared.
                if (toMessage(ChannelType.SERIAL_PORT).text().length() != recordLength)
                    throw new FiscalException(ErrorCode.EXCEPTION_13, message);
            }
            else if (transport.getTransport() == ChannelType.FTP_MANAGER)
            {
                // Lines from toMessage always end with a printed weight, so the default split
                // keeps all nine elements. fields[0] is the "$#00" prefix, and fields[1] to
                // fields[8] hold the values. A line that ends in an empty field loses it, and the
                // index fails.
                String[] fields = message.split(";");
                this.status = ByteUtil.parseIntOr(fields[1].trim(), -1);
                this.mode = ByteUtil.parseIntOr(fields[2].trim(), -1);
                this.name = fields[3].trim();
                this.address = fields[4].trim();
                this.port = ByteUtil.parseIntOr(fields[5].trim(), -1);
                this.code = fields[6].trim();
                this.note = fields[7].trim();
                this.weight = ByteUtil.parseDoubleOr(fields[8].trim(), 0.0);
                this.enabled = transport.isComplete();
            }
            else throw new FiscalException(ErrorCode.EXCEPTION_0E);
        }
        catch (Exception e)
        {
            throw new FiscalException(ErrorCode.EXCEPTION_0E, message);
        }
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
            // Five characters of D, $ and #00 come first, then columns of 1, 1, 10, 20, 4, 12, 20
            // and 10 for 83 before framing. A mode of 10, or a name of 11 characters, makes the
            // line too long for 89.
            String message = String.format("%s%s%s%1d%1d%10s%20s%4d%12s%20s%10.0f",
                                           recordTag, separator, versionCode,
                                           status, mode,
                                           name,
                                           address, port,
                                           code,
                                           note,
                                           weight);
            return new EcrPacket(ByteUtil.buildFrame(message, enabled));
        }

        if (type == ChannelType.FTP_MANAGER)
        {
            // Has no D, starts with the prefix, and ends every field with a semicolon; no length
            // is checked here.
            String message = String.format("%s%s;%d;%d;%s;%s;%d;%s;%s;%.0f;",
                                           separator, versionCode,
                                           status,
                                           mode,
                                           name, address, port,
                                           code,
                                           note,
                                           weight);
            return new EcrPacket(message, enabled);
        }

        return new EcrPacket();
    }
}
