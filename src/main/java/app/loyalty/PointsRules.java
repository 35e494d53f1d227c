/*
 * Turns a document's lines into loyalty points entries, one MapStruct per applicable rule.
 * calculateAll sends each rule to a builder chosen by its type; each builder checks the rule's
 * date window and account-mother eligibility, sums matching line values and converts them to
 * points stored under RuleId, PointsNumber, PointsRuleType and CalculatePointsOnAccountMother. A
 * builder returning null or throwing leaves its rule out, and a document reporting rounding
 * disabled gets negated points.
 */
package app.loyalty;

import app.catalog.ProductType;
import app.db.result.ArrayTable;
import app.db.result.Identifier;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.UdrException;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DocumentManager;

public class PointsRules {
  
  // Lines whose product name contains this marker are left out of the rounded rule's value
  private static String MARKER = "@SLP";
  
  private static MapStruct buildAmountResult(AmountRule rule, DocumentManager document, boolean accountMother, Identifier customer) {
    if (!isAmountRuleActive(document.getDocumentDate(), rule)) return null; 
    if (!isEligible(rule.isCalculatedOnAccountMother(), accountMother, customer)) return null; 
    try {
      Decimal sum = Amounts.ZERO;
      Rule.RuleItem[] items = rule.getItemRules();
      int totalPoints = 0;
      for (int i = 0; i < items.length; i++) {
        Decimal itemSum = Amounts.ZERO;
        for (int j = 0; j < document.getItemCount(); j++) {
          if (!document.isLinePrepaid(j) && 
            document.getLineIdentifier(j).compareTo(items[i].getRule()) == 0)
            itemSum = itemSum.add2(document.getLineValueAfterDiscounts(j).abs()); 
        } 
        int possiblePoints = 0;
        try {
          Rule.RuleItem item = items[i];
          // A zero item amount is not divided, so that item adds no units; any division failure
          // below also counts as zero units.
          if (!item.getAmount().isZero())
            possiblePoints = itemSum.divide(items[i].getAmount(), 0, Decimal.Rounding.DOWN).intValue(); 
        } catch (Exception e) {
          possiblePoints = 0;
        } 
        totalPoints += possiblePoints;
      } 
      // Rule amount times total units, rounded half up to whole points, so 1.5 times 3 gives 5.
      Decimal calculatedPoints = rule.getAmount().multiply(Amounts.fromInt(totalPoints)).roundHalfUp(0);
      if (document.isRoundingDisabled()) calculatedPoints = calculatedPoints.negate(); 
      MapStruct result = new MapStruct();
      result.putIdentifier("RuleId", rule.getRuleDefinition());
      result.putDecimal("PointsNumber", calculatedPoints.toBigDecimal());
      result.putInteger("PointsRuleType", 3);
      result.putBoolean("CalculatePointsOnAccountMother", rule.isCalculatedOnAccountMother());
      return result;
    } catch (UdrException|RuleException e) {
      e.printStackTrace();
      return null;
    } 
  }
  
  /**
   * Always reports zero points with type 15 and, unlike the other builders, no account-mother
   * flag.
   */
  private static MapStruct buildSummaryResult(SummaryRule rule) {
    MapStruct result = new MapStruct();
    result.putIdentifier("RuleId", rule.getRuleDefinition());
    result.putDecimal("PointsNumber", Amounts.ZERO.toBigDecimal());
    result.putInteger("PointsRuleType", 15);
    return result;
  }
  
  /**
   * Results follow the order of ruleArray. Type checks run rounded, then per-line, then amount, so
   * a rule implementing several of these is built once by the first match; summary and other rule
   * types add nothing.
   */
  public static ArrayTable calculateAll(DocumentManager document, Rule[] ruleArray, boolean accountMother, Identifier customer) {
    ArrayTable results = new ArrayTable(Struct.FieldType.STRUCT);
    for (int index = 0; index < ruleArray.length; index++) {
      try {
        MapStruct partialResult = null;
        if (ruleArray[index] instanceof RoundedRule) {
          partialResult = buildRoundedResult((RoundedRule)ruleArray[index], document, accountMother, customer);
          if (partialResult == null)
            continue; 
          results.add(partialResult);
          continue;
        } 
        if (ruleArray[index] instanceof LinePointsRule) {
          partialResult = buildPositionResult((LinePointsRule)ruleArray[index], document, accountMother, customer);
          if (partialResult == null)
            continue; 
          results.add(partialResult);
          continue;
        } 
        if (ruleArray[index] instanceof AmountRule) {
          partialResult = buildAmountResult((AmountRule)ruleArray[index], document, accountMother, customer);
          if (partialResult == null)
            continue; 
          results.add(partialResult);
        } 
      } catch (Exception e) {
        e.printStackTrace();
      } 
    } 
    return results;
  }
  
