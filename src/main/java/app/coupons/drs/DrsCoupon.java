/*
 * Holds one deposit coupon that a remote provider has accepted. It stores the code, the Decimal
 * value the provider returned, the owning CouponService, the source id, the cashier, the
 * description, the provider name and the RemoteService used later to confirm it.
 * DrsCouponTransaction.issueCoupon creates each instance and keeps it until the coupon is
 * confirmed or removed. The submitted flag is the only value with a setter, and the transaction's
 * refresh sets it. The Coupon methods return stored fields or fixed values, and generateNumber and
 * update do nothing.
 */
package app.coupons.drs;

import app.rpc.RemoteService;
import coupon.Coupon;
import coupon.CouponDetails;
import coupon.CouponService;
import coupon.EmptyCouponInfo;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Decimal;
import imaging.BitmapHolder;

public class DrsCoupon implements Coupon {
    private BitmapHolder linkedDocument = null;
    private String couponCode;
    private Decimal value;
    private CouponService transaction;
    /**
     * Defaults to the current time unless the ten-argument constructor replaces it; getStartDate
     * returns it.
     */
    private CalendarDate amount = DateUtils.now();
    /**
     * Defaults to the current time unless the ten-argument constructor replaces it; getEndDate
     * returns it.
     */
    private CalendarDate remainingAmount = DateUtils.now();
    private int sourceId;
    /**
     * Starts false. Once it is true, loadCoupon refuses to remove the coupon and refresh no longer
     * calls connect for it.
     */
    private boolean submitted;
    private String cashier;
    private String description;
    private String providerName;
    private RemoteService provider;

    public DrsCoupon(String couponCode, Decimal value, CouponService transaction, int sourceId, String cashier,
            String description, String providerName, RemoteService provider) {
        this.couponCode = couponCode;
        this.value = value;
        this.transaction = transaction;
        this.sourceId = sourceId;
        this.cashier = cashier;
        this.description = description;
        this.providerName = providerName;
        this.provider = provider;
    }

    public DrsCoupon(String couponCode, Decimal value, CouponService transaction, int sourceId, String cashier,
            String description, String providerName, RemoteService provider, CalendarDate amount,
            CalendarDate remainingAmount) {
        // The eight-argument constructor runs first, so the two date assignments below replace its
        // now() defaults.
        this(couponCode, value, transaction, sourceId, cashier, description, providerName, provider);
        this.amount = amount;
        this.remainingAmount = remainingAmount;
    }

    @Override
    public String getNumber() {
        return this.couponCode;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public CouponDetails getInfo() {
        // Every call builds a new placeholder with -1 numbers and empty strings, so no per-coupon
        // details are returned.
        return new EmptyCouponInfo(-1, -1, "", "", "", "");
    }

    @Override
    public String getCurrency() {
        return "PLN";
    }

    @Override
    public CalendarDate getEndDate() {
        return this.remainingAmount;
    }

    @Override
    public CalendarDate getStartDate() {
        return this.amount;
    }

    @Override
    public Decimal getAmount() {
        return this.value;
    }

    @Override
    public CalendarDate getBalance() {
        // Not stored: each call returns the current time from DateUtils.
        return DateUtils.now();
    }

    @Override
    public CouponKind getKind() {
        return CouponKind.kuponKaucyjny;
    }

    @Override
    public boolean isReusable() {
        return false;
    }

    @Override
    public void generateNumber(Decimal amount) {
    }

    @Override
    public CouponService getService() {
        return this.transaction;
    }

    @Override
    public String getName() {
        // The name is the code itself. loadCoupon matches it with case-sensitive equals, while the
        // duplicate check in issueCoupon ignores case.
        return this.couponCode;
    }

    @Override
    public void update(String number, CalendarDate startDate, CalendarDate endDate, BitmapHolder document) {
    }

    @Override
    public ValueType getValueType() {
        return ValueType.kwota;
    }

    public String getCashier() {
        return this.cashier;
    }

    public RemoteService getProvider() {
        return this.provider;
    }

    public int getSourceId() {
        return this.sourceId;
    }

    public boolean isSubmitted() {
        return this.submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }
}
