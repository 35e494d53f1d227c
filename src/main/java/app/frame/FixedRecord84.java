/*
 * Holds a record of ten data fields plus an enabled flag, without a record code. It can be built
 * from values or parsed from a serial or FTP_MANAGER packet, and toMessage writes it back in
 * either form. Both constructors require the rebuilt serial frame text to be 84 characters long,
 * which ties the format widths to the substring offsets.
 */
package app.frame;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

/**
 * Fixed Record 84 type
 *
 */
public class FixedRecord84 implements FiscalRecord {

    private final String recordPrefix = "D";
    private final String recordType = "I";
    /** Expected length of the serial frame. */
    private final int recordLength = 84;
    public final int channel;
    public final String name;//18
    public final String address;//18
    public final double weight;//10
    public final String unit;//1
    public final int rank;
    public final String code;//5
    public final int count;
    public final int limit;//2
    public final String note;//18
    /**
     * Taken from packet.isComplete() when parsing. It is returned by isReady and passed to each
     * packet toMessage builds.
     */
    private final boolean enabled;

    /**
     * Value constructor. A name, address or note over 18 characters, or a channel outside 0 to 9,
     * lengthens the frame text and throws EXCEPTION_0E.
     */
    public FixedRecord84(int channel, String name, String address, double weight, String unit, int rank, String code, int count, int limit, String note, boolean enabled) throws FiscalException {
        this.channel = channel;
        this.name = name;
        this.address = address;
        this.weight = weight;
        this.unit = unit;
        this.rank = rank;
        this.code = code;
        this.count = count;
        this.limit = limit;
        this.note = note;
        this.enabled = enabled;
        String data = this.toMessage(Channel2.ChannelType.SERIAL_PORT).text();
        if (data.length() != recordLength) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, data);
        }
    }

    public FixedRecord84(EcrPacket packet) throws FiscalException {
        String data = packet.text();
        try {
            if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
                // The header here is only the two characters D and I, so the first field is read
                // at offset 3 rather than 6.
                this.channel = ByteUtil.parseIntOr(data.substring(3, 4).trim(), -1);
                this.name = data.substring(4, 22).trim();
                this.address = data.substring(22, 40).trim();
                // An unreadable weight becomes 0, and integers fall back to -1.
                this.weight = ByteUtil.parseDoubleOr(data.substring(40, 50).trim(), 0);
                this.unit = data.substring(50, 51).trim();
                this.rank = ByteUtil.parseIntOr(data.substring(51, 52).trim(), -1);
                this.code = data.substring(52, 57).trim();
                this.count = ByteUtil.parseIntOr(data.substring(57, 59).trim(), -1);
                this.limit = ByteUtil.parseIntOr(data.substring(59, 61).trim(), -1);
                this.note = data.substring(61, 79).trim();
                this.enabled = packet.isComplete();
                // A value wider than its slot, such as a count of 100 in a %2d field, fails this
                // length check.
                if (this.toMessage(Channel2.ChannelType.SERIAL_PORT).text().length() != this.recordLength) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, data);
                }
            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {
                // The limit of -1 keeps trailing empty fields. An empty note then still occupies
                // x[10] instead of being dropped, which would shorten the array and make x[10] out
                // of range.
                String x[]=data.split(";", -1);
                this.channel = ByteUtil.parseIntOr(x[1].trim(), -1);
                this.name = x[2].trim();
                this.address = x[3].trim();
                this.weight = ByteUtil.parseDoubleOr(x[4].trim(), 0);
                this.unit = x[5].trim();
                this.rank = ByteUtil.parseIntOr(x[6].trim(), -1);
                this.code = x[7].trim();
                this.count = ByteUtil.parseIntOr(x[8].trim(), -1);
                this.limit = ByteUtil.parseIntOr(x[9].trim(), -1);
                this.note = x[10].trim();
                this.enabled = packet.isComplete();
            } else {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
            }
        } catch (Exception e) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, data);
        }
    }

    @Override
    public boolean isReady() {return enabled;}

    @Override
    public EcrPacket toMessage(Channel2.ChannelType ct) {
        EcrPacket pkt = new EcrPacket();
        if (ct==Channel2.ChannelType.SERIAL_PORT) {
            // %-18s left-justifies the address, while name and note are right-justified. %10.0f
            // rounds the weight to a whole number.
            String data = String.format("%s%s%1d%18s%-18s%10.0f%1s%1d%5s%2d%2d%18s",
                    recordPrefix, recordType,channel, name, address, weight, unit, rank, code, count, limit, note);
            pkt = new EcrPacket(ByteUtil.buildFrame(data,enabled));
        }
        else if (ct==Channel2.ChannelType.FTP_MANAGER) {
            // Only the record type is written before the first semicolon, so x[0] on the parse
            // side is just I.
            String data = String.format("%s;%d;%s;%s;%.0f;%s;%d;%s;%d;%d;%s;",
                    recordType,channel, name, address, weight, unit, rank, code, count, limit, note);
            pkt = new EcrPacket(data, enabled);
        }
        return pkt;
    }
}
