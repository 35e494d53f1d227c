/*
 * Models the "q" status record of version "#01", which holds three ids, a site name, a BitSet of
 * flags and an amount, and converts it to and from the serial and FTP_MANAGER forms. Both
 * constructors validate by rendering the serial form through toMessage and comparing its length
 * with frameLength. The parser sets ackRequired from packet.isComplete() before that check,
 * because toMessage reads it. isReady returns that same ackRequired.
 */
package app.frame;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

import java.util.BitSet;

public class ShortStatusFrame implements FiscalRecord {

    private final String recordPrefix = "D";
    private final String recordCode = "q";
    private final String frameVersion = "#01";
    /**
     * The body length is 52 when values fit (5 header, 1 + 2 + 2 ids, 20 siteName, 2 flags, 20
     * amount), so the check expects six more from buildFrame.
     */
    private final int frameLength = 58;
    private final boolean ackRequired;

    // === [ Fields ] ===

    public final int stationId;             // 1n
    public final int unitId;                // 2n
    public final int channelId;             // 2n
    public final String siteName;           // 20s
    /**
     * The serial form holds two hex characters, while the FTP form writes the bitSetToHex output
     * without padding.
     */
    public final BitSet statusFlags;        // 2s or 8b
    public final double amount;             // 20n

    // === [ Init ] ===

    public ShortStatusFrame(
            int stationId,
            int unitId,
            int channelId,
            String siteName,
            BitSet statusFlags,
            double amount,
            boolean ackRequired
    ) throws FiscalException {

        this.stationId = stationId;
        this.unitId = unitId;
        this.channelId = channelId;
        this.siteName = siteName;
        this.statusFlags = statusFlags;
        this.amount = amount;
        this.ackRequired = ackRequired;

        String data = this.toMessage(Channel2.ChannelType.SERIAL_PORT).text();

        // A stationId of 10 prints as two characters under %1d, which makes the body 53 long, so
        // the constructor throws EXCEPTION_0E.
        if (data.length() != frameLength) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, data);
        }
    }

    // === [ Parser ] ===

    public ShortStatusFrame(EcrPacket packet) throws FiscalException {

        String data = packet.text();

        try {
            if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {

                // Fields start at index 6, after the header; amount spans 33–52 and is read as a
                // double with 0.0 as its fallback.
                stationId = ByteUtil.parseIntOr(data.substring(6, 7).trim(), - 1);
                unitId = ByteUtil.parseIntOr(data.substring(7, 9).trim(), - 1);
                channelId = ByteUtil.parseIntOr(data.substring(9, 11).trim(), - 1);
                siteName = data.substring(11, 31).trim();
                statusFlags = ByteUtil.hexToBitSet(data.substring(31, 33).trim());
                amount = ByteUtil.parseDoubleOr(data.substring(33, 53).trim(), 0.0);
                ackRequired = packet.isComplete();

                if (this.toMessage(Channel2.ChannelType.SERIAL_PORT).text().length() != frameLength) {
                    throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13, data);
                }

            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

                // frame[0] holds "q#01". Plain split drops trailing empty parts, so a line whose
                // amount part is empty lacks frame[6] and is rejected through the catch.
                final String[] frame = data.split(";");

                stationId = ByteUtil.parseIntOr(frame[1].trim(), - 1);
                unitId = ByteUtil.parseIntOr(frame[2].trim(), - 1);
                channelId = ByteUtil.parseIntOr(frame[3].trim(), - 1);
                siteName = frame[4].trim();
                statusFlags = ByteUtil.hexToBitSet(frame[5].trim());
                amount = ByteUtil.parseDoubleOr(frame[6].trim(), 0.0);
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

            // A single hex digit is zero-padded, so "A" becomes "0A" and the column keeps a
            // leading 0 rather than a space.
            String flags = ByteUtil.bitSetToHex(statusFlags);
            if (flags.length() < 2) {
                flags = String.format("0%s", flags);
            }

            // amount is rounded to a whole number by %20.0f; for example, 1234.56 prints as 1235,
            // right-aligned in 20 columns.
            final String data = String.format(
                    "%s%s%s%1d%2d%2d%20s%2s%20.0f",
                    recordPrefix,
                    recordCode,
                    frameVersion,
                    stationId,
                    unitId,
                    channelId,
                    siteName,
                    flags,
                    amount
            );

            return new EcrPacket(ByteUtil.buildFrame(data, ackRequired));

        } else if (transport == Channel2.ChannelType.FTP_MANAGER) {

            final String data = String.format(
                    "%s%s;%d;%d;%d;%s;%s;%.0f;",
                    recordCode,
                    frameVersion,
                    stationId,
                    unitId,
                    channelId,
                    siteName,
                    ByteUtil.bitSetToHex(statusFlags),
                    amount
            );

            return new EcrPacket(data, ackRequired);
        }

        return new EcrPacket();
    }
}
