/*
 * Card state a caller reads and sets: code, lock, account links, type, dates and discount mode. In
 * CustomerCardImpl, setting the code also reopens the card's data source, which decides validity,
 * recognition, discount, expiry and the displayed code.
 */
package app.customer;

import app.db.result.Identifier;
import datetime.CalendarDate;

public interface CustomerCard {
  int getDiscountValue();

  String getCardCode();

  Identifier getAccountId();

  Identifier getSecondaryAccountId();

  int getCardType();

  boolean isValid();

  void setInvalidatedDate(CalendarDate date);

  String getDisplayCode();

  boolean isRecognized();

  void setDiscountMode(String discountMode);

  void setAccountId(Identifier accountId);

  CalendarDate getInvalidatedDate();

  boolean isInvalidated();

  void setCardCode(String code);

  void setCardType(int cardType);

  void setLocked(boolean locked);

  CalendarDate getExpiryDate();

  boolean isActive();

  void setSecondaryAccountId(Identifier secondaryAccountId);

  boolean isLocked();

  String getEncodedCode();
}
