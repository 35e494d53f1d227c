/*
 * Wraps a SerialLabeledRecord built from the caller's arguments plus a fixed label, reports the
 * caller's ready flag, and leaves all message building to that delegate.
 */
package app.settings;

import device.message.SerialLabeledRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;

/**
 * Record labelled "W" that delegates its messages to a {@link SerialLabeledRecord}.
 */
public class FlaggedPortConfigB implements FiscalRecord {
    private String label = "W";

    /**
     * The label field initializer runs before this body, so the delegate gets "W" as its first
     * argument; ready is both stored for isReady and passed on as the delegate's last argument.
     */
    public FlaggedPortConfigB(String PRTCL_ID, double value, double value2, String BAUD_RATE, double value4, int BAUD_RATE_USB, int date, int option, double value5, double value6, boolean ready) throws FiscalException {
        _isReady = ready;
        delegate = new SerialLabeledRecord(label, PRTCL_ID, value, value2, BAUD_RATE, value4, BAUD_RATE_USB, date, option, value5, value6, ready);
    }


    @Override
    public boolean isReady() {
        return _isReady;
    }

    @Override
    public EcrPacket toMessage(Channel2.ChannelType type) {
        return delegate.toMessage(type);
    }

    private final boolean _isReady;
    private FiscalRecord delegate;
}
