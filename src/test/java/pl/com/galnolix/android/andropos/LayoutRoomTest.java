package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import device2.DeviceTypeDetector;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.InvoiceIssueDialog;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListPCLoyaltyRule;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityFrozenInventoryList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityFrozenList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityInvoiceList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityOrderList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReceiptList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportPackagesSales;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportProductSales;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The screens give what they show room, as laid out on the tests' landscape screen and on the
 * portrait device profile (Sunmi portrait): the sale screen's keyboard tab with its keypad shown and
 * labelled (a line sold on it), its receipt lines, the payment and invoice dialogs over it drawn on a
 * background of their own, the products tab's price and code apart, the lists whose filter
 * drawer lies over the list (products, receipts, product sales) with their rows, and the receipt
 * details opened from the receipts list; the lists' filter drawers, opened, show each check box's
 * words. Over ReportScreensTest's start: the demo cashier logged in, two receipts paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LayoutRoomTest {
    private final ReportScreensTest base = new ReportScreensTest();

    @Rule public final OpenScreens screens = new OpenScreens();

    @Test
    public void onTheLandscapeScreenTheSaleScreenAndTheListsShowWhatTheyHold() throws Exception {
        base.sellTwoReceipts();
        screensShowTheirContent();
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port-mdpi")
    public void onASunmiHeldUprightTheSaleScreenAndTheListsShowWhatTheyHold() throws Exception {
        TAppAndroPos.getInstance().getDeviceInfo().setDeviceType(DeviceTypeDetector.DeviceType.SunmiPortrait);
        base.sellTwoReceipts();
        screensShowTheirContent();
    }

    private void screensShowTheirContent() throws Exception {
        ActivitySale sale = screens.add(GastroSaleScreenTest.openSale(base.saleScreen)).get();
        sale.findViewById(R.id.btn_sale_tabKeyboard).performClick();
        GastroSaleScreenTest.idle();
        // the keyboard tab's page: its twelve keypad keys shown at once, labelled, each big enough to press ...
        int[] keypad = {R.id.btn_sale_Di0, R.id.btn_sale_Di1, R.id.btn_sale_Di2, R.id.btn_sale_Di3, R.id.btn_sale_Di4, R.id.btn_sale_Di5,
                R.id.btn_sale_Di6, R.id.btn_sale_Di7, R.id.btn_sale_Di8, R.id.btn_sale_Di9, R.id.btn_sale_DiD, R.id.btn_sale_DiC};
        View page = sale.findViewById(R.id.btn_sale_Di0);
        while (page.getParent() != sale.findViewById(R.id.pgr_pager))
            page = (View) page.getParent();
        for (int i = 0; i < keypad.length; i++)
            shownWhole(page, sale.findViewById(keypad[i]), "0123456789.C".substring(i, i + 1));
        // ... and 2 x the bread typed on it, the quantity and PLU keys reached by scrolling the page's other keys
        SalePaymentTest.type(sale, "2");
        reached(page, SaleDevicesTest.actionButton(page, ActionType.actn_Quantity)).performClick();
        SalePaymentTest.type(sale, "5900000000017");
        reached(page, SaleDevicesTest.actionButton(page, ActionType.actn_Plu)).performClick();
        GastroSaleScreenTest.waitFor(() -> GastroSaleScreenTest.editor(sale).getItemCount() == 1);
        assertEquals("9.00", GastroSaleScreenTest.editor(sale).getTotal().format("0.00"));
        showsRows(sale.findViewById(R.id.lv_Items), "the receipt's lines");
        Dialog payment = SalePaymentTest.openPayment(sale);
        assertNotNull("the payment dialog's own background", content(payment).getBackground());
        payment.findViewById(R.id.lt_dlgrp_btnExit).performClick();
        GastroSaleScreenTest.idle();

        // the invoice key's dialog: on a background of its own, its keys (the buyer's among them) shown whole
        SaleDevicesTest.actionButton(sale.getWindow().getDecorView(), ActionType.actn_IssueInvoice).performClick();
        GastroSaleScreenTest.idle();
        InvoiceIssueDialog invoice = InvoiceTest.fragment(sale, InvoiceIssueDialog.class);
        View issue = content(invoice.getDialog());
        assertNotNull("the invoice dialog's own background", issue.getBackground());
        for (int key : new int[]{R.id.dlg_issueInvoice_btnChooseClient, R.id.dlg_issueInvoice_btnCheckVatPayer, R.id.dlg_mem_btnOk, R.id.dlg_mem_btnCancel})
            shownWhole(issue, issue.findViewById(key), null);
        issue.findViewById(R.id.dlg_mem_btnCancel).performClick();
        GastroSaleScreenTest.idle();

        // the products tab: a product's price and code apart
        ListView productsTab = SaleProductPanelTest.productList(sale);
        GastroSaleScreenTest.waitFor(() -> SaleProductPanelTest.rowOf(productsTab, "Ogólna") >= 0);
        SaleProductPanelTest.tap(productsTab, SaleProductPanelTest.rowOf(productsTab, "Ogólna"));
        GastroSaleScreenTest.waitFor(() -> SaleProductPanelTest.rowOf(productsTab, "Chleb pszenny") >= 0);
        GastroSaleScreenTest.idle();
        View bread = productsTab.getChildAt(SaleProductPanelTest.rowOf(productsTab, "Chleb pszenny") - productsTab.getFirstVisiblePosition());
        TextView price = bread.findViewById(R.id.row_productitems_tvPrice), code = bread.findViewById(R.id.row_productitems_tvBarcode);
        assertEquals("4.50 5900000000017", price.getText() + " " + code.getText());
        assertTrue("price ends at " + price.getRight() + ", code starts at " + code.getLeft(), code.getLeft() > price.getRight());

        List<String> mute = new ArrayList<>();
        base.menu.onBtnListProducts(null);
        ActivityProductsList products = ListEditTest.started(ActivityProductsList.class, screens);
        showsRows(products.findViewById(R.id.acty_pl_lvItems), "the products");
        filterBoxesSay(products, mute);
        base.menu.onBtnListProductsSales(null);
        ActivityReportProductSales productSales = ListEditTest.started(ActivityReportProductSales.class, screens);
        showsRows(productSales.findViewById(R.id.acty_rl_lvItems), "the products sold");
        filterBoxesSay(productSales, mute);
        base.menu.onBtnListCustomers(null);
        filterBoxesSay(ListEditTest.started(ActivityListCustomers.class, screens), mute);
        base.menu.onBtnListPackagesSales(null);
        filterBoxesSay(ListEditTest.started(ActivityReportPackagesSales.class, screens), mute);
        base.menu.onBtnListInvoice(null);
        filterBoxesSay(ListEditTest.started(ActivityInvoiceList.class, screens), mute);
        base.menu.onBtnListPCLoyaltyRule(null);
        filterBoxesSay(ListEditTest.started(ActivityListPCLoyaltyRule.class, screens), mute);
        filterBoxesSay(screens.open(ActivityFrozenList.class, SaleKeysTest.press(sale, ActionType.actn_BrowseFrozens)), mute);
        filterBoxesSay(screens.open(ActivityFrozenInventoryList.class, SaleKeysTest.press(sale, ActionType.actn_BrowseFrozenInventories)), mute);
        filterBoxesSay(screens.open(ActivityOrderList.class, SaleKeysTest.press(sale, ActionType.actn_BrowseOrders)), mute);
        base.menu.onBtnListReceipts(null);
        ActivityReceiptList receipts = ListEditTest.started(ActivityReceiptList.class, screens);
        ListView rows = receipts.findViewById(R.id.acty_rl_lvItems);
        showsRows(rows, "the receipts");
        filterBoxesSay(receipts, mute);
        assertEquals("filter check boxes with no words shown", new ArrayList<String>(), mute);

        // the receipt's details: its lines, on a background of their own
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        GastroSaleScreenTest.idle();
        Dialog details = ((DialogFragment) receipts.getSupportFragmentManager().findFragmentByTag("TAG_DIALOGRECEIPT")).getDialog();
        showsRows(details.findViewById(R.id.lt_dialogreceipt_lvItems), "the receipt's details");
        assertNotNull("the receipt details' own background", content(details).getBackground());
    }

    /** The list laid out with room: some height, and its rows drawn in it. */
    private static void showsRows(View view, String what) throws Exception {
        ListView list = (ListView) view;
        GastroSaleScreenTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        GastroSaleScreenTest.idle();
        hasRoom(list, what);
        assertTrue(what + ": no row laid out", list.getChildCount() > 0);
    }

    private static void hasRoom(View view, String what) {
        assertTrue(what + " laid out " + view.getWidth() + "x" + view.getHeight(), view.getHeight() > 0 && view.getWidth() > 0);
    }

    /** The key shown whole on the view that holds it (the pager's page, the dialog), pressable and with its label (when given). */
    private static void shownWhole(View holder, View key, String label) {
        String what = key.getResources().getResourceEntryName(key.getId());
        Rect shown = shown(holder, key);
        assertTrue(what + " shown " + shown + " of " + key.getWidth() + "x" + key.getHeight(),
                shown.width() == key.getWidth() && shown.height() == key.getHeight());
        pressable(what, shown);
        if (label != null)
            assertEquals(what, label, ((TextView) key).getText().toString());
    }

    /** The page's key brought into view as the user scrolls to it: then a pressable part of it shown. */
    private static View reached(View page, View key) {
        key.requestRectangleOnScreen(new Rect(0, 0, key.getWidth(), key.getHeight()), true);
        pressable(key.getResources().getResourceEntryName(key.getId()), shown(page, key));
        return key;
    }

    /** The part of the view that its parents up to the holder show (none of it cut off or scrolled away), in the holder's coordinates. */
    private static Rect shown(View holder, View view) {
        Rect shown = new Rect(0, 0, view.getWidth(), view.getHeight());
        for (View v = view; v != holder; v = (View) v.getParent()) {
            View parent = (View) v.getParent();
            shown.offset(v.getLeft() - parent.getScrollX(), v.getTop() - parent.getScrollY());
            if (!shown.intersect(0, 0, parent.getWidth(), parent.getHeight()))
                shown.setEmpty();
        }
        if (!view.isShown())
            shown.setEmpty();
        return shown;
    }

    /** At least 48 dp each way. */
    private static void pressable(String what, Rect shown) {
        float min = 48 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        assertTrue(what + " shown " + shown, shown.width() >= min && shown.height() >= min);
    }

    /**
     * Each filter drawer of the screen, opened and laid out: every check box shown in it (not in a
     * folded panel) shows words (what it filters), some of them on each line, or is noted in
     * {@code mute}.
     */
    private static void filterBoxesSay(Activity screen, List<String> mute) throws Exception {
        List<View> drawers = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), SlidingDrawer.class, drawers);
        assertTrue(screen.getLocalClassName() + ": no filter drawer", !drawers.isEmpty());
        for (View d : drawers) {
            SlidingDrawer drawer = (SlidingDrawer) d;
            drawer.open();
            GastroSaleScreenTest.idle();
            List<View> boxes = new ArrayList<>();
            collect(drawer.getContent(), CheckBox.class, boxes);
            for (View v : boxes) {
                CheckBox box = (CheckBox) v;
                if (box.isShown() && !showsWords(box))
                    mute.add(screen.getLocalClassName() + ": " + box.getResources().getResourceEntryName(box.getId())
                            + " \"" + box.getText() + "\" " + box.getWidth() + "x" + box.getHeight());
            }
            drawer.close();
        }
    }

    /** The box laid out with words, some of them on each line, within its height. */
    static boolean showsWords(CheckBox box) {
        Layout text = box.getLayout();
        boolean shown = box.getWidth() > 0 && box.getHeight() > 0 && text != null && text.getLineCount() > 0
                && box.getText().toString().trim().length() > 0 && text.getHeight() <= box.getHeight();
        for (int i = 0; shown && i < text.getLineCount(); i++)
            shown = text.getLineEnd(i) > text.getLineStart(i) && text.getLineWidth(i) > 0;
        return shown;
    }

    static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** The dialog's layout, as its window holds it. */
    static View content(Dialog dialog) {
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }
}
