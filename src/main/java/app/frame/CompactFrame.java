/*
 * Parses and builds an "H" record of seven fields, in two forms: a fixed-width serial line and a
 * semicolon-separated line for the FTP_MANAGER channel. Both constructors end by rendering the
 * record for SERIAL_PORT through toMessage and comparing that length with frameLength, so a value
 * wider than its column is rejected when the object is built. The parser chooses the layout from
 * the packet's transport. ackRequired comes from the caller or from packet.isComplete(), and it
 * feeds both buildFrame and isReady.
 */
package app.frame;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class CompactFrame implements FiscalRecord {

    private final String recordPrefix = "D";
    private final String recordCode = "H";
    /**
     * The serial body formatted in toMessage is 40 characters when every value fits its width, so
     * this length is reached only if buildFrame adds six. A busId of 12 under %1d, a unitId of 123
     * under %02d, or a textOne longer than 18 characters widens the body and fails the check.
     */
    private final int frameLength = 46;
    private final boolean ackRequired;

    // === [ Fields ] ===

    public final int busId;                 // 1n
    public final int unitId;                // 2n
    public final String textOne;            // 18s
    public final String textTwo;            // 10s
    public final String textThree;          //  1s
    public final String textFour;           //  4s
    public final int checkCode;             //  2n

    // === [ Init ] ===

    public CompactFrame(
            int busId,
            int unitId,
            String textOne,
            String textTwo,
            String textThree,
            String textFour,
            int checkCode,
            boolean ackRequired
    ) throws FiscalException {

        this.busId = busId;
        this.unitId = unitId;
        this.textOne = textOne;
        this.textTwo = textTwo;
        this.textThree = textThree;
        this.textFour = textFour;
        this.checkCode = checkCode;
        // This has to be set before the toMessage call below, because toMessage passes it to
        // buildFrame; read earlier, it would still hold its default false.
        this.ackRequired = ackRequired;

        String data = this.toMessage(Channel2.ChannelType.SERIAL_PORT).text();

        if (data.length() != frameLength) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, data);
        }
    }

    // === [ Parser ] ===

    public CompactFrame(EcrPacket packet) throws FiscalException {

        String data = packet.text();

        try {
            if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {

                // Serial columns are fixed: busId at index 3, unitId at 4–5, the texts at 6–23,
                // 24–33, 34 and 35–38, and checkCode at 39–40. The -1 given to parseIntOr is the
                // fallback for numeric columns.
                busId = ByteUtil.parseIntOr(data.substring(3, 4).trim(), - 1);
                unitId = ByteUtil.parseIntOr(data.substring(4, 6).trim(), - 1);
                textOne = data.substring(6, 24).trim();
                textTwo = data.substring(24, 34).trim();
                textThree = data.substring(34, 35).trim();
                textFour = data.substring(35, 39).trim();
                checkCode = ByteUtil.parseIntOr(data.substring(39, 41).trim(), - 1);
                ackRequired = packet.isComplete();

                // Re-rendering checks the widths: if busId fell back to -1, it prints as two
                // characters under %1d, so the body grows by one and this throws.
                if (this.toMessage(Channel2.ChannelType.SERIAL_PORT).text().length() != frameLength) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, data);
                }

            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

                // Plain split drops trailing empty parts, and frame[0] holds the record code, so
                // values start at index 1. A line with fewer than eight parts fails on an index
                // and ends in the catch below; this path has no length check.
                final String[] frame = data.split(";");

                busId = ByteUtil.parseIntOr(frame[1].trim(), - 1);
                unitId = ByteUtil.parseIntOr(frame[2].trim(), - 1);
                textOne = frame[3].trim();
                textTwo = frame[4].trim();
                textThree = frame[5].trim();
                textFour = frame[6].trim();
                checkCode = ByteUtil.parseIntOr(frame[7].trim(), - 1);
                ackRequired = packet.isComplete();

            } else {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
            }
        } catch (Exception e) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, data);
        }
    }

    @Override
    public boolean isReady() {
        return ackRequired;
    }

    @Override
    public EcrPacket toMessage(Channel2.ChannelType transport) {

        if (transport == Channel2.ChannelType.SERIAL_PORT) {

            final String data = String.format(
                    "%s%s%1d%02d%-18s%10s%1s%4s%02d",
                    recordPrefix,
                    recordCode,
                    busId,
                    unitId,
                    textOne,
                    textTwo,
                    textThree,
                    textFour,
                    checkCode
            );

            return new EcrPacket(ByteUtil.buildFrame(data, ackRequired));

        } else if (transport == Channel2.ChannelType.FTP_MANAGER) {

            // The FTP form has no prefix or padding and ends with a semicolon; busId 1, unitId 2
            // and checkCode 7 give a line starting "H;1;2;" and ending ";7;".
            final String data = String.format(
                    "%s;%d;%d;%s;%s;%s;%s;%d;",
                    recordCode,
                    busId,
                    unitId,
                    textOne,
                    textTwo,
                    textThree,
                    textFour,
                    checkCode
            );

            return new EcrPacket(data, ackRequired);
        }

        return new EcrPacket();
    }
}