  public static ArrayTable prepareRules(Rule[] ruleArray, Identifier customer, Decimal value) {
    try {
      ArrayTable results = new ArrayTable(Struct.FieldType.STRUCT);
      for (int index = 0; index < ruleArray.length; index++);
    } catch (Exception e) {
      e.printStackTrace();
    } 
    return null;
  }
  
  /**
   * Only the first summary rule counts; returns null when the array holds none.
   */
  public static MapStruct findSummaryPoints(Rule[] ruleArray) {
    for (int i = 0; i < ruleArray.length; i++) {
      if (ruleArray[i] instanceof SummaryRule)
        return buildSummaryResult((SummaryRule)ruleArray[i]); 
    } 
    return null;
  }
  
  /**
   * Uses the same per-item sums and floored division as the amount builder, but keeps the fewest
   * units among items and does not round the product. Example: items giving 3 and 1 units with
   * rule amount 2 yield 2 points.
   */
  private static MapStruct buildPositionResult(LinePointsRule rule, DocumentManager document, boolean accountMother, Identifier customer) {
    if (!isPositionRuleActive(document.getDocumentDate(), rule)) return null; 
    if (!isEligible(rule.isCalculatedOnAccountMother(), accountMother, customer)) return null; 
    try {
      // -1 marks that no item has been seen yet; with no items totalPoints stays 0.
      int totalPoints = 0, minimumPoints = -1;
      Rule.RuleItem[] items = rule.getItemRules();
      for (int i = 0; i < items.length; i++) {
        Decimal itemSum = Amounts.ZERO;
        for (int j = 0; j < document.getItemCount(); j++) {
          if (!document.isLinePrepaid(j) && 
            document.getLineIdentifier(j).compareTo(items[i].getRule()) == 0)
            itemSum = itemSum.add2(document.getLineValueAfterDiscounts(j).abs()); 
        } 
        int points = 0;
        try {
          Rule.RuleItem item = items[i];
          if (!item.getAmount().isZero())
            points = itemSum.divide(items[i].getAmount(), 0, Decimal.Rounding.DOWN).intValue(); 
        } catch (Exception exception) {}
        // Points are limited by the item group that yields the fewest
        if (minimumPoints == -1 || points < minimumPoints)
          minimumPoints = points; 
      } 
      totalPoints = (minimumPoints != -1) ? minimumPoints : totalPoints;
      Decimal calculatedPoints = rule.getAmount().multiply(Amounts.fromInt(totalPoints));
      if (document.isRoundingDisabled()) calculatedPoints = calculatedPoints.negate(); 
      MapStruct result = new MapStruct();
      result.putIdentifier("RuleId", rule.getRuleDefinition());
      result.putDecimal("PointsNumber", calculatedPoints.toBigDecimal());
      result.putInteger("PointsRuleType", 2);
      result.putBoolean("CalculatePointsOnAccountMother", rule.isCalculatedOnAccountMother());
      return result;
    } catch (UdrException|RuleException e) {
      e.printStackTrace();
      return null;
    } 
  }
  
