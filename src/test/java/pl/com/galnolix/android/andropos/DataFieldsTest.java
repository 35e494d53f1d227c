package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.catalog.Customer;
import app.db.PosDatabase;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Values that land in the right fields: records saved by the import or a list screen, read back
 * through PosDatabase under the names they were written with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DataFieldsTest {

    /** A customer imported from the store server (external id 77), edited in the customers list, keeps its external id. */
    @Test
    public void customerEditedInTheListKeepsItsExternalId() throws Exception {
        ListScreensTest start = new ListScreensTest();
        start.startApp();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        Customer imported = new Customer();
        imported.setName("Hurtownia Testowa");
        imported.setExternalId("77");
        db.countByCategory(imported, false);
        assertEquals("77", db.loadDocumentHeader(imported.getId(), false).getExternalId());
        assertEquals("77", db.getCustomerExternalId(imported.getId()));

        start.menu.onBtnListCustomers(null);
        ActivityListCustomers screen = ListEditTest.started(ActivityListCustomers.class);
        ListView list = screen.findViewById(R.id.acty_cr_lvItems);
        ListEditTest.tap(list, ListEditTest.rowOf(list, "Hurtownia Testowa"));
        Dialog dialog = AppStartTest.shownDialog(screen);
        ((TextView) dialog.findViewById(R.id.lt_dlg_cs_tvCity)).setText("Kraków");
        ListEditTest.ok(dialog);

        Customer saved = db.loadDocumentHeader(imported.getId(), false);
        assertEquals("Kraków", saved.getCity());
        assertEquals("77", saved.getExternalId());
    }
}
