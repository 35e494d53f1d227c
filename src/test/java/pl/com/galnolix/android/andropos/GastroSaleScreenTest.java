package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.db.PosDatabase;
import app.db.QueryFilter;
import app.receipt.ReceiptItem;
import app.receipt3.ReceiptEditor;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The sale screen's gastronomy parts, after the demo cashier logs in: the frozen-receipts panel
 * (a loaf, the freeze key; the panel's tab lists the frozen receipt and a tap brings it back), the
 * tables panel's tab (the tables with the orders parked at each), both only once gastronomy is
 * switched on, the product-weights key (the weight typed for a weighed line becomes its quantity),
 * the advance settlement (the product sold less the advance paid before), the kitchen-courses
 * screen (a line's course), the order info key (the table chosen and the description typed go onto
 * the receipt) and the kitchen key's order sent to the kitchen server on the port its settings save.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class GastroSaleScreenTest {

    private final java.util.List<ActivityController<ActivitySale>> screens = new java.util.ArrayList<>();

    private ActivityController<ActivitySale> startSale(Intent intent) throws InterruptedException {
        ActivityController<ActivitySale> screen = openSale(intent);
        screens.add(screen);
        return screen;
    }

    /** The sale screens close (the frozen-receipts panel's refresh thread stops with its fragment). */
    @After
    public void closeScreens() {
        for (ActivityController<ActivitySale> screen : screens)
            screen.pause().stop().destroy();
    }

    /**
     * The app plays its sounds on threads of their own (AndroidUtils.playSound); one still running
     * when the next test resets Robolectric's media player would fail and stop the test JVM.
     */
    @After
    public void letSoundsEnd() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().startsWith("app.util.AndroidUtils")) {
                    t.join(5000);
                    break;
                }
    }

    /** Closes a test's sale screen (if it opened one) and waits for its sounds to end. */
    static void closeSale(ActivityController<ActivitySale> screen) throws InterruptedException {
        if (screen != null)
            screen.pause().stop().destroy();
        new GastroSaleScreenTest().letSoundsEnd();
    }

    @Test
    public void frozenReceiptIsListedInThePanelAndRestoredByATap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent saleIntent = loginDemoCashier(app);
        assertEquals(ActivitySale.class.getName(), saleIntent.getComponent().getClassName());

        // gastronomy switched on (as the maintenance menu's gastro switch-on writes it), panel shown
        TAppAndroPos.getInstance().getDatabase2().writeTriple("SerialShadow", " mPOSGastro", "2026-12-14");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FrozenReceipts/ShowPanel", "true").commit();

        ActivitySale sale = startSale(saleIntent).get();
        View tab = sale.findViewById(R.id.btn_sale_tabFrozenReceipts);
        assertEquals(View.VISIBLE, tab.getVisibility());
        assertEquals(View.GONE, sale.findViewById(R.id.btn_sale_tabTables).getVisibility());

        // a loaf on the receipt (the sale editor's own by-code entry), then the freeze key
        editor(sale).addItemByCode("5900000000017");
        idle();
        assertEquals(1, editor(sale).getItemCount());
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_FreezeReceipt, "");
        waitFor(() -> editor(sale).getItemCount() == 0);
        idle();
        assertEquals(1, frozenCount());

        // the panel's tab lists it
        tab.performClick();
        idle();
        GridView grid = sale.findViewById(R.id.frozen_receipt_grid);
        assertNotNull(grid);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);

        // a tap restores it onto the sale screen
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        waitFor(() -> editor(sale).getItemCount() == 1);
        assertEquals("Chleb pszenny", editor(sale).getItem(0).getItem().getProductInfo().getName());
    }

    @Test
    public void tablesTabShowsTheTablesPanel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent saleIntent = loginDemoCashier(app);
        TAppAndroPos.getInstance().getDatabase2().writeTriple("SerialShadow", " mPOSGastro", "2026-12-14");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Tables/ShowPanel", true).commit();

        ActivitySale sale = startSale(saleIntent).get();
        assertEquals(View.GONE, sale.findViewById(R.id.btn_sale_tabFrozenReceipts).getVisibility());
        View tab = sale.findViewById(R.id.btn_sale_tabTables);
        assertEquals(View.VISIBLE, tab.getVisibility());
        // an order parked at table 3
        editor(sale).addItemByCode("5900000000017");
        editor(sale).getReceipt().setTableNumber(3);
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_FreezeReceipt, "");
        waitFor(() -> editor(sale).getItemCount() == 0);
        idle();

        tab.performClick();
        idle();
        androidx.viewpager.widget.ViewPager pager = sale.findViewById(R.id.pgr_pager);
        assertEquals(4, pager.getCurrentItem());
        assertTrue(tab.isActivated());
        // the tables with the parked order at its table
        GridView tables = pager.findViewWithTag("tables_panel").findViewById(R.id.table_grid);
        assertEquals(24, tables.getAdapter().getCount());
        assertEquals(1, ((app.tables.TableItem) tables.getAdapter().getItem(2)).getCount());
    }

    @Test
    public void productWeightsKeyPutsTheTypedWeightOnTheWeighedLine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent saleIntent = loginDemoCashier(app);
        ActivitySale sale = startSale(saleIntent).get();
        // apples (kg), sold as a dish by weight
        editor(sale).addItemByCode("2000003");
        editor(sale).getItem(0).getReceipt().setDishByWeight(true);

        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_ProductWeights, "");
        idle();
        Dialog weights = dialogOf(sale, "TAG_PRODUCTWEIGHTS");
        ListView lines = weights.findViewById(R.id.lt_dialog_mem_pw_lvElements);
        assertEquals(1, lines.getAdapter().getCount());
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, 0);
        weights.findViewById(R.id.btn_pw_btnEnterWeight).performClick();
        idle();
        Dialog numpad = dialogOf(sale, "TDialogProductWeights.TDialogNum");
        ((android.widget.TextView) numpad.findViewById(R.id.lt_dlgnum_tvEdit)).setText("0.750");
        numpad.findViewById(R.id.btn_numkbd_OK).performClick();
        idle();
        weights.findViewById(R.id.dlg_mem_btnOk).performClick();
        idle();

        assertEquals("0.750", editor(sale).getItem(0).getItem().getQuantity().format("0.000"));
    }

    @Test
    public void advanceSettlementSellsTheProductLessTheAdvance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent saleIntent = loginDemoCashier(app);
        ActivityController<ActivitySale> screen = startSale(saleIntent);
        ActivitySale sale = screen.get();

        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_ReceiptAdvanceSmt, "");
        idle();
        Dialog advance = dialogOf(sale, "TAG_ADVANCESMT");
        ((EditText) advance.findViewById(R.id.advancesmt_eAndvanceID)).setText("000123");
        ((EditText) advance.findViewById(R.id.advancesmt_eValue)).setText("2.00");
        // the product comes from the products list (select action 4): the bread
        shadowOf(app).clearNextStartedActivities();
        advance.findViewById(R.id.advancesmt_btnChooseProduct).performClick();
        Intent list = shadowOf(sale).getNextStartedActivityForResult().intent;
        assertEquals(4, list.getIntExtra("SelectAction", 0));
        screen.pause();
        shadowOf(sale).receiveResult(list, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SelectAction", 4).putExtra("ProductId", "1"));
        screen.resume().postResume();
        idle();
        advance.findViewById(R.id.dlg_mem_btnOk).performClick();
        idle();

        assertEquals(1, editor(sale).getItemCount());
        ReceiptItem line = editor(sale).getItem(0).getItem();
        assertEquals("Chleb pszenny", line.getProductInfo().getName());
        assertEquals(ReceiptItem.DiscountSource.dsAdvance, line.getDiscountSource());
        assertEquals("2.50", editor(sale).getTotal().format("0.00"));
    }

    @Test
    public void kitchenCoursesKeySetsTheLineCourse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent saleIntent = loginDemoCashier(app);
        ActivitySale sale = startSale(saleIntent).get();
        editor(sale).addItemByCode("5900000000017");
        shadowOf(app).clearNextStartedActivities();

        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_ItemsOrderForKitchen, "");
        Intent opened = shadowOf(sale).getNextStartedActivity();
        assertEquals(AppStartTest.ACTIVITIES + "gastro.TReceiptItemOrder", opened.getComponent().getClassName());
        android.app.Activity courses = AppStartTest.controller(opened.getComponent().getClassName(), opened).setup().get();
        androidx.recyclerview.widget.RecyclerView rows = courses.findViewById(R.id.seq_recyclerview);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        rows.measure(android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(600, android.view.View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 800, 600);
        rows.getChildAt(0).findViewById(R.id.row_seq_rb2).performClick();
        courses.findViewById(R.id.dlg_mem_btnCancel).performClick();
        idle();

        assertEquals(2, editor(sale).getItem(0).getItem().getItemOrderForKitchen());
    }

    /**
     * A rotation of the sale screen with the tables tab: the screen is made again from its saved
     * state, the system makes the tables panel's fragment again, and the tab still shows the panel
     * with the table buttons.
     */
    @Test
    public void saleScreenRecreatedWithTheTablesTabShowsTheTablesPanel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent saleIntent = loginDemoCashier(app);
        TAppAndroPos.getInstance().getDatabase2().writeTriple("SerialShadow", " mPOSGastro", "2026-12-14");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Tables/ShowPanel", true).commit();
        ActivityController<ActivitySale> screen = startSale(saleIntent);
        screen.get().findViewById(R.id.btn_sale_tabTables).performClick();
        idle();

        screen.recreate();
        idle();

        ActivitySale sale = screen.get();
        sale.findViewById(R.id.btn_sale_tabTables).performClick();
        idle();
        View panel = ((androidx.viewpager.widget.ViewPager) sale.findViewById(R.id.pgr_pager)).findViewWithTag("tables_panel");
        assertNotNull(panel);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.lt_buttons_T).getVisibility());
    }

    @Test
    public void kitchenCoursesScreenRecreatedShowsOneCourseList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivitySale sale = startSale(loginDemoCashier(app)).get();
        editor(sale).addItemByCode("5900000000017");
        shadowOf(app).clearNextStartedActivities();

        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_ItemsOrderForKitchen, "");
        Intent opened = shadowOf(sale).getNextStartedActivity();
        ActivityController<? extends android.app.Activity> courses = AppStartTest.controller(opened.getComponent().getClassName(), opened).setup();
        // a rotation: the screen made again from its saved state
        courses.recreate();
        idle();

        assertEquals(1, ((FragmentActivity) courses.get()).getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void orderInfoKeyPlacesTheOrderAtTheChosenTable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent saleIntent = loginDemoCashier(app);
        TAppAndroPos.getInstance().getDatabase2().writeTriple("SerialShadow", " mPOSGastro", "2026-12-14");
        ActivitySale sale = startSale(saleIntent).get();
        editor(sale).addItemByCode("5900000000017");
        idle();

        // the order info key: the tables grid, table 3 chosen, a description typed, OK
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_GastroInfo, "");
        idle();
        Dialog info = dialogOf(sale, "TAG_GASTROORDERINFO");
        GridView tables = info.findViewById(R.id.table_grid);
        assertEquals(24, tables.getAdapter().getCount());
        tables.performItemClick(tables.getAdapter().getView(2, null, tables), 2, 2);
        ((EditText) info.findViewById(R.id.lt_dialog_mem_goi_etOrderDesc)).setText("Przy oknie");
        info.findViewById(R.id.dlg_mem_btnOk).performClick();
        idle();
        assertEquals(3, editor(sale).getReceipt().getTableNumber());
        assertEquals("Przy oknie", editor(sale).getReceipt().getTextInfo());

        // parked, the order counts at table 3 in the next order's grid
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_FreezeReceipt, "");
        waitFor(() -> editor(sale).getItemCount() == 0);
        idle();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_GastroInfo, "");
        idle();
        GridView next = dialogOf(sale, "TAG_GASTROORDERINFO").findViewById(R.id.table_grid);
        assertEquals(1, ((app.tables.TableItem) next.getAdapter().getItem(2)).getCount());
    }

    private static Dialog dialogOf(FragmentActivity activity, String tag) {
        androidx.fragment.app.DialogFragment f =
                (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f.getDialog();
    }

    @Test
    public void withoutTheGastroSwitchOnNoPanelIsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent saleIntent = loginDemoCashier(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Tables/ShowPanel", true)
                .putBoolean("FrozenReceipts/ShowPanel", true).commit();

        ActivitySale sale = startSale(saleIntent).get();
        assertEquals(View.GONE, sale.findViewById(R.id.btn_sale_tabFrozenReceipts).getVisibility());
        assertEquals(View.GONE, sale.findViewById(R.id.btn_sale_tabTables).getVisibility());
    }

    @Test
    public void kitchenKeySendsTheOrderToTheKitchenServerOnItsSavedPort() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent saleIntent = loginDemoCashier(app);
        try (stubs.kitchen.KitchenServerStub server = new stubs.kitchen.KitchenServerStub(0);
             stubs.printer.TextPrinterStandIn printer = new stubs.printer.TextPrinterStandIn()) {
            KitchenOrdersTest.kitchenPrinter("OnlyKitchenButton", printer);
            app.ui.PrefsNamespace kitchen = TAppAndroPos.getInstance().basicSettings("Kitchen");
            kitchen.putBoolean("kitchenActive", true);
            kitchen.commit();
            // kitchen server 1 as the settings' kitchen servers page saves it
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("KitchenServersCount", 1)
                    .putString("KitchenServer_1_IpAddress", "127.0.0.1")
                    .putInt("KitchenServer_1_PortNumber", server.getPort()).commit();
            ActivitySale sale = startSale(saleIntent).get();
            try {
                editor(sale).addItemByCode("5900000000017");
                idle();
                sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_KitchenSend, "");
                waitFor(() -> !server.getOrders().isEmpty());
                assertTrue(server.getOrders().get(0), server.getOrders().get(0).contains("Chleb pszenny"));
            } finally {
                TAppAndroPos.getInstance().getOrderPrintService().dispose();
            }
        }
    }

    /** The start as AppStartTest runs it: launcher, login list, demo data, operator 1 with password "1". */
    static Intent loginDemoCashier(Application app) throws Exception {
        // Robolectric plays no sound files: every clip the app plays lasts 10 ms here
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(10, 0));
        AppStartTest.installed(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, AppStartTest.ACTIVITIES + "ActivityMain")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppStartTest.controller(AppStartTest.ACTIVITIES + "ActivityMain", launch).setup();
        Intent next = AppStartTest.waitForStartedActivity(app);
        ActivityController<?> loginController =
                AppStartTest.controller(next.getComponent().getClassName(), next).setup();
        android.app.Activity login = (android.app.Activity) loginController.get();
        ListView list = login.findViewById(R.id.listLoginOperators);
        AppStartTest.insertDemoData(app, login);
        loginController.pause().resume();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return AppStartTest.logIn(app, login, list, 0, "1");
    }

    /** The demo cashier logged in, the sale screen the login starts set up and idle (its test closes it). */
    static ActivityController<ActivitySale> openSale() throws Exception {
        return openSale(loginDemoCashier(RuntimeEnvironment.getApplication()));
    }

    /** The sale screen of the login's intent set up and idle (settings written after the login come first). */
    static ActivityController<ActivitySale> openSale(Intent saleIntent) throws InterruptedException {
        ActivityController<ActivitySale> screen = Robolectric.buildActivity(ActivitySale.class, saleIntent).setup();
        idle();
        return screen;
    }

    private static int frozenCount() throws Exception {
        return TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(
                QueryFilter.forDocType(PosDatabase.DocumentType.dtFrozenReceipt),
                QueryFilter.forIsActive(true)).size();
    }

    static ReceiptEditor editor(ActivitySale sale) {
        try {
            java.lang.reflect.Field f = ActivitySale.class.getDeclaredField("receipt");
            f.setAccessible(true);
            return (ReceiptEditor) f.get(sale);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public interface Condition { boolean holds() throws Exception; }

    public static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached within 30 s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
