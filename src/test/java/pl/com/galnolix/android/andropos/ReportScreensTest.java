/*
 * Logs the demo cashier in and saves two cash receipts of the demo bread through the sale's
 * receipt editor: 2 x 3.50 and 1 x 3.50, so 10.50 in all. Each test then opens one report or
 * browser the way the maintenance menu or a sale screen key opens it, and checks its rows and
 * totals; some tests first save one more document of another type. The lists and some dialogs are
 * filled on threads of their own, so waitForRows and waitForDialog poll the main looper until the
 * rows or a dialog appear or AppStartTest.TIMEOUT_MS runs out. The report activity a handler
 * starts is taken from ListEditTest.started, which is why queued activity starts are cleared
 * before each key or menu call.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.catalog.Product;
import app.catalog.ProductType;
import app.db.PosDatabase;
import app.filter.Filter;
import app.filter.ProductFilter;
import app.db.PosDatabase.DocumentType;
import app.receipt.ReceiptHeader;
import app.receipt3.ReceiptEditor;
import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.reports.ActivityFrozenList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReceiptList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityInvoiceList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportCashierShifts;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportDRSCoupons;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportDRSPackBags;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportPackagesSales;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportProductSales;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportSms;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The reports as the maintenance menu opens them, over receipts the app itself saved first: the
 * receipts list counts them and sums their totals, the product sales report has one row per product.
 * The receipts are sold by the cashier logged in at the login screen (the lists join the receipt's
 * operator).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReportScreensTest {
    /**
     * The Robolectric application, set again before every test and used to build intents, read
     * strings and reach the queue of started activities.
     */
    private Application app;
    /**
     * Maintenance menu built after the login; the tests call its onBtn handlers directly, with
     * null for the clicked view.
     */
    ActivityMenuMaintenance menu;
    /**
     * The sale screen intent the login hands back, kept so that tests can open the sale screen and
     * press its keys.
     */
    Intent saleScreen;

    /**
     * Runs before every test, so each test starts with exactly two saved receipts and an
     * authorized menu.
     */
    @Before
    public void sellTwoReceipts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the demo cashier (password "1") logs in at the login screen, on the demo data
        saleScreen = GastroSaleScreenTest.loginDemoCashier(app);
        // The menu is set up first and only then marked authorized, before any of its buttons is
        // called.
        menu = Robolectric.buildActivity(ActivityMenuMaintenance.class, new Intent(app, ActivityMenuMaintenance.class)).setup().get();
        TAppAndroPos.getInstance().getAuthHandler().setAuthorized(true);
        // The receipts go straight into the app's database through the editor, not through the
        // sale screen's keys.
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // demo product 1 (Chleb pszenny): the demo products have no external id, so by its id
        Product bread = db.queryJoined(new Filter[]{ProductFilter.ofId(1)});
        // receipt 1: 2 x 3.50, receipt 2: 1 x 3.50 (prices given, so the demo price list does not matter)
        sell(db, bread, "2", "3.50");
        sell(db, bread, "1", "3.50");
        // The login and the menu build leave started activities in the queue; clearing it means
        // the next started activity a test reads is the one its own call started.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Saves one paid receipt: a single product line at the given quantity and price, then any
     * discounts, then the cash form of the default payment set takes the whole total, committed
     * before acceptReceipt saves the receipt. For example, qty "2" at "3.50" gives 7.00 paid in
     * cash.
     */
    void sell(PosDatabase db, Product product, String qty, String price, app.receipt3.Discount... discounts) throws Exception {
        ReceiptEditor editor = new ReceiptEditor(app, db, DocumentType.dtReceipt, TAppAndroPos.getLoyaltySessions());
        editor.addProduct(product, null, decimal.Amounts.parse(qty), decimal.Amounts.parse(price), false, false);
        for (app.receipt3.Discount discount : discounts)
            editor.addDiscount(discount);
        // paid in cash, the whole total, as the payment dialog's cash key and its finish commit it
        receiptpayment.PaymentManager payments = editor.getRcEditorPort();
        // getTotal is read after the line and the discounts are added, so the cash amount is the
        // total after discounts.
        payments.findDefault().findByFormType(PosDatabase.PaymentType.pt00_Cash).setAmount(payments.getTotal());
        payments.commit();
        editor.acceptReceipt(null);
    }

    /** Saves a document of that type (unpaid) through the sale's editor. */
    static void sell(PosDatabase db, DocumentType type, Product product, String qty, String price) throws Exception {
        // Unlike the cash overload, no payment manager is touched and no discount can be given;
        // the document type alone decides which list shows it.
        ReceiptEditor editor = new ReceiptEditor(RuntimeEnvironment.getApplication(), db, type, TAppAndroPos.getLoyaltySessions());
        editor.addProduct(product, null, decimal.Amounts.parse(qty), decimal.Amounts.parse(price), false, false);
        editor.acceptReceipt(null);
    }

    @Test
    public void receiptDetailsShowTheReceiptPicked() throws Exception {
        menu.onBtnListReceipts(null);
        ActivityReceiptList list = ListEditTest.started(ActivityReceiptList.class);
        ListView receipts = list.findViewById(R.id.acty_rl_lvItems);
        waitForRows(receipts, 2);
        // Tab header: 2 receipts, 7.00 + 3.50 = 10.50.
        assertEquals("2", ((TextView) list.findViewById(R.id.acty_rl_tvTabRcptCount)).getText().toString());
        assertEquals("10.50", ((TextView) list.findViewById(R.id.acty_rl_tvTabTotal)).getText().toString());
        java.util.Set<String> values = new java.util.TreeSet<>();
        for (int i = 0; i < 2; i++) {
            // The row view comes from the adapter itself, so the click does not depend on which
            // rows the ListView has on screen.
            receipts.performItemClick(receipts.getAdapter().getView(i, null, receipts), i, receipts.getAdapter().getItemId(i));
            // Idling runs the fragment transaction, so the details dialog can be found by its tag
            // on the next line.
            shadowOf(Looper.getMainLooper()).idle();
            androidx.fragment.app.DialogFragment details = (androidx.fragment.app.DialogFragment) list.getSupportFragmentManager().findFragmentByTag("TAG_DIALOGRECEIPT");
            Dialog shown = details.getDialog();
            values.add(((TextView) shown.findViewById(R.id.lt_dialogreceipt_tvRcptValue)).getText().toString());
            assertEquals(1, ((ListView) shown.findViewById(R.id.lt_dialogreceipt_lvItems)).getAdapter().getCount());
            // Dismissing it before the next click leaves only one fragment under that tag, so the
            // next lookup finds the next receipt's dialog.
            details.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 2 x 3.50 and 1 x 3.50, one line each
        assertEquals("[3.50, 7.00]", values.toString());
    }

    /** Opened by the sale screen's invoice-to-receipt key to pick a receipt: a tap hands back the receipt tapped. */
    @Test
    public void receiptsBrowserOpenedToPickHandsBackTheReceiptTapped() throws Exception {
        ActivitySale sale = GastroSaleScreenTest.openSale(saleScreen).get();
        shadowOf(app).clearNextStartedActivities();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_IssueInvoiceToReceipt, "");
        // The invoice-to-receipt key starts the receipts list as a picker. Its intent is taken
        // from the sale's queue to build the list, so the result lands on that list's shadow.
        GastroSaleScreenTest.waitFor(() -> shadowOf(sale).peekNextStartedActivity() != null);
        ActivityReceiptList list = Robolectric.buildActivity(ActivityReceiptList.class, shadowOf(sale).getNextStartedActivity()).setup().get();
        ListView receipts = list.findViewById(R.id.acty_rl_lvItems);
        waitForRows(receipts, 2);
        // Row 1 is read before the tap, so the expected ids come from the same header that the tap
        // selects.
        ReceiptHeader tapped = (ReceiptHeader) receipts.getAdapter().getItem(1);
        receipts.performItemClick(receipts.getAdapter().getView(1, null, receipts), 1, receipts.getAdapter().getItemId(1));

        // the ids and the invoice sub-action, under the names the sale screen's result reads
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent picked = shadowOf(list).getResultIntent();
        assertEquals(String.valueOf(tapped.getReceiptId()), picked.getStringExtra("ReceiptId"));
        assertEquals(String.valueOf(tapped.getPosId()), picked.getStringExtra("PosId"));
        // 1 is the invoice sub-action; the default 0 would mean the extra was never put.
        assertEquals(1, picked.getIntExtra("SelectSubAction", 0));
    }

    @Test
    public void productSalesSumsTheProduct() throws Exception {
        menu.onBtnListProductsSales(null);
        ActivityReportProductSales report = ListEditTest.started(ActivityReportProductSales.class);
        // A single row, because both receipts sold the same product.
        waitForRows(report.findViewById(R.id.acty_rl_lvItems), 1);
        // 2 + 1 pieces, 7.00 + 3.50 in money
        assertEquals("3", ((TextView) report.findViewById(R.id.acty_psr_itemstotal)).getText().toString());
        assertEquals("10.50", ((TextView) report.findViewById(R.id.acty_psr_cashtotal)).getText().toString());
    }

    /** The date-range reports' date field opens the period picker: a period that ended yesterday holds none of today's sales. */
    @Test
    public void productSalesOfThePeriodPickedInThePicker() throws Exception {
        menu.onBtnListProductsSales(null);
        ActivityReportProductSales report = ListEditTest.started(ActivityReportProductSales.class);
        ListView rows = report.findViewById(R.id.acty_rl_lvItems);
        waitForRows(rows, 1);
        // The start date field opens the period dialog, which has both a start picker and an end
        // picker.
        report.findViewById(R.id.acty_rl_etDateStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = waitForDialog(report).getDialog();
        // Yesterday becomes both the start and the end, so the period ends before today's
        // receipts. Calendar.MONTH and DatePicker both count months from 0, so the values pass
        // straight across.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, -1);
        for (int id : new int[]{R.id.lt_dlg_dpp_dpStart, R.id.lt_dlg_dpp_dpEnd})
            ((android.widget.DatePicker) picker.findViewById(id)).updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.dlg_mem_btnOk).performClick();
        // Polled because the list reloads off the main thread; zero rows shows that the period was
        // applied.
        GastroSaleScreenTest.waitFor(() -> rows.getAdapter().getCount() == 0);
        // "all" brings the bread back
        report.findViewById(R.id.acty_rl_btnDateAll).performClick();
        GastroSaleScreenTest.waitFor(() -> rows.getAdapter().getCount() == 1);
    }

    @Test
    public void packagingSalesReportSumsTheBottles() throws Exception {
        // a returnable bottle (a package product, as the product list saves one), 4 x 0.50 on a third receipt
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        Product bottle = db.queryJoined(new Filter[]{ProductFilter.ofId(1)});
        // Id 0 makes the save store the copied bread as a new product, and the next lines read the
        // new id back from the same object.
        bottle.setProductId(0);
        bottle.setName("Butelka zwrotna 0,5 l");
        bottle.setType(ProductType.v01_PACKAGE);
        db.saveItem(bottle, true);
        // Queried again by id, so the receipt line carries the saved product with its joined data,
        // package type included.
        sell(db, db.queryJoined(new Filter[]{ProductFilter.ofId(bottle.getProductId())}), "4", "0.50");
        menu.onBtnListPackagesSales(null);
        ActivityReportPackagesSales report = ListEditTest.started(ActivityReportPackagesSales.class);
        // the bread of the two receipts is no package: the bottle alone
        waitForRows(report.findViewById(R.id.acty_rl_lvItems), 1);
        // One product, 4 pieces, 4 x 0.50 = 2.00 in money.
        assertEquals("1", ((TextView) report.findViewById(R.id.acty_psr_prdcount)).getText().toString());
        assertEquals("4", ((TextView) report.findViewById(R.id.acty_psr_itemstotal)).getText().toString());
        assertEquals("2.00", ((TextView) report.findViewById(R.id.acty_psr_cashtotal)).getText().toString());
    }

    @Test
    public void drsCouponsReportOpensFromTheSaleMenu() throws Exception {
        // one DRS deposit coupon document (type 44) besides the two receipts
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // Saved unpaid through the static overload; the check for exactly one row shows that the
        // two receipts are not in this report.
        sell(db, DocumentType.dtDRSCouponIssue, db.queryJoined(new Filter[]{ProductFilter.ofId(1)}), "1", "0.50");
        ActivitySale sale = GastroSaleScreenTest.openSale(saleScreen).get();
        // Cleared after the sale screen opens, so the next started activity is the one the DRS key
        // starts.
        shadowOf(app).clearNextStartedActivities();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_DRSCoupons, "");
        ActivityReportDRSCoupons report = ListEditTest.started(ActivityReportDRSCoupons.class);
        waitForRows(report.findViewById(R.id.acty_cp_lvItems), 1);
    }

    @Test
    public void drsPackBagsReportListsTheOpenBag() throws Exception {
        // a bag opened for the PET fraction, as the sale's packaging returns open one
        new app.receipt3.PackBagReporter().createPackBag("PET", "");
        ActivitySale sale = GastroSaleScreenTest.openSale(saleScreen).get();
        shadowOf(app).clearNextStartedActivities();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_DRSPackBags, "");
        ActivityReportDRSPackBags report = ListEditTest.started(ActivityReportDRSPackBags.class);
        ListView bags = report.findViewById(R.id.acty_pb_lvItems);
        waitForRows(bags, 1);
        // Row 0 is inflated from the adapter to read the bag's fraction and the string of status 1
        // expected for a bag just opened.
        android.view.View row = bags.getAdapter().getView(0, null, bags);
        assertEquals("PET", ((TextView) row.findViewById(R.id.row_pb_tvFraction)).getText().toString());
        assertEquals(app.getString(R.string.activity_reppb_status_1), ((TextView) row.findViewById(R.id.row_pb_tvStatus)).getText().toString());
    }

    @Test
    public void invoicesBrowserListsTheInvoice() throws Exception {
        // one invoice (2 x 3.50) besides the two receipts
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // Only invoices are listed, so both the row and the tab total equal this invoice's 2 x
        // 3.50 = 7.00.
        sell(db, DocumentType.dtInvoice, db.queryJoined(new Filter[]{ProductFilter.ofId(1)}), "2", "3.50");
        menu.onBtnListInvoice(null);
        ActivityInvoiceList list = ListEditTest.started(ActivityInvoiceList.class);
        ListView invoices = list.findViewById(R.id.acty_invlist_lvItems);
        waitForRows(invoices, 1);
        android.view.View row = invoices.getAdapter().getView(0, null, invoices);
        assertEquals("7.00", ((TextView) row.findViewById(R.id.row_invlist_value)).getText().toString());
        assertEquals("7.00", ((TextView) list.findViewById(R.id.acty_invList_tvTabTotal)).getText().toString());
    }

    @Test
    public void parkedReceiptsListShowsTheParkedReceipt() throws Exception {
        // one receipt parked besides the two sold
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // 3 x 3.50 = 10.50 on the parked receipt; the two sold receipts are not parked, so exactly
        // one row is expected.
        sell(db, DocumentType.dtFrozenReceipt, db.queryJoined(new Filter[]{ProductFilter.ofId(1)}), "3", "3.50");
        ActivitySale sale = GastroSaleScreenTest.openSale(saleScreen).get();
        shadowOf(app).clearNextStartedActivities();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_BrowseFrozens, "");
        // Idled before the started activity is read, so the key's posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityFrozenList list = ListEditTest.started(ActivityFrozenList.class);
        ListView parked = list.findViewById(R.id.acty_rl_lvItems);
        waitForRows(parked, 1);
        android.view.View row = parked.getAdapter().getView(0, null, parked);
        assertEquals("10.50", ((TextView) row.findViewById(R.id.row_rl_tvRcptValue)).getText().toString());
    }

    @Test
    public void smsListShowsTheMessageWritten() throws Exception {
        ActivitySale sale = GastroSaleScreenTest.openSale(saleScreen).get();
        // a new text message from the sale menu, saved with OK
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_SmsNew, "");
        shadowOf(Looper.getMainLooper()).idle();
        // The compose dialog the key opened, with its text field and OK button.
        Dialog compose = AppStartTest.shownDialog(sale);
        ((EditText) compose.findViewById(R.id.lt_dlg_ss_tvText)).setText("Dostawa pieczywa o 6:00");
        compose.findViewById(R.id.dlg_mem_btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so that anything queued by the first key is gone, and started() returns the SMS
        // list.
        shadowOf(app).clearNextStartedActivities();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_SmsList, "");
        ActivityReportSms list = ListEditTest.started(ActivityReportSms.class);
        ListView messages = list.findViewById(R.id.acty_rl_lvItems);
        waitForRows(messages, 1);
        android.view.View row = messages.getAdapter().getView(0, null, messages);
        assertEquals("Dostawa pieczywa o 6:00", ((TextView) row.findViewById(R.id.row_sml_tvText)).getText().toString());
        // a tap shows the message
        messages.performItemClick(row, 0, messages.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The tapped message appears in the same text field id that the compose dialog uses.
        assertEquals("Dostawa pieczywa o 6:00", ((EditText) waitForDialog(list).getDialog().findViewById(R.id.lt_dlg_ss_tvText)).getText().toString());
    }

    @Test
    public void cashierShiftsReportShowsTheShiftsCash() throws Exception {
        menu.onBtnReportCashierShifts(null);
        ActivityReportCashierShifts report = ListEditTest.started(ActivityReportCashierShifts.class);
        // the demo cashier's shift, opened at the login
        waitForRows(report.findViewById(R.id.acty_rl_lvItems), 1);
        // The state-all button opens the shift dialog, which is built on a thread of its own,
        // hence waitForDialog.
        report.findViewById(R.id.acty_rl_btnStateAll).performClick();
        android.view.ViewGroup funds = waitForDialog(report).getDialog().findViewById(R.id.lt_dialogcashiershift_ltFunds);
        // the first row: the PLN cash fund, both receipts paid in cash
        assertEquals("10.50", ((TextView) funds.getChildAt(0).findViewById(R.id.lt_dialogcashiershift_tvLineFundsColumn3)).getText().toString());
    }

    /** The shift report is built on a thread of its own, which then shows its dialog. */
    static androidx.fragment.app.DialogFragment waitForDialog(FragmentActivity activity) throws InterruptedException {
        // Polls every 20 ms until the deadline, idling the main looper first on each round so that
        // posted work runs.
        long end = System.currentTimeMillis() + AppStartTest.TIMEOUT_MS;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Returns the first DialogFragment whose dialog has been created; a fragment that is
            // added but has no dialog yet is skipped until a later round.
            for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null)
                    return (androidx.fragment.app.DialogFragment) f;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // Reached only when the deadline passes with no dialog found.
        throw new AssertionError("no dialog shown");
    }

    /** The lists load on a thread of their own and post the rows to the main looper. */
    static void waitForRows(ListView list, int rows) throws InterruptedException {
        // Same polling as waitForDialog: idle, check, sleep 20 ms, until the shared timeout.
        long end = System.currentTimeMillis() + AppStartTest.TIMEOUT_MS;
        ListAdapter adapter;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            adapter = list.getAdapter();
            // Stops as soon as the count reaches rows; a null adapter means the list has not been
            // filled yet.
            if (adapter != null && adapter.getCount() >= rows)
                break;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // The final check is exact, so more rows than asked fail too, as does a timeout with fewer
        // rows; a null adapter counts as 0.
        assertEquals(rows, adapter == null ? 0 : adapter.getCount());
    }
}
