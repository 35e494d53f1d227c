package coupon;

/**
 * Contract for applying a coupon to a card number, with an on/off switch.
 */
public interface CouponProcessor {
	boolean isEnabled();
	void applyCoupon(Coupon coupon, String cardNumber) throws CouponException;
}
