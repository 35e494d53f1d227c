/*
 * Checks that ItemAllocator.toAllocations turns receipt lines into positions in list order, one
 * PositionData for each Item. Each position keeps the line's index, quantity, price and UUID.
 */
package allocation;

import static org.junit.Assert.assertEquals;

import app.loyalty.PositionData;
import decimal.Amounts;
import java.util.ArrayList;
import java.util.UUID;
import org.junit.Test;

/**
 * The matched receipt lines become the positions the discount is spread over: each position keeps
 * its line index and the line quantity, price and limits in PositionData's slots.
 */
public class ItemAllocatorTest {

    /**
     * Builds a matched line from text amounts. The price fills three of the amount slots, the slot
     * after the quantity is zero, and the total is price times quantity (4.99 × 2 gives 9.98). The
     * barcode and the remaining arguments are the same for every line.
     */
    private static Item line(int index, String quantity, String price, UUID uuid) {
        return new Item("5901234123457", index, Amounts.parse(quantity), Amounts.parse(price),
                Amounts.ZERO, Amounts.parse(price), Amounts.parse(price), Amounts.parse(price).multiply(Amounts.parse(quantity)),
                uuid, true, Amounts.parse("10.00"), false);
    }

    @Test
    public void positionsKeepLineIndexAndQuantity() {
        UUID first = UUID.randomUUID();
        ArrayList<Item> items = new ArrayList<>();
        items.add(line(3, "2", "4.99", first));
        items.add(line(7, "1.5", "12.00", UUID.randomUUID()));

        ArrayList<PositionData> positions = ItemAllocator.toAllocations(items);

        assertEquals(2, positions.size());
        assertEquals(3, positions.get(0).index);
        assertEquals(7, positions.get(1).index);
        // netPrice carries the line quantity, not a price: 2 for the first line and 1.5 for the
        // second. A zero from compareTo2 is read as equality.
        assertEquals(0, positions.get(0).netPrice.compareTo2(Amounts.parse("2")));
        assertEquals(0, positions.get(1).netPrice.compareTo2(Amounts.parse("1.5")));
        assertEquals(0, positions.get(0).grossPrice.compareTo2(Amounts.parse("4.99")));
        assertEquals(first, positions.get(0).uuid);
    }
}
