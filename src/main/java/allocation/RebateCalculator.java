/*
 * Computes quantity-based rebates for a loyalty ticket and returns them as a Basket of discount
 * groups, or null when nothing applies. calculate checks that the eligible amount reaches the
 * rule's threshold, then applyRebates groups matching lines by product. For each group it decides
 * how much quantity earns the rebate, using the rule line's bounds (start, step, limit), the
 * rule's used-count mode and an optional overall cap. Each granted quantity becomes a Bucket whose
 * Allocation2 entries turn into value Ranges or rate Specs. buildResult then wraps these together
 * with a step count.
 */
package allocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.PromoRules;
import app.loyalty.RuleOption;
import app.loyalty.SplitRule;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.session2.FilterFactory;
import app.session2.ItemPairRule;
import app.session2.ItemPriceMap;
import app.session2.ReceiptLine;
import app.session2.ReceiptLineFactory;
import app.session2.Sample;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;
import promotion.Basket;
import promotion.BasketItem;
import promotion.DiscountGroup;

public class RebateCalculator {

    /**
     * Returns null when the unmatched eligible amount is below the rule's discount value, which
     * acts as the entry threshold. Used-count modes 1 and 3 are the stepped modes, so only they
     * mark the run as cyclic. In cyclic runs, quantity use is bounded by each bucket's remaining
     * limit.
     */
    static Basket calculate(PromoRules rule, LoyaltyTicket ticket, ItemPriceMap priceMap, boolean paymentDiscount, AppLogger workContext) {
        ItemPairRule ingredients = FilterFactory.createFilterByMode(rule);
        Decimal eligibleAmount = ItemAllocator.sumUnmatched(rule, ticket, ingredients, false);
        if (eligibleAmount.compareTo2(rule.getDiscountValue()) < 0) {
            return null; // Próg nie przekroczony
        }
        int usedCount = rule.getUsedCount();
        boolean cyclic = (usedCount == 1) || (usedCount == 3);
        ArrayList<Item> itemByDocumentList = ItemAllocator.createItemsByDocument(rule, ticket, priceMap);
        return  applyRebates(rule,  ticket, itemByDocumentList,eligibleAmount,cyclic, priceMap);
    }


    // Utility method to build the final result
    public static Basket buildResult(PromoRules rule, List<Range> pricesWithDocuments, List<Spec> valueDiscounts,
                                       RecordIndex matchingGroupsPositions, int countStepsOld) {
        // Each Range and each Spec becomes its own DiscountGroup holding exactly one BasketItem,
        // value groups first and rate groups after. The basket's item list stays empty and its
        // last argument is fixed at 0.
        ArrayList<DiscountGroup> discountGroups = new ArrayList<>();

         ArrayList<BasketItem> items = new ArrayList<>();

        // Process price discounts

        for (Range price : pricesWithDocuments) {
            // The value discount uses the Range's lower amount while the BasketItem gets its upper
            // amount. The line UUID is looked up by index in the same RecordIndex that built the
            // allocations.
            DiscountSetting discountSetting = DiscountFactory.create(DiscountSetting.DiscountType.VALUE, price.lower);
            BasketItem  bItem = new BasketItem(price.entry.index.intValue(), price.upper, rule.isStopProcessing(), matchingGroupsPositions.findUuid(price.entry.index.intValue()));


            ArrayList<BasketItem> bList = new ArrayList<>();
            bList.add(bItem);

            DiscountGroup discountGroup = new DiscountGroup(discountSetting, bList);
            // Both sides are rounded half up to 4 places, so values that agree to four decimals
            // set no balance. A balance is set only when the sample's fourth value is larger than
            // upper.
            if (price.entry.getFourth().roundHalfUp(4).compareTo2(price.upper.roundHalfUp(4)) > 0) {
                discountGroup.setBalance(price.upper); // Remaining amount to be paid
            }
            discountGroups.add(discountGroup);
        }

        // Process percentage discounts
        for (Spec percent : valueDiscounts) {
            // For rate groups the rate is the base of the template line built in applyRebates, and
            // the item carries the Spec's quantity.
            DiscountSetting discountSetting = DiscountFactory.create(DiscountSetting.DiscountType.RATE, percent.descriptor.getBase());

             BasketItem  bItem = new BasketItem(percent.index, percent.amount, rule.isStopProcessing() , matchingGroupsPositions.findUuid(percent.index));
            ArrayList<BasketItem> bList = new ArrayList<>();
            bList.add(bItem);

            DiscountGroup discountGroup = new DiscountGroup(discountSetting, bList);
            discountGroups.add(discountGroup);
        }

        Basket basket = new Basket(discountGroups, items, countStepsOld, 0);

        return  basket;
    }


