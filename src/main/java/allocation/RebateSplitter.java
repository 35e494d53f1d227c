/*
 * Applies a value-threshold rebate directly to a loyalty ticket, splitting ticket lines when the
 * rebate cannot be spread over them as they stand. distribute checks the eligible amount against
 * the threshold and an optional upper limit, and picks the rebate value and minimum from the
 * rule's reduced or regular amounts. It then loops on tryAllocate, which applies the discounts,
 * asks for a split, or reports a failed split. distribute answers by splitting and refiltering
 * lines, or by turning splitting off, until a PRZELICZONO status comes back. Discounted lines are
 * set to zero in the shared ItemPriceMap.
 */
package allocation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.PositionGroups;
import app.loyalty.PromoRules;
import app.loyalty.RecalcResult;
import app.loyalty.RuleException;
import app.loyalty.RuleOption;
import app.loyalty.DiscountSplitter;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.session2.DiscountRebalancer;
import app.session2.FilterFactory;
import app.session2.ItemPairRule;
import app.session2.ItemPriceMap;
import app.session2.ObjectFactory;
import app.session2.Rate;
import app.session2.ReceiptLine;
import app.session2.ReceiptLineFactory;
import app.session2.Sample;
import app.session2.SaleDocument;
import decimal.Amounts;
import decimal.Decimal;
import discount.ReceiptTypes;
import io.printer.connection.AppLogger;

class RebateSplitter {

    public static RecalcResult distribute(PromoRules rule, LoyaltyTicket ticket, boolean newMode, ItemPriceMap priceGroups, AppLogger workContext) throws RuleException {
        Decimal discountValue;

        ItemPairRule ingredients = FilterFactory.createFilterByMode(rule);
        Decimal eligibleAmount = ItemAllocator.sumUnmatched(rule, ticket, ingredients, false);

        // Below the rule's discount value nothing applies, and an empty result is returned.
        if (eligibleAmount.compareTo2(rule.getDiscountValue()) < 0) {
            return new RecalcResult();
        }
        Decimal limit = Amounts.ONE.negate(); // -1 = nieograniczony
        // The first option with id 10 and non-null text sets an upper limit. Eligible amounts
        // above a positive limit get no rebate.
        for (RuleOption option : rule.getItems()) {
            if (option.getId() == 10) {
                if (option.getText() != null) {
                    limit = Amounts.parse(option.getText());
                    break;
                }
            }
        }

        if (limit.isPositive()) {
            if ((eligibleAmount.compareTo2(limit) == 1)) {
                return new RecalcResult();
            }
        }
        Decimal minimum = Amounts.ZERO;
        // The reduced tier applies only when the reduced amount and discount amount are both set
        // and nonzero, and the eligible amount strictly exceeds the reduced amount. Otherwise the
        // minimum amount is the rebate and the discount value is the minimum.
        if ((rule.getReducedAmount() != null) && (!rule.getReducedAmount().isZero()) && (rule.getDiscountAmount() != null) && (!rule.getDiscountAmount().isZero()) && (eligibleAmount.compareTo2(rule.getReducedAmount()) > 0)) {
            discountValue = rule.getDiscountAmount();
            minimum = rule.getReducedAmount();
        } else {
            discountValue = rule.getMinAmount();
            minimum = rule.getDiscountValue();

        }

        ItemPairRule filter = FilterFactory.createFilter(rule, true);

        RecalcResult.RecalcStatus priorResult = null;
        // The line count before any splitting, so lines appended by later splits can be found from
        // here on.
        int beginIndex = ticket.getLineCount();
        ArrayList<Item> matching = ItemAllocator.filterMatchedItems(rule, ticket, priceGroups, rule.isEligible(), filter);
        ReceiptTypes.RoundingStrategy paymentProvider = ticket.getPaymentProvider();
        // Splitting is tried only for loyalty-active tickets in new mode.
        boolean retrySplit = ticket.isLoyaltyActive() && newMode;
        boolean pass;
        while (true) {
            // pass makes tryAllocate return ROZBIJ after its own split check. This happens only on
            // the round after a PRZELICZ_JESZCZE_RAZ status.
            pass =  (retrySplit && (priorResult == RecalcResult.RecalcStatus.PRZELICZ_JESZCZE_RAZ));
            // After a failed split, or when more than 30 split items are pending, splitting is
            // switched off for the rest of the loop and the matching items are rebuilt from the
            // ticket.
            if (
                    (priorResult == RecalcResult.RecalcStatus.NIE_UDALO_ROZBIC_SIE_POZYCJI)||
                            (DiscountSplitter.countSplitItems(matching) > 30)) {
                // Rezygnacja z rozbijania pozycji
                DiscountSplitter.logSplitFailure(workContext, rule, priorResult, matching);
                retrySplit = false;
                pass = false;
                matching = ItemAllocator.filterMatchedItems(rule, ticket, priceGroups, rule.isEligible(), filter);
            }
            RecalcResult result = tryAllocate(rule, eligibleAmount, discountValue, minimum, ticket, matching, filter, priceGroups, paymentProvider, retrySplit, pass);
            priorResult = result.getStatus();
            if (priorResult == RecalcResult.RecalcStatus.PRZELICZONO) {
                return result;
            }
            // On ROZBIJ the split groups are written into the ticket and a price is recorded for
            // every line added since beginIndex: zero for prepaid lines, else the line value. The
            // matching items are then rebuilt. Any status other than PRZELICZONO runs the loop
            // again.
            if (priorResult == RecalcResult.RecalcStatus.ROZBIJ) {
                for (PositionGroups group : DiscountSplitter.groupSplitItems(matching).values()) {
                    ticket.applyPositionGroups(group);
                }
                // Reset prices of the lines added since the start

                int counter = beginIndex;
                while (counter < ticket.getLineCount()) {
                    Decimal zero;
                    if (ticket.isLinePrepaid(counter)) {
                        zero = Amounts.ZERO;
                    } else {
                        zero = ticket.getLineValue(counter);
                    }
                    priceGroups.setPrice(priceGroups.getCount(), zero);
                    counter++;
                }
                matching = ItemAllocator.filterMatchedItems(rule, ticket, priceGroups, rule.isEligible(), filter);
            }
        }
    }

