/*
 * Holds a channel, a count and that many items of up to three characters each. It is parsed from a
 * serial or FTP_MANAGER packet and rewritten in either form by toMessage. The serial frame has no
 * fixed length: the item block grows by three characters per item, so the round-trip length check
 * is skipped.
 */
package app.frame;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class ListRecord implements FiscalRecord {
    private final String recordPrefix = "D";
    private final String recordType = "A";
    private final String recordCode = "#02";
    public final int channel;//2
    public final int count;//2
    public final String items[];
    private final boolean enabled = true;
    /** -1: the serial frame has no fixed length. */
    private final int recordLength = -1;

    public ListRecord(EcrPacket packet) throws FiscalException {
        String data = packet.text();
        try {
            if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
                // The channel is at 6 to 8, the count at 8 to 10, and the items follow from offset
                // 10 in three-character slots. With a count of 2, the items are read from 10 to 13
                // and 13 to 16.
                this.channel = ByteUtil.parseIntOr(data.substring(6, 8).trim(), -1);
                this.count = ByteUtil.parseIntOr(data.substring(8, 10).trim(), -1);
                // A count that failed to parse is -1, and a negative array size throws, ending in
                // EXCEPTION_0E. A count larger than the text can hold makes substring throw the
                // same way.
                this.items = new String[this.count];
                for (int i = 0; i < this.count; i++) {
                    this.items[i] = data.substring(10 + (i * 3), 13 + (i * 3)).trim();
                }
                // The condition is false while recordLength is -1, so no length check runs.
                if (this.recordLength >= 0
                        && this.toMessage(Channel2.ChannelType.SERIAL_PORT).text().length() != this.recordLength) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, data);
                }
            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {
                String x[]=data.split(";");
                this.channel = ByteUtil.parseIntOr(x[1].trim(), -1);
                this.count = ByteUtil.parseIntOr(x[2].trim(), -1);
                this.items = new String[this.count];
                for (int i = 0; i < this.count; i++) {
                    // All items come from the single field x[3], cut into three-character slots.
                    // With a count of 0, x[3] is never read.
                    this.items[i] = x[3].substring(0 + (i * 3), 3 + (i * 3)).trim();
                }
            } else {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
            }
        } catch (Exception e) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, data);
        }
    }

    @Override
    public boolean isReady() {
        return enabled;
    }

    @Override
    public EcrPacket toMessage(Channel2.ChannelType ct) {
        EcrPacket pkt = new EcrPacket();
        String i = new String();

        // Items are re-padded to 3 characters each, so every later item keeps its offset in the
        // output.
        for (String s : items) {
            i += String.format("%-3s", s);
        }
        if (ct==Channel2.ChannelType.SERIAL_PORT) {
            // The count is written from the count field, not from items.length. The two agree
            // after parsing because the array is sized by count.
            String data = String.format("%s%s" + "%s" + "%2d" + "%2d" + "%s",
                    recordPrefix, recordType, recordCode, channel, count, i);
            pkt = new EcrPacket(ByteUtil.buildFrame(data,enabled));
        }
        else if (ct==Channel2.ChannelType.FTP_MANAGER) {
            String data = String.format("%s%s;%d;%d;%s;",
                    recordType, recordCode, channel, count, i);
            pkt = new EcrPacket(data, enabled);
        }
        return pkt;
    }
}
