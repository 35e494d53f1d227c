package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.progress.ProgressListener;
import app.ui.AppContext;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The app's start as the launcher runs it, installed and its first run done (a fresh install's
 * first-run wizard: ScreenResultsTest): the application class from the manifest, the
 * launcher activity (ActivityMain) resolved from the manifest's MAIN/LAUNCHER filter, its start
 * thread, and the login screen it opens. Then the demo data goes in as the maintenance menu
 * inserts it, and its default operator (1, Jan Kowalski, cashier, password "1") logs in from the
 * list, which opens the screen of a cashier: the sale screen.
 * The app's classes are named by class name so that this test compiles while they are still out of
 * the build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AppStartTest {
    static final String ACTIVITIES = "pl.com.galnolix.android.andropos.activities.";
    static final long TIMEOUT_MS = 60_000;

    @Test
    public void launcherShowsLoginAndDefaultOperatorReachesRoleScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("pl.com.galnolix.android.andropos.main.TAppAndroPos", app.getClass().getName());
        // Robolectric plays no sound files: every clip the app plays lasts 10 ms here
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(10, 0));
        // installed today, its first run done (the wizard's path from a fresh install: ScreenResultsTest)
        installed(app);

        // the launcher's view of the app
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        String launcher = found.get(0).activityInfo.name;
        assertEquals(ACTIVITIES + "ActivityMain", launcher);
        launch.setClassName(app, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity main = controller(launcher, launch).setup().get();
        // the start screen shows the program's version (the manifest's versionName)
        assertEquals("1.0.0.0", ((android.widget.TextView) main.findViewById(R.id.main_tvAppVersion)).getText().toString());

        // the start thread runs; StartupWaiter then opens the login screen (operator list)
        Intent next = waitForStartedActivity(app);
        assertEquals(ACTIVITIES + "ActivityLoginSel", next.getComponent().getClassName());
        ActivityController<? extends Activity> loginController = controller(next.getComponent().getClassName(), next).setup();
        Activity login = loginController.get();
        ListView list = login.findViewById(R.id.listLoginOperators);
        assertNotNull(list);

        // demo data, as the maintenance menu inserts it; the list is read again on resume
        insertDemoData(app, login);
        loginController.pause().resume();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while ((list.getAdapter() == null || list.getAdapter().getCount() == 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no operator in the list", list.getAdapter().getCount() > 0);

        // the default operator taps the list and gives the password; a cashier reaches the sale screen
        Intent roleScreen = logIn(app, login, list, 0, "1");
        assertEquals(ACTIVITIES + "ActivitySale", roleScreen.getComponent().getClassName());
    }

    /** ActivityMain made anew in the running process (the launcher again, a rotation): each launch reaches the login, as the first does. */
    @Test
    public void secondAndThirdLaunchInOneProcessReachTheLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installed(app);
        for (int launch = 1; launch <= 3; launch++) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, ACTIVITIES + "ActivityMain");
            controller(ACTIVITIES + "ActivityMain", intent).setup();
            assertEquals("launch " + launch, ACTIVITIES + "ActivityLoginSel", waitForStartedActivity(app).getComponent().getClassName());
        }
    }

    /** The demo database (operator 1 Jan Kowalski, login "kasjer", password "1", cashier), as the maintenance menu inserts it. */
    public static void insertDemoData(Application app, Activity activity) throws Exception {
        Object dbHelper = app.getClass().getMethod("createDbHelper", Activity.class, ProgressListener.class)
                .invoke(app, activity, QUIET);
        SQLiteDatabase db = (SQLiteDatabase) dbHelper.getClass().getMethod("getWritableDatabase").invoke(dbHelper);
        dbHelper.getClass().getMethod("populateDatabase", SQLiteDatabase.class, Context.class, ProgressListener.class, String.class)
                .invoke(dbHelper, db, app, QUIET, "");
    }

    public static final ProgressListener QUIET = new ProgressListener() {
        @Override public void setStageDescription(String description) { }
        @Override public void setProgress(ProgressUnit unit, int value) { }
        @Override public void release() { }
    };

    /**
     * The app as installed on a device today whose first run is done: the 30-day trial counts from
     * the install time (Robolectric leaves it at 0; the licence check stays in force) and the
     * first-run wizard has written Auxiliary/FirstRun false, so the launcher opens the login screen.
     */
    public static void installed(Application app) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        AppContext.getSettings().writeBoolean("Auxiliary", "FirstRun", false);
        AppContext.getSettings().flush();
    }

    /** The start's module step, as ActivityMain's start thread runs it, on a device installed today (the trial runs; the licence check stays in force). */
    public static TAppAndroPos startModules() {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        installed(app);
        app.initModules(QUIET, null, true, true);
        return app;
    }

    /** The fiscal printer of the settings: that type on its stand-in at "host;port" (the start's PrinterFactory makes it). */
    static void fiscalPrinter(String deviceType, String address) {
        AppContext.getSettings().writeString("FiscalPrinter", "DeviceType", deviceType);
        AppContext.getSettings().writeString("FiscalPrinter", "Port", "TCPIP:" + address);
        AppContext.getSettings().flush();
    }

    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> controller(String className, Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
        return Robolectric.buildActivity(cls, intent);
    }

    /** The dialog of the dialog fragment now shown on the activity. */
    /** The operator of the login list's row taps it and gives the password: the screen the login starts. */
    static Intent logIn(Application app, Activity login, ListView list, int row, String pass) throws InterruptedException {
        shadowOf(app).clearNextStartedActivities();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        GastroSaleScreenTest.idle();
        Dialog password = shownDialog((FragmentActivity) login);
        ((EditText) password.findViewById(R.id.lt_dlg_password_pass)).setText(pass);
        password.findViewById(R.id.dlg_mem_btnOk).performClick();
        return waitForStartedActivity(app);
    }

    static Dialog shownDialog(FragmentActivity activity) {
        Dialog alert = null; // the app's alert (MessageDialog) only when no other dialog is shown
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                if (!(f instanceof app.dialogs.MessageDialog))
                    return ((DialogFragment) f).getDialog();
                alert = ((DialogFragment) f).getDialog();
            }
        }
        if (alert != null)
            return alert;
        throw new AssertionError("no dialog shown");
    }

    /** The latest alert: the app's MessageDialog (TAlertUIDialog on a FragmentActivity) or else the latest AlertDialog. */
    static Dialog latestAlert() {
        Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return latest != null && latest.findViewById(R.id.ltdlgmem_custom_message) != null
                ? latest : org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The text of an alert that latestAlert gave. */
    static String alertText(Dialog alert) {
        android.widget.TextView text = alert.findViewById(R.id.ltdlgmem_custom_message);
        return text != null ? text.getText().toString() : String.valueOf(shadowOf((android.app.AlertDialog) alert).getMessage());
    }

    /** Presses an alert's button as a user would: BUTTON_POSITIVE is the MessageDialog's OK, BUTTON_NEGATIVE its cancel. */
    static void press(Dialog alert, int button) {
        if (alert instanceof android.app.AlertDialog)
            ((android.app.AlertDialog) alert).getButton(button).performClick();
        else
            alert.findViewById(button == android.content.DialogInterface.BUTTON_POSITIVE ? R.id.dlg_mem_btnOk : R.id.dlg_mem_btnCancel).performClick();
    }

    /** Runs the main looper (where the app's threads post their UI work) until an activity is started. */
    static Intent waitForStartedActivity(Application app) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started within " + TIMEOUT_MS + " ms");
    }
}
