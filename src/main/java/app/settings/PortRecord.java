/*
 * Holds two identifiers and four numbers and renders them in one of two layouts, depending on the
 * channel type passed to toMessage. The constructor stores every field, then renders the
 * serial-port form once and rejects the record with a FiscalException if its text is not
 * recordLength characters long. The flag sets isReady and is also passed into each packet.
 */
package app.settings;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

/**
 * Record with two identifiers and four values, rendered either as a fixed-width
 * serial frame or as a semicolon-separated line.
 */
public class PortRecord implements FiscalRecord {
    public PortRecord(String sourceId, String targetId, double metricOne, double metricTwo, double metricThree, double metricFour, boolean flag) throws FiscalException {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.metricOne = metricOne;
        this.metricTwo = metricTwo;
        this.metricThree = metricThree;
        this.metricFour = metricFour;
        this.flag = flag;
        // Every field must be assigned before this call, because toMessage reads them; moving the
        // check above the assignments would format nulls and zeros instead.
        String content = toMessage(Channel2.ChannelType.SERIAL_PORT).text();
        // The formatted content is at least 118 characters (1 + 1 + 18 + 18 + 4 × 20). The widths
        // are only minimums, so a 20-character sourceId or a number needing more than 20 digits
        // makes it longer; the check is against the text of the framed packet.
        if (content.length() != recordLength) {
            // the serial form must have exactly recordLength characters
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, content);
        }
    }

    @Override
    public boolean isReady() {
        return flag;
    }

    @Override
    public EcrPacket toMessage(Channel2.ChannelType type) {
        if (type == Channel2.ChannelType.SERIAL_PORT) {
            // Identifiers are right-aligned in 18 columns and numbers are rounded to whole values
            // in 20 columns. For example, sourceId "A1" becomes 16 spaces then "A1", and 1234.6
            // becomes "1235" padded on the left to 20 characters.
            String content = String.format("%s%s%18s%18s%20.0f%20.0f%20.0f%20.0f",
                    prefix, suffix,
                    sourceId,
                    targetId,
                    metricOne,
                    metricTwo, metricThree, metricFour);
            return new EcrPacket(ByteUtil.buildFrame(content, flag));
        } else if (type == Channel2.ChannelType.FTP_MANAGER) {
            // Semicolon-separated form without padding and with a trailing semicolon; for example,
            // ids "S" and "T" with values 1, 2, 3, 4 give "d;S;T;1;2;3;4;".
            String content = String.format("%s;%s;%s;%.0f;%.0f;%.0f;%.0f;",
                    suffix,
                    sourceId,
                    targetId,
                    metricOne,
                    metricTwo,
                    metricThree,
                    metricFour);
            return new EcrPacket(content, flag);
        }
        // Any other channel type gets an empty packet instead of null.
        return new EcrPacket();
    }

    private final String prefix = "D";
    private final String suffix = "d";
    private final int recordLength = 124;
    public final String sourceId;
    public final String targetId;
    public final double metricOne;
    public final double metricTwo;
    public final double metricThree;
    public final double metricFour;
    /**
     * Not final, unlike the other fields, but nothing in this class changes it after construction.
     */
    private boolean flag;
}
