package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Limited-use mode: when the licence data in the serial store say that the basic subscription
 * ("abonament") has ended, the start screen opens the limited-use screen instead of the login, and
 * that screen gives the reason.
 * The app's classes are named by class name so that this test compiles while they are still out of
 * the build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LimitedProgramUseTest {

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void endedSubscriptionOpensLimitedUseScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a fresh install (within the trial), whose basic subscription ended on 2020-01-01, as the
        // licence server's answer is kept in the serial store
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        Object store = app.getClass().getMethod("getDeviceInfoStore").invoke(app);
        Class tables = Class.forName("app.serial.SerialStore$SerialTable");
        store.getClass().getMethod("storeSerialParams", tables, String[][].class)
                .invoke(store, Enum.valueOf(tables, "SerialRalteDex"), new String[][] {{"DataUpgrade", "20200101"}});

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, AppStartTest.ACTIVITIES + "ActivityMain");
        AppStartTest.controller(AppStartTest.ACTIVITIES + "ActivityMain", launch).setup();

        Intent next = AppStartTest.waitForStartedActivity(app);
        assertEquals(AppStartTest.ACTIVITIES + "ActivityLimitedProgramUse", next.getComponent().getClassName());
        Activity limited = AppStartTest.controller(next.getComponent().getClassName(), next).setup().get();
        TextView reason = limited.findViewById(R.id.activity_limitedprogramuse_reason);
        assertEquals(app.getString(R.string.activity_limitedprogramuse_abonamentexceed), reason.getText().toString());
    }
}
