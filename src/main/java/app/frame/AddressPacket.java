/*
 * Reads and writes an address record in two encodings: a fixed-width serial frame and a
 * semicolon-separated FTP_MANAGER line. The EcrPacket constructor picks the layout from the
 * packet's transport and fills the final fields. For serial input it then re-encodes itself
 * through toMessage to confirm the frame length. toMessage writes the fields back out in either
 * layout, and isReady returns the constant true.
 */
package app.frame;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class AddressPacket implements FiscalRecord {
    
    private final String recordType = "D";
    private final String subtype = "A";  // A
    private final String tag = "#01"; // #01
    private final boolean valid = true;
    
    /**
     * Framed serial length. The payload widths add up to 61: 5 for D, A and #01, then
     * 1+3+2+16+16+2+8+8. This value is 6 more than that.
     */
    private final int expectedLength = 67;
    
    // Поля Address
    
    public final int sequence;
    public final int count;
    public final int index;
    public final String first;
    public final String second;
    public final int level;
    public final String third;
    public final String fourth;
    
    public AddressPacket(EcrPacket packet) throws FiscalException {
        String raw = packet.text();
        try {
             if (packet.getTransport() == ChannelType.SERIAL_PORT) {
                // Each serial offset sits one past the field's position in the toMessage payload.
                // For example, the sequence digit is payload index 5 and raw index 6. Numbers that
                // fail to parse become -1.
                sequence = ByteUtil.parseIntOr(raw.substring(6, 7).trim(), -1);
                count = ByteUtil.parseIntOr(raw.substring(7, 10).trim(), -1);
                index = ByteUtil.parseIntOr(raw.substring(10, 12).trim(), -1);
                first = raw.substring(12, 28).trim();
                second = raw.substring(28, 44).trim();
                level = ByteUtil.parseIntOr(raw.substring(44, 46).trim(), -1);
                third = raw.substring(46, 54).trim();
                fourth = raw.substring(54, 62).trim();
                
                // Round-trip check. %d and %s pad but never cut, so any value wider than its slot
                // lengthens the frame. A sequence that fails to parse becomes -1, which prints as
                // two characters in the one-wide slot and gives 68 instead of 67.
                String check = this.toMessage(ChannelType.SERIAL_PORT).text();
                if (check.length() != this.expectedLength) {
                    throw new FiscalException(ErrorCode.EXCEPTION_13, raw);
                }
             } else if (packet.getTransport() == ChannelType.FTP_MANAGER) {
                // The -1 limit keeps trailing empty elements. parts[0] holds the subtype and tag
                // prefix and is skipped. This path does no length check.
                String[] parts = raw.split(";", -1);
                sequence = ByteUtil.parseIntOr(parts[1].trim(), -1);
                count = ByteUtil.parseIntOr(parts[2].trim(), -1);
                index = ByteUtil.parseIntOr(parts[3].trim(), -1);
                first = parts[4].trim();
                second = parts[5].trim();
                level = ByteUtil.parseIntOr(parts[6].trim(), -1);
                third = parts[7].trim();
                fourth = parts[8].trim();
             } else {
                 throw new FiscalException(ErrorCode.EXCEPTION_0E);
             }
        } catch (Exception e) {
            throw new FiscalException(ErrorCode.EXCEPTION_0E, raw);
        }
    }

    @Override
    public boolean isReady() { return valid; }

    @Override
    public EcrPacket toMessage(ChannelType type) {
        if (type == ChannelType.SERIAL_PORT) {
            String payload = String.format(
                "%s%s%s%1d%3d%2d%16s%16s%2d%8s%8s",
                this.recordType,
                this.subtype,
                this.tag,
                sequence,
                count,
                index,
                first,
                second,
                level,
                third,
                fourth
            );
            return new EcrPacket(ByteUtil.buildFrame(payload, true));
        } 
        else if (type == ChannelType.FTP_MANAGER) {
            // The FTP line drops the D record type, joins subtype and tag, and ends with a
            // semicolon, so splitting it back leaves an empty last element.
            String payload = String.format(
                "%s%s;%d;%d;%d;%s;%s;%d;%s;%s;",
                this.subtype,
                this.tag,
                sequence,
                count,
                index,
                first,
                second,
                level,
                third,
                fourth
            );
            return new EcrPacket(payload, true);
        }
        // Any other channel type gets an empty packet.
        return new EcrPacket();
    }
}
