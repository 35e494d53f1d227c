/*
 * Pairs a discount setting with a DiscountTag condition. The type and value are answered by
 * delegating to the wrapped setting, so they follow whatever that setting returns on each call.
 */
package app.pricing;

import decimal.Decimal;
import app.loyalty.LoyaltyTicket;
import app.loyalty.LoyaltyTicket.DiscountError;
import app.loyalty.LoyaltyTicket.DiscountTag;
import app.pricing.DiscountSetting.DiscountType;

public class ConditionalDiscount implements DiscountError {

  private DiscountSetting setting = null;
  private DiscountTag condition;

  ConditionalDiscount(DiscountSetting setting, DiscountTag condition) {
    LoyaltyTicket.TriggerMode state = LoyaltyTicket.TriggerMode.NOT_DEFINED;
    this.setting = setting;
    this.condition = condition;
  }

  @Override
  public DiscountType getType() {
    return setting.getType();
  }

  public DiscountTag getCondition() {
    return condition;
  }

  @Override
  public Decimal getValue() {
    return setting.getValue();
  }


}
