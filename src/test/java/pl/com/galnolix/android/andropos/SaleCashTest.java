package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.receipt.OperatorShift;
import app.receipt3.CashierShift;
import app.receipt3.CashierShiftManager;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportCashierShifts;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The sale screen's cash and key jobs after the demo cashier logs in, through the screen's own
 * keys: cash in and cash out through the amount pad (printed on the app's own spoof fiscal
 * printer, saved in the cashier's shift that the shift report sums); the cashier shift closed
 * from its key and all shifts from the cashier shifts report; the daily report printed and saved;
 * the button panels (system buttons: drawer and paper feed; keyboard: digits and PLU), the
 * favourites panel, an empty key given a function or a product (the key sells it), a group key's
 * products list, and the screens the keys open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleCashTest {

    private ActivityController<ActivitySale> screen;
    @Rule public final SpoofPrinterOutput printer = new SpoofPrinterOutput();

    @After
    public void closeScreen() throws InterruptedException {
        GastroSaleScreenTest.closeSale(screen);
    }

    /** The demo cashier's sale screen; what the spoof printer prints (System.out) is kept from now on. */
    private ActivitySale openSale() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        // the system buttons panel, where the cash keys are
        screen.get().findViewById(R.id.btn_sale_tabSysButtons).performClick();
        idle();
        printer.capture();
        return screen.get();
    }

    private String printed() throws Exception {
        return printer.text();
    }

    /** The amount typed on the pad the key opened, confirmed with OK. */
    static void typeAmount(ActivitySale sale, String amount) throws Exception {
        Dialog pad = AppStartTest.shownDialog(sale);
        ((TextView) pad.findViewById(R.id.lt_dlgnum_tvEdit)).setText(amount);
        pad.findViewById(R.id.btn_numkbd_OK).performClick();
        idle();
    }

    static CashierShift openShiftReport() throws Exception {
        TAppAndroPos app = TAppAndroPos.getInstance();
        CashierShiftManager shifts = app.getShiftManager();
        return shifts.buildShiftReport(shifts.getOpenShiftId(app.getOperatorId()), null);
    }

    @Test
    public void cashInIsPrintedAndCountedInTheShift() throws Exception {
        // drawer control on: the cash in opens the drawer (the fiscal printer's)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("Basic/DrawerControl", true).commit();
        ActivitySale sale = openSale();
        key(sale, ActionType.actn_CashIn).performClick();
        idle();
        typeAmount(sale, "50.00");
        waitFor(() -> printed().contains("[CASH IN]"));
        assertTrue(printed(), printed().contains("[OPEN DRAWER]"));
        assertTrue(printed(), printed().contains("Value: 50"));
        assertEquals("50.00", openShiftReport().getCashInTotal().format("0.00"));
    }

    @Test
    public void cashOutIsPrintedAndCountedInTheShift() throws Exception {
        ActivitySale sale = openSale();
        key(sale, ActionType.actn_CashOut).performClick();
        idle();
        typeAmount(sale, "20.00");
        waitFor(() -> printed().contains("[CASH OUT]"));
        assertTrue(printed(), printed().contains("Value: 20"));
        assertEquals("20.00", openShiftReport().getCashOutTotal().format("0.00"));
    }

    @Test
    public void shiftCloseKeyClosesTheCashiersShift() throws Exception {
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
        // the cashier's second shift of the day: the first one closed, the login opens a new one
        TAppAndroPos app = TAppAndroPos.getInstance();
        app.getShiftManager().closeShift(app.getOperator(), decimal.Amounts.ZERO, false, 0, null);
        app.setOperator(app.getOperator(), decimal.Amounts.ZERO);
        int shiftId = app.getShiftManager().getOpenShiftId(app.getOperatorId());
        screen = GastroSaleScreenTest.openSale(saleIntent);
        ActivitySale sale = screen.get();
        sale.findViewById(R.id.btn_sale_tabSysButtons).performClick();
        idle();
        String cashier = app.getOperator().getFullName();
        printer.capture();
        key(sale, ActionType.actn_CashierShiftClose).performClick();
        // the open shift's report, built on a thread of its own, with its close button
        Dialog report = waitForDialog(sale);
        Dialog before = AppStartTest.latestAlert();
        report.findViewById(R.id.dlg_cashiershift_btnCloseShift).performClick();
        Dialog question = answerYes(before);
        waitFor(() -> app.getShiftManager().findShift(shiftId).shiftStatus == OperatorShift.ShiftStatus.st04_DayClosed);
        // the cashier is logged out and the sale screen closes
        waitFor(() -> app.getOperator() == null);
        waitFor(sale::isFinishing);
        // the shift report printed on the app's own spoof printer (default CahierShiftReportPrint), no print error after the question
        assertTrue(printed(), printed().contains("[CASHIER SHIFT REPORT]"));
        assertTrue(printed(), printed().matches("(?s).*\\(kasjer\\) +" + cashier + "\\R.*"));
        assertTrue(printed(), printed().matches("(?s).*\\(zmiana zamknięta\\) +true\\R.*"));
        assertSame(question, AppStartTest.latestAlert());
    }

    @Test
    public void dailyReportKeyPrintsAndSavesTheReport() throws Exception {
        // the spoof printer's totals are always empty: the report is allowed over empty totals
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("Basic/DailyReportAllowEmpty", true).commit();
        ActivitySale sale = openSale();
        android.database.sqlite.SQLiteDatabase sql = TAppAndroPos.getInstance().getDbHelper().getReadableDatabase();
        long before = android.database.DatabaseUtils.queryNumEntries(sql, "FiscalReport");
        Dialog question = AppStartTest.latestAlert();
        key(sale, ActionType.actn_ReportDaily).performClick();
        answerYes(question);
        waitFor(() -> printed().contains("[PRINT DAILY REPORT]"));
        waitFor(() -> android.database.DatabaseUtils.queryNumEntries(sql, "FiscalReport") == before + 1);
        // the day is closed: the sale screen closes
        waitFor(sale::isFinishing);
    }

    @Test
    public void cashierShiftsReportClosesAllShifts() throws Exception {
        ActivitySale sale = openSale();
        TAppAndroPos app = TAppAndroPos.getInstance();
        int shiftId = app.getShiftManager().getOpenShiftId(app.getOperatorId());
        // the maintenance menu from the sale screen's key, its cashier shifts report
        android.app.Application application = RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(application).clearNextStartedActivities();
        key(sale, ActionType.actn_MenuMaintenance).performClick();
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = org.robolectric.Shadows.shadowOf(application).getNextStartedActivity()) != null);
        pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance menu =
                Robolectric.buildActivity(pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance.class, opened[0]).setup().get();
        menu.onBtnReportCashierShifts(null);
        Intent reportIntent = org.robolectric.Shadows.shadowOf(menu).getNextStartedActivity();
        ActivityReportCashierShifts report = Robolectric.buildActivity(ActivityReportCashierShifts.class, reportIntent).setup().get();
        Dialog before = AppStartTest.latestAlert();
        report.findViewById(R.id.acty_rl_btnCloseAll).performClick();
        answerYes(before);
        waitFor(() -> app.getShiftManager().findShift(shiftId).shiftStatus == OperatorShift.ShiftStatus.st04_DayClosed);
        waitFor(() -> app.getOperator() == null);
    }

    @Test
    public void sysButtonsPanelOpensTheDrawerAndFeedsPaper() throws Exception {
        ActivitySale sale = openSale();
        // the open-drawer key of the system buttons panel
        key(sale, ActionType.actn_OpenDrawer).performClick();
        idle();
        assertTrue(printed(), printed().contains("[OPEN DRAWER]"));
        // the paper-feed key
        key(sale, ActionType.actn_PaperFeed).performClick();
        idle();
        assertTrue(printed(), printed().contains("[PAPER FEED]"));
    }

    @Test
    public void keyboardPanelDigitsAndPluKeySellAProduct() throws Exception {
        ActivitySale sale = openSale();
        sale.findViewById(R.id.btn_sale_tabKeyboard).performClick();
        idle();
        // the bread's code typed on the panel's digit keys, then its PLU key
        for (char c : "5900000000017".toCharArray())
            sale.findViewById(digit(c)).performClick();
        key(sale, ActionType.actn_Plu).performClick();
        waitFor(() -> GastroSaleScreenTest.editor(sale).getItemCount() == 1);
        assertEquals("Chleb pszenny", GastroSaleScreenTest.editor(sale).getItem(0).getItem().getProductInfo().getName());
    }

    @Test
    public void favouriteProductIsListedInTheFavouritesPanelAndSold() throws Exception {
        ActivitySale sale = openSale();
        // the products panel: the bread marked as a favourite from its long-press menu
        sale.findViewById(R.id.btn_sale_tabItems).performClick();
        idle();
        ListView items = panelList(sale, pl.com.galnolix.android.andropos.activities.ProductItemsFragment.class);
        waitFor(() -> rowOf(items, "Ogólna") >= 0);
        tap(items, rowOf(items, "Ogólna"));
        waitFor(() -> rowOf(items, "Chleb pszenny") >= 0);
        int row = rowOf(items, "Chleb pszenny");
        items.getOnItemLongClickListener().onItemLongClick(items, items.getAdapter().getView(row, null, items), row, row);
        idle();
        // its menu: edit, favourite, details, delete
        tap(firstList(AppStartTest.shownDialog(sale).getWindow().getDecorView()), 1);
        // the favourites panel lists it; a tap sells it
        sale.findViewById(R.id.btn_sale_tabItemsFavorites).performClick();
        idle();
        ListView favourites = panelList(sale, pl.com.galnolix.android.andropos.activities.Combo102APrinter.class);
        waitFor(() -> rowOf(favourites, "Chleb pszenny") >= 0);
        tap(favourites, rowOf(favourites, "Chleb pszenny"));
        waitFor(() -> GastroSaleScreenTest.editor(sale).getItemCount() == 1);
        assertEquals("Chleb pszenny", GastroSaleScreenTest.editor(sale).getItem(0).getItem().getProductInfo().getName());
    }

    @Test
    public void emptyKeyIsGivenAFunctionThatIsSaved() throws Exception {
        ActivitySale sale = openSale();
        Button empty = key(sale, ActionType.actn_Null);
        app.buttons.SaleButton position = (app.buttons.SaleButton) empty.getTag(R.id.TAG_BTNPOS);
        // a long press opens no key menu while the program is not registered (licence check)
        empty.performLongClick();
        idle();
        assertTrue(sale.getSupportFragmentManager().findFragmentByTag("TAG_MENUITEM_SELECTION") == null);
        // a tap on the empty key offers the functions; the open-drawer one is chosen
        empty.performClick();
        idle();
        Dialog functions = dialogOf(sale, "TAG_BTN_SELECTION");
        ListView list = firstList(functions.getWindow().getDecorView());
        try {
            tap(list, functionRow(list, ActionType.actn_OpenDrawer));
            // saved in the settings (section SaleButtons), and the key itself now opens the drawer
            assertTrue(TAppAndroPos.getInstance().getSettings().getString("SaleButtons", position.name(), "")
                    .startsWith(ActionType.actn_OpenDrawer.name()));
            empty.performClick();
            idle();
            assertTrue(printed(), printed().contains("[OPEN DRAWER]"));
        } finally {
            // the key definitions are kept for the whole process: the key gets its default back
            app.buttons.ButtonConfig.getInstance().setButton(position,
                    app.buttons.ButtonConfig.getInstance().getDefaultDefinition(position).copy());
        }
    }

    /** A product key: the empty key's function list opens the product list, whose pick asks the key's title; the key sells it. */
    @Test
    public void emptyKeyIsGivenAProductWithTheTitleTyped() throws Exception {
        ActivitySale sale = openSale();
        Button empty = key(sale, ActionType.actn_Null);
        app.buttons.SaleButton position = (app.buttons.SaleButton) empty.getTag(R.id.TAG_BTNPOS);
        empty.performClick();
        idle();
        ListView list = firstList(dialogOf(sale, "TAG_BTN_SELECTION").getWindow().getDecorView());
        try {
            tap(list, functionRow(list, ActionType.actn_ShortcutProduct));
            Intent request = org.robolectric.Shadows.shadowOf(sale).getNextStartedActivity();
            pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList products = Robolectric
                    .buildActivity(pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList.class, request).setup().get();
            ListView items = products.findViewById(R.id.acty_pl_lvItems);
            waitFor(() -> rowOf(items, "Chleb pszenny") >= 0);
            tap(items, rowOf(items, "Chleb pszenny"));
            // the title dialog starts from the product's name; the key gets the title typed
            Dialog title = ReportScreensTest.waitForDialog(products).getDialog();
            TextView edit = title.findViewById(R.id.lt_sb_et);
            assertEquals("Chleb pszenny", edit.getText().toString());
            edit.setText("Chleb");
            title.findViewById(R.id.dlg_mem_btnOk).performClick();
            org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(products);
            screen.pause();
            org.robolectric.Shadows.shadowOf(sale).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
            screen.resume();
            idle();
            app.buttons.ButtonSpec saved = app.buttons.ButtonConfig.getInstance().getButton(position);
            assertEquals(ActionType.actn_ShortcutProduct, saved.getActionType());
            assertEquals("Chleb", saved.getTemplate());
            // the key (the bread has no picture of its own) sells the bread
            key(sale, ActionType.actn_ShortcutProduct).performClick();
            waitFor(() -> GastroSaleScreenTest.editor(sale).getItemCount() == 1);
        } finally {
            app.buttons.ButtonConfig.getInstance().setButton(position,
                    app.buttons.ButtonConfig.getInstance().getDefaultDefinition(position).copy());
        }
    }

    /** A group key opens the products list on its group (the key keeps the group's name); the product picked there is sold. */
    @Test
    public void groupKeysListPickIsSold() throws Exception {
        ActivitySale sale = openSale();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_ShortcutGroup, "Ogólna");
        Intent request = org.robolectric.Shadows.shadowOf(sale).getNextStartedActivityForResult().intent;
        ActivityController<pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList> list = Robolectric
                .buildActivity(pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList.class, request).setup();
        ListView items = list.get().findViewById(R.id.acty_pl_lvItems);
        waitFor(() -> rowOf(items, "Chleb pszenny") >= 0);
        tap(items, rowOf(items, "Chleb pszenny"));
        org.robolectric.shadows.ShadowActivity picked = org.robolectric.Shadows.shadowOf(list.get());
        list.pause().stop().destroy();
        screen.pause();
        org.robolectric.Shadows.shadowOf(sale).receiveResult(request, picked.getResultCode(), picked.getResultIntent());
        screen.resume().postResume();
        waitFor(() -> GastroSaleScreenTest.editor(sale).getItemCount() == 1);
        assertEquals("Chleb pszenny", GastroSaleScreenTest.editor(sale).getItem(0).getItem().getProductInfo().getName());
    }

    /** The screens the keys open, as handleKeyAction names them. */
    @Test
    public void keysOpenTheirScreens() throws Exception {
        ActivitySale sale = openSale();
        TAppAndroPos.getInstance().getAuthHandler().setAuthorized(true);
        android.app.Application application = RuntimeEnvironment.getApplication();
        Object[][] keys = {
                {ActionType.actn_ProductsList, "lists.ActivityProductsList"},
                {ActionType.actn_BrowseReceipts, "reports.ActivityReceiptList"},
                {ActionType.actn_BrowseInvoices, "reports.ActivityInvoiceList"},
                {ActionType.actn_ReportSale, "reports.ActivityReportProductSales"},
                {ActionType.actn_AssignClient, "lists.ActivityListCustomers"},
                {ActionType.actn_IssueReturnToReceipt, "reports.ActivityReceiptList"},
                {ActionType.actn_IssueInvoiceCorrection, "reports.ActivityInvoiceList"},
                {ActionType.actn_CommLog, "ActivityConsoleView"},
                {ActionType.actn_DocOrder, "ActivityDoc"},
                {ActionType.actn_DocInventory, "ActivityDoc"},
                {ActionType.actn_MenuMaintenance, "ActivityMenuMaintenance"},
                // the fiscal printer's periodic and monthly reports: dialogs on the sale screen, closed
                // with their cancel key (the next key must work again)
                {ActionType.actn_ReportDailyPeriodic, "TAG_FISCALREPORT:FiscalReportDialog"},
                {ActionType.actn_ReportDailyMonthly, "TAG_FISCALREPORT:FiscalReportDialog2"},
        };
        StringBuilder wrong = new StringBuilder();
        for (Object[] k : keys) {
            org.robolectric.Shadows.shadowOf(application).clearNextStartedActivities();
            sale.handleKeyAction(SaleButton.btn_sale_A1, (ActionType) k[0], "");
            if (((String) k[1]).startsWith("TAG_")) {
                idle();
                String[] tagAndClass = ((String) k[1]).split(":");
                androidx.fragment.app.DialogFragment dialog =
                        (androidx.fragment.app.DialogFragment) sale.getSupportFragmentManager().findFragmentByTag(tagAndClass[0]);
                if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing())
                    wrong.append(k[0]).append(" -> no dialog\n");
                else {
                    if (!dialog.getClass().getSimpleName().equals(tagAndClass[1]))
                        wrong.append(k[0]).append(" -> ").append(dialog.getClass().getSimpleName()).append("\n");
                    dialog.getDialog().findViewById(R.id.dlg_mem_btnCancel).performClick();
                }
                idle();
                continue;
            }
            Intent[] opened = new Intent[1];
            long end = System.currentTimeMillis() + 10_000;
            while ((opened[0] = org.robolectric.Shadows.shadowOf(application).getNextStartedActivity()) == null
                    && System.currentTimeMillis() < end)
                idle();
            String name = opened[0] == null ? "nothing" : opened[0].getComponent().getClassName();
            if (!name.equals(AppStartTest.ACTIVITIES + k[1]))
                wrong.append(k[0]).append(" -> ").append(name).append("\n");
            // back on the sale screen
            screen.pause().resume();
            idle();
        }
        assertEquals("", wrong.toString());
    }

    /** The dialog fragment shown on the activity (built on a thread of its own). */
    static Dialog waitForDialog(ActivitySale sale) throws Exception {
        Dialog[] shown = new Dialog[1];
        waitFor(() -> {
            for (androidx.fragment.app.Fragment f : sale.getSupportFragmentManager().getFragments())
                if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null
                        && ((androidx.fragment.app.DialogFragment) f).getDialog().isShowing())
                    return (shown[0] = ((androidx.fragment.app.DialogFragment) f).getDialog()) != null;
            return false;
        });
        return shown[0];
    }

    /** The app's blocking question (asked from a worker thread) answered with its positive button. */
    static Dialog answerYes(Dialog before) throws Exception {
        Dialog[] shown = new Dialog[1];
        waitFor(() -> (shown[0] = AppStartTest.latestAlert()) != null && shown[0] != before && shown[0].isShowing());
        AppStartTest.press(shown[0], DialogInterface.BUTTON_POSITIVE);
        idle();
        return shown[0];
    }

    private static Dialog dialogOf(ActivitySale sale, String tag) {
        return ((androidx.fragment.app.DialogFragment) sale.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The key of the sale screen that runs the action (its definition tag). */
    static Button key(ActivitySale sale, ActionType action) {
        Button found = key(sale.getWindow().getDecorView(), action);
        if (found == null)
            throw new AssertionError("no key " + action + " on the screen");
        return found;
    }

    private static Button key(View view, ActionType action) {
        if (view instanceof Button && view.getTag(R.id.TAG_BTNDEF) instanceof app.buttons.ButtonSpec
                && ((app.buttons.ButtonSpec) view.getTag(R.id.TAG_BTNDEF)).getActionType() == action
                && view.getTag(R.id.TAG_BTNPOS) != null)
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = key(((ViewGroup) view).getChildAt(i), action);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static ListView firstList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = firstList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The row of the function list that gives the key the action. */
    private static int functionRow(ListView list, ActionType action) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v.getTag(R.id.TAG_BTNDEF) instanceof app.buttons.ButtonSpec
                    && ((app.buttons.ButtonSpec) v.getTag(R.id.TAG_BTNDEF)).getActionType() == action)
                return i;
        }
        return -1;
    }

    private static int digit(char c) {
        switch (c) {
            case '0': return R.id.btn_sale_Di0; case '1': return R.id.btn_sale_Di1; case '2': return R.id.btn_sale_Di2;
            case '3': return R.id.btn_sale_Di3; case '4': return R.id.btn_sale_Di4; case '5': return R.id.btn_sale_Di5;
            case '6': return R.id.btn_sale_Di6; case '7': return R.id.btn_sale_Di7; case '8': return R.id.btn_sale_Di8;
            default: return R.id.btn_sale_Di9;
        }
    }

    private static ListView panelList(ActivitySale sale, Class<?> panel) {
        for (androidx.fragment.app.Fragment f : sale.getSupportFragmentManager().getFragments())
            if (f.getClass() == panel && f.getView() != null)
                return f.getView().findViewById(R.id.listProductItems_lv1);
        throw new AssertionError("no panel " + panel.getSimpleName());
    }

    /** The row whose view shows the name (-1 while none does). */
    private static int rowOf(ListView list, String name) {
        if (list.getAdapter() == null)
            return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (shows(list.getAdapter().getView(i, null, list), name))
                return i;
        return -1;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static void tap(ListView list, int position) throws InterruptedException {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }
}
