/*
 * Carries four integer counts and four whole-number values for the DG record, and converts them
 * between a fixed-width serial frame and a ';'-separated FTP-manager line. Parsing a serial packet
 * reads fixed offsets and then re-encodes through toMessage(SERIAL_PORT), which must come out at
 * 68 characters. FTP input is split on ';' and has no width check. Unreadable counts default to -1
 * and unreadable values default to 0.0.
 */
package app.frame;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import of.ByteUtil;

/**
 * Record "DG": four integer and four numeric values, fixed-width on the serial port and ';'-separated for the FTP manager.
 */
public class IntBlockMessage implements FiscalRecord {
    private final String typeCode = "D";

    private final String subtype = "G";
    private final boolean valid = true;

    /**
     * The body is 2 + 4 × 5 + 4 × 10 = 62 characters, which leaves 6 of the 68 for buildFrame.
     */
    private final int length = 68;

    public final int count1;
    public final int count2;
    public final int count3;
    public final int count4;
    public final double value1;
    public final double value2;
    public final double value3;
    public final double value4;

    public IntBlockMessage(EcrPacket packet) throws FiscalException {
        String text = packet.text();

        try {
            if (packet.getTransport() == ChannelType.SERIAL_PORT) {
                // After one leading character and DG, the counts sit in 5-wide columns from 3 to
                // 23 and the values in 10-wide columns from 23 to 63.
                this.count1 = ByteUtil.parseIntOr(text.substring(3, 8).trim(), -1);
                this.count2 = ByteUtil.parseIntOr(text.substring(8, 13).trim(), -1);
                this.count3 = ByteUtil.parseIntOr(text.substring(13, 18).trim(), -1);
                this.count4 = ByteUtil.parseIntOr(text.substring(18, 23).trim(), -1);
                this.value1 = ByteUtil.parseDoubleOr(text.substring(23, 33).trim(), 0.0d);
                this.value2 = ByteUtil.parseDoubleOr(text.substring(33, 43).trim(), 0.0d);
                this.value3 = ByteUtil.parseDoubleOr(text.substring(43, 53).trim(), 0.0d);
                this.value4 = ByteUtil.parseDoubleOr(text.substring(53, 63).trim(), 0.0d);

                // A count left at -1 still fits its %5d column, so an unreadable count passes this
                // check.
                if (this.toMessage(ChannelType.SERIAL_PORT).text().length() != length) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, text);
                }
            //------------------------------------------------------------------
            } else if (packet.getTransport() == ChannelType.FTP_MANAGER) {
                // Field 0 is the G tag, the counts are fields 1 to 4 and the values are fields 5
                // to 8. An empty trailing field is dropped by split and causes rejection.
                String[] tab = text.split(";");

                this.count1 = ByteUtil.parseIntOr(tab[1].trim(), -1);
                this.count2 = ByteUtil.parseIntOr(tab[2].trim(), -1);
                this.count3 = ByteUtil.parseIntOr(tab[3].trim(), -1);
                this.count4 = ByteUtil.parseIntOr(tab[4].trim(), -1);
                this.value1 = ByteUtil.parseDoubleOr(tab[5].trim(), 0.0d);
                this.value2 = ByteUtil.parseDoubleOr(tab[6].trim(), 0.0d);
                this.value3 = ByteUtil.parseDoubleOr(tab[7].trim(), 0.0d);
                this.value4 = ByteUtil.parseDoubleOr(tab[8].trim(), 0.0d);

            } else {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
            }

        } catch (Exception e) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, text);
        }

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public EcrPacket toMessage(ChannelType receiver) {
        if (receiver == ChannelType.SERIAL_PORT) {
            // %10.0f drops fractions on output; for example, 7.4 prints as 7 right-aligned in ten
            // characters.
            String buff = String.format("%s%s%5d%5d%5d%5d%10.0f%10.0f%10.0f%10.0f"
                    , typeCode, subtype, count1, count2, count3, count4, value1, value2, value3, value4);
            return new EcrPacket(ByteUtil.buildFrame(buff, true));
            //------------------------------------------------------------------

        } else if (receiver == ChannelType.FTP_MANAGER) {
            String buff = String.format("%s;%d;%d;%d;%d;%.0f;%.0f;%.0f;%.0f;"
                    , subtype, count1, count2, count3, count4, value1, value2, value3, value4);
            return new EcrPacket(buff, true);
        } //------------------------------------------------------------------
        else {
            return new EcrPacket();
        }
    }
}
