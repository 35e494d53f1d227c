/*
 * Static factory that wraps the given provider array in a DrsCouponService, whose constructor is
 * package-private.
 */
package app.coupons.drs;

import app.rpc.RemoteService;
import coupon.Campaign;

public class DrsCouponServiceFactory {
    public static Campaign createCouponService(RemoteService[] providers) {
        return new DrsCouponService(providers);
    }
}
