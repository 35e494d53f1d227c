/*
 * Emits and redeems percentage coupons. buildPercentEmission sizes a coupon from the unmatched
 * transaction amount much like the amount emission. Redemption first runs checkRateCode on the
 * scanned code, which must be 13 characters: a 3-character tag matching the option-5 name, the
 * 4-character padded option-20 code, five percentage digits and one trailing character.
 * redeemPercentCoupon then checks the eligible amount against the option-10 ceiling and the
 * discount-value floor, applies the percentage to each qualifying line and returns one consumption
 * document, recording every outcome on the CouponCheckResult.
 */
package app.coupon.emission;

import app.db.result.Identifier;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PromoRules;
import app.loyalty.RecalcResult;
import app.loyalty.RuleException;
import app.loyalty.RuleOption;
import app.loyalty.RuleOutcomes;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.session2.FilterFactory;
import app.session2.ItemPairRule;
import app.session2.ItemPriceMap;
import app.session2.ObjectFactory;
import app.session2.Rate;
import app.session2.ReceiptLineFactory;
import app.session2.SaleDocument;
import allocation.ItemAllocator;
import coupon.Coupon;
import coupon.CouponFactory;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;

class PercentCouponService {

  /**
   * Returns the coupon with value, type and applied set on a match, or null after recording
   * WRONG_CODE or RULE_NOT_FIND. A coupon already applied or marked wrong-code returns null
   * untouched, so each coupon is accepted at most once.
   */
  private static CouponCheckResult checkRateCode(PromoRules rules, CouponCheckResult coupon) {

    if (coupon.isApplied() || coupon.getStatus() == RuleOutcomes.Outcome.WRONG_CODE) {
      return null;
    }

    String code = coupon.getItem().getName();

    if (code.length() != 13) {
      coupon.setStatus(RuleOutcomes.Outcome.WRONG_CODE);
      return null;
    }

    CouponRule rule = new CouponRule(rules);

    String tag = code.substring(0, 3);
    String codePart = code.substring(3, 7);

    // The whole option-5 name is compared with three characters, so a longer name never matches.
    // E.g. "XYZ1234000158" matches name "xyz" with option-20 text "1234" or "01234", since both
    // pad to 1234.
    if (tag.equalsIgnoreCase(rule.getName()) && codePart.equalsIgnoreCase(rule.getCode())) {

      // Characters 7 to 11 hold the percentage, 15 in the example; parseInt throws on non-digits.
      int percent = Integer.parseInt(code.substring(code.length() - 6, code.length() - 1));

      coupon.setValue(Amounts.fromInt(percent));
      coupon.setType(RuleOutcomes.ValueKind.OFFLINE_RATE);
      coupon.setApplied(true);

      return coupon;
    }

    coupon.setStatus(RuleOutcomes.Outcome.RULE_NOT_FIND);
    return null;
  }

