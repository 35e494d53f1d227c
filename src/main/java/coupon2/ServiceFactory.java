/*
 * Static factory exposing the demo coupon campaign and its parameter description through interface
 * types.
 */
package coupon2;

import coupon.Campaign;
import params.ParamSource;

public class ServiceFactory {
    public static ParamSource createServiceInfo() {
        return new CouponServiceInfo();
    }

    public static Campaign createService() {
        return new CouponService();
    }

}
