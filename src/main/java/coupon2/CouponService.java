/*
 * Demo coupon campaign that reports a fixed name, a localized title and a logo loaded on first
 * use. It reports itself active but not open. It refuses to create coupons and answers every
 * coupon lookup with a new CouponSession bound to itself.
 */
package coupon2;

import app.resources.DrawableIds;
import app.resources.ResourceIds2;
import app.ui.AppContext;
import coupon.Campaign;
import coupon.CouponException;
import decimal.Decimal;
import imaging.BitmapHolder;
import imaging.BitmapLoader;

import java.io.IOException;

public class CouponService implements Campaign {
    private BitmapHolder cachedSettings = null;

    private BitmapHolder fallbackSettings = null;

    @Override
    public String getId() {
        return AppContext.getContext().getString(ResourceIds2.couponServiceTitle);
    }

    @Override
    public void dispose() {

    }

    @Override
    public BitmapHolder getValueType() {
        // The logo is loaded once. On IOException the trace is printed, null is returned and the
        // field stays null, so the next call tries the load again.
        if (cachedSettings == null) {
            try {
                cachedSettings = BitmapLoader.loadFromResource(AppContext.getContext(), DrawableIds.logo);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cachedSettings;
    }

    @Override
    public String getName() {
        return "DEMCouponsPmtService";
    }

    @Override
    public coupon.CouponService findCoupon(String number) {
        // number is not read. Each call returns a fresh session with its own empty coupon list, so
        // coupons issued through one session are not seen by another.
        return new CouponSession(this);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public Decimal createCoupon(String amount, String promotionIds) throws CouponException {
        throw new CouponException(AppContext.getContext().getString(ResourceIds2.couponCreationNotSupported), false);
    }
}
