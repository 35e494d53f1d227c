/*
 * Queries keyed by a card's display code that CardFactory.createCardWithLookup uses to fill lock
 * state, dates, card type and accounts.
 */
package app.customer;

import app.db.result.Identifier;
import datetime.CalendarDate;

public interface CardLookup {
  CalendarDate parseDate(String code);

  int getDiscount(String code);

  Identifier resolveAccount(Identifier accountId, String code);

  boolean isValid(String code);

  Identifier findAccountId(String code);
}
