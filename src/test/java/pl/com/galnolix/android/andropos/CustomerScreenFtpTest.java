/*
 * Sets up a presentation display and an FTP server whose root is a temporary folder holding
 * screen/idle and screen/receipt. It writes the CustomerScreen settings that point at that server,
 * then starts the modules. The FTP password is left out of setup, so each test writes the right
 * one ("tajne") or a wrong one before it acts. Two tests press "Test connection" on the devices
 * page and read the result dialog. The third opens a maintenance activity and waits for the sync
 * to copy the server's files into the local storage folder. Teardown destroys any activity, stops
 * the sync and then closes the server.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.Preference;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;

import app.ui.AppContext;
import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.ftp.FtpServerStandIn;

/**
 * The customer screen's FTP server, tested from the devices settings page ("Test connection"), as
 * the operator does it: the page reads CustomerScreen/FTPHost, FTPPort, FTPLogin, FTPPassword and
 * FTPDir, and the customer screen (CustomerScreenSync) connects, logs in and enters the folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerScreenFtpTest {

    /**
     * Holds both the server's root and the local storage folder, so each test starts with empty
     * ones.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private TAppAndroPos app;
    private FtpServerStandIn ftp;
    private File storage;
    /**
     * The bytes of a real PNG: the mirrored copy is compared byte for byte, and the screen must be
     * able to decode it.
     */
    private byte[] logoPng;
    /**
     * Only the mirroring test opens an activity, so this stays null elsewhere and teardown skips
     * it.
     */
    private ActivityController<ActivityMenuMaintenance> screen;

    /** A presentation display, as a POS with a customer screen has. */
    static void addCustomerScreen() throws Exception {
        // The display's name is the same text later written to CustomerScreen/Screen.
        int id = ShadowDisplayManager.addDisplay("w800dp-h480dp", "Ekran klienta");
        // changeDisplay is not public in ShadowDisplayManager, hence the reflection; it takes the
        // display id and a Consumer that edits the display's DisplayConfig.
        Method change = ShadowDisplayManager.class.getDeclaredMethod("changeDisplay", int.class, Consumer.class);
        change.setAccessible(true);
        change.invoke(null, id, (Consumer<DisplayConfig>) c -> {
            c.type = Display.TYPE_EXTERNAL;
            // The OR keeps the display's existing flags and adds the presentation one.
            c.flags |= Display.FLAG_PRESENTATION;
        });
    }

    @Before
    public void startAppWithASecondScreen() throws Exception {
        addCustomerScreen();

        File root = folder.newFolder("ftp");
        new File(root, "screen/idle").mkdirs();
        new File(root, "screen/receipt").mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2x2 bitmap; PNG is lossless, so the quality argument of 100 does not change the bytes.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        logoPng = png.toByteArray();
        Files.write(new File(root, "screen/idle/logo.png").toPath(), logoPng);
        // Two arbitrary bytes: the mirroring test waits for a local file of exactly this length.
        Files.write(new File(root, "screen/receipt/promo.png").toPath(), new byte[] {4, 5});
        // The login and password the server accepts; FTPLogin below matches the login, and
        // FTPPassword is set per test.
        ftp = new FtpServerStandIn(root, "ekran", "tajne");

        app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        AppContext.getSettings().writeString("CustomerScreen", "Screen", "Ekran klienta");
        storage = folder.newFolder("storage");
        AppContext.getSettings().writeString("CustomerScreen", "Storage", storage.getPath());
        AppContext.getSettings().writeString("CustomerScreen", "FTPHost", "127.0.0.1");
        // The server's port is only known once it is running, so it is read from it.
        AppContext.getSettings().writeString("CustomerScreen", "FTPPort", String.valueOf(ftp.getPort()));
        AppContext.getSettings().writeString("CustomerScreen", "FTPLogin", "ekran");
        AppContext.getSettings().writeString("CustomerScreen", "FTPDir", "screen");
        // Committed before startModules, so the modules start with the FTP settings in place.
        AppContext.getSettings().commit();
        AppStartTest.startModules();
    }

    @After
    public void stop() throws Exception {
        // Takes the activity back through its lifecycle in reverse order.
        if (screen != null)
            screen.pause().stop().destroy();
        // The sync is stopped before the server is closed, so its pass does not run against a
        // closed server.
        if (app.getCustomerScreen() != null)
            app.getCustomerScreen().stopSync();
        ftp.close();
    }

    /** Clicks "Test connection" on the devices page and answers the result dialog; its message. */
    private String testConnection() throws Exception {
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "devices");
        Preference test = page.findPreference("CustomerScreen/TestConnection");
        // Calls the preference's click listener directly instead of clicking a view on the page.
        test.getOnPreferenceClickListener().onPreferenceClick(test);
        // the result comes in an info dialog after the progress dialog (same title) is released
        GastroSaleScreenTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing()
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() != null
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().length() > 0);
        // The dialog the wait above settled on: an alert with a message that is not the progress
        // dialog.
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.preferences_customerscreen_test_title), shadowOf(result).getTitle().toString());
        String message = AppStartTest.alertText(result).toString();
        AppStartTest.press(result, DialogInterface.BUTTON_POSITIVE); // the page's thread waits for it
        // Runs the main looper so the dialog's dismissal is handled before the message is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void testConnectionLogsInAndEntersTheSetFolder() throws Exception {
        AppContext.getSettings().writeString("CustomerScreen", "FTPPassword", "tajne");
        AppContext.getSettings().commit();

        assertEquals(app.getString(R.string.preferences_customerscreen_test_success), testConnection());
        // The recorded commands must include the configured login and folder exactly; on failure
        // the whole list is printed.
        assertTrue(ftp.commands().toString(), ftp.commands().contains("USER ekran"));
        assertTrue(ftp.commands().toString(), ftp.commands().contains("CWD screen"));
    }

    @Test
    public void aRefusedLoginIsReportedAsAFailure() throws Exception {
        AppContext.getSettings().writeString("CustomerScreen", "FTPPassword", "zle");
        AppContext.getSettings().commit();

        String message = testConnection();
        // Only the start is compared, as the failure text may be followed by more detail.
        assertTrue(message, message.startsWith(app.getString(R.string.preferences_customerscreen_test_failure)));
    }

    @Test
    public void theCustomerScreenMirrorsTheServersIdleAndReceiptFolders() throws Exception {
        AppContext.getSettings().writeString("CustomerScreen", "FTPPassword", "tajne");
        AppContext.getSettings().commit();
        // A file present only in the local copy; the pass must remove it.
        File stale = new File(storage, "CustomerScreen/idle/old.png");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[] {9});
        // Lets the customer screen draw its window over other apps on the second display.
        ShadowSettings.setCanDrawOverlays(true);

        // a screen of the app opens: the customer screen shows on the second display and its
        // folders are synchronised with the server (the first pass after 10 s)
        screen = Robolectric.buildActivity(ActivityMenuMaintenance.class, new Intent(app, ActivityMenuMaintenance.class)).setup();
        File logo = new File(storage, "CustomerScreen/idle/logo.png");
        File promo = new File(storage, "CustomerScreen/receipt/promo.png");
        // Waits until the file has all its 2 bytes, not just until it exists.
        GastroSaleScreenTest.waitFor(() -> promo.exists() && promo.length() == 2);

        assertArrayEquals(logoPng, Files.readAllBytes(logo.toPath()));
        assertFalse(stale.exists()); // no longer on the server
        // after the pass the customer screen starts again with the first idle image, the new one
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ImageView image = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        GastroSaleScreenTest.waitFor(() -> image.getDrawable() != null);
    }
}
