package pl.com.galnolix.android.andropos.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.progress.ProgressListener;
import pl.com.galnolix.android.andropos.GastroSaleScreenTest;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityMain;

/**
 * The start thread's work (TAppAndroPos.initModules) as ActivityMain has it run: the stages it
 * reports, the database it opens, and the licence check that decides whether the program starts.
 */
@RunWith(RobolectricTestRunner.class)
public class TAppAndroPosStartTest {

    static final long DAY_MS = 86400000L;

    /** Collects the stage texts the start reports. */
    static class Stages implements ProgressListener {
        final List<String> texts = new ArrayList<>();
        @Override public void setStageDescription(String description) { texts.add(description); }
        @Override public void setProgress(ProgressUnit unit, int value) { }
        @Override public void release() { }
    }

    static TAppAndroPos installedDaysAgo(int days) {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = System.currentTimeMillis() - days * DAY_MS;
        return app;
    }

    @Test
    public void startInTrialReportsStagesOpensDatabaseAndStarts() {
        TAppAndroPos app = installedDaysAgo(1);
        Stages stages = new Stages();

        app.initModules(stages, null, true, true);

        // the stages in order (the database helper reports its own steps in between)
        List<String> expected = List.of( app.getString(R.string.appctx_stageDatabase)
                                       , app.getString(R.string.appctx_stageLicence)
                                       , app.getString(R.string.appctx_stageModules)
                                       , app.getString(R.string.appctx_stageReady));
        List<String> reported = new ArrayList<>(stages.texts);
        reported.retainAll(expected);
        assertEquals(expected, reported);
        assertEquals(app.getString(R.string.appctx_stageReady), stages.texts.get(stages.texts.size() - 1));
        assertTrue(app.isRunning());
        assertTrue(app.isStarted());
        assertNotNull(app.getDatabase2());
        assertFalse(app.getCurrentDocument().isLimited());
        // no printer set: the factory's spoof printer, behind its lock
        assertEquals(fiscal.printer2.SpoofFiscalPrinter.class,
                ((fiscal.printer2.LockedFiscalPrinter) app.getFiscalPrinter()).getDelegate().getClass());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void startAfterTrialEndsRunningButNotStarted() throws Exception {
        TAppAndroPos app = installedDaysAgo(31);
        Stages stages = new Stages();

        app.initModules(stages, null, true, true);

        // ActivityMain's StartupWaiter goes on (running) and shows the registration panel (not started)
        assertTrue(app.isRunning());
        assertFalse(app.isStarted());
        assertEquals(app.getString(R.string.appctx_stageNotStarted), stages.texts.get(stages.texts.size() - 1));
        // nor does the first-run wizard open in its place (Auxiliary/FirstRun is unset here)
        assertFalse(app.isKioskMode());

        // each launch from the launcher shows the registration panel, the second (its start thread done) as the first
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, ActivityMain.class.getName());
        ActivityMain first = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
        TextView stage = first.findViewById(R.id.main_tvProgress);
        GastroSaleScreenTest.waitFor(() -> first.findViewById(R.id.acty_main_lay1).getVisibility() == View.VISIBLE
                && app.getString(R.string.appctx_stageNotStarted).equals(stage.getText().toString()));
        ActivityMain second = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
        GastroSaleScreenTest.waitFor(() -> second.findViewById(R.id.acty_main_lay1).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
