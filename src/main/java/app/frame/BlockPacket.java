/*
 * Encodes and decodes a block record with a sequence digit, a two-wide count, a 20-wide name and a
 * 123-wide label, over serial frames or FTP_MANAGER lines. Readiness is not fixed here. It comes
 * from the source packet's isComplete and is passed as the second argument whenever toMessage
 * builds a packet, so isReady and rebuilt packets agree.
 */
package app.frame;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class BlockPacket implements FiscalRecord {
    
    private final String recordType = "D";
    private final String subtype = "H"; // H
    private final String tag = "#01";
    
    /**
     * Payload widths are 5+1+2+20+123 = 151, and the framed text is 6 longer.
     */
    private final int expectedLength = 157;
    
    public final int sequence;
    public final int count;
    public final String name;
    public final String label;
    private final boolean flag;
    
    public BlockPacket(EcrPacket packet) throws FiscalException {
        String raw = packet.text();
        try {
             if (packet.getTransport() == ChannelType.SERIAL_PORT) {
                sequence = ByteUtil.parseIntOr(raw.substring(6, 7).trim(), -1);
                count = ByteUtil.parseIntOr(raw.substring(7, 9).trim(), -1);
                name = raw.substring(9, 29).trim();
                // The label takes raw indexes 29 to 151, the whole 123-character slot.
                label = raw.substring(29, 152).trim();
                
                // flag must be set before the toMessage call below, because toMessage passes it to
                // buildFrame. If it were set later, the check would run with the default false.
                flag = packet.isComplete();
                
                String check = this.toMessage(ChannelType.SERIAL_PORT).text();
                if (check.length() != this.expectedLength) {
                    throw new FiscalException(ErrorCode.EXCEPTION_13, raw);
                }
             } else if (packet.getTransport() == ChannelType.FTP_MANAGER) {
                // parts[0] is the subtype and tag prefix. The -1 limit keeps trailing empty
                // elements.
                String[] parts = raw.split(";", -1);
                sequence = ByteUtil.parseIntOr(parts[1].trim(), -1);
                count = ByteUtil.parseIntOr(parts[2].trim(), -1);
                name = parts[3].trim();
                label = parts[4].trim();
                flag = packet.isComplete();
             } else {
                 throw new FiscalException(ErrorCode.EXCEPTION_0E);
             }
        } catch (Exception e) {
            // Length failures, unknown transports and short input all leave as EXCEPTION_0E with
            // the raw text.
            throw new FiscalException(ErrorCode.EXCEPTION_0E, raw);
        }
    }

    @Override
    public boolean isReady() { return flag; }

    @Override
    public EcrPacket toMessage(ChannelType type) {
        if (type == ChannelType.SERIAL_PORT) {
            String payload = String.format(
                "%s%s%s%1d%2d%20s%123s",
                this.recordType,
                this.subtype,
                this.tag,
                sequence,
                count,
                name,
                label
            );
            return new EcrPacket(ByteUtil.buildFrame(payload, flag));
        } 
        else if (type == ChannelType.FTP_MANAGER) {
            String payload = String.format(
                "%s%s;%d;%d;%s;%s;",
                this.subtype,
                this.tag,
                sequence,
                count,
                name,
                label
            );
            // flag goes in as the second argument, as in the serial branch.
            return new EcrPacket(payload, flag);
        }
        return new EcrPacket();
    }
}
