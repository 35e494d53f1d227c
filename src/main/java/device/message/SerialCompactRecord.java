/*
 * Holds a status, name and weight record that is built either from values or by parsing a received
 * packet. It renders that record as a framed fixed-width serial line or as a "$#00"-prefixed
 * semicolon line for the FTP manager. Both constructors end by rendering the serial form and
 * rejecting any length other than 40. The parsing constructor takes enabled from the packet's
 * completeness before that check, because enabled feeds the framing.
 */
package device.message;

import fiscal4.FiscalRecord;
import lombok.SneakyThrows;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class SerialCompactRecord implements FiscalRecord
{
    private final String recordTag = "D";

    private final String separator = "$";

    private final String versionCode = "#00";

    private final int recordLength = 40;

    // Поля записи
    public final int status;
    public final String name;
    public final double weight;

    private final boolean enabled;

    /**
     * Lombok's SneakyThrows lets the FiscalException from the length check leave this constructor
     * without a throws clause.
     */
    @SneakyThrows
    public SerialCompactRecord(int status,
                               String name,
                               double weight,
                               boolean enabled)
    {
        this.status = status;
        this.name = name;
        this.weight = weight;
        this.enabled = enabled;

        // Запись для последовательного порта имеет фиксированную длину
        String message = toMessage(ChannelType.SERIAL_PORT).text();
        if (message.length() != recordLength) throw new FiscalException(ErrorCode.EXCEPTION_0E, message);
    }

    public SerialCompactRecord(EcrPacket transport) throws FiscalException
    {
        String message = transport.text();

        // Any failure in this block, such as text too short for a substring or too few split
        // fields, ends in the catch below.
        try
        {
            if (transport.getTransport() == ChannelType.SERIAL_PORT)
            {
                // Offsets are positions in the received text: status at index 6, name in 7 to 24,
                // weight in 25 to 34. Each is one place later than in the unframed format in
                // toMessage. Unparsable numbers take the passed fallbacks, -1 and 0.0.
                this.status = ByteUtil.parseIntOr(message.substring(6, 7).trim(), -1);
                this.name = message.substring(7, 25).trim();
                this.weight = ByteUtil.parseDoubleOr(message.substring(25, 35).trim(), 0.0);
                this.enabled = transport.isComplete();

                // Re-renders the parsed values with the enabled flag just set, since buildFrame
                // receives it.
                if (toMessage(ChannelType.SERIAL_PORT).text().length() != recordLength)
                    throw new FiscalException(ErrorCode.EXCEPTION_13, message);
            }
            else if (transport.getTransport() == ChannelType.FTP_MANAGER)
            {
                // The default split drops trailing empty fields. "$#00;1;ab;5;" gives four
                // elements, with the prefix at index 0, but "$#00;1;ab;;" gives three, so
                // fields[3] fails and the catch reports EXCEPTION_0E. Lines produced by toMessage
                // always end in a printed weight.
                String[] fields = message.split(";");
                this.status = ByteUtil.parseIntOr(fields[1].trim(), -1);
                this.name = fields[2].trim();
                this.weight = ByteUtil.parseDoubleOr(fields[3].trim(), 0.0);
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
            // D, $ and #00 fill 5 characters, then status takes 1, name 18 (right-aligned) and
            // weight 10 (rounded), for 34 before framing. A status outside 0 to 9 or a name over
            // 18 characters widens the line and fails the length check.
            String message = String.format("%s%s%s%1d%18s%10.0f",
                                           recordTag, separator, versionCode,
                                           status,
                                           name,
                                           weight);
            return new EcrPacket(ByteUtil.buildFrame(message, enabled));
        }

        if (type == ChannelType.FTP_MANAGER)
        {
            String message = String.format("%s%s;%d;%s;%.0f;",
                                           separator, versionCode,
                                           status,
                                           name,
                                           weight);
            return new EcrPacket(message, enabled);
        }

        return new EcrPacket();
    }
}
