package app.devicedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static pl.com.galnolix.android.andropos.AppStartTest.QUIET;

import android.content.Context;
import android.content.SharedPreferences;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The maintenance menu's "save settings to the database" and "restore settings from the
 * database": every text, flag and number setting goes to Config group "Preferences" with its
 * type, and comes back with the same type; a setting the backup does not hold is left alone.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesSyncTest {

    @Test
    public void settingsSavedToTheDatabaseComeBackWithTheirTypes() throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        app.initModules(QUIET, null, true, false);
        SharedPreferences prefs = app.getSharedPreferences("sync-test", Context.MODE_PRIVATE);
        prefs.edit().clear()
                .putString("Basic/PosName", "Kasa 2")
                .putBoolean("Basic/CahierShiftMode", true)
                .putInt("Basic/FreezingTime", 90)
                .commit();

        PreferencesSync.backupPreferences("Preferences", prefs, QUIET);
        assertEquals("SKasa 2", app.getDatabase2().readKeyValue("Preferences", "Basic/PosName"));

        prefs.edit().clear().putString("Basic/Added", "po kopii").commit();
        int restored = PreferencesSync.restorePreferences("Preferences", prefs, QUIET);

        assertEquals(3, restored);
        assertEquals("Kasa 2", prefs.getString("Basic/PosName", null));
        assertEquals(true, prefs.getBoolean("Basic/CahierShiftMode", false));
        assertEquals(90, prefs.getInt("Basic/FreezingTime", 0));
        assertEquals("po kopii", prefs.getString("Basic/Added", null));

        PreferencesSync.backupPreferences("Preferences", prefs, QUIET);
        prefs.edit().remove("Basic/Added").commit();
        PreferencesSync.backupPreferences("Preferences", prefs, QUIET);
        assertNull("a removed setting stays in the backup", app.getDatabase2().readKeyValue("Preferences", "Basic/Added"));
        assertFalse(prefs.contains("Basic/Added"));
    }
}
