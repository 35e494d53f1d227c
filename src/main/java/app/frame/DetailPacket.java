/*
 * Carries a detail record of nine fields plus a readiness flag and moves it between serial frames
 * and FTP_MANAGER lines. A record can be built from values, where the constructor formats itself
 * to reject out-of-width fields. It can also be read from an EcrPacket, whose isComplete becomes
 * the flag. toMessage hands that flag on with every packet it builds, and isReady returns it.
 */
package app.frame;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class DetailPacket implements FiscalRecord {
    
    private final String recordType = "D";
    private final String subtype = "H"; // H
    private final String tag = "#50";
    
    /**
     * Payload widths are 5+1+2+40+10+1+4+2+2+4 = 71, and the framed text is 6 longer.
     */
    private final int expectedLength = 77;
    
    public final int sequence;
    public final int count;
    public final String name;
    public final String label;
    public final String code;
    public final String note;
    public final int width;
    public final int height;
    public final String comment;
    private final boolean flag;
    
    /**
     * sequence must fit one digit, and count, width and height two digits each. Every string must
     * fit its slot. For example, count 100 prints three characters and the frame becomes 78.
     */
    public DetailPacket(int sequence, int count, String name, String label, String code, String note, int width, int height, String comment, boolean flag) throws FiscalException {
        this.sequence = sequence;
        this.count = count;
        this.name = name;
        this.label = label;
        this.code = code;
        this.note = note;
        this.width = width;
        this.height = height;
        this.comment = comment;
        this.flag = flag;
        
        String check = this.toMessage(ChannelType.SERIAL_PORT).text();
        // The exception carries the formatted frame, not the arguments.
        if (check.length() != this.expectedLength) {
            throw new FiscalException(ErrorCode.EXCEPTION_0E, check);
        }
    }
    
    public DetailPacket(EcrPacket packet) throws FiscalException {
        String raw = packet.text();
        try {
             if (packet.getTransport() == ChannelType.SERIAL_PORT) {
                sequence = ByteUtil.parseIntOr(raw.substring(6, 7).trim(), -1);
                count = ByteUtil.parseIntOr(raw.substring(7, 9).trim(), -1);
                // The 40-wide name is written back left-justified, so trimming here drops its
                // trailing pad.
                name = raw.substring(9, 49).trim();
                label = raw.substring(49, 59).trim();
                code = raw.substring(59, 60).trim();
                note = raw.substring(60, 64).trim();
                width = ByteUtil.parseIntOr(raw.substring(64, 66).trim(), -1);
                height = ByteUtil.parseIntOr(raw.substring(66, 68).trim(), -1);
                comment = raw.substring(68, 72).trim();
                
                // flag is set before the length check, because toMessage reads it while building
                // the frame.
                flag = packet.isComplete();
                
                String check = this.toMessage(ChannelType.SERIAL_PORT).text();
                if (check.length() != this.expectedLength) {
                    throw new FiscalException(ErrorCode.EXCEPTION_13, raw);
                }
             } else if (packet.getTransport() == ChannelType.FTP_MANAGER) {
                // This FTP line has no tag. parts[0] is the subtype H and parts[1] is the
                // sequence.
                String[] parts = raw.split(";", -1);
                sequence = ByteUtil.parseIntOr(parts[1].trim(), -1);
                count = ByteUtil.parseIntOr(parts[2].trim(), -1);
                name = parts[3].trim();
                label = parts[4].trim();
                code = parts[5].trim();
                note = parts[6].trim();
                width = ByteUtil.parseIntOr(parts[7].trim(), -1);
                height = ByteUtil.parseIntOr(parts[8].trim(), -1);
                comment = parts[9].trim();
                flag = packet.isComplete();
             } else {
                 throw new FiscalException(ErrorCode.EXCEPTION_0E);
             }
        } catch (Exception e) {
            throw new FiscalException(ErrorCode.EXCEPTION_0E, raw);
        }
    }

    @Override
    public boolean isReady() { return flag; }

    @Override
    public EcrPacket toMessage(ChannelType type) {
        if (type == ChannelType.SERIAL_PORT) {
            // %02d zero-pads count, width and height, so width 7 writes 07. A -1 from a failed
            // parse still fills two characters there. A -1 sequence, however, needs two characters
            // in its one-wide slot and fails the check.
            String payload = String.format(
                "%s%s%s%1d%02d%-40s%10s%1s%4s%02d%02d%4s",
                this.recordType,
                this.subtype,
                this.tag,
                sequence,
                count,
                name,
                label,
                code,
                note,
                width,
                height,
                comment
            );
            return new EcrPacket(ByteUtil.buildFrame(payload, flag));
        } 
        else if (type == ChannelType.FTP_MANAGER) {
            // There are ten fields, ending on comment with no trailing semicolon, so a split
            // yields exactly the indexes 0 to 9 the reader uses.
            String payload = String.format(
                "%s;%d;%d;%s;%s;%s;%s;%d;%d;%s",
                this.subtype,
                sequence,
                count,
                name,
                label,
                code,
                note,
                width,
                height,
                comment
            );
            return new EcrPacket(payload, flag);
        }
        return new EcrPacket();
    }
}
