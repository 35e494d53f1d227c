/*
 * Contract for a coupon campaign service known to the service registry. It reports state and
 * value-type image, finds coupon services by number and creates coupons for a document.
 */
package coupon;

import decimal.Decimal;
import imaging.BitmapHolder;
import service.registry.Service2;

/** Interfejs serwisu kampanii kuponowej.
 */
public interface Campaign extends Service2 {

    public BitmapHolder getValueType();

    public CouponService findCoupon(String couponNumber);

    public boolean isActive();

    public boolean isOpen();

    public Decimal createCoupon(String couponNumber, String dokumentNumber) throws CouponException;
}
