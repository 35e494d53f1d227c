/*
 * Contract for a single coupon: number, name, dates, amount, kind, value type and owning service.
 * update replaces the number, validity period and bitmap, and generateNumber rebuilds the number
 * from a value.
 */
package coupon;

import datetime.CalendarDate;
import decimal.Decimal;
import imaging.BitmapHolder;

/**
 * Interfejs pojedynczego kuponu.
 */
public interface Coupon {
    public enum CouponKind {kupon, bon, kuponKaucyjny}

    public enum ValueType {
        procent, kwota, upominek, inny
    }

    public String getNumber();

    public String getDescription();

    public String getName();

    public boolean isReusable();

    public CouponDetails getInfo();

    public String getCurrency();

    public CalendarDate getEndDate();

    public CalendarDate getStartDate();

    public Decimal getAmount();

    public CalendarDate getBalance();

    public CouponKind getKind();

    public CouponService getService();

    public void update(String number, CalendarDate startDate, CalendarDate endDate, BitmapHolder bitmap);

    public ValueType getValueType();

    public void generateNumber(Decimal value);
}
