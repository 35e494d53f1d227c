/*
 * Declares a points rule computed from the document total: date bounds, inclusive min and
 * exclusive max thresholds, step, base value, multiplier, rounding type, and flags for tax,
 * discounts and ratio mode. appliesTo tests a line category identifier.
 */
package app.loyalty;

import app.db.result.Identifier;
import datetime.CalendarDate;
import decimal.Decimal;

public interface RoundedRule extends Rule {
  boolean isCalculatedOnAccountMother();
  
  boolean hasLowerBound();
  
  CalendarDate getUpperBound();
  
  boolean hasUpperBound();
  
  CalendarDate getLowerBound();
  
  boolean hasMinThreshold();
  
  Decimal getBaseValue();
  
  boolean hasMaxThreshold();
  
  boolean appliesTo(Identifier paramIdentifier);
  
  boolean isTaxExcluded();
  
  boolean isRatioBased();
  
  Decimal getMultiplier();
  
  Decimal getMaxThreshold();
  
  RoundingType getRoundingType();
  
  Decimal getStep();
  
  boolean isDiscountApplied();
  
  Decimal getMinThreshold();
  
  /**
   * Each constant selects one rounding branch in PointsRules.buildRoundedResult.
   */
  public static enum RoundingType {
    lprmAlwaysDown, lprmAlwaysUp, lprmMath, lprmFractional;
  }
}
