/*
 * Static helpers that turn loyalty ticket lines into discount inputs and spread a discount amount
 * across lines in 0.01 steps. The create and filter methods scan ticket lines and keep those
 * passing their own checks. The checks cover prepaid, returned, discount-locked and discounted
 * flags, a positive amount in the ItemPriceMap, and a pair rule or split-rule key. Each kept line
 * is wrapped as an Item, keyed by line name when useDescription is set and otherwise by the line
 * identifier's name. toAllocations turns Items into PositionData, which buildAllocation uses to
 * compute per-line Samples, pushing rounding residue onto existing samples and then onto target
 * lines. sumUnmatched, sumWeighted and sumAmounts reduce lines or samples to totals; the class
 * holds no fields, but buildAllocation sorts its targetItems argument in place.
 */
package allocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import app.db.result.Identifier;
import app.loyalty.AbstractRule;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.PromoRules;
import app.loyalty.RuleException;
import app.loyalty.SplitRule;
import app.session2.ItemPairRule;
import app.session2.ItemPriceMap;
import app.session2.Sample;
import decimal.Amounts;
import decimal.Decimal;
import decimal.Decimal.Rounding;
import discount.ReceiptTypes.RoundingStrategy;
import promotion.BasketItem;

public class ItemAllocator {

    /**
     * Shifts line i's points value by the gap between the two limits times newRate, rounded
     * half-up to 2 places. The value drops when lowerLimit is below upperLimit and rises when it
     * is above, and equal limits return the points value unchanged. Example: points value 10.00,
     * lower 2, upper 5 and rate 0.333 give 3 × 0.333 = 0.999 → 1.00, so the result is 9.00.
     */
    public static Decimal calculateAdjustment(final LoyaltyTicket loyaltyTicket, final int i, final Decimal newRate, final Decimal lowerLimit, final Decimal upperLimit) {
        Decimal value = Amounts.ZERO;
        if (lowerLimit.compareTo2(upperLimit) == 0) {
            value = loyaltyTicket.getLinePointsValue(i);
        } else if (lowerLimit.compareTo2(upperLimit) < 0) {
            final Decimal limit = upperLimit.subtract(lowerLimit);
            value = loyaltyTicket.getLinePointsValue(i).subtract(limit.multiply(newRate).roundHalfUp(2));
        } else if (lowerLimit.compareTo2(upperLimit) > 0) {
            final Decimal limit = lowerLimit.subtract(upperLimit);
            value = loyaltyTicket.getLinePointsValue(i).add2(limit.multiply(newRate).roundHalfUp(2));
        }
        return value;
    }

    /**
     * Totals the amounts of lines the pair rule accepts in three buckets: returned lines,
     * discount-locked lines and the rest. Locked amounts count only as far as they exceed returned
     * amounts, so the result is rest + max(locked − returned, 0). Example: rest 50.00, locked
     * 20.00 and returned 5.00 give 65.00; with returned 30.00 the result is 50.00. useDescription
     * picks the rounded line value instead of the rounded line price.
     */
    public static Decimal sumUnmatched(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ItemPairRule itemPairRule, final boolean useDescription) {
        Decimal amount = Amounts.ZERO;
        Decimal amount2 = amount;
        Decimal amount3 = amount;
        for (int i = 0; i < loyaltyTicket.getLineCount(); i++) {
            try {
                final boolean flag = loyaltyTicket.isLinePrepaid(i);
                // A rule that stops processing makes every line count as already discounted for
                // the pair-rule check.
                final boolean flag2 = loyaltyTicket.hasLineDiscounts(i) || promoRules.isStopProcessing();
                final Identifier gtin = loyaltyTicket.getLineIdentifier(i);
                final Identifier secondaryGtin = loyaltyTicket.getLineOperatorIdentifier(i);
                if (itemPairRule.isAllowed(flag, gtin, loyaltyTicket.getLineName(i), secondaryGtin, flag2)) {
                    final Decimal lineAmount = useDescription ? loyaltyTicket.getLineValueRounded(i) : loyaltyTicket.getLinePriceRounded(i);
                    // Returned is checked first, so a line that is both returned and locked lands
                    // only in the returned bucket.
                    if (loyaltyTicket.isLineReturned(i)) {
                        amount3 = amount3.add2(lineAmount);
                    } else {
                        if (loyaltyTicket.isLineDiscountLocked(i)) {
                            amount2 = amount2.add2(lineAmount);
                        } else {
                            amount = amount.add2(lineAmount);
                        }
                    }
                }
            } catch (final Exception e) {
                // A failure on one line is printed and the loop moves on; because the amount is
                // added last, a failing line contributes nothing to any bucket.
                e.printStackTrace();
            }
        }
        Decimal surplus = Amounts.ZERO;
        // Returned amounts only offset locked amounts, never the rest, and a negative difference
        // is floored at zero.
        surplus = amount2.compareTo2(amount3) >= 0 ? amount2.subtract(amount3) : Amounts.ZERO;
        return amount.add2(surplus);
    }

