/*
 * Holds a record of fifteen data fields (numbers, text, a hex flag set, two decimals) plus an
 * enabled flag. It can be built from values or parsed from a serial or FTP_MANAGER packet, and
 * toMessage serializes it back in either form. Both constructors run toMessage for the serial form
 * and require a 140-character frame text. The format widths in toMessage and the substring offsets
 * in the packet constructor must therefore stay in step. When parsing, the enabled flag comes from
 * packet.isComplete(), and it is passed on to every packet toMessage builds.
 */
package app.frame;

import java.util.BitSet;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

/**
 * Fixed Record 140 type
 *
 */
public class FixedRecord140 implements FiscalRecord {

    private final String recordPrefix = "D";
    private final String recordType = "I";
    private final String recordCode = "#03";
    /** Expected length of the serial frame. */
    private final int recordLength = 140;
    public final int channel;       //1
    public final String name;       //18
    public final String code;       //5
    public final String description;    //40
    public final double weight;     //10
    public final String unit;       //1
    public final int rank;          //1
    public final BitSet flags;             //4
    public final int firstCount;
    public final int secondCount;
    public final String label;      //18
    public final int index;
    public final double ratio;
    public final int startCode;
    public final int endCode;
    /**
     * Returned by isReady and passed as the second argument when toMessage builds a serial frame
     * or an FTP packet.
     */
    private final boolean enabled;

    /**
     * Builds the record from values and checks it against the serial layout. A name longer than 18
     * characters or a channel outside 0 to 9, for example, lengthens the frame text and throws
     * EXCEPTION_0E.
     */
    public FixedRecord140(int channel, String name, String code, String description, double weight, String unit,
                          int rank, BitSet flags, int firstCount, int secondCount, String label, int index, double ratio,
                          int startCode, int endCode, boolean enabled) throws FiscalException {

        this.channel = channel;
        this.name = name;
        this.code = code;
        this.description = description;
        this.weight = weight;
        this.unit = unit;
        this.rank = rank;
        this.flags = flags;
        this.firstCount = firstCount;
        this.secondCount = secondCount;
        this.label = label;
        this.index = index;
        this.ratio = ratio;
        this.startCode = startCode;
        this.endCode = endCode;
        this.enabled = enabled;
        String data = this.toMessage(Channel2.ChannelType.SERIAL_PORT).text();
        if (data.length() != recordLength) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, data);
        }
    }

    public FixedRecord140(EcrPacket packet) throws FiscalException {
        String data = packet.text();
        try {
            if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
                // Offsets run one past the format positions: the D, I, #03 header is five
                // characters and channel, the first field, is read at offset 6.
                this.channel = ByteUtil.parseIntOr(data.substring(6, 7).trim(), -1);
                this.name = data.substring(7, 25).trim();
                this.code = data.substring(25, 30).trim();
                this.description = data.substring(30, 70).trim();
                // Unreadable weight and ratio fall back to 0, and integers fall back to -1. A -1
                // takes two characters in the %1d fields for channel and rank, so such a record
                // does not pass the length check below.
                this.weight = ByteUtil.parseDoubleOr(data.substring(70, 80).trim(), 0);
                this.unit = data.substring(80, 81).trim();
                this.rank = ByteUtil.parseIntOr(data.substring(81, 82).trim(), -1);
                String flgs = data.substring(82, 86).trim();
                this.flags = ByteUtil.hexToBitSet(flgs);
                this.firstCount = ByteUtil.parseIntOr(data.substring(86, 88).trim(), -1);
                this.secondCount = ByteUtil.parseIntOr(data.substring(88, 90).trim(), -1);
                this.label = data.substring(90, 108).trim();
                this.index = ByteUtil.parseIntOr(data.substring(108, 110).trim(), -1);
                this.ratio = ByteUtil.parseDoubleOr(data.substring(110, 130).trim(), 0);//20
                this.startCode = ByteUtil.parseIntOr(data.substring(130, 133).trim(), -1);
                this.endCode = ByteUtil.parseIntOr(data.substring(133, 135).trim(), -1);
                // Readiness is taken from the packet itself, not from any character of its text.
                this.enabled = packet.isComplete();
                if (this.toMessage(Channel2.ChannelType.SERIAL_PORT).text().length() != this.recordLength) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, data);
                }
            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {
                // x[0] is the I#03 prefix and the fields start at index 1. Nothing on this path is
                // length-checked.
                String x[]=data.split(";");
                this.channel = ByteUtil.parseIntOr(x[1].trim(), -1);
                this.name = x[2].trim();
                this.code = x[3].trim();
                this.description = x[4].trim();
                this.weight = ByteUtil.parseDoubleOr(x[5].trim(), 0);
                this.unit = x[6].trim();
                this.rank = ByteUtil.parseIntOr(x[7].trim(), -1);
                String flgs = x[8].trim();
                this.flags = ByteUtil.hexToBitSet(flgs);
                this.firstCount = ByteUtil.parseIntOr(x[9].trim(), -1);
                this.secondCount = ByteUtil.parseIntOr(x[10].trim(), -1);
                this.label = x[11].trim();
                this.index = ByteUtil.parseIntOr(x[12].trim(), -1);
                this.ratio = ByteUtil.parseDoubleOr(x[13].trim(), 0);
                this.startCode = ByteUtil.parseIntOr(x[14].trim(), -1);
                this.endCode = ByteUtil.parseIntOr(x[15].trim(), -1);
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
            // %-40s left-justifies the description, while the other strings are right-justified.
            // %10.0f and %20.0f round weight and ratio to whole numbers, so 12.6 prints as 13.
            // %02d zero-fills secondCount and index, so 5 prints as 05, whereas firstCount uses
            // %2d and prints 5 as a space and 5.
            String data = String.format("%s%s%s%1d%18s%5s%-40s%10.0f%1s%1d%4s%2d%02d%18s%02d%20.0f%3d%2d",
                    recordPrefix, recordType, recordCode, channel, name, code, description, weight, unit, rank,
                    ByteUtil.padLeft(ByteUtil.bitSetToHex(flags),4), firstCount, secondCount,
                    label, index, ratio, startCode, endCode);
            pkt = new EcrPacket(ByteUtil.buildFrame(data,enabled));
        }
        else if (ct==Channel2.ChannelType.FTP_MANAGER) {
            // Weight and ratio are rounded the same way as in the serial form. The only padding
            // kept is the four-character flag field.
            String data = String.format("%s%s;%d;%s;%s;%s;%.0f;%s;%d;%4s;%d;%d;%s;%d;%.0f;%d;%d;",
                    recordType, recordCode, channel, name, code, description, weight, unit, rank,
                    ByteUtil.padLeft(ByteUtil.bitSetToHex(flags),4), firstCount, secondCount,
                    label, index, ratio, startCode, endCode);
            pkt = new EcrPacket(data, enabled);
        }
        return pkt;
    }
}
