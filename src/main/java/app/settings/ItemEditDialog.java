/*
 * Wraps one of four delegate records, chosen by which constructor is called, and forwards every
 * toMessage call to it unchanged. Only the long ExtendedTimingRecord form lets the caller set
 * readiness; the three shorter forms always report not ready. Any FiscalException from building
 * the delegate propagates out of the constructor.
 */
package app.settings;

import device.message.ExtendedTimingRecord;
import device.message.IdValueRecord;
import device.message.ShortIdRecord;
import device.message.ThreeValueRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;

/**
 * Record whose constructors each pick a different delegate record.
 */
public class ItemEditDialog implements FiscalRecord
{
    /**
     * All twenty-four arguments go to ExtendedTimingRecord in the same order, so adding or
     * reordering a parameter here means changing that call in step; isActive sets enabled and is
     * also forwarded as the last argument.
     */
    public ItemEditDialog(int Par, double statPeriod, double reportPeriod, String staffKey, String taxTypeKey, String labelA, String labelB, String labelC, double blinkSeconds,
                          int appType, int cashIn, double cashInAmt, int cashOut, int cashOutAmt, double fixedCash, int xReport, int yReport, double suspendStatus, int timeout, int taxDriver, double hideRecord, double waitOnNeg, double waitOnErr, boolean isActive) throws FiscalException {
        this.enabled = isActive;
        delegate = new ExtendedTimingRecord(Par, statPeriod, reportPeriod, staffKey, taxTypeKey,  labelA, labelB, labelC,  blinkSeconds,  appType, cashIn, cashInAmt, cashOut, cashOutAmt, fixedCash, xReport, yReport, suspendStatus, timeout, taxDriver, hideRecord, waitOnNeg, waitOnErr, isActive);
    }

    /**
     * ShortIdRecord receives the two arguments in the reverse of this constructor's parameter
     * order, PRICE_ID first and TLV second.
     */
    public ItemEditDialog(int TLV, String PRICE_ID) throws FiscalException {
        enabled = false;
        delegate = new ShortIdRecord(PRICE_ID, TLV);
    }

    public ItemEditDialog(int Index, String Literal, String Password, int start, double floor1, double ceil1, double width1) throws FiscalException {
        enabled = false;
        delegate = new ThreeValueRecord(Index, Literal, Password, start, floor1, ceil1, width1);
    }

    /**
     * Overload chosen by a String followed by an int; the delegate receives them unchanged and
     * readiness stays false.
     */
    public ItemEditDialog(String Qty, int Line_No) throws FiscalException {
        enabled = false;
        delegate = new IdValueRecord( Qty, Line_No);
    }

    @Override
    public boolean isReady() {
        return enabled;
    }

    @Override
    public EcrPacket toMessage(Channel2.ChannelType type) {
        return delegate.toMessage(type);
    }
    private final boolean enabled;
    private FiscalRecord delegate;
}
