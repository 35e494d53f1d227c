/*
 * Grants quantity-based discounts per goods group defined by the rule's lines.
 * calculateRuleDiscount first checks that enough unmatched quantity is on the ticket.
 * buildDiscountLines then groups the eligible items and caps each group's quantity by its line's
 * quota minus what the loyalty service reports as sold, and by the line's limit. It wraps each
 * group in a RuleGroup, whose buildLines splits it into DiscountLine entries. Each entry's mode
 * chooses between a value discount (Range) and a rate discount (Spec), and buildResult turns them
 * into a Basket.
 */
package points.discount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import app.loyalty.PromoRules;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.SplitRule;

import app.loyalty.model.SaleCheckResponse;

import app.session2.ItemPairRule;
import app.session2.ItemPriceMap;
import app.session2.FilterFactory;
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
import allocation.Batch;

import loyalty2.PcLoyaltyClient;

import io.printer.connection.AppLogger;

public class ItemDiscountEvaluator {
    /**
     * Set to true when the loyalty service returns no sale check response; this class only ever
     * assigns true to it.
     */
    public static boolean missingData = false;

    /**
     * The rule's discountValue acts as the minimum unmatched quantity. With 3 units on the ticket
     * and a discountValue of 5, the method returns null before any items are built.
     */
    static Basket calculateRuleDiscount(PromoRules promoRules, LoyaltyTicket ticket, ItemPriceMap priceMap, boolean isValidateOnline, PcLoyaltyClient loyaltyService, AppLogger logger) {
        ItemPairRule itemPairRule = FilterFactory.createFilterByMode(promoRules);
        Decimal totalQuantity = ItemAllocator.sumUnmatched(promoRules, ticket, itemPairRule, false);
        if (totalQuantity.compareTo2(promoRules.getDiscountValue()) < 0)
            return null;
        ArrayList<Item> entries = ItemAllocator.createItemsByDocument(promoRules, ticket, priceMap);
        return buildDiscountLines(promoRules, ticket, entries, totalQuantity, priceMap, loyaltyService, isValidateOnline);
    }

