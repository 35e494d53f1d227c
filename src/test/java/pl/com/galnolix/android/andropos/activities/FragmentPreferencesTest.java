package pl.com.galnolix.android.andropos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.AppStartTest;

/**
 * The settings page of the "general" header, opened from the settings screen after the app's
 * start: a value it corrects is the value the app reads.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentPreferencesTest {

    private TAppAndroPos app;

    @Before
    public void startApp() {
        app = AppStartTest.startModules(); // what ActivityMain's start thread runs
    }

    /** The settings page of one header (its "group" argument), as the settings screen opens it. */
    public static FragmentPreferences openPage(TAppAndroPos app, String group) {
        Bundle args = new Bundle();
        args.putString("group", group);
        Intent intent = new Intent(app, ActivityPreferences.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FragmentPreferences.class.getName())
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
        ActivityPreferences prefs = Robolectric.buildActivity(ActivityPreferences.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentPreferences page = null;
        for (android.app.Fragment f : prefs.getFragmentManager().getFragments())
            if (f instanceof FragmentPreferences) page = (FragmentPreferences) f;
        return page;
    }

    @Test
    public void generalPageRaisesATooShortScreenFreezeTimeToTheMinimumTheAppReads() {
        FragmentPreferences page = openPage(app, "general");

        EditTextPreference freezingTime = (EditTextPreference) page.findPreference("Basic/FreezingTime");
        // the operator types 5 seconds: the page refuses it and puts the minimum, 10, in its place
        assertFalse(freezingTime.getOnPreferenceChangeListener().onPreferenceChange(freezingTime, "5"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("10", app.getPrefs("Basic").readStringOr("FreezingTime", "0"));
    }
}
