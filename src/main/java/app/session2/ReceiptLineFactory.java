/*
 * Static builders for ReceiptLine that fill the fields a caller leaves out with fixed defaults.
 */
package app.session2;

import app.db.result.Identifier;
import app.loyalty.LoyaltyTicket;
import app.pricing.DiscountSetting;
import decimal.Amounts;
import decimal.Decimal;

public class ReceiptLineFactory
{
  public ReceiptLineFactory() {}
  
  /**
   * With no description, the line gets an empty name and a zero base amount.
   */
  public static ReceiptLine createLineWithCode(Identifier customer, Decimal amount, DiscountSetting priceValue, String code, LoyaltyTicket.TriggerMode rateKind, LoyaltyTicket.DiscountTag discountType, boolean enabled)
  {
    return new ReceiptLine(customer, "", amount, priceValue, rateKind, discountType, code, Amounts.ZERO, enabled);
  }
  
  public static ReceiptLine createLineWithDescriptionAndCode(Identifier customer, String description, Decimal amount, DiscountSetting priceValue, String code, LoyaltyTicket.TriggerMode rateKind, LoyaltyTicket.DiscountTag discountType, Decimal baseAmount, boolean enabled)
  {
    return new ReceiptLine(customer, description, amount, priceValue, rateKind, discountType, code, baseAmount, enabled);
  }
  
  /**
   * Leaves the code empty and the base amount zero. The customer and price value may be null
   * because the ReceiptLine constructor substitutes defaults for both.
   */
  public static ReceiptLine createLineWithDescription(Identifier customer, String description, Decimal amount, DiscountSetting priceValue, LoyaltyTicket.TriggerMode rateKind, LoyaltyTicket.DiscountTag discountType, boolean enabled)
  {
    return new ReceiptLine(customer, description, amount, priceValue, rateKind, discountType, "", Amounts.ZERO, enabled);
  }
}
