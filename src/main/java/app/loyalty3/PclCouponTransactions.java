/*
 * Keeps an in-memory list of coupons issued for a PclPointsPaymentService campaign. issueCoupon
 * builds an accepted coupon and stores it, loadCoupon takes a stored coupon out by name, and reset
 * empties the list. Because a loaded coupon is removed, each issued coupon can be loaded once. The
 * service's findCoupon returns a new instance on each call, so the list belongs to one instance
 * only.
 */
package app.loyalty3;

import java.util.ArrayList;
import java.util.UUID;

import coupon.Campaign;
import coupon.Coupon;
import coupon.CouponException;
import coupon.CouponFactory;
import coupon.CouponService;
import coupon.CouponTransactionRequest;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Decimal;
import document.display.DocumentManager;
import fiscal.text.StringUtils;

class PclCouponTransactions implements CouponService {

    /**
     * Coupons issued and not yet loaded, in issue order.
     */
    private final ArrayList<Coupon> transactions = new ArrayList<Coupon>();
    private final PclPointsPaymentService service;

    PclCouponTransactions(PclPointsPaymentService service) {
        this.service = service;
    }

    @Override
    public Campaign getCampaign() {

        return service;
    }

    @Override
    public Coupon issueCoupon(CouponTransactionRequest salesTransactionState, String name, DocumentManager documentManager, Decimal value, UUID refUUID) {

        CalendarDate calendarDate = DateUtils.now();
        // calendarDate is passed as the coupon's end date after addDays(14), while the start is
        // set ten minutes before now.
        calendarDate.addDays(14);
        // The coupon is named with the name argument and numbered with a fresh random UUID, and it
        // refers back to this store.
        Coupon coupon = CouponFactory.createCouponFull(name, value, DateUtils.now().subtractMinutes(10), calendarDate, UUID.randomUUID().toString(), true, "Bon zaakceptowany", DateUtils.now(), this, null, Coupon.CouponKind.kupon);

        transactions.add(coupon);

        return coupon;
    }

    @Override
    public Coupon loadCoupon(String number) throws CouponException {
        Coupon coupon = null;

        // The loop does not stop at a match, so if two coupons share a name the later one is
        // returned.
        for (Coupon c : transactions) {
            if (c.getName().equals(number)) {
                coupon = c;
            }
        }

        if (coupon == null) {
            throw new CouponException(PaymentMessages.getInstance().getText("TPCLService.Nie_znaleziono_transakcji_bonem_o_id") + number, false);
        }
        // Removing the match means a second load of the same name throws.
        transactions.remove(coupon);

        return coupon;

    }

    @Override
    public void refresh() {
    }

    @Override
    public void reset() {
        // Pauses through StringUtils.sleep(500) before dropping every issued coupon.
        StringUtils.sleep(500);
        transactions.clear();
    }

}
