/*
 * Starts the app modules, hosts KitchenServersFragment in a plain Robolectric activity, and clicks
 * its plus, minus and save buttons. The tests then read the instance-count field and the app's
 * shared preferences. Every test gets a freshly added fragment from the @Before method.
 */
package app.dialogs3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.AppStartTest;

/**
 * The kitchen print-server settings (gastro group of the settings) after the app's start: the
 * instance count follows plus and minus, and Save writes the servers into the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class KitchenServersFragmentTest {

    private TAppAndroPos app;
    private Activity host;

    @Before
    public void startAppAndOpenTheSettings() {
        // The modules must be running before the fragment is added, since saving writes to the
        // app's shared preferences.
        app = AppStartTest.startModules(); // what ActivityMain's start thread runs

        host = Robolectric.buildActivity(Activity.class).setup().get();
        host.setTheme(R.style.AppTheme);
        // The fragment goes into the activity's content view, so its views can be found from the
        // host.
        host.getFragmentManager().beginTransaction()
                .add(android.R.id.content, new KitchenServersFragment()).commitNow();
        // Draining the main looper runs work posted during the fragment's start before any view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String count() {
        return ((EditText) host.findViewById(R.id.ed_ksinstances)).getText().toString();
    }

    @Test
    public void plusAddsAnInstanceAndSaveStoresEveryServer() {
        // The count starts at "1", and plus raises it to "2".
        assertEquals("1", count()); // a fresh install has one kitchen server
        host.findViewById(R.id.ksinstances_plus).performClick();
        assertEquals("2", count());

        host.findViewById(R.id.btn_save).performClick();
        SharedPreferences prefs = app.getSharedPreferences();
        assertEquals(2, prefs.getInt("KitchenServersCount", 0));
        // Server keys carry a 1-based index, so after one plus the second server is stored under
        // index 2, with InstanceId 2.
        assertTrue(prefs.contains("KitchenServer_2_IpAddress"));
        assertEquals(2, prefs.getInt("KitchenServer_2_InstanceId", 0));
    }

    @Test
    public void minusNeverDropsBelowOneInstance() {
        // Pressing minus at one instance must leave the count at "1", and save must then store 1.
        host.findViewById(R.id.ksinstances_minus).performClick();
        assertEquals("1", count());
        host.findViewById(R.id.btn_save).performClick();
        assertEquals(1, app.getSharedPreferences().getInt("KitchenServersCount", 0));
    }

    @Test
    public void serverRowShowsThePortThatSaveStores() {
        host.findViewById(R.id.btn_save).performClick();
        String port = ((EditText) host.findViewById(R.id.etPort)).getText().toString();
        // If the port key is missing, the default -1 is used, and the test passes only if the
        // field also shows "-1".
        assertEquals("" + app.getSharedPreferences().getInt("KitchenServer_1_MessageBrokerPort", -1), port);
    }
}
