package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * PC-Loyalty (online and offline) is a bought module (serial "mposPcLoyalty"). On a device without
 * it the loyalty settings page locks both switches, so the sale screen gets no PC-Loyalty handler.
 */
@RunWith(RobolectricTestRunner.class)
public class SalePcLoyaltyTest {

    @Test
    public void withoutItsLicenceThePcLoyaltySwitchesAreLockedAndNoHandlerStarts() {
        TAppAndroPos app = AppStartTest.startModules(); // what ActivityMain's start thread runs

        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "loyaltyService");
        String notRegistered = app.getString(R.string.prefs_pcloyalty_notSerialized);
        for (String key : new String[] {"LoyaltyService/PcLoyaltyOnline", "LoyaltyService/PcLoyaltyOffline"}) {
            SwitchPreference module = (SwitchPreference) page.findPreference(key);
            assertFalse(key + " can be switched on", module.isEnabled());
            assertEquals(key, notRegistered, module.getSummaryOff());
        }
        assertNull("a PC-Loyalty handler without the licence", TAppAndroPos.getLoyaltySessions().getConfig());
    }
}
