/*
 * Wraps one of three delegate records, selected by constructor signature, each built with the
 * fixed label "y" ahead of the caller's arguments. Only the LongRecord form reports ready; the
 * other two are fixed to not ready. toMessage forwards to the delegate, so the output format
 * depends on which constructor was used.
 */
package app.settings;

import device.message.FullReportRecord;
import device.message.MediumRecord;
import device.message.LongRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;

/**
 * Record labelled "y"; each constructor picks a different delegate record.
 */
public class MultiFormPortConfigB implements FiscalRecord
{
    private String label = "y";

    /**
     * Smallest form: two Strings select a MediumRecord, and readiness stays false.
     */
    public MultiFormPortConfigB(String IFFACE_ID, String PRTCL_ID) throws FiscalException {
        _isReady = false;
        delegate = new MediumRecord(label, IFFACE_ID, PRTCL_ID);
    }

    /**
     * The only ready form; all twelve arguments are forwarded to LongRecord in the same order
     * after the label.
     */
    public MultiFormPortConfigB(String IFFACE_ID, String PRTCL_ID, double value, double value2, int BAUD_RATE, int BAUD_RATE_USB, int option, int date, int time, int version, double value4, double value8) throws FiscalException {
        _isReady = true;
        delegate = new LongRecord(label, IFFACE_ID, PRTCL_ID, value, value2, BAUD_RATE, BAUD_RATE_USB, option, date, time, version, value4, value8);
    }

    /**
     * Note the parameter order: BAUD_RATE is the second argument and PRTCL_ID the last, unlike the
     * other forms where PRTCL_ID comes second; all twenty-three arguments go to FullReportRecord
     * in the order shown, and readiness is false.
     */
    public MultiFormPortConfigB(String IFFACE_ID, String BAUD_RATE, double value, double value2, String STOP_BITS, double value4, int BAUD_RATE_USB, int option, int date, double time, double version, double value5, double value6, double value7, double value8, double value9, double value10, double value11, double value12, double value13, double value14, double value15, String PRTCL_ID) throws FiscalException {
        _isReady = false;
        delegate = new FullReportRecord(label, IFFACE_ID, BAUD_RATE, value, value2, STOP_BITS, value4, BAUD_RATE_USB, option, date, time, version, value5, value6, value7, value8, value9, value10, value11, value12, value13, value14, value15, PRTCL_ID);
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
