/*
 * Holds a DG#00 record of address, channel, one whole-number value and a name, and converts it
 * between a fixed-width serial frame and a ';'-separated FTP-manager line. Serial parsing reads
 * fixed offsets, then re-encodes through toMessage(SERIAL_PORT) and requires 65 characters. The
 * FTP path keeps empty fields and skips that check.
 */
package app.frame;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import of.ByteUtil;

/**
 * Record "DG#00": address, channel, a numeric value and a 40-character name.
 */
public class NameMessage implements FiscalRecord {

    private final String typeCode = "D";

    private final String subtype = "G";
    private final String prefix = "#00";
    private final boolean valid = true;

    /**
     * The body is 1+1+3+2+2+10+40 = 59 characters, plus 6 added by buildFrame.
     */
    private final int length = 65;

    public final int address;
    public final int channel;
    public final double value;
    public final String name;

    public NameMessage(EcrPacket packet) throws FiscalException {
        String text = packet.text();

        try {
            if (packet.getTransport() == ChannelType.SERIAL_PORT) {
                // An unreadable address or channel becomes -1, which %02d prints as -1 in two
                // characters, so it still passes the length check.
                this.address = ByteUtil.parseIntOr(text.substring(6, 8).trim(), -1);
                this.channel = ByteUtil.parseIntOr(text.substring(8, 10).trim(), -1);
                this.value = ByteUtil.parseDoubleOr(text.substring(10, 20).trim(), 0.0d);
                this.name = text.substring(20, 60).trim();

                if (this.toMessage(ChannelType.SERIAL_PORT).text().length() != length) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, text); //bad length
                }
                //------------------------------------------------------------------
            } else if (packet.getTransport() == ChannelType.FTP_MANAGER) {
                // The -1 limit keeps trailing empty fields, so G#00;1;2;3;; yields an empty name
                // instead of a missing tab[4].
                String[] tab = text.split(";", -1);
                this.address = ByteUtil.parseIntOr(tab[1].trim(), -1);
                this.channel = ByteUtil.parseIntOr(tab[2].trim(), -1);
                this.value = ByteUtil.parseDoubleOr(tab[3].trim(), 0.0d);
                this.name = tab[4].trim();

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
            // %02d zero-pads address and channel, so 5 prints as 05. %-40s left-aligns the name
            // with trailing spaces, which the parser trims off again.
            String buff = String.format("%s%s%s%02d%02d%10.0f%-40s"
                    , typeCode, subtype, prefix, address, channel, value, name);
            return new EcrPacket(ByteUtil.buildFrame(buff, true));
            //------------------------------------------------------------------

        } else if (receiver == ChannelType.FTP_MANAGER) {
            String buff = String.format("%s%s;%d;%d;%.0f;%s;"
                    , subtype, prefix, address, channel, value, name);
            return new EcrPacket(buff, true);
        } //------------------------------------------------------------------
        else {
            return new EcrPacket();
        }
    }

}
