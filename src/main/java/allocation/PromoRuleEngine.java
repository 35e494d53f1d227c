/*
 * Applies a multipack promotion to a loyalty ticket and returns the discount documents it
 * produced. applyMultipackRule groups the ticket's items for each rule line, drops lines with no
 * quantity or weight, and orders the rest by weighted rate. For each remaining line it calls
 * calculateMultipackDiscount in a loop. That method counts whole packs, caps them by the remaining
 * limit, and either writes the discount onto ticket lines or asks for lines to be split first. On
 * a split, the caller applies it, registers the new line prices in the shared ItemPriceMap and
 * retries. isRuleValid is a separate check of the rule definition.
 */
package allocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import app.loyalty.DiscountSplitter;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.PositionGroups;
import app.loyalty.PromoRules;
import app.loyalty.RecalcResult;
import app.loyalty.RuleException;
import app.loyalty.RuleOption;
import app.loyalty.SplitRule;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.session2.DiscountRebalancer;
import app.session2.ItemPriceMap;
import app.session2.ObjectFactory;
import app.session2.Rate;
import app.session2.ReceiptLine;
import app.session2.ReceiptLineFactory;
import app.session2.Sample;
import app.session2.SaleDocument;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;

class PromoRuleEngine {

    /**
     * Returns every document from positions that reached PRZELICZONO, and the result's flag is
     * always false here. doRecalculate enables replay processing only when the ticket's loyalty is
     * also active.
     */
    public static RecalcResult applyMultipackRule(PromoRules rule, LoyaltyTicket ticket,
                                          ItemPriceMap prices, boolean doRecalculate, AppLogger logger) throws RuleException {
        ArrayList<SaleDocument> documents = new ArrayList<>();

        boolean eligible = rule.isEligible();
        // An absent description becomes an empty name, which is copied onto every receipt line
        // this rule creates.
        String name = rule.getDescription() != null ? rule.getDescription() : "";

        // When the option at index 9 is present, its text is parsed as a pack limit shared by all
        // positions; a missing option leaves maxQuantity null, which every later check treats as
        // no limit.
        RuleOption maxItems = rule.getItemAt(9);
        Decimal maxQuantity = maxItems != null ? Amounts.parse(maxItems.getText()) : null;

        List<PositionEntry> groups = new ArrayList();

        for (SplitRule position : rule.getLines()) {

            // The list built here only serves the filter below; each position's list is built
            // again in the second loop, after earlier positions have changed the ticket and
            // prices.
            ArrayList<Item> list = ItemAllocator.createItemsByPayer(rule, ticket, prices, eligible, position);
            // Eligible rules group items by the position's own name and other rules by its
            // product's name; calculateMultipackDiscount looks up the group with the same key.
            String key = rule.isEligible() ? position.getName() : position.getProduct().getName();
            Batch group = new RecordIndex(ticket.getPaymentProvider(), list, ticket.getLineCount()).getGroups().get(key);

            if (group == null) {
                continue;
            }

            Decimal quantity = group.totalQuantity();
            Decimal gross = group.totalWeight();

            // Zero quantity gives no whole pack, and zero weight would fail the
            // discount-versus-value check later, so such groups are skipped.
            if (quantity.isZero() || gross.isZero()) {
                continue;
            }

            PositionEntry item = new PositionEntry(group, position);
            groups.add(item);
        }

        // Positions are handled in ascending order of their batch's weighted rate, so under a
        // limit the lower-rated positions take packs first.
        Collections.sort(groups, new Comparator<PositionEntry>() {
            @Override
            public int compare(PositionEntry o1, PositionEntry o2) {
                return o1.position.weightedRate().compareTo2(o2.position.weightedRate());
            }
        });

        for (PositionEntry item : groups) {
            SplitRule position = item.item;
            // Replay is cleared for the rest of this position once a split has failed or the list
            // grew too large.
            boolean replayProcessing = ticket.isLoyaltyActive() && doRecalculate;
            // Taken once per position, before any split; the price registration loop starts from
            // here.
            int countBefore = ticket.getLineCount();
            ArrayList<Item> list = ItemAllocator.createItemsByPayer(rule, ticket, prices, eligible, position);
            RecalcResult.RecalcStatus responseCode = null;

            // The loop leaves only through the PRZELICZONO branch; a ROZBIJ result splits ticket
            // lines and goes round again with a rebuilt list.
            while (true) {

                // True only on a pass that follows a PRZELICZ_JESZCZE_RAZ result, so the first
                // pass, where responseCode is still null, never replays.
                boolean isReplayProcessing = replayProcessing && responseCode == RecalcResult.RecalcStatus.PRZELICZ_JESZCZE_RAZ;
                // After a failed split, or once the list holds more than 30 split items, the
                // failure is logged, the list is rebuilt from the ticket and replay stays off for
                // the following passes.
                if (responseCode == RecalcResult.RecalcStatus.NIE_UDALO_ROZBIC_SIE_POZYCJI || DiscountSplitter.countSplitItems(list) > 30) {
                    DiscountSplitter.logSplitFailure(logger, rule, responseCode, list);
                    list = ItemAllocator.createItemsByPayer(rule, ticket, prices, eligible, position);
                    replayProcessing = false;
                    isReplayProcessing = false;
                }

                RecalcResult result = calculateMultipackDiscount(rule, maxQuantity, ticket, prices, name, position, list, logger, replayProcessing, isReplayProcessing);
                responseCode = result.getStatus();

                if (responseCode == RecalcResult.RecalcStatus.PRZELICZONO) {
                    documents.addAll(result.getItems());

                    // The limit holds for the whole ticket: the packs of this position (the
                    // document's pack count) are taken off it before the next position.
                    for (SaleDocument document : result.getItems()) {
                        maxQuantity = maxQuantity != null ? maxQuantity.subtract(Amounts.fromInt(document.getPriority())) : null;
                    }
                    break;
                }

                if (responseCode == RecalcResult.RecalcStatus.ROZBIJ) {
                    // Split groups computed from the current list are applied to the ticket, which
                    // creates the lines registered just below.
                    for (PositionGroups itemGroup : DiscountSplitter.groupSplitItems(list).values()) {
                        ticket.applyPositionGroups(itemGroup);
                    }

                    // register prices of the lines created by the split
                    for (int index = countBefore; index < ticket.getLineCount(); index++) {
                        // Each new line is appended to the price map at its current count: a line
                        // without a discount is registered at zero, a discounted one at its net
                        // price.
                        prices.setPrice(prices.getCount(), !ticket.isLineDiscounted(index) ? Amounts.ZERO : ticket.getLineNetPrice(index));
                    }

                    // Rebuilt so that the next pass sees the split lines.
                    list = ItemAllocator.createItemsByPayer(rule, ticket, prices, eligible, position);
                }
            }

        }

        return new RecalcResult(documents, false);
    }

