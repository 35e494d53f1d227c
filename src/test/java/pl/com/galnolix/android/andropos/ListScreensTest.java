/*
 * Drives the maintenance menu's list screens under Robolectric against the demo database. Most
 * tests follow the same steps. They press a menu button, take the started screen and fill in its
 * add dialog. They confirm it, then check that a fresh database query and usually the list's
 * adapter count both grew by one. Two tests edit an existing row instead, and one opens the unit
 * list in pick mode. startApp runs before every test and sets the shared app and menu fields,
 * inserts the demo data and grants all privileges, so no test may run without it.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.auth.AuthHandler;
import app.auth.Permission;
import app.catalog.OperatorProfile;
import app.db.PosDatabase;
import app.filter.ProductFilter;
import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.lists.ActivityDocNumber;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListBarcodeFormats;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCurrencies;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomerCardFormats;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListDiscountsDefined;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListOperatorProfiles;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListPaymentForms;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListOperators;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListPhrases;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListProductGroups;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListUnitNames;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The list screens as the maintenance menu opens them (SelectAction 2: edit), on the demo database:
 * each lists its records, and its add/edit dialog saves one record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ListScreensTest {
    /**
     * The application under test, set in startApp and used to build the intents that open screens
     * directly.
     */
    Application app;
    /**
     * The maintenance menu built in startApp; the tests call its button handlers with a null view
     * to start each list screen.
     */
    ActivityMenuMaintenance menu;

    /** Screens closed when the test ends: the document counters' list, left open, would be laid out in later tests with no database. */
    @Rule public final OpenScreens screens = new OpenScreens();

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // installed(app) is called before any activity is created, so the main activity starts on
        // the prepared application.
        AppStartTest.installed(app);
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
        // context, not from an activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, AppStartTest.ACTIVITIES + "ActivityMain")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() drives the main activity through create, start and resume; the wait below
        // returns the screen it goes on to, which is not used here.
        AppStartTest.controller(AppStartTest.ACTIVITIES + "ActivityMain", launch).setup();
        AppStartTest.waitForStartedActivity(app);
        // The menu is built directly rather than reached from the start screen, and the demo data
        // goes in through it afterwards, so every test starts from the same records.
        menu = Robolectric.buildActivity(ActivityMenuMaintenance.class, new Intent(app, ActivityMenuMaintenance.class)).setup().get();
        AppStartTest.insertDemoData(app, menu);
        // service mode: every privilege granted (the privilege checks are the auth tests' job)
        TAppAndroPos.getInstance().getAuthHandler().setAuthorized(true);
        // Drops the activity starts queued during setup, so the next started activity a test looks
        // at is the one its own button opened.
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void unitNamesListAndAddOne() throws Exception {
        menu.onBtnListUnitNames(null);
        ActivityListUnitNames screen = ListEditTest.started(ActivityListUnitNames.class);
        // 2 is the edit mode the menu passes; the unit-pick test passes 1 instead.
        assertEquals(2, screen.getIntent().getIntExtra("SelectAction", 0));
        ListView list = screen.findViewById(R.id.acty_cl_lvItems);
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        // The same query is run before and after the add, so the check is relative to however many
        // unit names the demo data holds, not a fixed number.
        int before = db.getUnitNames(false, true, false).size();
        assertEquals(before, list.getAdapter().getCount());

        Dialog dialog = add(screen);
        ((EditText) dialog.findViewById(R.id.lt_dlg_un_tvName)).setText("karton");
        ListEditTest.ok(dialog);

        // A fresh query finds the new name, and the adapter count rising by one shows the list
        // itself is reloaded after the save, not only the table.
        assertNotNull(db.getUnitNames(false, true, false).findByName("karton"));
        assertEquals(before + 1, list.getAdapter().getCount());
    }

    @Test
    public void unitPickAfterTappingAnInactiveUnitReturnsTheActiveOne() throws Exception {
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        // The first two demo units are used, so the demo data must hold at least two; the first is
        // switched off and written back with setRowCheck, the second stays active.
        app.catalog.UnitName inactive = db.getUnitNames(false, true, false).getItems().get(0);
        app.catalog.UnitName active = db.getUnitNames(false, true, false).getItems().get(1);
        inactive.setActive(false);
        db.setRowCheck(inactive, false);
        // Opened with SelectAction 1, the pick mode, through the rule so it is closed after the
        // test.
        ActivityListUnitNames screen = screens.open(ActivityListUnitNames.class,
                new Intent(app, ActivityListUnitNames.class).putExtra("SelectAction", 1));
        ((android.widget.CheckBox) screen.findViewById(R.id.acty_cl_cbActiveNo)).setChecked(true);
        // After the inactive-rows box is checked, idling lets the list reload; the inactive unit
        // must then be listed, or rowOfUnit fails.
        GastroSaleScreenTest.idle();
        ListView list = screen.findViewById(R.id.acty_cl_lvItems);

        // the inactive unit: refused with a message, the screen stays
        ListEditTest.tap(list, rowOfUnit(list, inactive.getId()));
        // Tapping the active unit picks it, which finishes the screen with a result.
        ListEditTest.tap(list, rowOfUnit(list, active.getId()));

        assertTrue(screen.isFinishing());
        // The picked id comes back as a String extra, so it is compared with String.valueOf of the
        // int id.
        assertEquals(String.valueOf(active.getId()), shadowOf(screen).getResultIntent().getStringExtra("UnitNameId"));
    }

    /**
     * Linear scan of the adapter for the row whose unit has the given id; items are cast to
     * UnitName, so it fits only lists of units, and it throws AssertionError naming the id when
     * the unit is not listed.
     */
    private static int rowOfUnit(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((app.catalog.UnitName) list.getAdapter().getItem(i)).getId() == id) return i;
        throw new AssertionError("unit " + id + " not listed");
    }

    @Test
    public void documentNumberEditSavesTheNewNumber() throws Exception {
        menu.onBtnDocsNumbers(null);
        // Unlike the other list screens, this one is taken through the rule as well, so it is
        // closed when the test ends.
        ActivityDocNumber screen = ListEditTest.started(ActivityDocNumber.class, screens);
        ListView list = screen.findViewById(R.id.acty_dn_lvItems);
        // the first row is the receipt counter
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        GastroSaleScreenTest.idle();
        // Clicking the row opens a dialog with a new-value field for that counter.
        Dialog dialog = AppStartTest.shownDialog(screen);
        ((EditText) dialog.findViewById(R.id.etNewValue)).setText("25");
        ListEditTest.ok(dialog);

        // Reads the stored receipt counter back: the text 25 must be saved as the integer 25.
        assertEquals(25, TAppAndroPos.getInstance().getPosDatabase().findIntValue(PosDatabase.DocumentType.dtReceipt, 0));
    }

    @Test
    public void productsListAndAddOne() throws Exception {
        menu.onBtnListProducts(null);
        ActivityProductsList screen = ListEditTest.started(ActivityProductsList.class);
        assertEquals(2, screen.getIntent().getIntExtra("SelectAction", 0));
        ListView list = screen.findViewById(R.id.acty_pl_lvItems);
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // Counted from the adapter only; the products list is not compared with a query before the
        // add.
        int before = list.getAdapter().getCount();

        // The products screen has its own add handler, called directly, rather than the shared
        // btnAdd button used by add().
        screen.onBtnAddProduct(null);
        GastroSaleScreenTest.idle();
        Dialog dialog = AppStartTest.shownDialog(screen);
        ((TextView) dialog.findViewById(R.id.lt_dlg_pi_etName)).setText("Woda testowa");
        ((TextView) dialog.findViewById(R.id.lt_dlg_pi_etPrice1)).setText("2.50");
        ((TextView) dialog.findViewById(R.id.lt_dlg_pi_etCode)).setText("2000000000015");
        ListEditTest.ok(dialog);

        // the ids of the active products of that name: one, the new one
        assertEquals(1, db.countMatching(PosDatabase.ProductColumn.ifName, ProductFilter.ofNameEquals("Woda testowa")).length);
        // Besides the single database match, the visible list must grow by one row.
        assertEquals(before + 1, list.getAdapter().getCount());
    }

    @Test
    public void customersAddOneWithoutNip() throws Exception {
        menu.onBtnListCustomers(null);
        ActivityListCustomers screen = ListEditTest.started(ActivityListCustomers.class);
        int before = customerCount();

        // Adding a customer first shows a numeric keyboard dialog; its OK is pressed with nothing
        // typed, and the customer form appears after the next idle.
        screen.onBtnAddCustomer(null);
        GastroSaleScreenTest.idle();
        AppStartTest.shownDialog(screen).findViewById(R.id.btn_numkbd_OK).performClick();
        GastroSaleScreenTest.idle();
        Dialog dialog = AppStartTest.shownDialog(screen);
        ((TextView) dialog.findViewById(R.id.lt_dlg_cs_tvName)).setText("Firma Testowa");
        ((TextView) dialog.findViewById(R.id.lt_dlg_cs_tvCity)).setText("Kraków");
        ListEditTest.ok(dialog);

        // Counted through a fresh cursor query rather than the screen's adapter.
        assertEquals(before + 1, customerCount());
    }

    /**
     * Counts every customer row in a cursor over id and name, ordered by name; try-with-resources
     * closes the cursor even if getCount throws.
     */
    private static int customerCount() throws Exception {
        try (Cursor c = TAppAndroPos.getInstance().getDatabase2().queryCustomers(new PosDatabase.CustomerColumn[] {
                PosDatabase.CustomerColumn.cfCustomerId, PosDatabase.CustomerColumn.cfName }, PosDatabase.CustomerColumn.cfName, true)) {
            return c.getCount();
        }
    }

    @Test
    public void customerCardFormatsListAndAddOne() throws Exception {
        menu.onBtnListCustomerCardFormats(null);
        ActivityListCustomerCardFormats screen = ListEditTest.started(ActivityListCustomerCardFormats.class);
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        ListView list = screen.findViewById(R.id.acty_ccf_lvItems);
        int before = db.getCardFormats(true, true, false).size();
        assertEquals(before, list.getAdapter().getCount());

        Dialog dialog = add(screen);
        ((TextView) dialog.findViewById(R.id.lt_dlg_ccf_tvFormatName)).setText("Karta stalego klienta");
        ((TextView) dialog.findViewById(R.id.lt_dlg_ccf_tvPrefix)).setText("99");
        ListEditTest.ok(dialog);
        // the screen asks "save the card format?": yes
        AppStartTest.press(AppStartTest.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // Lets the save and the list reload that follow the Yes run before the counts are taken.
        GastroSaleScreenTest.idle();

        assertEquals(before + 1, db.getCardFormats(true, true, false).size());
        assertEquals(before + 1, list.getAdapter().getCount());
    }

    @Test
    public void productGroupsListAndAddOne() throws Exception {
        menu.onBtnListProductGroups(null);
        ActivityListProductGroups screen = ListEditTest.started(ActivityListProductGroups.class);
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        // Only the group tree query is compared; the screen's list is not checked in this test.
        int before = db.getProductGroupTree(false, false, true, true, false).size();

        Dialog dialog = add(screen);
        ((TextView) dialog.findViewById(R.id.lt_dlg_pg_tvName)).setText("Napoje testowe");
        ListEditTest.ok(dialog);

        assertEquals(before + 1, db.getProductGroupTree(false, false, true, true, false).size());
    }

    @Test
    public void operatorsListAndAddOne() throws Exception {
        menu.onBtnListOperators(null);
        ActivityListOperators screen = ListEditTest.started(ActivityListOperators.class);
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        ListView list = screen.findViewById(R.id.acty_cl_lvItems);
        int before = db.getOperators(false, true, false).size();
        assertEquals(before, list.getAdapter().getCount());

        // Both password fields get the same value, and the login and number are filled in as well.
        Dialog dialog = add(screen);
        ((TextView) dialog.findViewById(R.id.lt_dlg_op_tvNumber)).setText("7");
        ((TextView) dialog.findViewById(R.id.lt_dlg_op_tvFirstName)).setText("Anna");
        ((TextView) dialog.findViewById(R.id.lt_dlg_op_tvLastName)).setText("Nowak");
        ((TextView) dialog.findViewById(R.id.lt_dlg_op_tvLogin)).setText("anowak");
        ((TextView) dialog.findViewById(R.id.lt_dlg_op_tvPassword1)).setText("1234");
        ((TextView) dialog.findViewById(R.id.lt_dlg_op_tvPassword2)).setText("1234");
        ListEditTest.ok(dialog);

        assertEquals(before + 1, db.getOperators(false, true, false).size());
        assertEquals(before + 1, list.getAdapter().getCount());
    }

    @Test
    public void currenciesListAndAddOne() throws Exception {
        menu.onBtnListCurrencies(null);
        ActivityListCurrencies screen = ListEditTest.started(ActivityListCurrencies.class);
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        ListView list = screen.findViewById(R.id.acty_cl_lvItems);
        // The before count comes from the same query used after the save, and it must match the
        // list's rows first.
        int before = db.getCurrencies(false, true, false).size();
        assertEquals(before, list.getAdapter().getCount());

        Dialog dialog = add(screen);
        ((TextView) dialog.findViewById(R.id.lt_dlg_mem_cu_etName)).setText("Frank szwajcarski");
        ((TextView) dialog.findViewById(R.id.lt_dlg_mem_cu_etCode)).setText("CHF");
        ((TextView) dialog.findViewById(R.id.lt_dlg_mem_cu_etRate)).setText("4.50");
        ListEditTest.ok(dialog);

        assertEquals(before + 1, db.getCurrencies(false, true, false).size());
        assertEquals(before + 1, list.getAdapter().getCount());
    }

    @Test
    public void barcodeFormatsListAndAddOne() throws Exception {
        menu.onBtnListBarcodeFormats(null);
        ActivityListBarcodeFormats screen = ListEditTest.started(ActivityListBarcodeFormats.class);
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        ListView list = screen.findViewById(R.id.acty_cl_lvItems);
        // The list must start with as many rows as the query returns, so a mismatch shows up
        // before the add.
        int before = db.getBarcodeFormats(false, true, false).size();
        assertEquals(before, list.getAdapter().getCount());

        Dialog dialog = add(screen);
        ((TextView) dialog.findViewById(R.id.lt_dlg_bf_tvName)).setText("Waga 27");
        ((TextView) dialog.findViewById(R.id.lt_dlg_bf_tvPrefix)).setText("27");
        ListEditTest.ok(dialog);

        assertEquals(before + 1, db.getBarcodeFormats(false, true, false).size());
        assertEquals(before + 1, list.getAdapter().getCount());
    }

    @Test
    public void phrasesListAndAddOne() throws Exception {
        menu.onBtnListPhrases(null);
        ActivityListPhrases screen = ListEditTest.started(ActivityListPhrases.class);
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        ListView list = screen.findViewById(R.id.acty_cl_lvItems);
        int before = db.getPhrases(false, true, false, "").size();
        assertEquals(before, list.getAdapter().getCount());

        // Phrases are added through onBtnAdd, called directly, not by clicking btnAdd.
        screen.onBtnAdd(null);
        GastroSaleScreenTest.idle();
        Dialog dialog = AppStartTest.shownDialog(screen);
        ((TextView) dialog.findViewById(R.id.lt_dlg_hl_tvText)).setText("Bez cukru");
        ListEditTest.ok(dialog);

        assertEquals(before + 1, db.getPhrases(false, true, false, "").size());
        assertEquals(before + 1, list.getAdapter().getCount());
    }

    @Test
    public void paymentFormsListAndAddOne() throws Exception {
        menu.onBtnListPaymentForms(null);
        ActivityListPaymentForms screen = ListEditTest.started(ActivityListPaymentForms.class);
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        ListView list = screen.findViewById(R.id.acty_cl_lvItems);
        int before = db.getPaymentForms(false, true, false).size();
        assertEquals(before, list.getAdapter().getCount());

        Dialog dialog = add(screen);
        ((TextView) dialog.findViewById(R.id.lt_dlg_pf_tvName)).setText("Bon testowy");
        android.widget.Spinner type = dialog.findViewById(R.id.lt_dlg_pf_spType);
        // Spinner items are compared by identity with the enum constant; the last matching
        // position is selected, and if none matches the spinner keeps its default.
        for (int i = 0; i < type.getAdapter().getCount(); i++)
            if (type.getAdapter().getItem(i) == PosDatabase.PaymentType.pt03_Check)
                type.setSelection(i);
        ListEditTest.ok(dialog);

        assertEquals(before + 1, db.getPaymentForms(false, true, false).size());
        assertEquals(before + 1, list.getAdapter().getCount());
    }

    @Test
    public void operatorProfileEditSavesPrivileges() throws Exception {
        menu.onBtnListOperatorProfiles(null);
        ActivityListOperatorProfiles screen = ListEditTest.started(ActivityListOperatorProfiles.class);
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        ListView list = screen.findViewById(R.id.acty_opl_lvItems);
        assertEquals(db.getOperatorProfiles().size(), list.getAdapter().getCount());
        // The profile at position 1, so the demo data must hold at least two profiles; its id is
        // kept to find it again after the save.
        OperatorProfile profile = (OperatorProfile) list.getAdapter().getItem(1);

        // Position 1 and id 1 are passed so the click opens the edit dialog for that same row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        GastroSaleScreenTest.idle();
        Dialog dialog = AppStartTest.shownDialog(screen);
        // After the Unavailable button is pressed and the dialog confirmed, ReceiptCancel is
        // expected to be stored as UNAVAILABLE for this profile.
        dialog.findViewById(R.id.lt_dlg_oprof_btnUnavailable).performClick();
        ListEditTest.ok(dialog);

        OperatorProfile saved = null;
        // The profiles are read again from the database and matched by id; if none matches, saved
        // stays null and the assertion below throws NullPointerException, failing the test.
        for (OperatorProfile p : db.getOperatorProfiles().getItems())
            if (p.getProfileId().equals(profile.getProfileId())) saved = p;
        assertEquals(AuthHandler.AuthStatus.UNAVAILABLE, saved.getPermission(Permission.ReceiptCancel));
    }

    @Test
    public void discountsDefinedListAndAddOne() throws Exception {
        menu.onBtnListDiscountsDefined(null);
        ActivityListDiscountsDefined screen = ListEditTest.started(ActivityListDiscountsDefined.class);
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        ListView list = screen.findViewById(R.id.acty_dd_lvItems);
        // Taken before the add so the check holds for any number of demo discounts.
        int before = db.getDiscounts(false, true, false).size();
        assertEquals(before, list.getAdapter().getCount());

        Dialog dialog = add(screen);
        ((TextView) dialog.findViewById(R.id.lt_dlg_dd_tvDiscountName)).setText("Rabat stalego klienta");
        ((TextView) dialog.findViewById(R.id.lt_dlg_dd_tvDiscountValue)).setText("10");
        ListEditTest.ok(dialog);

        assertEquals(before + 1, db.getDiscounts(false, true, false).size());
        assertEquals(before + 1, list.getAdapter().getCount());
    }

    /** The screen's Add button: its dialog. */
    private static Dialog add(android.app.Activity screen) throws InterruptedException {
        // Clicks the shared btnAdd id, so only screens whose layout holds that button fit; the
        // idle lets the dialog appear before it is looked up.
        screen.findViewById(R.id.btnAdd).performClick();
        GastroSaleScreenTest.idle();
        // The cast means any screen that is not a FragmentActivity makes this throw
        // ClassCastException.
        return AppStartTest.shownDialog((androidx.fragment.app.FragmentActivity) screen);
    }
}
