/*
 * Holds a list of Items and answers queries over it: lookups by id, totals of quantity and weight,
 * a quantity-weighted average price, and two ways of picking units. selectSubset chooses items
 * whose quantities cover a requested amount, trying exact fits before a greedy trim. takeUpTo
 * marks units as allocated in list order and returns copies taken before the change. The items
 * list is mutable; setItems swaps it, and select may return the list itself.
 */
package allocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.UUID;

import decimal.Amounts;
import decimal.Decimal;

public class Batch {
    ArrayList<Item> items = new ArrayList<>();

    /**
     * Returns the whole list when there is no excess. Otherwise it tries, in order: one-unit items
     * summing exactly to quantity; those units plus one larger item covering the shortfall; every
     * item but one equal to the excess; every item but a greedy, largest-first set fitting inside
     * the excess. E.g. quantity 3 from 1,1,2,5 (excess 6): the greedy pass drops 5 and a 1,
     * returning 1 and 2.
     */
    public static ArrayList<Item> selectSubset(Decimal quantity, ArrayList<Item> targetItems) {
        Decimal availableTotal = Amounts.ZERO;
        for (Item item : targetItems) {
            availableTotal = availableTotal.add2(item.quantity);
        }

        // A single item comes back as the caller's own list, not checked against quantity.
        if (targetItems.size() == 1) {
            return targetItems;
        } else {
            ArrayList<Item> sortedItems = new ArrayList<>();
            sortedItems.addAll(targetItems);
            // Sorting a copy by ascending quantity leaves the caller's list in its own order.
            Collections.sort(sortedItems, new Comparator<Item>() {
                @Override
                public int compare(Item item1, Item item2) {
                    return item1.quantity.compareTo2(item2.quantity);
                }
            });
            Decimal remaining = availableTotal.subtract(quantity);
            // With no excess every item is needed, so all of them are returned in ascending order.
            if (remaining.isPositive()) {

                ArrayList<Item> neededItems = new ArrayList<>();
                Decimal unitTotal = Amounts.ZERO;

                for (Item item : sortedItems) {
                    // Only items of exactly one unit count in this pass, and it stops before a
                    // unit would pass quantity.
                    if (item.quantity.compareTo2(Amounts.ONE) != 0) {
                        continue;
                    }
                    if (unitTotal.add2(item.quantity).compareTo2(quantity) > 0) {
                        break;
                    }
                    unitTotal = unitTotal.add2(item.quantity);
                    neededItems.add(item);

                    if (unitTotal.compareTo2(quantity) == 0) {
                        return neededItems;
                    }
                }


                // diff is the shortfall the one-unit items leave; the first larger item equal to
                // it completes an exact fit.
                Decimal diff = quantity.subtract(unitTotal);
                for (Item item : sortedItems) {
                    if (item.quantity.compareTo2(Amounts.ONE) == 0) {
                        continue;
                    }
                    if (item.quantity.compareTo2(diff) == 0) {
                        neededItems.add(item);
                        return neededItems;
                    }
                }

                HashSet<Item> matches = new HashSet<>();

                // Scanning from the largest item, dropping one item equal to the excess leaves
                // exactly quantity.
                for (int i = sortedItems.size() - 1; i >= 0; i--) {
                    Item item = sortedItems.get(i);
                    if (item.quantity.compareTo2(remaining) == 0) {
                        matches.add(item);
                        break;
                    }
                }
                if (matches.size() > 0) {
                    for (Item item : matches) {
                        sortedItems.remove(item);
                    }
                    return sortedItems;
                }

                // Drops each item, largest first, that still fits in the excess; any excess left
                // stays in the result, so its total may exceed quantity but never falls below it.
                for (int i = sortedItems.size() - 1; i >= 0; i--) {
                    Item item = sortedItems.get(i);
                    if (item.quantity.compareTo2(remaining) <= 0) {
                        remaining = remaining.subtract(item.quantity);
                        matches.add(item);
                    }
                    if (remaining.isZero()) {
                        break;
                    }
                }

                if (matches.size() > 0) {
                    for (Item item : matches) {
                        sortedItems.remove(item);
                    }
                }

                return sortedItems;
            } else {
                return sortedItems;
            }
        }
    }

    /**
     * Rounds the running total to two places at each step; e.g. 2 at 1.50 and 1 at 3.00 give 6.00
     * / 3 = 2.00.
     */
    public Decimal weightedRate() {
        Decimal total = Amounts.ZERO;
        Decimal totalQuantity = total;

        for (Item item : this.items) {
            total = total.add2(item.price.multiply(item.quantity)).roundHalfUp(2);
            totalQuantity = totalQuantity.add2(item.quantity);
        }

        return total.divideHalfUp(totalQuantity, 2);
    }

    /**
     * Returns the first item with the id, or null; the lookups below by id behave the same way.
     */
    public Item findById(int id) {

        for (Item item : this.items) {
            if (item.id == id) {
                return item;
            }
        }

        return null;
    }

    /**
     * Marks up to amount units as allocated, in list order. Each returned copy shows the
     * allocation from before this call.
     */
    public ArrayList<Item> takeUpTo(Decimal amount) {
        ArrayList<Item> out = new ArrayList<Item>();

        for (Item item : this.items) {
            Decimal available = item.quantity.subtract(item.allocated);

            // Fully allocated items are skipped and are not returned.
            if (available.isZero()) {
                continue;
            }

            Item basketItem = item.copy();
            // copy() does not carry allocated, so the value from before this call is set here.
            basketItem.allocated = item.allocated;

            // E.g. free units 2 and 3 with amount 4: the first item is filled (2 still wanted),
            // the second gets 2, and both copies are returned.
            if (available.compareTo2(amount) >= 0) {
                item.allocated = item.allocated.add2(amount);
                amount = Amounts.fromInt(0);
            } else {
                item.allocated = Amounts.copyOf(item.quantity);
                amount = amount.subtract(available);
            }

            out.add(basketItem);

            // An amount of zero marks nothing, yet still returns the first item with free units.
            if (amount.isZero()) {
                break;
            }
        }

        return out;
    }

    public ArrayList<Item> getItems() {
        return items;
    }
    public ArrayList<Item> select(Decimal quantity) {
        ArrayList<Item> selectedItems;
        if (this.items.size() == 1) {
            selectedItems =  this.items;
        } else {
            selectedItems = selectSubset(quantity, this.items);
        }
        return selectedItems;
    }

    /**
     * Returns the item's price field, or null.
     */
    public Decimal weightOf(int id) {
        for (Item item : items) {
            if (item.id == id) {
                return item.price;
            }
        }
        return null;
    }

    public String nameOf(int id) {
        for (Item item : items) {
            if (item.id == id) {
                return item.name;
            }
        }
        return null;
    }

    public Decimal quantityOf(int id) {

        for (Item item : this.items) {
            if (item.id == id) {
                return item.quantity;
            }
        }

        return null;
    }

    public UUID uuidOf(int id) {
        for (Item item : this.items) {
            if (item.id == id) {
                return item.uuid;
            }
        }

        return null;
    }

    /**
     * Sums the weight field, not price times quantity.
     */
    public Decimal totalWeight() {
        Decimal accumWeight = Amounts.ZERO;

        for (Item item : this.items) {
            accumWeight = accumWeight.add2(item.weight);
        }
        return accumWeight;
    }

    public Decimal totalQuantity() {
        Decimal amount = Amounts.ZERO;

        for (Item item : this.items) {
            amount = amount.add2(item.quantity);
        }

        return amount;
    }

    /**
     * Stores the given list itself, so later changes to it show through.
     */
    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

}
