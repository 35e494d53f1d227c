/*
 * Exposes the package's rule checks and discount calculations through one public class, delegating
 * each call to the helper that implements it. The basket-building calls log any caught failure at
 * SEVERE and return null, so callers must treat null as no result.
 */
package points.discount;

import java.util.logging.Level;

import app.loyalty.LoyaltyTicket;
import app.loyalty.PromoRules;
import app.loyalty.PromoSource;
import app.loyalty.RuleException;
import app.session2.ItemPriceMap;
import decimal.Decimal;
import discount.ReceiptTypes;
import io.printer.connection.AppLogger;
import loyalty2.PcLoyaltyClient;
import promotion.Basket;

/**
 * 
 * Obsługa reguł cenowych
 */
public class PriceRules {
  /**
   * Delegates with the code moved to the first argument.
   */
  public static boolean isApplicable(PromoRules rules, AppLogger log, String code) {
    return DiscountRuleBuilder.isApplicable(code, rules, log);
  }
  
  public static boolean isRuleValid(PromoRules rules, AppLogger log) {
    return ItemDiscountEvaluator.isRuleValid(rules, log);
  }
  
  /**
   * Unlike the basket methods, nothing is caught here, so a rule with a zero discount value throws
   * to the caller.
   */
  public static PromoSource computeRule(PromoRules rules, LoyaltyTicket ticket, Decimal amount, PromoRules.PromoAmountHandler handler, ReceiptTypes.RoundingStrategy rounding) {
    return PriceCalculator.computeRule(rules, ticket, amount, handler, rounding);
  }
  
  /**
   * Only RuleException is caught; other exceptions reach the caller.
   */
  public static Basket applyPointsDiscount(PromoRules rules, PromoRules.PromoAmountHandler handler, LoyaltyTicket ticket, ItemPriceMap prices, AppLogger log) {
    try {
      return PointsDiscountApplier.applyPointsDiscount(rules, handler, ticket, prices, log);
    } catch (RuleException ex) {
      log.logWithCause(Level.SEVERE, ex.getMessage(), ex);
      return null;
    } 
  }
  
  /**
   * Catches any Exception, so a null return hides the failure's type from callers.
   */
  public static Basket calculateWithFallback(PromoRules rules, LoyaltyTicket ticket, ItemPriceMap prices, boolean flag, PcLoyaltyClient client, AppLogger log) {
    try {
      return DiscountRuleBuilder.calculateWithFallback(rules, ticket, prices, flag, client, log);
    } catch (Exception ex) {
      log.logWithCause(Level.SEVERE, ex.getMessage(), ex);
      return null;
    } 
  }
  
  public static Basket calculateRuleDiscount(PromoRules rules, LoyaltyTicket ticket, ItemPriceMap prices, boolean flag, PcLoyaltyClient client, AppLogger log) {
    try {
      return ItemDiscountEvaluator.calculateRuleDiscount(rules, ticket, prices, flag, client, log);
    } catch (Exception ex) {
      log.logWithCause(Level.SEVERE, ex.getMessage(), ex);
      return null;
    } 
  }
}
