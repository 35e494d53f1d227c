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
        assertEquals("77", db.getRuleName(imported.getId()));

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

    /** The shop data saved in the shop-info dialog show again when it is opened anew, the zip code too (a required field). */
    @Test
    public void shopInfoOpenedAgainShowsTheSavedZipCode() throws Exception {
        ListScreensTest start = new ListScreensTest();
        start.startApp();
        start.menu.onBtnShopInfo(null);
        GastroSaleScreenTest.idle();
        Dialog dialog = AppStartTest.shownDialog(start.menu);
        ((TextView) dialog.findViewById(R.id.et_name)).setText("Sklep Testowy");
        ((TextView) dialog.findViewById(R.id.et_city)).setText("Kraków");
        ((TextView) dialog.findViewById(R.id.et_zipcode)).setText("30-001");
        ((TextView) dialog.findViewById(R.id.et_nip)).setText("5250001009");
        ListEditTest.ok(dialog);
        GastroSaleScreenTest.waitFor(() -> !dialog.isShowing());

        start.menu.onBtnShopInfo(null);
        GastroSaleScreenTest.idle();
        Dialog again = AppStartTest.shownDialog(start.menu);
        assertEquals("Kraków", ((TextView) again.findViewById(R.id.et_city)).getText().toString());
        assertEquals("30-001", ((TextView) again.findViewById(R.id.et_zipcode)).getText().toString());
    }
}
