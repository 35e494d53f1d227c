/*
 * Robolectric tests that start the app once per test, insert the demo data and log the demo
 * cashier in, then drive the maintenance menu's buttons, the settings screen and the first-run
 * wizard screens. Each test calls a menu handler directly, runs the main looper until the dialogs
 * or background work have answered, and then checks the next started activity's intent, the
 * dialog's views or rows in the app's SQLite database. The static helpers poll the looper with a
 * time limit, confirm alerts and click list rows, so several tests can share one waiting pattern.
 * The field `app` is set before each test, and every window is closed after it.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.TabHost;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;


import app.ui.AppContext;
import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.ActivityPreferences;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraFirstUser;
import pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraWelcomeScreen;

/** The maintenance menu, the settings and the first-run wizard, each opened after the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = {MaintenanceScreensTest.RealTabHost.class, MaintenanceScreensTest.RealTabSpec.class})
public class MaintenanceScreensTest {
    /** Robolectric's own TabHost shadow keeps the tabs off the TabWidget; here the real TabHost runs, as on a device. */
    @Implements(TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup { }

    // Registered in @Config next to RealTabHost; it declares no methods, so the tab specs are
    // built by TabHost's own framework code and not by the library's tab shadow.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec { }

    // The application Robolectric creates for the current test; startApp sets it, and tests use it
    // to build intents, read string resources and reach the files folder.
    private Application app;

    @Before
    public void startApp() throws Exception {
        // Must come first: every later step in the set-up needs this application instance.
        app = RuntimeEnvironment.getApplication();
        AppStartTest.installed(app);
        // The main activity is named by a class-name string rather than a class literal; NEW_TASK
        // makes the start look like a launcher's.
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, AppStartTest.ACTIVITIES + "ActivityMain")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() runs the activity through create, start and resume; the activity is kept because
        // insertDemoData needs it.
        Activity main = AppStartTest.controller(AppStartTest.ACTIVITIES + "ActivityMain", launch).setup().get();
        AppStartTest.waitForStartedActivity(app); // the start thread has run: the login screen is next
        // the demo cashier logs in: with an operator the menu has all its tabs, not only QualaTra
        AppStartTest.insertDemoData(app, main);
        // Operator id 1 is looked up only after insertDemoData has run, so this call must stay
        // after it.
        TAppAndroPos.getApp().setOperator(TAppAndroPos.getApp().getDatabase().findOperatorById(1), decimal.Amounts.parse("0"));
        // The start-up queued the login screen's intent; clearing the queue makes
        // getNextStartedActivity in a test return only what that test started.
        shadowOf(app).clearNextStartedActivities();
    }

    /** The menus' windows go with the test: their TabHosts carry this class's shadow, which later classes lack. */
    @After
    public void closeWindows() {
        // With a null token the call closes every window the global window manager holds, not only
        // those of one activity.
        android.view.WindowManagerGlobal.getInstance().closeAll(null, null, null);
    }

    @Test
    public void maintenanceMenuShowsFiveTabsAndTabsSwitchPages() {
        // Built directly rather than through openMenu, because this test needs no authorization.
        ActivityMenuMaintenance menu = Robolectric.buildActivity(ActivityMenuMaintenance.class,
                new Intent(app, ActivityMenuMaintenance.class)).setup().get();
        TabHost tabs = menu.findViewById(android.R.id.tabhost);
        ViewPager pager = menu.findViewById(R.id.acty_menu_pager);
        // Five tabs appear only because the set-up logged an operator in.
        assertEquals(5, tabs.getTabWidget().getTabCount());
        tabs.setCurrentTab(3); // Reports
        // Idling runs the work the tab change posted, so the pager has moved before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Tab and page share their index: tab 3 selects page 3.
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(2); // Lists: the tab follows the page
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tabs.getCurrentTab());
    }

    @Test
    public void settingsButtonOpensPreferencesWithTheirGroups() {
        ActivityMenuMaintenance menu = Robolectric.buildActivity(ActivityMenuMaintenance.class,
                new Intent(app, ActivityMenuMaintenance.class)).setup().get();
        // The handler receives the real settings button view.
        menu.onBtnSettings(menu.findViewById(R.id.btnSettingsService));
        // Robolectric records the intent without starting the activity, so the test builds the
        // next screen itself from that intent.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityPreferences.class.getName(), next.getComponent().getClassName());

        ActivityPreferences prefs = Robolectric.buildActivity(ActivityPreferences.class, next).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        // onBuildHeaders fills the list it is given; each header carries its group name under the
        // "group" key of its fragment arguments.
        prefs.onBuildHeaders(headers);
        List<String> groups = new ArrayList<>();
        for (PreferenceActivity.Header h : headers) groups.add(h.fragmentArguments.getString("group"));
        // Only membership is checked, so the headers' order and any other groups do not matter.
        assertTrue(groups.contains("general"));
        assertTrue(groups.contains("devices"));
        assertTrue(groups.contains("exit"));
        // no kitchen printing in a fresh install: the gastro group is filtered out
        assertTrue(!groups.contains("gastro"));
    }

    @Test
    public void welcomeScreenConfigureOpensFirstOperatorScreen() {
        Activity welcome = Robolectric.buildActivity(ActivityQualaTraWelcomeScreen.class,
                new Intent(app, ActivityQualaTraWelcomeScreen.class)).setup().get();
        // A real click runs the button's listener, as a tap on the screen would.
        welcome.findViewById(R.id.lt_ncw_btnConfigure).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ActivityQualaTraFirstUser.class.getName(), next.getComponent().getClassName());
    }
    // Builds the menu and then marks the auth handler as authorized, so the button handlers the
    // tests call next find the user already authorized.
    ActivityMenuMaintenance openMenu() {
        ActivityMenuMaintenance menu = Robolectric.buildActivity(ActivityMenuMaintenance.class,
                new Intent(app, ActivityMenuMaintenance.class)).setup().get();
        TAppAndroPos.getInstance().getAuthHandler().setAuthorized(true);
        return menu;
    }

    /** Types the shop's name, city, zip code and tax id into the shop data dialog. */
    private static void enterShopData(android.app.Dialog dialog) {
        ((android.widget.EditText) dialog.findViewById(R.id.et_name)).setText("Sklep Testowy");
        ((android.widget.EditText) dialog.findViewById(R.id.et_city)).setText("Kraków");
        ((android.widget.EditText) dialog.findViewById(R.id.et_zipcode)).setText("30-001");
        ((android.widget.EditText) dialog.findViewById(R.id.et_nip)).setText("5250001009");
    }

    // Polls up to 1000 times, idling the main looper and sleeping 10 ms each time, which gives
    // background threads about ten seconds to post their results. It never fails on a timeout; the
    // caller's assertion that follows reports the failure.
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs whatever was posted while the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits for a showing alert that differs from `before`, presses its positive button and
    // returns it. The returned dialog can be passed to the next call, so a second question is told
    // apart from the first one while that first alert is still the latest.
    static android.app.Dialog answerYes(android.app.Dialog before) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        android.app.Dialog[] shown = new android.app.Dialog[1];
        // The assignment runs on every poll. With `before` null, any showing alert matches.
        idleUntil(() -> (shown[0] = AppStartTest.latestAlert()) != null
                && shown[0] != before && shown[0].isShowing());
        AppStartTest.press(shown[0], android.content.DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        return shown[0];
    }

    @Test
    public void shopInfoButtonSavesTheEditedShopData() throws Exception {
        ActivityMenuMaintenance menu = openMenu();
        // The tests call the handlers with a null view instead of a button.
        menu.onBtnShopInfo(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The shop data dialog is found on the menu through the shared helper.
        android.app.Dialog dialog = AppStartTest.shownDialog(menu);
        enterShopData(dialog);
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        // Closing may come from posted work, so the test polls until the dialog is gone and does
        // not rely on a single idle.
        idleUntil(() -> !dialog.isShowing());
        assertTrue("the shop data dialog stayed open", !dialog.isShowing());
        app.db.PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // Each field is read back from the "DaneSklepu" section by its own key.
        assertEquals("Sklep Testowy", db.readKeyValue("DaneSklepu", "name"));
        assertEquals("Kraków", db.readKeyValue("DaneSklepu", "city"));
        assertEquals("30-001", db.readKeyValue("DaneSklepu", "zipcode"));
        assertEquals("5250001009", db.readKeyValue("DaneSklepu", "nip"));
        // opened again, the dialog shows what was saved
        menu.onBtnShopInfo(null);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog again = AppStartTest.shownDialog(menu);
        assertEquals("Sklep Testowy", ((android.widget.EditText) again.findViewById(R.id.et_name)).getText().toString());
        assertEquals("5250001009", ((android.widget.EditText) again.findViewById(R.id.et_nip)).getText().toString());
        assertEquals("Kraków", ((android.widget.EditText) again.findViewById(R.id.et_city)).getText().toString());
        assertEquals("30-001", ((android.widget.EditText) again.findViewById(R.id.et_zipcode)).getText().toString());
    }

    @Test
    public void shopInfoDialogOpensWhenTheShopDataCannotBeReadAndRefusesToSave() throws Exception {
        ActivityMenuMaintenance menu = openMenu();
        // the shop data and the contact are kept in Config: without it, reading them fails
        TAppAndroPos.getInstance().getDbHelper().getWritableDatabase().execSQL("ALTER TABLE Config RENAME TO ConfigAside");
        // The dialog still opens even though reading the shop data fails.
        menu.onBtnShopInfo(null);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = AppStartTest.shownDialog(menu);
        enterShopData(dialog);
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        // A single idle is enough here, because the refusal shows its warning without waiting on
        // other work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the shop data dialog closed", dialog.isShowing());
        // The latest alert carries the app's database warning string, compared to the resource
        // text.
        assertEquals(app.getString(R.string.app_DbShopInfoWarning), AppStartTest.alertText(AppStartTest.latestAlert()));
    }

    @Test
    public void clearAndDemoButtonPutsTheDemoDataBack() throws Exception {
        ActivityMenuMaintenance menu = openMenu();
        android.database.sqlite.SQLiteDatabase sql = TAppAndroPos.getInstance().getDbHelper().getReadableDatabase();
        // Every product is deleted, so the count of five afterwards can come only from the demo
        // script running again.
        sql.execSQL("DELETE FROM Product");
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(sql, "Product"));
        menu.onBtnServiceDbCreateDemo(null);
        // The clean-up asks two questions in turn; the first confirmed dialog is passed on so the
        // second wait skips it.
        android.app.Dialog first = answerYes(null);
        android.app.Dialog second = answerYes(first);
        // the closing notice: the demo data is in
        idleUntil(() -> AppStartTest.latestAlert() != second);
        // the demo script's five products and its one cashier, whom the clean-up logged out
        assertEquals(5, android.database.DatabaseUtils.queryNumEntries(sql, "Product"));
        // Exactly one operator with that login, so the demo cashier was inserted once and not
        // duplicated.
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(sql, "Operator", "LoginName = 'kasjer'"));
        // The operator logged in by the set-up is gone after the clean-up.
        assertTrue(TAppAndroPos.getApp().getOperator() == null);
    }
    // Depth-first search in child order: the view itself is checked first, and the first
    // AbsListView found is returned; null when the tree has none.
    static android.widget.AbsListView findList(android.view.View v) {
        if (v instanceof android.widget.AbsListView) return (android.widget.AbsListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.AbsListView found = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void logViewerOpensTheLogFileChosen() throws Exception {
        // the app's logger writes to the console here: a log file as a device keeps it in files/log
        java.io.File folder = new java.io.File(app.getFilesDir(), "log");
        // mkdirs creates the "log" folder under the files folder if it is not there yet.
        folder.mkdirs();
        // Two lines written as UTF-8; the viewer later shows each line as one row.
        java.nio.file.Files.write(new java.io.File(folder, "operacje.log").toPath(),
                "Zalogowano operatora Jan Kowalski\nRaport dobowy, operator 1\n".getBytes("UTF-8"));
        ActivityMenuMaintenance menu = openMenu();
        menu.onBtnPreviewLogs(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The file list is the first list inside the dialog's window.
        android.widget.AbsListView files = findList(AppStartTest.shownDialog(menu).getWindow().getDecorView());
        int pos = -1;
        // The loop keeps the last row whose text contains the file name; -1 remains if none
        // matches.
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (String.valueOf(files.getAdapter().getItem(i)).contains("operacje.log")) pos = i;
        assertTrue("the log file is not listed", pos >= 0);
        // The row's view comes from the adapter itself, so the list's item click listener gets a
        // real view, position and id.
        files.performItemClick(files.getAdapter().getView(pos, null, files), pos, files.getAdapter().getItemId(pos));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(pl.com.galnolix.android.andropos.activities.ActivityFileView.class.getName(), next.getComponent().getClassName());
        // The viewer is built from the recorded intent, which carries the chosen file.
        Activity view = Robolectric.buildActivity(pl.com.galnolix.android.andropos.activities.ActivityFileView.class, next).setup().get();
        android.widget.AbsListView shown = findList(view.getWindow().getDecorView());
        // The rows may arrive only after setup, so the test waits for both lines to be listed.
        idleUntil(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 2);
        assertEquals(2, shown.getAdapter().getCount());
        // Row 0 is the first line of the file, without its line break.
        assertEquals("Zalogowano operatora Jan Kowalski", shown.getAdapter().getItem(0));
    }

    @Test
    public void logViewerClosesWithItsCancelKey() throws Exception {
        java.io.File folder = new java.io.File(app.getFilesDir(), "log");
        folder.mkdirs();
        java.nio.file.Files.write(new java.io.File(folder, "zdarzenia.log").toPath(), "Start programu\n".getBytes("UTF-8"));
        ActivityMenuMaintenance menu = openMenu();
        menu.onBtnPreviewLogs(null);
        shadowOf(Looper.getMainLooper()).idle();
        // chooseListItem clicks the first row that names the file.
        chooseListItem(AppStartTest.shownDialog(menu), "zdarzenia.log");
        Activity view = Robolectric.buildActivity(pl.com.galnolix.android.andropos.activities.ActivityFileView.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // the screen runs full-screen as the menu does: its own [Anuluj] key (onBtnCancel) takes the user back
        java.util.ArrayList<android.view.View> keys = new java.util.ArrayList<>();
        // Searches the whole window for views whose text equals the app's cancel string.
        view.getWindow().getDecorView().findViewsWithText(keys, app.getString(R.string.app_cancel), android.view.View.FIND_VIEWS_WITH_TEXT);
        // Exactly one such key, so the click below cannot hit another view.
        assertEquals(1, keys.size());
        keys.get(0).performClick();
        // Clicking it finishes the viewer.
        assertTrue(view.isFinishing());
    }

    @Test
    public void dailyReportButtonOfTheReportsTabPrintsAndSavesTheReport() throws Exception {
        // the spoof printer's totals are always empty: the report is allowed over empty totals
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Basic/DailyReportAllowEmpty", true).commit();
        ActivityMenuMaintenance menu = openMenu();
        android.database.sqlite.SQLiteDatabase sql = TAppAndroPos.getInstance().getDbHelper().getReadableDatabase();
        // The count before is taken because the database may already hold reports.
        long before = android.database.DatabaseUtils.queryNumEntries(sql, "FiscalReport");
        menu.onBtnFiscalReportDaily(null);
        // The daily report first asks for confirmation.
        answerYes(null);
        // The report is saved in the background, so the test polls until exactly one row has been
        // added.
        idleUntil(() -> android.database.DatabaseUtils.queryNumEntries(sql, "FiscalReport") == before + 1);
        assertEquals(before + 1, android.database.DatabaseUtils.queryNumEntries(sql, "FiscalReport"));
    }

    // Opens the clock dialog from an authorized menu, presses its Read key and idles once; returns
    // the dialog with the time read from the printer.
    private android.app.Dialog clockReadFromThePrinter() throws Exception {
        ActivityMenuMaintenance menu = openMenu();
        menu.onBtnSetClock(null);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog clock = AppStartTest.shownDialog(menu);
        clock.findViewById(R.id.btnScRead).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return clock;
    }

    @Test
    public void clockButtonReadsThePrinterClock() throws Exception {
        android.app.Dialog clock = clockReadFromThePrinter();
        // the demo printer's clock is the device time
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        assertTrue(((android.widget.TextView) clock.findViewById(R.id.tvScTime)).getText().toString().startsWith(today));
    }

    @Test
    public void clockWriteDeclinedKeepsThePrinterClockShown() throws Exception {
        android.app.Dialog clock = clockReadFromThePrinter();
        android.widget.TextView time = clock.findViewById(R.id.tvScTime);
        String printerClock = time.getText().toString();
        // another day picked and written, the question answered NO: nothing is written
        ((android.widget.DatePicker) clock.findViewById(R.id.dtScPicker)).updateDate(2020, 0, 1);
        clock.findViewById(R.id.btnScwrite).performClick();
        // Right after the write key is pressed, the latest dialog is the progress window; it is
        // kept so the wait below can tell the question apart from it.
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.app.Dialog[] question = new android.app.Dialog[1];
        idleUntil(() -> (question[0] = AppStartTest.latestAlert()) != null && question[0] != progress && question[0].isShowing());
        // Answering NO ends the write without touching the printer.
        AppStartTest.press(question[0], android.content.DialogInterface.BUTTON_NEGATIVE);
        // The progress window closes once the declined write is over.
        idleUntil(() -> !progress.isShowing());
        // The time text is the same text read before the write.
        assertEquals(printerClock, time.getText().toString());
    }

    @Test
    public void clockDialogShowsOnlyKeysThatAct() throws Exception {
        ActivityMenuMaintenance menu = openMenu();
        menu.onBtnSetClock(null);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog clock = AppStartTest.shownDialog(menu);
        // the clock is read and set by its own keys and the dialog closes with Cancel: it has no OK action
        assertTrue("an OK key that does nothing", clock.findViewById(R.id.dlg_mem_btnOk) == null);
        // Cancel alone closes the dialog.
        clock.findViewById(R.id.dlg_mem_btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!clock.isShowing());
    }

    @Test
    public void aboutButtonOpensTheAboutScreen() throws Exception {
        ActivityMenuMaintenance menu = openMenu();
        menu.onBtnAbout(null);
        // The About handler starts a screen and shows no dialog, so no idle is needed before
        // reading the intent.
        Intent next = shadowOf(menu).getNextStartedActivity();
        // a plain Android device (no K17/Next terminal): the common About screen
        assertEquals(pl.com.galnolix.android.commonui.AboutActivity.class.getName(), next.getComponent().getClassName());
        Activity about = Robolectric.buildActivity(pl.com.galnolix.android.commonui.AboutActivity.class, next).setup().get();
        // The version text joins the program version with the device's Android release that
        // Robolectric reports.
        assertEquals("Wersja programu: 1.0.0.0, Android " + android.os.Build.VERSION.RELEASE,
                ((android.widget.TextView) about.findViewById(R.id.about_tvVersion)).getText().toString());
    }

    @Test
    public void terminalsAboutScreenOpensTheHiddenGameOnALongPress() throws Exception {
        // The device type is changed before the menu opens, so the About button picks the
        // terminal's About screen.
        TAppAndroPos.getInstance().getDeviceInfo().setDeviceType(device2.DeviceTypeDetector.DeviceType.Pax);
        ActivityMenuMaintenance menu = openMenu();
        // the game switched on, as the special key code does (Basic/RbActive)
        AppContext.getSettings().writeBoolean("Basic", "RbActive", true);
        AppContext.getSettings().flush();
        menu.onBtnAbout(null);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(pl.com.galnolix.android.andropos.activities.ActivityK17About.class.getName(), next.getComponent().getClassName());
        Activity about = Robolectric.buildActivity(pl.com.galnolix.android.andropos.activities.ActivityK17About.class, next).setup().get();
        // The hidden game starts on a long press of the "powered" layout, not on a plain click.
        about.findViewById(R.id.lay_powered).performLongClick();
        // The screen it starts is read from the About activity's own shadow, not from the menu's.
        assertEquals(pl.com.galnolix.rbb.ActivityRbMain.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void licenceInfoShowsNoModulesWhileTheLicenceIsRefused() throws Exception {
        ActivityMenuMaintenance menu = openMenu();
        menu.onBtnRalteDexParamsInfo(null);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog info = AppStartTest.shownDialog(menu);
        // the licence server stand-in refuses: no module bought, the online subscription does not apply
        assertEquals(0, ((android.widget.ListView) info.findViewById(R.id.dialog_purchasedmodules_list)).getAdapter().getCount());
        assertEquals(app.getString(R.string.dialog_purchasedmodules_notapplicable),
                ((android.widget.TextView) info.findViewById(R.id.dialog_purchasedModules_tv4)).getText().toString());
        // The app's own licence state agrees with the dialog.
        assertTrue(!TAppAndroPos.getInstance().isLicensed());
    }

    @Test
    public void logoutButtonLogsTheOperatorOut() throws Exception {
        ActivityMenuMaintenance menu = openMenu();
        // Precondition from the set-up: an operator is logged in before the button is pressed.
        assertTrue(TAppAndroPos.getApp().getOperator() != null);
        menu.onBtnLogout(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TAppAndroPos.getApp().getOperator() == null);
        // Logging out also finishes the menu.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void firstOperatorScreenSavesTheOperator() throws Exception {
        ActivityQualaTraFirstUser first = Robolectric.buildActivity(ActivityQualaTraFirstUser.class,
                new Intent(app, ActivityQualaTraFirstUser.class)).setup().get();
        ((android.widget.EditText) first.findViewById(R.id.et_qualatra_configure_adminName)).setText("Anna");
        ((android.widget.EditText) first.findViewById(R.id.et_qualatra_configure_adminLastname)).setText("Nowak");
        ((android.widget.EditText) first.findViewById(R.id.et_qualatra_configure_login)).setText("anowak");
        ((android.widget.EditText) first.findViewById(R.id.et_qualatra_configure_pass1)).setText("1234");
        ((android.widget.EditText) first.findViewById(R.id.et_qualatra_configure_pass2)).setText("1234");
        // Proceed is called directly once all five fields are filled, with both password fields
        // equal.
        first.onBtnProceed(null);
        shadowOf(Looper.getMainLooper()).idle();
        // After saving, the wizard moves on to its login screen.
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraLogin.class.getName(), next.getComponent().getClassName());
        android.database.sqlite.SQLiteDatabase sql = TAppAndroPos.getInstance().getDbHelper().getReadableDatabase();
        // the demo cashier has number 1: the new operator takes the first free number, with the manager profile
        assertEquals(1, android.database.DatabaseUtils.longForQuery(sql,
                "SELECT COUNT(*) FROM Operator WHERE LoginName = 'anowak' AND ProfileId = 3 AND Number = 2", null));
    }

    // Clicks the first row whose text contains `text`, or the first row when `text` is null, then
    // idles. It fails the test when no row matches, and it throws if the dialog has no list.
    private static void chooseListItem(android.app.Dialog dialog, String text) {
        android.widget.AbsListView list = findList(dialog.getWindow().getDecorView());
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text == null || String.valueOf(list.getAdapter().getItem(i)).contains(text)) { pos = i; break; }
        assertTrue("no list row " + text, pos >= 0);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void archiveToFolderWritesTheBackupThatRestoreOffers() throws Exception {
        // The first external files folder plays the memory card; backups are expected in its
        // "Backup" folder.
        java.io.File card = app.getExternalFilesDirs(null)[0];
        java.io.File backups = new java.io.File(card, "Backup");
        // a memory card in the slot
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(card, android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageRemovable(card, true);
        ActivityMenuMaintenance menu = openMenu();
        menu.onBtnServiceDbArchiveSD(null);
        shadowOf(Looper.getMainLooper()).idle();
        // the data-protection notice first, then the storage chosen
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dlg_mem_btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // null picks the first listed storage, the card set up above.
        chooseListItem(AppStartTest.shownDialog(menu), null);
        // The archive is written in the background; the wait ends only when the first backup
        // folder holds the database file.
        idleUntil(() -> backups.list() != null && backups.list().length > 0
                && new java.io.File(backups.listFiles()[0], "AndroPos.db").exists());
        String[] made = backups.list();
        // Exactly one new folder, named with the "bkp_" prefix.
        assertTrue("no backup folder written", made != null && made.length == 1 && made[0].startsWith("bkp_"));
        // A non-empty file shows that the database was copied and not only created.
        assertTrue("the database is not in the backup", new java.io.File(backups, made[0] + "/AndroPos.db").length() > 0);

        // restore: the same storage, its Backup folder lists the archive; chosen, the app asks before replacing
        menu.onBtnServiceDbRestoreSD(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The first dialog lists the storages, and the second lists that storage's archives, where
        // the folder made above is chosen.
        chooseListItem(AppStartTest.shownDialog(menu), null);
        chooseListItem(AppStartTest.shownDialog(menu), made[0]);
        android.app.Dialog[] question = new android.app.Dialog[1];
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        // the question, not the archive's own notice that may still be showing
        idleUntil(() -> (question[0] = AppStartTest.latestAlert()) != null
                && question[0].isShowing() && String.valueOf(AppStartTest.alertText(question[0])).contains(today));
        assertTrue(String.valueOf(AppStartTest.alertText(question[0])), AppStartTest.alertText(question[0]).toString().contains(today));
        // NO: the live database stays (a restore restarts the program)
        AppStartTest.press(question[0], android.content.DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoReceiptsButtonSavesReceiptsUntilAborted() throws Exception {
        // the service's hidden setting: no pause between the generated receipts
        TAppAndroPos.getApp().getPrefsStore().writeString("Hidden", "Autoreceipts_DelaySec", "0");
        TAppAndroPos.getApp().getPrefsStore().commit();
        android.database.sqlite.SQLiteDatabase sql = TAppAndroPos.getInstance().getDbHelper().getReadableDatabase();
        // The receipts already saved are counted first, so only new ones are counted below.
        long before = android.database.DatabaseUtils.queryNumEntries(sql, "Receipt");
        ActivityMenuMaintenance menu = openMenu();
        menu.onBtnAutoReceipts(null);
        // The run starts only after its confirmation is answered YES.
        answerYes(null);
        // At least two new rows show that the run goes on after its first pass.
        idleUntil(() -> android.database.DatabaseUtils.queryNumEntries(sql, "Receipt") >= before + 2);
        // each pass is a new receipt, not the last one saved again
        assertTrue("no new test receipts", android.database.DatabaseUtils.queryNumEntries(sql, "Receipt") >= before + 2);
        // the progress window's Abort stops the run
        android.app.ProgressDialog progress = (android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The neutral button is the window's Abort.
        AppStartTest.press(progress, android.content.DialogInterface.BUTTON_NEUTRAL);
        idleUntil(() -> !progress.isShowing());
        assertTrue(!progress.isShowing());
    }

    @Test
    public void repairMenuShowsTheSystemInformation() throws Exception {
        ActivityMenuMaintenance menu = openMenu();
        menu.onBtnRepairing(null);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.AbsListView options = findList(AppStartTest.shownDialog(menu).getWindow().getDecorView());
        // The repair menu lists six options.
        assertEquals(6, options.getAdapter().getCount());
        // Option 1 is the system information.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, options.getAdapter().getItemId(1));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog info = AppStartTest.shownDialog(menu);
        String text = ((android.widget.TextView) info.findViewById(R.id.dlg_si_tvInfo)).getText().toString();
        // The info text includes the Android release Robolectric reports; the assertion message
        // shows the whole text when it fails.
        assertTrue(text, text.contains(android.os.Build.VERSION.RELEASE));
    }

}
