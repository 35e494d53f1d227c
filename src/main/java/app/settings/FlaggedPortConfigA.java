/*
 * Wraps a ProfileRecord built from the caller's arguments plus a fixed label, reports the caller's
 * ready flag, and leaves all message building to that delegate.
 */
package app.settings;

import device.message.ProfileRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;

/**
 * Record labelled "x" that delegates its messages to a {@link ProfileRecord}.
 */
public class FlaggedPortConfigA implements FiscalRecord {
    private String label = "x";

    /**
     * The label field initializer runs before this body, so the delegate gets "x" as its first
     * argument; ready is both stored for isReady and passed on as the delegate's last argument.
     */
    public FlaggedPortConfigA(String text, double value, double value2, String text1, double value4, int password, int code, int option, double value5, double value6, double value7, double value8, boolean ready) throws FiscalException {
        _isReady = ready;
        delegate = new ProfileRecord(label, text, value, value2, text1, value4, password, code, option, value5, value6, value7, value8, ready);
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
