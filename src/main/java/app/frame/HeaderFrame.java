/*
 * Parses the "H" record in its "#02" layout, which carries two numbers and two texts, and renders
 * it back for SERIAL_PORT or FTP_MANAGER. It shares the record letter with CompactFrame but places
 * "#02" after it, so its serial fields begin at index 6 instead of 3. It is built only from a
 * packet. The serial path is length-checked through toMessage; the FTP path is not. isReady and
 * the frame builders both use ackRequired, which is taken from packet.isComplete().
 */
package app.frame;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class HeaderFrame implements FiscalRecord {

    private final String recordPrefix = "D";
    private final String recordCode = "H";
    private final String frameVersion = "#02";
    /**
     * The body is 68 characters when the values fit (5 header, 1 busId, 2 unitId, then 20 and 40
     * for the texts), so the check looks for six more after buildFrame.
     */
    private final int frameLength = 74;
    private final boolean ackRequired;

    // === [ Fields ] ===

    public final int busId;                 // 1n
    public final int unitId;                // 2n
    public final String textOne;            // 20s
    public final String textTwo;            // 40s

    // === [ Parser ] ===

    public HeaderFrame(EcrPacket packet) throws FiscalException {

        String data = packet.text();

        try {
            if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {

                busId = ByteUtil.parseIntOr(data.substring(6, 7).trim(), - 1);
                unitId = ByteUtil.parseIntOr(data.substring(7, 9).trim(), - 1);
                textOne = data.substring(9, 29).trim();
                textTwo = data.substring(29, 69).trim();
                // This is assigned before the length check because toMessage passes it to
                // buildFrame.
                ackRequired = packet.isComplete();

                if (this.toMessage(Channel2.ChannelType.SERIAL_PORT).text().length() != frameLength) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, data);
                }

            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

                // Parts 1–4 carry the fields, with "H#02" in part 0. The -1 limit keeps an empty
                // textTwo as a part, so frame[4] still exists.
                final String[] frame = data.split(";", -1);

                busId = ByteUtil.parseIntOr(frame[1].trim(), - 1);
                unitId = ByteUtil.parseIntOr(frame[2].trim(), - 1);
                textOne = frame[3].trim();
                textTwo = frame[4].trim();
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

            // unitId uses %2d, so 5 prints as " 5" with a space rather than "05"; both texts are
            // right-aligned.
            final String data = String.format(
                    "%s%s%s%1d%2d%20s%40s",
                    recordPrefix,
                    recordCode,
                    frameVersion,
                    busId,
                    unitId,
                    textOne,
                    textTwo
            );

            return new EcrPacket(ByteUtil.buildFrame(data, ackRequired));

        } else if (transport == Channel2.ChannelType.FTP_MANAGER) {

            final String data = String.format(
                    "%s%s;%d;%d;%s;%s;",
                    recordCode,
                    frameVersion,
                    busId,
                    unitId,
                    textOne,
                    textTwo
            );

            return new EcrPacket(data, ackRequired);
        }

        return new EcrPacket();
    }
}
