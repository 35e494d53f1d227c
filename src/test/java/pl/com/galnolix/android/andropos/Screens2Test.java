/*
 * Drives six screens end to end under Robolectric, each test logging the demo cashier in through
 * GastroSaleScreenTest and opening activities through the OpenScreens rule. The tests act by
 * calling the activities' handlers directly or clicking their views. After each action, idle runs
 * the main looper; waitFor polls until a condition holds when work finishes later, such as a
 * closing editor or a dialog raised by a background check. Results are read from the intent an
 * activity started, the latest dialog, the app singleton's database and its preferences. Where an
 * intent is checked, the shadow's queue of started activities is cleared first, so
 * getNextStartedActivity returns the one the tested key started.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.db.PosDatabase.DocumentType;
import pl.com.galnolix.android.andropos.activities.ActivityConsoleView;
import pl.com.galnolix.android.andropos.activities.ActivityDoc;
import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Screens not covered elsewhere, each reached from the start (the demo cashier logs
 * in): the internal order document editor (sale key), the second repair menu's receipt check, the
 * communication log (menu), the RAD key, the font-size setting and a gastro set sold through its
 * set dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Screens2Test {

    @Rule
    public final OpenScreens screens = new OpenScreens();

    @Test
    public void internalOrderKeyOpensTheEditorWhoseSavedOrderIsReopened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // loginDemoCashier returns the intent that opens the sale screen, so the sale activity
        // starts with the cashier already logged in.
        ActivitySale sale = screens.open(ActivitySale.class, GastroSaleScreenTest.loginDemoCashier(app));
        GastroSaleScreenTest.idle();
        // Login and the sale screen's start queue intents of their own; clearing them makes the
        // next read return the intent the order key starts.
        shadowOf(app).clearNextStartedActivities();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_DocOrder, "");
        Intent next = shadowOf(sale).getNextStartedActivity();
        assertEquals(ActivityDoc.class.getName(), next.getComponent().getClassName());
        assertEquals(-1, next.getIntExtra("iDocId", 0)); // no order yet: a new one

        ActivityDoc doc = screens.open(ActivityDoc.class, next);
        // the loaf's barcode on the keypad's display, OK; then the quantity 2, OK
        ((TextView) doc.findViewById(R.id.acty_doc_fgmeditor_tvBarcode)).setText("5900000000017");
        doc.findViewById(R.id.btn_numkbd_OK).performClick();
        ((TextView) doc.findViewById(R.id.acty_doc_fgmeditor_tvQuantity)).setText("2");
        doc.findViewById(R.id.btn_numkbd_OK).performClick();
        // The line list is checked only after queued work has run, since the OK clicks may fill it
        // later.
        GastroSaleScreenTest.idle();
        ListView lines = doc.findViewById(R.id.acty_doc_fgmeditor_lvItems);
        // One line, not two: the quantity 2 stays on the single line the barcode made.
        assertEquals(1, lines.getAdapter().getCount());

        // save: the question answered YES, the editor closes
        doc.findViewById(R.id.acty_doc_fgmeditor_btnAccept).performClick();
        // The Accept click first asks a question; without answerYes the editor stays open and the
        // wait below would keep polling.
        MaintenanceScreensTest.answerYes(null);
        // The editor finishes after queued work, so the test polls isFinishing rather than
        // checking it once.
        GastroSaleScreenTest.waitFor(doc::isFinishing);

        // the sale screen's key finds the saved open order and reopens it with its line
        ArrayList<Integer> orders = TAppAndroPos.getInstance().getDatabase().getReceiptIds(null, true,
                new DocumentType[]{DocumentType.dtOrderInternal}, 0, 1);
        // Exactly one internal order exists after the save, so its id is the one the key must
        // reopen.
        assertEquals(1, orders.size());
        // The same key pressed again; now that an open order exists it passes that order's id
        // instead of -1.
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_DocOrder, "");
        Intent again = shadowOf(sale).getNextStartedActivity();
        // The cast picks the numeric overload of assertEquals; with an Integer and an int, both
        // the Object and the long overloads would apply.
        assertEquals((int) orders.get(0), again.getIntExtra("iDocId", 0));
        ActivityDoc reopened = screens.open(ActivityDoc.class, again);
        ListView reLines = reopened.findViewById(R.id.acty_doc_fgmeditor_lvItems);
        assertEquals(1, reLines.getAdapter().getCount());
        // The reopened order has a line, so its close-document button is enabled.
        assertTrue(reopened.findViewById(R.id.acty_doc_fgmeditor_btnCloseDoc).isEnabled());
    }

    @Test
    public void secondRepairMenuChecksTheReceiptDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GastroSaleScreenTest.loginDemoCashier(app);
        ActivityMenuMaintenance menu = screens.open(ActivityMenuMaintenance.class, new Intent(app, ActivityMenuMaintenance.class));
        // Authorization is set on the app singleton's handler after the menu is open and before
        // the repair action is called.
        TAppAndroPos.getInstance().getAuthHandler().setAuthorized(true);
        menu.onBtnRepairing2(null);
        GastroSaleScreenTest.idle();
        // findList looks for the list view inside the decor view of the dialog the menu shows.
        android.widget.AbsListView options = MaintenanceScreensTest.findList(AppStartTest.shownDialog(menu).getWindow().getDecorView());
        // Five repair options; the receipt check is the first, at position 0.
        assertEquals(5, options.getAdapter().getCount());
        // performItemClick needs the row's view, position and id, all taken from the adapter.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, options.getAdapter().getItemId(0));
        // the progress window shows first; the check's answer is the next dialog
        android.app.Dialog[] shown = new android.app.Dialog[1];
        // A lambda cannot assign a local variable, so a one-element array carries the found dialog
        // out of the condition; a ProgressDialog or a hidden dialog keeps the polling going.
        GastroSaleScreenTest.waitFor(() -> (shown[0] = AppStartTest.latestAlert()) != null
                && !(shown[0] instanceof android.app.ProgressDialog) && shown[0].isShowing());
        assertEquals(app.getString(R.string.acty_menu_repair2_success), String.valueOf(AppStartTest.alertText(shown[0])));
        // OK lets the check's thread end (the info dialog holds it until answered)
        AppStartTest.press(shown[0], android.content.DialogInterface.BUTTON_POSITIVE);
        // idle after OK lets the dismissed dialog's queued work run before the test ends.
        GastroSaleScreenTest.idle();
    }

    @Test
    public void receiptSyncButtonOpensTheLogWhoseButtonsMoveTheExportTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GastroSaleScreenTest.loginDemoCashier(app);
        ActivityMenuMaintenance menu = screens.open(ActivityMenuMaintenance.class, new Intent(app, ActivityMenuMaintenance.class));
        TAppAndroPos.getInstance().getAuthHandler().setAuthorized(true);
        // The export time is written before the log opens, so the log reads it when it starts; the
        // stored 17 digits are shown cut to seconds, with dashes, a space and colons.
        TAppAndroPos.getInstance().getDatabase().writeTriple("DataExchangeProperties", "SyncTimeReceiptsExport", "20261214103000000");
        shadowOf(app).clearNextStartedActivities();
        // Null stands in for the clicked view; the handler starts the log activity.
        menu.onBtnSyncReceipts(null);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityConsoleView.class.getName(), next.getComponent().getClassName());

        ActivityConsoleView log = screens.open(ActivityConsoleView.class, next);
        // idle lets the log fill its state and time fields.
        GastroSaleScreenTest.idle();
        // no store server set up: the exchange is inactive; the receipts' export time is shown
        assertEquals(app.getString(R.string.dataExchange_stateInactive),
                ((TextView) log.findViewById(R.id.acty_cv_tvState)).getText().toString());
        TextView time = log.findViewById(R.id.tvCvTimeReceiptsExport);
        assertEquals("2026-12-14 10:30:00", time.getText().toString());
        // a day back, then an hour back: the next export starts from there
        log.findViewById(R.id.btnCvTimeBwdDay).performClick();
        // One day and then one hour back moves the stored time 25 hours earlier, with its trailing
        // milliseconds still zero.
        log.findViewById(R.id.btnCvTimeBwdHour).performClick();
        GastroSaleScreenTest.idle();
        // readKeyValue reads the section and key that writeTriple wrote, so this shows the moved
        // time was saved, not only displayed.
        assertEquals("20261213093000000", TAppAndroPos.getInstance().getDatabase()
                .readKeyValue("DataExchangeProperties", "SyncTimeReceiptsExport"));
        assertEquals("2026-12-13 09:30:00", time.getText().toString());
    }

    @Test
    public void remoteAdministrationKeySaysTheServiceIsNotRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivitySale sale = screens.open(ActivitySale.class, GastroSaleScreenTest.loginDemoCashier(app));
        GastroSaleScreenTest.idle();
        // Clearing here lets the final null check show that the RAD key started nothing.
        shadowOf(app).clearNextStartedActivities();
        // the RAD service (a stand-in here) is never active: the key warns and opens no RAD screen
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_Mplatform, "");
        GastroSaleScreenTest.idle();
        // latestAlert gives the newest alert dialog; its message must be the not-initialized
        // warning.
        android.app.Dialog shown = AppStartTest.latestAlert();
        assertEquals(app.getString(R.string.rad_notInitialized), String.valueOf(AppStartTest.alertText(shown)));
        assertEquals(null, shadowOf(sale).getNextStartedActivity());
    }

    @Test
    public void fontSizeSettingScalesTheTextOfTheScreensOpenedAfter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GastroSaleScreenTest.loginDemoCashier(app);
        android.preference.DialogPreference fontSize = (android.preference.DialogPreference)
                FragmentPreferencesTest.openPage(TAppAndroPos.getInstance(), "general").findPreference("Basic/FontScale");
        // a tap on the setting opens its dialog (what the settings list does on a click)
        java.lang.reflect.Method click = android.preference.Preference.class.getDeclaredMethod("performClick", android.preference.PreferenceScreen.class);
        // Preference.performClick(PreferenceScreen) is not public, so reflection opens it.
        click.setAccessible(true);
        // The cast to Object passes one null argument; a bare null would be taken as the whole
        // argument array.
        click.invoke(fontSize, (Object) null);
        GastroSaleScreenTest.idle();
        // getDialog returns the dialog the click just showed; before the click it is null.
        android.app.AlertDialog dialog = (android.app.AlertDialog) fontSize.getDialog();
        android.widget.SeekBar bar = dialog.findViewById(R.id.lt_fontsize_seekbar);
        assertEquals(1, bar.getProgress()); // 100 %
        // Progress 3 is what the dialog saves as 130.
        bar.setProgress(3);
        AppStartTest.press(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
        GastroSaleScreenTest.idle();
        // The scale is stored as a percentage string in the Basic section.
        assertEquals("130", TAppAndroPos.getInstance().getPrefs("Basic").getString("FontScale", ""));
        // the next screen opened takes the scale
        ActivityMenuMaintenance menu = screens.open(ActivityMenuMaintenance.class, new Intent(app, ActivityMenuMaintenance.class));
        // The menu opened after the change reads 130 as a font scale of 1.3, within 0.001.
        assertEquals(1.3f, menu.getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void gastroSetSoldWithTheElementChosenInTheSetDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(app);
        // a set (product type 6) with one obligatory one-of group at 5.00: bread or butter, neither the default
        android.database.sqlite.SQLiteDatabase sql = TAppAndroPos.getInstance().getDbHelper().getWritableDatabase();
        // Rows go straight into the SQLite database before the sale screen opens, so the screen
        // finds the set when it starts; product 10 sells at 20.00.
        sql.execSQL("INSERT INTO Product (ProductId, Name, AbbrevName, VatRateId, UnitNameId, ProductType, GroupId, Price1, Precission, IsActive, HideOnPos)"
                + " VALUES (10, 'Zestaw śniadaniowy', 'Zestaw', 3, 1, 6, 1, 20.00, 0, 1, 0)");
        // Barcode 2000010 points to product 10; the shortcut key sells by this code.
        sql.execSQL("INSERT INTO Barcode (ProductId, Code, IsDefault, Multiplier, ProductName, PriceLevel, Price) VALUES (10, '2000010', 1, 1, 'Zestaw śniadaniowy', 0, 0)");
        sql.execSQL("INSERT INTO GastroElement (Ordinal, Name, Quantity, Price, Type, IsDifferentPrice, GastroElementOrdinal, MelviLixProductId)"
                + " VALUES (1, 'Dodatek', 1, 5.00, 2, 0, 0, 10)");
        // ListOrdinal 1 holds product 1 and ListOrdinal 2 product 2, so the dialog's first choice
        // is product 1.
        sql.execSQL("INSERT INTO GastroElementList (MelviLixProductId, Ordinal, ListOrdinal, ElementProductId, Price, Quantity, IsDefault, IsPriceFromProduct)"
                + " VALUES (10, 1, 1, 1, 5.00, 1, 0, 0), (10, 1, 2, 2, 5.00, 1, 0, 0)");

        ActivitySale sale = screens.open(ActivitySale.class, saleIntent);
        GastroSaleScreenTest.idle();
        // Selling the set by its code shows the set dialog instead of adding the line at once.
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_ShortcutProduct, "2000010");
        GastroSaleScreenTest.idle();
        // the set dialog: the group's header, then its two products; the first one chosen, OK
        android.app.Dialog setDialog = AppStartTest.shownDialog(sale);
        ListView elements = setDialog.findViewById(R.id.lv_gssale_elements);
        // Three rows: row 0 is the group's header, rows 1 and 2 its products.
        assertEquals(3, elements.getAdapter().getCount());
        // Row 1, the group's first product, is clicked; row 0 is only the header.
        elements.performItemClick(elements.getAdapter().getView(1, null, elements), 1, elements.getAdapter().getItemId(1));
        setDialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.idle();
        // One receipt line holds the whole set, not one line per part.
        assertEquals(1, GastroSaleScreenTest.editor(sale).getItemCount());
        app.receipt.ReceiptItem line = GastroSaleScreenTest.editor(sale).getItem(0).getItem();
        assertEquals(10, line.getProductInfo().getProductId());
        // the set's chosen part: the bread
        assertEquals(1, line.getMelviLix().getPaidLines().size());
        // The paid line is product 1, the element listed first in the group.
        assertEquals(1, line.getMelviLix().getPaidLines().get(0).getProduct().getProductId());
    }
}
