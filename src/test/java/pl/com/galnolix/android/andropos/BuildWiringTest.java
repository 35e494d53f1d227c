/*
 * Checks under Robolectric that the build's generated R class, its manifest and its resources fit
 * together. It reads the package name and the app_name string, and looks up the main activity's
 * manifest entry.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The build's own wiring: R made by aapt, the manifest read by Robolectric, a resource resolved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildWiringTest {
    @Test
    public void manifestAndResourcesResolve() throws Exception {
        // This is a plain Application, as @Config sets it, not the manifest's own application
        // class.
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("pl.com.galnolix.android.andropos", app.getPackageName());
        // R.string.app_name must resolve through the generated R to the text "AndroPOS".
        assertEquals("AndroPOS", app.getString(R.string.app_name));
        // If the activity is not declared in the manifest, getActivityInfo throws
        // NameNotFoundException, so the test fails before the assertion below.
        ActivityInfo main = app.getPackageManager().getActivityInfo(
                new android.content.ComponentName(app, "pl.com.galnolix.android.andropos.activities.ActivityMain"),
                PackageManager.GET_META_DATA);
        assertNotNull(main);
    }
}
