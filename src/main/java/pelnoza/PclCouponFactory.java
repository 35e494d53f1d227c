/*
 * Static entry points that build the payment service, promotion items from vouchers, and promotion
 * lines. Each call returns a new object.
 */
package pelnoza;

import app.loyalty.LoyaltyTicket;
import app.loyalty.model.Voucher;
import coupon.Campaign;
import decimal.Decimal;

public class PclCouponFactory {
  public static Campaign createService() {
    return new PclPaymentService();
  }

  /**
   * Valid-from and valid-to dates go into the item's two date fields in that order.
   */
  public static LoyaltyTicket.Promotion createPaymentItem(Voucher voucher) {
    // The voucher's code becomes the item's name, its nominal becomes the starting discount, and
    // its rule's id becomes the item id.
    return new CouponPaymentItem(
      voucher.getCode(),
      voucher.getNominal(),
      voucher.getValidFrom(),
      voucher.getValidTo(),
      voucher.getRule().getId());
  }

  public static CouponLine createLine(String name, String description, Decimal value, Decimal limit, String code) {
    return new CouponLine(name, description, value, limit, code);
  }
}
