/*
 * Holds a wide record with two 140-column text fields, two amounts and six integers. It renders
 * the record as a framed fixed-width serial line or a semicolon line for the FTP manager. The
 * constructor stores the values, then renders the serial form and throws EXCEPTION_0E unless it is
 * 351 characters. enabled is the constant true, so isReady always returns true, and both
 * renderings pass true on.
 */
package device.message;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class SerialWideRecord implements FiscalRecord
{
    private final String recordTag = "D";
    public final int typeCode = 6;

    /**
     * buildFrame receives true, and the checked length of 351 includes whatever framing that
     * produces.
     */
    private final boolean enabled = true;
    private final int recordLength = 351;

    // Поля записи
    private final String kind;
    public final String name;
    public final String remark;
    public final double amount;
    public final double rate;
    public final int count;
    public final int number;
    public final int level;
    public final int rank;
    public final int stage;
    public final int grade;

    public SerialWideRecord(String kind,
                            String name,
                            String remark,
                            double amount,
                            double rate,
                            int count,
                            int number,
                            int level,
                            int rank,
                            int stage,
                            int grade) throws FiscalException
    {
        this.kind = kind;
        this.name = name;
        this.remark = remark;
        this.amount = amount;
        this.rate = rate;
        this.count = count;
        this.number = number;
        this.level = level;
        this.rank = rank;
        this.stage = stage;
        this.grade = grade;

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
            // After D and typeCode, the columns are 140, 140, 20, 20, four of 5 and two of 1. That
            // is 344 characters plus the length of kind before framing. stage and grade must be 0
            // to 9, and a name over 140 characters widens the line and fails the check.
            String message = String.format("%s%s%1d%140s%140s%20.0f%20.0f%5d%5d%5d%5d%1d%1d", recordTag, kind, typeCode,
                                           name,
                                           remark,
                                           amount, rate,
                                           count, number, level, rank,
                                           stage, grade);
            return new EcrPacket(ByteUtil.buildFrame(message, enabled));
        }
        else if (type == ChannelType.FTP_MANAGER)
        {
            // Lists kind, typeCode and the ten values without padding, each followed by a
            // semicolon.
            String message = String.format("%s;%d;%s;%s;%.0f;%.0f;%d;%d;%d;%d;%d;%d;", kind, typeCode,
                                           name,
                                           remark,
                                           amount, rate,
                                           count, number, level, rank,
                                           stage, grade);
            return new EcrPacket(message, enabled);
        }
        else return new EcrPacket();
    }
}