  /**
   * Works from the document total instead of per-item sums, then checks thresholds, divides by
   * step and applies the rule's rounding type and multiplier.
   */
  private static MapStruct buildRoundedResult(RoundedRule rule, DocumentManager document, boolean accountMother, Identifier customer) {
    MapStruct result;
    if (!isRoundedRuleActive(document.getDocumentDate(), rule)) return null; 
    if (!isEligible(rule.isCalculatedOnAccountMother(), accountMother, customer)) return null;
    String onlyForShop = MARKER;
    Decimal skippedValue = Amounts.ZERO, roundedValue = skippedValue;
    // Package products and prepaid lines are ignored; a line whose category name contains MARKER,
    // case-insensitive, goes to skippedValue without the rule test, others go to roundedValue when
    // the rule applies to their category id.
    for (int i = 0; i < document.getItemCount(); i++) {
      try {
        if (document.getLineProductType(i) == ProductType.v01_PACKAGE || document.isLinePrepaid(i))
          continue; 
        String name = document.getLineCategory(i).getName();
        Decimal value = document.getLineValue(i);
        if (name.toLowerCase().contains(onlyForShop.toLowerCase())) {
          skippedValue = skippedValue.add2(value.abs());
          continue;
        } 
        if (rule.appliesTo(document.getLineCategory(i).getId()))
          roundedValue = roundedValue.add2(value.abs()); 
      } catch (RuleException e) {
        e.printStackTrace();
      } 
    } 
    Decimal accountingValue = document.getTotal();
    if (!rule.isTaxExcluded())
      accountingValue = accountingValue.add2(document.getRoundingDifference()); 
    if (document.isRoundingDisabled()) accountingValue = accountingValue.abs(); 
    accountingValue = accountingValue.subtract(skippedValue);
    // Without isDiscountApplied the matching lines are removed before the threshold checks; with
    // it they are removed after, so thresholds see them but points do not.
    if (!rule.isDiscountApplied())
      accountingValue = accountingValue.subtract(roundedValue); 
    // Min threshold is inclusive and max exclusive: with 100 and 500, values from 100 to just
    // under 500 pass.
    if (rule.hasMinThreshold() && accountingValue.compareTo2(rule.getMinThreshold()) < 0)
      return null; 
    if (rule.hasMaxThreshold() && accountingValue.compareTo2(rule.getMaxThreshold()) >= 0)
      return null; 
    if (rule.isDiscountApplied())
      accountingValue = accountingValue.subtract(roundedValue); 
    Decimal calculatedPoints = Amounts.ZERO;
    // Ratio mode adds to the base value the value above the min threshold, if set, over step;
    // otherwise value over step. Example: value 150, min 100, step 10, base 5 gives 10, non-ratio
    // 15. Zero step leaves 0.
    if (rule.isRatioBased()) {
      if (!rule.getStep().isZero()) {
        Decimal usedAmount = accountingValue;
        if (rule.hasMinThreshold())
          usedAmount = accountingValue.subtract(rule.getMinThreshold()); 
        calculatedPoints = rule.getBaseValue().add2(usedAmount.divide(rule.getStep(), 6, Decimal.Rounding.HALF_UP));
      } 
    } else if (!rule.getStep().isZero()) {
      calculatedPoints = accountingValue.divide(rule.getStep(), 6, Decimal.Rounding.HALF_UP);
    } 
    result = new MapStruct();
    result.putIdentifier("RuleId", rule.getRuleDefinition());
    // roundedValue is reused as scratch here. Math rounds 12.5 to 13; Fractional keeps 4 decimals
    // before and after the multiplier.
    switch (rule.getRoundingType()) {
      case lprmAlwaysDown:
        roundedValue = Amounts.fromInt(calculatedPoints.intValue());
        calculatedPoints = roundedValue.multiply(rule.getMultiplier());
        break;
      case lprmAlwaysUp:
        roundedValue = Amounts.fromInt(calculatedPoints.intValue());
        // Adds one only when a fraction was dropped, so 12.3 becomes 13 and 13.0 stays 13.
        if (roundedValue.compareTo2(calculatedPoints) < 0)
          roundedValue = roundedValue.add2(Amounts.ONE); 
        calculatedPoints = roundedValue.multiply(rule.getMultiplier());
        break;
      case lprmMath:
        roundedValue = calculatedPoints.roundHalfUp(0);
        calculatedPoints = roundedValue.multiply(rule.getMultiplier());
        break;
      case lprmFractional:
        calculatedPoints = calculatedPoints.roundHalfUp(4)
          .multiply(rule.getMultiplier())
          .roundHalfUp(4);
        break;
    } 
    if (document.isRoundingDisabled()) calculatedPoints = calculatedPoints.negate(); 
    result.putDecimal("PointsNumber", calculatedPoints.toBigDecimal());
    result.putInteger("PointsRuleType", 1);
    result.putBoolean("CalculatePointsOnAccountMother", rule.isCalculatedOnAccountMother());
    return result;
  }
  
  // A rule calculated on the account mother needs a customer when that mode is requested
  private static boolean isEligible(boolean isAccountMotherCalculation, boolean applyAccountMother, Identifier customer) {
    // A missing customer is accepted when account-mother mode is not requested or the rule does
    // not use it.
    if (applyAccountMother && isAccountMotherCalculation && customer == null) return false; 
    return true;
  }
  
  /**
   * Lower bound is inclusive; the upper bound is moved one day later and compared inclusively, so
   * a bound of day D admits documents up to day D plus one.
   */
  private static boolean isAmountRuleActive(CalendarDate date, AmountRule rule) {
    boolean result = true;
    if (rule.hasLowerBound())
      result = (result && date.compareTo(rule.getLowerBound()) >= 0); 
    if (rule.hasUpperBound()) {
      CalendarDate upperBound = rule.getUpperBound();
      upperBound.addDays(1);
      result = (result && date.compareTo(upperBound) <= 0);
    } 
    return result;
  }
  
  /**
   * Same window check as isAmountRuleActive, for per-line rules.
   */
  private static boolean isPositionRuleActive(CalendarDate date, LinePointsRule rule) {
    boolean result = true;
    if (rule.hasLowerBound())
      result = (result && date.compareTo(rule.getLowerBound()) >= 0); 
    if (rule.hasUpperBound()) {
      CalendarDate upperBound = rule.getUpperBound();
      upperBound.addDays(1);
      result = (result && date.compareTo(upperBound) <= 0);
    } 
    return result;
  }
  
  /**
   * Same window check as isAmountRuleActive, for rounded rules.
   */
  private static boolean isRoundedRuleActive(CalendarDate date, RoundedRule rule) {
    boolean result = true;
    if (rule.hasLowerBound())
      result = (result && date.compareTo(rule.getLowerBound()) >= 0); 
    if (rule.hasUpperBound()) {
      CalendarDate upperBound = rule.getUpperBound();
      upperBound.addDays(1);
      result = (result && date.compareTo(upperBound) <= 0);
    } 
    return result;
  }
}
