/*
 * Turns a quota-limited promotion rule into a Basket of per-line discounts. calculateWithFallback
 * keeps the ticket items the rule matches and hands them to buildFromLines. buildFromLines asks
 * the loyalty service how much of the rule's discount amount the account has already used, then
 * walks the items in order, spending what is left. Lines that get a capped value discount become
 * Range entries, and lines that get a rate discount become Spec entries. buildResult then makes
 * one DiscountGroup per entry.
 */
package points.discount;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.loyalty.PromoRules;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.model.SaleAccountCheckResponse;

import app.session2.ItemPriceMap;
import app.session2.FilterFactory;
import app.session2.ItemPairRule;
import app.session2.ReceiptLine;
import app.session2.ReceiptLineFactory;
import app.session2.Sample;

import decimal.Decimal;
import decimal.Amounts;

import app.pricing.DiscountSetting;
import app.pricing.DiscountFactory;

import promotion.Basket;
import promotion.BasketItem;
import promotion.DiscountGroup;

import allocation.ItemAllocator;
import allocation.Item;
import allocation.Range;
import allocation.Spec;
import allocation.RecordIndex;

import loyalty2.PcLoyaltyClient;

import io.printer.connection.AppLogger;

public class DiscountRuleBuilder {

    /**
     * Builds the line filter, keeps the items it matches for this rule, and returns
     * buildFromLines' result. That result is null when nothing qualifies.
     */
    static Basket calculateWithFallback(PromoRules promoRules, LoyaltyTicket ticket, ItemPriceMap priceMap, boolean isValidateOnline, PcLoyaltyClient loyaltyService, AppLogger logger) {
        ItemPairRule itemPairRule = FilterFactory.createFilter(promoRules, true);
        ArrayList<Item> eligibleItems = ItemAllocator.filterMatchedItems(promoRules, ticket, priceMap, promoRules.isEligible(), itemPairRule);
        return buildFromLines(promoRules, ticket, eligibleItems, priceMap, loyaltyService, isValidateOnline);
    }

    /**
     * Each Range becomes a VALUE discount of its lower amount, truncated to two places, on one
     * basket item that carries the range's upper amount. Each Spec becomes a RATE discount taken
     * from its receipt line's reason value. The declined list stays empty, and the truncated value
     * is written back into the Range.
     */
    public static Basket buildResult(PromoRules promoRules, List<Range> range, List<Spec> spec, RecordIndex recordIndex, int dischargeRule) {
        ArrayList<DiscountGroup> discountGroup = new ArrayList<>();
        ArrayList<BasketItem> declinedItems = new ArrayList<>();
        for (Range element : range) {
            // Rounding DOWN drops fractions of a cent, so 12.349 becomes 12.34 and the granted
            // value never exceeds the computed one.
            Decimal value = element.lower.setScale(2, Decimal.Rounding.DOWN);
            element.lower = value;
            DiscountSetting setting = DiscountFactory.create(DiscountSetting.DiscountType.VALUE, value);
            BasketItem basketItem = new BasketItem(element.entry.index.intValue(), element.upper, promoRules.isStopProcessing(), recordIndex.findUuid(element.entry.index.intValue()));
            ArrayList<BasketItem> basketItems = new ArrayList<>();
            basketItems.add(basketItem);
            DiscountGroup group = new DiscountGroup(setting, basketItems);
            // The two values are compared at four places. When the sample's fourth value is larger
            // than the range's upper amount, the group's balance is set to that upper amount.
            if(element.entry.getFourth().roundHalfUp(4).compareTo2(element.upper.roundHalfUp(4))>0)
                group.setBalance(element.upper);
            discountGroup.add(group);
        }
        for (Spec specEntry : spec) {
            DiscountSetting discountSetting = DiscountFactory.create(DiscountSetting.DiscountType.RATE, specEntry.descriptor.getReason().getValue());
            BasketItem item = new BasketItem(specEntry.index, specEntry.amount, promoRules.isStopProcessing(), recordIndex.findUuid(specEntry.index));
            ArrayList<BasketItem> basketItems = new ArrayList<>();
            basketItems.add(item);
            discountGroup.add(new DiscountGroup(discountSetting, basketItems));
        }
        return new Basket(discountGroup, declinedItems, dischargeRule, 0);
    }