    /**
     * Branches on the rule's quantity-limit mode, and other modes build nothing. Mode 0 with a
     * single rule spreads a percentage of the excess over the minimum as value amounts; mode 0
     * with several rules gives each matching line a rate discount; mode 1 spreads a fixed amount.
     * It then runs the split check, applies the discounts to the ticket and bundles them into one
     * SaleDocument.
     */
    private static RecalcResult tryAllocate(PromoRules rule, Decimal ticketEligibleValue, Decimal discountValue, Decimal minimumAmount, LoyaltyTicket ticket, ArrayList<Item> matching, ItemPairRule filter, ItemPriceMap priceGroups, ReceiptTypes.RoundingStrategy paymentProvider, boolean splitAllowed, boolean pass) throws RuleException {
        Decimal myPercentageResonableLimit = discountValue;

        RecordIndex matchingGroupsPositions = new RecordIndex(paymentProvider, matching, ticket.getLineCount());
        String discountName = "";
        if ((rule.getDescription() != null)) {
            discountName = rule.getDescription();
        }
        boolean singleRuleMode = rule.getRuleCount() == 1;

        Decimal myDiscount = Amounts.ZERO;
        ArrayList<Rate> newDiscounts = new ArrayList<>();
        List<Range> pricesWithDocuments = new ArrayList<>();
        List<Spec> valueDiscounts = new ArrayList<>();
        ArrayList<PositionData> matchingGroup = new ArrayList<>();
        Decimal pricesSummary = Amounts.ZERO;

        Decimal wyliczenieDiscount = null;
        Decimal startPrice = null;

        switch (rule.getQuantityLimit()) {
            case 0:
                if (singleRuleMode) {
                    // Rabat procentowy od nadwyzki ponad minimum
                    Decimal result = Amounts.copyOf(ticketEligibleValue.subtract(minimumAmount));
                    // For example, eligible 250, minimum 200 and rate 10 give 50 × 10 / 100 = 5.00
                    // to spread.
                    myPercentageResonableLimit = result.multiply(discountValue).divideHalfUp(Amounts.HUNDRED, 2);
                    if (myPercentageResonableLimit.isPositive()) {

                        matchingGroup = ItemAllocator.toAllocations(matching);
                        ArrayList<Sample> pricesList = ItemAllocator.buildAllocation(matchingGroup, new ArrayList<>(), myPercentageResonableLimit, paymentProvider, true);
                        for (Sample s : pricesList) {
                            Decimal lineQuantity = s.getFourth();
                            pricesSummary = pricesSummary.add2(s.compute());
                            pricesWithDocuments.add(new Range(s, s.getFirst(), lineQuantity));
                        }
                        wyliczenieDiscount = myPercentageResonableLimit;
                    }
                } else {
                    // Rabat procentowy na kazda pozycje
                    for (PositionData position : ItemAllocator.toAllocations(matching)) {
                        DiscountSetting discountSetting = DiscountFactory.create(DiscountSetting.DiscountType.RATE, discountValue);
                        ReceiptLine discountTemplate = ReceiptLineFactory.createLineWithCode(rule.getProduct(), Amounts.ZERO, discountSetting, discountName, LoyaltyTicket.TriggerMode.DISCOUNTED, PromoRules.PromoRuleType.Regula_RabatOdWartosciPar, rule.isStopProcessing());
                        // These lines leave matchingGroup empty, so the split check below is
                        // skipped for them; startPrice keeps the rate.
                        valueDiscounts.add(new Spec(position.index, discountTemplate, position.netPrice));
                    }
                    startPrice = myPercentageResonableLimit;
                }
                break;
            case 1:
                Decimal current = myPercentageResonableLimit;
                if (singleRuleMode) {
                    // With a single rule the fixed amount is capped at the excess over the
                    // minimum. For example, eligible 215, minimum 200 and amount 20 give 15.
                    Decimal value = Amounts.copyOf(ticketEligibleValue.subtract(minimumAmount));
                    if (value.compareTo2(discountValue) < 0) {
                        current = Amounts.copyOf(value);
                    }
                }

                matchingGroup = ItemAllocator.toAllocations(matching);
                ArrayList<Sample> pricesList = ItemAllocator.buildAllocation(matchingGroup, new ArrayList<>(), current, paymentProvider, true);
                for (Sample s : pricesList) {
                    Decimal lineQuantity = s.getFourth();
                    // allocatedTotal equals the per-unit first value times lineQuantity, worked out from two rounded
                    // products, so rounding matches the ticket.
                    Decimal baseTotal = s.third.multiply(lineQuantity).roundHalfUp(2);
                    Decimal remainingTotal = s.third.subtract(s.first).multiply(lineQuantity).roundHalfUp(2);
                    Decimal firstTotal = s.first.multiply(lineQuantity).roundHalfUp(2);
                    // For example, third 3.33, first 1.11 and quantity 3 give 9.99 minus 6.66,
                    // which is 3.33.
                    Decimal allocatedTotal = baseTotal.subtract(remainingTotal);

                    pricesSummary = pricesSummary.add2(allocatedTotal);
                    pricesWithDocuments.add(new Range(s, s.getFirst(), lineQuantity));
                }
                myPercentageResonableLimit = current;
                wyliczenieDiscount = myPercentageResonableLimit;
                break;
        }

        // Rozbicie pozycji, gdy rabatu nie da sie rozlozyc bez podzialu
        if (matchingGroup.size() > 0 && splitAllowed && DiscountRebalancer.buildSplitCheck(true, pricesSummary, myPercentageResonableLimit, matchingGroup) != null) {
            PositionGroups groups = ticket.splitLines(matchingGroup, myPercentageResonableLimit, Amounts.ZERO);
            if (groups != null)
            {
                return DiscountSplitter.recalculateSplit(matching, matchingGroupsPositions, groups);
            }
            else return new RecalcResult(RecalcResult.RecalcStatus.NIE_UDALO_ROZBIC_SIE_POZYCJI);
        }
        // When pass is set and no split was needed above, ROZBIJ is returned before any discount
        // is applied, so distribute performs the split itself.
        if (pass) return new RecalcResult(RecalcResult.RecalcStatus.ROZBIJ);

        for (Spec item : valueDiscounts) {
            // Net and gross are read before applyDiscount so that calculateAdjustment can measure
            // the change the discount made on the line.
            Decimal net = ticket.getLineNetPrice(item.index).roundHalfUp(2);
            Decimal gross = ticket.getLineValue(item.index).roundHalfUp(2);
            ticket.applyDiscount(item.index, item.descriptor, true, false, true);
            Decimal adjustment = ItemAllocator.calculateAdjustment(ticket, item.index, item.amount, net, gross);
            int index = item.index;
            UUID uuid = ticket.getLineUuid(index);
            Rate temp = ObjectFactory.createItem(rule, index, uuid, Rate.RateType.DISCOUNT, DiscountSetting.DiscountType.RATE, adjustment, myPercentageResonableLimit, item.amount, Amounts.ZERO);
            newDiscounts.add(temp);
            myDiscount = myDiscount.add2(adjustment);
            // Setting the line's price to zero in the shared map records that the line has been
            // discounted.
            priceGroups.setPrice(item.index, Amounts.ZERO);
        }

        for (Range price : pricesWithDocuments) {
            Sample s = price.entry;
            Decimal net = ticket.getLineNetPrice(s.getIndex()).roundHalfUp(2);
            Decimal gross = ticket.getLineValue(s.getIndex()).roundHalfUp(2);
            DiscountSetting setting = DiscountFactory.create(DiscountSetting.DiscountType.VALUE, s.getFirst());
            ReceiptLine value = ReceiptLineFactory.createLineWithCode(rule.getProduct(), s.getFirst(), setting, discountName, LoyaltyTicket.TriggerMode.DISCOUNTED, PromoRules.PromoRuleType.Regula_RabatOdWartosciPar, rule.isStopProcessing());
            ticket.applyDiscount(s.getIndex(), value, true, false, true);
            Decimal effective = ItemAllocator.calculateAdjustment(ticket, s.getIndex(), price.upper, net, gross);
            int index = s.getIndex();
            UUID uuid = ticket.getLineUuid(s.getIndex());
            Rate temp = ObjectFactory.createItem(rule, index, uuid, Rate.RateType.DISCOUNT, DiscountSetting.DiscountType.VALUE, effective, myPercentageResonableLimit, price.upper, Amounts.ZERO);
            newDiscounts.add(temp);
            myDiscount = myDiscount.add2(effective);
            priceGroups.setPrice(s.getIndex(), Amounts.ZERO);
        }

        // A group is returned only when the applied adjustments sum to a positive value. identity
        // records whether the filter passes everything through.
        if (myDiscount.isPositive()) {
            boolean identity = filter instanceof FilterFactory.PassThroughFilter;
            ArrayList<SaleDocument> groups = new ArrayList<>();
            SaleDocument group = ObjectFactory.createGroup(rule, myDiscount, wyliczenieDiscount, startPrice, Amounts.ZERO, PromoRules.PromoRuleType.Regula_RabatOdWartosciPar, newDiscounts, 1, 0);
            groups.add(group);

            return new RecalcResult(groups, identity);
        } else {
            return new RecalcResult();
        }
    }


    /**
     * True when both the discount value and the minimum amount are set; neither is checked for
     * zero.
     */
    public static boolean hasRebate(PromoRules reg) {

        return (reg.getDiscountValue() != null) && (reg.getMinAmount() != null);
    }

}
