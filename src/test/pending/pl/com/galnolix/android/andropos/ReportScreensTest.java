// For src/test/java/pl/com/galnolix/android/andropos/ReportScreensTest.java, once the report screens
// (activities/reports) are in the build with their bases (ActivityBase2 / MemDialogBase cycle).
// (tests7a, 13:35) the product is found now; both lists still show 0 rows after the two acceptReceipt calls.
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.catalog.Product;
import app.db.PosDatabase;
import app.filter.Filter;
import app.filter.ProductFilter;
import app.db.PosDatabase.DocumentType;
import app.receipt3.ReceiptEditor;
import decimal.Decimal;
import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReceiptList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportProductSales;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The reports as the maintenance menu opens them, over receipts the app itself saved first: the
 * receipts list counts them and sums their totals, the product sales report has one row per product.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReportScreensTest {
    private Application app;
    private ActivityMenuMaintenance menu;

    @Before
    public void sellTwoReceipts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, AppStartTest.ACTIVITIES + "ActivityMain")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppStartTest.controller(AppStartTest.ACTIVITIES + "ActivityMain", launch).setup();
        AppStartTest.waitForStartedActivity(app);
        menu = Robolectric.buildActivity(ActivityMenuMaintenance.class, new Intent(app, ActivityMenuMaintenance.class)).setup().get();
        AppStartTest.insertDemoData(app, menu);
        TAppAndroPos.getInstance().getAuthHandler().setAuthorized(true);
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // demo product 1 (Chleb pszenny): the demo products have no external id, so by its id
        Product bread = db.queryJoined(new Filter[]{ProductFilter.ofId(1)});
        // receipt 1: 2 x 3.50, receipt 2: 1 x 3.50 (prices given, so the demo price list does not matter)
        sell(db, bread, "2", "3.50");
        sell(db, bread, "1", "3.50");
        shadowOf(app).clearNextStartedActivities();
    }

    private void sell(PosDatabase db, Product product, String qty, String price) throws Exception {
        ReceiptEditor editor = new ReceiptEditor(app, db, DocumentType.dtReceipt, TAppAndroPos.getStorage());
        editor.addProduct(product, null, decimal.Amounts.parse(qty), decimal.Amounts.parse(price), false, false);
        editor.acceptReceipt(null);
    }

    @Test
    public void receiptListShowsTheSoldReceipts() {
        menu.onBtnListReceipts(null);
        Intent opened = shadowOf(menu).getNextStartedActivity();
        ActivityReceiptList list = Robolectric.buildActivity(ActivityReceiptList.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ListView) list.findViewById(R.id.acty_rl_lvItems)).getAdapter().getCount());
        assertEquals("2", ((TextView) list.findViewById(R.id.acty_rl_tvTabRcptCount)).getText().toString());
        assertEquals("10.50", ((TextView) list.findViewById(R.id.acty_rl_tvTabTotal)).getText().toString());
    }

    @Test
    public void productSalesSumsTheProduct() {
        menu.onBtnListProductsSales(null);
        Intent opened = shadowOf(menu).getNextStartedActivity();
        ActivityReportProductSales report = Robolectric.buildActivity(ActivityReportProductSales.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) report.findViewById(R.id.acty_rl_lvItems)).getAdapter().getCount());
        assertEquals("10.50", ((TextView) report.findViewById(R.id.acty_psr_itemstotal)).getText().toString());
    }
}
