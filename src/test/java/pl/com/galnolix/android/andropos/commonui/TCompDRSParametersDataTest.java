package pl.com.galnolix.android.andropos.commonui;

import static org.junit.Assert.assertFalse;

import android.os.Looper;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.PrefsNamespace;
import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.AppStartTest;

/**
 * The DRS parameters of the coupons settings page stand behind the DRS licence: on a till whose
 * licence holds no DRS module (the licence server's stand-in refuses every registration), the
 * service is switched off and locked, and its parameters (the registration at the DRS server)
 * can't be opened, even when the setting says the service is on.
 */
@RunWith(RobolectricTestRunner.class)
public class TCompDRSParametersDataTest {

    @Test
    public void withoutTheDrsModuleTheServiceAndItsRegistrationAreLocked() {
        TAppAndroPos app = AppStartTest.startModules(); // what ActivityMain's start thread runs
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
