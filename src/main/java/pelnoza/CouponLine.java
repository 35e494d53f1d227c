/*
 * Adapts five constructor values to the loyalty ticket promotion-line interface, returning them
 * crosswise: the key is the name, the title is the code, the amount is the limit, the category is
 * the description, and the value is the value.
 */
package pelnoza;

import app.loyalty.LoyaltyTicket;
import decimal.Decimal;

public class CouponLine implements LoyaltyTicket.PromotionLine {

  private String name = "";
  private String description = "";
  private Decimal value;
  private Decimal limit;
  private String code;

  public CouponLine(String name, String description, Decimal value, Decimal limit, String code) {
    this.name = name;
    this.description = description;
    this.value = value;
    this.limit = limit;
    this.code = code;
  }

  @Override
  public String getKey() {
    return name;
  }

  @Override
  public String getTitle() {
    return code;
  }

  @Override
  public Decimal getAmount() {
    return limit;
  }

  @Override
  public String getCategory() {
    return description;
  }


  @Override
  public Decimal getValue() {
    return value;
  }
}
