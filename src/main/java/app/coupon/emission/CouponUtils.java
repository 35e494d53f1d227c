/*
 * Static entry points for loyalty coupons: emission and redemption calls delegate to
 * AmountCouponService, PercentCouponService and TransactionBatch, and a RuleException is printed
 * and turned into null or an empty RecalcResult. formatDiscount builds the display text for
 * scanned coupon values.
 */
package app.coupon.emission;

import app.loyalty.LoyaltyTicket;
import app.loyalty.PromoRules;
import app.loyalty.RecalcResult;
import app.loyalty.RuleException;
import app.session2.ItemPriceMap;
import document.display.DocumentManager;
import io.printer.connection.AppLogger;
import promotion.Basket;

/**
 * Narzedzia do obslugi kuponow wygenerowanych przez system lojalnosciowy (rabat od kwoty, rabat
 * procentowy)
 */
public class CouponUtils {

  /**
   * Reads the five digits before each name's last character, e.g. a name ending in 000158 gives
   * 15. Several items are summed and shown in zł; a single item shows % for RATE and zł for VALUE
   * status. No items, or another status, give an empty string. Names under six characters, or with
   * non-digits there, throw.
   */
  public static String formatDiscount(DocumentManager.ReceiptItem[] kodKupon) {

    Integer sumaProcentow = 0;

    if (kodKupon.length > 1) {

      for (DocumentManager.ReceiptItem item : kodKupon) {
        sumaProcentow = sumaProcentow
            + Integer.valueOf(item.getName().substring(item.getName().length() - 6, item.getName().length() - 1));
      }

      return sumaProcentow.toString() + " zł";
    }

    if (kodKupon.length == 1) {

      sumaProcentow = Integer.valueOf(
          kodKupon[0].getName().substring(kodKupon[0].getName().length() - 6, kodKupon[0].getName().length() - 1));

      switch (kodKupon[0].getStatus()) {
      case RATE:
        return sumaProcentow.toString() + " %";
      case VALUE:
        return sumaProcentow.toString() + " zł";
      }

      return "";
    }

    return "";
  }

  /**
   * True whenever a discount value exists, zero included.
   */
  public static boolean hasIssueLimit(PromoRules rules) {
    return rules.getDiscountValue() != null;
  }

  public static EmissionResult emitAmountCoupons(final PromoRules rules, LoyaltyTicket ticket,
      PromoRules[] allRules, AppLogger logger, String majorId) {
    return AmountCouponService.buildAmountEmission(rules, ticket, allRules, logger, majorId);
  }

  public static EmissionResult emitPercentCoupons(final PromoRules rules, LoyaltyTicket ticket,
      PromoRules[] allRules, AppLogger logger, String majorId) {
    return PercentCouponService.buildPercentEmission(rules, ticket, allRules, logger, majorId);
  }

  /**
   * Callers must handle null, which is returned after a RuleException's stack trace is printed.
   */
  public static Basket processCoupons(PromoRules rules, LoyaltyTicket ticket, boolean buffered,
      ItemPriceMap priceMap, CouponCheckResult[] result, AppLogger logger) {
    try {
      return TransactionBatch.buildOfflineBatch(rules, ticket, buffered, priceMap, result, logger);
    } catch (RuleException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * A RuleException yields the same empty RecalcResult as a coupon that was not applied.
   */
  public static RecalcResult redeemPercentCoupons(PromoRules rules, LoyaltyTicket ticket,
      ItemPriceMap priceMap, CouponCheckResult coupon) {
    try {
      return PercentCouponService.redeemPercentCoupon(rules, ticket, priceMap, coupon);
    } catch (RuleException e) {
      e.printStackTrace();
    }

    return new RecalcResult();
  }
}
