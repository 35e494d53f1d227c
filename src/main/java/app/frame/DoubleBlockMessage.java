/*
 * Carries fifteen readings for the DE record and converts them between a serial frame of fifteen
 * 10-character columns and a ';'-separated FTP-manager line. The packet constructor parses either
 * by fixed offsets or by field index. For serial input only, it then re-encodes through
 * toMessage(SERIAL_PORT) and requires a 158-character result. Readings that fail to parse default
 * to 0.0 instead of rejecting the record, and both isReady and every outgoing frame report the
 * record as ready.
 */
package app.frame;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import of.ByteUtil;

/**
 * Record "DE": fifteen numeric values, fixed-width on the serial port and ';'-separated for the FTP manager.
 */
public class DoubleBlockMessage implements FiscalRecord {
    private final String typeCode = "D";

    private final String subtype = "E";
    private final boolean valid = true;

    /**
     * The type code and subtype take 2 characters and the fifteen readings take 15 × 10, which
     * makes a 152-character body. The expected 158 therefore leaves 6 characters for buildFrame.
     */
    private final int length = 158;

    public final double reading1;
    public final double reading2;
    public final double reading3;
    public final double reading4;
    public final double reading5;
    public final double reading6;
    public final double reading7;
    public final double reading8;
    public final double reading9;
    public final double reading10;
    public final double reading11;
    public final double reading12;
    public final double reading13;
    public final double reading14;
    public final double reading15;

    public DoubleBlockMessage(EcrPacket packet) throws FiscalException {
        String text = packet.text();

        try {
            if (packet.getTransport() == ChannelType.SERIAL_PORT) {
                // One character comes before the type code, so the first column spans 3-13, each
                // later column starts 10 characters on, and the last one ends at 153. A blank or
                // unreadable column yields 0.0.
                this.reading1 = ByteUtil.parseDoubleOr(text.substring(3, 13).trim(), 0.0d);
                this.reading2 = ByteUtil.parseDoubleOr(text.substring(13, 23).trim(), 0.0d);
                this.reading3 = ByteUtil.parseDoubleOr(text.substring(23, 33).trim(), 0.0d);
                this.reading4 = ByteUtil.parseDoubleOr(text.substring(33, 43).trim(), 0.0d);
                this.reading5 = ByteUtil.parseDoubleOr(text.substring(43, 53).trim(), 0.0d);
                this.reading6 = ByteUtil.parseDoubleOr(text.substring(53, 63).trim(), 0.0d);
                this.reading7 = ByteUtil.parseDoubleOr(text.substring(63, 73).trim(), 0.0d);
                this.reading8 = ByteUtil.parseDoubleOr(text.substring(73, 83).trim(), 0.0d);
                this.reading9 = ByteUtil.parseDoubleOr(text.substring(83, 93).trim(), 0.0d);
                this.reading10 = ByteUtil.parseDoubleOr(text.substring(93, 103).trim(), 0.0d);
                this.reading11 = ByteUtil.parseDoubleOr(text.substring(103, 113).trim(), 0.0d);
                this.reading12 = ByteUtil.parseDoubleOr(text.substring(113, 123).trim(), 0.0d);
                this.reading13 = ByteUtil.parseDoubleOr(text.substring(123, 133).trim(), 0.0d);
                this.reading14 = ByteUtil.parseDoubleOr(text.substring(133, 143).trim(), 0.0d);
                this.reading15 = ByteUtil.parseDoubleOr(text.substring(143, 153).trim(), 0.0d);

                // Re-encoding with %10.0f confirms that every reading fits its 10-character column
                // again. Any reading that needs more characters makes the frame longer than 158,
                // and the record is rejected.
                if (this.toMessage(ChannelType.SERIAL_PORT).text().length() != length) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, text);
                }
            //------------------------------------------------------------------
            } else if (packet.getTransport() == ChannelType.FTP_MANAGER) {
                // Field 0 is the E tag, so the readings are fields 1 to 15. Without a split limit,
                // trailing empty fields vanish, so an empty last reading leaves tab[15] missing
                // and the record is rejected. No length check runs on this path.
                String[] tab = text.split(";");

                this.reading1 = ByteUtil.parseDoubleOr(tab[1].trim(), 0.0d);
                this.reading2 = ByteUtil.parseDoubleOr(tab[2].trim(), 0.0d);
                this.reading3 = ByteUtil.parseDoubleOr(tab[3].trim(), 0.0d);
                this.reading4 = ByteUtil.parseDoubleOr(tab[4].trim(), 0.0d);
                this.reading5 = ByteUtil.parseDoubleOr(tab[5].trim(), 0.0d);
                this.reading6 = ByteUtil.parseDoubleOr(tab[6].trim(), 0.0d);
                this.reading7 = ByteUtil.parseDoubleOr(tab[7].trim(), 0.0d);
                this.reading8 = ByteUtil.parseDoubleOr(tab[8].trim(), 0.0d);
                this.reading9 = ByteUtil.parseDoubleOr(tab[9].trim(), 0.0d);
                this.reading10 = ByteUtil.parseDoubleOr(tab[10].trim(), 0.0d);
                this.reading11 = ByteUtil.parseDoubleOr(tab[11].trim(), 0.0d);
                this.reading12 = ByteUtil.parseDoubleOr(tab[12].trim(), 0.0d);
                this.reading13 = ByteUtil.parseDoubleOr(tab[13].trim(), 0.0d);
                this.reading14 = ByteUtil.parseDoubleOr(tab[14].trim(), 0.0d);
                this.reading15 = ByteUtil.parseDoubleOr(tab[15].trim(), 0.0d);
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

            // %10.0f rounds each reading to a whole number and right-aligns it in its column, so
            // fractions are lost on output; for example, 12.6 is written as 13.
            String buff = String.format("%s%s%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f"
                    , typeCode, subtype, reading1, reading2, reading3, reading4, reading5, reading6, reading7, reading8, reading9, reading10, reading11, reading12, reading13, reading14, reading15);

            return new EcrPacket(ByteUtil.buildFrame(buff, true));

            //------------------------------------------------------------------
        } else if (receiver == ChannelType.FTP_MANAGER) {
            // %.0f rounds as on the serial path but has no fixed width. The trailing ';' produces
            // an empty last field, which the parser's unlimited split discards.
            String buff = String.format("%s;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;"
                    , subtype, reading1, reading2, reading3, reading4, reading5, reading6, reading7, reading8, reading9, reading10, reading11, reading12, reading13, reading14, reading15);
            return new EcrPacket(buff, true);
        } //------------------------------------------------------------------
        else {
            return new EcrPacket();
        }
    }
}
