/*
 * Breaks a discounted receipt position into smaller quantity pieces so that the allocator's
 * rounded total adjustment equals the requested discount, then writes those pieces back onto the
 * item list. splitDiscount or singleSplit produce a PositionGroups plan. recalculateSplit applies
 * that plan to existing records and appends copies for manual pieces. groupSplitItems rebuilds the
 * same grouping, keyed by source uuid, from items already flagged. The fixed, locked and pinned
 * flags on Item carry the split state between calls, and logSplitFailure reports splits that
 * failed or grew too large.
 */
package app.loyalty;

import allocation.Item;
import allocation.ItemAllocator;
import allocation.RecordIndex;
import decimal.Amounts;
import decimal.Decimal;
import discount.ReceiptTypes;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

/**
 * Handles splitting of discount positions into sub-positions.
 */
public class DiscountSplitter {

    /** Counts fixed (split) items in the list. */
    public static int countSplitItems(ArrayList<Item> items) {
        int count = 0;
        for (Item item : items) {
            if (item.fixed) count++;
        }
        return count;
    }

    /** Logs a warning when a split attempt fails or produced too many positions. */
    public static void logSplitFailure(AppLogger logger, PromoRules rule,
                                RecalcResult.RecalcStatus result,
                                ArrayList<Item> items) {
        // The log text combines the lower-cased label of the rule type with the rule's product
        // value.
        String ruleInfo = AbstractRule.label(rule.getRuleType()).toLowerCase()
                + " [ruleId =" + rule.getProduct() + "] ";
        // The explicit failure status always logs. Otherwise a warning is logged only when more
        // than 30 fixed items exist, and with neither condition nothing is logged.
        if (result == RecalcResult.RecalcStatus.NIE_UDALO_ROZBIC_SIE_POZYCJI) {
            logger.log(Level.WARNING, "Nie udało rozbić się rabatu w regule: " + ruleInfo);
        } else if (countSplitItems(items) > 30) {
            int split = countSplitItems(items);
            String detail = ". Ilość pozycji wprowadzonych z rozbicia " + split
                    + " przekracza dopuszczalną ilość: " + 30;
            logger.log(Level.WARNING, "Nie udało rozbić się rabatu w regule: " + ruleInfo + detail);
        }
    }

    /** Applies the split position groups to the records and appends the newly split items. */
    public static RecalcResult recalculateSplit(ArrayList<Item> items,
                                          RecordIndex index,
                                          PositionGroups groups) {
        // Primary entries overwrite the quantity of an existing record and recompute its rate and
        // weight rounded to 2 places, so quantity 2 at price 3.335 gives rate 6.67. The record is
        // then locked.
        for (PositionEntry entry : groups.primary) {
            Item item = index.findRecord(entry.index);
            item.quantity = entry.amount;
            item.rate = item.quantity.multiply(item.price).roundHalfUp(2);
            item.weight = item.quantity.multiply(item.minimum).roundHalfUp(2);
            item.locked = true;
        }
        // Secondary entries only mark their record as pinned and leave its amounts untouched.
        for (PositionEntry entry : groups.secondary) {
            Item item = index.findRecord(entry.index);
            item.pinned = true;
        }
        // Non-manual entries in the full list update existing records in place, just as primary
        // entries do.
        for (PositionEntry entry : groups.all) {
            if (entry.manual) continue;
            Item item = index.findRecord(entry.index);
            item.quantity = entry.amount;
            item.rate = item.quantity.multiply(item.price).roundHalfUp(2);
            item.weight = item.quantity.multiply(item.minimum).roundHalfUp(2);
            item.locked = true;
        }
        // Manual entries become new items, which is why they are handled after all in-place
        // updates.
        int idx = 0;
        for (PositionEntry entry : groups.all) {
            if (!entry.manual) continue;
            // The copy is taken after the updates above, so it inherits the record's current
            // fields. pinned is then cleared explicitly.
            Item item = index.findRecord(entry.index).copy();
            item.quantity = entry.amount;
            item.rate = item.quantity.multiply(item.price).roundHalfUp(2);
            item.weight = item.quantity.multiply(item.minimum).roundHalfUp(2);
            item.fixed = true;
            // New ids continue after the records already held by the index. With 5 records, the
            // copies get ids 5, 6 and so on.
            item.id = index.countRecords() + idx;
            item.pinned = false;
            item.active = entry.isLocked();
            items.add(item);
            idx++;
        }
        // Every call ends with the PRZELICZ_JESZCZE_RAZ status, so the caller runs the calculation
        // again with the split items in place.
        return new RecalcResult(RecalcResult.RecalcStatus.PRZELICZ_JESZCZE_RAZ);
    }

