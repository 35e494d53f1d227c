package pl.com.galnolix.android.andropos.main;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Boot and shutdown broadcasts (TBroadcastReceivers, as the manifest registers it): on shutdown
 * the screen in front closes; off K17 devices a boot starts nothing.
 * Classes are named by class name so that this test compiles while they are still out of the
 * build.
 */
@RunWith(RobolectricTestRunner.class)
public class TBroadcastReceiversTest {

    private static BroadcastReceiver receiver() throws Exception {
        return (BroadcastReceiver) Class.forName("pl.com.galnolix.android.andropos.main.TBroadcastReceivers")
                .getDeclaredConstructor().newInstance();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void shutdownClosesTheScreenInFront() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends Activity> screen = (Class<? extends Activity>)
                Class.forName("pl.com.galnolix.android.andropos.activities.ActivityLimitedProgramUse");
        Activity inFront = Robolectric.buildActivity(screen).setup().get();

        receiver().onReceive(app, new Intent("android.intent.action.ACTION_SHUTDOWN"));

        assertTrue(inFront.isFinishing());
    }

    @Test
    public void bootStartsNothingOffK17() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        receiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
