package coupon;

import decimal.Decimal;
import document.display.DisplayException;
import document.display.DocumentManager;
import java.util.UUID;

/**
 * Coupon service of a campaign: it issues a coupon for a transaction and document total, loads one
 * by number, and refreshes or resets its state, raising exceptions on failure.
 */
public interface CouponService {
    Campaign getCampaign();

    Coupon issueCoupon(CouponTransactionRequest services, String source, DocumentManager doc, Decimal total, UUID providerUUID) throws CouponException;

    void refresh() throws DisplayException;

    Coupon loadCoupon(String number) throws CouponException;

    void reset() throws CouponException;

}
