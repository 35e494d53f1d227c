/*
 * Chooses one of two device message formats at construction and forwards toMessage to the chosen
 * SerialMeasureRecord or SerialSimpleRecord. isReady does not consult the delegate. It returns the
 * flag stored here, which the measure constructor takes from its argument and the simple
 * constructor sets to false.
 */
package app.settings;

import device.message.SerialMeasureRecord;
import device.message.SerialSimpleRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;

public class SwitchingTelegram implements FiscalRecord {

    private final boolean enabled;
    private FiscalRecord delegate;

    public SwitchingTelegram(int sequence, double station,
                             String remarkA, String remarkB, String remarkC,
                             String remarkD, String remarkE, String remarkF,
                             double parameterA, double parameterB, double parameterC,
                             double parameterD, double parameterE, double parameterF,
                             double parameterG, boolean enabled) throws FiscalException {
        this.enabled = enabled;
        // The same enabled value is also passed into the SerialMeasureRecord.
        this.delegate = new SerialMeasureRecord(sequence, station,
                remarkA, remarkB, remarkC, remarkD, remarkE, remarkF,
                parameterA, parameterB, parameterC, parameterD, parameterE, parameterF,
                parameterG, enabled);
    }

    public SwitchingTelegram(int sequence, String station, String remarkA,
                             int remarkB, double parameterA, double parameterB, double parameterC) throws
            FiscalException {
        // This form never reports ready, whatever the delegate would produce.
        this.enabled = false;
        this.delegate = new SerialSimpleRecord(sequence, station, remarkA, remarkB, parameterA, parameterB,
                parameterC);
    }

    @Override
    public boolean isReady() {
        return enabled;
    }

    @Override
    public EcrPacket toMessage(ChannelType channelType) {
        // No integrity check is done here; the packet is whatever the delegate builds.
        return delegate.toMessage(channelType);
    }

}
