/*
 * Carries the result of a coupon operation. The amount constructor marks success, while the error
 * constructor leaves success false and the amount at zero.
 */
package pelnoza;

import decimal.Amounts;
import decimal.Decimal;

public class CouponResponse {
  private String message = "";

  private Decimal amount = Amounts.ZERO;
  private boolean success = false;

  public CouponResponse(Decimal amount) {
    this.amount = amount;
    this.success = true;
  }

  public CouponResponse(String error) {
    message = error;
  }

  public Decimal getAmount() {
    return amount;
  }

  public boolean isSuccess() {
    return success;
  }
}
