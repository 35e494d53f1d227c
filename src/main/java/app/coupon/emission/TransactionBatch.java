/*
 * Turns offline voucher lines on a receipt into a value-discount basket. selectOfflineItems checks
 * each unapplied voucher name against the rule's name and code, reads the voucher value from the
 * name, and sorts the matches with the largest value first. buildOfflineBatch caps how many of
 * them may be used, using the sum from ItemAllocator.sumUnmatched divided by the rule's discount
 * value, and totals the accepted values into a pool. buildBatchItems spreads that pool over the
 * matched ticket items, evens out rounding in cent steps, and builds one discount group per
 * allocated item and one sale document per voucher, setting each voucher's status as it goes.
 */
package app.coupon.emission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import allocation.Item;
import allocation.ItemAllocator;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.PromoRules;
import app.loyalty.RuleOutcomes;
import app.loyalty.RuleException;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.session2.FilterFactory;
import app.session2.ItemPairRule;
import app.session2.ItemPriceMap;
import app.session2.ObjectFactory;
import app.session2.Sample;
import app.session2.SaleDocument;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DocumentManager;
import io.printer.connection.AppLogger;
import promotion.Basket;
import promotion.BasketItem;
import promotion.DiscountGroup;

public class TransactionBatch
{
    /**
     * Results are changed in place. A name of the wrong length becomes WRONG_CODE and a prefix
     * mismatch becomes RULE_NOT_FIND. A match gets its value, the OFFLINE_VALUE kind and the
     * applied flag, then joins the returned list. Results that are already applied or already
     * WRONG_CODE are skipped and left untouched.
     */
    private static ArrayList<CouponCheckResult> selectOfflineItems(CouponCheckResult[] results, PromoRules rules)
    {
        CouponRule finder = new CouponRule(rules);
        ArrayList<CouponCheckResult> offlineList = new ArrayList<>();

        for (CouponCheckResult result : results)
        {
            if (result.isApplied())
            {
                continue;
            }
            if (result.getStatus() == RuleOutcomes.Outcome.WRONG_CODE)
            {
                continue;
            }
            // Both prefixes are compared to the rule's name and code ignoring case, and only a
            // name of exactly 13 characters reaches that comparison.
            DocumentManager.ReceiptItem voucher = result.getItem();
            // code layout: 3 chars rule name, 4 chars rule code, value in the 5 digits before the last char
            if (voucher.getName().length() != 13)
            {
                result.setStatus(RuleOutcomes.Outcome.WRONG_CODE);
            }
            else if (!voucher.getName().substring(0, 3).equalsIgnoreCase(finder.getName()) ||
                    !voucher.getName().substring(3, 7).equalsIgnoreCase(finder.getCode()))
            {
                result.setStatus(RuleOutcomes.Outcome.RULE_NOT_FIND);
            }
            else
            {
                String valueStr = result.getItem().getName();
                // substring(length - 6, length - 1) takes the five characters before the last one.
                // For a 13-character name that is indices 7 to 11, right after the 4-character
                // code.
                Decimal voucherValue = Amounts.parse(valueStr.substring(valueStr.length() - 6, valueStr.length() -1));

                result.setValue(voucherValue);
                result.setType(RuleOutcomes.ValueKind.OFFLINE_VALUE);
                result.setApplied(true);

                offlineList.add(result);
            }
        }
        // With the largest values first, the count cap in buildOfflineBatch keeps the
        // highest-valued vouchers and rejects the smallest.
        Collections.sort(offlineList, new ValueOrderComparator());
        return offlineList;
    }

    /**
     * Orders by the value parsed again from each voucher name, higher first, because the operands
     * are swapped in the final compare. Every compared name needs at least six characters, which
     * holds for the 13-character names that selectOfflineItems keeps.
     */
    private static class ValueOrderComparator implements Comparator<CouponCheckResult>
    {
        @Override
        public int compare(CouponCheckResult o1, CouponCheckResult o2)
        {
            Decimal value1 = Amounts.parse(
                    o1.getItem().getName().substring(
                            o1.getItem().getName().length() - 6, o1.getItem().getName().length() -1));
            Decimal value2 = Amounts.parse(
                    o2.getItem().getName().substring(
                            o2.getItem().getName().length() - 6, o2.getItem().getName().length() -1));
            return value2.compareTo2(value1);
        }
    }

