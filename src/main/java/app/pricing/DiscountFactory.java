/*
 * Static entry points for discounts. create gives a plain setting, createWithCondition wraps a new
 * plain setting with a condition, and withCondition wraps the caller's existing setting object.
 */
package app.pricing;

import decimal.Decimal;
import app.loyalty.LoyaltyTicket.DiscountError;
import app.loyalty.LoyaltyTicket.DiscountTag;
import app.pricing.DiscountSetting.DiscountType;

public class DiscountFactory {

  public static DiscountSetting create(DiscountType type, Decimal value) {
    return new SimpleDiscountSetting(type, value);
  }

  public static DiscountError createWithCondition(DiscountType type, Decimal value, DiscountTag condition) {
    return new ConditionalDiscount(new SimpleDiscountSetting(type, value), condition);
  }

  public static DiscountError withCondition(DiscountSetting setting, DiscountTag condition)  {
    return new ConditionalDiscount(setting, condition);
  }
}
