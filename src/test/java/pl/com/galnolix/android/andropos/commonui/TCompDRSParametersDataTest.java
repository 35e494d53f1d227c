package pl.com.galnolix.android.andropos.commonui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.progress.ProgressListener;
import app.ui.PrefsNamespace;
import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The DRS parameters of the coupons settings page stand behind the DRS licence: on a till whose
 * licence holds no DRS module (the licence server's stand-in refuses every registration), the
 * service is switched off and locked, and its parameters (the registration at the DRS server)
 * can't be opened, even when the setting says the service is on.
 */
@RunWith(RobolectricTestRunner.class)
public class TCompDRSParametersDataTest {

    private static final ProgressListener QUIET = new ProgressListener() {
        @Override public void setStageDescription(String description) { }
        @Override public void setProgress(ProgressUnit unit, int value) { }
        @Override public void release() { }
    };

    @Test
    public void withoutTheDrsModuleTheServiceAndItsRegistrationAreLocked() {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        app.initModules(QUIET, null, true, true); // what ActivityMain's start thread runs
        PrefsNamespace drs = app.getPrefs("DRS");
        drs.putBoolean("DRSCompService", true);
        drs.commit();

        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "coupons");

        SwitchPreference service = (SwitchPreference) page.findPreference("DRS/DRSCompService");
        assertFalse(service.isChecked());
        assertFalse(service.isEnabled());
        assertFalse(page.findPreference("DRS/CompDRSParams").isEnabled());
        assertFalse(app.isDrsSerialized());
    }
}
