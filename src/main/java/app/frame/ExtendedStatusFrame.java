/*
 * Parses a 30-field "G" status record of version "#01" and renders it back as a serial line or an
 * FTP_MANAGER line. Only a packet constructor exists. It reads fixed columns from a serial line or
 * positional parts from a semicolon line, and on the serial path it re-renders through toMessage
 * and compares the length with frameLength. Flag fields are held as BitSets converted through
 * ByteUtil's hex helpers. Numeric fields use the fallbacks -1 and 0.0 passed to parseIntOr and
 * parseDoubleOr.
 */
package app.frame;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

import java.util.BitSet;

public class ExtendedStatusFrame implements FiscalRecord {

    private final String recordPrefix = "D";
    private final String recordCode = "G";
    private final String frameVersion = "#01";
    private final boolean checksumEnabled = true;
    /**
     * The serial body adds up to 239 characters when each value fits its width: header 5, ids 4,
     * siteName 40, hex flags 14, codes 16, ten 4-digit integers 40 and twelve 10-column doubles
     * 120. The check therefore expects six more from buildFrame.
     */
    private final int frameLength = 245;

    /**
     * Both ids are written with %02d, so two digits fit; the -1 fallback also prints in exactly
     * two characters.
     */
    public final int stationId;                 // 2n
    public final int unitId;                    // 2n
    public final double amount;                 // 10n
    public final String siteName;               // 40s
    /**
     * This is written through bitSetToHex into a 2-character column, while modeFlags and
     * alarmFlags get 4 and 8. A shorter hex string is padded on the left with spaces, which the
     * parser's trim removes.
     */
    public final BitSet statusFlags;            // 2s
    /**
     * codeOne and codeTwo are right-aligned in 8 columns each. A longer string is not cut; it
     * widens the line.
     */
    public final String codeOne;                // 8s
    public final String codeTwo;                // 8s
    public final BitSet modeFlags;              // 4s
    public final BitSet alarmFlags;             // 8s
    public final double valueOne;               // 10n
    public final double valueTwo;               // 10n
    public final double valueThree;             // 10n
    /**
     * countOne, countTwo and the index fields use %4d with space padding, so the -1 fallback
     * prints as "  -1" and still fits.
     */
    public final int countOne;                  // 4n
    public final int countTwo;                  // 4n
    public final double readingOne;             // 10n
    public final double readingTwo;             // 10n
    public final double readingThree;           // 10n
    public final double readingFour;            // 10n
    public final double readingFive;            // 10n
    public final double readingSix;             // 10n
    public final double readingSeven;           // 10n
    public final double readingEight;           // 10n
    public final int indexOne;                  // 4n
    public final int indexTwo;                  // 4n
    public final int indexThree;                // 4n
    public final int indexFour;                 // 4n
    public final int indexFive;                 // 4n
    public final int indexSix;                  // 4n
    public final int indexSeven;                // 4n
    public final int indexEight;                // 4n

