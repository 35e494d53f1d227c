/*
 * Wraps one of four delegate records, chosen by which constructor is called, and forwards every
 * toMessage call to it unchanged. Only the long ExtendedRateRecord form lets the caller set
 * readiness; the three shorter forms always report not ready. Any FiscalException from building
 * the delegate propagates out of the constructor.
 */
package app.settings;

import device.message.ExtendedRateRecord;
import device.message.IdValueRecord;
import device.message.ShortIdRecord;
import device.message.ThreeValueRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;

public class Tlv implements FiscalRecord
{
    /**
     * All nineteen arguments go to ExtendedRateRecord in the same order, so a change to this
     * parameter list needs the same change in that call; isActive sets enabled and is also
     * forwarded as the last argument.
     */
    public Tlv(int Par, double статус, double ansReject, String GOST_12, String What, String Ask, String AskToRead, String Question, double showMessID,
               double Кредит, double ЦенаБезСкид, double NacenkaLimit, double AllowCopy, double Обновить, double TaxMode, double Auto, double vmPowersave, double linuxPowersave, boolean isActive) throws FiscalException {
        this.enabled = isActive;
        delegate = new ExtendedRateRecord(Par, статус, ansReject, GOST_12, What,  Ask, AskToRead, Question,  showMessID,  Кредит, ЦенаБезСкид, NacenkaLimit, AllowCopy, Обновить, TaxMode, Auto, vmPowersave, linuxPowersave, isActive);
    }

    /**
     * ShortIdRecord receives the two arguments in the reverse of this constructor's parameter
     * order, PRICE_ID first and TLV second.
     */
    public Tlv(int TLV, String PRICE_ID) throws FiscalException {
        enabled = false;
        delegate = new ShortIdRecord(PRICE_ID, TLV);
    }

    public Tlv(int Index, String Literal, String Password, int start, double floor1, double ceil1, double width1) throws FiscalException {
        enabled = false;
        delegate = new ThreeValueRecord(Index, Literal, Password, start, floor1, ceil1, width1);
    }

    public Tlv(String Qty, int Line_No) throws FiscalException {
        enabled = false;
        delegate = new IdValueRecord(Qty, Line_No);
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
