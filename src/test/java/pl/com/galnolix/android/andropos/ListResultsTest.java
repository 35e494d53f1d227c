/*
 * Drives the app's list screens and the sale screen under Robolectric on a landscape tablet
 * configuration, then checks the database and image caches behind them. Most tests call openMenu,
 * which reuses ListScreensTest's start and takes its maintenance menu, open a list from that menu
 * and work its dialogs through the ListEditTest and AppStartTest helpers. The results are read
 * back from TAppAndroPos's databases, caches or the sale editor. One test opens the demo cashier's
 * sale screen instead and keeps it in saleScreen so the @After method can close it. Two tests run
 * a local register or printer helper inside try-with-resources so it is closed when the test ends.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import androidx.fragment.app.DialogFragment;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.catalog.Customer;
import app.catalog.CustomerCardFormat;
import app.catalog.DiscountLevel;
import app.catalog.DiscountLevelList;
import app.catalog.Product;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import app.db.PosDatabase;
import app.filter.ProductFilter;
import app.ui.PrefsNamespace;
import app.vat.KasResponse;
import decimal.Amounts;
import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomerCardFormats;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListImages;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListVatRates;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.lookup.KasRegisterStub;

/**
 * What the list screens' jobs leave in the database and what the sale then takes from it
 * (ListScreensTest's start: demo data, maintenance menu, every privilege; or the demo cashier's
 * sale screen).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ListResultsTest {
    /**
     * Set by openMenu. Tests that never call it leave it null, and only the card-scan test works
     * without it.
     */
    private ActivityMenuMaintenance menu;
    /**
     * Only the card-scan test assigns this. In every other test it stays null when closeSale
     * passes it on.
     */
    private ActivityController<ActivitySale> saleScreen;

    /**
     * Runs after each test, whether or not a sale screen was opened.
     */
    @After
    public void closeSale() throws Exception {
        GastroSaleScreenTest.closeSale(saleScreen);
    }

    /**
     * A fresh ListScreensTest is built for each call so that its startApp sets up this test's app
     * state, and only its menu field is kept.
     */
    private void openMenu() throws Exception {
        ListScreensTest start = new ListScreensTest();
        start.startApp();
        menu = start.menu;
    }

    /** Opens the customer list from the menu and the edit dialog of its one customer. */
    private Dialog customerDialog() throws Exception {
        menu.onBtnListCustomers(null);
        ActivityListCustomers screen = ListEditTest.started(ActivityListCustomers.class);
        ListView list = screen.findViewById(R.id.acty_cr_lvItems);
        // Waits for exactly one row, so callers must have stored exactly one customer before
        // calling, or the wait never ends.
        GastroSaleScreenTest.waitFor(() -> list.getAdapter().getCount() == 1);
        ListEditTest.tap(list, 0);
        return AppStartTest.shownDialog(screen);
    }

    @Test
    public void vatRateLetterShownIsTheLetterSaved() throws Exception {
        openMenu();
        menu.onBtnListVatRates(null);
        ActivityListVatRates screen = ListEditTest.started(ActivityListVatRates.class);
        ListView list = screen.findViewById(R.id.acty_cl_lvItems);
        // Stays -1 if no rate of 2300 is found. The loop keeps the last match.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((VatRate) list.getAdapter().getItem(i)).getValueCents() == 2300) row = i;
        ListEditTest.longPress(list, row);
        // Picks the first entry of the context menu shown under that tag, which opens the rate's
        // edit dialog.
        ListEditTest.chooseMenuItem(screen, "TAG_PRODUCTITEM_SELECTION", 0);
        Dialog dialog = AppStartTest.shownDialog(screen);
        Spinner letter = dialog.findViewById(R.id.lt_dlg_vr_spVatLetter);
        // the demo's 23% rate has the printer letter A
        assertEquals("A", letter.getSelectedItem());
        // Chooses "F" by the text it shows, not by index, so the test does not depend on the
        // spinner's order.
        for (int i = 0; i < letter.getCount(); i++)
            if ("F".equals(letter.getItemAtPosition(i))) letter.setSelection(i);
        ListEditTest.ok(dialog);

        // Reads the rates back from the second database handle after the dialog's OK.
        VatRateList rates = TAppAndroPos.getInstance().getDatabase2().getVatRates(false, true, false);
        assertEquals(Character.valueOf('F'), rates.getLetter(rates.getByRate(2300)));
        // Checks that the letter moved to F rather than being copied: no rate may still answer to
        // A.
        assertNull(rates.getByLetter('A'));
    }

    @Test
    public void additionalBarcodesDialogShowsNoKeyThatDoesNothing() throws Exception {
        openMenu();
        menu.onBtnListProducts(null);
        ActivityProductsList screen = ListEditTest.started(ActivityProductsList.class);
        ListView list = screen.findViewById(R.id.acty_pl_lvItems);
        GastroSaleScreenTest.waitFor(() -> ListEditTest.rowOf(list, "Chleb pszenny") >= 0);
        ListEditTest.tap(list, ListEditTest.rowOf(list, "Chleb pszenny"));
        AppStartTest.shownDialog(screen).findViewById(R.id.lt_dlg_pi_btnAdditionalBarcodes).performClick();
        GastroSaleScreenTest.idle();
        // The barcodes dialog opens over the product editor, so the topmost dialog is taken, not
        // the first one shown.
        Dialog barcodes = ListEditTest.topDialog(screen);
        // the dialog has no OK job (its onOk is empty: the codes go to the product at once), so no
        // OK key may be shown that does nothing when pressed; its cancel key closes it
        android.view.View ok = barcodes.findViewById(R.id.dlg_mem_btnOk);
        // The OK key is pressed only if it is visible. If it is hidden or absent, only the cancel
        // key is checked.
        if (ok != null && ok.isShown()) {
            ok.performClick();
            GastroSaleScreenTest.idle();
            assertTrue("OK pressed, nothing happened", !barcodes.isShowing());
        }
        barcodes.findViewById(R.id.dlg_mem_btnCancel).performClick();
        GastroSaleScreenTest.idle();
        assertTrue(!barcodes.isShowing());
    }

    @Test
    public void barcodeRangeOfRetailCodesFindsTheProductsBetween() throws Exception {
        openMenu();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // Asks for the id and default-barcode columns, sorted by product id, with a filter whose
        // bounds are both 13-digit codes.
        android.database.Cursor c = db.queryProducts(new PosDatabase.ProductColumn[]{PosDatabase.ProductColumn.ifProductId,
                PosDatabase.ProductColumn.ifDefaultBarcode}, PosDatabase.ProductColumn.ifProductId, false, true,
                ProductFilter.ofBarcodeBetween("5900000000017", "5900000000024"));
        // bread and butter; water (5900000000048) and the short codes are outside
        assertEquals(2, c.getCount());
        // Closes the cursor so it is not held open after the test.
        c.close();
    }

    @Test
    public void setKeyOfTheProductEditorShownOnlyForASet() throws Exception {
        openMenu();
        menu.onBtnListProducts(null);
        ActivityProductsList screen = ListEditTest.started(ActivityProductsList.class);
        screen.onBtnAddProduct(null);
        GastroSaleScreenTest.idle();
        // onBtnAddProduct opens the editor for a new, empty product.
        Dialog dialog = AppStartTest.shownDialog(screen);
        // a new product is an article: the set key (which opens the set's members only for a set)
        // stands with the set's parameters, hidden
        assertTrue(!dialog.findViewById(R.id.lt_dlg_pi_btnMelviLix).isShown());
        Spinner type = dialog.findViewById(R.id.lt_dlg_pi_spProductType);
        for (int i = 0; i < type.getCount(); i++)
            if (type.getItemAtPosition(i).toString().equals("Zestaw")) type.setSelection(i);
        // Waits for the UI to settle after the type change, because the check below reads the
        // key's visibility.
        GastroSaleScreenTest.idle();
        assertTrue(dialog.findViewById(R.id.lt_dlg_pi_btnMelviLix).isShown());
    }

    @Test
    public void returnablePackageAddedGetsTheZwRate() throws Exception {
        openMenu();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // Adds a zero-rate VAT entry before the editor opens, because the demo data has none for
        // the package to take.
        VatRate zw = new VatRate(Amounts.ZERO);
        zw.setZeroRate(true);
        // The rate is passed to saveBonus, and the test later expects a zero-rate VatRate on the
        // saved package.
        db.saveBonus(zw, false);
        menu.onBtnListProducts(null);
        ActivityProductsList screen = ListEditTest.started(ActivityProductsList.class);
        screen.onBtnAddProduct(null);
        GastroSaleScreenTest.idle();
        Dialog dialog = AppStartTest.shownDialog(screen);
        ((TextView) dialog.findViewById(R.id.lt_dlg_pi_etName)).setText("Skrzynka zwrotna");
        ((TextView) dialog.findViewById(R.id.lt_dlg_pi_etPrice1)).setText("10.00");
        ((TextView) dialog.findViewById(R.id.lt_dlg_pi_etCode)).setText("2000000000022");
        // the second type: returnable package (its VAT row is hidden)
        ((Spinner) dialog.findViewById(R.id.lt_dlg_pi_spProductType)).setSelection(1);
        ListEditTest.ok(dialog);
        // Waits until the dialog has closed before reading the product back.
        GastroSaleScreenTest.waitFor(() -> !dialog.isShowing());

        // The first element of the returned array is used as the id of the saved product.
        int id = db.countMatching(PosDatabase.ProductColumn.ifName, ProductFilter.ofNameEquals("Skrzynka zwrotna"))[0];
        Product saved = db.getProduct(id);
        assertEquals(app.catalog.ProductType.v01_PACKAGE, saved.getType());
        // The rate's text is the failure message, so a failed check shows which rate was given
        // instead.
        assertTrue(saved.getVatRate().toString(), saved.getVatRate().isZeroRate());
    }

    @Test
    public void imagesMovedToTheChosenGroup() throws Exception {
        openMenu();
        // the screen opens on the panels' images; one added from the chosen file
        ActivityListImages screen = ListEditTest.imagesWithOneAdded(menu, "espresso.png");
        ListView list = screen.findViewById(R.id.acty_il_lvItems);
        // Reads the added image's id before the move, because afterwards the Panels cache holds no
        // ids.
        String name = TAppAndroPos.getInstance().getImageCache(TAppAndroPos.ImageCacheGroup.Panels).getIds()[0];

        ((CheckBox) screen.findViewById(R.id.acty_il_cbSelectAll)).setChecked(true);
        screen.onBtnMoveSelectedImagesToGroup(null);
        GastroSaleScreenTest.idle();
        // The group chooser is a DialogFragment found by its tag, and its dialog is taken from it.
        Dialog groups = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ImageGroupChooser")).getDialog();
        ((Spinner) groups.findViewById(R.id.dlg_imagegroup_spinner)).setSelection(TAppAndroPos.ImageCacheGroup.General.ordinal());
        groups.findViewById(R.id.dlg_mem_btnOk).performClick();
        // The list shows the Panels group, so it empties once the image has moved.
        GastroSaleScreenTest.waitFor(() -> list.getAdapter().getCount() == 0);

        assertNotNull(TAppAndroPos.getInstance().getImageCache(TAppAndroPos.ImageCacheGroup.General).get(name, true));
        assertEquals(0, TAppAndroPos.getInstance().getImageCache(TAppAndroPos.ImageCacheGroup.Panels).getIds().length);
    }

    @Test
    public void discountLevelEditedFromTheCardFormatScreen() throws Exception {
        openMenu();
        // the ten default levels (no code of the app inserts them; a data import brings levels)
        DiscountLevelList.insertDefaults(TAppAndroPos.getInstance().getDatabase2());
        menu.onBtnListCustomerCardFormats(null);
        ActivityListCustomerCardFormats screen = ListEditTest.started(ActivityListCustomerCardFormats.class);
        ListView levels = screen.findViewById(R.id.acty_ccf_lvDiscItems);
        // Index 2 is the third row. The checks below expect it to be the level with id 3.
        ListEditTest.tap(levels, 2);
        Dialog dialog = AppStartTest.shownDialog(screen);
        ((TextView) dialog.findViewById(R.id.lt_dlg_dl_tvDiscount)).setText("15");
        ListEditTest.ok(dialog);

        // Re-reads the levels after OK, so the checks see what was stored and not the dialog's
        // copy.
        DiscountLevel third = TAppAndroPos.getInstance().getDatabase2().getDiscountLevels(true, true, false).findById(3);
        assertEquals("15.00", third.getDiscountRate().format("0.00"));
        // The level with id 2 must still be at 0.00, so the edit reached only the row that was
        // tapped.
        assertEquals("0.00", TAppAndroPos.getInstance().getDatabase2().getDiscountLevels(true, true, false).findById(2).getDiscountRate().format("0.00"));
    }

    @Test
    public void customerCardScannedGivesItsDiscountLevelsRate() throws Exception {
        saleScreen = GastroSaleScreenTest.openSale();
        ActivitySale sale = saleScreen.get();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        // the card-format screen's data: levels 1..10, level 3 at 15%; cards "99" + level digit + 3-digit customer code
        DiscountLevelList.insertDefaults(db);
        // The third level's rate is changed and passed to countByCategory, in the same way the
        // card format is below.
        DiscountLevel third = db.getDiscountLevels(true, true, false).findById(3);
        third.setDiscountRate(Amounts.parse("15"));
        db.countByCategory(third, false);
        // Positions appear to count from 1: prefix "99" at 1–2, the level digit at 3 and a 3-digit
        // customer code at 4–6, six characters in all.
        CustomerCardFormat format = new CustomerCardFormat();
        format.setName("Karta rabatowa");
        format.setPrefix("99");
        format.setPrefixLength(2);
        format.setPrefixPosition(1);
        format.setDiscountIdPosition(3);
        format.setCustomerCodePosition(4);
        format.setCustomerCodeLength(3);
        format.setCodeLength(6);
        db.countByCategory(format, false);

        // The customer-card action opens a numeric dialog where the card number is typed.
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_CustomerCard, "");
        GastroSaleScreenTest.idle();
        Dialog card = ListEditTest.topDialog(sale);
        // digit 2: the card's discount level 3 (the digit counts from 0)
        ((TextView) card.findViewById(R.id.lt_dlgnum_tvEdit)).setText("992123");
        card.findViewById(R.id.btn_numkbd_OK).performClick();
        GastroSaleScreenTest.idle();
        // Empties the record of activities started so far before the products list is opened.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_ProductsList, "");
        ListEditTest.pickProduct(sale, "Chleb pszenny");
        // Pauses and resumes the sale screen after the product is picked, then waits until the
        // editor holds exactly one line.
        saleScreen.pause().resume();
        GastroSaleScreenTest.waitFor(() -> GastroSaleScreenTest.editor(sale).getItemCount() == 1);

        // 15% off the bread's 4.50: 3.83 to pay (3.825 rounded half up)
        assertEquals("3.83", GastroSaleScreenTest.editor(sale).getItem(0).getItem().getTotalBrutto().format("0.00"));
    }

    @Test
    public void customerVatStatusUpdatedFromTheRegisterIsSaved() throws Exception {
        // The register helper is closed when the try block ends, even if an assertion fails.
        try (KasRegisterStub kas = new KasRegisterStub()) {
            // The register will answer this tax number with the status "Czynny" and this bank
            // account.
            kas.addPayer("5250001009", "HURTOWNIA TESTOWA", "Czynny", "12109010140000071219812874");
            openMenu();
            PrefsNamespace prefs = TAppAndroPos.getInstance().getPrefs("ImportKontr");
            // The lookup URL is stored and committed before any dialog opens, so the Update key
            // uses the local register.
            prefs.putString("KAS_Url", kas.getUrl());
            prefs.commit();
            PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
            Customer customer = new Customer();
            customer.setName("Hurtownia Testowa");
            customer.setCity("Kraków");
            customer.setNip("5250001009");
            // This is the only customer, as customerDialog requires.
            db.countByCategory(customer, false);

            Dialog dialog = customerDialog();
            dialog.findViewById(R.id.lt_dlt_cs_btnUpdate).performClick();
            TextView status = dialog.findViewById(R.id.lt_dlg_cs_tvVatPayerStatus);
            // A non-empty status text shows that the register's answer has reached the dialog.
            GastroSaleScreenTest.waitFor(() -> status.getText().length() > 0);
            ListEditTest.ok(dialog);

            // Reloads the customer by id to check what OK saved, not what the object in memory
            // holds.
            Customer saved = db.loadDocumentHeader(customer.getId(), false);
            assertEquals(KasResponse.VatStatus.Czynny, saved.getVatStatus());
            assertEquals("12109010140000071219812874", saved.getBankAccount());
            // Compares the day only, so the time of day at which the status was set does not
            // matter.
            assertEquals(datetime.DateUtils.now().format2("yyyy-MM-dd"), saved.getVatStatusDate().format2("yyyy-MM-dd"));
        }
    }

    @Test
    public void customerEditedWithoutARegisterLookupKeepsItsVatStatusDate() throws Exception {
        openMenu();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        Customer customer = new Customer();
        customer.setName("Hurtownia Testowa");
        customer.setCity("Kraków");
        customer.setNip("5250001009");
        // The status and its date are set before saving, so the edit below starts from a customer
        // that already has them.
        customer.setVatStatus(KasResponse.VatStatus.Czynny);
        customer.setVatStatusDate(datetime.DateUtils.now());
        db.countByCategory(customer, false);

        Dialog dialog = customerDialog();
        ((TextView) dialog.findViewById(R.id.lt_dlg_cs_tvCity)).setText("Wieliczka");
        ListEditTest.ok(dialog);

        Customer saved = db.loadDocumentHeader(customer.getId(), false);
        assertEquals("Wieliczka", saved.getCity());
        // The date set at creation is today, so the saved date must still fall on today.
        assertEquals(datetime.DateUtils.now().format2("yyyy-MM-dd"), saved.getVatStatusDate().format2("yyyy-MM-dd"));
    }

    /**
     * The VAT rates read from the fiscal printer (a Posnet, on its stand-in): the printer's table
     * holds the tax-free rate ("zw") that the demo data lacks, which the list adds under the
     * printer's letter.
     */
    @Test
    public void vatRatesReadFromThePrinterAddTheTaxFreeRateUnderItsLetter() throws Exception {
        // The printer helper is closed when the try block ends.
        try (stubs.fiscal.PosnetThermalStandIn printer = new stubs.fiscal.PosnetThermalStandIn()) {
            // The printer is configured before openMenu, so the app starts with it already set up.
            AppStartTest.fiscalPrinter("Thermal201", printer.getAddress());
            openMenu();
            menu.onBtnListVatRates(null);
            ActivityListVatRates screen = ListEditTest.started(ActivityListVatRates.class);
            ListView list = screen.findViewById(R.id.acty_cl_lvItems);
            // Four rates come from the demo data before the printer is read.
            assertEquals(4, list.getAdapter().getCount());
            screen.onBtnReadFromPrinter(null);
            // Confirms the question shown before the read.
            MaintenanceScreensTest.answerYes(null);
            // The list grows by exactly one row, the rate added from the printer.
            GastroSaleScreenTest.waitFor(() -> list.getAdapter().getCount() == 5);

            // The new rate is found by the letter E.
            VatRate taxFree = TAppAndroPos.getInstance().getDatabase2().getVatRates(false, true, false).getByLetter('E');
            assertEquals("zw", String.valueOf(taxFree));
        }
    }
}
