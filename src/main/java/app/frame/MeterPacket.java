/*
 * Reads and writes a meter record holding a four-character name, a twelve-character code and an
 * amount, as a serial frame or an FTP_MANAGER line. The EcrPacket constructor chooses the layout
 * by transport. For serial input it rebuilds the frame through toMessage to check its length.
 * isReady returns the constant true.
 */
package app.frame;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class MeterPacket implements FiscalRecord {
    
    private final String recordType = "D";
    private final String subtype = "A";  // A
    private final String tag = "#09"; // #09
    private final boolean valid = true;
    
    /**
     * The payload is 5 for D, A and #09, plus 4 + 12 + 20, which is 41 characters. The framed text
     * is 6 longer.
     */
    private final int expectedLength = 47;
    
    // Поля Meter
    
    public final String name;
    public final String code;
    public final double amount;
    
    public MeterPacket(EcrPacket packet) throws FiscalException {
        String raw = packet.text();
        try {
             if (packet.getTransport() == ChannelType.SERIAL_PORT) {
                name = raw.substring(6, 10).trim();
                code = raw.substring(10, 22).trim();
                // Unparseable text gives 0.0 rather than an error.
                amount = ByteUtil.parseDoubleOr(raw.substring(22, 42).trim(), 0.0);
                
                String check = this.toMessage(ChannelType.SERIAL_PORT).text();
                if (check.length() != this.expectedLength) {
                    throw new FiscalException(ErrorCode.EXCEPTION_13, raw);
                }
             } else if (packet.getTransport() == ChannelType.FTP_MANAGER) {
                // parts[0] is the subtype and tag. The split drops trailing empty elements, and
                // only indexes 1 to 3 are read.
                String[] parts = raw.split(";");
                name = parts[1].trim();
                code = parts[2].trim();
                amount = ByteUtil.parseDoubleOr(parts[3].trim(), 0.0);
             } else {
                 throw new FiscalException(ErrorCode.EXCEPTION_0E);
             }
        } catch (Exception e) {
            // Index errors and the length failure above leave as EXCEPTION_0E with the raw text.
            throw new FiscalException(ErrorCode.EXCEPTION_0E, raw);
        }
    }

    @Override
    public boolean isReady() { return valid; }

    @Override
    public EcrPacket toMessage(ChannelType type) {
        if (type == ChannelType.SERIAL_PORT) {
            // %20.0f writes the amount with no decimals, rounding half up, so 12.5 writes 13. A
            // fraction read from input is not kept in any output.
            String payload = String.format(
                "%s%s%s%4s%12s%20.0f",
                this.recordType,
                this.subtype,
                this.tag,
                name,
                code,
                amount
            );
            return new EcrPacket(ByteUtil.buildFrame(payload, true));
        } 
        else if (type == ChannelType.FTP_MANAGER) {
            // The FTP form rounds the amount the same way.
            String payload = String.format(
                "%s%s;%s;%s;%.0f;",
                this.subtype,
                this.tag,
                name,
                code,
                amount
            );
            return new EcrPacket(payload, true);
        }
        return new EcrPacket();
    }
}
