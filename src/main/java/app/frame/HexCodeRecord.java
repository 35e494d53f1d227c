/*
 * Holds four byte codes and three bit-flag sets and converts them to and from EcrPacket text for
 * the serial and FTP transports. The serial form is "DA" followed by seven right-aligned two-wide
 * hex columns inside a ByteUtil frame. The FTP form is "A;" followed by the same seven values,
 * each ending in a semicolon. Both constructors encode the record to serial after setting its
 * fields and reject it unless the framed text is 22 characters long.
 */
package app.frame;

import fiscal4.FiscalRecord;
import java.util.BitSet;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import of.ByteUtil;

public class HexCodeRecord implements FiscalRecord {

    private final String serialPrefix = "D";
    private final String ftpPrefix = "A";
    private final boolean valid = true;
    /**
     * The content is 16 characters (two prefixes plus seven two-wide columns), so 22 includes six
     * characters from ByteUtil.buildFrame. A code above 0xFF, or a flag set that encodes wider
     * than two characters, lengthens the text and fails construction with EXCEPTION_0E.
     */
    private final int expectedLength = 22;

    public final int firstCode;
    public final int secondCode;
    public final int thirdCode;
    public final int fourthCode;
    public final BitSet firstFlags;
    public final BitSet secondFlags;
    public final BitSet thirdFlags;

    public HexCodeRecord(int firstCode,
                         int secondCode,
                         int thirdCode,
                         int fourthCode,
                         BitSet firstFlags,
                         BitSet secondFlags,
                         BitSet thirdFlags) throws FiscalException {
        this.firstCode = firstCode;
        this.secondCode = secondCode;
        this.thirdCode = thirdCode;
        this.fourthCode = fourthCode;
        this.firstFlags = firstFlags;
        this.secondFlags = secondFlags;
        this.thirdFlags = thirdFlags;

        final String asString = toMessage(ChannelType.SERIAL_PORT).text();

        if (asString.length() != expectedLength) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, asString);
        }

    }

    /**
     * Serial columns start at 3, one past the content position of the first code after "DA". Each
     * column is trimmed, so " A" parses as 10 and "FF" as 255.
     */
    public HexCodeRecord(EcrPacket message) throws FiscalException {

        String asString = message.text();
        try {
            if (message.getTransport() == ChannelType.SERIAL_PORT) {
                firstCode = Integer.parseInt(asString.substring(3, 5).trim(), 16);
                secondCode = Integer.parseInt(asString.substring(5, 7).trim(), 16);
                thirdCode = Integer.parseInt(asString.substring(7, 9).trim(), 16);
                fourthCode = Integer.parseInt(asString.substring(9, 11).trim(), 16);
                firstFlags = ByteUtil.hexToBitSet(asString.substring(11, 13).trim());
                secondFlags = ByteUtil.hexToBitSet(asString.substring(13, 15).trim());
                thirdFlags = ByteUtil.hexToBitSet(asString.substring(15, 17).trim());
                // re-encode to verify the fixed serial frame length
                String res = this.toMessage(ChannelType.SERIAL_PORT).text();
                if (res.length() != expectedLength) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, asString);
                }
            } else if (message.getTransport() == ChannelType.FTP_MANAGER) {
                // The default split drops trailing empty strings, so the array must reach index 7
                // for all seven values; a shorter array throws, and the catch reports it as
                // EXCEPTION_0E. s[0] holds ftpPrefix and is not inspected.
                String[] s = asString.split(";");
                firstCode = Integer.parseInt(s[1].trim(), 16);
                secondCode = Integer.parseInt(s[2].trim(), 16);
                thirdCode = Integer.parseInt(s[3].trim(), 16);
                fourthCode = Integer.parseInt(s[4].trim(), 16);
                firstFlags = ByteUtil.hexToBitSet(s[5].trim());
                secondFlags = ByteUtil.hexToBitSet(s[6].trim());
                thirdFlags = ByteUtil.hexToBitSet(s[7].trim());
            } else {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
            }
        } catch (Exception e) {
            // Any parse failure becomes EXCEPTION_0E carrying the raw text, including a bad hex
            // digit, a serial text shorter than 17 characters or a missing FTP field.
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, asString);
        }
    }

    @Override
    public boolean isReady() {
        return valid;
    }

    @Override
    public EcrPacket toMessage(ChannelType channel) {
        EcrPacket message;
        if (channel == ChannelType.SERIAL_PORT) {
            String asString = String.format(
                    "%s%s%2s%2s%2s%2s%2s%2s%2s",
                    serialPrefix,
                    ftpPrefix,
                    Integer.toHexString(firstCode).toUpperCase(),
                    Integer.toHexString(secondCode).toUpperCase(),
                    Integer.toHexString(thirdCode).toUpperCase(),
                    Integer.toHexString(fourthCode).toUpperCase(),
                    ByteUtil.bitSetToHex(firstFlags),
                    ByteUtil.bitSetToHex(secondFlags),
                    ByteUtil.bitSetToHex(thirdFlags)
            );
            message = new EcrPacket(ByteUtil.buildFrame(asString, true));
        } else if (channel == ChannelType.FTP_MANAGER) {
            // The FTP form keeps the two-wide padding, so a value such as 10 is sent as " A"; the
            // parser trims each field before use.
            String asString = String.format(
                    "%s;%2s;%2s;%2s;%2s;%2s;%2s;%2s;",
                    ftpPrefix,
                    Integer.toHexString(firstCode).toUpperCase(),
                    Integer.toHexString(secondCode).toUpperCase(),
                    Integer.toHexString(thirdCode).toUpperCase(),
                    Integer.toHexString(fourthCode).toUpperCase(),
                    ByteUtil.bitSetToHex(firstFlags),
                    ByteUtil.bitSetToHex(secondFlags),
                    ByteUtil.bitSetToHex(thirdFlags));
            message = new EcrPacket(asString, true);
        } else {
            message = new EcrPacket();
        }
        return message;
    }
}
