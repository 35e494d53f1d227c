/*
 * A customer whose cards are reachable by index from zero up to countCards; CustomerWrapper
 * implements it over a catalog customer.
 */
package app.customer;

import app.db.result.Identifier;
import decimal.Decimal;

public interface CustomerAccount {
  int getLevel();

  String getCode();

  Decimal getGroup();

  int countCards();

  int getMaxCards();

  CustomerCard getCard(int index) throws CustomerException;

  Identifier getId();

  String getName();
}