    /** Groups split items by their source identifier. */
    public static HashMap<String, PositionGroups> groupSplitItems(ArrayList<Item> items) {
        HashMap<String, PositionGroups> result = new HashMap<>();
        HashSet<String> seen = new HashSet<>();
        for (Item item : items) {
            // Only items carrying a split flag take part, and they are grouped by the string form
            // of their uuid.
            if (item.fixed || item.locked || item.pinned) {
                PositionGroups group = result.get(item.uuid.toString());
                if (group == null) group = new PositionGroups();
                PositionEntry entry;
                // Pinned is tested first, so a pinned item counts as pinned even if it is also
                // fixed. The first pinned item of each uuid adds one zero-amount secondary entry,
                // and every pinned item adds a non-manual entry holding its quantity.
                if (item.pinned) {
                    if (!seen.contains(item.uuid.toString())) {
                        group.secondary.add(new PositionEntry(item.id, item.uuid, Amounts.ZERO, false));
                        seen.add(item.uuid.toString());
                    }
                    entry = new PositionEntry(item.id, item.uuid, item.quantity, false);
                    entry.setLocked(item.active);
                    group.all.add(entry);
                } else if (!item.fixed) {
                    if (item.locked) {
                        group.primary.add(new PositionEntry(item.id, item.uuid, item.quantity, false));
                    }
                } else {
                    entry = new PositionEntry(item.id, item.uuid, item.quantity, true);
                    entry.setLocked(item.active);
                    group.all.add(entry);
                }
                // The group is put back every time, because a group created on the first item of a
                // uuid is not yet in the map.
                result.put(item.uuid.toString(), group);
            }
        }
        return result;
    }

