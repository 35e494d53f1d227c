/*
 * Turns the unmatched amount of a transaction into one amount coupon. CouponRule parses the rule's
 * options and ItemAllocator sums the eligible amount. That sum is capped, reduced by a fixed rate
 * and converted into a discount floored to the option-40 step. A positive discount with name and
 * code both set yields a coupon plus an emission document. Otherwise an empty EmissionResult is
 * returned, and a missing name or code also labels the transaction and logs.
 */
package app.coupon.emission;

import app.loyalty.LoyaltyTicket;
import app.loyalty.PromoRules;
import app.loyalty.RuleOption;
import app.session2.FilterFactory;
import app.session2.ItemPairRule;
import app.session2.ObjectFactory;
import app.session2.SaleDocument;
import allocation.ItemAllocator;
import coupon.Coupon;
import coupon.CouponFactory;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.logging.Level;

class AmountCouponService {

  /**
   * Reguła generująca kupon kwotowy
   * 
   * @param promoRule reguła
   */
  static EmissionResult buildAmountEmission(PromoRules promoRule, LoyaltyTicket transaction,
      PromoRules[] allRules, AppLogger logger, String identificationInfo) {

    CouponRule coupon = new CouponRule(promoRule);
    Decimal fixedRate = Amounts.ZERO;
    boolean isOnlyThisRule = promoRule.getRuleCount() == 1;

    ItemPairRule amountFilter = FilterFactory.createFilterByMode(promoRule);
    Decimal amountForPercentCalculation =
        ItemAllocator.sumUnmatched(promoRule, transaction, amountFilter, true);
    // The base is capped at the option-10 amount only when that option was positive; e.g. a sum of
    // 320 with option 10 at 200 becomes 200.
    boolean couponHasAmountRestriction = coupon.isAmountSet();

    /* sprawdzenie czy kwota wydawania z reguly nie przekracza max ustalonego kuponu */
    if (couponHasAmountRestriction
        && amountForPercentCalculation.compareTo2(coupon.getAmount()) == 1) {

      amountForPercentCalculation = coupon.getAmount();
    }


    // Both reduced and discount amounts must be non-zero; fixedRate then counts how many whole
    // times the reduced amount fits in the base, e.g. 250 / 100 floored gives 2, or zero when the
    // base is smaller.
    if ((promoRule.getReducedAmount() != null && !promoRule.getReducedAmount().isZero())
        && (promoRule.getDiscountAmount() != null && !promoRule.getDiscountAmount().isZero())) {
      fixedRate =
          amountForPercentCalculation.divide(promoRule.getReducedAmount(), 0, Decimal.Rounding.DOWN);
    }

    /**
     * obliczenie rabatu do wydania
     * 
     */

    Decimal couponDiscount = Amounts.ZERO;

    // With no fixed rate, a zero discount value uses the min amount outright. Otherwise the min
    // amount, and the discount value as fixedRate, apply only if the base reaches the discount
    // value at least once; below it the discount stays zero.
    if (fixedRate.isZero()) {

      if (promoRule.getDiscountValue().isZero()) {
        couponDiscount = promoRule.getMinAmount();
      } else {
        Decimal fixedDiscount =
            amountForPercentCalculation.divide(promoRule.getDiscountValue(), 0, Decimal.Rounding.DOWN);

        if (fixedDiscount.isPositive()) {
          couponDiscount = promoRule.getMinAmount();
          fixedRate = promoRule.getDiscountValue();
        }
      }
    } else {
      // In the fixed-rate branch fixedRate becomes the reduced amount itself (100 in the example,
      // not the count 2).
      couponDiscount = promoRule.getDiscountAmount();
      fixedRate = promoRule.getReducedAmount();
    }

    /* sprawdzenie czy kwota wydawania z reguly nie przekracza max ustalonego kuponu */
    if (couponHasAmountRestriction
        && amountForPercentCalculation.compareTo2(coupon.getAmount()) == 1) {

      amountForPercentCalculation = coupon.getAmount();
    }

    // Only when the rule count is exactly one is fixedRate taken off the base, e.g. 250 minus 100
    // leaves 150.
    if (isOnlyThisRule) {
      amountForPercentCalculation = amountForPercentCalculation.subtract(fixedRate);
    }

    // 0 - procent od kwoty, 2 - kwota pomniejszona o rabat
    if (promoRule.getQuantityLimit() == 0) {
      // Mode 0 treats couponDiscount as a percentage of the base, rounded half up to 2 places: 150
      // × 10 / 100 gives 15.00.
      couponDiscount =
          amountForPercentCalculation.multiply(couponDiscount).divideHalfUp(Amounts.HUNDRED, 2);
    } else if (promoRule.getQuantityLimit() == 2) {

      // Mode 2 replaces a non-zero discount by base minus discount, but only for single-rule
      // counts; other modes keep the value as chosen above.
      if (!couponDiscount.isZero()) {

        if (isOnlyThisRule) {
          amountForPercentCalculation.compareTo2(couponDiscount);
          couponDiscount = amountForPercentCalculation.subtract(couponDiscount);
        }
      }
    }

    // Calculate discountable amount
    Decimal discountableAmount = couponDiscount;

    // A non-zero option-40 limit floors the discount to a multiple of it through integer division,
    // e.g. 47 with limit 10 becomes 40; intValue drops fractions first.
    if (coupon.isLimitSet() && coupon.getLimit().intValue() != 0) {
      discountableAmount = Amounts
          .fromInt(((discountableAmount.intValue() / coupon.getLimit().intValue())
              * coupon.getLimit().intValue()));
    }

    // Drops any remaining fraction, so 15.75 becomes 15 and anything under 1 ends emission just
    // below.
    discountableAmount = discountableAmount.setScale(0, Decimal.Rounding.DOWN);

    if (!discountableAmount.isPositive()) {
      return new EmissionResult();
    }

    if (coupon.isCodeSet() && coupon.isNameSet()) {

      CalendarDate validUntil = promoRule.getRemainingAmount();
      CalendarDate validFrom = promoRule.getCouponAmount();

      // The text of the last id-20 option, unpadded, is the key for matching other rules.
      String firstCode = "";
      // Szukanie koduReguly w poziomach reguly
      for (RuleOption item : promoRule.getItems()) {
        if (item.getId() == 20) { // Reguły - kod promocyjny
          firstCode = item.getText();
        }
      }

      // Przypisywanie terminow waznosci z innej reguly o tym samym kodzie
      for (int i = 0; i < allRules.length; i++) {
        // Every rule whose id-20 text equals that key overrides both dates, the last match
        // winning; a used count of 1 lifts the end date to at least today.
        ArrayList<RuleOption> comparedRuleItems = allRules[i].getItems();
        for (int j = 0; j < comparedRuleItems.size(); j++) {
          if (comparedRuleItems.get(j).getId() == 20) {

            if (firstCode.equals(comparedRuleItems.get(j).getText())) {

              validUntil = (allRules[i].getUsedCount() == 1)
                  ? (DateUtils.maxDate(allRules[i].getRemainingAmount()))
                  : (allRules[i].getRemainingAmount());
              validFrom = allRules[i].getCouponAmount();
            }
          }
        }
      }

      // The coupon name joins the option-5 name with the four-character padded code.
      Coupon coup = CouponFactory.createKupon(coupon.getName() + coupon.getCode(),
          discountableAmount, validUntil,
          validFrom,
          "",
          coupon.getLabel(),
          Coupon.ValueType.kwota, true, false, identificationInfo);

      SaleDocument emission = ObjectFactory.createEmission(
          promoRule.getProduct(), coup.getNumber(), coup.getAmount(), promoRule.getRuleType());

      return new EmissionResult(emission, coup);

    } else {

      transaction.getDiscountSettings().getLabeledSource().setLabel(
          "Uwaga: uszkodzona informacja o regule emisji kuponu kwotowego, kupon nie zostanie wyemitowany.");

      logger.log(Level.FINEST, "Uszkodzona informacja o regule emisji kuponu kwotowego ["
          + promoRule.getProduct() + "], kupon nie został wyemitowany.");

      return new EmissionResult();
    }
  }

}
