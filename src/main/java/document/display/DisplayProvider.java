/*
 * Supplies coupon information to its callers as a CouponInfo.
 */
package document.display;

public interface DisplayProvider {
  CouponInfo getInfo();
}
