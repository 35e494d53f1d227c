/*
 * Checks the sale screen keys for the orders list, the parked inventories list and the preliminary
 * bill under Robolectric. Each test gets a freshly opened sale from @Before and closes it in
 * @After. The list tests save a document with save, press a key through press, build the started
 * activity from its intent and wait for its rows; two items at 3.50 give the 7.00 value checked.
 * The bill test reads the SpoofPrinterOutput rule's text after the key press.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.db.PosDatabase;
import app.db.PosDatabase.DocumentType;
import app.filter.Filter;
import app.filter.ProductFilter;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.reports.ActivityFrozenInventoryList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityOrderList;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The sale screen's keys that open the orders list and the parked inventories list, after the demo
 * cashier logs in: each list shows the document the app saved before (ReceiptEditor, demo bread).
 * The preliminary bill key: the open receipt's bill goes to the fiscal printer (the app's own spoof
 * printer) and the receipt stays open for payment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleKeysTest {
    /**
     * The rule gathers what the app's printer prints; capture is called in the bill test only
     * after the bread is added.
     */
    @Rule public final SpoofPrinterOutput printer = new SpoofPrinterOutput();
    private Application app;
    private ActivityController<ActivitySale> sale;

    @Before
    public void login() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sale = GastroSaleScreenTest.openSale();
        // Clears the intents started during login so press returns only what the key started.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void close() throws InterruptedException {
        // The controller is taken through pause, stop and destroy before the sounds the screen
        // started are let end.
        sale.pause().stop().destroy();
        new GastroSaleScreenTest().letSoundsEnd();
    }

    /** Saves a document of that type: 2 x demo bread at 3.50. */
    private static void save(DocumentType type) throws Exception {
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // Product id 1 with quantity "2" and price "3.50" makes a document worth 2 x 3.50 = 7.00,
        // the value both lists are checked for.
        ReportScreensTest.sell(db, type, db.queryJoined(new Filter[]{ProductFilter.ofId(1)}), "2", "3.50");
    }

    /** Presses the key on the sale screen and returns the screen it started. */
    static Intent press(ActivitySale sale, ActionType key) throws Exception {
        // Every key is handled at the A1 position with an empty argument.
        sale.handleKeyAction(SaleButton.btn_sale_A1, key, "");
        GastroSaleScreenTest.idle();
        // Returns null when the key started no activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void ordersKeyListsTheOrderSaved() throws Exception {
        save(DocumentType.dtOrderFromCustomer);
        Intent opened = press(sale.get(), ActionType.actn_BrowseOrders);
        assertEquals(ActivityOrderList.class.getName(), opened.getComponent().getClassName());
        ActivityOrderList list = Robolectric.buildActivity(ActivityOrderList.class, opened).setup().get();
        // Waits until the list shows one row, the document saved before.
        ReportScreensTest.waitForRows(list.findViewById(R.id.acty_rl_lvItems), 1);
        assertEquals("7.00", ((TextView) list.findViewById(R.id.acty_ol_ftrValue)).getText().toString());
        // One saved order, so the footer count reads 1.
        assertEquals("1", ((TextView) list.findViewById(R.id.acty_ol_ftrCount)).getText().toString());
    }

    @Test
    public void parkedInventoriesKeyListsTheParkedInventory() throws Exception {
        save(DocumentType.dtFrozenInventory);
        Intent opened = press(sale.get(), ActionType.actn_BrowseFrozenInventories);
        assertEquals(ActivityFrozenInventoryList.class.getName(), opened.getComponent().getClassName());
        ActivityFrozenInventoryList list = Robolectric.buildActivity(ActivityFrozenInventoryList.class, opened).setup().get();
        ListView rows = list.findViewById(R.id.acty_rl_lvItems);
        ReportScreensTest.waitForRows(rows, 1);
        // Builds the first row's view to read the document value it shows.
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("7.00", ((TextView) row.findViewById(R.id.row_fil_tvRcptValue)).getText().toString());
    }

    @Test
    public void preliminaryBillKeyPrintsTheOpenReceiptsBillAndKeepsItOpen() throws Exception {
        // Adds the demo bread by barcode so there is an open receipt to print a bill for.
        GastroSaleScreenTest.editor(sale.get()).addItemByCode("5900000000017");
        GastroSaleScreenTest.idle();
        printer.capture();
        sale.get().handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_PreliminaryBill, "");
        GastroSaleScreenTest.idle();

        String printed = printer.text();
        assertTrue(printed, printed.contains("[PRELIMINARY BILL]"));
        // One item still on the receipt shows it stayed open after the bill printed.
        assertEquals(1, GastroSaleScreenTest.editor(sale.get()).getItemCount());
    }
}
