/*
 * Chooses between a SerialShortRecord and a SerialCompactRecord, presents the chosen one as a
 * FiscalRecord and passes toMessage straight through to it. Values given directly build the short
 * layout (nine arguments) or the compact one (four arguments). A packet is routed by its variant
 * code, 0 or 1, and the selected record parses it in full. isReady returns this class's own
 * enabled flag and never consults the inner record.
 */
package app.frame;

import device.message.SerialCompactRecord;
import device.message.SerialShortRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class FrameDispatcher implements FiscalRecord {

    public SerialShortRecord variantA = null;
    public SerialCompactRecord variantB = null;

    /**
     * The short-record constructor leaves this false whatever ready holds. The compact constructor
     * copies ready, and the parser copies packet.isComplete().
     */
    private final boolean enabled;

    private FiscalRecord record;

    // === [ Init ] ===

    public FrameDispatcher(
            int stationId,
            int channelId,
            String siteName,
            String machineName,
            int upSum,
            String profileName,
            String productName,
            double amount,
            boolean ready
    ) {
        enabled = false;
        // Only record is set on this path, so variantA and variantB stay null.
        record = new SerialShortRecord(
                stationId,
                channelId,
                siteName,
                machineName,
                upSum,
                profileName,
                productName,
                amount,
                ready
        );
    }

    public FrameDispatcher(
            int stationId,
            String productName,
            double amount,
            boolean ready
    ) {
        enabled = ready;
        record = new SerialCompactRecord(
                stationId,
                productName,
                amount,
                ready
        );
    }

    /**
     * When the record is parsed, only variantA or variantB is set, and record refers to that
     * record. As a result, toMessage on a parsed dispatcher delegates to it.
     */
    public FrameDispatcher(EcrPacket packet) throws FiscalException {

        int variant;
        String data = packet.text();

        // the digit after the header selects which record layout follows
        try {
            String code;
            if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
                // The serial code sits at index 6 and the FTP code in part 1 after splitting on
                // semicolons. An index error or a missing part lands in the catch as EXCEPTION_0E.
                code = data.substring(6, 7);
            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {
                code = data.split(";")[1];
            } else {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
            }
            variant = ByteUtil.parseIntOr(code.trim(), - 1);
        } catch (Exception e) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
        }

        // A code of 0 picks the short layout and 1 the compact one. Anything else, including the
        // -1 fallback for a non-digit, throws EXCEPTION_13 from outside the try.
        if (variant == 0) {
            record = variantA = new SerialShortRecord(packet);
        } else if (variant == 1) {
            record = variantB = new SerialCompactRecord(packet);
        } else {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
        }

        enabled = packet.isComplete();
    }

    @Override
    public boolean isReady() {
        return enabled;
    }

    @Override
    public EcrPacket toMessage(Channel2.ChannelType transport) {

        return record.toMessage(transport);
    }
}