  static EmissionResult buildPercentEmission(PromoRules promoRule, LoyaltyTicket transaction,
      PromoRules[] allRules, AppLogger logger, String saleSystemNumber) {

    // Sizing follows the amount emission up to the limit step, but without the second cap, the
    // fixed-rate subtraction, the mode conversion or the final truncation, so the min amount or
    // discount amount itself becomes the coupon value.
    CouponRule coupon = new CouponRule(promoRule);
    Decimal fixedRate = Amounts.ZERO;

    ItemPairRule percentFilter = FilterFactory.createFilterByMode(promoRule);
    Decimal amountForPercentCalculation =
        ItemAllocator.sumUnmatched(promoRule, transaction, percentFilter, true);
    boolean couponHasAmountRestriction = coupon.isAmountSet();

    /* sprawdzenie czy kwota wydawania z reguly nie przekracza max ustalonego kuponu */
    if (couponHasAmountRestriction
        && amountForPercentCalculation.compareTo2(coupon.getAmount()) == 1) {
      amountForPercentCalculation = coupon.getAmount();
    }

    // Here fixedRate only selects the branch below: a non-zero count emits the discount amount.
    if ((promoRule.getReducedAmount() != null && !promoRule.getReducedAmount().isZero())
        && (promoRule.getDiscountAmount() != null && !promoRule.getDiscountAmount().isZero())) {
      fixedRate =
          amountForPercentCalculation.divide(promoRule.getReducedAmount(), 0, Decimal.Rounding.DOWN);
    }

    /**
     * obliczenie rabatu do wydania
     * 
     */

    Decimal discountAmount = Amounts.ZERO;

    // Otherwise a zero discount value emits the min amount directly, and a non-zero one emits it
    // only if the base reaches the discount value at least once.
    if (fixedRate.isZero()) {

      if (promoRule.getDiscountValue().isZero()) {
        discountAmount = promoRule.getMinAmount();
      } else {
        Decimal fixedDiscount = amountForPercentCalculation
            .divide(promoRule.getDiscountValue(), 0, Decimal.Rounding.DOWN);

        if (fixedDiscount.isPositive()) {
          discountAmount = promoRule.getMinAmount();
        }
      }
    } else {
      discountAmount = promoRule.getDiscountAmount();
    }

    // Calculate discountable amount
    Decimal discountableAmount = discountAmount;

    // A non-zero option-40 limit floors the percentage to its multiple, e.g. 17 with limit 5 gives
    // 15; without a limit the value keeps any fraction.
    if (coupon.isLimitSet() && (coupon.getLimit().intValue() != 0)) {
      discountableAmount = Amounts
          .fromInt(((discountableAmount.intValue() / coupon.getLimit().intValue())
              * coupon.getLimit().intValue()));
    }

    /* jesli nie ma upustu to sie nie generuje kuponu */
    if (!discountableAmount.isPositive()) {
      return new EmissionResult();
    }

    if (coupon.isCodeSet() && coupon.isNameSet()) {

      CalendarDate validUntil = promoRule.getRemainingAmount();
      CalendarDate validFrom = promoRule.getCouponAmount();

      // Unlike the amount emission, this takes the first id-20 option's text, raw and unpadded, as
      // the matching key.
      String firstCode = "";
      // Szukanie pierwszego koduReguly w poziomach reguly
      for (RuleOption item : promoRule.getItems()) {
        if (item.getId() == 20) { // Reguły - kod promocyjny
          firstCode = item.getText();
          break;
        }
      }

      // Przypisywanie terminow waznosci z innej reguly o tym samym kodzie
      for (int i = 0; i < allRules.length; i++) {
        // Any rule whose id-20 text matches overrides both dates, the last match winning; a used
        // count of 1 lifts the end date to at least today through DateUtils.maxDate.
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

      // The coupon carries the percentage as its value with type procent, named by the option-5
      // name plus the padded code.
      Coupon createdCoupon = CouponFactory.createKupon(coupon.getName() + coupon.getCode(),
          discountableAmount, validUntil,
          validFrom, "", coupon.getLabel(),
          Coupon.ValueType.procent, true, false,
          saleSystemNumber);

      SaleDocument ticket = ObjectFactory.createEmission(
          promoRule.getProduct(), createdCoupon.getNumber(), createdCoupon.getAmount(),
          promoRule.getRuleType());

      return new EmissionResult(ticket, createdCoupon);

    } else {

      transaction.getDiscountSettings().getLabeledSource().setLabel(
          "Uwaga: uszkodzona informacja o regule emisji kuponu procentowego, kupon nie zostanie wyemitowany.");

      logger.log(Level.FINEST, "Uszkodzona informacja o regule emisji kuponu procentowego ["
          + promoRule.getProduct() + "], kupon nie został wyemitowany.");

      return new EmissionResult();
    }
  }


  static RecalcResult redeemPercentCoupon(PromoRules rules, LoyaltyTicket ticket,
      ItemPriceMap priceMap, CouponCheckResult coupon) throws RuleException {


    // Redemption stops with an empty RecalcResult at the first failed check, leaving the reason in
    // the coupon's status.
    CouponCheckResult checkResult = checkRateCode(rules, coupon);

    if (checkResult == null) {
      return new RecalcResult();
    }

    ItemPairRule allowed = FilterFactory.createFilterByMode(rules);
    Decimal percentCalculationAmount = ItemAllocator.sumUnmatched(rules, ticket, allowed, false);
    Decimal maxAmount = Amounts.ZERO; // maksymalna kwota transakcji

    // The ceiling is parsed from the text of the first id-10 option that has text, whereas
    // CouponRule reads that option's amount; with no such option it stays zero and the ceiling is
    // skipped.
    for (RuleOption item : rules.getItems()) {
      if (item.getId() == 10 && (item.getText() != null)) {
        maxAmount = Amounts.parse(item.getText());
        break;
      }
    }

    if (maxAmount.isPositive() && percentCalculationAmount.compareTo2(maxAmount) == 1) {

      checkResult.setStatus(RuleOutcomes.Outcome.TRANSACTIONVALUE_IS_TOO_HIGH);
      return new RecalcResult();
    }

    // sprawdzenie wymaganej kwoty transakcji
    if (percentCalculationAmount.compareTo2(rules.getDiscountValue()) < 0) {

      // Reached when the eligible amount is below the rule's discount value, the same threshold
      // emission divides by.
      checkResult.setStatus(RuleOutcomes.Outcome.TRANSACTIONVALUE_IS_TOO_LOW);
      return new RecalcResult();
    }

    String codeValue = checkResult.getItem().getName();
    // The percentage is re-read from the code's digits, 15 for the earlier example.
    Decimal discountPercent = Amounts
        .fromInt(Integer.parseInt(codeValue.substring(codeValue.length() - 6, codeValue.length() - 1)));
    ItemPairRule productFilter = FilterFactory.createFilter(rules, true);
    Decimal totalDiscountAmount = Amounts.ZERO;
    String ruleDescription = rules.getDescription() != null ? rules.getDescription() : "";
    ArrayList<Rate> appliedDiscounts = new ArrayList<Rate>();

    // Each line with a positive mapped price that the product filter admits has its existing
    // discount cleared before the lock checks, so a cleared line may still be skipped.
    for (int lineIndex = 0; lineIndex < ticket.getLineCount(); lineIndex++) {

      if (priceMap.hasPositiveAmount(lineIndex)) {

        boolean isQuantityDiscounted = ticket.isLinePrepaid(lineIndex);
        Identifier productGroupId = ticket.getLineIdentifier(lineIndex);
        Identifier productId = ticket.getLineOperatorIdentifier(lineIndex);
        boolean isProductLevelMigration =
            ticket.hasLineDiscounts(lineIndex) || rules.isStopProcessing();

        if (productFilter.isAllowed(isQuantityDiscounted, productGroupId, ticket.getLineName(lineIndex),
            productId, isProductLevelMigration)) {

          ticket.clearLineDiscount(lineIndex);

          // A line is discounted only when it is neither locked nor discount-locked and
          // isLineDiscounted returns true.
          boolean skipBuy3Get1 = ticket.isLineLocked(lineIndex);
          boolean skipChampion = ticket.isLineDiscountLocked(lineIndex);
          boolean skipFlash = !ticket.isLineDiscounted(lineIndex);

          if (!skipBuy3Get1 && !skipChampion && !skipFlash) {

            // Prices are captured before applyDiscount so calculateAdjustment receives the
            // pre-discount values.
            Decimal originalNetPrice = ticket.getLineNetPrice(lineIndex).roundHalfUp(2);
            Decimal originalGrossPrice = ticket.getLineValue(lineIndex).roundHalfUp(2);
            Decimal unitPrice = ticket.getLineUnitPrice(lineIndex);

            DiscountSetting discountSetting =
                DiscountFactory.create(DiscountSetting.DiscountType.RATE, discountPercent);

            ticket.applyDiscount(lineIndex, ReceiptLineFactory.createLineWithCode(rules.getProduct(),
                Amounts.ZERO, discountSetting, ruleDescription, LoyaltyTicket.TriggerMode.DISCOUNTED,
                PromoRules.PromoRuleType.Regula_KuponProcentowyRealizacja, rules.isStopProcessing()),
                true, false, true);

            UUID documentId = ticket.getLineUuid(lineIndex);
            Decimal discountAmountForLine =
                ItemAllocator.calculateAdjustment(ticket, lineIndex, unitPrice, originalNetPrice, originalGrossPrice);

            Rate discountRate = ObjectFactory.createItem(rules, lineIndex, documentId, Rate.RateType.DISCOUNT,
                DiscountSetting.DiscountType.RATE, discountAmountForLine, discountPercent, unitPrice,
                Amounts.ZERO);

            appliedDiscounts.add(discountRate);
            totalDiscountAmount = totalDiscountAmount.add2(discountAmountForLine);
            priceMap.setPrice(lineIndex, Amounts.ZERO);
          }
        }
      }
    }

    Decimal discountId = totalDiscountAmount;

    // A zero total means no line qualified or every qualifying adjustment came to zero.
    if (discountId.isZero()) {

      checkResult.setStatus(RuleOutcomes.Outcome.NO_ITEMS_TO_DISCOUNT);
      return new RecalcResult();
    }

    // On success the percentage is stored as the coupon's rounding and the total becomes the
    // consumption amount.
    checkResult.setStatus(RuleOutcomes.Outcome.OK);
    checkResult.setRounding(discountPercent);

    // A pass-through product filter marks the result as periodic consumption.
    boolean isPeriodicConsumption = productFilter instanceof FilterFactory.PassThroughFilter ? true : false;

    ArrayList<SaleDocument> transactions = new ArrayList<SaleDocument>();
    // One consumption document carries the code, receipt item, total discount, the percentage
    // twice and every per-line Rate.
    transactions.add(ObjectFactory.createConsumption(rules, codeValue, checkResult.getItem(),
        PromoRules.PromoRuleType.Regula_KuponProcentowyRealizacja,
        discountId, null, discountPercent, discountPercent, appliedDiscounts));

    return new RecalcResult(transactions, isPeriodicConsumption);
  }

}
