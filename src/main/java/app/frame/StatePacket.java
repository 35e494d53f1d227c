/*
 * Encodes and decodes a state record with a sequence digit, a two-wide count and a 20-character
 * name, over serial frames or FTP_MANAGER lines. Readiness is taken from the source packet's
 * isComplete and passed on whenever toMessage builds a packet. For serial input the constructor
 * rebuilds the frame to check its length.
 */
package app.frame;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class StatePacket implements FiscalRecord {
    
    private final String recordType = "D";
    private final String subtype = "H"; // H
    private final String tag = "#00";
    
    /**
     * 5+1+2+20 = 28 payload characters, and the framed text is 6 longer.
     */
    private final int expectedLength = 34;
    
    public final int sequence;
    public final int count;
    public final String name;
    private final boolean flag;
    
    public StatePacket(EcrPacket packet) throws FiscalException {
        String raw = packet.text();
        try {
             if (packet.getTransport() == ChannelType.SERIAL_PORT) {
                sequence = ByteUtil.parseIntOr(raw.substring(6, 7).trim(), -1);
                count = ByteUtil.parseIntOr(raw.substring(7, 9).trim(), -1);
                name = raw.substring(9, 29).trim();
                
                // flag is assigned before the check below, because toMessage reads it to build the
                // frame.
                flag = packet.isComplete();
                
                String check = this.toMessage(ChannelType.SERIAL_PORT).text();
                if (check.length() != this.expectedLength) {
                    throw new FiscalException(ErrorCode.EXCEPTION_13, raw);
                }
             } else if (packet.getTransport() == ChannelType.FTP_MANAGER) {
                // parts[0] holds the subtype and tag, and parts[1] is the sequence. The -1 limit
                // keeps the trailing empty element.
                String[] parts = raw.split(";", -1);
                sequence = ByteUtil.parseIntOr(parts[1].trim(), -1);
                count = ByteUtil.parseIntOr(parts[2].trim(), -1);
                name = parts[3].trim();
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
            // %2d space-pads the count, so 7 writes " 7". %-20s left-justifies the name, and the
            // reader trims that pad away.
            String payload = String.format(
                "%s%s%s%1d%2d%-20s",
                this.recordType,
                this.subtype,
                this.tag,
                sequence,
                count,
                name
            );
            return new EcrPacket(ByteUtil.buildFrame(payload, flag));
        } 
        else if (type == ChannelType.FTP_MANAGER) {
            // The FTP form ends with a semicolon and passes flag along as in the serial branch.
            String payload = String.format(
                "%s%s;%d;%d;%s;",
                this.subtype,
                this.tag,
                sequence,
                count,
                name
            );
            return new EcrPacket(payload, flag);
        }
        return new EcrPacket();
    }
}