    /**
     * Returns null when the index has no groups or no line earns a discount. The budget for all
     * lines is the rule's discount amount minus the amount the loyalty service reports as already
     * used.
     */
    private static Basket buildFromLines(PromoRules promoRules, LoyaltyTicket ticket, ArrayList<Item> eligible, ItemPriceMap priceMap, PcLoyaltyClient loyaltyService, boolean isValidateOnline) {
        RecordIndex recordIndex = new RecordIndex(ticket.getPaymentProvider(), eligible, ticket.getLineCount());
        if (recordIndex.getGroups().size() == 0) {
            return null;
        }
        SaleAccountCheckResponse response = loyaltyService.verifyAccountSaleRule(Integer.valueOf(promoRules.getRuleId()), ticket.getAddress(), isValidateOnline);
        Decimal balanceLeft = promoRules.getDiscountAmount().subtract(response.getAmount());
        String number = "";
        if (promoRules.getDescription() != null)
            number = promoRules.getDescription();
        int dischargeRule = 1;
        List<Range> chosen = new ArrayList<>();
        List<Spec> specializations = new ArrayList<>();
        Decimal allocated = Amounts.ZERO;
        // In quota mode 0 the percentage discount of every eligible line is summed first;
        // minAmount is a percent, so 10 becomes 0.10. Example: unit price 50 and quantity 2 give
        // 10, which overflows a budget of 8. dischargeRule then becomes 0, and each line takes a
        // capped value discount instead of a rate.
        if (promoRules.getQuantityLimit() == 0) {
            Decimal total = Amounts.fromInt(0);
            for(Item Record : eligible){
                Decimal compareValue = promoRules.getMinAmount().movePoint(-2);
                total = total.add2(ticket.getLineUnitPrice(Record.id).multiply(compareValue).multiply(Record.quantity));
                if(total.compareTo2(balanceLeft)> 0){
                    dischargeRule = 0;
                    break;
                }

            }
        }
        Decimal remainingCorrected = balanceLeft;
        Decimal discountTotal = allocated;
        Item eligibleItem;
        for (Iterator<Item> recordIterator = eligible.iterator(); recordIterator.hasNext(); ){
            eligibleItem = recordIterator.next();
            // Once the budget reaches zero, no further line is considered, and that includes lines
            // that would become Specs.
            if (!remainingCorrected.isPositive())
                break;
            int lineIndex = eligibleItem.id;
            Decimal amount = promoRules.getMinAmount();
            Decimal unit = eligibleItem.quantity;
            Decimal remaining = Amounts.ZERO;
            // Mode 1 gives a fixed amount per unit, and mode 2 lowers the unit price to minAmount.
            // Both always take capped value discounts. Mode 0 reaches this branch only after
            // overflowing the budget above.
            if (promoRules.getQuantityLimit() == 1 || promoRules.getQuantityLimit() == 2 || dischargeRule == 0) {
                Decimal lineDiscount;
                if (promoRules.getQuantityLimit() == 1)
                    lineDiscount = amount.multiply(unit);
                else if (promoRules.getQuantityLimit() == 2)
                    lineDiscount = ticket.getLineUnitPrice(lineIndex).subtract(amount).multiply(unit);
                else if (promoRules.getQuantityLimit() == 0) {
                    Decimal compareValue = promoRules.getMinAmount().movePoint(-2);
                    lineDiscount = ticket.getLineUnitPrice(lineIndex).multiply(compareValue).multiply(unit);
                } else
                    lineDiscount = remaining;
                // A zero or negative line discount is skipped without touching the budget, for
                // example mode 2 with a unit price at or below minAmount.
                if (lineDiscount.isNegative() || lineDiscount.isZero())
                    continue;
                // Example: budget 15 and line discounts 10 then 8. The first leaves 5. The second
                // is cut to 5, remaining stays zero, and the loop stops at the next item.
                if (lineDiscount.compareTo2(remainingCorrected) > 0) {
                    lineDiscount = Amounts.copyOf(remainingCorrected);
                } else {
                    remaining = remainingCorrected.subtract(lineDiscount);
                }
                discountTotal = discountTotal.add2(lineDiscount);
                ArrayList<PositionData> sorted = new ArrayList<>();
                Item record = recordIndex.findRecord(lineIndex);
                sorted.add(new PositionData(record.quantity, record.price, record.rate, record.minimum, record.maximum, lineIndex, record.uuid, promoRules.isStopProcessing()));
                // The discount is allocated to this single position, and only the first sample
                // builds the Range.
                ArrayList<Sample> allocation = ItemAllocator.buildAllocation(sorted, new ArrayList(), lineDiscount, ticket.getPaymentProvider(), true);
                Sample empty = allocation.get(0);
                allocated = allocated.add2(empty.fourth);
                Range element = new Range(empty, lineDiscount, unit);
                chosen.add(element);
                remainingCorrected = remaining;
                continue;
            }
            // Other modes, and mode 0 when the summed total fits the budget, get a RATE discount
            // of minAmount on the line without reducing the budget.
            DiscountSetting discountSetting = DiscountFactory.create(DiscountSetting.DiscountType.RATE, amount);
            ReceiptLine line = ReceiptLineFactory.createLineWithCode(promoRules.getProduct(), Amounts.ZERO, discountSetting, number, LoyaltyTicket.TriggerMode.DISCOUNTED, PromoRules.PromoRuleType.Regula_RabatOdIlosciTow, promoRules.isStopProcessing());
            Spec entry = new Spec(lineIndex, line, unit);
            specializations.add(entry);
        }
        if (chosen.size() == 0 && specializations.size() == 0)
            return null;
        // The result always carries dischargeRule 1, whatever the local flag became.
        return buildResult(promoRules, chosen, specializations, recordIndex, 1);
    }

    /**
     * Requires a discount amount, a minimum amount and a non-empty description.
     */
    static boolean isApplicable(String description, PromoRules promoRules, AppLogger logger) {
        if (promoRules.getDiscountAmount() == null || promoRules.getMinAmount() == null || description == null || description.isEmpty()) {
            return false;
        }
        return true;
    }
}
