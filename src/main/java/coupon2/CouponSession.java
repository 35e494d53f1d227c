/*
 * In-memory demo coupon store created per lookup. issueCoupon checks the number length, builds a
 * coupon that is accepted or rejected by its position in the list, and keeps it. loadCoupon
 * removes a stored coupon by name and returns it, and reset empties the list. Each of the three
 * first pauses through StringUtils.delay(500).
 */
package coupon2;

import app.resources.ResourceIds2;
import app.ui.AppContext;
import coupon.Campaign;
import coupon.Coupon;
import coupon.CouponException;
import coupon.CouponFactory;
import coupon.CouponService;
import coupon.CouponTransactionRequest;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DocumentManager;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.UUID;

class CouponSession implements CouponService {

    /**
     * Holds issued coupons that have not been loaded yet; its size drives the accept/reject
     * pattern.
     */
    private final ArrayList<Coupon> coupons = new ArrayList<>();

    private final coupon2.CouponService service;

    CouponSession(coupon2.CouponService service) {
        this.service = service;
    }

    @Override
    public Campaign getCampaign() {
        return service;
    }

    @Override
    public Coupon issueCoupon(final CouponTransactionRequest context, final String couponType, final DocumentManager documentManager,
                              final Decimal value, final UUID uuid) throws CouponException {
        // couponType must be exactly 8 characters long; a null value throws NullPointerException
        // here.
        if (couponType.length() != 8) {
            throw new CouponException(AppContext.getContext().getString(ResourceIds2.invalidCouponNumberLength), false);
        }
        StringUtils.delay(500);
        CalendarDate date = DateUtils.now();
        date.addDays(14);

        // every third issued coupon is rejected
        boolean allowedAmount = (coupons.size() + 1) % 3 != 0;

        // Position is counted by the current list size, which loadCoupon and reset shrink. With 0
        // or 1 stored coupons the new one is accepted with value TEN. With 2 stored (3 % 3 == 0)
        // it gets ZERO and the rejected message.
        Coupon coupon = CouponFactory.createCouponFull(
                couponType,
                allowedAmount ? Amounts.TEN : Amounts.ZERO,
                DateUtils.now().subtractMinutes(10),
                date,
                UUID.randomUUID().toString(),
                allowedAmount,
                AppContext.getContext().getString(allowedAmount ? ResourceIds2.couponAcceptedMessage
                        : ResourceIds2.couponRejectedMessage),
                DateUtils.now(),
                this,
                null,
                Coupon.CouponKind.kupon);
        coupons.add(coupon);
        return coupon;
    }

    @Override
    public Coupon loadCoupon(final String id) throws CouponException {
        StringUtils.delay(500);
        Coupon theBestCoupon = null;
        for (Coupon coupon : coupons) {
            // When several coupons share the name, the last one in the list is taken, and only
            // that one is removed.
            if (coupon.getName().equals(id)) {
                theBestCoupon = coupon;
            }
        }
        if (theBestCoupon == null) {
            throw new CouponException(AppContext.getContext().getString(ResourceIds2.couponNotFound) + id, false);
        }
        coupons.remove(theBestCoupon);
        return theBestCoupon;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void reset() {
        StringUtils.delay(500);
        coupons.clear();
    }
}
