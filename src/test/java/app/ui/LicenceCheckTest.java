/*
 * Checks the trial-licence logic of AppContext by moving the app's first-install time back.
 * Robolectric's package shadow is used for this, and a fresh activity is passed to checkLicense.
 * Installs 31 days old must be refused with the trial-expired message, installs just under 30 days
 * old pass, and the reported trial end is install time plus 30 days.
 */
package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.galnolix.android.andropos.AppStartTest.QUIET;

import android.app.Activity;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.com.galnolix.android.andropos.R;

/**
 * AppContext.checkLicense on an unregistered device: the 30-day trial counts from the first
 * install and the check refuses once it is over (the registration server's stand-in refuses, so
 * nothing registers the device here).
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000.
     */
    static final long DAY_MS = 86400000L;

    /**
     * Sets the app's firstInstallTime in the shadow package manager to now minus ms, so every
     * later licence check sees an install that old.
     */
    static AppContext installedAgo(long ms) {
        AppContext app = AppContext.getInstance();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = System.currentTimeMillis() - ms;
        return app;
    }

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void expiredTrialIsRefused() {
        // 31 days is past the 30-day trial, so checkLicense must throw.
        AppContext app = installedAgo(31 * DAY_MS);
        try {
            app.checkLicense(QUIET, activity(), "AndroPos", "Galnolix");
            fail("an expired trial must be refused");
        } catch (Exception ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith(app.getString(R.string.appctx_trialExpired)));
            assertTrue(ex.getMessage(), ex.getMessage().contains(" 31."));
        }
        // The refusal must not mark the device as registered.
        assertFalse(app.getDeviceInfoStore().isRegistered());
    }

    @Test
    public void lastTrialDayIsAccepted() throws Exception {
        // 29 days 23 hours is one hour short of 30 days; the check returns false and does not
        // throw.
        AppContext app = installedAgo(29 * DAY_MS + 23 * 3600000L);
        assertFalse(app.checkLicense(QUIET, activity(), "AndroPos", "Galnolix"));
    }

    @Test
    public void trialEndsThirtyDaysAfterInstall() {
        AppContext app = installedAgo(10 * DAY_MS);
        long end = app.getTrialEnd().toDate().getTime();
        // Installed 10 days ago, so the end is 30 − 10 = 20 days from now; 60 s of tolerance
        // covers the time the test itself takes.
        long expected = System.currentTimeMillis() + 20 * DAY_MS;
        assertTrue(Math.abs(end - expected) < 60000L);
    }
}
