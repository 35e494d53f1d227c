package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.ui.AppContext;
import pl.com.galnolix.android.andropos.activities.ActivityDoc;
import pl.com.galnolix.android.andropos.activities.ActivityLoginSel;
import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.ActivityPdfPreview;
import pl.com.galnolix.android.andropos.activities.ActivityPreferences;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraAbout;
import pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraFinish;
import pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraInsertDemo;
import pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraLogin;
import pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraRecover;
import pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraWelcomeScreen;
import stubs.storeserver.StoreServerStub;

/**
 * What the screens leave behind, each reached after the app's start: the kiosk wizard's
 * demo data and its end (the next start shows the login), the service icons of its cloud login's about
 * screen, its cloud login against the store server (the archive's account check; the registration,
 * refused), the inventory editor's counted lines and
 * their closing, the menu's PDF viewer and SMS report buttons, the second repair menu's clean-up up
 * to a date, a printer type changed in the settings being the one the modules restart with, and
 * the demo database's lists cleared from the data exchange page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ScreenResultsTest {

    @Rule
    public final OpenScreens screens = new OpenScreens();

    /** The launcher as AppStartTest runs it; the screen its start thread opens next. */
    private String launch(Application app) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).setClassName(app, AppStartTest.ACTIVITIES + "ActivityMain")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        screens.add(AppStartTest.controller(main.getComponent().getClassName(), main).setup());
        return AppStartTest.waitForStartedActivity(app).getComponent().getClassName();
    }

    /**
     * A fresh install: the launcher opens the wizard; its first operator (Anna Nowak, a manager),
     * then the demo data from the welcome screen beneath; the finish leads to the login, where that
     * operator and the demo cashier are listed and she reaches the maintenance menu; the wizard is
     * done for the next start.
     */
    @Test
    public void kioskWizardMakesTheFirstOperatorInsertsTheDemoDataAndEndsAtTheLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityQualaTraWelcomeScreen welcome = kioskWelcome(app);
        ViewJoinsTest.firstOperatorLogin(screens, welcome);

        // welcome -> demo data -> its Proceed: the demo lists go in, then the finish screen
        welcome.findViewById(R.id.lt_ncw_btnDemoDatabase).performClick();
        Intent demoIntent = shadowOf(welcome).getNextStartedActivity();
        ActivityQualaTraInsertDemo demo = screens.open(ActivityQualaTraInsertDemo.class, demoIntent);
        demo.onBtnProceed(null);
        Intent finishIntent = AppStartTest.waitForStartedActivity(app);
        assertEquals(ActivityQualaTraFinish.class.getName(), finishIntent.getComponent().getClassName());
        SQLiteDatabase sql = TAppAndroPos.getInstance().getDbHelper().getReadableDatabase();
        assertEquals(5, DatabaseUtils.queryNumEntries(sql, "Product"));
        // the user's operator stays as she was made; the demo cashier stands beside her
        assertEquals("OperatorId=1 ProfileId=3 Number=1 LoginName=anowak FirstName=Anna\n"
                + "OperatorId=2 ProfileId=1 Number=2 LoginName=kasjer FirstName=Jan\n",
                rows("SELECT OperatorId, ProfileId, Number, LoginName, FirstName FROM Operator ORDER BY OperatorId"));

        // Start: the login screen; the wizard is done (Auxiliary/FirstRun false), so the launcher's
        // next start (a new process, as AppStartTest starts an installed app) opens the login
        ActivityQualaTraFinish finish = screens.open(ActivityQualaTraFinish.class, finishIntent);
        finish.onBtnStart(null);
        Intent loginIntent = shadowOf(finish).getNextStartedActivity();
        assertEquals(AppStartTest.ACTIVITIES + "ActivityLoginSel", loginIntent.getComponent().getClassName());
        assertFalse(AppContext.getSettings().readBooleanOr("Auxiliary", "FirstRun", true));
        assertFalse(TAppAndroPos.getInstance().isKioskMode());
        Activity login = screens.open(ActivityLoginSel.class, loginIntent);
        ListView list = login.findViewById(R.id.listLoginOperators);
        GastroSaleScreenTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        int anna = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(i);
            if ("anowak".equals(row.getString(row.getColumnIndexOrThrow("LoginName")))) anna = i;
        }
        assertTrue("the user's operator is not listed", anna >= 0);

        // she logs in with her password: a manager's screen is the maintenance menu
        Intent menu = AppStartTest.logIn(app, login, list, anna, "1234");
        assertEquals(ActivityMenuMaintenance.class.getName(), menu.getComponent().getClassName());
        assertEquals("anowak", TAppAndroPos.getApp().getOperator().getLoginName());
    }

    /** The kiosk wizard's welcome screen, after the launcher's first start. */
    private ActivityQualaTraWelcomeScreen kioskWelcome(Application app) throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        assertEquals(ActivityQualaTraWelcomeScreen.class.getName(), launch(app));
        return screens.open(ActivityQualaTraWelcomeScreen.class, new Intent(app, ActivityQualaTraWelcomeScreen.class));
    }

    /** The welcome screen's "restore from the archive": the cloud login screen it starts. */
    private ActivityQualaTraLogin archiveLogin(Application app) throws Exception {
        ActivityQualaTraWelcomeScreen welcome = kioskWelcome(app);
        welcome.findViewById(R.id.lt_ncw_btnOpenFromArchive).performClick();
        return screens.open(ActivityQualaTraLogin.class, shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void cloudServiceIconShowsItsDescription() throws Exception {
        ActivityQualaTraLogin login = archiveLogin(RuntimeEnvironment.getApplication());
        android.view.View about = null;
        for (android.view.View v : login.getWindow().getDecorView().getTouchables())
            if (v instanceof TextView && login.getString(R.string.maint_lt_onBtnAboutNC).contentEquals(((TextView) v).getText())) about = v;
        about.performClick();
        ActivityQualaTraAbout screen = screens.open(ActivityQualaTraAbout.class, shadowOf(login).getNextStartedActivity());
        screen.findViewById(R.id.imgNcCloudSecurity).performClick();
        assertEquals("Bezpieczeństwo w chmurze Kopie danych bezpiecznie przechowywane w chmurze.",
                ((TextView) screen.findViewById(R.id.tv_specDesc)).getText().toString());
        assertTrue(screen.findViewById(R.id.imgNcCloudSecurity).isActivated());
    }

    /** The cloud login's form sent for account SKLEP1 (exchange key "klucz") of the store server on 127.0.0.1. */
    private static void logIn(ActivityQualaTraLogin login, StoreServerStub server) {
        server.addAccount("SKLEP1", "klucz");
        ((EditText) login.findViewById(R.id.et_qualatra_accountName)).setText("SKLEP1");
        ((EditText) login.findViewById(R.id.et_qualatra_srv_address)).setText("127.0.0.1:" + server.getPort());
        ((EditText) login.findViewById(R.id.et_qualatra_password)).setText("klucz");
        login.findViewById(R.id.btnLogin_qualatra).performClick();
    }

    /** Restoring from the archive: the login checks the account's key with the server, then the restore screen opens for the account. */
    @Test
    public void archiveLoginChecksTheAccountWithTheServerAndOpensTheRestore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityQualaTraLogin login = archiveLogin(app);
        try (StoreServerStub server = new StoreServerStub()) {
            logIn(login, server);
            Intent next = AppStartTest.waitForStartedActivity(app);
            assertEquals(ActivityQualaTraRecover.class.getName(), next.getComponent().getClassName());
            assertEquals("SKLEP1", next.getStringExtra("Login"));
        }
    }

    /**
     * The wizard's login after its first operator registers the register in the cloud, which grants
     * the registered mode: the server's refusal (no stand-in grants it) reaches the screen, and
     * nothing is registered.
     */
    @Test
    public void cloudRegistrationRefusedByTheServerShowsItsMessageAndRegistersNothing() throws Exception {
        ActivityQualaTraLogin login = ViewJoinsTest.firstOperatorLogin(screens, kioskWelcome(RuntimeEnvironment.getApplication()));
        try (StoreServerStub server = new StoreServerStub()) {
            logIn(login, server);
            GastroSaleScreenTest.waitFor(() -> AppStartTest.latestAlert() != null && AppStartTest.latestAlert().isShowing()
                    && !(AppStartTest.latestAlert() instanceof android.app.ProgressDialog));
            assertEquals("Rejestracja kasy niedostępna", AppStartTest.alertText(AppStartTest.latestAlert()));
            assertEquals(1, server.received("clPosRegister").size());
        }
        assertEquals("", AppContext.getSettings().readStringOr("Basic", "RegisteredMode", ""));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    /** A dump of the rows a query finds, column=value. */
    private static String rows(String query) {
        StringBuilder out = new StringBuilder();
        try (android.database.Cursor c = TAppAndroPos.getInstance().getDbHelper().getReadableDatabase().rawQuery(query, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++)
                    out.append(i == 0 ? "" : " ").append(c.getColumnName(i)).append('=').append(c.getString(i));
                out.append('\n');
            }
        }
        return out.toString();
    }

    @Test
    public void inventoryKeysEditorSavesTheCountedQuantitiesAndClosesTheInventory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivitySale sale = screens.open(ActivitySale.class, GastroSaleScreenTest.loginDemoCashier(app));
        GastroSaleScreenTest.idle();
        shadowOf(app).clearNextStartedActivities();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_DocInventory, "");
        ActivityDoc doc = screens.open(ActivityDoc.class, shadowOf(sale).getNextStartedActivity());
        // 2.5 loaves counted: the barcode, OK, the quantity, OK; then saved
        ((TextView) doc.findViewById(R.id.acty_doc_fgmeditor_tvBarcode)).setText("5900000000017");
        doc.findViewById(R.id.btn_numkbd_OK).performClick();
        ((TextView) doc.findViewById(R.id.acty_doc_fgmeditor_tvQuantity)).setText("2.5");
        doc.findViewById(R.id.btn_numkbd_OK).performClick();
        doc.findViewById(R.id.acty_doc_fgmeditor_btnAccept).performClick();
        MaintenanceScreensTest.answerYes(null);
        GastroSaleScreenTest.waitFor(doc::isFinishing);
        assertEquals("Quantity=2.5 Price=4.5 TotalBrutto=11.25\n", rows("SELECT I.Quantity, I.Price, I.TotalBrutto FROM ReceiptItem I JOIN Receipt R ON R.ReceiptId = I.ReceiptId WHERE R.Type = 1005"));

        // the key reopens it; a product picked from the list is counted too, then the inventory is closed
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_DocInventory, "");
        ActivityDoc reopened = screens.open(ActivityDoc.class, shadowOf(sale).getNextStartedActivity());
        reopened.findViewById(R.id.acty_doc_fgmeditor_btnSelectProduct).performClick();
        Intent pick = shadowOf(reopened).getNextStartedActivityForResult().intent;
        assertEquals(1, pick.getIntExtra("SelectAction", 0));
        shadowOf(reopened).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("ProductId", "2"));
        ((TextView) reopened.findViewById(R.id.acty_doc_fgmeditor_tvQuantity)).setText("3");
        reopened.findViewById(R.id.btn_numkbd_OK).performClick();
        assertEquals(2, ((ListView) reopened.findViewById(R.id.acty_doc_fgmeditor_lvItems)).getAdapter().getCount());
        reopened.findViewById(R.id.acty_doc_fgmeditor_btnCloseDoc).performClick();
        MaintenanceScreensTest.answerYes(null);
        GastroSaleScreenTest.waitFor(reopened::isFinishing);
        assertEquals("ExtType=1 ProductId=1 Quantity=2.5 TotalBrutto=11.25\nExtType=1 ProductId=2 Quantity=3 TotalBrutto=23.97\n",
                rows("SELECT R.ExtType, I.ProductId, I.Quantity, I.TotalBrutto FROM ReceiptItem I JOIN Receipt R ON R.ReceiptId = I.ReceiptId WHERE R.Type = 1005 ORDER BY I.ProductId"));
        // closed: the key shows it again, but nothing can be added
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_DocInventory, "");
        ActivityDoc closed = screens.open(ActivityDoc.class, shadowOf(sale).getNextStartedActivity());
        assertFalse(closed.findViewById(R.id.acty_doc_fgmeditor_btnSelectProduct).isEnabled());
    }

    @Test
    public void pdfViewerOfTheMenuOpensThePdfChosen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GastroSaleScreenTest.loginDemoCashier(app);
        java.io.File folder = new java.io.File(TAppAndroPos.getInstance().getPdfFolder());
        folder.mkdirs();
        java.nio.file.Files.write(new java.io.File(folder, "raport.pdf").toPath(), "%PDF-1.4\n".getBytes("US-ASCII"));
        ActivityMenuMaintenance menu = screens.open(ActivityMenuMaintenance.class, new Intent(app, ActivityMenuMaintenance.class));
        shadowOf(app).clearNextStartedActivities();
        menu.onBtnPreviewPdfs(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.AbsListView files = MaintenanceScreensTest.findList(AppStartTest.shownDialog(menu).getWindow().getDecorView());
        int pos = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (String.valueOf(files.getAdapter().getItem(i)).contains("raport.pdf")) pos = i;
        assertTrue("the pdf is not listed", pos >= 0);
        files.performItemClick(files.getAdapter().getView(pos, null, files), pos, files.getAdapter().getItemId(pos));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // no outside PDF viewer here: the app's own preview gets the file's path under the files folder
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityPdfPreview.class.getName(), next.getComponent().getClassName());
        assertEquals("/pdf/raport.pdf", ((android.net.Uri) next.getParcelableExtra("PDF")).getPath());
    }

    @Test
    public void secondRepairMenuRemovesTheDocumentsOlderThanTheDatePicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivitySale sale = screens.open(ActivitySale.class, GastroSaleScreenTest.loginDemoCashier(app));
        GastroSaleScreenTest.idle();
        // two parked receipts; the first one dated back to 2020
        for (String code : new String[]{"5900000000017", "5900000000024"}) {
            GastroSaleScreenTest.editor(sale).addItemByCode(code);
            GastroSaleScreenTest.idle();
            sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_FreezeReceipt, "");
            GastroSaleScreenTest.waitFor(() -> GastroSaleScreenTest.editor(sale).getItemCount() == 0);
        }
        SQLiteDatabase sql = TAppAndroPos.getInstance().getDbHelper().getWritableDatabase();
        sql.execSQL("UPDATE Receipt SET OperationDate = '2020-03-01 10:00:00.000' WHERE ReceiptId = (SELECT ReceiptId FROM ReceiptItem WHERE ProductId = 1)");

        // repair menu 2, 'clean up to a date': 1 January 2021, both questions YES
        ActivityMenuMaintenance menu = screens.open(ActivityMenuMaintenance.class, new Intent(app, ActivityMenuMaintenance.class));
        TAppAndroPos.getInstance().getAuthHandler().setAuthorized(true);
        menu.onBtnRepairing2(null);
        GastroSaleScreenTest.idle();
        android.widget.AbsListView options = MaintenanceScreensTest.findList(AppStartTest.shownDialog(menu).getWindow().getDecorView());
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, options.getAdapter().getItemId(1));
        GastroSaleScreenTest.idle();
        android.app.Dialog cleanup = AppStartTest.shownDialog(menu);
        ((android.widget.DatePicker) cleanup.findViewById(R.id.dtTdPicker)).updateDate(2021, 0, 1);
        cleanup.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.idle();
        // the progress window first, then the two questions
        android.app.Dialog progress = AppStartTest.latestAlert();
        MaintenanceScreensTest.answerYes(MaintenanceScreensTest.answerYes(progress));
        GastroSaleScreenTest.waitFor(() -> DatabaseUtils.queryNumEntries(sql, "Receipt", "Type = 20") == 1);
        // the 2020 receipt and its line are gone, the other one stays
        assertEquals("ProductId=2\n", rows("SELECT I.ProductId FROM ReceiptItem I JOIN Receipt R ON R.ReceiptId = I.ReceiptId"));
        assertEquals(0, DatabaseUtils.queryNumEntries(sql, "Receipt", "OperationDate < '2021-01-01'"));
        assertEquals(0, DatabaseUtils.queryNumEntries(sql, "ReceiptItem", "ProductId = 1"));
    }

    @Test
    public void smsButtonOfTheReportsTabOpensTheSmsReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GastroSaleScreenTest.loginDemoCashier(app);
        ActivityMenuMaintenance menu = screens.open(ActivityMenuMaintenance.class, new Intent(app, ActivityMenuMaintenance.class));
        shadowOf(app).clearNextStartedActivities();
        // the reports tab's SMS button (shown on the terminals that have the SMS list)
        menu.onBtnListSms(null);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(pl.com.galnolix.android.andropos.activities.reports.ActivityReportSms.class.getName(),
                next == null ? null : next.getComponent().getClassName());
    }

    /** Repair menu 2 opened with every privilege; its option at that position chosen. */
    private static android.view.View chooseRepair2Option(ActivityMenuMaintenance menu, int position) throws Exception {
        menu.onBtnRepairing2(null);
        GastroSaleScreenTest.idle();
        android.widget.AbsListView options = MaintenanceScreensTest.findList(AppStartTest.shownDialog(menu).getWindow().getDecorView());
        android.view.View row = options.getAdapter().getView(position, null, options);
        options.performItemClick(row, position, options.getAdapter().getItemId(position));
        GastroSaleScreenTest.idle();
        return row;
    }

    @Test
    public void secondRepairMenuSavesTheSettingsCopyThatItsRestoreBringsBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GastroSaleScreenTest.loginDemoCashier(app);
        android.content.SharedPreferences prefs = TAppAndroPos.getInstance().getSharedPreferences();
        prefs.edit().putString("Basic/LogFilesNo", "7").commit();
        ActivityMenuMaintenance menu = screens.open(ActivityMenuMaintenance.class, new Intent(app, ActivityMenuMaintenance.class));
        TAppAndroPos.getInstance().getAuthHandler().setAuthorized(true);
        // the third option writes the settings into the database, and its label says so (it said
        // "restore", while it overwrote the copy that the fourth option restores)
        android.view.View saveCopy = chooseRepair2Option(menu, 2);
        assertTrue(ListEditTest.showsText(saveCopy, "Zapisz kopię ustawień"));
        MaintenanceScreensTest.answerYes(AppStartTest.latestAlert());
        GastroSaleScreenTest.waitFor(() -> rows("SELECT ParamName FROM Config WHERE ParamGroup = 'Preferences'").contains("Basic/LogFilesNo"));
        // changed afterwards; the fourth option brings the saved value back
        prefs.edit().putString("Basic/LogFilesNo", "9").commit();
        android.view.View restore = chooseRepair2Option(menu, 3);
        assertTrue(ListEditTest.showsText(restore, "Odtwórz ustawienia"));
        MaintenanceScreensTest.answerYes(AppStartTest.latestAlert());
        GastroSaleScreenTest.waitFor(() -> "7".equals(prefs.getString("Basic/LogFilesNo", "")));
    }

    /** The question asked with that text, once shown (the progress window shows late, in between), answered YES. */
    private static void answerYes(String question) throws Exception {
        android.app.Dialog[] shown = new android.app.Dialog[1];
        GastroSaleScreenTest.waitFor(() -> {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                TextView message = d.isShowing() && d instanceof android.app.AlertDialog ? d.findViewById(android.R.id.message) : null;
                if (message != null && question.contentEquals(message.getText())) shown[0] = (android.app.AlertDialog) d;
            }
            return shown[0] != null;
        });
        AppStartTest.press(shown[0], android.content.DialogInterface.BUTTON_POSITIVE);
        GastroSaleScreenTest.idle();
    }

    @Test
    public void tangoMethodChosenOnTheExchangePageClearsTheDemoLists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GastroSaleScreenTest.loginDemoCashier(app);
        TAppAndroPos pos = TAppAndroPos.getInstance();
        pos.getDeviceInfo().setDeviceType(device2.DeviceTypeDetector.DeviceType.Sunmi); // the page shows Tango on fiscal terminals
        SQLiteDatabase sql = pos.getDbHelper().getReadableDatabase();
        assertEquals(5, DatabaseUtils.queryNumEntries(sql, "Product"));
        // a Tango link chosen while Tango is not allowed: the exchange goes off and, the database
        // being the demo one, its lists are cleared after the two questions (the demo data did not
        // mark the database as the demo one, so nothing was asked or cleared)
        android.preference.ListPreference method = (android.preference.ListPreference)
                pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest.openPage(pos, "dataexchange").findPreference("Tango/CommunicationMethod");
        assertTrue(method.getOnPreferenceChangeListener().onPreferenceChange(method, "RS232"));
        answerYes(app.getString(R.string.dataExchange_dbListsClearQuestion1Tango));
        answerYes(app.getString(R.string.dataExchange_dbListsClearQuestion2));
        GastroSaleScreenTest.waitFor(() -> DatabaseUtils.queryNumEntries(sql, "Product") == 0);
    }

    /** The fiscal printer the modules run now, under the app's lock wrapper. */
    private static fiscal.printer2.FiscalPrinter runningPrinter() {
        fiscal.printer2.FiscalPrinter printer = TAppAndroPos.getInstance().getFiscalPrinter();
        return printer instanceof fiscal.printer2.LockedFiscalPrinter ? ((fiscal.printer2.LockedFiscalPrinter) printer).getDelegate() : printer;
    }

    @Test
    public void printerTypeChangedInTheSettingsIsTheOneTheMenuRestartsWith() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GastroSaleScreenTest.loginDemoCashier(app);
        ActivityMenuMaintenance menu = screens.open(ActivityMenuMaintenance.class, new Intent(app, ActivityMenuMaintenance.class));
        menu.onBtnSettings(new android.view.View(menu));
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(menu).getNextStartedActivityForResult();
        ActivityPreferences headers = screens.open(ActivityPreferences.class, settings.intent);
        assertEquals("SpoofFiscalPrinter", runningPrinter().getClass().getSimpleName());
        // the devices page: the other spoof printer picked from the fiscal printer list
        android.preference.ListPreference type = (android.preference.ListPreference)
                pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest.openPage(TAppAndroPos.getInstance(), "devices").findPreference("FiscalPrinter/DeviceType");
        assertTrue(type.getOnPreferenceChangeListener().onPreferenceChange(type, "SpoofTestFiscalPrinter"));
        type.setValue("SpoofTestFiscalPrinter");
        // back: a setting changed, so the menu comes back with its modules restarted on the new printer
        headers.onBackPressed();
        shadowOf(menu).receiveResult(settings.intent, shadowOf(headers).getResultCode(), null);
        Intent again = shadowOf(menu).getNextStartedActivity();
        assertTrue(again.getBooleanExtra("RestartAll", false));
        screens.open(ActivityMenuMaintenance.class, again);
        GastroSaleScreenTest.waitFor(() -> runningPrinter() != null && runningPrinter().getClass().getSimpleName().equals("SpoofFiscalPrinter2"));
    }
}
