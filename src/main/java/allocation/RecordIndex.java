/*
 * Groups items by their name into one Batch per name and answers record lookups by asking those
 * batches. Each find method walks the batches in HashMap order and returns the first non-null
 * answer, or null when no batch knows the record, so if two batches answered the same index the
 * result would depend on map order. The other methods build new lists from the same map: batches
 * ranked by weighted rate, copied items ranked by price, and a count that adds fixed items to the
 * base count given at construction.
 */
package allocation;

import discount.ReceiptTypes;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class RecordIndex {
    public HashMap<String, Batch> groups = new HashMap<>();
    private ReceiptTypes.RoundingStrategy settings;
    private int baseCount;

    /**
     * A name seen before reuses its batch, so items keep their input order inside each batch; the
     * put is what stores a new batch the first time a name appears.
     */
    public RecordIndex(ReceiptTypes.RoundingStrategy settings, ArrayList<Item> items, int records) {
        this.settings = settings;
        this.baseCount = records;
        for (Item item : items) {
            Batch group;
            if (groups.containsKey(item.name)) {
                group = groups.get(item.name);
            } else {
                group = new Batch();
            }
            group.items.add(item);
            groups.put(item.name, group);
        }
    }

    public String findText(int recordIndex) {
        for (Batch group : groups.values()) {
            String name = group.nameOf(recordIndex);
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    public Decimal findToken(int recordIndex) {
        for (Batch group : groups.values()) {
            Decimal price = group.weightOf(recordIndex);
            if (price != null) {
                return price;
            }
        }
        return null;
    }

    public Item findRecord(int id) {
        for (Batch group : groups.values()) {
            Item item = group.findById(id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * name must be a key of groups; for an unknown name get returns null and this call throws
     * NullPointerException.
     */
    public ArrayList<Item> getRecords(String name, Decimal match) {
        return groups.get(name).takeUpTo(match);
    }

    /**
     * Example: built with records = 3 and two items whose fixed flag is set, the result is 5.
     */
    public int countRecords() {
        int count = 0;
        for (Batch group : groups.values()) {
            for (Item data : group.getItems()) {
                if (data.fixed) count++;
            }
        }
        return baseCount + count;
    }

    /**
     * Sorting works on a fresh list, so the map itself is never reordered; the order follows
     * compareWith on each batch's weightedRate.
     */
    public ArrayList<Batch> sortedGroups() {
        ArrayList<Batch> gList = new ArrayList<>();
        for (Batch g : groups.values()) {
            gList.add(g);
        }
        Collections.sort(gList, new Comparator<Batch>() {
            public int compare(Batch o1, Batch o2) {
                return o1.weightedRate().compareWith(o2.weightedRate());
            }
        });
        return gList;
    }

    public HashMap<String, Batch> getGroups() {
        return this.groups;
    }

    /**
     * The list holds what copy() returns rather than the stored items, ordered with compareWith on
     * price.
     */
    public List<Item> sortedRecords() {
        List<Item> result = new ArrayList<>();
        for (Batch group : this.groups.values()) {
            for (Item data : group.getItems()) {
                Item item = data.copy();
                result.add(item);
            }
        }
        Collections.sort(result, new Comparator<Item>() {
            public int compare(Item o1, Item o2) {
                return o1.price.compareWith(o2.price);
            }
        });
        return result;
    }

    public Decimal findHandle(int recNo) {
        for (Batch group : groups.values()) {
            Decimal price = group.quantityOf(recNo);
            if (price != null) {
                return price;
            }
        }
        return null;
    }

    public UUID findUuid(int recNo) {
        for (Batch group : groups.values()) {
            UUID uid = group.uuidOf(recNo);
            if (uid != null) {
                return uid;
            }
        }
        return null;
    }

    public ReceiptTypes.RoundingStrategy getSettings() {
        return this.settings;
    }
}
