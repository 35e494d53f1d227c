package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.util.ResultCallback;
import device2.DeviceTypeDetector;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.journal.JournalEndpointStub;

/**
 * The electronic receipt journal gets the sale a cashier makes on the sale screen: the TCPIP journal
 * chosen on the devices page streams each line entered and the receipt's closing to its address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleJournalTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws Exception {
        GastroSaleScreenTest.closeSale(screen);
        SaleAndMaintenanceJobsTest.resetJournal();
    }

    @Test
    public void cashiersSaleStreamsToTheTcpJournalOfTheDevicesPage() throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication(); // set up before the start (the launcher starts it)
        app.getDeviceInfo().setDeviceType(DeviceTypeDetector.DeviceType.Sunmi); // the page shows the port settings on fiscal terminals
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "devices");
        SettingsKeysTest.choose((ListPreference) page.findPreference("Monitoring/ConnectionType"), "TCPIP");

        try (JournalEndpointStub receiver = JournalEndpointStub.tcp()) {
            ((EditTextPreference) page.findPreference("Monitoring/HttpHost")).setText("127.0.0.1:" + receiver.getPort());
            SaleAndMaintenanceJobsTest.resetJournal(); // the start makes the journal of these settings
            screen = GastroSaleScreenTest.openSale();
            SalePaymentTest.sellBreadPaidWith(screen.get(), "Gotówka");

            String added = receiver.next(5000);
            assertNotNull("the line entered did not reach the journal", added);
            JSONObject line = new JSONObject(added);
            assertEquals("nowytowar", line.getString("status"));
            assertEquals("Jan Kowalski", line.getString("kasjer")); // the cashier whose shift the login opened
            assertEquals(1, line.getInt("ilosclinii"));
            String closed = receiver.next(5000);
            assertNotNull("the receipt's closing did not reach the journal", closed);
            JSONObject end = new JSONObject(closed);
            assertEquals("zakonczenie", end.getString("status"));
            assertEquals("4.50", end.getString("wartoscporabacie"));
        }
    }

    @Test
    public void journalChosenOnTheDevicesPageIsTheOneTheModulesRestartWith() throws Exception {
        screen = GastroSaleScreenTest.openSale(); // the start made the journal of the settings then: the log only
        TAppAndroPos app = TAppAndroPos.getInstance();
        app.getDeviceInfo().setDeviceType(DeviceTypeDetector.DeviceType.Sunmi);
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "devices");
        SettingsKeysTest.choose((ListPreference) page.findPreference("Monitoring/ConnectionType"), "TCPIP");

        try (JournalEndpointStub receiver = JournalEndpointStub.tcp()) {
            ((EditTextPreference) page.findPreference("Monitoring/HttpHost")).setText("127.0.0.1:" + receiver.getPort());
            // back from the settings with a setting changed: the modules restart (ActivityLoginBase, the menu)
            CountDownLatch restarted = new CountDownLatch(1);
            app.restartModules(Robolectric.buildActivity(Activity.class).setup().get(), null, new ResultCallback() {
                @Override public void onSuccess(Object data) { restarted.countDown(); }
                @Override public void onFailure(Object error) { restarted.countDown(); }
            });
            GastroSaleScreenTest.waitFor(() -> restarted.getCount() == 0);
            SalePaymentTest.sellBreadPaidWith(screen.get(), "Gotówka");

            String added = receiver.next(5000);
            assertNotNull("the journal of the new settings got no line", added);
            assertEquals("nowytowar", new JSONObject(added).getString("status"));
            assertEquals("Jan Kowalski", new JSONObject(added).getString("kasjer")); // the journal made anew gets the cashier logged in
        }
    }
}
