package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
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
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleKeysTest {
    private Application app;
    private ActivityController<ActivitySale> sale;

    @Before
    public void login() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Intent saleScreen = GastroSaleScreenTest.loginDemoCashier(app);
        sale = Robolectric.buildActivity(ActivitySale.class, saleScreen).setup();
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void close() {
        sale.pause().stop().destroy();
    }

    /** Saves a document of that type: 2 x demo bread at 3.50. */
    private static void save(DocumentType type) throws Exception {
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        ReportScreensTest.sell(db, type, db.queryJoined(new Filter[]{ProductFilter.ofId(1)}), "2", "3.50");
    }

    /** Presses the key and returns the screen it started. */
    private Intent press(ActionType key) throws Exception {
        sale.get().handleKeyAction(SaleButton.btn_sale_A1, key, "");
        GastroSaleScreenTest.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void ordersKeyListsTheOrderSaved() throws Exception {
        save(DocumentType.dtOrderFromCustomer);
        Intent opened = press(ActionType.actn_BrowseOrders);
        assertEquals(ActivityOrderList.class.getName(), opened.getComponent().getClassName());
        ActivityOrderList list = Robolectric.buildActivity(ActivityOrderList.class, opened).setup().get();
        ReportScreensTest.waitForRows(list.findViewById(R.id.acty_rl_lvItems), 1);
        assertEquals("7.00", ((TextView) list.findViewById(R.id.acty_ol_ftrValue)).getText().toString());
        assertEquals("1", ((TextView) list.findViewById(R.id.acty_ol_ftrCount)).getText().toString());
    }

    @Test
    public void parkedInventoriesKeyListsTheParkedInventory() throws Exception {
        save(DocumentType.dtFrozenInventory);
        Intent opened = press(ActionType.actn_BrowseFrozenInventories);
        assertEquals(ActivityFrozenInventoryList.class.getName(), opened.getComponent().getClassName());
        ActivityFrozenInventoryList list = Robolectric.buildActivity(ActivityFrozenInventoryList.class, opened).setup().get();
        ListView rows = list.findViewById(R.id.acty_rl_lvItems);
        ReportScreensTest.waitForRows(rows, 1);
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("7.00", ((TextView) row.findViewById(R.id.row_fil_tvRcptValue)).getText().toString());
    }
}