    public ExtendedStatusFrame(EcrPacket packet) throws FiscalException {

        String data = packet.text();

        try {
            if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {

                // Columns run contiguously from index 6 to 239 in the same order and widths as the
                // format in toMessage; for example, amount is at 10–19 and siteName at 20–59.
                stationId = ByteUtil.parseIntOr(data.substring(6, 8).trim(), - 1);
                unitId = ByteUtil.parseIntOr(data.substring(8, 10).trim(), - 1);
                // Doubles fall back to 0.0 and ints to -1 through the second argument of the parse
                // helpers, and those fallbacks are what toMessage later renders.
                amount = ByteUtil.parseDoubleOr(data.substring(10, 20).trim(), 0.0);
                siteName = data.substring(20,  60).trim();
                statusFlags = ByteUtil.hexToBitSet(data.substring(60, 62).trim());
                codeOne = data.substring(62, 70).trim();
                codeTwo = data.substring(70, 78).trim();
                // hexToBitSet reads the trimmed hex column; on output, toMessage uses bitSetToHex.
                modeFlags = ByteUtil.hexToBitSet(data.substring(78, 82).trim());
                alarmFlags = ByteUtil.hexToBitSet(data.substring(82, 90).trim());
                valueOne = ByteUtil.parseDoubleOr(data.substring(90, 100).trim(), 0.0);
                valueTwo = ByteUtil.parseDoubleOr(data.substring(100, 110).trim(), 0.0);
                valueThree = ByteUtil.parseDoubleOr(data.substring(110, 120).trim(), 0.0);
                countOne = ByteUtil.parseIntOr(data.substring(120, 124).trim(), - 1);
                countTwo = ByteUtil.parseIntOr(data.substring(124, 128).trim(), - 1);
                readingOne = ByteUtil.parseDoubleOr(data.substring(128, 138).trim(), 0.0);
                readingTwo = ByteUtil.parseDoubleOr(data.substring(138, 148).trim(), 0.0);
                readingThree = ByteUtil.parseDoubleOr(data.substring(148, 158).trim(), 0.0);
                readingFour = ByteUtil.parseDoubleOr(data.substring(158, 168).trim(), 0.0);
                readingFive = ByteUtil.parseDoubleOr(data.substring(168, 178).trim(), 0.0);
                readingSix = ByteUtil.parseDoubleOr(data.substring(178, 188).trim(), 0.0);
                readingSeven = ByteUtil.parseDoubleOr(data.substring(188, 198).trim(), 0.0);
                readingEight = ByteUtil.parseDoubleOr(data.substring(198, 208).trim(), 0.0);
                indexOne = ByteUtil.parseIntOr(data.substring(208, 212).trim(), - 1);
                indexTwo = ByteUtil.parseIntOr(data.substring(212, 216).trim(), - 1);
                indexThree = ByteUtil.parseIntOr(data.substring(216, 220).trim(), - 1);
                indexFour = ByteUtil.parseIntOr(data.substring(220, 224).trim(), - 1);
                indexFive = ByteUtil.parseIntOr(data.substring(224, 228).trim(), - 1);
                indexSix = ByteUtil.parseIntOr(data.substring(228, 232).trim(), - 1);
                indexSeven = ByteUtil.parseIntOr(data.substring(232, 236).trim(), - 1);
                indexEight = ByteUtil.parseIntOr(data.substring(236, 240).trim(), - 1);

                // Re-rendering catches widths the substring reads cannot: a reading of 12345678901
                // needs eleven characters under %10.0f and pushes the length past 245.
                if (this.toMessage(Channel2.ChannelType.SERIAL_PORT).text().length() != frameLength) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, data);
                }

            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

                // The -1 limit keeps trailing empty parts, so an empty indexEight still occupies
                // frame[30]. No length check follows on this path, so column widths are not
                // enforced for FTP input.
                final String[] frame = data.split(";", -1);

                stationId = ByteUtil.parseIntOr(frame[1].trim(), - 1);
                unitId = ByteUtil.parseIntOr(frame[2].trim(), - 1);
                amount = ByteUtil.parseDoubleOr(frame[3].trim(), 0.0);
                siteName = frame[4].trim();
                statusFlags = ByteUtil.hexToBitSet(frame[5].trim());
                codeOne = frame[6].trim();
                codeTwo = frame[7].trim();
                modeFlags = ByteUtil.hexToBitSet(frame[8].trim());
                alarmFlags = ByteUtil.hexToBitSet(frame[9].trim());
                valueOne = ByteUtil.parseDoubleOr(frame[10].trim(), 0.0);
                valueTwo = ByteUtil.parseDoubleOr(frame[11].trim(), 0.0);
                valueThree = ByteUtil.parseDoubleOr(frame[12].trim(), 0.0);
                countOne = ByteUtil.parseIntOr(frame[13].trim(), - 1);
                countTwo = ByteUtil.parseIntOr(frame[14].trim(), - 1);
                readingOne = ByteUtil.parseDoubleOr(frame[15].trim(), 0.0);
                readingTwo = ByteUtil.parseDoubleOr(frame[16].trim(), 0.0);
                readingThree = ByteUtil.parseDoubleOr(frame[17].trim(), 0.0);
                readingFour = ByteUtil.parseDoubleOr(frame[18].trim(), 0.0);
                readingFive = ByteUtil.parseDoubleOr(frame[19].trim(), 0.0);
                readingSix = ByteUtil.parseDoubleOr(frame[20].trim(), 0.0);
                readingSeven = ByteUtil.parseDoubleOr(frame[21].trim(), 0.0);
                readingEight = ByteUtil.parseDoubleOr(frame[22].trim(), 0.0);
                indexOne = ByteUtil.parseIntOr(frame[23].trim(), - 1);
                indexTwo = ByteUtil.parseIntOr(frame[24].trim(), - 1);
                indexThree = ByteUtil.parseIntOr(frame[25].trim(), - 1);
                indexFour = ByteUtil.parseIntOr(frame[26].trim(), - 1);
                indexFive = ByteUtil.parseIntOr(frame[27].trim(), - 1);
                indexSix = ByteUtil.parseIntOr(frame[28].trim(), - 1);
                indexSeven = ByteUtil.parseIntOr(frame[29].trim(), - 1);
                indexEight = ByteUtil.parseIntOr(frame[30].trim(), - 1);

            } else {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
            }
        } catch (Exception e) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, data);
        }
    }

    /**
     * Returns true for every instance; unlike the other frames here, no packet flag is stored.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public EcrPacket toMessage(Channel2.ChannelType transport) {

        // Doubles are written with %.0f, which rounds to a whole number: 12.6 becomes 13 and 12.4
        // becomes 12. Any fraction read from the source is therefore lost when the record is
        // rendered.
        if (transport == Channel2.ChannelType.SERIAL_PORT) {

            // The argument order must match the substring offsets in the parser, because both
            // sides rely on position alone.
            final String data = String.format(
                    "%s%s%s%02d%02d%10.0f%-40s%2s%8s%8s%4s%8s%10.0f%10.0f%10.0f%4d%4d%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%10.0f%4d%4d%4d%4d%4d%4d%4d%4d",
                    recordPrefix,
                    recordCode,
                    frameVersion,
                    stationId,
                    unitId,
                    amount,
                    siteName,
                    ByteUtil.bitSetToHex(statusFlags),
                    codeOne,
                    codeTwo,
                    ByteUtil.bitSetToHex(modeFlags),
                    ByteUtil.bitSetToHex(alarmFlags),
                    valueOne,
                    valueTwo,
                    valueThree,
                    countOne,
                    countTwo,
                    readingOne,
                    readingTwo,
                    readingThree,
                    readingFour,
                    readingFive,
                    readingSix,
                    readingSeven,
                    readingEight,
                    indexOne,
                    indexTwo,
                    indexThree,
                    indexFour,
                    indexFive,
                    indexSix,
                    indexSeven,
                    indexEight
            );

            // checksumEnabled is a constant true, so every serial frame is built the same way,
            // whatever packet the record came from.
            return new EcrPacket(ByteUtil.buildFrame(data, checksumEnabled));

        } else if (transport == Channel2.ChannelType.FTP_MANAGER) {

            // The line starts with "G#01", without the "D" prefix, and ends with a trailing ";".
            // The parser reads only the first 31 parts, so the empty part after it is ignored.
            final String data = String.format(
                    "%s%s;%d;%d;%.0f;%s;%s;%s;%s;%s;%s;%.0f;%.0f;%.0f;%d;%d;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%d;%d;%d;%d;%d;%d;%d;%d;",
                    recordCode,
                    frameVersion,
                    stationId,
                    unitId,
                    amount,
                    siteName,
                    ByteUtil.bitSetToHex(statusFlags),
                    codeOne,
                    codeTwo,
                    ByteUtil.bitSetToHex(modeFlags),
                    ByteUtil.bitSetToHex(alarmFlags),
                    valueOne,
                    valueTwo,
                    valueThree,
                    countOne,
                    countTwo,
                    readingOne,
                    readingTwo,
                    readingThree,
                    readingFour,
                    readingFive,
                    readingSix,
                    readingSeven,
                    readingEight,
                    indexOne,
                    indexTwo,
                    indexThree,
                    indexFour,
                    indexFive,
                    indexSix,
                    indexSeven,
                    indexEight
            );

            return new EcrPacket(data, checksumEnabled);
        }

        // A transport other than the two handled yields an empty EcrPacket.
        return new EcrPacket();
    }
}
