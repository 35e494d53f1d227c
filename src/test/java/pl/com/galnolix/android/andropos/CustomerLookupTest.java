/*
 * Runs the app with a shadowed network address so the customers list will look up a NIP, adds one
 * legal entity to a local register server and points the ImportKontr preferences at it. It then
 * drives the list as the operator does: the add key, the numeric pad, the filled customer dialog
 * and its OK button. The saved record is read back from PosDatabase by its NIP and compared field
 * by field. The try-with-resources closes the server once the assertions have run, and also when
 * one fails.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.catalog.Customer;
import app.db.PosDatabase;
import app.filter.CustomerFilter;
import app.ui.PrefsNamespace;
import app.util.AndroidUtils;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.lookup.GusRegonStub;

/**
 * The customers list (maintenance menu, Lists tab): a customer added by its NIP is looked up in the
 * GUS REGON register (a stand-in on 127.0.0.1 named by ImportKontr/GUS_Url), the customer dialog
 * opens filled with the company's name and address, and the saved customer holds them. The list looks a NIP
 * up only when the device has a network address: the test gives it one, whatever the machine has.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", instrumentedPackages = "app.util",
        shadows = CustomerLookupTest.OnLine.class)
public class CustomerLookupTest {

    /**
     * A Robolectric shadow of AndroidUtils; it only takes effect because app.util is listed in
     * instrumentedPackages, since AndroidUtils is not an Android framework class.
     */
    @Implements(AndroidUtils.class)
    public static class OnLine {
        @Implementation
        public static String[] getIpAddresses(boolean includePPP) {
            // One entry, whatever includePPP is, so the list always finds an address.
            return new String[] { "eth0:192.168.1.10" };
        }
    }

    @Test
    public void customerAddedByNipIsFilledFromTheRegister() throws Exception {
        try (GusRegonStub gus = new GusRegonStub("test-key")) {
            // The postal code is stored without a dash ("00950"); the assertion on the saved
            // customer shows how the import formats it.
            gus.addLegalEntity("5260250274", "00033150100000", "PRZEDSIĘBIORSTWO TESTOWE SPÓŁKA Z O.O.", "MAZOWIECKIE",
                    "Warszawa", "Śródmieście", "Warszawa", "Warszawa", "00950", "ul. Testowa", "12", "3");
            ListScreensTest start = new ListScreensTest();
            start.startApp();
            // Written after startApp and committed before the add key is pressed, so the lookup
            // started from the numpad finds the server's URL and the same key ("test-key") the
            // server was built with.
            PrefsNamespace prefs = TAppAndroPos.getInstance().getPrefs("ImportKontr");
            prefs.putString("GUS_Url", gus.getUrl());
            prefs.putString("GUS_Token", "test-key");
            prefs.commit();

            start.menu.onBtnListCustomers(null);
            ActivityListCustomers screen = ListEditTest.started(ActivityListCustomers.class);
            screen.onBtnAddCustomer(null);
            GastroSaleScreenTest.idle();
            Dialog numpad = AppStartTest.shownDialog(screen);
            ((TextView) numpad.findViewById(R.id.lt_dlgnum_tvEdit)).setText("5260250274");
            numpad.findViewById(R.id.btn_numkbd_OK).performClick();
            // Polls at most 100 idle rounds until the server has recorded a search, so a lookup
            // that never arrives ends in a failed assertion rather than a hang.
            for (int i = 0; i < 100 && gus.getSearchCount() == 0; i++)
                GastroSaleScreenTest.idle();
            // One more round lets the dialog built from the answer show before it is read.
            GastroSaleScreenTest.idle();

            Dialog dialog = AppStartTest.shownDialog(screen);
            assertEquals("PRZEDSIĘBIORSTWO TESTOWE SPÓŁKA Z O.O.",
                    ((TextView) dialog.findViewById(R.id.lt_dlg_cs_tvName)).getText().toString());
            dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
            GastroSaleScreenTest.idle();

            PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
            int id;
            // Reads only the id column, sorted by name; the NIP followed by % matches any customer
            // whose NIP starts with it.
            try (Cursor c = db.queryCustomers(new PosDatabase.CustomerColumn[] { PosDatabase.CustomerColumn.cfCustomerId },
                    PosDatabase.CustomerColumn.cfName, true, CustomerFilter.ofNip("5260250274%"))) {
                assertTrue(c.moveToFirst());
                id = c.getInt(0);
            }
            // Loads the whole record by the id found, so each field below is checked as stored.
            Customer saved = db.loadDocumentHeader(id, false);
            assertEquals("PRZEDSIĘBIORSTWO TESTOWE SPÓŁKA Z O.O.", saved.getName());
            assertEquals("Warszawa", saved.getTown());
            // The register's "00950" becomes "00-950": the dash is inserted after the first two
            // digits.
            assertEquals("00-950", saved.getPostalCode());
            assertEquals("ul. Testowa", saved.getStreet());
            assertEquals("12", saved.getHouse());
        }
    }
}
