/*
 * Campaign entry point for the deposit coupons. It holds the array of remote providers and gives
 * each findCoupon call a new DrsCouponTransaction that shares that array. createCoupon tries the
 * providers in array order and returns the price from the first login that succeeds.
 */
package app.coupons.drs;

import app.rpc.Pairing;
import app.rpc.RemoteService;
import coupon.Campaign;
import coupon.CouponException;
import coupon.CouponService;
import decimal.Decimal;
import imaging.BitmapHolder;

public class DrsCouponService implements Campaign {
    private RemoteService[] providers;

    DrsCouponService(RemoteService[] providers) {
        this.providers = providers;
    }

    @Override
    public String getId() {
        return "System kaucyjny DRS";
    }

    @Override
    public void dispose() { }

    @Override
    public BitmapHolder getValueType() {
        return null;
    }

    @Override
    public String getName() {
        return "DRSCouponsPmtService";
    }

    /**
     * cardNo is not used. Each call returns a new transaction with an empty coupon list, so
     * coupons are never shared between calls.
     */
    @Override
    public CouponService findCoupon(String cardNo) {
        return new DrsCouponTransaction(this, this.providers);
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
    public Decimal createCoupon(String couponCode, String cashier) throws CouponException {
        String errorMsg = "";

        // A failure is recorded and the next provider is tried. With one provider only its message
        // is kept; with several, each line is prefixed by the provider id, e.g. "A: timeout\n".
        for (RemoteService p : this.providers) {
            try {
                Pairing connectedCoupon = p.login(couponCode, cashier);
                return connectedCoupon.getPrice();
            } catch (Exception ex) {
                if (this.providers.length == 1) {
                    errorMsg = errorMsg + ex.getLocalizedMessage();
                } else {
                    errorMsg = errorMsg + p.getId() + ": " + ex.getLocalizedMessage() + "\n";
                }
            }
        }

        // Reached when every provider fails, or at once with an empty message if the array is
        // empty.
        throw new CouponException(errorMsg, false);
    }
}