    /**
     * Returns null in three cases: no voucher qualifies, the unmatched sum is below the rule's
     * discount value, or the accepted vouchers total zero or less. In the second case every
     * selected voucher is marked TRANSACTIONVALUE_IS_TOO_LOW.
     */
    static Basket buildOfflineBatch(PromoRules rules, LoyaltyTicket ticket, boolean fullQty,
                                    ItemPriceMap priceMap, CouponCheckResult[] couponChecks, AppLogger poslogger) throws RuleException
    {
        ArrayList<CouponCheckResult> selected = TransactionBatch.selectOfflineItems(couponChecks, rules);
        if (selected.size() == 0)
        {
            return null;
        }
        ItemPairRule filter = FilterFactory.createFilterByMode(rules);
        Decimal remainingSum = ItemAllocator.sumUnmatched(rules, ticket, filter, true);
        if (remainingSum.compareTo2(rules.getDiscountValue()) == -1)
        {
            for (CouponCheckResult result : selected)
            {
                result.setStatus(RuleOutcomes.Outcome.TRANSACTIONVALUE_IS_TOO_LOW);
            }
            return null;
        }
        // Example: a remaining sum of 250 and a discount value of 100 give 250/100 rounded down,
        // which is 2. With three selected vouchers only the first two are accepted and the third
        // is marked too low. A zero discount value skips the division, so all selected vouchers
        // count.
        int couponLimit = selected.size();
        if (!rules.getDiscountValue().isZero())
        {
            int quotient = remainingSum.divide(rules.getDiscountValue(), 0, Decimal.Rounding.DOWN).intValue();
            if (quotient <= couponLimit)
            {
                couponLimit = quotient;
            }
        }
        Decimal poolTotal = Amounts.ZERO;
        ArrayList<CouponCheckResult> accepted = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++)
        {
            CouponCheckResult result = selected.get(i);
            if (i < couponLimit)
            {
                String valueStr = result.getItem().getName();
                Decimal voucherValue = Amounts.parse(valueStr.substring(valueStr.length() - 6, valueStr.length() -1));
                poolTotal = poolTotal.add2(voucherValue);

                accepted.add(result);
            }
            else
            {
                result.setStatus(RuleOutcomes.Outcome.TRANSACTIONVALUE_IS_TOO_LOW);
            }
        }
        if (!poolTotal.isPositive())
        {
            return null;
        }
        // This filter picks the items that will carry the discount. It is built separately from
        // the mode-based filter used for the sum check above.
        ItemPairRule matchFilter = FilterFactory.createFilter(rules, true);
        ArrayList<Item> sourceItems = ItemAllocator.filterMatchedItems(rules, ticket, priceMap, rules.isEligible(), matchFilter);
        return buildBatchItems(rules, ticket, matchFilter, sourceItems, priceMap, accepted, poolTotal);
    }

    private static Basket buildBatchItems(PromoRules rules, LoyaltyTicket ticket, ItemPairRule filter,
                                          ArrayList<Item> items, ItemPriceMap priceMap,
                                          ArrayList<CouponCheckResult> results, Decimal poolTotal)
    {
        // The pool is divided over the matched items. Each resulting sample carries its share, its
        // item index and the data passed on to BasketItem.
        ArrayList<PositionData> allocations = ItemAllocator.toAllocations(items);
        ArrayList<Sample> samples = ItemAllocator.buildAllocation(allocations, new ArrayList<>(), poolTotal,
                ticket.getPaymentProvider(), true);

        Decimal allocTotal = Amounts.ZERO;
        for (Sample entry : samples)
        {
            allocTotal = allocTotal.add2(entry.compute());
        }
        // spread the rounding gap in 0.01 steps, at most 30 rounds
        if (allocTotal.compareTo2(poolTotal) != 0)
        {
            // Example: a pool of 10.00 and a sample sum of 9.98 give a gap of 0.02. The first two
            // samples whose second value exceeds their first by more than 0.01 each gain 0.01, and
            // the gap closes. A negative gap takes 0.01 from each sample in turn without that
            // check.
            Decimal gap = poolTotal.subtract(allocTotal);
            for (int round = 0; !gap.roundHalfUp(2).isZero() && round < 30; round++)
            {
                for (Sample entry : samples)
                {
                    if (gap.roundHalfUp(2).isZero())
                    {
                        break;
                    }
                    if (gap.isPositive())
                    {
                        if (entry.getSecond().subtract(entry.getFirst()).compareTo2(Amounts.fromDouble(0.01)) > 0)
                        {
                            entry.setCache(entry.resolve().add2(Amounts.fromDouble(0.01)));
                            allocTotal = allocTotal.add2(Amounts.fromDouble(0.01));
                        }
                    }
                    else
                    {
                        entry.setCache(entry.resolve().subtract(Amounts.fromDouble(0.01)));
                        allocTotal = allocTotal.subtract(Amounts.fromDouble(0.01));
                    }
                    // The gap is recomputed after every sample, so both the inner break and the
                    // round condition see the current difference.
                    gap = poolTotal.subtract(allocTotal);
                }
            }
        }

        // Each allocated sample becomes its own group holding a VALUE discount of its resolved
        // amount and a single basket item. freeItems stays empty.
        ArrayList<DiscountGroup> groups = new ArrayList<>();
        ArrayList<BasketItem> freeItems = new ArrayList<>();
        for (Sample entry : samples)
        {
            DiscountSetting setting = DiscountFactory.create(DiscountSetting.DiscountType.VALUE, entry.resolve());
            BasketItem basketItem = new BasketItem(entry.getIndex().intValue(), entry.getFourth(), rules.isStopProcessing(), entry.getUuid());
            ArrayList<BasketItem> entryItems = new ArrayList<>();
            entryItems.add(basketItem);

            groups.add(new DiscountGroup(setting, entryItems));
        }
        Basket basket = new Basket(groups, freeItems, results.size(), 0);
        ArrayList<SaleDocument> allocations2 = new ArrayList<>();
        // Walks the vouchers largest first, drawing each value from what remains of allocTotal.
        // Example: allocTotal 15 with two vouchers of 10. The first takes 10 and leaves 5, giving
        // OK. The second keeps currentPool at 5, leaves 0, and since 5 is below 10 gets
        // OK_NOT_FULL_USED.
        for (CouponCheckResult coupon : results)
        {
            Decimal currentPool = allocTotal;
            Decimal updatedPool;
            // When a voucher equals or exceeds the remaining pool, it takes the whole remainder
            // and nothing is left for later vouchers.
            if (coupon.getValue().compareTo2(currentPool) == -1)
            {
                updatedPool = currentPool.subtract(coupon.getValue());
                currentPool = coupon.getValue();
            }
            else
            {
                updatedPool = Amounts.ZERO;
            }
            SaleDocument allocation = ObjectFactory.createGroup(rules, currentPool, coupon.getValue(),
                    Amounts.ZERO, Amounts.ZERO, rules.getRuleType(), new ArrayList<>(),
                    results.size(), 10);

            allocation.setNote(coupon.getItem().getName());
            allocation.setAdjustedAmount(coupon.getValue());

            if (currentPool.compareTo2(coupon.getValue()) >= 0)
            {
                coupon.setStatus(RuleOutcomes.Outcome.OK);
            }
            else
            {
                coupon.setStatus(RuleOutcomes.Outcome.OK_NOT_FULL_USED);
            }
            // The rounding field records the part of the pool actually given to this voucher.
            coupon.setRounding(currentPool);
            allocations2.add(allocation);
            allocTotal = updatedPool;
        }
        basket.setResults(allocations2);
        return basket;
    }
}
