/*
 * Drives the app's list, settings and document screens through their own click and key handlers in
 * Robolectric, then checks what ends up in the preferences, the database, the receipt editor or
 * the captured printer output. A test starts either from the maintenance menu (openMenu) or from a
 * logged-in sale screen (openSale). A menu button or sale key records a started intent, and
 * started and pickProduct turn that intent into a built activity. Dialogs are found through the
 * fragment manager (topDialog, chooseMenuItem) and pressed through their buttons. The helpers run
 * the main looper to idle after each simulated tap, so work the screen posts is finished before
 * the next step reads state; several are static and are also called from LayoutRoomTest.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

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
import app.catalog.Product;
import app.db.PosDatabase;
import app.filter.ProductFilter;
import app.ui.AppContext;
import app.ui.PrefsNamespace;

import pl.com.galnolix.android.andropos.activities.ActivityDoc;
import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCurrencies;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListImages;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListIngredients;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListPCLoyaltyRule;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListProductGroups;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListUnitNames;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListVatRates;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The list and settings screens' jobs that ListScreensTest does not cover (edit, delete, pick,
 * the shop-info tab's dialogs, ...), each from the maintenance menu or the sale screen, on the demo
 * database (ListScreensTest's start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ListEditTest {
    /**
     * Set by openMenu or openSale and null until one of them runs; it gives the files directory
     * for pictures and the shadow whose queue of started intents is cleared.
     */
    private Application application;
    /**
     * Only openMenu sets this, so tests that begin at the sale screen must not touch it.
     */
    private ActivityMenuMaintenance menu;
    /**
     * Only openSale sets this; closeScreens uses it to tear the sale screen down, and activities
     * opened from the menu are not closed here.
     */
    private ActivityController<ActivitySale> saleScreen;
    /**
     * A JUnit rule, so the runner applies it around each test; productListPrintsOnThePrinter reads
     * its text after calling capturePrinter.
     */
    @Rule public final SpoofPrinterOutput printed = new SpoofPrinterOutput();

    /** ListScreensTest's start: the app started, the demo data in, the maintenance menu open, every privilege granted. */
    private void openMenu() throws Exception {
        // A fresh ListScreensTest is built only to reuse its start; its app and menu fields are
        // then copied into this test's fields.
        ListScreensTest start = new ListScreensTest();
        start.startApp();
        application = start.app;
        menu = start.menu;
    }

    /** The demo cashier logged in (GastroSaleScreenTest's login), the sale screen open. */
    private ActivitySale openSale() throws Exception {
        // Taken from Robolectric directly, because openSale returns only the controller.
        application = RuntimeEnvironment.getApplication();
        // The controller goes into the field before get(), so closeScreens can still tear the
        // screen down when a later assertion fails.
        saleScreen = GastroSaleScreenTest.openSale();
        return saleScreen.get();
    }

    /**
     * Runs after each test, including failed ones.
     */
    @After
    public void closeScreens() throws Exception {
        // Null when the test began from the maintenance menu.
        if (saleScreen != null) {
            // Steps the activity through pause, stop and destroy in the order Android calls them,
            // so the sale screen's own teardown runs.
            saleScreen.pause().stop().destroy();
            // letSoundsEnd is an instance method, so a throwaway GastroSaleScreenTest is built
            // just to call it.
            new GastroSaleScreenTest().letSoundsEnd();
        }
    }

    /** What the spoof printer prints (on standard output) goes to {@link #printed}. */
    private void capturePrinter() throws Exception {
        // Must be called before the action that prints; output printed earlier would not be in
        // printed.text().
        printed.capture();
    }

    @Test
    public void receiptFooterSavesTheLinesAndRestartsThePrinter() throws Exception {
        openMenu();
        // The handler is called directly with a null view, as the menu button's onClick would call
        // it.
        menu.onBtnReceiptFooter(null);
        GastroSaleScreenTest.idle();
        // shownDialog fetches the dialog the handler just opened on the menu screen.
        Dialog dialog = AppStartTest.shownDialog(menu);
        ((EditText) dialog.findViewById(R.id.et_1stline)).setText("  Dziekujemy za zakupy ");
        ((EditText) dialog.findViewById(R.id.et_2ndline)).setText("Zapraszamy ponownie");
        // Clicked directly instead of through ok(): the close is polled with waitFor below,
        // because one idle pass is not relied on to cover the restart.
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        // the dialog closes once the modules have been restarted with the new settings
        GastroSaleScreenTest.waitFor(() -> !dialog.isShowing());

        // Read back from the FiscalPrinter namespace; the first line was typed with spaces on both
        // sides ("  Dziekujemy za zakupy ") and must come back as "Dziekujemy za zakupy", so the
        // save trims each line.
        PrefsNamespace prefs = AppContext.getInstance().getPrefs("FiscalPrinter");
        assertEquals("Dziekujemy za zakupy", prefs.readStringOr("AddLine1", ""));
        assertEquals("Zapraszamy ponownie", prefs.readStringOr("AddLine2", ""));
    }

    @Test
    public void receiptQrSavesTheCodeAndRefusesAnEmptyOne() throws Exception {
        openMenu();
        menu.onBtnReceiptQR(null);
        GastroSaleScreenTest.idle();
        Dialog dialog = AppStartTest.shownDialog(menu);
        ((CheckBox) dialog.findViewById(R.id.lt_dlg_bf_cbOption)).setChecked(true);
        // ok() clicks OK and runs the looper to idle; with the QR check box on and the code field
        // still empty, the dialog must stay open.
        ok(dialog);
        // printing on with no code: refused, the dialog stays
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.lt_dlg_bf_tvCode)).setText("https://sklep.example/ankieta");
        // The second OK, this time with a code; the close is polled for.
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.waitFor(() -> !dialog.isShowing());

        // readBooleanOr's default of false means a missing PrintQR key fails here instead of
        // passing.
        PrefsNamespace prefs = AppContext.getInstance().getPrefs("FiscalPrinter");
        assertTrue(prefs.readBooleanOr("PrintQR", false));
        assertEquals("https://sklep.example/ankieta", prefs.readStringOr("QRCode", ""));
    }

    @Test
    public void shopLogoTakesThePickedImageFile() throws Exception {
        openMenu();
        // The logo folder sits under the app's files directory and holds a single PNG written
        // below.
        File folder = new File(application.getFilesDir(), "logos");
        folder.mkdirs();
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "logo.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The browser's start folder is stored under FileBrowser_LogoSel in the UI namespace and
        // committed before the menu button is pressed, so the file browser opens in the folder
        // that holds logo.png.
        PrefsNamespace ui = AppContext.getInstance().getPrefs("UI");
        ui.putString("FileBrowser_LogoSel", folder.getPath());
        ui.commit();

        menu.onBtnShopLogo(null);
        GastroSaleScreenTest.idle();
        Dialog dialog = AppStartTest.shownDialog(menu);
        // The dialog's image opens the file browser, shown as a dialog fragment tagged
        // TAG_SHOPLOGO_SELECTICON.
        dialog.findViewById(R.id.imageView1).performClick();
        GastroSaleScreenTest.idle();
        // the file browser: "..", then logo.png
        Dialog browser = ((androidx.fragment.app.DialogFragment) menu.getSupportFragmentManager()
                .findFragmentByTag("TAG_SHOPLOGO_SELECTICON")).getDialog();
        // findList returns the first list view found depth-first in the browser's window.
        AbsListView files = findList(browser.getWindow().getDecorView());
        // The row is found by file name, so the position of the ".." entry does not matter.
        int at = rowWhere(files, item -> ((File) item).getName().equals("logo.png"));
        // The row's position is passed as its id too, and the click goes through the list's
        // item-click path.
        files.performItemClick(files.getAdapter().getView(at, null, files), at, at);
        GastroSaleScreenTest.idle();
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.waitFor(() -> !dialog.isShowing());

        // The picked image must now be in the General image cache under the key "normal".
        assertNotNull(TAppAndroPos.getInstance().getImageCache(TAppAndroPos.ImageCacheGroup.General).get("normal", true));
        // kept as a file of the general image group (read again at the next start)
        assertTrue(new File(application.getFilesDir(), "images/general/normal").isFile());
    }

    @Test
    public void vatRatesListedAndSentToTheSpoofPrinterAreRefusedWithItsMessage() throws Exception {
        openMenu();
        menu.onBtnListVatRates(null);
        // started checks that the intent the button queued names this class, then builds the
        // screen from that intent.
        ActivityListVatRates screen = started(ActivityListVatRates.class);
        ListView list = screen.findViewById(R.id.acty_cl_lvItems);
        // The list shows one row for each rate that getVatRates returns with these flags.
        assertEquals(TAppAndroPos.getInstance().getDatabase2().getVatRates(false, true, false).size(), list.getAdapter().getCount());
        screen.onBtnSendToPrinter(null);
        // answerYes confirms the send question and returns that question dialog, which is kept so
        // the printer's answer can be told apart from it.
        Dialog question = MaintenanceScreensTest.answerYes(null);
        // the database's rates go to the printer; the spoof printer programs no rates and says so
        GastroSaleScreenTest.waitFor(() -> AppStartTest.latestAlert() != question);
        // After the wait the newest alert is not the question, so its text is the printer's reply.
        String message = AppStartTest.alertText(AppStartTest.latestAlert()).toString();
        // The spoof printer's refusal names the job it would not do.
        assertTrue(message, message.contains("programowanie stawek VAT"));
    }

    @Test
    public void productListPrintsOnThePrinter() throws Exception {
        openMenu();
        ActivityProductsList screen = productList("Chleb pszenny");
        ListView list = screen.findViewById(R.id.acty_pl_lvItems);
        // Capture starts before onBtnPrint, so the printed list lands in printed.
        capturePrinter();
        screen.onBtnPrint(null);
        MaintenanceScreensTest.answerYes(null);
        // On timeout the assertion is rethrown with the captured print and the newest alert's
        // text, so a failure shows what happened instead.
        try {
            GastroSaleScreenTest.waitFor(() -> printed.text().contains("Lista towarów")
                && printed.text().contains("Jabłka"));
        } catch (AssertionError e) {
            // latestAlert can be null when no alert was shown; the message then says null.
            Dialog last = AppStartTest.latestAlert();
            throw new AssertionError("printed: " + printed.text() + " / alert: " + (last == null ? null : AppStartTest.alertText(last)), e);
        }
    }

    @Test
    public void productEditAddsAnAdditionalBarcode() throws Exception {
        openMenu();
        ActivityProductsList screen = productList("Chleb pszenny");
        ListView list = screen.findViewById(R.id.acty_pl_lvItems);
        // Tapping the product's row opens its editor dialog.
        tap(list, rowOf(list, "Chleb pszenny"));
        Dialog product = AppStartTest.shownDialog(screen);
        // content returns the first child of the dialog window's content view, which must carry a
        // background of its own.
        assertNotNull("the product editor's own background", LayoutRoomTest.content(product).getBackground());
        // each check box the editor shows says what it sets, with room for its words
        List<View> boxes = new ArrayList<>();
        // Check boxes are collected from the whole decor view; the loop below skips those not
        // shown, so hidden panels do not count.
        LayoutRoomTest.collect(product.getWindow().getDecorView(), CheckBox.class, boxes);
        assertTrue("the product editor's check boxes", !boxes.isEmpty());
        for (View box : boxes)
            assertTrue(box.getResources().getResourceEntryName(box.getId()) + " \"" + ((CheckBox) box).getText() + "\" " + box.getHeight() + " px high",
                    !box.isShown() || LayoutRoomTest.showsWords((CheckBox) box));
        // each field it shows has its word (a hint, or a label laid out just before it), at a usable width
        List<View> fields = new ArrayList<>();
        LayoutRoomTest.collect(product.getWindow().getDecorView(), EditText.class, fields);
        for (View field : fields) {
            // The field's label is looked for among its parent's children only.
            ViewGroup row = (ViewGroup) field.getParent();
            // The sibling just before the field; for a field at index 0, Math.max gives index 0,
            // which is the field itself, so it counts as no label and the field then needs a
            // non-empty hint.
            View before = row.getChildAt(Math.max(row.indexOfChild(field) - 1, 0));
            // A label must be a non-editable TextView with text and a laid-out width; an EditText
            // before the field does not count.
            boolean label = before != field && before instanceof TextView && !(before instanceof EditText)
                    && ((TextView) before).getText().length() > 0 && before.getWidth() > 0;
            assertTrue(field.getResources().getResourceEntryName(field.getId()) + " has no word",
                    !field.isShown() || label || (((EditText) field).getHint() != null && ((EditText) field).getHint().length() > 0));
        }
        // The editor must be at least half as wide as its screen; on the 1280 dp mdpi landscape
        // qualifier that means about 640 px or more.
        assertTrue("the product editor " + product.getWindow().getDecorView().getWidth() + " px wide",
                product.getWindow().getDecorView().getWidth() >= screen.getWindow().getDecorView().getWidth() / 2);
        // The additional-barcodes button opens a list dialog, and its Add button opens a dialog
        // for one code; topDialog picks whichever showing dialog fragment comes last.
        product.findViewById(R.id.lt_dlg_pi_btnAdditionalBarcodes).performClick();
        GastroSaleScreenTest.idle();
        Dialog barcodes = topDialog(screen);
        barcodes.findViewById(R.id.lt_dialog_mem_bs_btnAdd).performClick();
        GastroSaleScreenTest.idle();
        Dialog barcode = topDialog(screen);
        ((android.widget.TextView) barcode.findViewById(R.id.lt_dlg_mem_bs_etCode)).setText("5901234123457");
        // OK saves the code into the list; the single-code dialog must have closed.
        ok(barcode);
        assertTrue(!barcode.isShowing());
        // Cancel only closes the list dialog; the new code is still expected in the product saved
        // by the editor's OK below.
        barcodes.findViewById(R.id.dlg_mem_btnCancel).performClick();
        GastroSaleScreenTest.idle();
        product.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.waitFor(() -> !product.isShowing());

        // Product queries here go through getDatabase, not getDatabase2.
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // The first element of countMatching's result, for the name match, is used as the product
        // id.
        int id = db.countMatching(PosDatabase.ProductColumn.ifName, ProductFilter.ofNameEquals("Chleb pszenny"))[0];
        Product saved = db.getProduct(id);
        // The saved product's details must hold the added code.
        assertTrue(saved.loadProductDetails(db).hasItem("5901234123457"));
    }

    @Test
    public void unitNameEditFromTheRowMenuSavesTheNewName() throws Exception {
        openMenu();
        menu.onBtnListUnitNames(null);
        ActivityListUnitNames screen = started(ActivityListUnitNames.class);
        ListView list = screen.findViewById(R.id.acty_cl_lvItems);
        // The row is found by getName4, as the unit list's items expose the name.
        int row = rowWhere(list, item -> ((app.catalog.UnitName) item).getName4().equals("kg"));
        // A long press opens the row menu, a dialog fragment tagged TAG_PRODUCTITEM_SELECTION;
        // item 0 of it opens the edit dialog.
        longPress(list, row);
        chooseMenuItem(screen, "TAG_PRODUCTITEM_SELECTION", 0);
        Dialog dialog = AppStartTest.shownDialog(screen);
        ((EditText) dialog.findViewById(R.id.lt_dlg_un_tvName)).setText("kilogram");
        ok(dialog);

        // Reread from the database: the new name is present and the old one gone, so the edit
        // renames the row rather than adding a second one.
        app.catalog.OperatorList units = TAppAndroPos.getInstance().getDatabase2().getUnitNames(false, true, false);
        assertNotNull(units.findByName("kilogram"));
        assertEquals(null, units.findByName("kg"));
    }

    @Test
    public void productPickedFromTheSaleScreenGoesOnTheReceipt() throws Exception {
        ActivitySale sale = openSale();
        // Drops intents queued by earlier steps, so the next one read is the one this key starts.
        shadowOf(application).clearNextStartedActivities();
        // The key is handled as if pressed on key btn_sale_A1 with an empty argument.
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_ProductsList, "");
        pickProduct(sale, "Chleb pszenny");
        // The sale screen is cycled through pause and resume after the picked product is handed
        // back, then the line count is polled.
        saleScreen.pause().resume();
        GastroSaleScreenTest.waitFor(() -> GastroSaleScreenTest.editor(sale).getItemCount() == 1);
        assertEquals("Chleb pszenny", GastroSaleScreenTest.editor(sale).getItem(0).getItem().getProductInfo().getName());
    }

    @Test
    public void customerPickedFromTheSaleScreenIsAssignedToTheReceipt() throws Exception {
        ActivitySale sale = openSale();
        app.catalog.Customer customer = new app.catalog.Customer();
        customer.setName("Hurtownia Testowa");
        customer.setCity("Kraków");
        customer.setNip("5250001009");
        // countByCategory stores the customer here; the id check at the end expects it to have got
        // an id above zero.
        TAppAndroPos.getInstance().getDatabase2().countByCategory(customer, false);
        shadowOf(application).clearNextStartedActivities();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_AssignClient, "");
        // The key starts the customer list for a result; its intent is used to build that list as
        // Android would.
        Intent opened = shadowOf(sale).getNextStartedActivityForResult().intent;
        ActivityController<ActivityListCustomers> pick = Robolectric.buildActivity(ActivityListCustomers.class, opened).setup();
        ListView list = pick.get().findViewById(R.id.acty_cr_lvItems);
        // The new customer is the only one listed, so row 0 is the one tapped.
        GastroSaleScreenTest.waitFor(() -> list.getAdapter().getCount() == 1);
        tap(list, 0);
        // Tapping a row in pick mode finishes the list; its result code and intent are then handed
        // back to the sale screen.
        assertTrue(pick.get().isFinishing());
        shadowOf(sale).receiveResult(opened, shadowOf(pick.get()).getResultCode(), shadowOf(pick.get()).getResultIntent());
        saleScreen.pause().resume();
        GastroSaleScreenTest.idle();
        assertTrue(customer.getId() > 0);
        assertEquals(customer.getId(), GastroSaleScreenTest.editor(sale).getCustomerId());
    }

    @Test
    public void deleteInTheListsWhoseDeleteDiffers() throws Exception {
        openMenu();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        // a currency: the row menu's Delete marks it inactive
        menu.onBtnListCurrencies(null);
        ActivityListCurrencies currencies = started(ActivityListCurrencies.class);
        ListView list = currencies.findViewById(R.id.acty_cl_lvItems);
        // The count of active currencies before the delete; afterwards both the database and the
        // list hold one fewer, so the list shows only active ones.
        int activeCurrencies = db.getCurrencies(false, true, false).size();
        int euro = rowWhere(list, item -> ((app.catalog.Currency2) item).getCode().equals("EUR"));
        longPress(list, euro);
        // In the currency, unit and group row menus, item 1 is Delete.
        chooseMenuItem(currencies, "TAG_PRODUCTITEM_SELECTION", 1);
        assertEquals(activeCurrencies - 1, db.getCurrencies(false, true, false).size());
        assertEquals(activeCurrencies - 1, list.getAdapter().getCount());

        // a unit name that products use ("kg": the apples): refused with a warning, it stays
        menu.onBtnListUnitNames(null);
        ActivityListUnitNames units = started(ActivityListUnitNames.class);
        ListView unitList = units.findViewById(R.id.acty_cl_lvItems);
        int kg = rowWhere(unitList, item -> ((app.catalog.UnitName) item).getName4().equals("kg"));
        // The newest alert before the delete, kept so a new alert can be recognised by identity.
        Dialog before = AppStartTest.latestAlert();
        longPress(unitList, kg);
        chooseMenuItem(units, "TAG_PRODUCTITEM_SELECTION", 1);
        Dialog warning = AppStartTest.latestAlert();
        // A new alert is showing and "kg" is still an active unit, so the delete was refused.
        assertTrue(warning != before && warning.isShowing());
        assertNotNull(db.getUnitNames(false, true, false).findByName("kg"));

        // a product: asked first, then marked inactive
        ActivityProductsList products = productList("Masło 200 g");
        ListView productList = products.findViewById(R.id.acty_pl_lvItems);
        longPress(productList, rowOf(productList, "Masło 200 g"));
        // In the product row menu, item 3 is Delete, and it asks first.
        chooseMenuItem(products, "TAG_PRODUCTITEM_SELECTION", 3);
        // answerYes gets the alert that was newest before, as the recipe test does, and confirms
        // the question shown after it.
        MaintenanceScreensTest.answerYes(warning);
        GastroSaleScreenTest.waitFor(() -> rowOf(productList, "Masło 200 g") < 0);
        // The product with id 2 is expected to be marked inactive, not removed.
        assertTrue(!TAppAndroPos.getInstance().getDatabase().getProduct(2).getActive());

        // a product group with no products: marked inactive, its subgroup moves up to the top level
        android.database.sqlite.SQLiteDatabase sql = TAppAndroPos.getInstance().getDbHelper().getWritableDatabase();
        sql.execSQL("INSERT INTO ProductGroup (GroupId, Name, IsActive) VALUES (10, 'Pieczywo', 1)");
        sql.execSQL("INSERT INTO ProductGroup (GroupId, Name, IsActive) VALUES (11, 'Bulki', 1)");
        sql.execSQL("INSERT INTO ProductGroupTree (GroupId, ChildGroupId) VALUES (10, 11)");
        menu.onBtnListProductGroups(null);
        ActivityListProductGroups groups = started(ActivityListProductGroups.class);
        ListView groupList = groups.findViewById(R.id.acty_cl_lvItems);
        int bread = rowWhere(groupList, item -> ((app.catalog.ProductGroup) item).getName().equals("Pieczywo"));
        longPress(groupList, bread);
        chooseMenuItem(groups, "TAG_PRODUCTITEM_SELECTION", 1);
        // Group 10 is no longer active, its tree link to 11 is gone, and 11 stays active, which
        // leaves it at the top level.
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(sql, "ProductGroup", "GroupId = 10 AND IsActive = 1"));
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(sql, "ProductGroupTree", "ChildGroupId = 11 AND GroupId = 10"));
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(sql, "ProductGroup", "GroupId = 11 AND IsActive = 1"));
    }

    @Test
    public void recipeAddedFromProductPicksAndDeleted() throws Exception {
        openMenu();
        menu.onBtnListIngredients(null);
        ActivityListIngredients screen = started(ActivityListIngredients.class);
        ListView list = screen.findViewById(R.id.acty_cl_lvItems);
        // The recipe list starts empty on the demo data.
        assertEquals(0, list.getAdapter().getCount());

        screen.onBtnAdd(null);
        GastroSaleScreenTest.idle();
        Dialog formula = AppStartTest.shownDialog(screen);
        // the recipe's product (coffee), then one ingredient (water) with its quantity
        formula.findViewById(R.id.dlg_if_btnAddMainProduct).performClick();
        pickProduct(screen, "Kawa czarna");
        formula.findViewById(R.id.dlg_if_btnAddIngredient).performClick();
        pickProduct(screen, "Woda mineralna 1,5 l");
        // Picking the ingredient opens the numeric dialog for its quantity, the top dialog now.
        Dialog quantity = topDialog(screen);
        ((android.widget.TextView) quantity.findViewById(R.id.lt_dlgnum_tvEdit)).setText("0.250");
        // The numeric keyboard's OK takes the quantity typed into its edit field.
        quantity.findViewById(R.id.btn_numkbd_OK).performClick();
        GastroSaleScreenTest.idle();
        formula.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.waitFor(() -> !formula.isShowing());
        assertEquals(1, list.getAdapter().getCount());
        // getIngredients with these arguments must return exactly the one saved ingredient.
        assertEquals(1, TAppAndroPos.getInstance().getDatabase2().getIngredients(5, 1, true).size());

        // a long press deletes the recipe, once confirmed (a second after the last tap: the screen takes one tap a second)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The newest alert before the long press, so answerYes confirms the question that follows
        // it.
        Dialog before = AppStartTest.latestAlert();
        longPress(list, 0);
        // The long press asks first; the recipe is gone only once the question is confirmed.
        MaintenanceScreensTest.answerYes(before);
        GastroSaleScreenTest.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, TAppAndroPos.getInstance().getDatabase2().getIngredients(5, 1, true).size());
    }

    @Test
    public void imagesAddedFromTheChosenFileAndDeleted() throws Exception {
        openMenu();
        ActivityListImages screen = imagesWithOneAdded(menu, "latte.png");

        // all selected, then deleted
        ((CheckBox) screen.findViewById(R.id.acty_il_cbSelectAll)).setChecked(true);
        // With select-all checked, deleting must leave the list empty.
        screen.onBtnDelSelectedImages(null);
        GastroSaleScreenTest.idle();
        assertEquals(0, ((ListView) screen.findViewById(R.id.acty_il_lvItems)).getAdapter().getCount());
    }

    /** The menu's images screen with one picture added from the file chosen (a PNG of that name). */
    static ActivityListImages imagesWithOneAdded(ActivityMenuMaintenance menu, String name) throws Exception {
        // The picture is a 30×30 PNG written under the files directory with the given name.
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        menu.onBtnListImages(null);
        ActivityListImages screen = started(ActivityListImages.class);
        ListView list = screen.findViewById(R.id.acty_il_lvItems);
        // The row count before the add, so the wait below needs exactly one more row.
        int before = list.getAdapter().getCount();
        screen.onBtnAddImages(null);
        // The add button starts a chooser for a result, which Robolectric records instead of
        // showing.
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The chooser's answer is faked as RESULT_OK with the file's Uri, as the picker would
        // return it.
        shadowOf(screen).receiveResult(chooser.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picture)));
        // The import is polled for, since it finishes after the result is handed back.
        GastroSaleScreenTest.waitFor(() -> list.getAdapter().getCount() == before + 1);
        return screen;
    }

    @Test
    public void loyaltyRuleListedAndShownReadOnly() throws Exception {
        openMenu();
        // The rule is inserted straight into the PointsRule table, active and with priority 1.
        TAppAndroPos.getInstance().getDbHelper().getWritableDatabase().execSQL(
                "INSERT INTO PointsRule (Type, Name, Date1, Date2, IsActive, Priority) VALUES (1000, 'Trzeci najtanszy gratis', '2026-01-01 00:00:00.000', '2099-12-31 23:59:59.000', 1, 1)");
        menu.onBtnListPCLoyaltyRule(null);
        ActivityListPCLoyaltyRule screen = started(ActivityListPCLoyaltyRule.class);
        ListView list = screen.findViewById(R.id.acty_pr_lvItems);
        // Polled because the list fills after the screen is set up.
        GastroSaleScreenTest.waitFor(() -> list.getAdapter().getCount() == 1);
        tap(list, 0);
        Dialog rule = AppStartTest.shownDialog(screen);
        // The dialog must show the rule's name as some TextView's whole text.
        assertTrue(showsText(rule.getWindow().getDecorView(), "Trzeci najtanszy gratis"));
    }

    @Test
    public void supplierPackageLinkedInTheProductEditor() throws Exception {
        openMenu();
        ActivityProductsList screen = productList("Kawa czarna");
        ListView list = screen.findViewById(R.id.acty_pl_lvItems);
        tap(list, rowOf(list, "Kawa czarna"));
        Dialog product = AppStartTest.shownDialog(screen);
        // The supplier-packages button opens the packages dialog; its Add button starts a product
        // pick.
        product.findViewById(R.id.lt_dlg_btn_sup_drs_packages).performClick();
        GastroSaleScreenTest.idle();
        Dialog packages = topDialog(screen);
        packages.findViewById(R.id.lt_dlg_sup_btnAdd).performClick();
        pickProduct(screen, "Woda mineralna 1,5 l");
        // After the pick, the link dialog opens for the multiplier.
        Dialog link = topDialog(screen);
        ((EditText) link.findViewById(R.id.sup_package_multiplier_edittext)).setText("6");
        ok(link);
        // The packages dialog's recycler view now holds one link, before anything is saved.
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) packages.findViewById(R.id.lt_dlg_sup_rvPackages)).getAdapter().getItemCount());
        ok(packages);
        product.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.waitFor(() -> !product.isShowing());

        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // The links are read back filtered to the pltSUP kind only.
        app.catalog.ProductList links = db.getProduct(5).loadPackaging(db).filterByKind(app.catalog.ProductPackage.PackageLinkType.pltSUP);
        assertEquals(1, links.size());
        assertEquals(4, links.get(0).getPackageId());
    }

    @Test
    public void documentHeaderDialogsFromTheDocumentEditor() throws Exception {
        ActivitySale sale = openSale();
        shadowOf(application).clearNextStartedActivities();
        // The order key starts ActivityDoc with a plain start, so the intent is read from the
        // application's queue.
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_DocOrder, "");
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(ActivityDoc.class.getName(), opened.getComponent().getClassName());
        ActivityController<ActivityDoc> doc = Robolectric.buildActivity(ActivityDoc.class, opened).setup();
        GastroSaleScreenTest.idle();
        // The editor's edit button opens the document header dialog.
        doc.get().findViewById(R.id.acty_doc_fgmeditor_btnEdit).performClick();
        GastroSaleScreenTest.idle();
        Dialog header = AppStartTest.shownDialog(doc.get());
        // today's dates to start with
        String today = datetime.DateUtils.now().format(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date));
        assertEquals(today, ((EditText) header.findViewById(R.id.lt_dlg_mem_dho_etDateCreation)).getText().toString());
        ((EditText) header.findViewById(R.id.lt_dlg_mem_dho_etDocNo)).setText("ZW/1/2026");
        ok(header);
        assertTrue(!header.isShowing());
        // The order screen is torn down before the inventory key is pressed.
        doc.pause().stop().destroy();

        // the inventory's header: its own dialog (number, description, responsible person, date)
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_DocInventory, "");
        // The inventory key starts ActivityDoc too, with a different header dialog and field ids.
        ActivityController<ActivityDoc> inventory = Robolectric.buildActivity(ActivityDoc.class,
                shadowOf(application).getNextStartedActivity()).setup();
        GastroSaleScreenTest.idle();
        inventory.get().findViewById(R.id.acty_doc_fgmeditor_btnEdit).performClick();
        GastroSaleScreenTest.idle();
        Dialog inventoryHeader = AppStartTest.shownDialog(inventory.get());
        assertEquals(today, ((EditText) inventoryHeader.findViewById(R.id.lt_dlg_mem_dhi_etDateCreation)).getText().toString());
        ((EditText) inventoryHeader.findViewById(R.id.lt_dlg_mem_dhi_etResponsiblePerson)).setText("Jan Kowalski");
        ok(inventoryHeader);
        assertTrue(!inventoryHeader.isShowing());
        inventory.pause().stop().destroy();
    }

    @Test
    public void phrasePickedForTheCashInComment() throws Exception {
        ActivitySale sale = openSale();
        app.catalog.Phrase phrase = new app.catalog.Phrase();
        phrase.setType(app.catalog.Phrase.PhraseType.pWZPhrase);
        phrase.setText("Wplata do kasy");
        TAppAndroPos.getInstance().getDatabase2().countByCategory(phrase, false);
        // The auth handler is marked authorised before the cash-in key, which is then expected to
        // open its numpad dialog.
        TAppAndroPos.getInstance().getAuthHandler().setAuthorized(true);
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_CashIn, "");
        GastroSaleScreenTest.idle();
        Dialog numpad = topDialog(sale);
        // Tapping the numpad's comment field opens a separate comment dialog.
        numpad.findViewById(R.id.lt_dlgnum_etComment).performClick();
        GastroSaleScreenTest.idle();
        Dialog comment = topDialog(sale);
        // The descriptions button opens the phrase list, a dialog fragment tagged
        // TAG_DESCRIPTION_SELECTION.
        comment.findViewById(R.id.lt_dialog_mem_btnDescriptions).performClick();
        GastroSaleScreenTest.idle();
        // findList walks that dialog's window for its list view.
        AbsListView phrases = findList(((androidx.fragment.app.DialogFragment) sale.getSupportFragmentManager()
                .findFragmentByTag("TAG_DESCRIPTION_SELECTION")).getDialog().getWindow().getDecorView());
        // Polled until row 0, built fresh from the adapter, shows the stored phrase.
        GastroSaleScreenTest.waitFor(() -> showsText(phrases.getAdapter().getView(0, null, phrases), "Wplata do kasy"));
        tap(phrases, 0);
        // The tapped phrase is copied into the comment dialog's field.
        assertEquals("Wplata do kasy", ((EditText) comment.findViewById(R.id.lt_dialog_mem_goi_etOrderDesc)).getText().toString());
        ok(comment);
        // After the comment dialog's OK, the same text shows in the numpad's comment field.
        assertEquals("Wplata do kasy", ((android.widget.TextView) numpad.findViewById(R.id.lt_dlgnum_etComment)).getText().toString());
    }

    /** The screen the last button or key started, set up, its rows in. */
    static <T extends android.app.Activity> T started(Class<T> screen) throws InterruptedException {
        // Robolectric's getNextStartedActivity removes the intent from the queue, so each call
        // reads the next screen started.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Checking the class first makes a wrong or missing screen fail here, not later on a null
        // view.
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // Built from the recorded intent so its extras reach the screen; setup runs the screen up
        // to resumed and visible.
        T activity = Robolectric.buildActivity(screen, opened).setup().get();
        GastroSaleScreenTest.idle();
        return activity;
    }

    /** As {@link #started}, the screen kept in {@code screens} to be closed when the test ends. */
    static <T extends android.app.Activity> T started(Class<T> screen, OpenScreens screens) throws InterruptedException {
        // Same as above, except the controller is kept.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // Kept by the rule, so the screen is closed when the test ends, failed or not.
        T activity = screens.add(Robolectric.buildActivity(screen, opened).setup()).get();
        GastroSaleScreenTest.idle();
        return activity;
    }

    /** The dialog's OK, its work on the main looper done. */
    static void ok(Dialog dialog) throws InterruptedException {
        // Runs the looper to idle afterwards, so callers can check isShowing at once.
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.idle();
    }

    /** The maintenance menu's product list, once it shows the product. */
    private ActivityProductsList productList(String shown) throws Exception {
        // The list fills after set-up, so the row for the wanted name is polled for.
        menu.onBtnListProducts(null);
        ActivityProductsList screen = started(ActivityProductsList.class);
        ListView list = screen.findViewById(R.id.acty_pl_lvItems);
        // rowOf returns -1 until the cursor holds the name.
        GastroSaleScreenTest.waitFor(() -> rowOf(list, shown) >= 0);
        return screen;
    }

    /** The row whose item matches (-1: none). */
    private static int rowWhere(AbsListView list, java.util.function.Predicate<Object> match) {
        // Scans the adapter's items from the first and returns the first that matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (match.test(list.getAdapter().getItem(i))) return i;
        return -1;
    }

    static boolean showsText(android.view.View v, String text) {
        // Compares the whole text, so a partial match is not found.
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return true;
        // Depth-first through the children; the first match ends the search.
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (showsText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Answers the product pick the caller started: the product list opened for it, the product tapped, the result handed back. */
    static void pickProduct(androidx.fragment.app.FragmentActivity caller, String name) throws Exception {
        GastroSaleScreenTest.idle();
        // The caller started the product list for a result; Robolectric recorded it instead of
        // starting it.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        // SelectAction 1 must be set, the product list's pick mode in which a tap ends the list.
        assertEquals(1, asked.intent.getIntExtra("SelectAction", 0));
        ActivityController<ActivityProductsList> pick = Robolectric.buildActivity(ActivityProductsList.class, asked.intent).setup();
        ListView list = pick.get().findViewById(R.id.acty_pl_lvItems);
        GastroSaleScreenTest.waitFor(() -> rowOf(list, name) >= 0);
        tap(list, rowOf(list, name));
        // A tap in pick mode must finish the list, else it gave no result.
        assertTrue(pick.get().isFinishing());
        // The list's result code and intent are delivered to the caller as Android would.
        shadowOf(caller).receiveResult(asked.intent, shadowOf(pick.get()).getResultCode(), shadowOf(pick.get()).getResultIntent());
        // The pick screen is torn down at once, since nothing else closes it.
        pick.pause().stop().destroy();
        GastroSaleScreenTest.idle();
    }

    /** A long press as the list view makes it. */
    static void longPress(AbsListView list, int position) throws InterruptedException {
        // Calls the list's long-click listener directly with a freshly built row view and the
        // adapter's id, as a long touch would.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        GastroSaleScreenTest.idle();
    }

    static int rowOf(ListView list, String name) {
        // A null adapter gives -1, so waitFor can poll before the list is filled.
        if (list.getAdapter() == null)
            return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is taken as a Cursor over a row with a Name column, as the product lists
            // provide.
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (name.equals(c.getString(c.getColumnIndex("Name"))))
                return i;
        }
        return -1;
    }

    /** A tap as the list view makes it (the row's id asked of the adapter, which moves a cursor adapter's cursor there). */
    static void tap(AbsListView list, int position) throws InterruptedException {
        // The id comes from the adapter, which moves a cursor adapter's cursor to that row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        GastroSaleScreenTest.idle();
    }

    /** Chooses item {@code position} of the edit/delete/restore menu a long press opened. */
    static void chooseMenuItem(androidx.fragment.app.FragmentActivity screen, String tag, int position) throws InterruptedException {
        // The menu dialog is found by the tag the long press used, and its first list is tapped.
        Dialog menu = ((androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        tap(findList(menu.getWindow().getDecorView()), position);
    }

    /** The dialog shown last (the one on top). */
    static Dialog topDialog(androidx.fragment.app.FragmentActivity screen) {
        // Null when no dialog fragment is showing.
        Dialog top = null;
        // Fragments are scanned in the fragment manager's order; the last showing dialog wins,
        // which is the one added last.
        for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null
                    && ((androidx.fragment.app.DialogFragment) f).getDialog().isShowing())
                top = ((androidx.fragment.app.DialogFragment) f).getDialog();
        return top;
    }

    static AbsListView findList(android.view.View v) {
        // Depth-first, the view itself first; the first list found is returned.
        if (v instanceof AbsListView) return (AbsListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                AbsListView found = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        // No list anywhere under the view.
        return null;
    }
}
