/*
 * Drives settings pages under Robolectric and checks what their dialogs store. Each test starts
 * the app modules with AppStartTest.startModules and opens a preference page by key with
 * FragmentPreferencesTest.openPage. It then clicks one preference to open its dialog, fills the
 * dialog's views, confirms, and reads the values back from the app's settings. After each click
 * the main looper is idled, so the dialog has appeared, or its result has been saved, before the
 * next step reads it. One test also waits for the activity that the wizard's restart launches.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import device2.DeviceTypeDetector;
import pl.com.galnolix.android.andropos.activities.ActivityConsoleView;
import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest;
import pl.com.galnolix.android.andropos.activities.TDialogPreference_PCMRegistration;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.commonui.TwoLinesListPreference;
import pl.com.galnolix.receiptexport.TNielsenPreferences;

/**
 * Parts of the first commit that nothing started, now joined where the code names them, each
 * run from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinedPartsTest {

    /** Presses a preference's dialog button and lets the dialog close. */
    private static void press(AlertDialog dialog, int button) {
        // getButton returns null until the dialog is shown, so callers must have idled the looper
        // after opening it.
        dialog.getButton(button).performClick();
        // Runs the work the click posted to the main looper, such as saving values and dismissing
        // the dialog, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onAFiscalTerminalTheReceiptExportCategoryEditsTheTpkExportTheStartReads() {
        // Each test starts its own app instance with its modules running, so settings written here
        // do not come from another test.
        TAppAndroPos app = AppStartTest.startModules();
        // the general page keeps its receipt export (Nielsen) category on Sunmi and fiscal terminals
        app.getDeviceInfo().setDeviceType(DeviceTypeDetector.DeviceType.Sunmi);
        // The device type is set before the page is built, because the page decides which
        // categories to keep when it opens.
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "general");

        // findPreference returns null for an unknown key, which would fail at performClick; a
        // preference of another type fails at the cast.
        TNielsenPreferences tpk = (TNielsenPreferences) page.findPreference("Unused/TPK");
        tpk.performClick(page.getPreferenceScreen());
        // The dialog is created through the looper, so getDialog would be null without this idle.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) tpk.getDialog();
        ((CheckBox) dialog.findViewById(R.id.tpk_enabledCheckBox)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.tpk_locationIdEdit)).setText("SKLEP-7");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // The defaults, false and an empty string, make an unsaved value fail the assertion
        // instead of throwing.
        assertTrue(app.getSettings().readBooleanOr("TPK", "Enabled", false));
        assertEquals("SKLEP-7", app.getSettings().readStringOr("TPK", "LocationId", ""));
    }

    @Test
    public void theExchangePagesPcMarketWizardSetsUpTheStoreServerExchangeAndRestarts() throws Exception {
        TAppAndroPos app = AppStartTest.startModules();
        // The wizard lives on the data exchange page under the key "Unused/PCMWizard", so the cast
        // below only holds for that key.
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "dataexchange");

        TDialogPreference_PCMRegistration wizard = (TDialogPreference_PCMRegistration) page.findPreference("Unused/PCMWizard");
        wizard.performClick(page.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) wizard.getDialog();
        ((EditText) dialog.findViewById(R.id.lt_pcmr_etPosNumber)).setText("3");
        ((EditText) dialog.findViewById(R.id.lt_pcmr_etHostIp)).setText("127.0.0.1:6200");
        ((EditText) dialog.findViewById(R.id.lt_pcmr_etSyncTime)).setText("15");
        // Confirming saves the three fields and triggers the module restart that the next call
        // waits for.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // the modules restart with the exchange on, then the console screen follows the sync
        Intent next = AppStartTest.waitForStartedActivity(app);
        // The restart ends on the console screen, not the sale or login screen.
        assertEquals(ActivityConsoleView.class.getName(), next.getComponent().getClassName());
        // The POS number goes to the Basic section, while the host text is stored whole, port
        // included, under DataExchange.
        assertEquals("3", app.getSettings().readStringOr("Basic", "PosNo", ""));
        assertEquals("127.0.0.1:6200", app.getSettings().readStringOr("DataExchange", "Host", ""));
        assertEquals("PCMarket", app.getSettings().readStringOr("DataExchange", "ConnectionMode", ""));
        assertTrue(app.getSettings().readBooleanOr("DataExchange", "IsEnabled", false));
    }

    @Test
    public void theCustomerScreensFilesGoToTheStorageChosenOnTheDevicesPage() throws Exception {
        CustomerScreenFtpTest.addCustomerScreen(); // the page shows the category only with a customer screen
        TAppAndroPos app = AppStartTest.startModules();
        // The first entry of getExternalFilesDirs is used; marking it mounted lets it be offered
        // as a storage choice.
        File card = app.getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "devices");

        TwoLinesListPreference storage = (TwoLinesListPreference) page.findPreference("CustomerScreen/Storage");
        storage.performClick(page.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        // The list dialog's rows come from its adapter; row 0 is expected to be the mounted
        // directory above.
        ListView rows = ((AlertDialog) storage.getDialog()).getListView();
        // getView builds a new row view, and the click goes to its twoLinesRow child, which
        // carries the row's click handler.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.twoLinesRow).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The chosen storage is read from the CustomerScreen section as an absolute path, so it
        // must equal card.getAbsolutePath() exactly.
        assertEquals(card.getAbsolutePath(),
                app.getSection("CustomerScreen").readString("Storage", ""));
    }
}
