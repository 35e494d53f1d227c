/*
 * Holds a long record (status, mode, name, address, port, code, note, weight and four parts) that
 * is built from values or parsed from a received packet. It renders the record as a framed
 * fixed-width serial line or as a "$#01"-prefixed semicolon line for the FTP manager. Every serial
 * result must be 182 characters. The value constructor throws EXCEPTION_0E on any other length,
 * and the parsing constructor re-renders what it read and checks the same length. The parsing
 * constructor copies the packet's completeness into enabled, which isReady returns and the framing
 * receives.
 */
package device.message;

import fiscal4.FiscalRecord;
import lombok.SneakyThrows;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class SerialLongRecord implements FiscalRecord
{
    private final String recordTag = "D";

    private final String separator = "$";

    /**
     * Follows the $ separator in both renderings, and the FTP reader leaves it in fields[0].
     */
    private final String versionCode = "#01";

    private final int recordLength = 182;

    // Поля записи
    public final int status;
    public final int mode;
    public final String name;
    public final String address;
    public final int port;
    public final String code;
    public final String note;
    public final double weight;
    public final String part1;
    public final String part2;
    public final String part3;
    public final String part4;
    private final boolean enabled;

    /**
     * SneakyThrows lets the length check's FiscalException escape without a throws clause.
     */
    @SneakyThrows
    public SerialLongRecord(int status,
                            int mode,
                            String name,
                            String address,
                            int port,
                            String code,
                            String note,
                            double weight,
                            String part1,
                            String part2,
                            String part3,
                            String part4,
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
        this.part1 = part1;
        this.part2 = part2;
        this.part3 = part3;
        this.part4 = part4;
        this.enabled = enabled;

        // Запись для последовательного порта имеет фиксированную длину
        String message = toMessage(ChannelType.SERIAL_PORT).text();
        if (message.length() != recordLength) throw new FiscalException(ErrorCode.EXCEPTION_0E, message);
    }

    /**
     * Reads whichever layout the packet's transport names; any other transport, and any parsing
     * failure, surfaces as EXCEPTION_0E with the received text.
     */
    public SerialLongRecord(EcrPacket transport) throws FiscalException
    {
        String message = transport.text();

        try
        {
            if (transport.getTransport() == ChannelType.SERIAL_PORT)
            {
                // Offsets follow the columns of the format in toMessage, shifted one place right:
                // status 6, mode 7, name 8 to 17, address 18 to 37, port 38 to 41, code 42 to 53,
                // note 54 to 73, weight 74 to 83, parts from 84, with part4 in 117 to 176. trim
                // drops the padding, so leading or trailing spaces in the original values are
                // lost. Unparsable numbers take the passed fallbacks.
                this.status = ByteUtil.parseIntOr(message.substring(6, 7).trim(), -1);
                this.mode = ByteUtil.parseIntOr(message.substring(7, 8).trim(), -1);
                this.name = message.substring(8, 18).trim();
                this.address = message.substring(18, 38).trim();
                this.port = ByteUtil.parseIntOr(message.substring(38, 42).trim(), -1);
                this.code = message.substring(42, 54).trim();
                this.note = message.substring(54, 74).trim();
                this.weight = ByteUtil.parseDoubleOr(message.substring(74, 84).trim(), 0.0);
                this.part1 = message.substring(84, 96).trim();
                this.part2 = message.substring(96, 107).trim();
                this.part3 = message.substring(107, 117).trim();
                this.part4 = message.substring(117, 177).trim();
                this.enabled = transport.isComplete();

                // Assigned fields are re-rendered with the new enabled flag, so the framed length
                // is checked exactly as when building from values.
                if (toMessage(ChannelType.SERIAL_PORT).text().length() != recordLength)
                    throw new FiscalException(ErrorCode.EXCEPTION_13, message);
            }
            else if (transport.getTransport() == ChannelType.FTP_MANAGER)
            {
                // Index 0 holds the "$#01" prefix. split keeps trailing empty fields, so an empty
                // part4 is read as an empty string.
                String[] fields = message.split(";", -1);
                // Values are taken by position, so a field containing a semicolon shifts every
                // later field by one.
                this.status = ByteUtil.parseIntOr(fields[1].trim(), -1);
                this.mode = ByteUtil.parseIntOr(fields[2].trim(), -1);
                this.name = fields[3].trim();
                this.address = fields[4].trim();
                this.port = ByteUtil.parseIntOr(fields[5].trim(), -1);
                this.code = fields[6].trim();
                this.note = fields[7].trim();
                this.weight = ByteUtil.parseDoubleOr(fields[8].trim(), 0.0);
                this.part1 = fields[9].trim();
                this.part2 = fields[10].trim();
                this.part3 = fields[11].trim();
                this.part4 = fields[12].trim();
                this.enabled = transport.isComplete();
            }
            else throw new FiscalException(ErrorCode.EXCEPTION_0E);
        }
        catch (Exception e)
        {
            // The received text is kept in the exception rather than the cause, so a caller sees
            // what arrived.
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
            // After D, $ and #01 (5 characters), the columns are 1, 1, 10, 20, 4, 12, 20, 10, 12,
            // 11, 10 and 60, for 176 in total before framing. Values pad to the left, and longer
            // ones widen the line; for example, a port of 10000 takes 5 characters and fails the
            // 182 check.
            String message = String.format("%s%s%s%1d%1d%10s%20s%4d%12s%20s%10.0f%12s%11s%10s%60s",
                                           recordTag, separator, versionCode,
                                           status, mode,
                                           name,
                                           address, port,
                                           code,
                                           note,
                                           weight,
                                           part1,
                                           part2, part3,
                                           part4);
            return new EcrPacket(ByteUtil.buildFrame(message, enabled));
        }

        if (type == ChannelType.FTP_MANAGER)
        {
            // Produces 13 semicolon-terminated fields after the prefix. With split(";", -1) the
            // reader gets 14 elements, the last one empty, and reads indices 1 to 12.
            String message = String.format("%s%s;%d;%d;%s;%s;%d;%s;%s;%.0f;%s;%s;%s;%s;",
                                           separator, versionCode,
                                           status,
                                           mode,
                                           name, address, port,
                                           code,
                                           note,
                                           weight,
                                           part1, part2, part3,
                                           part4);
            return new EcrPacket(message, enabled);
        }

        return new EcrPacket();
    }
}
