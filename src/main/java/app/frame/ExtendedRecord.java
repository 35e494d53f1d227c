/*
 * Holds one fixed-layout record of twelve hex-coded byte values, six texts, eight decimal numbers
 * and ten bit sets, and converts it to and from EcrPacket text for two transports. A record is
 * built either from its field values or by parsing a packet. toMessage turns it back into text:
 * fixed-width padded columns inside a ByteUtil frame for SERIAL_PORT, or semicolon-separated
 * fields for FTP_MANAGER. Both constructors call toMessage(SERIAL_PORT) after setting every field
 * and reject the record unless the framed text is 376 characters, so any value too wide for its
 * column fails construction.
 */
package app.frame;

import java.util.BitSet;
import fiscal4.FiscalRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import of.ByteUtil;

public class ExtendedRecord implements FiscalRecord {

    /**
     * Leading tags written ahead of the data. The serial layout starts with both prefixes and then
     * the marker, five characters in all. The FTP layout puts ftpPrefix and marker together as its
     * first semicolon field. Parsing never reads the tags back; it skips to fixed offsets or to
     * field index 1.
     */
    private final String
            serialPrefix = "D",
            ftpPrefix = "A",
            marker = "#08";
    /**
     * Constant true, so isReady reports every constructed ExtendedRecord as ready; a bad record
     * shows up as a constructor exception instead.
     */
    private final boolean valid = true;
    /**
     * Length of the framed serial text. The formatted content adds up to 370 characters: 5 tag
     * characters, 12 two-wide hex bytes, then widths 100, 20, 8, 40, 40, 2, 6, 2, 20, 15, 4, 4, 2,
     * 3, 3 and nine of 8. The check therefore holds only when ByteUtil.buildFrame contributes the
     * other six.
     */
    private final int expectedLength = 376;

    /**
     * Byte values kept as ints. Each is written as uppercase hex, right-aligned in two columns, so
     * only 0 to 0xFF fits the serial layout. For example, 10 becomes " A", while 256 becomes "100"
     * and a negative value gives eight hex digits; both lengthen the frame and fail the length
     * check.
     */
    public final int firstHexByte;
    public final int secondHexByte;
    public final int thirdHexByte;
    public final int fourthHexByte;
    public final int fifthHexByte;
    public final int sixthHexByte;
    public final int seventhHexByte;
    public final int eighthHexByte;
    public final int ninthHexByte;
    public final int tenthHexByte;
    public final int eleventhHexByte;
    public final int twelfthHexByte;
    /**
     * title and subtitle are trimmed when parsed, so padding from their 100- and 20-wide columns
     * is dropped and then restored by the next serial encode.
     */
    public final String title;
    public final String subtitle;
    /**
     * Carried as hex text through ByteUtil.hexToBitSet and ByteUtil.bitSetToHex, right-aligned in
     * an 8-wide serial column.
     */
    public final BitSet flagsSet;
    /**
     * firstText and secondText, like textOne and textTwo, are stored untrimmed, so a parsed serial
     * record keeps its column padding and re-encodes to the same width.
     */
    public final String firstText;
    public final String secondText;

    /**
     * Counts and values are decimal. A column that is blank or not a number parses to -1 instead
     * of failing, and "-1" still fits even the two-wide columns.
     */
    public final int countOne;
    public final int countTwo;
    public final int countThree;
    public final String textOne;
    public final String textTwo;
    public final int valueOne;
    public final int valueTwo;
    public final int valueThree;
    public final int valueFour;
    public final int valueFive;

    /**
     * Nine more 8-wide hex bit sets, placed after valueFive in this order in both layouts.
     */
    public final BitSet bitsOne;
    public final BitSet bitsTwo;
    public final BitSet bitsThree;
    public final BitSet bitsFour;
    public final BitSet bitsFive;
    public final BitSet bitsSix;
    public final BitSet bitsSeven;
    public final BitSet bitsEight;
    public final BitSet bitsNine;

