/*
 * Robolectric tests that drive the maintenance menu's product editor through its real dialogs,
 * plus one test of the kitchen print-server settings. openSetEditor inserts a set product straight
 * into SQLite and opens the set editor with one empty group. It also fills the application,
 * saleIntent, screen and product fields, which the set tests read afterwards. Those tests then
 * add, rename or edit groups and members and check either the sold set or the refusals. Cancelling
 * after a refused OK must leave the stored group or member unchanged. The last test raises the
 * port, saves it, and reads it back from a newly opened settings screen.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import app.buttons.ActionType;
import app.buttons.SaleButton;
import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/** Gastro sets as the product editor of the maintenance menu's products list makes them; the kitchen print-server settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class GastroEditorTest {

    /**
     * Every activity in these tests is started through screens.open with its class and intent,
     * never directly.
     */
    @Rule
    public final OpenScreens screens = new OpenScreens();

    /**
     * Set at the start of each test, before the login, and reused to build later intents.
     */
    private Application application;
    /**
     * The sale screen's intent returned by the login; the first test reopens the sale with it once
     * the set is stored.
     */
    private Intent saleIntent;
    /**
     * The products list that hosts the product editor; nested dialogs are looked up on top of it,
     * and the product pick is started from it and answered to it.
     */
    private ActivityProductsList screen;
    /**
     * Kept so its OK can be pressed after the set editor closes, which is the step that stores the
     * product with its set.
     */
    private Dialog product;

    /** Login; a set product (type 6) with no members yet; maintenance menu -> products list -> its editor -> its set button. */
    private Dialog openSetEditor() throws Exception {
        application = RuntimeEnvironment.getApplication();
        saleIntent = GastroSaleScreenTest.loginDemoCashier(application);
        android.database.sqlite.SQLiteDatabase sql = TAppAndroPos.getInstance().getDbHelper().getWritableDatabase();
        // Product 10 has ProductType 6 and price 20.00, and no set members yet.
        sql.execSQL("INSERT INTO Product (ProductId, Name, AbbrevName, VatRateId, UnitNameId, ProductType, GroupId, Price1, Precission, IsActive, HideOnPos)"
                + " VALUES (10, 'Zestaw śniadaniowy', 'Zestaw', 3, 1, 6, 1, 20.00, 0, 1, 0)");
        // The default barcode '2000010' is what the first test later keys as a shortcut product to
        // sell the set.
        sql.execSQL("INSERT INTO Barcode (ProductId, Code, IsDefault, Multiplier, ProductName, PriceLevel, Price) VALUES (10, '2000010', 1, 1, 'Zestaw śniadaniowy', 0, 0)");
        TAppAndroPos.getInstance().getAuthHandler().setAuthorized(true);
        ActivityMenuMaintenance menu = screens.open(ActivityMenuMaintenance.class, new Intent(application, ActivityMenuMaintenance.class));
        // Cleared so that getNextStartedActivity at the next open returns the products list
        // started by onBtnListProducts, not an activity the login started.
        shadowOf(application).clearNextStartedActivities();
        menu.onBtnListProducts(null);
        screen = screens.open(ActivityProductsList.class, shadowOf(menu).getNextStartedActivity());
        ListView list = screen.findViewById(R.id.acty_pl_lvItems);
        // The list fills asynchronously; rowOf is negative until the row with the set's name is
        // shown.
        GastroSaleScreenTest.waitFor(() -> ListEditTest.rowOf(list, "Zestaw śniadaniowy") >= 0);
        ListEditTest.tap(list, ListEditTest.rowOf(list, "Zestaw śniadaniowy"));
        product = AppStartTest.shownDialog(screen);
        product.findViewById(R.id.lt_dlg_pi_btnMelviLix).performClick();
        GastroSaleScreenTest.idle();
        // The product dialog's set button opens the set editor as the topmost dialog.
        Dialog set = ListEditTest.topDialog(screen);
        // Adds one group, which gets the default name "Element 1" that later tests assert; members
        // added afterwards belong to it.
        set.findViewById(R.id.dlg_gse_btnAddElement).performClick();
        GastroSaleScreenTest.idle();
        return set;
    }

    @Test
    public void setMemberAddedInTheProductEditorIsOfferedWhenTheSetIsSold() throws Exception {
        Dialog set = openSetEditor();
        // a member of the new group picked from the products list (the bread)
        set.findViewById(R.id.dlg_gse_btnAddProduct).performClick();
        GastroSaleScreenTest.idle();
        // The add-product button starts the products list as a picker; the test answers it itself
        // with SelectAction 1 and ProductId "1".
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityProductsList.class.getName(), pick.getComponent().getClassName());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("SelectAction", 1).putExtra("ProductId", "1"));
        GastroSaleScreenTest.idle();
        set.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.idle();
        // The set editor closes only because its group now has a member; compare the refusal in
        // the empty-group test.
        assertFalse(set.isShowing());
        product.findViewById(R.id.dlg_mem_btnOk).performClick();
        // Waits because the product dialog may close after the click returns.
        GastroSaleScreenTest.waitFor(() -> !product.isShowing());

        // the sale reads the stored set: its dialog shows the group's header and the one member
        ActivitySale sale = screens.open(ActivitySale.class, saleIntent);
        GastroSaleScreenTest.idle();
        // Keying the set's barcode as a shortcut-product action opens the set dialog instead of
        // adding a plain line.
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_ShortcutProduct, "2000010");
        GastroSaleScreenTest.idle();
        Dialog setDialog = AppStartTest.shownDialog(sale);
        ListView elements = setDialog.findViewById(R.id.lv_gssale_elements);
        // Two rows: the group's header at 0 and its single member at 1, which is the row selected
        // next.
        assertEquals(2, elements.getAdapter().getCount());
        elements.performItemClick(elements.getAdapter().getView(1, null, elements), 1, elements.getAdapter().getItemId(1));
        setDialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.idle();
        // The receipt line carries the set itself (product 10), and its first paid line is the
        // picked member (product 1).
        app.receipt.ReceiptItem line = GastroSaleScreenTest.editor(sale).getItem(0).getItem();
        assertEquals(10, line.getProductInfo().getProductId());
        assertEquals(1, line.getMelviLix().getPaidLines().get(0).getProduct().getProductId());
    }

    @Test
    public void setGroupWithoutMembersIsRefusedByName() throws Exception {
        Dialog set = openSetEditor();
        set.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.idle();
        // OK is refused: the editor stays open and an alert names the empty group.
        assertTrue(set.isShowing());
        // the empty group named by its default name "Element 1" (not by its member count)
        assertEquals("Element Element 1 nie zawiera żadnego produktu",
                String.valueOf(AppStartTest.alertText(AppStartTest.latestAlert())));
    }

    @Test
    public void setGroupEditorShowsAndRenamesTheGroup() throws Exception {
        Dialog set = openSetEditor();
        ListView groups = set.findViewById(R.id.lt_dialog_mem_gs_lvElements);
        // The group editor opens on a long click of row 0, called through the listener directly;
        // it becomes the topmost dialog.
        groups.getOnItemLongClickListener().onItemLongClick(groups, groups.getAdapter().getView(0, null, groups), 0, 0);
        GastroSaleScreenTest.idle();
        Dialog group = ListEditTest.topDialog(screen);
        android.widget.EditText name = group.findViewById(R.id.lt_dlg_mem_gse1_etName);
        assertEquals("Element 1", name.getText().toString());
        name.setText("Dodatek");
        group.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.idle();
        // The new name reaches the MelviLixComponent held by the groups list's adapter.
        assertEquals("Dodatek", ((app.catalog.MelviLixComponent) groups.getAdapter().getItem(0)).getName());
    }

    @Test
    public void setGroupEditCancelledAfterABadPriceLeavesTheGroupAsItWas() throws Exception {
        Dialog set = openSetEditor();
        ListView groups = set.findViewById(R.id.lt_dialog_mem_gs_lvElements);
        groups.getOnItemLongClickListener().onItemLongClick(groups, groups.getAdapter().getView(0, null, groups), 0, 0);
        GastroSaleScreenTest.idle();
        Dialog group = ListEditTest.topDialog(screen);
        ((android.widget.EditText) group.findViewById(R.id.lt_dlg_mem_gse1_etName)).setText("Dodatek");
        // one price for the whole group, typed wrong: OK is refused, then the edit is cancelled
        ((android.widget.CheckBox) group.findViewById(R.id.lt_dlg_mem_gse1_cbR)).setChecked(false);
        ((android.widget.EditText) group.findViewById(R.id.lt_dlg_mem_gse1_etPrice)).setText("5,00,0");
        // The malformed price makes OK fail, so the group dialog must still be showing.
        group.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.idle();
        assertTrue(group.isShowing());
        group.findViewById(R.id.dlg_mem_btnCancel).performClick();
        GastroSaleScreenTest.idle();
        // After Cancel, the name is back to "Element 1" and isDifferentPrice is still true, so
        // neither the rename nor the unchecked box reached the component.
        app.catalog.MelviLixComponent element = (app.catalog.MelviLixComponent) groups.getAdapter().getItem(0);
        assertEquals("Element 1", element.getName());
        assertTrue(element.isDifferentPrice());
    }

    @Test
    public void setMemberEditCancelledAfterABadPriceLeavesTheMemberAsItWas() throws Exception {
        Dialog set = openSetEditor();
        set.findViewById(R.id.dlg_gse_btnAddProduct).performClick();
        GastroSaleScreenTest.idle();
        // The same pick as in the first test, which puts product 1 into the group as its only
        // member.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SelectAction", 1).putExtra("ProductId", "1"));
        GastroSaleScreenTest.idle();
        ListView members = set.findViewById(R.id.lt_dialog_mem_gs_lvProducts);
        // The member editor opens on a long click of the members list's row 0.
        members.getOnItemLongClickListener().onItemLongClick(members, members.getAdapter().getView(0, null, members), 0, 0);
        GastroSaleScreenTest.idle();
        Dialog member = ListEditTest.topDialog(screen);
        // default, two pieces, an own price typed wrong: OK is refused, then the edit is cancelled
        ((android.widget.CheckBox) member.findViewById(R.id.lt_dlg_mem_gsp_cbD)).setChecked(true);
        ((android.widget.EditText) member.findViewById(R.id.lt_dlg_mem_gsp_etQuantity)).setText("2");
        ((android.widget.CheckBox) member.findViewById(R.id.lt_dlg_mem_gsp_cbK)).setChecked(false);
        ((android.widget.EditText) member.findViewById(R.id.lt_dlg_mem_gsp_etPrice)).setText("5,00,0");
        member.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.idle();
        assertTrue(member.isShowing());
        member.findViewById(R.id.dlg_mem_btnCancel).performClick();
        GastroSaleScreenTest.idle();
        app.catalog.MelviLixElement element = (app.catalog.MelviLixElement) members.getAdapter().getItem(0);
        // All three edits were discarded: the member is not default, takes its price from the
        // product, and keeps quantity one.
        assertFalse(element.isDefault());
        assertTrue(element.isPriceFromProduct());
        // Both sides are formatted to three decimals so the values are compared regardless of
        // their scale.
        assertEquals(decimal.Amounts.ONE.format("0.000"), element.getQuantity().format("0.000"));
    }

    @Test
    public void kitchenServersPortChangedInTheSettingsIsSavedAndShownAgain() throws Exception {
        application = RuntimeEnvironment.getApplication();
        GastroSaleScreenTest.loginDemoCashier(application);
        // The flag is committed before the settings screen opens and reads the Kitchen namespace.
        app.ui.PrefsNamespace kitchen = TAppAndroPos.getInstance().basicSettings("Kitchen");
        kitchen.putBoolean("kitchenActive", true);
        kitchen.commit();
        // settings -> the gastro group -> kitchen servers: the print-server port one up, saved
        pl.com.galnolix.android.andropos.activities.ActivityPreferences settings = openKitchenServers();
        android.widget.EditText port = settings.findViewById(R.id.etMBPort);
        // The port starts at 8001; the plus button raises it by one, and after saving, a new
        // settings screen shows 8002.
        assertEquals("8001", port.getText().toString());
        settings.findViewById(R.id.MBPort_plus).performClick();
        settings.findViewById(R.id.btn_save).performClick();
        GastroSaleScreenTest.idle();
        assertEquals("8002", ((android.widget.EditText) openKitchenServers().findViewById(R.id.etMBPort)).getText().toString());
    }

    private pl.com.galnolix.android.andropos.activities.ActivityPreferences openKitchenServers() throws Exception {
        android.os.Bundle group = new android.os.Bundle();
        group.putString("group", "gastro");
        // Asks ActivityPreferences to show FragmentPreferences for the "gastro" group through the
        // standard PreferenceActivity extras.
        Intent intent = new Intent(application, pl.com.galnolix.android.andropos.activities.ActivityPreferences.class)
                .putExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        pl.com.galnolix.android.andropos.activities.FragmentPreferences.class.getName())
                .putExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, group);
        pl.com.galnolix.android.andropos.activities.ActivityPreferences settings =
                screens.open(pl.com.galnolix.android.andropos.activities.ActivityPreferences.class, intent);
        GastroSaleScreenTest.idle();
        android.preference.Preference servers = null;
        // Scans the attached fragments for the preferences page; if several match, the last one's
        // kitchen-servers preference is used.
        for (android.app.Fragment page : settings.getFragmentManager().getFragments())
            if (page instanceof pl.com.galnolix.android.andropos.activities.FragmentPreferences)
                servers = ((pl.com.galnolix.android.andropos.activities.FragmentPreferences) page).findPreference("Kitchen/kitchenServers");
        // The click listener is called directly rather than through the preference's view.
        servers.getOnPreferenceClickListener().onPreferenceClick(servers);
        // Runs the transaction the listener queued, so the servers page and its etMBPort field are
        // attached before the caller looks them up.
        settings.getFragmentManager().executePendingTransactions();
        GastroSaleScreenTest.idle();
        return settings;
    }
}
