/*
 * Checks which header groups the settings screen builds from the configuration. groups() starts a
 * new ActivityPreferences after the app's modules are started and reads the group argument of each
 * header it builds, and the tests compare that ordered list before and after settings change.
 */
package pl.com.galnolix.android.andropos.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.PrefsNamespace;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.AppStartTest;

/**
 * The settings screen (the maintenance menu's Settings button) after the app's start: the
 * preference groups it offers follow the configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPreferencesTest {

    private TAppAndroPos app;

    @Before
    public void startApp() {
        app = AppStartTest.startModules(); // what ActivityMain's start thread runs
    }

    /**
     * Builds a new screen on each call, so settings committed earlier in the test are seen; the
     * list keeps header order, which the assertions compare exactly.
     */
    private List<String> groups() {
        ActivityPreferences prefs = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        prefs.onBuildHeaders(headers);
        List<String> groups = new ArrayList<>();
        for (PreferenceActivity.Header h : headers)
            groups.add(h.fragmentArguments.getString("group"));
        return groups;
    }

    @Test
    public void freshInstallOffersTheGroupsOfAPlainTabletAndBackChangesNothing() {
        assertEquals(List.of("general", "devices", "extDb", "loyaltyService", "dataexchange", "exit"), groups());

        ActivityPreferences prefs = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
        prefs.onBackPressed();
        // Back without any change leaves the cancelled result code for the caller.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prefs).getResultCode());
    }

    @Test
    public void kitchenPrinterAndDrsSettingsBringTheirGroups() {
        PrefsNamespace kitchen = app.getPrefs("Kitchen");
        // Each namespace is committed before groups() builds the screen, so the new screen sees
        // both flags.
        kitchen.putBoolean("kitchenActive", true);
        kitchen.commit();
        PrefsNamespace drs = app.getPrefs("DRS");
        drs.putBoolean("DRSCompService", true);
        drs.commit();

        // With both flags on, coupons and gastro are added between loyaltyService and
        // dataexchange, and the other groups keep their order.
        assertEquals(List.of("general", "devices", "extDb", "loyaltyService", "coupons", "gastro", "dataexchange", "exit"), groups());
    }
}
