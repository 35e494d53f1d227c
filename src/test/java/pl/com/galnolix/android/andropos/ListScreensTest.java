// For src/test/java/pl/com/galnolix/android/andropos/ListScreensTest.java, once the list screens
// (activities/lists) and the maintenance menu are in the build (they wait on the ActivityBase2 /
// ActivitySale cycle).
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.db.PosDatabase;
import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.lists.ActivityDocNumber;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListUnitNames;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListVatRates;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The list screens as the maintenance menu opens them (SelectAction 2: edit), on the demo database:
 * each lists its records, and its add/edit dialog saves one record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ListScreensTest {
    private Application app;
    private ActivityMenuMaintenance menu;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, AppStartTest.ACTIVITIES + "ActivityMain")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppStartTest.controller(AppStartTest.ACTIVITIES + "ActivityMain", launch).setup();
        AppStartTest.waitForStartedActivity(app);
        menu = Robolectric.buildActivity(ActivityMenuMaintenance.class, new Intent(app, ActivityMenuMaintenance.class)).setup().get();
        AppStartTest.insertDemoData(app, menu);
        // service mode: every privilege granted (the privilege checks are the auth tests' job)
        TAppAndroPos.getInstance().getAuthHandler().setAuthorized(true);
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void unitNamesListAndAddOne() throws Exception {
        menu.onBtnListUnitNames(null);
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityListUnitNames.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("SelectAction", 0));
        ActivityListUnitNames screen = Robolectric.buildActivity(ActivityListUnitNames.class, opened).setup().get();
        ListView list = screen.findViewById(R.id.acty_cl_lvItems);
        idle();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        int before = db.getUnitNames(false, true, false).size();
        assertEquals(before, list.getAdapter().getCount());

        screen.findViewById(R.id.btnAdd).performClick();
        idle();
        Dialog dialog = AppStartTest.shownDialog(screen);
        ((EditText) dialog.findViewById(R.id.lt_dlg_un_tvName)).setText("karton");
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        idle();

        assertNotNull(db.getUnitNames(false, true, false).findByName("karton"));
        assertEquals(before + 1, list.getAdapter().getCount());
    }

    @Test
    public void vatRatesListShowsTheDatabaseRates() throws Exception {
        menu.onBtnListVatRates(null);
        Intent opened = shadowOf(menu).getNextStartedActivity();
        ActivityListVatRates screen = Robolectric.buildActivity(ActivityListVatRates.class, opened).setup().get();
        idle();
        ListView list = screen.findViewById(R.id.acty_cl_lvItems);
        assertEquals(TAppAndroPos.getInstance().getDatabase2().getVatRates(false, true, false).size(),
                list.getAdapter().getCount());
    }

    @Test
    public void documentNumberEditSavesTheNewNumber() throws Exception {
        menu.onBtnDocsNumbers(null);
        idle();
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityDocNumber.class.getName(), opened.getComponent().getClassName());
        ActivityDocNumber screen = Robolectric.buildActivity(ActivityDocNumber.class, opened).setup().get();
        ListView list = screen.findViewById(R.id.acty_dn_lvItems);
        // the first row is the receipt counter
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        Dialog dialog = AppStartTest.shownDialog(screen);
        ((EditText) dialog.findViewById(R.id.etNewValue)).setText("25");
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        idle();

        assertEquals(25, TAppAndroPos.getInstance().getPosDatabase().findIntValue(PosDatabase.DocumentType.dtReceipt, 0));
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
