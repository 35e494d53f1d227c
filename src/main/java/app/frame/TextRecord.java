/*
 * Carries six short text codes and converts them to and from EcrPacket text. The serial form is a
 * framed string of "DK" followed by six right-aligned four-wide columns; the FTP form is a
 * semicolon list starting with "K". Both constructors validate by encoding to serial and requiring
 * 32 framed characters: 26 of content plus six from ByteUtil.buildFrame.
 */
package app.frame;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import of.ByteUtil;

public class TextRecord implements FiscalRecord {

    private final String serialPrefix = "D";
    private final String ftpPrefix = "K";
    private final boolean valid = true;
    private final int expectedLength = 32;

    public final String firstCode;
    public final String secondCode;
    public final String thirdCode;
    public final String fourthCode;
    public final String fifthCode;
    public final String sixthCode;

    /**
     * A code longer than four characters widens its column, breaks the 32-character length and
     * raises EXCEPTION_0E. Shorter codes are padded with leading spaces, so "AB" is written as "
     * AB".
     */
    public TextRecord(String firstCode,
                      String secondCode,
                      String thirdCode,
                      String fourthCode,
                      String fifthCode,
                      String sixthCode) throws FiscalException {
        this.firstCode = firstCode;
        this.secondCode = secondCode;
        this.thirdCode = thirdCode;
        this.fourthCode = fourthCode;
        this.fifthCode = fifthCode;
        this.sixthCode = sixthCode;

        final String asString = toMessage(ChannelType.SERIAL_PORT).text();

        if (asString.length() != expectedLength) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, asString);
        }

    }

    public TextRecord(EcrPacket message) throws FiscalException {

        String asString = message.text();
        try {
            if (message.getTransport() == ChannelType.SERIAL_PORT) {
                // Columns start at 3, one past their content position after "DK". Trimming drops
                // the padding, so "  AB" comes back as "AB".
                firstCode = asString.substring(3, 7).trim();
                secondCode = asString.substring(7, 11).trim();
                thirdCode = asString.substring(11, 15).trim();
                fourthCode = asString.substring(15, 19).trim();
                fifthCode = asString.substring(19, 23).trim();
                sixthCode = asString.substring(23, 27).trim();

                // re-encode to verify the fixed serial frame length
                String res = this.toMessage(ChannelType.SERIAL_PORT).text();
                if (res.length() != expectedLength) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, asString);
                }

            } else if (message.getTransport() == ChannelType.FTP_MANAGER) {
                // The limit of -1 keeps trailing empty strings, so an empty sixth code still
                // yields s[6] as "" rather than a shorter array. The record's own FTP output ends
                // with a semicolon and splits into eight elements.
                String[] s = asString.split(";", -1);

                firstCode = s[1].trim();
                secondCode = s[2].trim();
                thirdCode = s[3].trim();
                fourthCode = s[4].trim();
                fifthCode = s[5].trim();
                sixthCode = s[6].trim();
            } else {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
            }
        } catch (Exception e) {
            // Any failure is reported as EXCEPTION_0E with the raw text, for example a serial text
            // shorter than 27 characters or fewer than seven FTP fields.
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
                    "%s%s%4s%4s%4s%4s%4s%4s",
                    serialPrefix,
                    ftpPrefix,
                    firstCode,
                    secondCode,
                    thirdCode,
                    fourthCode,
                    fifthCode,
                    sixthCode);
            message = new EcrPacket(ByteUtil.buildFrame(asString, true));
        } else if (channel == ChannelType.FTP_MANAGER) {
            // FTP fields are written without padding, unlike the four-wide serial columns.
            String asString = String.format(
                    "%s;%s;%s;%s;%s;%s;%s;",
                    ftpPrefix,
                    firstCode,
                    secondCode,
                    thirdCode,
                    fourthCode,
                    fifthCode,
                    sixthCode
            );
            message = new EcrPacket(asString, true);
        } else {
            message = new EcrPacket();
        }
        return message;
    }
}
