/*
 * Holds one voucher as a loyalty ticket promotion. The name and id are returned as given. The
 * discount starts as the amount passed to the constructor and can be replaced later.
 */
package pelnoza;

import app.loyalty.LoyaltyTicket;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;

class CouponPaymentItem implements LoyaltyTicket.Promotion {
  private String name = null;
  private Decimal amount = null;
  private Decimal defaultAmount = Amounts.ZERO; 
  private CalendarDate sourceConfig;
  private CalendarDate targetConfig;
  private String id;
  
  /**
   * PclCouponFactory.createPaymentItem calls this with the voucher's code, its nominal, its
   * valid-from and valid-to dates, and its rule's id.
   */
  public CouponPaymentItem(String name, Decimal amount, CalendarDate sourceConfig, CalendarDate targetConfig, String id) {
    this.name = name;
    this.amount = amount;          
    this.sourceConfig = sourceConfig;
    this.targetConfig = targetConfig;
    this.id = id;
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public Decimal getDiscount() {
    return amount;
  }
  
  /**
   * Only the discount changes here; the name and id stay as constructed.
   */
  @Override
  public void setDiscount(Decimal value) { 
    amount = value;
  }

  @Override
  public String getId() {
    return id;
  }
}
