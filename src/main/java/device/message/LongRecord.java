/*
 * Immutable fiscal record with twelve data fields and block type 6, rendered by channel: a
 * fixed-width frame for the serial port, a semicolon-separated line for the FTP manager, and an
 * empty packet otherwise. The constructor stores every field, renders the serial form and throws
 * FiscalException when its text is not 381 characters. An instance therefore exists only if its
 * serial rendering has that length.
 */
package device.message;

import of.ByteUtil;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;

public class LongRecord implements FiscalRecord {

    public final String name;
    public final String address;
    public final double balance;
    public final double limit;
    public final int quantity;
    public final int count;
    public final int tax;
    public final int discount;
    public final int status;
    public final int flags;
    public final double weight;
    public final double volume;

    private final String prefix   = "D";
    private final String deviceId;
    public final int blockType = 6;
    private final boolean valid = true;
    private final int recordLength = 381;

    public LongRecord(final String deviceId, final String name, final String address,
                      final double balance, final double limit, final int quantity,final int count,
                      final int tax, final int discount,
                      final int status, final int flags, final double weight, final double volume) throws FiscalException {
        super();
        this.deviceId = deviceId;
        this.name     = name;
        this.address  = address;
        this.balance  = balance;
        this.limit    = limit;
        this.quantity = quantity;
        this.count    = count;
        this.tax      = tax;
        this.discount = discount;
        this.status   = status;
        this.flags    = flags;
        this.weight   = weight;
        this.volume   = volume;

        // toMessage reads the fields, so every assignment above must come before this call.
        String rawdata = toMessage(ChannelType.SERIAL_PORT).text();

        if (rawdata.length() != recordLength) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, rawdata);
        }
    }
    
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public EcrPacket toMessage(final ChannelType channel) {
        if (channel == ChannelType.SERIAL_PORT) {
            // Widths are minimums. Values are right-aligned and space-padded, a null string prints
            // as null, and %.0f rounds half up, so a balance of 1234.5 becomes 1235 padded to 20
            // characters. A value wider than its field, such as a 141-character name or a status
            // of 10, widens the frame and makes the constructor's length check fail.
            String form = "%s%s%1d%140s%140s%20.0f%20.0f%5d%5d%5d%5d%1d%1d%10.0f%20.0f";
            Integer boxedBlockType = Integer.valueOf(blockType);
            String data = String.format(form,
                            prefix, deviceId, boxedBlockType, name, address,
                            Double.valueOf(balance), Double.valueOf(limit),
                            Integer.valueOf(quantity), Integer.valueOf(count),
                            Integer.valueOf(tax), Integer.valueOf(discount),
                            Integer.valueOf(status), Integer.valueOf(flags),
                            Double.valueOf(weight), Double.valueOf(volume));
            return new EcrPacket(ByteUtil.buildFrame(data, true));
        }
        if (channel == ChannelType.FTP_MANAGER) {
            // The same values, but without widths, padding or the D prefix; every field, including
            // the last, ends with a semicolon.
            String form = "%s;%d;%s;%s;%.0f;%.0f;%d;%d;%d;%d;%d;%d;%.0f;%.0f;";
            Integer boxedBlockType = Integer.valueOf(blockType);
            String data = String.format(form,
                            deviceId, boxedBlockType, name, address,
                            Double.valueOf(balance), Double.valueOf(limit),
                            Integer.valueOf(quantity), Integer.valueOf(count),
                            Integer.valueOf(tax), Integer.valueOf(discount),
                            Integer.valueOf(status), Integer.valueOf(flags),
                            Double.valueOf(weight), Double.valueOf(volume));
            return new EcrPacket(data, true);
        }
        return new EcrPacket();
    }
    
}