    /**
     * Spreads a discount over the discounted source lines and returns one Sample per line, holding
     * a per-unit allocation that is taken off the line's base. The amount spread is capped by what
     * the lines can give, and each line's share is proportional to its reducible amount. Each line
     * keeps baseTotal minus allocation at or above its unit price, and the cents lost to rounding
     * are then placed in three passes. In PositionData the netPrice field serves as the quantity
     * throughout.
     */
    public static ArrayList<Sample> buildAllocation(final ArrayList<PositionData> sourceItems, final ArrayList<PositionData> targetItems, final Decimal remainingAmount, final RoundingStrategy strategy, final boolean useAlternateAlgorithm) {
        final ArrayList<Sample> allocations = new ArrayList<>();
        Decimal accumulatedAllocation = Amounts.ZERO;
        // Smallest money step, 0.01, also used as the unit-price floor when a line has none.
        final Decimal unitValue = Amounts.parse("0.01");
        Decimal sumUnitPrice = Amounts.ZERO;
        Decimal sumBase = Amounts.ZERO;

        // Over discounted lines only, sums discountPrice and unitPrice × quantity; their
        // difference is the most that can come off before every line reaches its floor.
        for (final PositionData itemData : sourceItems) {
            if (!itemData.discounted) {
                continue;
            }

            Decimal unitPrice = itemData.unitPrice;
            // A missing or zero unit price falls back to 0.01, so such a line is floored at one
            // cent.
            if (unitPrice == null || unitPrice.isZero()) {
                unitPrice = Amounts.copyOf(unitValue);
            }

            sumUnitPrice = sumUnitPrice.add2(itemData.discountPrice);
            sumBase = sumBase.add2(unitPrice.multiply(itemData.netPrice));
        }

        final Decimal adjustedRemaining = sumUnitPrice.subtract(sumBase);
        // discountGap is the smaller of remainingAmount and sumUnitPrice − sumBase. Example: sums
        // of 100.00 and 30.00 give 70.00, so a remainingAmount of 80.00 is cut to 70.00 while
        // 25.00 is kept as is.
        final Decimal discountGap = remainingAmount.compareTo2(adjustedRemaining) > 0 ? sumUnitPrice.subtract(sumBase) : remainingAmount;

        Decimal scale = Amounts.ZERO;

        // scale is the fraction of each line's reducible amount to take, to 6 places, half-up. The
        // alternate algorithm divides by the reducible total, so with the numbers above 25.00 /
        // 70.00 = 0.357143; the default divides by sumUnitPrice, giving 25.00 / 100.00 = 0.250000.
        // Any other case leaves scale at zero, so every share starts at zero.
        if (useAlternateAlgorithm && discountGap.isPositive() && sumUnitPrice.subtract(sumBase).isPositive()) {
            scale = discountGap.divideHalfUp(sumUnitPrice.subtract(sumBase), 6);
        } else if (!useAlternateAlgorithm && !discountGap.isZero() && !sumUnitPrice.isZero()) {
            scale = discountGap.divideHalfUp(sumUnitPrice, 6);
        }

        // With no gap nothing is allocated and the residue passes are skipped, so the result is
        // empty.
        if (!discountGap.isZero()) {
            for (final PositionData item : sourceItems) {

                if (!item.discounted) {
                    continue;
                }

                // Stops early once the running total exactly reaches the gap; later lines get no
                // sample at all.
                if (accumulatedAllocation.compareTo2(discountGap) == 0) {
                    break;
                }

                Decimal allocation = Amounts.ZERO;
                final Decimal quantity = item.netPrice;
                final Decimal baseTotal = item.basePrice;

                // Line total at gross price, rounded to cents.
                Decimal price = item.grossPrice.multiply(quantity).roundHalfUp(2);

                Decimal unitPrice = item.unitPrice;
                if (unitPrice == null || unitPrice.isZero()) {
                    unitPrice = Amounts.copyOf(unitValue);
                }

                // Reducible part of the line, gross total minus the unit-price floor total, then
                // scaled down to this line's share.
                Decimal remaining = price.subtract(unitPrice.multiply(quantity).roundHalfUp(2));
                remaining = scale.multiply(remaining);

                // Converts the line share into a per-unit amount. Standard strategies keep 4
                // decimals half-up, ALWAYS_DOWN and ALWAYS_UP cut to 2 decimals in their
                // direction, and any other strategy leaves the allocation at zero. Example: a
                // share of 1.00 over quantity 3 gives 0.3333, 0.33 or 0.34.
                switch (strategy) {
                    case VDPR_STANDARD:
                    case VDPR_STANDARD_WITH_SPLIT_ITEMS:
                        allocation = remaining.divideHalfUp(quantity, 4);
                        break;
                    case VDPR_ALWAYS_DOWN:
                        allocation = remaining.divide(quantity, 2, Rounding.DOWN);
                        break;
                    case VDPR_ALWAYS_UP:
                        allocation = remaining.divide(quantity, 2, Rounding.UP);
                        break;
                    default:
                        break;
                }

                final Decimal threshold = remaining.roundHalfUp(2);

                // Caps the allocation so that baseTotal minus it is not below the unit-price
                // floor.
                if (baseTotal.subtract(allocation).compareTo2(unitPrice) < 0) {
                    allocation = baseTotal.subtract(unitPrice);
                }

                // A positive allocation that would consume the whole base is pulled back to leave
                // one cent.
                if (!(allocation.compareTo2(baseTotal) < 0) && allocation.isPositive()) {
                    allocation = baseTotal.subtract(Amounts.fromDouble(0.01));
                }

                final Decimal delta = baseTotal.subtract(allocation).roundHalfUp(2);

                // For fractional quantities, if the base left times quantity rounds below one
                // cent, the allocation is reduced so the line keeps 0.01 after rounding. Example:
                // quantity 0.25 gives 0.005 / 0.25 = 0.02 per unit, and 0.02 × 0.25 = 0.005 rounds
                // half-up to 0.01.
                if (quantity.compareTo2(Amounts.ONE) < 0 && delta.multiply(quantity).roundHalfUp(2).compareTo2(Amounts.parse("0.01")) < 0) {
                    allocation = baseTotal.subtract(Amounts.parse("0.005").divide(quantity, 2, Rounding.UP));
                }

                // The final per-unit allocation is stored in cents.
                allocation = allocation.roundHalfUp(2);

                // Counts what the rounded line total actually loses rather than allocation ×
                // quantity, so the later residue reflects rounding. Example: base 10.00,
                // allocation 1.23 and quantity 3 give 30.00 − round(8.77 × 3 = 26.31) = 3.69.
                accumulatedAllocation = accumulatedAllocation.add2(baseTotal.multiply(quantity).roundHalfUp(2).subtract(
                        baseTotal.subtract(allocation).multiply(quantity).roundHalfUp(2)));
                // baseTotal and item.basePrice are the same value, so it is passed twice.
                allocations.add(new Sample(item.index, allocation, baseTotal, quantity, item.discountPrice, item.basePrice, item.uuid));
            }
        }

        // rozdzielenie różnicy pozostałej po zaokrągleniach
        if (!discountGap.isZero() && !discountGap.subtract(accumulatedAllocation).isZero()) {
            // A positive residue means too little was taken off, a negative one too much.
            Decimal unallocated = discountGap.subtract(accumulatedAllocation);
            // Samples are visited in ascending getSecond() order.
            Collections.sort(allocations, new Comparator<Sample>() {
                @Override
                public int compare(final Sample o1, final Sample o2) {
                    return o1.getSecond().compareTo2(o2.getSecond());
                }
            });

            for (int i = 0; i < allocations.size(); ++i) {
                final Sample sample = allocations.get(i);
                // Only samples with isOne() true whose getSecond() − getFirst() is not exactly one
                // cent are touched. A positive residue raises getFirst() toward third minus one
                // cent, all at once if the room covers it, otherwise up to that ceiling with the
                // rest carried on. Example: third 5.00, first 1.00, residue 4.50 give room 3.99,
                // so first becomes 4.99 and 0.51 carries.
                if (sample.isOne() && sample.getSecond().subtract(sample.getFirst()).roundHalfUp(2).compareTo2(unitValue) != 0) {
                    if (unallocated.isPositive()) {
                        final Decimal basePrice = sample.third;
                        final Decimal room = basePrice.subtract(sample.getFirst()).subtract(unitValue);
                        if (room.compareTo2(unallocated) >= 0) {
                            sample.setFirst(sample.getFirst().add2(unallocated));
                            unallocated = Amounts.ZERO;
                            break;
                        }
                        final Decimal before = sample.getFirst();
                        final Decimal ceiling = basePrice.subtract(unitValue);
                        sample.setFirst(ceiling);
                        unallocated = unallocated.subtract(ceiling.subtract(before));
                    } else if (unallocated.isNegative()) {
                        final Decimal current = sample.getFirst();
                        if (current.abs().compareTo2(unallocated.abs()) >= 0) {
                            sample.setFirst(current.subtract(unallocated.abs()));
                            unallocated = Amounts.ZERO;
                            break;
                        }
                        // unallocated is negative here, so adding the sample's absolute value
                        // moves it toward zero after the sample is emptied.
                        unallocated = unallocated.add2(current.abs());
                        sample.setFirst(Amounts.ZERO);
                    }
                    if (unallocated.isZero()) {
                        break;
                    }
                }
            }

            // Second pass, for samples with quantity of at least 1, raises getFirst() in whole
            // cents; each cent per unit costs quantity × 0.01 of residue. The step count is the
            // smaller of the steps the residue pays for and the steps fitting in the headroom
            // between fifth and getFirst() × quantity. The change is made only while the headroom
            // stays strictly above the cost. Example: quantity 3, residue 0.10 and headroom 0.50
            // give a step of 0.03 and 3 steps, so getFirst() rises by 0.03 and 0.01 remains.
            if (unallocated.isPositive()) {
                for (int i = 0; i < allocations.size(); ++i) {
                    final Sample sample = allocations.get(i);
                    final Decimal quantity = sample.getFourth();
                    if (quantity.compareTo2(Amounts.ONE) >= 0 && sample.getSecond().subtract(sample.getFirst()).compareTo2(unitValue) != 0) {
                        final Decimal allocatedTotal = sample.getFirst().multiply(quantity);
                        final Decimal headroom = sample.fifth.subtract(allocatedTotal);
                        final Decimal stepAmount = quantity.multiply(unitValue);
                        if (stepAmount.compareTo2(unallocated) <= 0 && headroom.compareTo2(stepAmount) > 0) {
                            final Decimal stepsLeft = unallocated.divideAndRemainder(stepAmount)[0];
                            final Decimal[] headroomSteps = headroom.divideAndRemainder(stepAmount);
                            final Decimal steps = (headroomSteps[0].compareTo2(stepsLeft) < 0) ? headroomSteps[0] : stepsLeft;
                            if (headroom.compareTo2(steps.multiply(stepAmount)) > 0) {
                                sample.setFirst(sample.getFirst().add2(steps.multiply(unitValue)));
                                unallocated = unallocated.subtract(steps.multiply(stepAmount));
                                if (unallocated.isZero()) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Last pass puts what the samples could not take onto target lines in OrderComparator
            // order, sorting the caller's targetItems list in place. A line is used only if one
            // step fits in the residue and its grossPrice exceeds one step.
            if (unallocated.isPositive()) {
                Collections.sort(targetItems, new OrderComparator());

                for (final PositionData itemData : targetItems) {
                    final Decimal quantity = itemData.netPrice;
                    final Decimal grossPrice = itemData.grossPrice;
                    final Decimal discountPrice = itemData.discountPrice;
                    final Decimal stepAmount = quantity.multiply(unitValue);

                    if (stepAmount.compareTo2(unallocated) <= 0 && grossPrice.compareTo2(stepAmount) > 0) {
                        final Decimal[] kwoty = unallocated.divideAndRemainder(stepAmount);
                        Decimal skorygowano = kwoty[0];

                        final Decimal[] grossSteps = grossPrice.divideAndRemainder(stepAmount);
                        final Decimal dopuszczono = (grossSteps[0].compareTo2(skorygowano) < 0) ? grossSteps[0]
                                : skorygowano;
                        // The per-unit correction is the smaller of the steps the residue pays for
                        // and the steps fitting in grossPrice, in cents. Example: quantity 2,
                        // residue 0.07 and grossPrice 0.05 give a step of 0.02 and 3 against 2
                        // steps, so 0.02 per unit costs 0.04 and 0.03 remains.
                        skorygowano = dopuszczono.multiply(unitValue);

                        // A correction equal to the line's discountPrice is cut by one cent; from
                        // 0.01 it reaches zero, and such a sample is still added.
                        if (discountPrice.compareTo2(skorygowano) == 0) {
                            skorygowano = skorygowano.subtract(unitValue);
                        }
                        final Decimal correctionTotal = skorygowano.multiply(quantity);
                        // Skips lines whose gross price cannot cover the correction times
                        // quantity.
                        if (grossPrice.compareTo2(correctionTotal) < 0) {
                            continue;
                        }
                        // Unlike earlier samples, these carry discountPrice in the second slot and
                        // no uuid.
                        allocations.add(new Sample(itemData.index, skorygowano, discountPrice,
                                quantity, itemData.discountPrice, itemData.basePrice));
                        unallocated = unallocated.subtract(correctionTotal);
                        if (unallocated.isZero()) {
                            break;
                        }
                    }
                }
            }
        }
        return allocations;
    }

    /**
     * Unrounded sum of basePrice × netPrice over the list; an empty list gives zero.
     */
    public static Decimal sumWeighted(final ArrayList<PositionData> list) {
        Decimal remaining = Amounts.fromInt(0);
        for (final PositionData data : list) {
            remaining = remaining.add2(data.basePrice.multiply(data.netPrice));
        }
        return remaining;
    }

    /**
     * Wraps the single line i as a one-element list with no eligibility check.
     */
    public static ArrayList<Item> createSingleItem(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final int i, final boolean useDescription) {
        final ArrayList<Item> items = new ArrayList<>();
        final String key = useDescription ? loyaltyTicket.getLineName(i) : loyaltyTicket.getLineIdentifier(i).getName();
        items.add(new Item(key,
                i,
                loyaltyTicket.getLineOriginalPrice(i),
                loyaltyTicket.getLineNetPrice(i),
                loyaltyTicket.getLineNetPrice(i),
                loyaltyTicket.getLineUnitPrice(i),
                loyaltyTicket.getLineValue(i),
                loyaltyTicket.getLineValueRounded(i),
                loyaltyTicket.getLineUuid(i),
                loyaltyTicket.hasLineDiscounts(i),
                loyaltyTicket.getLinePriceRounded(i),
                promoRules.isStopProcessing()));
        return items;
    }

    /**
     * Wraps the ticket line each basket item's index points to, in basket order and without
     * filtering.
     */
    public static ArrayList<Item> createItemsFromList(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ArrayList<BasketItem> basketItems, final boolean useDescription) {
        final ArrayList<Item> items = new ArrayList<>();
        for (final BasketItem basketItem : basketItems) {
            final int index = basketItem.getIndex();
            final String key = useDescription ? loyaltyTicket.getLineName(index) : loyaltyTicket.getLineIdentifier(index).getName();
            items.add(new Item(key,
                    index,
                    loyaltyTicket.getLineOriginalPrice(index),
                    loyaltyTicket.getLineNetPrice(index),
                    loyaltyTicket.getLineNetPrice(index),
                    loyaltyTicket.getLineUnitPrice(index),
                    loyaltyTicket.getLineValue(index),
                    loyaltyTicket.getLineValueRounded(index),
                    loyaltyTicket.getLineUuid(index),
                    loyaltyTicket.hasLineDiscounts(index),
                    loyaltyTicket.getLinePriceRounded(index),
                    promoRules.isStopProcessing()));
        }
        return items;
    }

    /**
     * Keeps lines that are not prepaid, returned or discount-locked, are discounted and have a
     * positive amount in itemPriceMap. Each kept line must also already have discounts, or the
     * rules must stop processing. A null promoRules is read as stop-processing off, and that same
     * flag goes into every Item.
     */
    public static ArrayList<Item> createItemsFiltered(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ItemPriceMap itemPriceMap, final boolean useDescription) {
        int i = 0;
        final boolean flag2 = promoRules != null && promoRules.isStopProcessing();
        final ArrayList<Item> items = new ArrayList<>();
        String key = "";
        while (i < loyaltyTicket.getLineCount()) {
            if (!loyaltyTicket.isLinePrepaid(i) && !loyaltyTicket.isLineReturned(i) && !loyaltyTicket.isLineDiscountLocked(i) && loyaltyTicket.isLineDiscounted(i) && (flag2 || loyaltyTicket.hasLineDiscounts(i)) && itemPriceMap.hasPositiveAmount(i)) {
                key = (useDescription ? loyaltyTicket.getLineName(i) : loyaltyTicket.getLineIdentifier(i).getName());

                items.add(new Item(key,
                                i,
                                loyaltyTicket.getLineOriginalPrice(i),
                                loyaltyTicket.getLineNetPrice(i),
                                loyaltyTicket.getLineNetPrice(i),
                                loyaltyTicket.getLineUnitPrice(i),
                                loyaltyTicket.getLineValue(i),
                                loyaltyTicket.getLineValueRounded(i),
                                loyaltyTicket.getLineUuid(i),
                                loyaltyTicket.hasLineDiscounts(i),
                                loyaltyTicket.getLinePriceRounded(i),
                                flag2));
            }
            i++;
        }
        return items;
    }

    /**
     * Applies the createItemsFiltered checks except that returned lines are not excluded. A line
     * is kept only when its key equals the split rule's name in description mode, or its product's
     * name otherwise.
     */
    public static ArrayList<Item> createItemsByPayer(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ItemPriceMap itemPriceMap, final boolean useDescription, final SplitRule splitRule) {
        final ArrayList<Item> items = new ArrayList<>();
        for (int i = 0; i < loyaltyTicket.getLineCount(); i++) {
            if (!itemPriceMap.hasPositiveAmount(i) || loyaltyTicket.isLinePrepaid(i) || loyaltyTicket.isLineDiscountLocked(i) || !loyaltyTicket.isLineDiscounted(i) || !promoRules.isStopProcessing() && !loyaltyTicket.hasLineDiscounts(i)) {
                continue;
            }
            String key;
            if (useDescription) {
                key = loyaltyTicket.getLineName(i);
                if (!splitRule.getName().equals(key)) {
                    continue;
                }
            } else {
                key = loyaltyTicket.getLineIdentifier(i).getName();
                if (!splitRule.getProduct().getName().equals(key)) {
                    continue;
                }
            }
            final Item item;

            items.add(item = new Item(key,
                    i,
                    loyaltyTicket.getLineOriginalPrice(i),
                    loyaltyTicket.getLineNetPrice(i),
                    loyaltyTicket.getLineNetPrice(i),
                    loyaltyTicket.getLineUnitPrice(i),
                    loyaltyTicket.getLineValue(i),
                    loyaltyTicket.getLineValueRounded(i),
                    loyaltyTicket.getLineUuid(i),
                    loyaltyTicket.hasLineDiscounts(i),
                    loyaltyTicket.getLinePriceRounded(i),
                    promoRules.isStopProcessing()));
        }
        return items;
    }

    /**
     * Applies the createItemsFiltered checks, then keeps only lines whose key is present in
     * splitRules.
     */
    public static ArrayList<Item> createItemsByMap(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ItemPriceMap itemPriceMap, final boolean useDescription, final HashMap<String, SplitRule> splitRules) {
        final ArrayList<Item> items = new ArrayList<>();
        for (int i = 0; i < loyaltyTicket.getLineCount(); i++) {
            if (!loyaltyTicket.isLinePrepaid(i) && itemPriceMap.hasPositiveAmount(i) && !loyaltyTicket.isLinePrepaid(i) && !loyaltyTicket.isLineReturned(i) && loyaltyTicket.isLineDiscounted(i) && (promoRules.isStopProcessing() || loyaltyTicket.hasLineDiscounts(i)) && !loyaltyTicket.isLineDiscountLocked(i)) {
                final String key = useDescription ? loyaltyTicket.getLineName(i) : loyaltyTicket.getLineIdentifier(i).getName();
                if (splitRules.containsKey(key)) {
                    items.add(new Item(key,
                            i,
                            loyaltyTicket.getLineOriginalPrice(i),
                            loyaltyTicket.getLineNetPrice(i),
                            loyaltyTicket.getLineNetPrice(i),
                            loyaltyTicket.getLineUnitPrice(i),
                            loyaltyTicket.getLineValue(i),
                            loyaltyTicket.getLineValueRounded(i),
                            loyaltyTicket.getLineUuid(i),
                            loyaltyTicket.hasLineDiscounts(i),
                            loyaltyTicket.getLinePriceRounded(i),
                            promoRules.isStopProcessing()));
                }
            }
        }
        return items;
    }

    /**
     * Applies the createItemsFiltered checks, then also requires the pair rule to accept the line.
     * The rule always sees the line name; useDescription only decides the key stored in the Item.
     */
    public static ArrayList<Item> filterMatchedItems(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ItemPriceMap itemPriceMap, final boolean useDescription, final ItemPairRule itemPairRule) {
        final ArrayList<Item> items = new ArrayList<>();
        for (int i = 0; i < loyaltyTicket.getLineCount(); i++) {
            if (itemPriceMap.hasPositiveAmount(i) && !loyaltyTicket.isLinePrepaid(i) && !loyaltyTicket.isLineReturned(i) && loyaltyTicket.isLineDiscounted(i) && !loyaltyTicket.isLineDiscountLocked(i) && (promoRules.isStopProcessing() || loyaltyTicket.hasLineDiscounts(i))) {
                String key = loyaltyTicket.getLineName(i);
                if (itemPairRule.isAllowed(loyaltyTicket.isLinePrepaid(i), loyaltyTicket.getLineIdentifier(i), key, loyaltyTicket.getLineOperatorIdentifier(i), loyaltyTicket.hasLineDiscounts(i) || promoRules.isStopProcessing())) {
                    key = (useDescription ? key : loyaltyTicket.getLineIdentifier(i).getName());
                    items.add(new Item(key,
                            i,
                            loyaltyTicket.getLineOriginalPrice(i),
                            loyaltyTicket.getLineNetPrice(i),
                            loyaltyTicket.getLineNetPrice(i),
                            loyaltyTicket.getLineUnitPrice(i),
                            loyaltyTicket.getLineValue(i),
                            loyaltyTicket.getLineValueRounded(i),
                            loyaltyTicket.getLineUuid(i),
                            loyaltyTicket.hasLineDiscounts(i),
                            loyaltyTicket.getLinePriceRounded(i),
                            promoRules.isStopProcessing()));
                }
            }
        }
        return items;
    }

    /**
     * Identical to filterMatchedItems except that discount-locked lines are not excluded.
     */
    public static ArrayList<Item> filterMatchedItemsAlt(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ItemPriceMap itemPriceMap, final boolean useDescription, final ItemPairRule itemPairRule) {
        final ArrayList<Item> items = new ArrayList<>();
        for (int i = 0; i < loyaltyTicket.getLineCount(); i++) {
            if (itemPriceMap.hasPositiveAmount(i) && !loyaltyTicket.isLinePrepaid(i) && !loyaltyTicket.isLineReturned(i) && loyaltyTicket.isLineDiscounted(i) && (promoRules.isStopProcessing() || loyaltyTicket.hasLineDiscounts(i))) {
                String key = loyaltyTicket.getLineName(i);
                if (itemPairRule.isAllowed(loyaltyTicket.isLinePrepaid(i), loyaltyTicket.getLineIdentifier(i), key, loyaltyTicket.getLineOperatorIdentifier(i), loyaltyTicket.hasLineDiscounts(i) || promoRules.isStopProcessing())) {
                    key = (useDescription ? key : loyaltyTicket.getLineIdentifier(i).getName());
                    items.add(new Item(key,
                            i,
                            loyaltyTicket.getLineOriginalPrice(i),
                            loyaltyTicket.getLineNetPrice(i),
                            loyaltyTicket.getLineNetPrice(i),
                            loyaltyTicket.getLineUnitPrice(i),
                            loyaltyTicket.getLineValue(i),
                            loyaltyTicket.getLineValueRounded(i),
                            loyaltyTicket.getLineUuid(i),
                            loyaltyTicket.hasLineDiscounts(i),
                            loyaltyTicket.getLinePriceRounded(i),
                            promoRules.isStopProcessing()));
                }
            }
        }
        return items;
    }

    /**
     * Description mode follows promoRules.isEligible(), and the split-rule map is keyed the same
     * way as the line keys, by rule name or product name. A failure while building the map is
     * printed, and the map keeps what was added so far. Lines must not be prepaid or locked and
     * must be discounted with a positive amount; returned lines are not excluded.
     */
    public static ArrayList<Item> createItemsByDocument(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ItemPriceMap itemPriceMap) {
        final boolean useDescription = promoRules.isEligible();
        final HashMap<String, SplitRule> map = new HashMap<>();
        try {
            final Iterator<SplitRule> iterator = promoRules.getLines().iterator();
            while (iterator.hasNext()) {
                final SplitRule splitRule = iterator.next();
                final String key = (promoRules.isEligible()) ? splitRule.getName() : splitRule.getProduct().getName();
                map.put(key, splitRule);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        final ArrayList<Item> items = new ArrayList<>();
        for (int i = 0; i < loyaltyTicket.getLineCount(); i++) {
            if (itemPriceMap.hasPositiveAmount(i) && !loyaltyTicket.isLinePrepaid(i) && !loyaltyTicket.isLineDiscountLocked(i) && loyaltyTicket.isLineDiscounted(i) && (promoRules.isStopProcessing() || loyaltyTicket.hasLineDiscounts(i))) {
                final String key = useDescription ? loyaltyTicket.getLineName(i) : loyaltyTicket.getLineIdentifier(i).getName();
                // && binds tighter than ?:, so the map is consulted only in description mode with
                // a standard rule type; every other case checks getAllowedCodes().
                if (useDescription && AbstractRule.isStandard(promoRules.getRuleType()) ? map.containsKey(key)
                        : promoRules.getAllowedCodes().contains(key)) {
                    items.add(new Item(key,
                            i,
                            loyaltyTicket.getLineOriginalPrice(i),
                            loyaltyTicket.getLineNetPrice(i),
                            loyaltyTicket.getLineNetPrice(i),
                            loyaltyTicket.getLineUnitPrice(i),
                            loyaltyTicket.getLineValue(i),
                            loyaltyTicket.getLineValueRounded(i),
                            loyaltyTicket.getLineUuid(i),
                            loyaltyTicket.hasLineDiscounts(i),
                            loyaltyTicket.getLinePriceRounded(i),
                            promoRules.isStopProcessing()));
                }
            }
        }
        return items;
    }

    /**
     * Lighter filter: only a positive amount, not prepaid and not returned; discount flags are not
     * checked before the key lookup in splitRules.
     */
    public static ArrayList<Item> createItemsInMap(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ItemPriceMap itemPriceMap, final boolean useDescription, final HashMap<String, SplitRule> splitRules) {
        final ArrayList<Item> items = new ArrayList<>();
        for (int i = 0; i < loyaltyTicket.getLineCount(); i++) {
            if (itemPriceMap.hasPositiveAmount(i) && !loyaltyTicket.isLinePrepaid(i) && !loyaltyTicket.isLineReturned(i)) {
                final String key = useDescription ? loyaltyTicket.getLineName(i) : loyaltyTicket.getLineIdentifier(i).getName();
                if (splitRules.containsKey(key)) {
                    items.add(new Item(key,
                            i,
                            loyaltyTicket.getLineOriginalPrice(i),
                            loyaltyTicket.getLineNetPrice(i),
                            loyaltyTicket.getLineNetPrice(i),
                            loyaltyTicket.getLineUnitPrice(i),
                            loyaltyTicket.getLineValue(i),
                            loyaltyTicket.getLineValueRounded(i),
                            loyaltyTicket.getLineUuid(i),
                            loyaltyTicket.hasLineDiscounts(i),
                            loyaltyTicket.getLinePriceRounded(i),
                            promoRules.isStopProcessing()));
                }
            }
        }
        return items;
    }

    /**
     * Adds compute() of each sample; an empty list gives zero.
     */
    public static Decimal sumAmounts(final ArrayList<Sample> samples) {
        Decimal sum = Amounts.ZERO;
        for (final Sample sample : samples) {
            sum = sum.add2(sample.compute());
        }
        return sum;
    }

    /**
     * Builds the samples and sums them; targetItems may come back sorted.
     */
    public static Decimal calculateTotalAdjustment(final ArrayList<PositionData> items, final ArrayList<PositionData> targetItems, final Decimal amount, final RoundingStrategy roundingStrategy, final boolean useStrategy) {
        final ArrayList<Sample> samples = buildAllocation(items, targetItems, amount, roundingStrategy, useStrategy);
        return sumAmounts(samples);
    }

    /**
     * Copies each Item's fields into PositionData in constructor order, keeping list order.
     */
    public static ArrayList<PositionData> toAllocations(final ArrayList<Item> items) {
        final ArrayList<PositionData> allocations = new ArrayList<>();
        for (final Item item : items) {
            allocations.add(new PositionData(item.quantity, item.price, item.rate, item.minimum, item.maximum, item.id, item.uuid, item.strict));
        }
        return allocations;
    }
}
