/*
 * Builds a ProfileRecord from the given values plus the marker "w" and forwards toMessage to it.
 * isReady is answered from this class's own enabled flag, and the delegate receives the same flag.
 */
package app.settings;

import device.message.ProfileRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;

public class WrappedTelegram implements FiscalRecord {

    /**
     * Field initializers run before the constructor body, so marker already holds its value when
     * the delegate is created.
     */
    private String marker = "w";

    private final boolean enabled;

    private FiscalRecord delegate;

    public WrappedTelegram(String markerKind, double sequence, double parameterA, String station,
                           double parameterB, int parameterC, int parameterD, int parameterE,
                           double parameterF, double parameterG, double parameterH, double parameterI,
                           boolean enabled) throws FiscalException {
        this.enabled = enabled;
        this.delegate = new ProfileRecord(marker, markerKind, sequence, parameterA, station,
                parameterB, parameterC, parameterD, parameterE,
                parameterF, parameterG, parameterH, parameterI,
                enabled);
    }

    @Override
    public boolean isReady() {
        return enabled;
    }

    @Override
    public EcrPacket toMessage(ChannelType channelType) {
        return delegate.toMessage(channelType);
    }

}
