/*
 * Wraps one of two record layouts, SerialLongRecord or SerialCompactRecord, behind FiscalRecord
 * and forwards toMessage to whichever one record holds. Each of the two field constructors builds
 * one layout. The packet constructor reads a one-digit variant code and has the chosen class parse
 * the whole packet. isReady reports the enabled flag, which each constructor sets on its own terms
 * rather than taking it from the inner record.
 */
package app.frame;

import device.message.SerialCompactRecord;
import device.message.SerialLongRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class ExtendedFrameDispatcher implements FiscalRecord {

    public SerialLongRecord variantA = null;
    public SerialCompactRecord variantB = null;

    /**
     * After the long-record constructor this is false whatever its ready argument holds. The
     * compact constructor copies ready, and the parser copies packet.isComplete().
     */
    private final boolean enabled;

    private FiscalRecord record;

    // === [ Init ] ===

    public ExtendedFrameDispatcher(
            int stationId,
            int channelId,
            String siteName,
            String productName,
            int upSum,
            String fuelName,
            String cardSection,
            double amount,
            String pumpCode,
            String priceSection,
            String hoseName,
            String checkCode,
            boolean ready
    ) {

        enabled = false;
        // variantA and variantB stay null on this path; only record holds the built record.
        record = new SerialLongRecord(
                stationId,
                channelId,
                siteName,
                productName,
                upSum,
                fuelName,
                cardSection,
                amount,
                pumpCode,
                priceSection,
                hoseName,
                checkCode,
                ready
        );
    }

    public ExtendedFrameDispatcher(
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
     * Parsing fills only variantA or variantB, and record refers to that record, so toMessage on a
     * dispatcher created from a packet delegates to it.
     */
    public ExtendedFrameDispatcher(EcrPacket packet) throws FiscalException {

        int variant;
        String data = packet.text();

        // the digit after the header selects which record layout follows
        try {
            String code;
            if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
                // On the serial line the code is the single character at index 6; in the FTP form
                // it is the second semicolon part. A text too short for either lookup lands in the
                // catch as EXCEPTION_0E.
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

        // Code 0 selects the long layout and 1 the compact one. A non-digit code, which gets
        // parseIntOr's -1 fallback, and any other number such as 2 both reach EXCEPTION_13, which
        // is thrown outside the try and so keeps its code.
        if (variant == 0) {
            record = variantA = new SerialLongRecord(packet);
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
