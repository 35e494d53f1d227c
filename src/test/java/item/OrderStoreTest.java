/*
 * Submits orders to OrderStore with its storage path pointed at a temporary folder, then checks
 * the static orders list and the orders.xml file. Because orders and storagePath are static, the
 * list is cleared before the test and after it, so no order leaks into other tests. Constructing a
 * new OrderStore plays the part of a restart: it reloads the list from the file.
 */
package item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.db.result.Identifier;
import datetime.DateUtils;
import decimal.Amounts;
import velmevan.IdFactories;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The kitchen orders as the kitchen screen keeps them: an open order sent to the kitchen is kept
 * in orders.xml and is there again, with its lines, when the store is opened anew; a closed
 * order leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearOrders() {
        // orders is static and outlives this test instance.
        OrderStore.orders.clear();
    }

    /**
     * Builds an order with a single line, 2 × "Pierogi ruskie" at 18.50 with a note; only the
     * state varies, so the same id can be sent first open and then closed.
     */
    private static Item order(Identifier id, Item.DocumentState state) {
        ArrayList<Item.ItemSnapshot> lines = new ArrayList<>();
        lines.add(ItemFactory.createSnapshot(5, false, false, false, Amounts.parse("2"), "Pierogi ruskie", "Pierogi",
                new String[0], false, "", Amounts.parse("18.50"), "", "", "", "", "", "", UUID.randomUUID(), "", 1,
                "bez cebuli", Item.ItemSnapshot.ItemState.NONE, false, "", Item.ItemSnapshot.ItemType.Product, false,
                new int[] {1}, DateUtils.now()));
        return ItemFactory.createItem(lines, 1, "1/12", "12", "Jan", "Stolik 4", state, DateUtils.now(), "Kasa 1",
                1, 0, id, "", 1, false);
    }

    @Test
    public void openOrderIsKeptAcrossARestartAndAClosedOneLeaves() throws Exception {
        // The path is set before any store is made, so both loading and saving use the temporary
        // folder.
        OrderStore.storagePath = folder.getRoot().getAbsolutePath();
        OrderStore.orders.clear();
        OrderStore store = new OrderStore();
        Identifier id = IdFactories.create().ofInt(12);

        store.submitOrder(order(id, Item.DocumentState.DOC_OPEN));
        assertTrue(new File(folder.getRoot(), "orders.xml").isFile());

        // The list is emptied and a new store is made; finding the order again with its line's
        // name and quantity shows the lines were written to the file.
        OrderStore.orders.clear();
        new OrderStore();
        assertEquals(1, OrderStore.orders.size());
        Item kept = OrderStore.orders.get(0);
        assertEquals("Pierogi ruskie", kept.getItem(0).getName());
        // format("0") renders the quantity with no decimals, so 2 reads "2".
        assertEquals("2", kept.getItem(0).getQuantity().format("0"));

        // The same id in DOC_WRITE_NORMAL state removes the open order from the list.
        store.submitOrder(order(id, Item.DocumentState.DOC_WRITE_NORMAL));
        assertEquals(0, OrderStore.orders.size());
    }
}
