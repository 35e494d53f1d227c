/*
 * Carries two small numbers that can be parsed from a serial or FTP_MANAGER packet and written
 * back in either form. The serial parse is checked by requiring the rebuilt frame text to be 15
 * characters long.
 */
package app.frame;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class FixedRecord15 implements FiscalRecord {

    private final String recordPrefix = "D";
    private final String recordType = "A";
    private final String recordCode = "#10";
    public final int firstValue;   //2
    public final int secondValue;  //2
    /**
     * Always true, so isReady does not depend on the packet.
     */
    private final boolean ready = true;
    /**
     * Length of the serial frame text that a successful parse must reproduce.
     */
    private final int recordLength = 15;

    public FixedRecord15(EcrPacket packet) throws FiscalException {
        String data = packet.text();
        try {
            if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
                // The values are read from offset 6, one past the end of the five-character D, A,
                // #10 header. A blank value becomes -1, which still fits %2d.
                this.firstValue = ByteUtil.parseIntOr(data.substring(6, 8).trim(), -1);
                this.secondValue = ByteUtil.parseIntOr(data.substring(8, 10).trim(), -1);
                // A value of 100 or more prints as three characters and makes the rebuilt text too
                // long.
                if (this.toMessage(Channel2.ChannelType.SERIAL_PORT).text().length() != this.recordLength) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, data);
                }
            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {
                // x[0] is the A#10 prefix, so the two values are x[1] and x[2].
                String x[]=data.split(";");
                this.firstValue = ByteUtil.parseIntOr(x[1].trim(), -1);
                this.secondValue = ByteUtil.parseIntOr(x[2].trim(), -1);
            } else {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
            }
        } catch (Exception e) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, data);
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public EcrPacket toMessage(Channel2.ChannelType ct) {
        EcrPacket pkt = new EcrPacket();
        if (ct==Channel2.ChannelType.SERIAL_PORT) {
            // The header is followed by two right-justified two-digit fields: values 3 and 12 give
            // a space, then 3, then 12.
            String data = String.format("%s%s" + "%s" + "%2d" + "%2d",
                    recordPrefix, recordType, recordCode, firstValue, secondValue);
            pkt = new EcrPacket(ByteUtil.buildFrame(data,true));
        }
        else if (ct==Channel2.ChannelType.FTP_MANAGER) {
            String data = String.format("%s%s;%d;%d;", recordType, recordCode, firstValue, secondValue);
            pkt = new EcrPacket(data, true);
        }
        return pkt;
    }
}
