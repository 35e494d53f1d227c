package app.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.db.PosDatabase2;
import app.devicedb.AndroPosDbHelper;
import app.util.ResultCallback;
import device2.DeviceTypeDetector;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.galnolix.android.andropos.AppStartTest;
import pl.com.galnolix.android.andropos.activities.ActivityMain;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.k17.K17PortServiceStandIn;

/**
 * The maintenance menu's archive to a folder and restore from it, with the backup manager the
 * app builds at start: the database goes to Backup/bkp_<time> in the chosen folder, and a
 * restore brings it back in place of the live one at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupToFolderTest {

    /**
     * Serves as the folder chosen for the archive; JUnit creates it fresh for each test and
     * deletes it afterwards.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private final AppLogger logger = Loggers.createConsole();

    /** Runs the main looper and confirms each message box until the operation reports back. */
    private static void await(CountDownLatch done) throws InterruptedException {
        // Polls for up to 30 seconds. On each pass it runs the main looper's queued work and
        // presses the positive button of the latest showing dialog, so that confirmation prompts
        // never stall the operation. The 20 ms sleep gives background work time to run. The final
        // idle runs anything posted after the latch reached zero.
        long end = System.currentTimeMillis() + 30000;
        while (done.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both outcomes count the latch down, so await returns either way. Only onSuccess sets the
     * flag, so a failure shows up as a false flag rather than a timeout.
     */
    private static ResultCallback callback(final CountDownLatch done, final AtomicBoolean ok) {
        return new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                ok.set(true);
                done.countDown();
            }

            @Override
            public void onFailure(Object error) {
                done.countDown();
            }
        };
    }

    /**
     * Opens its own helper and closes it in finally, so the database is not held open between the
     * test's reads and the backup operations.
     */
    private String shopName(TAppAndroPos app) throws Exception {
        AndroPosDbHelper helper = new AndroPosDbHelper(app, null, logger, null);
        try {
            return new PosDatabase2(helper, logger).readKeyValue("DaneSklepu", "name");
        } finally {
            helper.close();
        }
    }

    private void setShopName(TAppAndroPos app, String name) throws Exception {
        AndroPosDbHelper helper = new AndroPosDbHelper(app, null, logger, null);
        new PosDatabase2(helper, logger).writeTriple("DaneSklepu", "name", name);
        helper.close();
    }

    @Test
    public void databaseArchivedToAFolderIsBroughtBackByTheRestore() throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        app.getFilesDir();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BackupController backup = app.getBackupManager();
        // Marks the database state that the archive captures.
        setShopName(app, "Sklep przed kopią");

        CountDownLatch archived = new CountDownLatch(1);
        AtomicBoolean archivedOk = new AtomicBoolean();
        backup.backupToFile(card.getRoot(), activity, progress -> { }, callback(archived, archivedOk));
        await(archived);
        assertTrue("the archive reported a failure", archivedOk.get());
        // The archive must produce exactly one copy directory under Backup in the chosen folder,
        // and that directory must contain AndroPos.db.
        File[] copies = new File(card.getRoot(), "Backup").listFiles();
        assertEquals(1, copies.length);
        assertTrue(new File(copies[0], "AndroPos.db").isFile());

        setShopName(app, "Sklep po kopii");

        CountDownLatch restored = new CountDownLatch(1);
        AtomicBoolean restoredOk = new AtomicBoolean();
        backup.restoreFromFile(copies[0], activity, false, callback(restored, restoredOk), true);
        await(restored);
        assertTrue("the restore reported nothing", restoredOk.get());
        // Right after the restore, the name written after the archive is still read, so the
        // restore has not yet touched the live database.
        assertEquals("the live database is replaced only at the next start", "Sklep po kopii", shopName(app));

        // Calling setBackupEntries with the data directory and printer types plays the next start.
        // isReloaded then reports that the staged copy was applied, and the name goes back to the
        // archived value.
        backup.setBackupEntries(app.getApplicationInfo().dataDir, app.getPrinterTypes());
        assertTrue(backup.isReloaded());
        assertEquals("Sklep przed kopią", shopName(app));
    }

    /**
     * On a K17 terminal the archive carries the line layouts of the terminal's port service, and
     * the first start after a restore (the launcher's start thread) gives them back to it.
     */
    @Test
    public void k17PortLayoutsOfARestoredArchiveGoBackToThePortServiceAtTheNextStart() throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        AppStartTest.installed(app);
        app.getDeviceInfo().setDeviceType(DeviceTypeDetector.DeviceType.K17_Next);
        ComponentName portService = new ComponentName("pl.aldelin.k17jsrv", "pl.aldelin.k17jsrv.K17JService");
        K17PortServiceStandIn archived = new K17PortServiceStandIn();
        archived.setLayout(1, 5, 8, 1, 0);
        shadowOf(app).setComponentNameAndServiceForBindService(portService, archived);
        app.onCreate(); // the program as it is created on a K17, with that terminal's backup manager
        app.getFilesDir();
        setShopName(app, "Sklep");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BackupController backup = app.getBackupManager();
        CountDownLatch archivedDone = new CountDownLatch(1);
        backup.backupToFile(card.getRoot(), activity, progress -> { }, callback(archivedDone, new AtomicBoolean()));
        await(archivedDone);
        CountDownLatch restored = new CountDownLatch(1);
        backup.restoreFromFile(new File(card.getRoot(), "Backup").listFiles()[0], activity, true, callback(restored, new AtomicBoolean()), true);
        await(restored);

        // the next start (the restore's callback restarts the program), the port service reset meanwhile
        K17PortServiceStandIn terminal = new K17PortServiceStandIn();
        shadowOf(app).setComponentNameAndServiceForBindService(portService, terminal);
        app.onCreate();
        Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN).setClassName(app, ActivityMain.class.getName())).setup();
        // Starting ActivityMain sets off the start thread. The loop drives the looper for up to 60
        // seconds until the application reports that it is running.
        long end = System.currentTimeMillis() + 60000;
        while (!app.isRunning() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertArrayEquals(new int[]{5, 8, 1, 0}, terminal.layout(1));
    }
}
