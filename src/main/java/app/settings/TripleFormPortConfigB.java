/*
 * Wraps one of three serial delegate records, selected by constructor signature, each built with
 * the fixed label "Z" ahead of the caller's arguments. Only the SerialWideRecord form reports
 * ready. toMessage forwards to the delegate, so the message format comes from whichever record was
 * built.
 */
package app.settings;

import device.message.SerialBareRecord;
import device.message.SerialTextRecord;
import device.message.SerialWideRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;

/**
 * Record labelled "Z"; each constructor picks a different delegate record.
 */
public class TripleFormPortConfigB implements FiscalRecord
{
    private String label = "Z";

    /**
     * Ten parameters like the SerialWideRecord form; overload resolution tells them apart because
     * here the second parameter is a double, while there it is a String.
     */
    public TripleFormPortConfigB(String mode, double PIN, double SLOT, String TOPIC_ID, double CMD1, int CMD2, int time, int length, double AC, double AD) throws FiscalException {
        _isReady = false;
        delegate = new SerialBareRecord(label, mode, PIN, SLOT, TOPIC_ID, CMD1, CMD2, time, length, AC, AD);
    }

    public TripleFormPortConfigB(String mode, String ID) throws FiscalException {
        _isReady = false;
        delegate = new SerialTextRecord(label, mode, ID);
    }

    /**
     * The only ready form; all arguments after the label are forwarded in order, with the last six
     * as ints.
     */
    public TripleFormPortConfigB(String mode, String TOPIC_ID, double PIN, double SLOT, int time, int length, int AB, int AC, int AD, int AE) throws FiscalException {
        _isReady = true;
        delegate = new SerialWideRecord(label, mode, TOPIC_ID, PIN, SLOT, time, length, AB, AC, AD, AE);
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
