package pl.com.galnolix.android.andropos.commonui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.pcloyalty.PcLoyaltyServerStub;
import pl.com.galnolix.android.andropos.AppStartTest;

/**
 * The PC-Loyalty parameters of the loyalty settings page: their connection test pings the
 * server at the address typed in (the PC-Loyalty stand-in on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class TPCLoyaltyParametersDataTest {

    @Test
    public void connectionTestReachesTheServerAtTheTypedAddress() throws Exception {
        TAppAndroPos app = AppStartTest.startModules(); // what ActivityMain's start thread runs

        try (PcLoyaltyServerStub server = new PcLoyaltyServerStub()) {
            FragmentPreferences page = FragmentPreferencesTest.openPage(app, "loyaltyService");

            TPCLoyaltyParametersData params = (TPCLoyaltyParametersData) page.findPreference("LoyaltyService/PcLoyaltyOnlineParams");
            params.performClick(page.getPreferenceScreen());
            shadowOf(Looper.getMainLooper()).idle();
            // The dialog is taken only after the click's posted work has run on the main looper.
            Dialog dialog = params.getDialog();
            ((EditText) dialog.findViewById(R.id.et_pcl_address)).setText(server.getAddress());
            dialog.findViewById(R.id.btnTest).performClick();

            AlertDialog result = null;
            // The test's result arrives asynchronously: each of up to 1000 rounds runs posted
            // main-thread work and sleeps 10 ms, about ten seconds in all; the parameters dialog
            // itself and alerts without a message are skipped.
            for (int i = 0; i < 1000 && result == null; ++i) {
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                if (latest != null && latest != dialog && shadowOf(latest).getMessage() != null)
                    result = latest;
                Thread.sleep(10);
            }
            assertNotNull("no result of the connection test", result);
            String message = shadowOf(result).getMessage().toString();
            // Only the opening sentence of the message is fixed; the whole message is passed as
            // the failure text, so a wrong result shows in the report.
            assertTrue(message, message.startsWith("Wprowadzone parametry są poprawne."));
        }
    }
}
