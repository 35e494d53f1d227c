package coupon;

/**
 * The party that asks a coupon service for a coupon (the payment form or dialog); passed to
 * CouponService.issueCoupon so the service knows who made the request.
 */
public interface CouponTransactionRequest {
}
