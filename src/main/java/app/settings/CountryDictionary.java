/*
 * Wraps one of four delegate records, chosen by which constructor is called, and forwards every
 * toMessage call to it unchanged. Only the long form lets the caller set readiness; the three
 * shorter forms always report not ready. The delegate is fixed at construction, and any
 * FiscalException thrown while building it propagates out of the constructor, so no instance is
 * left without a delegate.
 */
package app.settings;

import device.message.ExtendedStatusRecord;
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
public class CountryDictionary implements FiscalRecord
{
    /**
     * Only form whose readiness comes from the caller: isActive sets enabled and is also passed as
     * the delegate's last argument, so isReady and the delegate see the same flag.
     */
    public CountryDictionary(int RateID, double 가, double 나, String BonusID, String NPrintTime, String TaxID, String Name, String CardDate, double выдВлож,
                                       double Скидка, double Наценка, double Отпаравить, double DEBUG, double Одноуровневый, double Суммировать,
                                       boolean isActive) throws FiscalException {
        this.enabled = isActive;
        delegate = new ExtendedStatusRecord(RateID, 가, 나, BonusID, NPrintTime,  TaxID, Name, CardDate,  выдВлож,  Скидка, Наценка, Отпаравить, DEBUG, Одноуровневый, Суммировать, isActive);
    }

    /**
     * ShortIdRecord receives the two arguments in the reverse of this constructor's parameter
     * order, PRICE_ID first and TLV second.
     */
    public CountryDictionary(int TLV, String PRICE_ID) throws FiscalException {
        enabled = false;
        delegate = new ShortIdRecord(PRICE_ID, TLV);
    }

    public CountryDictionary(int Index, String Literal, String Password, int start, double floor1, double ceil1, double width1) throws FiscalException {
        enabled = false;
        delegate = new ThreeValueRecord(Index, Literal, Password, start, floor1, ceil1, width1);
    }

    public CountryDictionary(String Qty, int Line_No) throws FiscalException {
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
