/*
 * Declares an amount-based points rule with date bounds, per-item thresholds, a points amount and
 * an account-mother flag.
 */
package app.loyalty;

import datetime.CalendarDate;
import decimal.Decimal;

public interface AmountRule extends Rule {
  boolean isCalculatedOnAccountMother();
  
  boolean hasLowerBound();
  
  CalendarDate getUpperBound();
  
  boolean hasUpperBound();
  
  CalendarDate getLowerBound();
  
  Rule.RuleItem[] getItemRules();
  
  Decimal getAmount();
}
