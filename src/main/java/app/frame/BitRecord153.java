/*
 * Reads a record made of a hex flag field, two short text fields, three numbers, six more hex flag
 * fields and a text field. It can come from a fixed-width serial packet or from a
 * semicolon-separated FTP_MANAGER packet, and toMessage writes it back out in either form. The
 * serial path checks its parse by rebuilding the serial frame and requiring the frame text to be
 * 153 characters long. That check only works while the format widths in toMessage match the
 * substring offsets in the constructor. Errors met while parsing, such as a short string or a
 * missing field, are rethrown as EXCEPTION_0E with the raw packet text.
 */
package app.frame;

import java.util.BitSet;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

/**
 * Bit record 153 type
 *
 */
public class BitRecord153 implements FiscalRecord {
    private final String recordPrefix = "D";
    private final String recordType = "A";
    private final String recordCode = "#06";

    /**
     * Always true, so isReady reports the same answer for every packet, and toMessage passes true
     * when it builds a frame.
     */
    private final boolean ready = true;
    /** Expected length of the serial frame. */
    private final int recordLength = 153;
    public final String name;               //4
    public final String code;               //4
    public final int firstValue;            //4
    public final int secondValue;           //2
    public final int thirdValue;            //4
    public final BitSet flags;              //8
    public final BitSet firstFlags;
    public final BitSet secondFlags;
    public final BitSet thirdFlags;
    public final BitSet fourthFlags;
    public final BitSet fifthFlags;
    public final BitSet sixthFlags;
    /**
     * Set to an empty string by both parse paths, so the serial writer always emits 68 spaces in
     * its place.
     */
    public final String text;


    public BitRecord153(EcrPacket packet) throws FiscalException {
        String data = packet.text();
        try {
            // The first field is read at offset 6, one past the end of the five-character D, A,
            // #06 header that toMessage writes. The following fields lie back to back up to offset
            // 80, in the order and widths of the serial format string.
            if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
                this.flags = ByteUtil.hexToBitSet(data.substring(6, 14).trim());
                this.name = data.substring(14, 18).trim();
                this.code = data.substring(18, 22).trim();
                // A blank or unreadable number is stored as -1, the fallback passed to parseIntOr.
                // A value of -1 still fits the %2d and %4d widths on output.
                this.firstValue = ByteUtil.parseIntOr(data.substring(22, 26).trim(), -1);
                this.secondValue = ByteUtil.parseIntOr(data.substring(26, 28).trim(), -1);
                this.thirdValue = ByteUtil.parseIntOr(data.substring(28,32).trim(), -1);

                this.firstFlags = ByteUtil.hexToBitSet(data.substring(32, 40).trim());
                this.secondFlags = ByteUtil.hexToBitSet(data.substring(40, 48).trim());
                this.thirdFlags = ByteUtil.hexToBitSet(data.substring(48, 56).trim());
                this.fourthFlags = ByteUtil.hexToBitSet(data.substring(56, 64).trim());
                this.fifthFlags = ByteUtil.hexToBitSet(data.substring(64, 72).trim());
                this.sixthFlags = ByteUtil.hexToBitSet(data.substring(72, 80).trim());
                this.text = new String();
                // This is a round-trip check. A value wider than its format width, such as a
                // firstValue of 12345 printed by %4d, stretches the rebuilt text past 153
                // characters and lands here.
                if (this.toMessage(Channel2.ChannelType.SERIAL_PORT).text().length() != this.recordLength) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, data);
                }
            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {
                // x[0] holds the A#06 prefix that toMessage writes before the first semicolon, so
                // the fields start at index 1. This path runs no length check.
                String x[]=data.split(";");
                this.flags = ByteUtil.hexToBitSet(x[1].trim());
                this.name = x[2].trim();
                this.code = x[3].trim();
                this.firstValue = ByteUtil.parseIntOr(x[4].trim(), -1);
                this.secondValue = ByteUtil.parseIntOr(x[5].trim(), -1);
                this.thirdValue = ByteUtil.parseIntOr(x[6].trim(), -1);

                this.firstFlags = ByteUtil.hexToBitSet(x[7].trim());
                this.secondFlags = ByteUtil.hexToBitSet(x[8].trim());
                this.thirdFlags = ByteUtil.hexToBitSet(x[9].trim());
                this.fourthFlags = ByteUtil.hexToBitSet(x[10].trim());
                this.fifthFlags = ByteUtil.hexToBitSet(x[11].trim());
                this.sixthFlags = ByteUtil.hexToBitSet(x[12].trim());
                this.text = new String();
            } else {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
            }
        } catch (Exception e) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, data);
        }
    }

    @Override
    public boolean isReady() {return ready;}

    @Override
    public EcrPacket toMessage(Channel2.ChannelType ct) {
        EcrPacket pkt = new EcrPacket();
        if (ct==Channel2.ChannelType.SERIAL_PORT) {
            // %8s right-justifies each hex flag string in eight characters, matching the
            // eight-character slices read by the constructor. The empty text field takes the
            // closing 68 characters.
            String data = String.format("%s%s%s%8s%4s%4s%4d%2d%4d%8s%8s%8s%8s%8s%8s%68s",
                recordPrefix, recordType, recordCode, ByteUtil.bitSetToHex(flags), name, code, firstValue, secondValue, thirdValue,
                ByteUtil.bitSetToHex(firstFlags), ByteUtil.bitSetToHex(secondFlags), ByteUtil.bitSetToHex(thirdFlags),
                ByteUtil.bitSetToHex(fourthFlags), ByteUtil.bitSetToHex(fifthFlags), ByteUtil.bitSetToHex(sixthFlags), text);
            pkt = new EcrPacket(ByteUtil.buildFrame(data,true));

        }
        else if (ct==Channel2.ChannelType.FTP_MANAGER) {
            // Numbers are written without padding here, but each flag hex string is still padded
            // to eight characters by %8s.
            String data = String.format("%s%s;%8s;%s;%s;%d;%d;%d;%8s;%8s;%8s;%8s;%8s;%8s;%s;",
                    recordType, recordCode, ByteUtil.bitSetToHex(flags), name, code, firstValue, secondValue, thirdValue,
                    ByteUtil.bitSetToHex(firstFlags), ByteUtil.bitSetToHex(secondFlags), ByteUtil.bitSetToHex(thirdFlags),
                    ByteUtil.bitSetToHex(fourthFlags), ByteUtil.bitSetToHex(fifthFlags), ByteUtil.bitSetToHex(sixthFlags), text);
            pkt = new EcrPacket(data, true);
        }
        return pkt;
    }
}
