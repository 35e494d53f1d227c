/*
 * Computes a promotion result for a loyalty ticket from a rule's ratio of reduced amount to
 * discount value, and wraps the figures in a PromoSource. computeRule checks the rule and the
 * ticket's minimum total, then derives the discount. With a positive step it snaps the discount
 * and the total to that step. Otherwise it spreads the capped discount over the eligible lines
 * through sumRoundedPortions. In both branches adjustByStep supplies the smallest amount for which
 * the rule applies.
 */
package points.discount;

import java.util.ArrayList;

import allocation.ItemAllocator;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.PromoRules;
import app.loyalty.PromoSource;
import app.session2.ItemPriceMap;
import app.session2.Sample;
import decimal.Amounts;
import decimal.Decimal;
import discount.ReceiptTypes;
import lombok.SneakyThrows;

/** 
 * Obsługa metod obliczeniowych
 */
class PriceCalculator {
  
  /**
   * Scales value by factor, then divides by divisor with a rounding chosen by mode: 0 rounds down
   * and 1 rounds up to whole units, 2 rounds half-up to whole units, 3 rounds half-up to four
   * places, and any other mode behaves like 2. E.g. 10 × 0.01 = 0.10 divided by 3 gives 0, 1, 0
   * and 0.0333.
   */
  private static Decimal adjustByStep(Decimal value, Decimal divisor, Decimal factor, int mode) {
    value = value.multiply(factor);
    switch (mode) {
      case 0:
        return value.divide(divisor, 0, Decimal.Rounding.DOWN);
      case 1:
        return value.divide(divisor, 0, Decimal.Rounding.UP);
      case 2:
        return value.divideHalfUp(divisor, 0);
      case 3:
        return value.divideHalfUp(divisor, 4);
    } 
    return value.divideHalfUp(divisor, 0);
  }
  
  /**
   * Sums the eligible lines (not prepaid, not returned, discounted) and caps that sum at limit.
   * ItemAllocator then splits the capped amount over those lines. The result is the sum of each
   * sample's first times fourth value, each rounded half-up to cents, so it can differ from the
   * cap by rounding.
   */
  private static Decimal sumRoundedPortions(PromoRules rule, LoyaltyTicket ticket, Decimal limit, ReceiptTypes.RoundingStrategy rounding) {
    Decimal sum = Amounts.ZERO;
    ItemPriceMap prices = new ItemPriceMap();
    ArrayList<PositionData> positions = new ArrayList<>();
    for (int k = 0; k < ticket.getLineCount(); k++) {
      // Every line gets its price before the eligibility test, so hasPositiveAmount sees the
      // current line's price.
      prices.setPrice(k, ticket.getLineNetPrice(k));
      if (!ticket.isLinePrepaid(k) && !ticket.isLineReturned(k) && ticket.isLineDiscounted(k)) {
        positions.add(new PositionData(ticket, prices.hasPositiveAmount(k), k, rule.isStopProcessing()));
        sum = sum.add2(ticket.getLineValueRounded(k));
      } 
    } 
    Decimal capped = sum;
    if (capped.compareTo2(limit) > 0)
      capped = limit; 
    ArrayList<Sample> samples = ItemAllocator.buildAllocation(positions, new ArrayList<>(), capped, rounding, true);
    sum = Amounts.ZERO;
    for (Sample sample : samples) {
      sum = sum.add2(sample.getFirst().multiply(sample.getFourth()).roundHalfUp(2));
    } 
    return sum;
  }
  
  @SneakyThrows
  static PromoSource computeRule(PromoRules rule, LoyaltyTicket ticket, Decimal amount, PromoRules.PromoAmountHandler handler, ReceiptTypes.RoundingStrategy rounding) {
    Decimal total;
    Decimal discount;
    // A zero discount value is rejected here because the discount below divides by it.
    if (rule.getDiscountValue().isZero())
      throw new Exception("Nieprawidłowa wartość w polu 'number1' w definicji reguły o identyfikatorze: " + rule.getProduct()); 
    total = ticket.getTotal();
    if (rule.getMinAmount() != null && total.compareTo2(rule.getMinAmount()) < 0)
      return null; 
    // E.g. reduced amount 5, amount 300 and discount value 100 give 15.00, truncated to cents.
    discount = rule.getReducedAmount().multiply(amount).divide(rule.getDiscountValue(), 2, Decimal.Rounding.DOWN);
    if (rule.getDiscountAmount() != null && discount.compareTo2(rule.getDiscountAmount()) > 0)
      discount = rule.getDiscountAmount(); 
    Decimal step = Amounts.ZERO;
    if (rule.getRuleCode() != null && rule.getRuleCode().length() > 0)
      step = parseDecimal(rule.getRuleCode()); 
    if (step.isPositive()) {
      if (amount.compareTo2(adjustByStep(rule.getDiscountValue(), rule.getReducedAmount(), step, rule.getQuantityLimit())) < 0)
        return null; 
      // With step 10, a discount of 15 becomes 10 and a discount of 7 becomes 0.
      if (discount.compareTo2(step) > 0) {
        discount = discount.divide(step, 0, Decimal.Rounding.DOWN).multiply(step);
      } else if (discount.compareTo2(step) < 0) {
        discount = Amounts.ZERO;
      } 
      total = total.divideAndRemainder(step)[0].multiply(step);
    } else {
      if (amount.compareTo2(adjustByStep(rule.getDiscountValue(), rule.getReducedAmount(), Amounts.parse("0.01"), rule.getQuantityLimit())) < 0)
        return null; 
      total = sumRoundedPortions(rule, ticket, discount, rounding);
    } 
    // Stored as amount=step, minimum=discount, maximum=amount, value=total, so getGrossTotal
    // returns the step, getNetTotal the discount, getSubtotal the amount and getDiscountTotal the
    // total.
    return new PriceResult(step, discount, amount, total, handler);
  }
  
  /**
   * Falls back to the text before the first space, so "5 pts" yields 5; if that also fails, the
   * NumberFormatException propagates.
   */
  private static Decimal parseDecimal(String text) {
    try {
      return Amounts.parse(text);
    } catch (NumberFormatException ex) {
      String[] parts = text.split(" ");
      return Amounts.parse(parts[0]);
    } 
  }
  
  private static class PriceResult implements PromoSource {
    private Decimal amount;
    
    private Decimal minimum;
    
    private Decimal maximum;
    
    private Decimal value;
    
    private PromoRules.PromoAmountHandler mode;
    
    public PriceResult(Decimal amount, Decimal minimum, Decimal maximum, Decimal value, PromoRules.PromoAmountHandler mode) {
      this.amount = Amounts.ZERO;
      this.amount = amount;
      this.minimum = minimum;
      this.maximum = maximum;
      this.value = value;
      this.mode = mode;
    }
    
    @Override
    public Decimal getSubtotal() {
      return this.maximum;
    }
    
    @Override
    public Decimal getDiscountTotal() {
      return this.value;
    }
    
    @Override
    public Decimal getGrossTotal() {
      return this.amount;
    }
    
    @Override
    public Decimal getNetTotal() {
      return this.minimum;
    }
    
    @Override
    public PromoRules.PromoAmountHandler getAmountHandler() {
      return this.mode;
    }
  }
}
