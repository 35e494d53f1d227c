/*
 * Read-only view of a coupon: its code, name, value, date and description, and a type that is a
 * value, gift or other coupon.
 */
package document.display;

import datetime.CalendarDate;

import decimal.Decimal;

public abstract interface CouponInfo
{
  public abstract String getCode();
  
  public abstract String getName();
  
  public abstract Decimal getValue();
  
  public abstract CalendarDate getDate();
  
  public abstract CouponType getType();
  
  public abstract String getDescription();
  
  public static enum CouponType
  {
    cpValue,  cpGift,  cpOther;
    
    private CouponType() {}
  }
}
