/*
 * Wraps one of three delegate records, selected by constructor signature, each built with the
 * fixed label "z" ahead of the caller's arguments. Readiness is fixed per form: only the
 * LongRecord form reports ready. toMessage forwards to the delegate, so the message layout depends
 * entirely on which constructor was used.
 */
package app.settings;

import device.message.ShortRecord;
import device.message.LongRecord;
import device.message.ProfileNoFlagRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;

/**
 * Record labelled "z"; each constructor picks a different delegate record.
 */
public class MultiFormPortConfigC implements FiscalRecord
{
    private String label = "z";

    /**
     * The second parameter being a double, not a String, is what sets this form apart from the
     * twelve-parameter LongRecord constructor; readiness is false.
     */
    public MultiFormPortConfigC(String IFFACE_ID, double value, double value2, String PRTCL_ID, double value4, int BAUD_RATE, int BAUD_RATE_USB, int option, double value5, double value6, double value7, double value8) throws FiscalException {
        _isReady = false;
        delegate = new ProfileNoFlagRecord(label, IFFACE_ID, value, value2, PRTCL_ID, value4, BAUD_RATE, BAUD_RATE_USB, option, value5, value6, value7, value8);
    }

    /**
     * Two Strings select the ShortRecord form; readiness is false.
     */
    public MultiFormPortConfigC(String IFFACE_ID, String PRTCL_ID) throws FiscalException {
        _isReady = false;
        delegate = new ShortRecord(label, IFFACE_ID, PRTCL_ID);
    }

    /**
     * The only ready form; all twelve arguments are forwarded to LongRecord in the same order
     * after the label.
     */
    public MultiFormPortConfigC(String IFFACE_ID, String PRTCL_ID, double value, double value2, int BAUD_RATE, int BAUD_RATE_USB, int option, int date, int time, int version, double value4, double value8) throws FiscalException {
        _isReady = true;
        delegate = new LongRecord(label, IFFACE_ID, PRTCL_ID, value, value2, BAUD_RATE, BAUD_RATE_USB, option, date, time, version, value4, value8);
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