    public static boolean isRuleValid(PromoRules rule, AppLogger logger) {
        // status is the pack-size divisor in calculateMultipackDiscount, so zero is rejected here
        // along with a missing or zero discount value.
        boolean valid = rule.getDiscountValue() != null && !rule.getDiscountValue().isZero() && rule.getStatus() != 0;

        if (!valid) {
            logger.log(Level.SEVERE, "Błędna definicja reguły o id = " + rule.getProduct());
        }

        // Both checks run, so one call can log the severe definition message and also the
        // missing-lines warning.
        if (rule.getLines().size() == 0) {
            logger.log(Level.WARNING, "Brak zdefiniowanych towarów dla reguły o id: " + rule.getProduct());
            valid = false;
        }

        return valid;
    }

    /**
     * Returns an empty result when the limit is used up or nothing is discounted, and a split
     * status or the split recalculation's result when lines must be divided first. Otherwise it
     * returns one group document with a Rate for each discounted line. A null remainingLimit means
     * no limit.
     */
    private static RecalcResult calculateMultipackDiscount(PromoRules rule, Decimal remainingLimit,
                        LoyaltyTicket ticket, ItemPriceMap prices, String name,
                        SplitRule position, ArrayList<Item> list, AppLogger logger, boolean replayProcessing, boolean isReplayProcessing)
                        throws RuleException {
        // maxQuantity is the same object as remainingLimit and is used to cap the pack counts
        // below.
        Decimal maxQuantity = remainingLimit;

        if (remainingLimit != null && remainingLimit.isZero()) {
            return new RecalcResult();
        }

        RecordIndex grouping = new RecordIndex(ticket.getPaymentProvider(), list, ticket.getLineCount());

        String key = rule.isEligible() ? position.getName() : position.getProduct().getName();
        Batch group = grouping.getGroups().get(key);
        Decimal quantity = group.totalQuantity();
        Decimal gross = group.totalWeight();
        Decimal largePacks = Amounts.ZERO;
        Decimal discountedTotal;
        Decimal discountedCount;
        Decimal packs;
        Decimal totalPacks;

        // For example, with quantity 11, usedCount 5, status 3, discount 2, reduced amount 1 and
        // no limit, there are 2 large packs covering 10 units. Regular packs come to (11-10)/3 =
        // 0, so 10 units get 2*2 + 2*1 = 6. With a limit of 1, largePacks becomes 1, and packs
        // drops from 6/3 = 2 to 1-1 = 0, giving 5 units and a discount of 3.
        if (rule.getUsedCount() != -1 && rule.getUsedCount() != 0 && rule.getReducedAmount() != null) {
            // larger packs are counted first and get the reduced amount on top of the regular discount
            Decimal largePackSize = Amounts.fromInt(rule.getUsedCount());
            Decimal.Rounding rounding = Decimal.Rounding.DOWN;
            largePacks = quantity.divide(largePackSize, 0, rounding);

            if (remainingLimit != null && largePacks.compareTo2(remainingLimit) > 0) {
                largePacks = maxQuantity;
            }

            Decimal largePackUnits = largePacks.multiply(Amounts.fromInt(rule.getUsedCount()));
            packs = quantity.subtract(largePackUnits).divide(Amounts.fromInt(rule.getStatus()), 0, rounding);

            // Regular packs only get what the large packs left of the limit.
            if (remainingLimit != null && packs.compareTo2(remainingLimit.subtract(largePacks)) > 0) {
                packs = remainingLimit.subtract(largePacks);
            }

            discountedCount = largePackUnits.add2(packs.multiply(Amounts.fromInt(rule.getStatus())));
            Decimal largePackDiscount = largePacks.multiply(rule.getDiscountValue());
            Decimal extraDiscount = largePacks.multiply(rule.getReducedAmount());
            Decimal packDiscount = packs.multiply(rule.getDiscountValue());
            discountedTotal = largePackDiscount.add2(extraDiscount).add2(packDiscount);
            totalPacks = packs.add2(largePacks);
        } else {
            // For example, with quantity 7, status 3 and discount 2, 2 packs cover 6 units for a
            // discount of 4, and the remaining unit stays undiscounted.
            totalPacks = quantity.divide(Amounts.fromInt(rule.getStatus()), 0, Decimal.Rounding.DOWN);

            if (remainingLimit != null && totalPacks.compareTo2(remainingLimit) > 0) {
                totalPacks = maxQuantity;
            }

            discountedCount = totalPacks.multiply(Amounts.fromInt(rule.getStatus()));
            discountedTotal = totalPacks.multiply(rule.getDiscountValue());
            packs = totalPacks;
        }

        // Counts packs of both sizes for the resulting document.
        int packCount = packs.intValue() + largePacks.intValue();

        // A quantity below one pack, for example, ends here with an empty result.
        if (discountedCount.intValue() == 0 || discountedTotal.isZero()) {
            return new RecalcResult();
        }

        // A compareTo2 result of 1 means the discount would exceed the group's total weight
        // (gross); the case is logged and the position gets no discount.
        if (discountedTotal.compareTo2(gross) == 1) {
            logger.log(Level.WARNING, "Upust po przekroczeniu przedziałów wielopaku jest większy od wartości pozycji ");
            return new RecalcResult();
        }

        ArrayList<PositionData> filteredItems = new ArrayList<>();

        ArrayList<Item> withLimit = group.select(discountedCount);

        // Lines with a quantity above one move to the end, and the rest run in ascending quantity.
        // A comparison that throws is printed and falls back to plain quantity order.
        Collections.sort(withLimit, new Comparator<Item>() {
            @Override
            public int compare(Item o1, Item o2) {
                try {
                    if (o1.quantity.compareTo2(Amounts.ONE) > 0) {
                        return 1;
                    }

                    if (o2.quantity.compareTo2(Amounts.ONE) > 0) {
                        return -1;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return o1.quantity.compareTo2(o2.quantity);
            }
        });

        // Sums the selected quantities; if discountedCount exceeds this sum, splitLines gets zero
        // instead of the count.
        Decimal lastQuantity = Amounts.fromInt(0);

        for (Item possibleItem : withLimit) {
            filteredItems.add(new PositionData(possibleItem.quantity, possibleItem.price, possibleItem.rate, possibleItem.minimum, possibleItem.maximum, possibleItem.id, possibleItem.uuid, rule.isStopProcessing()));
            lastQuantity = lastQuantity.add2(possibleItem.quantity);
        }

        // Spreads discountedTotal across the selected lines; the sum of the computed shares,
        // value2, is then checked against the total to decide whether lines must be split.
        ArrayList<Sample> filteredWithLimitItems = ItemAllocator.buildAllocation(filteredItems, new ArrayList<>(), discountedTotal, ticket.getPaymentProvider(), true);
        Decimal value2 = Amounts.ZERO;

        for (Sample item : filteredWithLimitItems) {
            value2 = value2.add2(item.compute());
        }

        // A non-null check result sends the lines to splitLines, which returns either a group for
        // split recalculation or null, and the caller treats null as a failed split.
        if (DiscountRebalancer.buildSplitCheck(replayProcessing, value2, discountedTotal, filteredItems) != null) {
            PositionGroups splitGroup2 = ticket.splitLines(filteredItems, discountedTotal, discountedCount.compareTo2(lastQuantity) > 0 ? Amounts.ZERO : discountedCount);

            if (splitGroup2 != null) {
                return DiscountSplitter.recalculateSplit(list, grouping, splitGroup2);
            }

            return new RecalcResult(RecalcResult.RecalcStatus.NIE_UDALO_ROZBIC_SIE_POZYCJI);
        }

        // In replay mode no discount is written; ROZBIJ makes the caller apply the split groups
        // and call again.
        if (isReplayProcessing) {
            return new RecalcResult(RecalcResult.RecalcStatus.ROZBIJ);
        }

        if (remainingLimit != null) {
            // The value returned by subtract is discarded, so remainingLimit itself is not reduced
            // here by this call; applyMultipackRule takes the packs off its limit from the result.
            remainingLimit.subtract(totalPacks);
        }

        ArrayList<Rate> appliedItems = new ArrayList<>();
        Decimal netValue = Amounts.ZERO;

        // discountedCount is handed out line by line: with 5 units and lines of 3 and 4, the first
        // line takes 3, the second takes 2 and any later line takes 0.
        for (Sample item : filteredWithLimitItems) {
            Decimal zero = Amounts.ZERO;
            Decimal lineQuantity;

            if (discountedCount.compareTo2(item.getFourth()) >= 0) {
                lineQuantity = item.getFourth();
                discountedCount = discountedCount.subtract(item.getFourth());
            } else {
                lineQuantity = discountedCount;
                discountedCount = zero;
            }

            // Net and gross values are read before applyDiscount so that calculateAdjustment can
            // measure the change the discount made.
            Decimal netBefore = ticket.getLineNetPrice(item.getIndex()).roundHalfUp(2);
            Decimal grossBefore = ticket.getLineValue(item.getIndex()).roundHalfUp(2);
            Decimal discountedValue = item.getFirst().multiply(lineQuantity).roundHalfUp(2);
            DiscountSetting discountDefinition = DiscountFactory.create(DiscountSetting.DiscountType.VALUE, item.getFirst());

            ReceiptLine command = ReceiptLineFactory.createLineWithCode(rule.getProduct(), item.getFirst(), discountDefinition, name, LoyaltyTicket.TriggerMode.DISCOUNTED, PromoRules.PromoRuleType.Regula_Wielopak, rule.isStopProcessing());

            ticket.applyDiscount(item.getIndex(), command, true, true, true);
            Decimal adjustment = ItemAllocator.calculateAdjustment(ticket, item.getIndex(), item.getFourth(), netBefore, grossBefore);
            UUID discountId = ticket.getLineUuid(item.getIndex());

            appliedItems.add(ObjectFactory.createItem(rule, item.getIndex().intValue(), discountId, Rate.RateType.DISCOUNT, DiscountSetting.DiscountType.VALUE, adjustment, discountedValue, lineQuantity, zero));
            netValue = netValue.add2(adjustment);
            // The line's price is set to zero in the map once this rule has discounted it.
            prices.setPrice(item.getIndex(), zero);
        }

        // If the applied discounts changed no net value, no document is produced.
        if (netValue.isZero()) {
            return new RecalcResult();
        }

        ArrayList<SaleDocument> result = new ArrayList<>();
        // One document holds every line discount of this position, with the net value, the planned
        // total and the counts of regular and large packs.
        result.add(ObjectFactory.createGroupWithSteps(rule, netValue, discountedTotal, null, Amounts.ZERO, PromoRules.PromoRuleType.Regula_Wielopak, appliedItems, packCount, 0, packs.intValue(), largePacks.intValue()));
        return new RecalcResult(result, false);
    }

    /**
     * Pairs a position's Batch (field position) with its SplitRule (field item) so that positions
     * can be ordered by weighted rate.
     */
    private static class PositionEntry {

        private Batch position;
        private SplitRule item;

        public PositionEntry(Batch position, SplitRule item) {
            this.position = position;
            this.item = item;
        }
    }
}
