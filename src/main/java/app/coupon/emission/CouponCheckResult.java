/*
 * Mutable record of checking one scanned coupon item: PercentCouponService reads the item's name
 * and writes back status, value kind, applied flag, percentage value and rounding.
 */
package app.coupon.emission;

import app.loyalty.RuleOutcomes;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DocumentManager;

public class CouponCheckResult implements RuleOutcomes {
  /**
   * Status and type stay UNKOWN until a check sets them, and applied stays false until a code
   * matches, which checkRateCode uses to accept a coupon only once.
   */
  private Outcome status = Outcome.UNKOWN;
  private ValueKind type = ValueKind.UNKOWN;

  private boolean applied = false;
  private Decimal value = Amounts.ZERO;
  private Decimal rounding = Amounts.ZERO;

  private DocumentManager.ReceiptItem item;

  public CouponCheckResult(DocumentManager.ReceiptItem kodKupon) {
    this.item = kodKupon;
  }
  
  public DocumentManager.ReceiptItem getItem() {
    return item;
  }

  public Decimal getValue() {
    return value;
  }

  public boolean isApplied(){
    return applied;
  }

  public void setType(ValueKind type) {
    this.type = type;
  }

  public void setApplied(boolean applied) {
    this.applied = applied;
  }

  public void setStatus(Outcome status) {
    this.status = status;
  }

  public void setValue(Decimal value) {
    this.value = value;
  }

  @Override
  public Outcome getStatus() {
    return status;
  }

  public void setRounding(Decimal rounding) {
    this.rounding = rounding;
  }
}