    /**
     * Works in two passes. First it turns each matching product group into a Bucket keyed by
     * product name; then it turns each Bucket's allocations into value Ranges or rate Specs.
     * Returns null when the ticket yields no groups, or when both passes produce nothing.
     */
    private static   Basket applyRebates(PromoRules rule, LoyaltyTicket ticket, ArrayList<Item> items,  Decimal eligibleValue,   boolean cyclic, ItemPriceMap priceMap) {
        Integer countStepsOld = 0;
        RecordIndex matchingGroupsPositions = new RecordIndex(ticket.getPaymentProvider(), items, ticket.getLineCount());
        if (matchingGroupsPositions.getGroups().size() == 0) {
            return null;
        }
        // Opcjonalny limit laczny z parametru reguly
        Decimal amounts;
        // Option 9 of the rule, when present, is parsed as a total quantity cap shared by all
        // groups; null means no cap.
        RuleOption stamps = rule.getItemAt(9);
        if (stamps != null) {
            amounts = Amounts.parse(stamps.getText());
        } else {
            amounts = null;
        }

        // Bounds are keyed by line name or product name depending on rule.isEligible(). Each group
        // is looked up by its first item's name, so every group's name is expected to have an
        // entry here.
        HashMap<String, Bounds> mapBounds = indexBounds(rule.getLines(), rule.isEligible());
        Decimal useQuantity = Amounts.ZERO;
        HashMap<String, Bucket> summaryMap = new HashMap<>(); // Suma ilosc dla produktu wszystkie dokumenty
        ArrayList<Batch> sortedGroups = matchingGroupsPositions.sortedGroups();
        // Groups are visited in sortedGroups order, which decides which groups consume the shared
        // cap first.
        for (Batch matchingGroupPositions : sortedGroups) {
            // Once the shared cap is used up, every later group is skipped.
            if (amounts != null && amounts.isZero()) {
                break;
            }
            Decimal total = matchingGroupPositions.totalQuantity();
            String name = matchingGroupPositions.getItems().get(0).name;
            Decimal quantity = Amounts.ZERO;
            Bounds bounds = mapBounds.get(name);

            // Any used-count value other than -1, 0, 1 or 3 leaves quantity at zero, so the group
            // is skipped.
            switch (rule.getUsedCount()) {
                case -1:
                case 0:
                    // Modes -1 and 0 take the whole quantity if it reaches one step, otherwise
                    // nothing, and then clip it at the limit. For example, total 5, step 2 and
                    // limit 3 give 3.
                    quantity = total;
                    if (quantity.compareTo2(bounds.step) < 0) {
                        quantity = Amounts.ZERO;
                    }
                    if (bounds.limit != null && quantity.compareTo2(bounds.limit) > 0) {
                        quantity = bounds.limit;
                    }
                    break;
                case 1:
                    // Pelne wielokrotnosci kroku
                    Decimal currentQuantity = Amounts.copyOf(total);
                    // The quantity is clipped to the limit first, then rounded down to whole
                    // steps. For example, total 7, limit 6 and step 4 give 6, which is one step,
                    // so the quantity is 4.
                    if (bounds.limit != null && currentQuantity.compareTo2(bounds.limit) > 0) {
                        currentQuantity = Amounts.copyOf(bounds.limit);
                    }
                    Decimal[] divideResult = currentQuantity.divideAndRemainder(bounds.step);
                    quantity = divideResult[0].multiply(bounds.step);
                    break;
                case 3:
                    // Liczba krokow ograniczona dodatkowo przez liczbe progow wartosci
                    Decimal currentQuantityCycles = Amounts.copyOf(total);
                    if (bounds.limit != null && currentQuantityCycles.compareTo2(bounds.limit) > 0) {
                        currentQuantityCycles = Amounts.copyOf(bounds.limit);
                    }

                    // The number of steps is the smaller of the quantity's whole steps and how
                    // many times the rule's discount value fits into the eligible value. For
                    // example, total 7 and step 2 give 3 steps, while eligible 250 over discount
                    // value 100 gives 2, so the quantity is 4.
                    Decimal[] divideCyclic = currentQuantityCycles.divideAndRemainder(bounds.step);
                    Decimal safeDiscount =null;

                    Decimal[] divideEligibleValue = eligibleValue.divideAndRemainder(rule.getDiscountValue());
                    if (divideCyclic[0].compareTo2(divideEligibleValue[0]) < 0) {
                        safeDiscount = divideCyclic[0];
                    }
                    else safeDiscount = divideEligibleValue[0];

                    quantity = safeDiscount.multiply(bounds.step);

                    break;
            }
            // The shared cap shrinks by each granted quantity. A group that reaches the cap takes
            // only what is left and sets the cap to zero, which stops the loop at the next group.
            // For example, with cap 5 and quantities 3 then 4, the first group gets 3 and the
            // second gets 2.
            if (!quantity.isZero()) {
                if (amounts != null) {
                    if (quantity.compareTo2(amounts) >= 0) {
                        quantity = amounts;
                        amounts = Amounts.ZERO;
                    } else {
                        amounts = amounts.subtract(quantity);
                    }
                }
            }
            if (!quantity.isZero()) {
                ArrayList<Item> amountsNew;
                // When the rule's quantity limit is 0 and only part of the group is used, the
                // group is replaced by a new Batch of just the selected items. Later allocation
                // then sees only those lines.
                if (
                        (rule.getQuantityLimit() == 0) &&
                                matchingGroupPositions.totalQuantity().compareTo2(quantity) != 0) {
                    amountsNew = matchingGroupPositions.select(quantity); // Tylko na tyle, ile jest wykorzystywane
                    matchingGroupPositions = new Batch();
                    matchingGroupPositions.setItems(amountsNew);
                }
                // The rule's quantity limit becomes the bucket's tier index, which sets the
                // Allocation2 mode. A later group with the same first-item name replaces the
                // earlier bucket.
                Bucket bucket = new Bucket(rule.getQuantityLimit(), bounds.start, bounds.step, quantity, matchingGroupPositions);
                summaryMap.put(name, bucket);

            }
        }
        String discountName = "";
        if ((rule.getDescription() != null)) {
            discountName = rule.getDescription();
        }

        List<Range> itemPricess = new ArrayList<>();
        List<Spec> discountBuffer = new ArrayList<>();

        for ( Bucket summary : summaryMap.values()) {
            ArrayList<Allocation2> allocated = summary.buildAllocations();
            if (allocated.size() == 0) {
                continue;
            }

            // limitQuantity is the bucket's remaining quantity and is consulted only in cyclic
            // runs.
            Decimal limitQuantity = Amounts.copyOf(summary.limit);
            Decimal quanitityForUse = Amounts.ZERO;
            for (Allocation2 allocation : allocated) {
                            int index = allocation.index;
                            Decimal discountAmount = allocation.getAmount();
                            Decimal itemQuantity = allocation.cap;

                            // Fixed allocations value the discount as amount per unit times
                            // quantity. Capped ones (mode 2 or the tier-0 alternative) value the
                            // price left after it: net price minus amount, times quantity, e.g.
                            // net 12.00, amount 8.50 and quantity 2 give 7.00. Nonpositive totals
                            // are skipped.
                            if (allocation.isFixed() || allocation.isCapped()) {
                                Decimal totalValue = Amounts.ZERO;
                                if (allocation.isFixed()) {
                                    Decimal pneto = discountAmount;
                                    totalValue = pneto.multiply(itemQuantity);
                                }
                                else if (allocation.isCapped()) {
                                    Decimal pnetoOld = ticket.getLineNetPrice(index);
                                    Decimal pnetoNew = pnetoOld.subtract(discountAmount);
                                    totalValue = pnetoNew.multiply(itemQuantity);
                                }

                                if (totalValue.isNegative() || totalValue.isZero()) {
                                    continue;
                                }
                                quanitityForUse = quanitityForUse.add2(totalValue);
                                final ArrayList<PositionData> data = new ArrayList<>();
                                Item record = matchingGroupsPositions.findRecord(index);
                                data.add(new PositionData(record.quantity, record.price, record.rate, record.minimum, record.maximum, index, record.uuid, rule.isStopProcessing()));
                                // The total is spread over this single line, so only the first
                                // sample is read. Its fourth value is the quantity counted toward
                                // useQuantity.
                                ArrayList<Sample> pricesList = ItemAllocator.buildAllocation(data, new ArrayList<>(), totalValue, ticket.getPaymentProvider(), true);
                                Sample sample = pricesList.get(0);
                                Decimal lineQuantity = sample.fourth;

                                // In cyclic runs the added quantity is bounded by what remains of
                                // the bucket's limit. Once the remainder is smaller than the
                                // line's quantity, only the remainder is added and the limit drops
                                // to zero.
                                if (cyclic == false) {
                                    useQuantity = useQuantity.add2(lineQuantity);
                                } else {
                                    if (limitQuantity.compareTo2(lineQuantity) >= 0) {
                                        useQuantity = useQuantity.add2(lineQuantity);
                                        // This subtracts the running total useQuantity, not only
                                        // lineQuantity, so the remaining limit shrinks by everything added
                                        // so far.
                                        limitQuantity = limitQuantity.subtract(useQuantity);
                                    } else {
                                        useQuantity = useQuantity.add2(limitQuantity);
                                        limitQuantity = Amounts.ZERO;
                                    }
                                }
                                itemPricess.add(new Range(sample, totalValue, itemQuantity));
                            } else {
                                // Build the value discount first
                                DiscountSetting discountSetting = DiscountFactory.create(DiscountSetting.DiscountType.RATE, discountAmount);
                                ReceiptLine discountTemplate = ReceiptLineFactory.createLineWithCode(rule.getProduct(), Amounts.ZERO, discountSetting, discountName, LoyaltyTicket.TriggerMode.DISCOUNTED, PromoRules.PromoRuleType.Regula_RabatOdIlosciTow, rule.isStopProcessing());

                                // Mode-0 allocations without the alternative end up here as a rate
                                // discount at the bucket's start value. These are built when a
                                // tier-0 bucket covers its whole batch.
                                discountBuffer.add(new Spec(index, discountTemplate, itemQuantity));
                            }
            }
            // Each bucket overwrites countStepsOld, so the result carries the step count of
            // whichever bucket the HashMap visits last.
            countStepsOld = countSteps(rule.getUsedCount(), summary);
        }

        if ((itemPricess.size() == 0) && (discountBuffer.size() == 0)) {
            return null;
        }

        return buildResult(rule, itemPricess, discountBuffer, matchingGroupsPositions, countStepsOld);
    }



