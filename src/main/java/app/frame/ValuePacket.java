/*
 * Wraps one numeric value as a serial frame or an FTP_MANAGER line. It can be built from a double,
 * with a self-check that the value fits its ten-character slot. It can also be parsed from an
 * EcrPacket according to its transport. isReady returns the constant true.
 */
package app.frame;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class ValuePacket implements FiscalRecord {
    
    private final String recordType = "D";
    private final String subtype = "2";  // 2
    private final boolean valid = true;
    
    /**
     * Two type letters plus a ten-wide number give 12 payload characters, and the framed text is 6
     * longer.
     */
    private final int expectedLength = 18;
    
    public final double value;
    
    /**
     * After rounding, the value must print in at most ten characters. For example, 9999999999
     * fits, while 12345678901 or -1234567890 lengthens the frame to 19 and throws EXCEPTION_0E
     * carrying that frame.
     */
    public ValuePacket(double value) throws FiscalException {
        this.value = value;
        
        String check = this.toMessage(ChannelType.SERIAL_PORT).text();
        if (check.length() != this.expectedLength) {
            throw new FiscalException(ErrorCode.EXCEPTION_0E, check);
        }
    }
    
    public ValuePacket(EcrPacket packet) throws FiscalException {
        String raw = packet.text();
        try {
             if (packet.getTransport() == ChannelType.SERIAL_PORT) {
                // Raw indexes 3 to 12 hold the number. Unparseable text becomes 0.0.
                value = ByteUtil.parseDoubleOr(raw.substring(3, 13).trim(), 0.0);
                
                String check = this.toMessage(ChannelType.SERIAL_PORT).text();
                if (check.length() != this.expectedLength) {
                    throw new FiscalException(ErrorCode.EXCEPTION_13, raw);
                }
             } else if (packet.getTransport() == ChannelType.FTP_MANAGER) {
                // Trailing empty elements are dropped, and only parts[1] is read.
                String[] parts = raw.split(";");
                value = ByteUtil.parseDoubleOr(parts[1].trim(), 0.0);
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
            // %10.0f rounds half up to a whole number, so 2.5 is written as 3.
            String payload = String.format(
                "%s%s%10.0f",
                this.recordType,
                this.subtype,
                value
            );
            return new EcrPacket(ByteUtil.buildFrame(payload, true));
        } 
        else if (type == ChannelType.FTP_MANAGER) {
            // The FTP form applies the same rounding.
            String payload = String.format(
                "%s;%.0f;",
                this.subtype,
                value
            );
            return new EcrPacket(payload, true);
        }
        return new EcrPacket();
    }
}
