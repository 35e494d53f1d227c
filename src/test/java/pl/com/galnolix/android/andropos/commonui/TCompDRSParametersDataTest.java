package pl.com.galnolix.android.andropos.commonui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.progress.ProgressListener;
import app.ui.PrefsNamespace;
import pl.com.galnolix.android.andropos.activities.ActivityPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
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

        SwitchPreference service = (SwitchPreference) page.findPreference("DRS/DRSCompService");
        assertFalse(service.isChecked());
        assertFalse(service.isEnabled());
        assertFalse(page.findPreference("DRS/CompDRSParams").isEnabled());
        assertFalse(app.isDrsSerialized());
    }
}