    /**
     * In stepped modes 1 and 3 the count is the ceiling of limit over step. For example, limit 5
     * and step 2 give 2 with remainder 1, so 3. Modes -1 and 0 count one step, and any other mode
     * counts none.
     */
    private static int countSteps(int usedCount, Bucket currentSummary) {
        int countSteps = 0;

        switch (usedCount) {
            case 1:
            case 3:
                Decimal[] divideEligibleValue = currentSummary.limit.divideAndRemainder(currentSummary.step);
                countSteps = countSteps + divideEligibleValue[0].intValue();
                if ((divideEligibleValue[1] != null) && (divideEligibleValue[1].isPositive())) {
                    countSteps++;
                }

                break;
            case -1:
            case 0:
                countSteps = 1;
                break;
        }
        return countSteps;
    }

    // Mapuje wartosci przedzialow regul na nazwe lub kod produktu
    private static HashMap<String, Bounds> indexBounds(ArrayList<SplitRule> lines, boolean newMode) {
        // Builds one Bounds per rule line. Value B is the start, value A is the step, and value C,
        // divided by 10000 at 4 places half up, is the optional limit (e.g. 25000 becomes 2.5000).
        // A later line with the same key replaces an earlier one.
        HashMap<String, Bounds> map = new HashMap<>();
        for (SplitRule line : lines) {
            Decimal minimum = line.getValueB();
            Decimal quantity = line.getValueA();
            Decimal count = null;
            if (line.getValueC() != null) {
                count = line.getValueC().divideHalfUp(Amounts.fromInt(10000), 4);
            }

            String key = newMode ? line.getName() : line.getProduct().getName();
            Bounds bounds = new Bounds(minimum, quantity, count);
            map.put(key, bounds);
        }
        return map;
    }