    /**
     * Range entries become VALUE discounts of their lower amount truncated to two places, and the
     * truncated value is written back into the Range. Spec entries become RATE discounts taken
     * from their receipt line's reason value.
     */
    public static Basket buildResult(PromoRules promoRules, List<Range> range, List<Spec> spec, RecordIndex recordIndex, int dischargeRule) {
        ArrayList<DiscountGroup> discountGroup = new ArrayList<>();
        ArrayList<BasketItem> declinedItems = new ArrayList<>();
        for (Range element : range) {
            Decimal value = element.lower.setScale(2, Decimal.Rounding.DOWN);
            element.lower = value;
            DiscountSetting setting = DiscountFactory.create(DiscountSetting.DiscountType.VALUE, value);
            BasketItem basketItem = new BasketItem(element.entry.index.intValue(), element.upper, promoRules.isStopProcessing(), recordIndex.findUuid(element.entry.index.intValue()));
            ArrayList<BasketItem> basketItems = new ArrayList<>();
            basketItems.add(basketItem);
            DiscountGroup group = new DiscountGroup(setting, basketItems);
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
     * Returns null when there are no groups, when any group's sale check response is missing, or
     * when no line earns a discount.
     */
    private static Basket buildDiscountLines(PromoRules promoRules, LoyaltyTicket ticket, ArrayList<Item> eligible, Decimal eligibleValue, ItemPriceMap priceMap, PcLoyaltyClient loyaltyService, boolean isValidateOnline) {
        int dischargeRule = 0;
        RecordIndex recordIndex = new RecordIndex(ticket.getPaymentProvider(), eligible, ticket.getLineCount());
        if (recordIndex.getGroups().size() == 0) {
            return null;
        }
        // Keyed by split-rule name when isEligible is true, otherwise by product name. Batches are
        // looked up by their first item's name, so both sides must use the same key.
        HashMap<String, ItemPricing> descriptorMap = indexItems(promoRules.getLines(), promoRules.isEligible());

        HashMap<String, RuleGroup> groupMap = new HashMap<>();

        List<Batch> Groups = recordIndex.sortedGroups();
        // Groups are visited in the index's sorted order. Each is checked with its first item's
        // line code and the group's full quantity.
        for (Batch batch : Groups) {
            Decimal groupQuantity = batch.totalQuantity();
            String groupName = batch.getItems().get(0).name;
            ItemPricing pricing = descriptorMap.get(groupName);
            SaleCheckResponse saleCheckResponse = loyaltyService.verifyGoodsSaleRule(Integer.valueOf(promoRules.getRuleId()), ticket.getLineCode(batch.getItems().get(0).getId()), groupQuantity, isValidateOnline);
            // A single missing response aborts the whole rule, not just this group.
            if( saleCheckResponse == null){
                missingData = true;
                return null;
            }
            // The group quantity is limited by the rule's per-item quota minus what was already
            // sold online, and then by the per-line limit. A quantity of zero or less skips
            // the group.
            Decimal groupLimitLeft = pricing.unitRate.subtract(saleCheckResponse.getQuantity());
            if (groupQuantity.compareTo2(groupLimitLeft) > 0)
                groupQuantity = groupLimitLeft;
            if (pricing.limit != null && groupQuantity.compareTo2(pricing.limit) > 0)
                groupQuantity = pricing.limit;
            if (groupQuantity.isZero() || groupQuantity.isNegative())
                continue;
            // In quota mode 0, a group whose quantity was capped is replaced by a new Batch
            // holding only the items selected for the capped quantity.
            if (promoRules.getQuantityLimit() == 0)
                if (batch.totalQuantity().compareTo2(groupQuantity) != 0) {
                    ArrayList<Item> entries = batch.select(groupQuantity);
                    batch = new Batch();
                    batch.setItems(entries);
                }
            RuleGroup group = new RuleGroup(promoRules.getQuantityLimit(), pricing.unitPrice, pricing.unitRate, groupQuantity, batch);
            // Groups sharing a name overwrite each other. Because the map is a HashMap, the loop
            // below visits groups in no defined order.
            groupMap.put(groupName, group);
        }
        String number = "";
        if (promoRules.getDescription() != null)
            number = promoRules.getDescription();
        List<Range> chosen = new ArrayList<>();
        List<Spec> specializations = new ArrayList<>();
        Decimal allocated = Amounts.ZERO;
        for (RuleGroup group : groupMap.values()) {
            ArrayList<DiscountLine> lines = group.buildLines();
            if (lines.size() == 0)
                continue;
            Decimal remainingCorrected = Amounts.ZERO;
            Iterator<DiscountLine> iterator = lines.iterator();
            while (iterator.hasNext()) {
                DiscountLine discountLine = iterator.next();
                // ruleType carries the item id set by RuleGroup.buildLines, so it serves as the
                // ticket line index here.
                int ratio = discountLine.ruleType;
                Decimal amount = discountLine.resolveAmount();
                Decimal unit = discountLine.unitAmount;
                // Mode 1 grants amount per unit. Percent mode covers mode 2 and every fixed-flag
                // line, and grants the ticket's unit price minus amount per unit. Example: unit
                // price 20 and fixed price 17 over 2 units give 6.
                if (discountLine.isFixedMode() || discountLine.isPercentMode()) {
                    Decimal lineDiscount = Amounts.ZERO;
                    if (discountLine.isFixedMode()) {
                        lineDiscount = amount.multiply(unit);
                    } else if (discountLine.isPercentMode()) {
                        lineDiscount = ticket.getLineUnitPrice(ratio).subtract(amount).multiply(unit);
                    }
                    if (lineDiscount.isNegative() || lineDiscount.isZero())
                        continue;
                    // No budget caps these lines; each value discount is granted in full.
                    remainingCorrected = remainingCorrected.add2(lineDiscount);
                    ArrayList<PositionData> sorted = new ArrayList<>();
                    Item record = recordIndex.findRecord(ratio);
                    sorted.add(new PositionData(record.quantity, record.price, record.rate, record.minimum, record.maximum, ratio, record.uuid, promoRules.isStopProcessing()));
                    ArrayList<Sample> allocation = ItemAllocator.buildAllocation(sorted, new ArrayList(), lineDiscount, ticket.getPaymentProvider(), true);
                    Sample empty = allocation.get(0);
                    allocated = allocated.add2(empty.fourth);
                    Range element = new Range(empty, lineDiscount, unit);
                    chosen.add(element);
                    continue;
                }
                // Lines in any other mode without the fixed flag get a RATE discount equal to the
                // group's unitPrice.
                DiscountSetting discountSetting = DiscountFactory.create(DiscountSetting.DiscountType.RATE, amount);
                ReceiptLine line = ReceiptLineFactory.createLineWithCode(promoRules.getProduct(), Amounts.ZERO, discountSetting, number, LoyaltyTicket.TriggerMode.DISCOUNTED, PromoRules.PromoRuleType.Regula_RabatOdIlosciTow, promoRules.isStopProcessing());
                Spec entry = new Spec(ratio, line, unit);
                specializations.add(entry);
            }
            // Set once a group yields at least one line, even when all its lines were then skipped
            // as non-positive.
            dischargeRule = 1;
        }
        if (chosen.size() == 0 && specializations.size() == 0)
            return null;
        return buildResult(promoRules, chosen, specializations, recordIndex, dischargeRule);
    }

    /**
     * A rule needs a discountValue, which calculateRuleDiscount uses as the minimum quantity, and
     * at least one line. A rule without lines also logs a warning naming its product.
     */
    static boolean isRuleValid(PromoRules promoRules, AppLogger logger) {
        if (promoRules.getDiscountValue() == null) {
            return false;
        }
        if (promoRules.getLines().size() == 0) {
            logger.log(Level.WARNING, "Brak zdefiniowanych towarów dla reguły o id: " + promoRules.getProduct());
            return false;
        }
        return true;
    }

    /**
     * valueB is the unit price and valueA is the quota from which sold quantity is subtracted.
     * valueC, when present, is a limit divided by 10000 with half-up rounding to four places, so
     * 25000 becomes 2.5000. A later line with the same key replaces an earlier one.
     */
    private static HashMap<String, ItemPricing> indexItems(ArrayList<SplitRule> entries, boolean useDescription) {

        HashMap<String, ItemPricing> descriptorMap = new HashMap<>();
        for (SplitRule splitRule : entries) {
            Decimal unitPrice = splitRule.getValueB();
            Decimal unitRate = splitRule.getValueA();
            Decimal limit = null;
            if (splitRule.getValueC() != null)
                limit = splitRule.getValueC().divideHalfUp(Amounts.fromInt(10000), 4);
            ItemPricing pricing = new ItemPricing(unitPrice, unitRate, limit);
            String code = useDescription ? splitRule.getName() : splitRule.getProduct().getName();
            descriptorMap.put(code, pricing);
        }
        return descriptorMap;
    }

    /**
     * One discountable part of a group. ruleType holds the item id, unitAmount the quantity and
     * mode the rule's quota mode. When fixed is set, fixedValue replaces amount as a per-unit
     * target price.
     */
    public static class DiscountLine {
        int ruleType = 0;
        Decimal amount;
        Decimal unitAmount;
        int mode;
        boolean fixed;
        Decimal fixedValue;

        public DiscountLine(int ruleType, Decimal amount, Decimal unitAmount, int mode, boolean fixed, Decimal fixedValue) {
            this.fixedValue = Amounts.ZERO;
            this.ruleType = ruleType;
            this.amount = amount;
            this.unitAmount = unitAmount;
            this.mode = mode;
            this.fixed = fixed;
            this.fixedValue = fixedValue;
        }

        public Decimal resolveAmount() {
            if (this.fixed)
                return this.fixedValue;
            return this.amount;
        }

        /**
         * The fixed flag forces percent mode, so a fixed line is priced as unit price minus
         * fixedValue regardless of mode.
         */
        boolean isPercentMode() {
            if (this.fixed)
                return true;
            return (this.mode == 2);
        }

        boolean isFixedMode() {
            return (this.mode == 1);
        }
    }

    /**
     * Per-group values from indexItems; a null limit means only the quota caps the group.
     */
    static class ItemPricing {
        Decimal unitPrice = Amounts.ZERO;
        Decimal unitRate = null;
        Decimal limit = null;

        ItemPricing(Decimal unitPrice, Decimal unitRate, Decimal unrestrictedAmount) {
            this.unitPrice = unitPrice;
            this.unitRate = unitRate;
            this.limit = unrestrictedAmount;
        }
    }

    /**
     * kind is the quota mode, limit the capped quantity, and ruleGroup the items the lines may
     * cover.
     */
    static class RuleGroup {
        private int kind = 0;
        private Decimal unitPrice = Amounts.ZERO;
        private Decimal unitRate = Amounts.ZERO;
        public Decimal limit;
        private Batch ruleGroup = null;

        RuleGroup(int kind, Decimal unitPrice, Decimal unitRate, Decimal totalQuantity, Batch ruleGroup) {
            this.kind = kind;
            this.unitPrice = unitPrice;
            this.unitRate = unitRate;
            this.limit = totalQuantity;
            this.ruleGroup = ruleGroup;
        }

        /**
         * When the capped quantity equals the group total, each item becomes one line with its
         * full quantity and no fixed price. Otherwise only the capped quantity is spread over the
         * selected items.
         */
        ArrayList<ItemDiscountEvaluator.DiscountLine> buildLines() {
            ArrayList<ItemDiscountEvaluator.DiscountLine> discountLines = new ArrayList<>();
            if (this.limit.compareTo2(this.ruleGroup.totalQuantity()) == 0) {
                for (Item Element : this.ruleGroup.getItems()) {
                    ItemDiscountEvaluator.DiscountLine line = new ItemDiscountEvaluator.DiscountLine(Element.id, this.unitPrice, Element.quantity, this.kind, false, Amounts.ZERO);
                    discountLines.add(line);
                }
                return discountLines;
            }
            Decimal fixedPrice = Amounts.ZERO;
            boolean fixedFlag = true;
            // Mode 0 turns its percentage into a target price from the first item's minimum.
            // Minimum 20 and unitPrice 15 give 20 − 300/100 = 17.00, with the division truncated
            // to two places. Other modes keep the unit price.
            if (this.kind == 0) {
                Decimal minVal = this.ruleGroup.getItems().get(0).minimum;
                Decimal discountVal = minVal.multiply(this.unitPrice);
                Decimal percentVal = minVal.subtract(discountVal.divide(Amounts.HUNDRED, 2, Decimal.Rounding.DOWN));
                fixedPrice = percentVal;
            } else {
                fixedFlag = false;
            }
            Decimal leftToAllocate = this.limit;
            ArrayList<Item> items = this.ruleGroup.select(leftToAllocate);
            for (Item entry : items) {
                Decimal appliedAmount = Amounts.ZERO;
                // Each item takes its whole quantity until the remainder is smaller. Limit 5 over
                // items of 3 and 4 gives lines of 3 and 2, then the loop stops at zero.
                if (leftToAllocate.compareTo2(entry.quantity) > 0) {
                    appliedAmount = entry.quantity;
                } else {
                    appliedAmount = leftToAllocate;
                }
                leftToAllocate = leftToAllocate.subtract(appliedAmount);
                discountLines.add(new ItemDiscountEvaluator.DiscountLine(entry.id, this.unitPrice, appliedAmount, this.kind, fixedFlag, fixedPrice));
                if (leftToAllocate.isZero())
                    break;
            }
            return discountLines;
        }
    }
}