    /**
     * Builds a record from values and validates it by encoding it. Anything wider than its column
     * raises EXCEPTION_0E with the encoded text, for example a title over 100 characters, countOne
     * of 100 in its two-wide column, or a hex byte over 0xFF.
     */
    public ExtendedRecord(int firstHexByte,
                          int secondHexByte,
                          int thirdHexByte,
                          int fourthHexByte,
                          int fifthHexByte,
                          int sixthHexByte,
                          int seventhHexByte,
                          int eighthHexByte,
                          int ninthHexByte,
                          int tenthHexByte,
                          int eleventhHexByte,
                          int twelfthHexByte,
                          String title,
                          String subtitle,
                          BitSet flagsSet,
                          String firstText,
                          String secondText,
                          int countOne,
                          int countTwo,
                          int countThree,
                          String textOne,
                          String textTwo,
                          int valueOne,
                          int valueTwo,
                          int valueThree,
                          int valueFour,
                          int valueFive,
                          BitSet bitsOne,
                          BitSet bitsTwo,
                          BitSet bitsThree,
                          BitSet bitsFour,
                          BitSet bitsFive,
                          BitSet bitsSix,
                          BitSet bitsSeven,
                          BitSet bitsEight,
                          BitSet bitsNine) throws FiscalException {
        this.firstHexByte = firstHexByte;
        this.secondHexByte = secondHexByte;
        this.thirdHexByte = thirdHexByte;
        this.fourthHexByte = fourthHexByte;
        this.fifthHexByte = fifthHexByte;
        this.sixthHexByte = sixthHexByte;
        this.seventhHexByte = seventhHexByte;
        this.eighthHexByte = eighthHexByte;
        this.ninthHexByte = ninthHexByte;
        this.tenthHexByte = tenthHexByte;
        this.eleventhHexByte = eleventhHexByte;
        this.twelfthHexByte = twelfthHexByte;
        this.title = title;
        this.subtitle = subtitle;
        this.flagsSet = flagsSet;
        this.firstText = firstText;
        this.secondText = secondText;

        this.countOne = countOne;
        this.countTwo = countTwo;
        this.countThree = countThree;
        this.textOne = textOne;
        this.textTwo = textTwo;
        this.valueOne = valueOne;
        this.valueTwo = valueTwo;
        this.valueThree = valueThree;
        this.valueFour = valueFour;
        this.valueFive = valueFive;

        this.bitsOne = bitsOne;
        this.bitsTwo = bitsTwo;
        this.bitsThree = bitsThree;
        this.bitsFour = bitsFour;
        this.bitsFive = bitsFive;
        this.bitsSix = bitsSix;
        this.bitsSeven = bitsSeven;
        this.bitsEight = bitsEight;
        this.bitsNine = bitsNine;

        // Encoding needs every field set first, so this check runs after all assignments; it is
        // the only validation this constructor performs.
        final String asString = toMessage(ChannelType.SERIAL_PORT).text();
        if (asString.length() != expectedLength) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, asString);
        }
    }

    /**
     * Parses a packet according to its transport. The serial offsets sit one past the content
     * positions: the first hex byte is read at 6 to 8, while the formatted content puts it at 5 to
     * 7. The columns therefore line up only when text() has one character ahead of the content.
     */
    public ExtendedRecord(EcrPacket message) throws FiscalException {

        // Read before the try so the catch can put the raw text into the exception it throws.
        String asString = message.text();
        try {
            // Each final field must be assigned on every branch that completes normally; the third
            // branch throws, which is why it assigns none.
            if (message.getTransport() == ChannelType.SERIAL_PORT) {

                // Columns are trimmed first because the encoder pads with leading spaces, so " A"
                // parses as 10. Integer.parseInt rejects an empty string, so a blank byte column
                // fails the whole parse.
                firstHexByte = Integer.parseInt(asString.substring(6, 8).trim(), 16);
                secondHexByte = Integer.parseInt(asString.substring(8, 10).trim(), 16);
                thirdHexByte = Integer.parseInt(asString.substring(10, 12).trim(), 16);
                fourthHexByte = Integer.parseInt(asString.substring(12, 14).trim(), 16);
                fifthHexByte = Integer.parseInt(asString.substring(14, 16).trim(), 16);
                sixthHexByte = Integer.parseInt(asString.substring(16, 18).trim(), 16);
                seventhHexByte = Integer.parseInt(asString.substring(18, 20).trim(), 16);
                eighthHexByte = Integer.parseInt(asString.substring(20, 22).trim(), 16);
                ninthHexByte = Integer.parseInt(asString.substring(22, 24).trim(), 16);
                tenthHexByte = Integer.parseInt(asString.substring(24, 26).trim(), 16);
                eleventhHexByte = Integer.parseInt(asString.substring(26, 28).trim(), 16);
                twelfthHexByte = Integer.parseInt(asString.substring(28, 30).trim(), 16);
                title = asString.substring(30, 130).trim();
                subtitle = asString.substring(130, 150).trim();
                // Bit-set columns are 8 wide and are trimmed before ByteUtil.hexToBitSet converts
                // them.
                flagsSet = ByteUtil.hexToBitSet(asString.substring(150, 158).trim());
                firstText = asString.substring(158, 198);
                secondText = asString.substring(198, 238);

                // countTwo spans six columns (240 to 246) between the two-wide countOne and
                // countThree; the five values that follow are 4, 4, 2, 3 and 3 wide.
                countOne = ByteUtil.parseIntOr(asString.substring(238, 240).trim(), -1);
                countTwo = ByteUtil.parseIntOr(asString.substring(240, 246).trim(), -1);
                countThree = ByteUtil.parseIntOr(asString.substring(246, 248).trim(), -1);
                textOne = asString.substring(248, 268);
                textTwo = asString.substring(268, 283);
                valueOne = ByteUtil.parseIntOr(asString.substring(283, 287).trim(), -1);
                valueTwo = ByteUtil.parseIntOr(asString.substring(287, 291).trim(), -1);
                valueThree = ByteUtil.parseIntOr(asString.substring(291, 293).trim(), -1);
                valueFour = ByteUtil.parseIntOr(asString.substring(293, 296).trim(), -1);
                valueFive = ByteUtil.parseIntOr(asString.substring(296, 299).trim(), -1);

                bitsOne = ByteUtil.hexToBitSet(asString.substring(299, 307).trim());
                bitsTwo = ByteUtil.hexToBitSet(asString.substring(307, 315).trim());
                bitsThree = ByteUtil.hexToBitSet(asString.substring(315, 323).trim());
                bitsFour = ByteUtil.hexToBitSet(asString.substring(323, 331).trim());
                bitsFive = ByteUtil.hexToBitSet(asString.substring(331, 339).trim());
                bitsSix = ByteUtil.hexToBitSet(asString.substring(339, 347).trim());
                bitsSeven = ByteUtil.hexToBitSet(asString.substring(347, 355).trim());
                bitsEight = ByteUtil.hexToBitSet(asString.substring(355, 363).trim());
                bitsNine = ByteUtil.hexToBitSet(asString.substring(363, 371).trim());

                // re-encode to verify the fixed serial frame length
                String res = this.toMessage(ChannelType.SERIAL_PORT).text();
                // Runs only after every field is decoded, and rejects with EXCEPTION_13 any record
                // whose fields do not encode back to 376 characters, for example when a field
                // re-encodes wider than its column.
                if (res.length() != expectedLength) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, asString);
                }
            } else if (message.getTransport() == ChannelType.FTP_MANAGER) {
                // The default split drops trailing empty strings, so the array reaches index 36
                // only when the last bit-set field is non-empty. A shorter array makes the
                // indexing below throw, and the catch reports that as EXCEPTION_0E. s[0] holds
                // ftpPrefix plus marker and is not inspected.
                String[] s = asString.split(";");

                firstHexByte = Integer.parseInt(s[1].trim(), 16);
                secondHexByte = Integer.parseInt(s[2].trim(), 16);
                thirdHexByte = Integer.parseInt(s[3].trim(), 16);
                fourthHexByte = Integer.parseInt(s[4].trim(), 16);
                fifthHexByte = Integer.parseInt(s[5].trim(), 16);
                sixthHexByte = Integer.parseInt(s[6].trim(), 16);
                seventhHexByte = Integer.parseInt(s[7].trim(), 16);
                eighthHexByte = Integer.parseInt(s[8].trim(), 16);
                ninthHexByte = Integer.parseInt(s[9].trim(), 16);
                tenthHexByte = Integer.parseInt(s[10].trim(), 16);
                eleventhHexByte = Integer.parseInt(s[11].trim(), 16);
                twelfthHexByte = Integer.parseInt(s[12].trim(), 16);
                // Texts follow the serial rules: title and subtitle are trimmed, while the other
                // four are kept exactly as sent.
                title = s[13].trim();
                subtitle = s[14].trim();
                flagsSet = ByteUtil.hexToBitSet(s[15].trim());
                firstText = s[16];
                secondText = s[17];

                countOne = ByteUtil.parseIntOr(s[18].trim(), -1);
                countTwo = ByteUtil.parseIntOr(s[19].trim(), -1);
                countThree = ByteUtil.parseIntOr(s[20].trim(), -1);
                textOne = s[21];
                textTwo = s[22];
                valueOne = ByteUtil.parseIntOr(s[23].trim(), -1);
                valueTwo = ByteUtil.parseIntOr(s[24].trim(), -1);
                valueThree = ByteUtil.parseIntOr(s[25].trim(), -1);
                valueFour = ByteUtil.parseIntOr(s[26].trim(), -1);
                valueFive = ByteUtil.parseIntOr(s[27].trim(), -1);

                bitsOne = ByteUtil.hexToBitSet(s[28].trim());
                bitsTwo = ByteUtil.hexToBitSet(s[29].trim());
                bitsThree = ByteUtil.hexToBitSet(s[30].trim());
                bitsFour = ByteUtil.hexToBitSet(s[31].trim());
                bitsFive = ByteUtil.hexToBitSet(s[32].trim());
                bitsSix = ByteUtil.hexToBitSet(s[33].trim());
                bitsSeven = ByteUtil.hexToBitSet(s[34].trim());
                bitsEight = ByteUtil.hexToBitSet(s[35].trim());
                bitsNine = ByteUtil.hexToBitSet(s[36].trim());
            } else {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
            }
        } catch (Exception e) {
            // Any exception from the parse is replaced by EXCEPTION_0E carrying the raw text.
            // Examples are a StringIndexOutOfBoundsException on a serial text shorter than 371
            // characters and a NumberFormatException on a non-hex byte.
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
            // Widths are minimums: String.format pads shorter values on the left with spaces but
            // never truncates. The fixed layout therefore holds only while each value fits its
            // column, and the constructors catch anything wider through the length check.
            String asString = String.format(
                    "%s%s%s"
                            + "%2s%2s%2s%2s"
                            + "%2s%2s%2s%2s"
                            + "%2s%2s%2s%2s"
                            + "%100s"
                            + "%20s%8s"
                            + "%40s"
                            + "%40s"
                            + "%2d%6d%2d%20s%15s"
                            + "%4d%4d%2d%3d%3d"
                            + "%8s%8s%8s%8s%8s"
                            + "%8s%8s%8s%8s",
                    serialPrefix,
                    ftpPrefix,
                    marker,
                    Integer.toHexString(firstHexByte).toUpperCase(),
                    Integer.toHexString(secondHexByte).toUpperCase(),
                    Integer.toHexString(thirdHexByte).toUpperCase(),
                    Integer.toHexString(fourthHexByte).toUpperCase(),
                    Integer.toHexString(fifthHexByte).toUpperCase(),
                    Integer.toHexString(sixthHexByte).toUpperCase(),
                    Integer.toHexString(seventhHexByte).toUpperCase(),
                    Integer.toHexString(eighthHexByte).toUpperCase(),
                    Integer.toHexString(ninthHexByte).toUpperCase(),
                    Integer.toHexString(tenthHexByte).toUpperCase(),
                    Integer.toHexString(eleventhHexByte).toUpperCase(),
                    Integer.toHexString(twelfthHexByte).toUpperCase(),
                    title,
                    subtitle,
                    ByteUtil.bitSetToHex(flagsSet),
                    firstText,
                    secondText,
                    countOne,
                    countTwo,
                    countThree,
                    textOne,
                    textTwo,
                    valueOne,
                    valueTwo,
                    valueThree,
                    valueFour,
                    valueFive,
                    ByteUtil.bitSetToHex(bitsOne),
                    ByteUtil.bitSetToHex(bitsTwo),
                    ByteUtil.bitSetToHex(bitsThree),
                    ByteUtil.bitSetToHex(bitsFour),
                    ByteUtil.bitSetToHex(bitsFive),
                    ByteUtil.bitSetToHex(bitsSix),
                    ByteUtil.bitSetToHex(bitsSeven),
                    ByteUtil.bitSetToHex(bitsEight),
                    ByteUtil.bitSetToHex(bitsNine)
            );
            // Only the serial branch goes through ByteUtil.buildFrame, and its framed text is what
            // expectedLength is measured against.
            message = new EcrPacket(ByteUtil.buildFrame(asString, true));
        } else if (channel == ChannelType.FTP_MANAGER) {
            // The FTP layout has no widths and no frame. ftpPrefix and marker form field 0, and
            // the 36 values follow in the serial order, each ending in a semicolon, so the parser
            // finds the nth value at index n.
            String asString = String.format(
                    "%s%s;"
                            + "%s;%s;%s;%s;"
                            + "%s;%s;%s;%s;"
                            + "%s;%s;%s;%s;"
                            + "%s;%s;%s;"
                            + "%s;"
                            + "%s;"
                            + "%d;%d;%d;%s;%s;"
                            + "%d;%d;%d;%d;%d;"
                            + "%s;%s;%s;%s;%s;%s;%s;%s;%s;",
                    ftpPrefix,
                    marker,
                    Integer.toHexString(firstHexByte).toUpperCase(),
                    Integer.toHexString(secondHexByte).toUpperCase(),
                    Integer.toHexString(thirdHexByte).toUpperCase(),
                    Integer.toHexString(fourthHexByte).toUpperCase(),
                    Integer.toHexString(fifthHexByte).toUpperCase(),
                    Integer.toHexString(sixthHexByte).toUpperCase(),
                    Integer.toHexString(seventhHexByte).toUpperCase(),
                    Integer.toHexString(eighthHexByte).toUpperCase(),
                    Integer.toHexString(ninthHexByte).toUpperCase(),
                    Integer.toHexString(tenthHexByte).toUpperCase(),
                    Integer.toHexString(eleventhHexByte).toUpperCase(),
                    Integer.toHexString(twelfthHexByte).toUpperCase(),
                    title,
                    subtitle,
                    ByteUtil.bitSetToHex(flagsSet),
                    firstText,
                    secondText,
                    countOne,
                    countTwo,
                    countThree,
                    textOne,
                    textTwo,
                    valueOne,
                    valueTwo,
                    valueThree,
                    valueFour,
                    valueFive,
                    ByteUtil.bitSetToHex(bitsOne),
                    ByteUtil.bitSetToHex(bitsTwo),
                    ByteUtil.bitSetToHex(bitsThree),
                    ByteUtil.bitSetToHex(bitsFour),
                    ByteUtil.bitSetToHex(bitsFive),
                    ByteUtil.bitSetToHex(bitsSix),
                    ByteUtil.bitSetToHex(bitsSeven),
                    ByteUtil.bitSetToHex(bitsEight),
                    ByteUtil.bitSetToHex(bitsNine)
            );
            // The packet is built directly from the text, and nothing on this path checks its
            // length.
            message = new EcrPacket(asString, true);
        } else {
            message = new EcrPacket();
        }
        return message;
    }
}