    /**
     * Per-product parameters from one rule line. start becomes the Bucket's per-unit amount, step
     * is the quantity unit for modes 0 to 3, and limit caps the quantity when not null.
     */
    static class Bounds {

        Decimal start;
        Decimal step;
        Decimal limit;

        Bounds(Decimal start, Decimal step, Decimal limit) {
            this.start = start;
            this.step = step;
            this.limit = limit;
        }

    }


    /**
     * Holds the quantity granted to one product group. limit is the quantity to discount, rule is
     * the batch of lines, and tierIndex is the rule's quantity limit, passed on as each
     * allocation's mode.
     */
    static class Bucket {

        private int tierIndex;
        private Decimal start;
        private Decimal step;
        public Decimal limit;
        private Batch rule;

        Bucket(int tierIndex, Decimal start, Decimal step, Decimal limit, Batch rule) {
            this.tierIndex = tierIndex;
            this.start = start;
            this.step = step;
            this.limit = limit;
            this.rule = rule;
        }

        /**
         * When the limit equals the whole batch, every item gets its full quantity at the start
         * amount. Otherwise tier 0 derives an alternative per-unit amount from the first item's
         * minimum, which marks all its allocations as capped, and the limit is walked over the
         * selected items.
         */
        ArrayList<Allocation2> buildAllocations() {
            ArrayList<Allocation2> ret = new ArrayList<>();

            if (limit.compareTo2(rule.totalQuantity())== 0) {
                for (Item item : rule.getItems()) {
                    ret.add(new Allocation2(item.id, start, item.quantity, tierIndex, false, Amounts.ZERO));
                }
                return ret;
            }
            Decimal alternativeAmount = Amounts.ZERO;
            boolean fixedQuantity = false;
            if (tierIndex == 0) {
                Item first = rule.getItems().get(0);
                // wyznaczanie stalej
                Decimal mult = first.minimum.multiply(start);
                // The alternative is the minimum minus start percent of it, truncated to 2 places.
                // For example, minimum 10.00 and start 15 give 1.50, so the alternative is 8.50.
                Decimal div = mult.divide(Amounts.HUNDRED, 2, Decimal.Rounding.DOWN);
                Decimal sub = first.minimum.subtract(div);

                alternativeAmount = sub;
                fixedQuantity = true;
            }


            Decimal remainingQuantity = limit;
            // Each selected item takes the smaller of its quantity and what remains, stopping once
            // nothing remains. For example, limit 5 over quantities 3 and 4 gives 3 then 2.
            for (Item item : rule.select(remainingQuantity)) {
                Decimal quantityValue = Amounts.ZERO;
                if (remainingQuantity.compareTo2(item.quantity) > 0) {
                    quantityValue = item.quantity;
                } else {
                    quantityValue = remainingQuantity;
                }
                remainingQuantity = remainingQuantity.subtract(quantityValue);
                ret.add(new Allocation2(item.id, start, quantityValue, tierIndex, fixedQuantity, alternativeAmount));
                if (remainingQuantity.isZero()) {
                    break;
                }
            }
            return ret;
        }


    }

    /**
     * One line's share of a bucket. index is the ticket line, amount is the per-unit value or
     * rate, cap is the quantity, and mode selects fixed (1), capped (2) or rate handling.
     * useAlternative replaces amount and makes isCapped true.
     */
    public static class Allocation2 {

        Decimal amount;
        Decimal cap;
        int index;
        int mode;
        boolean useAlternative;
        Decimal alternative;

        public Allocation2(int index, Decimal amount, Decimal maximum, int mode, boolean useAlternative, Decimal alternative) {
            this.index = index;
            this.amount = amount;
            this.cap = maximum;
            this.mode = mode;
            this.useAlternative = useAlternative;
            this.alternative = alternative;
        }

        public Decimal getAmount() {
            if (useAlternative) {
                return alternative;
            } else {
                return amount;
            }
        }

        boolean isCapped() {
            if (useAlternative) {
                return true;
            } else {
                return mode == 2;
            }
        }

        boolean isFixed() {
            return mode == 1;
        }

    }
}
