/*
 * Static entry points that forward a rule, ticket and price map to separate calculators and
 * validators, one call each. The boolean checks pass straight through, while the builders wrap
 * their single delegated call and log failures at SEVERE through the given AppLogger. The class
 * holds no fields, so each call depends only on its arguments and the delegate it reaches.
 */
package allocation;

import java.util.ArrayList;
import java.util.logging.Level;

import app.loyalty.ItemInfo;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PromoRules;
import app.loyalty.RecalcResult;
import app.loyalty.RuleException;
import app.session2.ItemPriceMap;
import app.session2.SaleDocument;
import io.printer.connection.AppLogger;
import promotion.Basket;

/**
 * {@link ReceiptFacade} – uproszczony interfejs fasady dla silnika reguł.
 *
 * Udostępnia metody statyczne delegujące do poszczególnych modułów silnika
 * reguł promocyjnych. Metody budujące wyniki logują wyjątki i zwracają
 * wtedy {@code null} lub pusty wynik.
 */
public class ReceiptFacade {

    /**
     * On any exception the result is a fresh RecalcResult instead of null; a null returned by the
     * engine itself is passed on unchanged.
     */
    public static RecalcResult computeResult(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ItemPriceMap itemPriceMap, final boolean flag, final AppLogger appLogger) {
        RecalcResult recalcResult = null;
        try {
            recalcResult = PromoRuleEngine.applyMultipackRule(promoRules, loyaltyTicket, itemPriceMap, flag, appLogger);
        } catch (Exception e) {
            appLogger.logWithCause(Level.SEVERE, e.getMessage(), e);
            recalcResult = new RecalcResult();
        }
        return recalcResult;
    }

    /**
     * Like the other boolean checks, this has no try block, so an exception from the validator
     * reaches the caller.
     */
    public static boolean isEnabled(final PromoRules promoRules, final AppLogger appLogger) {
        return DiscountCalculator.isValid(promoRules, appLogger);
    }

    public static boolean isAllowed(final PromoRules promoRules, final AppLogger appLogger) {
        return RuleValidator.isRuleApplicable(promoRules, appLogger);
    }

    public static boolean hasFeature(final PromoRules promoRules) {
        return RebateSplitter.hasRebate(promoRules);
    }

    public static boolean isValid(final PromoRules promoRules, final AppLogger appLogger) {
        return Allocator.validate(promoRules, appLogger);
    }

    public static boolean isPermitted(final PromoRules promoRules, final AppLogger appLogger) {
        return PromoRuleEngine.isRuleValid(promoRules, appLogger);
    }

    public static boolean isActive(final PromoRules promoRules) {
        return PromoRuleChecks.hasValidLimits(promoRules);
    }

    /**
     * Returns null both when buildReceipt rejects the ticket and when it throws, so callers cannot
     * tell the two apart. saleDocuments may already hold the new group when the failure happens.
     */
    public static ItemInfo buildSummary(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ArrayList<SaleDocument> saleDocuments, final AppLogger appLogger) {
        ItemInfo itemInfo = null;
        try {
            itemInfo = ReceiptBuilder.buildReceipt(promoRules, loyaltyTicket, saleDocuments);
        } catch (Exception e) {
            appLogger.logWithCause(Level.SEVERE, e.getMessage(), e);
        }
        return itemInfo;
    }

    public static SaleDocument buildItem(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ArrayList<SaleDocument> saleDocuments, final AppLogger appLogger) {
        SaleDocument saleDocument = null;
        try {
            saleDocument = RuleEvaluator.evaluate(promoRules, loyaltyTicket);
        } catch (Exception e) {
            appLogger.logWithCause(Level.SEVERE, e.getMessage(), e);
        }
        return saleDocument;
    }

    /**
     * Argument order differs from computeTotal and computeDiscount: the flag comes before
     * itemPriceMap, both here and in the delegated call.
     */
    public static Basket computePayment(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final boolean flag, final ItemPriceMap itemPriceMap, final AppLogger appLogger) {
        Basket basket = null;
        try {
            basket = DiscountCalculator.calculate(promoRules, loyaltyTicket, flag, itemPriceMap, appLogger);
        } catch (Exception e) {
            appLogger.logWithCause(Level.SEVERE, e.getMessage(), e);
        }
        return basket;
    }

    public static Basket computeTotal(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ItemPriceMap itemPriceMap, final boolean flag, final AppLogger appLogger) {
        Basket basket = null;
        try {
            basket = RebateCalculator.calculate(promoRules, loyaltyTicket, itemPriceMap, flag, appLogger);
        } catch (Exception e) {
            appLogger.logWithCause(Level.SEVERE, e.getMessage(), e);
        }
        return basket;
    }

    /**
     * Only RuleException is caught here; any other exception from distribute propagates, unlike
     * the other builders, which catch Exception.
     */
    public static RecalcResult buildOutput(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final boolean flag, final ItemPriceMap itemPriceMap, final AppLogger appLogger) {
        RecalcResult recalcResult = null;
        try {
            recalcResult = RebateSplitter.distribute(promoRules, loyaltyTicket, flag, itemPriceMap, appLogger);
        } catch (RuleException e) {
            appLogger.logWithCause(Level.SEVERE, e.getMessage(), e);
            recalcResult = new RecalcResult();
        }
        return recalcResult;
    }

    public static Basket computeDiscount(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ItemPriceMap itemPriceMap, final boolean flag, final AppLogger appLogger) {
        Basket basket = null;
        try {
            basket = Allocator.allocate(promoRules, loyaltyTicket, itemPriceMap, flag, appLogger);
        } catch (Exception e) {
            appLogger.logWithCause(Level.SEVERE, e.getMessage(), e);
        }
        return basket;
    }

    /**
     * Takes no flag; Allocator2 receives only the rule, ticket, price map and logger.
     */
    public static Basket computeRounding(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ItemPriceMap itemPriceMap, final AppLogger appLogger) {
        Basket basket = null;
        try {
            basket = Allocator2.allocate(promoRules, loyaltyTicket, itemPriceMap, appLogger);
        } catch (Exception e) {
            appLogger.logWithCause(Level.SEVERE, e.getMessage(), e);
        }
        return basket;
    }

}
