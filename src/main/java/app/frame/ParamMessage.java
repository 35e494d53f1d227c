/*
 * Holds a Dp record of an index, three whole-number amounts and five text fields, and converts it
 * between a fixed-width serial frame and a ';'-separated FTP-manager line. The field constructor
 * and the serial parse both re-encode through toMessage(SERIAL_PORT) and reject a frame that is
 * not 65 characters; FTP input skips this check. Text fields are never trimmed, so their padding
 * survives a round trip.
 */
package app.frame;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import of.ByteUtil;

public class ParamMessage implements FiscalRecord {

    private final String typeCode = "D";
    private final String subtype = "p";
    private final boolean valid = true;

    /**
     * The body is 1+1+1+3 × 10+10+4+4+5+3 = 59 characters, and the remaining 6 come from
     * buildFrame.
     */
    private final int length = 65;

    public final int index;
    public final double rate;
    public final double limit;
    public final double threshold;
    public final String textA;
    public final String textB;
    public final String textC;
    public final String textD;
    public final String textE;

    public ParamMessage(int index, double rate, double limit, double threshold, String textA, String textB, String textC, String textD, String textE) throws FiscalException {
        this.index = index;
        this.rate = rate;
        this.limit = limit;
        this.threshold = threshold;
        this.textA = textA;
        this.textB = textB;
        this.textC = textC;
        this.textD = textD;
        this.textE = textE;

        String text = this.toMessage(ChannelType.SERIAL_PORT).text();
        // An index outside 0 to 9 or a text longer than its slot lengthens the frame; for example,
        // index 12 gives 66 characters and this exception.
        if (text.length() != length) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, text); //bad length
        }
    }

    public ParamMessage(EcrPacket packet) throws FiscalException {
        String text = packet.text();
        try {

            if (packet.getTransport() == ChannelType.SERIAL_PORT) {
                // After one leading character and Dp, the index is a single untrimmed character at
                // offset 3. The amounts follow in 10-wide columns up to 34, then the texts of 10,
                // 4, 4, 5 and 3 characters up to 60.
                this.index = ByteUtil.parseIntOr(text.substring(3, 4), -1);

                this.rate = ByteUtil.parseDoubleOr(text.substring(4, 14).trim(), 0.0d);
                this.limit = ByteUtil.parseDoubleOr(text.substring(14, 24).trim(), 0.0d);
                this.threshold = ByteUtil.parseDoubleOr(text.substring(24, 34).trim(), 0.0d);

                // Texts keep their padding, so each one reformats to its exact width and passes
                // the length check below.
                this.textA = text.substring(34, 44);
                this.textB = text.substring(44, 48);
                this.textC = text.substring(48, 52);
                this.textD = text.substring(52, 57);
                this.textE = text.substring(57, 60);

                if (this.toMessage(ChannelType.SERIAL_PORT).text().length() != length) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, text); //bad length
                }
            } //------------------------------------------------------------------
            else if (packet.getTransport() == ChannelType.FTP_MANAGER) {
                // The -1 limit keeps empty fields, so an empty textE before the final ';' still
                // lands in tab[9]. The index and texts are not trimmed on this path.
                String[] tab = text.split(";", -1);
                this.index = ByteUtil.parseIntOr(tab[1], -1);
                this.rate = ByteUtil.parseDoubleOr(tab[2].trim(), 0.0d);
                this.limit = ByteUtil.parseDoubleOr(tab[3].trim(), 0.0d);
                this.threshold = ByteUtil.parseDoubleOr(tab[4].trim(), 0.0d);
                this.textA = tab[5];
                this.textB = tab[6];
                this.textC = tab[7];
                this.textD = tab[8];
                this.textE = tab[9];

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
            // %10s and the shorter string slots right-align and never cut, so any text longer than
            // its slot widens the frame.
            String buff = String.format("%s%s%d%10.0f%10.0f%10.0f%10s%4s%4s%5s%3s"
                    , typeCode, subtype, index, rate, limit, threshold, textA, textB, textC, textD, textE);
            return new EcrPacket(ByteUtil.buildFrame(buff, true));

        } else if (receiver == ChannelType.FTP_MANAGER) {
            String buff = String.format("%s;%d;%.0f;%.0f;%.0f;%s;%s;%s;%s;%s;"
                    , subtype, index, rate, limit, threshold, textA, textB, textC, textD, textE);
            return new EcrPacket(buff, true);
        } else {
            return new EcrPacket();
        }
    }

}
