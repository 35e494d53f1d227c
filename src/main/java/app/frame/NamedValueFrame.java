/*
 * Reads and writes the "r" record: a source name, an amount, a one-digit code, a label, two small
 * counts and a trailing text. Only a packet constructor exists. On the serial path it re-renders
 * the parsed values and compares the length with frameLength. toMessage passes a literal true to
 * buildFrame and to EcrPacket, and isReady returns true.
 */
package app.frame;

import java.math.BigDecimal;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class NamedValueFrame implements FiscalRecord {

    private final String recordPrefix = "D";
    private final String recordCode = "r";
    private final boolean ackRequired = true;
    /**
     * The serial body is 57 characters when values fit (2 + 18 + 10 + 1 + 4 + 2 + 2 + 18), so a
     * passing check means buildFrame added six.
     */
    private final int frameLength = 63;

    // === [ Fields ] ===

    public final String sourceName;         // 18s
    public final double amount;             // 10n
    public final int code;                  //  1n
    public final String label;              //  4s
    public final int countOne;              //  2n
    public final int countTwo;              //  2n
    public final String tailText;           // 18s

    // === [ Parser ] ===

    public NamedValueFrame(EcrPacket packet) throws FiscalException {

        String data = packet.text();

        try {
            if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {

                // No version tag follows the record code, so serial fields start at index 3 and
                // end with tailText at 40–57.
                sourceName = data.substring(3, 21).trim();
                amount = ByteUtil.parseDoubleOr(data.substring(21, 31).trim(), 0.0);
                code = ByteUtil.parseIntOr(data.substring(31, 32).trim(), - 1);
                label = data.substring(32, 36).trim();
                countOne = ByteUtil.parseIntOr(data.substring(36, 38).trim(), - 1);
                countTwo = ByteUtil.parseIntOr(data.substring(38, 40).trim(), - 1);
                tailText = data.substring(40, 58).trim();

                if (this.toMessage(Channel2.ChannelType.SERIAL_PORT).text().length() != frameLength) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, data);
                }

            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

                // Plain split drops trailing empty parts. If tailText is empty, frame[7] does not
                // exist, so the index error is caught and rethrown as EXCEPTION_0E.
                final String[] frame = data.split(";");

                sourceName = frame[1].trim();
                amount = ByteUtil.parseDoubleOr(frame[2].trim(), 0.0);
                code = ByteUtil.parseIntOr(frame[3].trim(), - 1);
                label = frame[4].trim();
                countOne = ByteUtil.parseIntOr(frame[5].trim(), - 1);
                countTwo = ByteUtil.parseIntOr(frame[6].trim(), - 1);
                tailText = frame[7].trim();

            } else {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
            }
        } catch (Exception e) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, data);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public EcrPacket toMessage(Channel2.ChannelType transport) {

        if (transport == Channel2.ChannelType.SERIAL_PORT) {

            // The amount goes through BigDecimal.toPlainString, so it never shows exponent
            // notation: 5.0 prints as "5.0" and 1234.5 as "1234.5", each right-aligned in 10
            // columns. A value like 12345678.25 needs 11 columns and fails the parse-time length
            // check.
            final String data = String.format(
                    "%s%s%18s%10s%1d%4s%2d%2d%18s",
                    recordPrefix,
                    recordCode,
                    sourceName,
                    BigDecimal.valueOf(amount).toPlainString(),
                    code,
                    label,
                    countOne,
                    countTwo,
                    tailText
            );

            return new EcrPacket(ByteUtil.buildFrame(data, true));

        } else if (transport == Channel2.ChannelType.FTP_MANAGER) {

            // Here amount is written with %s, which gives Double.toString output; unlike the
            // serial column, that can use exponent form, as in 1.0E7.
            final String data = String.format(
                    "%s;%s;%s;%d;%s;%d;%d;%s;",
                    recordCode,
                    sourceName,
                    amount,
                    code,
                    label,
                    countOne,
                    countTwo,
                    tailText
            );

            return new EcrPacket(data, true);
        }

        return new EcrPacket();
    }
}
