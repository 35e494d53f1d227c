/*
 * Decodes and re-encodes an extended status record of four hexadecimal values and five flag bytes
 * held as BitSets, over serial frames or FTP_MANAGER lines. Numbers are read with radix 16 and
 * written back in upper-case hex. Flag bytes go through ByteUtil.hexToBitSet when read and
 * bitSetToHex when written. The reserved block and trailing padding are never taken from input:
 * both are set to runs of zeros, so toMessage writes zeros there whatever arrived. isReady returns
 * the constant true.
 */
package app.frame;

import java.util.BitSet;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class ExtendedStatusPacket implements FiscalRecord {
    
    private final String recordType = "D";
    private final String recordSubtype = "s";  // s
    private final boolean valid = true;
    
    /**
     * The payload is 2 type letters, four 2-wide hex fields, 12 reserved, five 2-wide flag fields
     * and 10 padding, which is 42 characters. The framed text is 6 longer.
     */
    private final int expectedLength = 48;
    
    // Поля
    
    public final int channel;
    public final int gain;
    public final int offset;
    public final int mode;
    private final String reserved;
    
    public final BitSet firstFlags;
    public final BitSet secondFlags;
    public final BitSet thirdFlags;
    public final BitSet fourthFlags;
    public final BitSet fifthFlags;
    
    private final String padding;
    
    public ExtendedStatusPacket(EcrPacket packet) throws FiscalException {
        String raw = packet.text();
        try {
             if (packet.getTransport() == ChannelType.SERIAL_PORT) {
                // Each value is two hex digits, so "1F" reads as 31. There is no fallback value: a
                // bad digit throws and ends as EXCEPTION_0E.
                channel = Integer.parseInt(raw.substring(3, 5).trim(), 16);
                gain = Integer.parseInt(raw.substring(5, 7).trim(), 16);
                offset = Integer.parseInt(raw.substring(7, 9).trim(), 16);
                mode = Integer.parseInt(raw.substring(9, 11).trim(), 16);
                // Raw indexes 11 to 22 are not read. reserved is twelve zeros in both branches.
                reserved = "000000000000";
                // Flags start at raw index 23, past the twelve unread characters.
                firstFlags = ByteUtil.hexToBitSet(raw.substring(23, 25).trim());
                secondFlags = ByteUtil.hexToBitSet(raw.substring(25, 27).trim());
                thirdFlags = ByteUtil.hexToBitSet(raw.substring(27, 29).trim());
                fourthFlags = ByteUtil.hexToBitSet(raw.substring(29, 31).trim());
                fifthFlags = ByteUtil.hexToBitSet(raw.substring(31, 33).trim());
                // Raw text from index 33 onward is not read. padding is ten zeros in both
                // branches.
                padding = "0000000000";
                
                // A value above 0xFF becomes three hex digits in a two-wide slot. For example, 256
                // writes 100 and the frame grows to 49, which fails here.
                String check = this.toMessage(ChannelType.SERIAL_PORT).text();
                if (check.length() != this.expectedLength) {
                    throw new FiscalException(ErrorCode.EXCEPTION_13, raw);
                }
             } else if (packet.getTransport() == ChannelType.FTP_MANAGER) {
                // Without the -1 limit, trailing empty elements are dropped, but only indexes 1 to
                // 10 are read. parts[5], the reserved field, is skipped, and parts[11] is not
                // read.
                String[] parts = raw.split(";");
                channel = Integer.parseInt(parts[1].trim(), 16);
                gain = Integer.parseInt(parts[2].trim(), 16);
                offset = Integer.parseInt(parts[3].trim(), 16);
                mode = Integer.parseInt(parts[4].trim(), 16);
                reserved = "000000000000";
                firstFlags = ByteUtil.hexToBitSet(parts[6].trim());
                secondFlags = ByteUtil.hexToBitSet(parts[7].trim());
                thirdFlags = ByteUtil.hexToBitSet(parts[8].trim());
                fourthFlags = ByteUtil.hexToBitSet(parts[9].trim());
                fifthFlags = ByteUtil.hexToBitSet(parts[10].trim());
                padding = "0000000000";
             } else {
                 throw new FiscalException(ErrorCode.EXCEPTION_0E);
             }
        } catch (Exception e) {
            // Errors from parseInt, hexToBitSet, short input and the length check all leave as
            // EXCEPTION_0E with the raw text.
            throw new FiscalException(ErrorCode.EXCEPTION_0E, raw);
        }
    }

    @Override
    public boolean isReady() { return valid; }

    @Override
    public EcrPacket toMessage(ChannelType type) {
        if (type == ChannelType.SERIAL_PORT) {
            // %2s pads single hex digits with a space, not a zero. For example, 10 writes " A",
            // and the reader's trim removes that space.
            String payload = String.format(
                "%s%s%2s%2s%2s%2s%12s%2s%2s%2s%2s%2s%10s",
                this.recordType,
                this.recordSubtype,
                Integer.toHexString(channel).toUpperCase(),
                Integer.toHexString(gain).toUpperCase(),
                Integer.toHexString(offset).toUpperCase(),
                Integer.toHexString(mode).toUpperCase(),
                reserved,
                ByteUtil.bitSetToHex(firstFlags),
                ByteUtil.bitSetToHex(secondFlags),
                ByteUtil.bitSetToHex(thirdFlags),
                ByteUtil.bitSetToHex(fourthFlags),
                ByteUtil.bitSetToHex(fifthFlags),
                padding
            );
            return new EcrPacket(ByteUtil.buildFrame(payload, true));
        }
        if (type == ChannelType.FTP_MANAGER) {
            String payload = String.format(
                "%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;",
                this.recordSubtype,
                Integer.toHexString(channel).toUpperCase(),
                Integer.toHexString(gain).toUpperCase(),
                Integer.toHexString(offset).toUpperCase(),
                Integer.toHexString(mode).toUpperCase(),
                reserved,
                ByteUtil.bitSetToHex(firstFlags),
                ByteUtil.bitSetToHex(secondFlags),
                ByteUtil.bitSetToHex(thirdFlags),
                ByteUtil.bitSetToHex(fourthFlags),
                ByteUtil.bitSetToHex(fifthFlags),
                padding
            );
            return new EcrPacket(payload, true);
        }
        return new EcrPacket();
    }
    
}
