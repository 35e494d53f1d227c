/*
 * Mutable coupon value object created only through CouponFactory. The first constructor is for
 * coupons owned by a service: the number is kept as given, the value type is kwota, the currency
 * is PLN and the details are placeholders. The second builds standalone coupons that are reusable
 * and have no service. Here the final number comes from an override, from generateNumber when
 * pending, or from normalization. update and generateNumber later rewrite the number, while
 * originalNumber keeps the constructor value as the base.
 */
package coupon;

import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Decimal;
import fiscal.text.StringUtils;
import imaging.BitmapHolder;
import java.util.UUID;

class CouponImpl implements Coupon {
    private BitmapHolder bitmap = null;
    private boolean pending = false;
    private CouponDetails info = null;

    /**
     * Current coupon number; changed by update and generateNumber, so it can differ from
     * originalNumber.
     */
    private String number;

    /**
     * Base number from the constructor. generateNumber always appends to it, so repeated calls
     * replace the suffix instead of stacking suffixes.
     */
    private final String originalNumber;
    private Decimal amount;
    private CalendarDate startDate;
    private CalendarDate endDate;
    private final String name;
    private final String description;

    private final boolean reusable;
    private final CouponService service;

    private final ValueType valueType;
    private final CalendarDate balance;
    private final UUID uuid;
    private final CouponKind kind;
    private final String currency;
    private final String note;

    /**
     * Used for service-owned coupons: the number is stored without normalization and pending stays
     * false.
     */
    CouponImpl(String number, Decimal amount, CalendarDate startDate, CalendarDate endDate,
               String name, boolean reusable, String description, CalendarDate balance,
               CouponService service, UUID providerUUID, CouponKind kind) {
        this.number = number;
        this.originalNumber = number;
        this.amount = amount;
        this.startDate = startDate;
        this.endDate = endDate;
        this.name = name;
        this.description = description;
        this.reusable = reusable;
        this.service = service;
        valueType = ValueType.kwota;
        this.balance = balance;
        this.uuid = providerUUID;
        this.kind = kind;
        info = new EmptyCouponInfo(-1, -1, "", "", "", "");
        currency = "PLN";
        note = "";
    }

    /**
     * originalNumber is set before the number is chosen below, because generateNumber reads it
     * while this constructor is still running.
     */
    CouponImpl(CouponKind kind, String number, Decimal amount, CalendarDate startDate, CalendarDate endDate,
               String name, ValueType valueType, String description, boolean pending,
               boolean overrideNumber, CouponDetails info, String currency) {
        this.kind = kind;
        this.number = number;
        this.originalNumber = number;
        this.amount = amount;
        this.startDate = startDate;
        this.endDate = endDate;
        this.name = name;
        this.description = description;
        this.reusable = true;
        this.service = null;
        this.pending = pending;

        // Order of precedence: overrideNumber keeps the raw number, otherwise pending derives it
        // from the amount, otherwise it is normalized.
        if (overrideNumber)
            this.number = number;
        else if (pending)
            generateNumber(amount);
        else
            this.number = StringUtils.normalize(number);

        this.valueType = valueType;
        // The balance date is the moment of construction, not a value supplied by the caller.
        this.balance = DateUtils.now();
        this.uuid = null;
        this.info = info;
        this.currency = currency;
        note = "";
    }

    public String getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public CouponDetails getInfo() {
        return info;
    }

    public String getCurrency() {
        return currency;
    }

    public CalendarDate getEndDate() {
        return endDate;
    }

    public CalendarDate getStartDate() {
        return startDate;
    }

    public Decimal getAmount() {
        return amount;
    }

    public CalendarDate getBalance() {
        return balance;
    }

    public CouponKind getKind() {
        return kind;
    }

    public boolean isReusable() {
        return reusable;
    }

    public CouponService getService() {
        return service;
    }

    public String getName() {
        return name;
    }

    public void update(String number, CalendarDate startDate, CalendarDate endDate, BitmapHolder bitmap) {
        // A number of exactly 16 characters is stored as given; any other length goes through
        // StringUtils.normalize.
        this.number = number.length() == 16 ? number : StringUtils.normalize(number);
        this.startDate = startDate;
        this.endDate = endDate;
        this.bitmap = bitmap;
    }

    @Override
    public ValueType getValueType() {
        return valueType;
    }

    public void generateNumber(Decimal value) {
        int val = value.intValue();
        // The integer value is capped at 99999 and left-padded to five digits by prefixing "00000"
        // and keeping the last five characters. For example, base "AB12" with value 250 gives
        // "00000250", then "00250", then "AB1200250" before normalization; a value of 123456
        // becomes 99999.
        this.number = StringUtils.normalize(originalNumber + ("00000" + (val > 99999 ? 99999 : val)).substring(("00000" + (val > 99999 ? 99999 : val)).length() - 5));
    }

}
