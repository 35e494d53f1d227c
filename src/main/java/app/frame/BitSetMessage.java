/*
 * Holds one Dq#00 record and converts it between a fixed-width serial-port frame and a
 * ';'-separated FTP-manager line. The field constructor and the serial parse both re-encode
 * through toMessage(SERIAL_PORT) and reject the record when the frame is not 38 characters, so
 * toMessage also checks field widths. The enabled flag is taken from packet completeness when
 * parsing, is passed into every outgoing frame or packet, and is what isReady reports.
 */
package app.frame;

import fiscal4.FiscalRecord;
import java.util.BitSet;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import of.ByteUtil;

/**
 * Record "Dq#00": address, channel, level, a 20-character name and a hex-coded bit set.
 */
public class BitSetMessage implements FiscalRecord {

    private final String typeCode = "D";

    private final String subtype = "q";
    private final String prefix = "#00";

    /**
     * The formatted body is 1+1+3+1+2+2+20+2 = 32 characters, so this expected length leaves 6
     * characters for buildFrame.
     */
    private final int length = 38;

    public final int address;
    public final int channel;
    public final int level;
    public final String name; //name has 20 chars only
    public final BitSet flags;
    private final boolean enabled;

    public BitSetMessage(int address, int channel, int level, String name, BitSet flags, boolean enabled) throws FiscalException {
        this.address = address;
        this.channel = channel;
        this.level = level;
        this.name = name;
        this.flags = flags;
        this.enabled = enabled;

        //sprawdzenie poprawnosci dlugosci komunikatu
        String text = this.toMessage(Channel2.ChannelType.SERIAL_PORT).text();
        // A field wider than its format slot lengthens the frame. For example, address 12 prints
        // two digits under %1d, which gives 39 characters and this exception.
        if (text.length() != length) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, text); //bad length
        }
    }

    public BitSetMessage(EcrPacket packet) throws FiscalException {
        String text = packet.text();

        try {
            if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
                // The offsets assume one character before the type code: D is at 1, q at 2 and #00
                // at 3-5, so address is at 6, channel at 7-8, level at 9-10, name at 11-30 and the
                // hex flags at 31-32. An unreadable address becomes -1, which needs two characters
                // in its one-digit slot and so fails the length check below.
                this.address = ByteUtil.parseIntOr(text.substring(6, 7).trim(), -1);
                this.channel = ByteUtil.parseIntOr(text.substring(7, 9).trim(), -1);
                this.level = ByteUtil.parseIntOr(text.substring(9, 11).trim(), -1);
                this.name = text.substring(11, 31).trim();
                this.flags = ByteUtil.hexToBitSet(text.substring(31, 33).trim());
                this.enabled = packet.isComplete();

                if (this.toMessage(Channel2.ChannelType.SERIAL_PORT).text().length() != length) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, text); //bad length
                }
                //------------------------------------------------------------------
            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {
                // Field 0 holds the q#00 tag. Without a limit, split drops trailing empty fields,
                // so an empty hex field leaves tab[5] missing and the record is rejected. No
                // length check runs on this path.
                String[] tab = text.split(";");
                this.address = ByteUtil.parseIntOr(tab[1].trim(), -1);
                this.channel = ByteUtil.parseIntOr(tab[2].trim(), -1);
                this.level = ByteUtil.parseIntOr(tab[3].trim(), -1);
                this.name = tab[4].trim();
                this.flags = ByteUtil.hexToBitSet(tab[5].trim());
                this.enabled = packet.isComplete();

            } else {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
            }

        } catch (Exception e) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, text);
        }

    }

    @Override
    public boolean isReady() {
        return enabled;
    }

    @Override
    public EcrPacket toMessage(Channel2.ChannelType receiver) {
        if (receiver == Channel2.ChannelType.SERIAL_PORT) {

            String bitStr = ByteUtil.bitSetToHex(flags);
            // Pads a one-digit hex value with a leading zero, so A becomes 0A and fills the
            // two-character flag slot. A longer hex string overflows the slot and fails the length
            // check.
            String bitStrWithZero = bitStr.length() < 2 ? String.format("0%s", bitStr) : bitStr;
            // %20s right-aligns the name with leading spaces, which the parser trims off again.
            String buff = String.format("%s%s%s%1d%2d%2d%20s%2s"
                    , typeCode, subtype, prefix, address, channel, level, name, bitStrWithZero.length() < 2 ? "0" + bitStrWithZero : bitStrWithZero);

            return new EcrPacket(ByteUtil.buildFrame(buff, enabled));

            //------------------------------------------------------------------
        } else if (receiver == Channel2.ChannelType.FTP_MANAGER) {

            String buff = String.format("%s%s;%d;%d;%d;%s;%s;"
                    , subtype, prefix, address, channel, level, name, ByteUtil.bitSetToHex(flags));
            return new EcrPacket(buff, enabled);

        } //------------------------------------------------------------------
        else {
            return new EcrPacket();
        }

    }

}
