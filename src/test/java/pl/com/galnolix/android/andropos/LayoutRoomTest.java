package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device2.DeviceTypeDetector;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReceiptList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportProductSales;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The screens give what they show room, as laid out on the tests' landscape screen and on the
 * portrait device profile (Sunmi portrait): the sale screen's receipt lines and panel pager with a
 * line sold, the payment dialog over it drawn on a background of its own, the lists whose filter
 * drawer lies over the list (products, receipts, product sales) with their rows, and the receipt
 * details opened from the receipts list. Over ReportScreensTest's start: the demo cashier logged in,
 * two receipts paid.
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
        SalePaymentTest.sellBread(sale);
        GastroSaleScreenTest.idle();
        showsRows(sale.findViewById(R.id.lv_Items), "the receipt's lines");
        hasRoom(sale.findViewById(R.id.pgr_pager), "the panel pager (keypad, products)");
        Dialog payment = SalePaymentTest.openPayment(sale);
        assertNotNull("the payment dialog's own background", content(payment).getBackground());
        payment.dismiss();
        GastroSaleScreenTest.idle();

        base.menu.onBtnListProducts(null);
        showsRows(ListEditTest.started(ActivityProductsList.class, screens).findViewById(R.id.acty_pl_lvItems), "the products");
        base.menu.onBtnListProductsSales(null);
        showsRows(ListEditTest.started(ActivityReportProductSales.class, screens).findViewById(R.id.acty_rl_lvItems), "the products sold");
        base.menu.onBtnListReceipts(null);
        ActivityReceiptList receipts = ListEditTest.started(ActivityReceiptList.class, screens);
        ListView rows = receipts.findViewById(R.id.acty_rl_lvItems);
        showsRows(rows, "the receipts");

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

    /** The dialog's layout, as its window holds it. */
    private static View content(Dialog dialog) {
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }
}
