/*
 * Per-code card data that CustomerCardImpl obtains from CustomerService.openCard and asks for
 * discount, expiry, availability and a decoded display code.
 */
package app.customer;

import datetime.CalendarDate;

public interface CardDataSource {
  boolean isEnabled();

  CalendarDate getExpiry(String code);

  boolean isAvailable();

  int getDiscount(String code, String mode);

  String decodeCode(String code);

  CardDataSource withFlag(boolean flag);

  boolean isCached();
}
