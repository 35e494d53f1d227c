package pl.com.galnolix.android.andropos.commonui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.progress.ProgressListener;
import app.serial.SerialStore;
import app.ui.PrefsNamespace;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.drs.DrsServerStub;

/**
 * The DRS parameters of the coupons settings page (DRS module bought, the service switched on):
 * registering the till at the DRS server (the stand-in on 127.0.0.1) saves the location, which
 * the app then counts as a registered DRS machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TCompDRSParametersDataTest {

    private static final ProgressListener QUIET = new ProgressListener() {
        @Override public void setStageDescription(String description) { }
        @Override public void setProgress(ProgressUnit unit, int value) { }
        @Override public void release() { }
    };

    /** Waits for an alert box (other than the given dialog) whose message starts so. */
    private static AlertDialog waitForMessage(Dialog other, String start) throws InterruptedException {
        for (int i = 0; i < 1000; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest != other && shadowOf(latest).getMessage() != null
                    && shadowOf(latest).getMessage().toString().startsWith(start))
                return latest;
            Thread.sleep(10);
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("PREFS7 last alert: " + (latest == null ? null : shadowOf(latest).getTitle() + " / " + shadowOf(latest).getMessage()));
        return null;
    }

    @Test
    public void registrationAtTheServerSavesTheLocationTheAppCountsAsRegistered() throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        app.initModules(QUIET, null, true, true); // what ActivityMain's start thread runs
        // this point of sale (a new database has none yet)
        app.getDbHelper().getWritableDatabase()
                .execSQL("INSERT INTO Pos (PosId, Number, Type, PosGroupId, Name, IsActive, ExternalId) VALUES (1, 1, 0, 1, 'Kasa 1', 1, '')");
        // the DRS module as the licence server's parameters grant it, and the service switched on
        app.getRegistration().storeSerialParams(SerialStore.SerialTable.SerialCloud, new String[][] { { "mposDRS", "1" } });
        PrefsNamespace drs = app.getPrefs("DRS");
        drs.putBoolean("DRSCompService", true);
        drs.commit();

        try (DrsServerStub server = new DrsServerStub("LOC-7", "1234")) {
            Bundle args = new Bundle();
            args.putString("group", "coupons");
            Intent intent = new Intent(app, ActivityPreferences.class)
                    .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FragmentPreferences.class.getName())
                    .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
            ActivityPreferences prefs = Robolectric.buildActivity(ActivityPreferences.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            FragmentPreferences page = null;
            for (android.app.Fragment f : prefs.getFragmentManager().getFragments())
                if (f instanceof FragmentPreferences) page = (FragmentPreferences) f;

            TCompDRSParametersData params = (TCompDRSParametersData) page.findPreference("DRS/CompDRSParams");
            params.performClick(page.getPreferenceScreen());
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = params.getDialog();
            assertNotNull("the DRS parameters did not open", dialog);
            ((EditText) dialog.findViewById(R.id.et_compdrs_apiurl)).setText(server.getUrl());
            ((EditText) dialog.findViewById(R.id.et_compdrs_shopid)).setText("LOC-7");
            ((EditText) dialog.findViewById(R.id.et_compdrs_pin)).setText("1234");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // the buttons drop a tap within 1 s of the start
            dialog.findViewById(R.id.btn_compdrs_registration).performClick();

            AlertDialog question = waitForMessage(dialog, "Czy chcesz dokonać rejestracji kasy?");
            assertNotNull("no registration question", question);
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            AlertDialog result = waitForMessage(question, "Rejestracja kasy przebiegła pomyślnie.");
            assertNotNull("no registration result", result);
            assertTrue(server.isConfirmed());
            result.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the settings are saved after the box
            for (int i = 0; i < 500 && !app.isDrsSerialized(); ++i) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(app.isDrsSerialized());
        }
    }
}