    /**
     * Splits a discount into sub-positions so that the allocated total
     * matches the requested discount.
     */
    public static PositionGroups splitDiscount(ArrayList<PositionData> items,
                                         Decimal discount,
                                         Decimal remaining,
                                         boolean manual) {
        Decimal final_remaining = remaining;
        ArrayList<PositionEntry> splitEntries = new ArrayList<PositionEntry>();
        Amounts.fromInt(0);

        // Fast path for one item whose quantity, held in netPrice, exceeds a positive remaining.
        // For example, quantity 5 with remaining 2 gives a piece of 2 and a locked manual entry of
        // 3.
        if (items != null && items.size() == 1 && remaining.isPositive()) {
            if (items.get(0).netPrice.subtract(remaining).isPositive()) {
                PositionData pos = items.get(0).copy();
                Decimal sub_discount = pos.grossPrice.multiply(remaining);
                PositionData split_1 = new PositionData(remaining, pos.grossPrice, sub_discount, pos.basePrice, pos.unitPrice, pos.index, pos.uuid, pos.manual);
                Decimal discount_2 = pos.netPrice.subtract(remaining);
                pos.grossPrice.multiply(discount_2);
                ArrayList<PositionData> test_it = new ArrayList<PositionData>();
                test_it.add(split_1);
                PositionEntry entry = new PositionEntry(pos.index, pos.uuid, discount_2, true);
                entry.setLocked(true);
                splitEntries.add(entry);
                // Only the piece of size remaining goes to the allocator. If the allocator's total
                // equals the discount exactly, without rounding, that plan is returned; otherwise
                // the entry is dropped and the general search runs.
                Decimal new_total = ItemAllocator.calculateTotalAdjustment(test_it, new ArrayList<>(), discount, ReceiptTypes.RoundingStrategy.VDPR_STANDARD_WITH_SPLIT_ITEMS, true);
                if (discount.compareTo2(new_total) == 0) {
                    return new PositionGroups(pos, remaining, splitEntries, manual);
                }
                splitEntries.clear();
            }
        }
        // list collects the items already handled, and they are passed to the allocator along with
        // the later items, so each candidate split is judged against the whole receipt.
        ArrayList<PositionData> list = new ArrayList<PositionData>();
        for (int fi = 0; fi < items.size(); ++fi) {
            PositionData item = items.get(fi);
            PositionData record = item.copy();
            Decimal splitQuantity = record.netPrice;
            // A single item with a positive remaining is split by the remaining amount instead of
            // its full quantity.
            if (items.size() == 1 && remaining.isPositive()) {
                splitQuantity = final_remaining;
            }
            // Quantities of 1 or less are not split and are only carried forward as handled items.
            if (splitQuantity.compareTo2(Amounts.ONE) <= 0) {
                list.add(record);
                continue;
            }
            List<PositionData> laterItems = new ArrayList<PositionData>();
            if (fi < items.size()) {
                laterItems = items.subList(fi + 1, items.size());
            }
            ArrayList<PositionData> groupedByPrice = new ArrayList<PositionData>();
            Decimal counter = Amounts.copyOf(splitQuantity);
            // The quantity is rounded to 3 places first, so 3.0004 counts as whole and 2.5 counts
            // as fractional.
            if (!splitQuantity.roundHalfUp(3).isInteger()) {
                // fractional quantity: split in steps of 0.1
                Decimal parts_total = Amounts.fromInt(0);
                Decimal step = Amounts.fromDouble(0.1);
                // Each attempt moves one more step into the trial piece and leaves the rest as
                // counter, so 2.5 is tried as 0.1 and 2.4, then 0.2 and 2.3, and so on. The loop
                // stops after 100 attempts.
                for (int attempt = 0; counter.compareTo2(step) > 0 && attempt < 100; ++attempt) {
                    counter = counter.subtract(step);
                    parts_total = parts_total.add2(step);
                    Decimal sub_value = record.grossPrice.multiply(parts_total);
                    PositionData prod = new PositionData(parts_total, record.grossPrice, sub_value, record.basePrice, record.unitPrice, record.index, record.uuid, record.manual);
                    PositionEntry track_product = new PositionEntry(record.index, record.uuid, parts_total, true);
                    Decimal remaining_value = record.grossPrice.multiply(counter);
                    PositionData good_prod = new PositionData(counter, record.grossPrice, remaining_value, record.basePrice, record.unitPrice, record.index, record.uuid, record.manual);
                    ArrayList<PositionData> lista_kupon = new ArrayList<PositionData>();
                    lista_kupon.add(prod);
                    lista_kupon.addAll(groupedByPrice);
                    lista_kupon.add(good_prod);
                    // The weighted sum covers only this item's pieces. It has to equal the item's
                    // original basePrice times quantity, so the pieces keep the item's value.
                    Decimal compare = ItemAllocator.sumWeighted(lista_kupon);
                    lista_kupon.addAll(list);
                    lista_kupon.addAll(laterItems);
                    Decimal new_total = ItemAllocator.calculateTotalAdjustment(lista_kupon, new ArrayList<>(), discount, ReceiptTypes.RoundingStrategy.VDPR_STANDARD_WITH_SPLIT_ITEMS, true);
                    // A match needs both the rounded allocator total and the rounded weighted sum
                    // to agree. The winning piece is then added, and the entry list is reversed
                    // before returning.
                    if (discount.roundHalfUp(2).compareTo2(new_total.roundHalfUp(2)) == 0
                            && compare.roundHalfUp(2).compareTo2(item.basePrice.multiply(item.netPrice).roundHalfUp(2)) == 0) {
                        groupedByPrice.add(prod);
                        splitEntries.add(track_product);

                        Collections.reverse(splitEntries);
                        return new PositionGroups(record, counter, splitEntries, manual);
                    }
                    // Once the trial piece has taken all but one step, a single step is fixed as
                    // its own piece if more than one step is left. The counter restarts from the
                    // quantity minus the fixed pieces, and the trial begins again from zero.
                    if (counter.compareTo2(step) <= 0) {
                        if (Amounts.copyOf(splitQuantity.subtract(step.multiply(Amounts.fromInt(splitEntries.size())))).compareTo2(step) > 0) {
                            PositionData fixedPart = new PositionData(step, record.grossPrice, step.multiply(record.grossPrice), record.basePrice, record.unitPrice, record.index, record.uuid, record.manual);
                            groupedByPrice.add(fixedPart);
                            PositionEntry fixedEntry = new PositionEntry(record.index, record.uuid, step, true);
                            splitEntries.add(fixedEntry);
                        }
                        counter = Amounts.copyOf(splitQuantity.subtract(step.multiply(Amounts.fromInt(splitEntries.size()))));
                        parts_total = Amounts.fromInt(0);
                        // The search ends when every step has been fixed, which for 2.5 means 25
                        // pieces.
                        if (attempt > 100 || splitEntries.size() == splitQuantity.multiply(Amounts.TEN).intValue()) break;
                    }
                }
            } else {
                Decimal parts_total = Amounts.fromInt(0);
                // Whole quantities use steps of 1, so 4 is tried as 1 and 3, then 2 and 2, then 3
                // and 1. Here the match is judged on the rounded allocator total alone.
                for (int attempt = 0; counter.compareTo2(Amounts.ONE) > 0 && attempt < 100; ++attempt) {
                    ArrayList<PositionData> lista_kupon = new ArrayList<PositionData>();
                    counter = counter.subtract(Amounts.ONE);
                    parts_total = parts_total.add2(Amounts.ONE);
                    Decimal sub_value = record.grossPrice.multiply(parts_total);
                    PositionData splitPart = new PositionData(parts_total, record.grossPrice, sub_value, record.basePrice, record.unitPrice, record.index, record.uuid, record.manual);
                    PositionEntry track_product_sub = new PositionEntry(record.index, record.uuid, parts_total, true);
                    Decimal remaining_value = record.grossPrice.multiply(counter);
                    PositionData restPart = new PositionData(counter, record.grossPrice, remaining_value, record.basePrice, record.unitPrice, record.index, record.uuid, record.manual);
                    lista_kupon.add(splitPart);
                    lista_kupon.addAll(list);
                    lista_kupon.addAll(groupedByPrice);
                    lista_kupon.add(restPart);
                    lista_kupon.addAll(laterItems);
                    Decimal new_total = ItemAllocator.calculateTotalAdjustment(lista_kupon, new ArrayList<>(), discount, ReceiptTypes.RoundingStrategy.VDPR_STANDARD_WITH_SPLIT_ITEMS, true);
                    if (discount.roundHalfUp(2).compareTo2(new_total.roundHalfUp(2)) == 0) {
                        groupedByPrice.add(splitPart);
                        splitEntries.add(track_product_sub);

                        Collections.reverse(splitEntries);
                        return new PositionGroups(record, counter, splitEntries, manual);
                    }
                    // As in the fractional case, a unit piece is fixed and the search restarts on
                    // the remaining quantity. It stops once the fixed pieces equal the whole
                    // quantity.
                    if (counter.compareTo2(Amounts.ONE) <= 0) {
                        Decimal value = Amounts.fromInt(1);
                        if (Amounts.copyOf(splitQuantity.subtract(value.multiply(Amounts.fromInt(splitEntries.size())))).compareTo2(value) > 0) {
                            PositionData fixedPart = new PositionData(value, record.grossPrice, value.multiply(record.grossPrice), record.basePrice, record.unitPrice, record.index, record.uuid, record.manual);
                            groupedByPrice.add(fixedPart);
                            PositionEntry fixedEntry = new PositionEntry(record.index, record.uuid, value, true);
                            splitEntries.add(fixedEntry);
                        }
                        counter = Amounts.copyOf(splitQuantity.subtract(value.multiply(Amounts.fromInt(splitEntries.size()))));
                        parts_total = Amounts.fromInt(0);
                        if (attempt > 100 || splitEntries.size() == splitQuantity.intValue()) break;
                    }
                }
            }
            // An item with no matching split is carried forward as handled. If no item finds a
            // match, the method returns null.
            list.add(item);
        }
        return null;
    }

    /**
     * Builds a plan without asking the allocator: a single manual entry holding netPrice minus
     * remaining, so 5 and 2 give 3. Unlike the fast path, the entry is not set locked.
     */
    public static PositionGroups singleSplit(PositionData item, Decimal remaining, boolean manual) {
        PositionData pos = item.copy();
        Decimal discount = pos.netPrice.subtract(remaining);
        ArrayList<PositionEntry> entries = new ArrayList<PositionEntry>();
        PositionEntry entry = new PositionEntry(pos.index, pos.uuid, discount, true);
        entries.add(entry);
        return new PositionGroups(pos, remaining, entries, manual);
    }
}
