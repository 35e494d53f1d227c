package app.loyalty.model;

import java.util.ArrayList;

import app.coupon.api.Coupon;

/**
 * Listener for coupon results and busy state changes.
 */
public interface ResultListener {
    /**
     * Receives coupons, despite the parameter name "rules".
     */
    void onResults(ArrayList<Coupon> rules);
    /**
     * True when work starts and false when it ends.
     */
    void onBusyChanged(boolean isBusy);
}
