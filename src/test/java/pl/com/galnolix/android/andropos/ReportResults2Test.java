/*
 * Drives further report and list screens under Robolectric and checks the figures they show or the
 * files and intents they produce. Before each test, start() runs ReportScreensTest's
 * sellTwoReceipts. Each test then saves its own documents through ReceiptEditor or direct database
 * calls and opens a screen from base's menu or with a sale-screen key action. It waits for rows or
 * a dialog to appear and reads views by id. PdfDocumentStandIn replaces PdfDocument in the PDF
 * tests so that report writing can finish without the platform's native code.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.catalog.Product;
import app.catalog.ProductType;
import app.db.PosDatabase;
import app.db.PosDatabase.DocumentType;
import app.filter.Filter;
import app.filter.ProductFilter;
import app.receipt3.ReceiptEditor;
import decimal.Amounts;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.reports.ActivityFrozenInventoryList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityInvoiceForReceiptList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityInvoiceList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityOrderList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReceiptList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportCashierShifts;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportDRSCoupons;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportPackagesSales;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The figures of the reports not checked before (packaging returns, orders, parked inventories, the
 * report mailed, the DRS coupons exported, the sale key's reprint), over ReportScreensTest's start:
 * the demo cashier logged in, two receipts 7.00 and 3.50 paid in cash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReportResults2Test {
    /**
     * Reused for its sale set-up, its menu and its saleScreen; JUnit builds a new test instance
     * for each test method, so each test gets its own base.
     */
    private final ReportScreensTest base = new ReportScreensTest();
    /**
     * Set in start(); bread is product id 1, read back after the two receipts and sold again by
     * several tests.
     */
    private PosDatabase db;
    private Product bread;

    @Before
    public void start() throws Exception {
        // Must run before the reads below: it logs in the demo cashier and saves the two cash
        // receipts (7.00 + 3.50 = 10.50) that the shift and receipt-list figures count on.
        base.sellTwoReceipts();
        db = TAppAndroPos.getInstance().getDatabase();
        // queryJoined with a single id filter returns the one matching product, here id 1.
        bread = db.queryJoined(new Filter[]{ProductFilter.ofId(1)});
    }

    @Test
    public void packagingReportNetsTheBottlesReturned() throws Exception {
        // A package-type copy of product 1, so the packaging report has a product of its type to
        // count.
        Product bottle = bottle(db);
        // 4 × 0.50 sold, then 1 × 0.50 brought back: 4 − 1 = 3 items and 2.00 − 0.50 = 1.50 cash,
        // the totals asserted below.
        base.sell(db, bottle, "4", "0.50");
        returnPackages(db, bottle, "1", "0.50");

        base.menu.onBtnListPackagesSales(null);
        // Returns the activity that the menu call just started.
        ActivityReportPackagesSales report = ListEditTest.started(ActivityReportPackagesSales.class);
        ListView rows = report.findViewById(R.id.acty_rl_lvItems);
        // The totals are read only once the one product row is listed, so they reflect the loaded
        // data.
        ReportScreensTest.waitForRows(rows, 1);
        // 4 sold less 1 returned
        assertEquals("3", ((TextView) report.findViewById(R.id.acty_psr_itemstotal)).getText().toString());
        assertEquals("1.50", ((TextView) report.findViewById(R.id.acty_psr_cashtotal)).getText().toString());
        View row = rows.getAdapter().getView(0, null, rows);
        // The row's three lines match 1.50 net, 2.00 sold (4 × 0.50) and 0.50 returned (1 × 0.50).
        assertEquals("1.50\n2.00\n0.50", ((TextView) row.findViewById(R.id.row_psr_tvVal)).getText().toString());
    }

    /** The list the sale screen's key opens, once it shows its first row. */
    private static <T extends android.app.Activity> T listOfTheSaleKey(ActivityController<ActivitySale> screen, ActionType key, Class<T> type) throws Exception {
        // Clears the record of earlier started activities, so the activity picked up next is the
        // one this key starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The action type decides what the key does; btn_sale_A1 only names the key that reports
        // it, with an empty parameter.
        screen.get().handleKeyAction(SaleButton.btn_sale_A1, key, "");
        T list = ListEditTest.started(type);
        ReportScreensTest.waitForRows(list.findViewById(R.id.acty_rl_lvItems), 1);
        return list;
    }

    @Test
    public void ordersListShowsTheOrder() throws Exception {
        // An order from a customer for 2 × 3.50 = 7.00 in one position; the row and the footer
        // both show these figures.
        ReportScreensTest.sell(db, DocumentType.dtOrderFromCustomer, bread, "2", "3.50");
        // Opens the sale screen that base set up; closeSale at the end of the test tears it down.
        ActivityController<ActivitySale> screen = GastroSaleScreenTest.openSale(base.saleScreen);
        ActivityOrderList list = listOfTheSaleKey(screen, ActionType.actn_BrowseOrders, ActivityOrderList.class);
        ListView rows = list.findViewById(R.id.acty_rl_lvItems);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("7.00", ((TextView) row.findViewById(R.id.row_ol_tvValue)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.row_ol_tvPosCount)).getText().toString());
        assertEquals("7.00", ((TextView) list.findViewById(R.id.acty_ol_ftrValue)).getText().toString());
        assertEquals("1", ((TextView) list.findViewById(R.id.acty_ol_ftrCount)).getText().toString());
        GastroSaleScreenTest.closeSale(screen);
    }

    @Test
    public void parkedInventoryListShowsTheDocument() throws Exception {
        // A parked inventory of 5 × 3.50 = 17.50 in one position, the value and count asserted on
        // its row.
        ReportScreensTest.sell(db, DocumentType.dtFrozenInventory, bread, "5", "3.50");
        ActivityController<ActivitySale> screen = GastroSaleScreenTest.openSale(base.saleScreen);
        ActivityFrozenInventoryList list = listOfTheSaleKey(screen, ActionType.actn_BrowseFrozenInventories, ActivityFrozenInventoryList.class);
        ListView rows = list.findViewById(R.id.acty_rl_lvItems);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("17.50", ((TextView) row.findViewById(R.id.row_fil_tvRcptValue)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.row_fil_tvRcptPosCount)).getText().toString());
        GastroSaleScreenTest.closeSale(screen);
    }

    @Test
    @Config(shadows = ReportResults2Test.PdfDocumentStandIn.class)
    public void receiptsListPdfPreviewedAndMailedIsTheReportWritten() throws Exception {
        base.menu.onBtnListReceipts(null);
        ActivityReceiptList list = ListEditTest.started(ActivityReceiptList.class);
        ReportScreensTest.waitForRows(list.findViewById(R.id.acty_rl_lvItems), 2);
        // Opens the mail dialog that asks for the recipient's address.
        list.findViewById(R.id.acty_rl_btnSendAsEmail).performClick();
        android.app.Dialog mail = ReportScreensTest.waitForDialog(list).getDialog();
        ((android.widget.EditText) mail.findViewById(R.id.etEnterAdress)).setText("biuro@example.com");
        // Cleared so that getNextStartedActivity returns the intent that the OK key starts, not an
        // earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        mail.findViewById(R.id.dlg_mem_btnOk).performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The recipient is carried in the intent's data URI, as its scheme-specific part.
        assertEquals("biuro@example.com", sent.getData().getSchemeSpecificPart());
        // the mail app gets the PDF the report was written to
        android.net.Uri attached = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment's last path segment is the file name inside the app's PDF folder, so the
        // file must already exist there when the intent is sent.
        assertTrue(attached.toString(), new java.io.File(TAppAndroPos.getInstance().getPdfFolder(), attached.getLastPathSegment()).isFile());
        // which it reads through the app's PDF provider, found under that address
        android.content.ContentProviderClient pdfs = RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(attached);
        // acquireContentProviderClient resolves the URI's authority; getLocalContentProvider
        // yields the in-process provider object, which must be TPdfFileProvider. The client is
        // then closed to release it.
        assertTrue(attached.toString(), pdfs != null && pdfs.getLocalContentProvider() instanceof pl.com.galnolix.android.andropos.activities.TPdfFileProvider);
        pdfs.close();
        // and the PDF key's preview (no PDF viewer app here) opens that file
        list.findViewById(R.id.acty_rl_btnGeneratePdf).performClick();
        // The preview's intent carries the file as a Uri under the "PDF" extra; its path is joined
        // to the files directory below.
        android.net.Uri previewed = AppStartTest.waitForStartedActivity(RuntimeEnvironment.getApplication()).getParcelableExtra("PDF");
        assertTrue(previewed.toString(), new java.io.File(list.getFilesDir().getPath() + previewed.getPath()).isFile());
    }

    @Test
    public void drsCouponsExportFileHoldsTheCoupon() throws Exception {
        // a deposit package (PET bottle, 0.50) and a coupon for 2 of them brought back
        TAppAndroPos.getInstance().getDbHelper().getWritableDatabase().execSQL("INSERT INTO PosOpakDRS (Nazwa, EAN, Aktywny, CenaKaucji, ExtOpakId, ExtFrakId, ExternalId)"
                + " VALUES ('Butelka PET 0,5 l', '5900000000017', 1, 0.50, '1', '2', '')");
        // A DRS coupon-issue document, saved through the same editor that the sale screen uses.
        ReceiptEditor coupon = new ReceiptEditor(RuntimeEnvironment.getApplication(), db, DocumentType.dtDRSCouponIssue, TAppAndroPos.getLoyaltySessions());
        // Set before the line is added, so the bottles are entered as a package return.
        coupon.setMode(ReceiptEditor.ReceiptMode.nx_PackageReturn);
        // Two bottles under the EAN inserted above at 0.50 each; the exported value is 2 × 0.50 =
        // 1.00, written with four decimals as "1.0000".
        coupon.addProduct(bottle(db), "5900000000017", Amounts.parse("2"), Amounts.parse("0.50"), false, false);
        // acceptReceipt(null) saves the document, so the coupon report can list it.
        coupon.acceptReceipt(null);

        ActivityController<ActivitySale> screen = GastroSaleScreenTest.openSale(base.saleScreen);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        screen.get().handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_DRSCoupons, "");
        ActivityReportDRSCoupons report = ListEditTest.started(ActivityReportDRSCoupons.class);
        ReportScreensTest.waitForRows(report.findViewById(R.id.acty_cp_lvItems), 1);
        // exported to the device's storage, the one offered
        java.io.File folder = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        // Marks that directory as mounted so the export treats the storage as usable.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(folder, android.os.Environment.MEDIA_MOUNTED);
        report.findViewById(R.id.acty_cp_bExport).performClick();
        GastroSaleScreenTest.idle();
        // Picks the first entry of the storage choice menu tagged TAG_MENUITEM_SELECTION, which is
        // the folder set up above.
        ListEditTest.chooseMenuItem(report, "TAG_MENUITEM_SELECTION", 0);
        // The export runs after the click returns, so the test waits for exactly one file whose
        // name starts with "Kupony_".
        GastroSaleScreenTest.waitFor(() -> folder.list((d, n) -> n.startsWith("Kupony_")).length == 1);
        java.io.File file = folder.listFiles((d, n) -> n.startsWith("Kupony_"))[0];
        // Waits for the second line as well, since the file can exist before the export has
        // finished writing. Only the line at index 1 is parsed as JSON.
        GastroSaleScreenTest.waitFor(() -> java.nio.file.Files.readAllLines(file.toPath()).size() == 2);
        org.json.JSONObject line = new org.json.JSONObject(java.nio.file.Files.readAllLines(file.toPath()).get(1));
        org.json.JSONObject ean = line.getJSONArray("eans").getJSONObject(0);
        assertEquals(line.toString(), "5900000000017", ean.getString("ean"));
        assertEquals(line.toString(), 2, ean.getInt("factor"));
        assertEquals(line.toString(), 2, ean.getInt("fraction"));
        assertEquals(line.toString(), "1.0000", line.getString("value"));
        GastroSaleScreenTest.closeSale(screen);
    }

    @Test
    public void reprintKeyOrdersTheLastPrintFromTheFiscalModule() throws Exception {
        // the spoof printer of the start (offline: the module is read as a BASIC device) on the module stand-in
        try (stubs.fiscal.FiscalModuleStandIn module = new stubs.fiscal.FiscalModuleStandIn(42)) {
            app.ui.AppContext.getSettings().writeString("FiscalPrinter", "Port", module.getAddress().replace("Port:", "TCPIP:"));
            app.ui.AppContext.getSettings().flush();
            ActivityController<ActivitySale> screen = GastroSaleScreenTest.openSale(base.saleScreen);
            // the "Reprint" key: the last print again (it opened the periodic fiscal report)
            screen.get().handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_Reprint, "");
            android.app.Dialog dialog = ReportScreensTest.waitForDialog(screen.get()).getDialog();
            // Confirms the reprint question; only after this does a frame reach the module.
            dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
            // selector 3: the last print
            GastroSaleScreenTest.waitFor(() -> module.getFrames().stream().anyMatch(f -> f.startsWith("@ER3/")));
            GastroSaleScreenTest.closeSale(screen);
        }
    }

    @Test
    public void shiftCashBalanceLessTheCashReturned() throws Exception {
        // a return of one bread, 3.50 paid back in cash, after the two receipts (10.50 in cash)
        ReceiptEditor editor = new ReceiptEditor(RuntimeEnvironment.getApplication(), db, DocumentType.dtReturnToReceipt, TAppAndroPos.getLoyaltySessions());
        // A return of one bread at 3.50, in a return-to-receipt document.
        editor.addProduct(bread, null, Amounts.parse("1"), Amounts.parse("3.50"), false, false);
        receiptpayment.PaymentManager payments = editor.getRcEditorPort();
        // The default payment's cash form gets the whole document total (3.50), so the return is
        // paid back in cash. commit applies the payments before acceptReceipt saves the document.
        payments.findDefault().findByFormType(PosDatabase.PaymentType.pt00_Cash).setAmount(payments.getTotal());
        payments.commit();
        editor.acceptReceipt(null);

        base.menu.onBtnReportCashierShifts(null);
        ActivityReportCashierShifts report = ListEditTest.started(ActivityReportCashierShifts.class);
        ReportScreensTest.waitForRows(report.findViewById(R.id.acty_rl_lvItems), 1);
        // Opens the dialog with the state of every fund; its first row is the PLN cash fund, whose
        // third column is asserted below (10.50 − 3.50 = 7.00).
        report.findViewById(R.id.acty_rl_btnStateAll).performClick();
        android.view.ViewGroup funds = ReportScreensTest.waitForDialog(report).getDialog().findViewById(R.id.lt_dialogcashiershift_ltFunds);
        // the PLN cash fund: 10.50 taken less 3.50 paid back
        assertEquals("7.00", ((TextView) funds.getChildAt(0).findViewById(R.id.lt_dialogcashiershift_tvLineFundsColumn3)).getText().toString());
    }

    @Test
    public void closedShiftReportSettlesTheCashDeclared() throws Exception {
        // the shift closed with 10.00 declared of the 10.50 taken in cash
        TAppAndroPos app = TAppAndroPos.getInstance();
        // Closes the current operator's shift with 10.00 declared as cash; the remaining arguments
        // are passed as false, 0 and null.
        app.getShiftManager().closeShift(app.getOperator(), Amounts.parse("10.00"), false, 0, null);
        base.menu.onBtnReportCashierShifts(null);
        ActivityReportCashierShifts report = ListEditTest.started(ActivityReportCashierShifts.class);
        ListView shifts = report.findViewById(R.id.acty_rl_lvItems);
        ReportScreensTest.waitForRows(shifts, 1);
        // Clicking the first shift row opens its details dialog, read once waitForDialog returns
        // it.
        shifts.performItemClick(shifts.getAdapter().getView(0, null, shifts), 0, shifts.getAdapter().getItemId(0));
        android.app.Dialog dialog = ReportScreensTest.waitForDialog(report).getDialog();
        // 0.50 short: 10.50 expected, 10.00 declared
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_dialogcashiershift_mankoSuperata).getVisibility());
        // Shortfall 10.50 expected − 10.00 declared = 0.50; the section holding it must be
        // visible.
        assertEquals("0.50", ((TextView) dialog.findViewById(R.id.tv_dialogcashiershift_mankoSuperata_Value)).getText().toString());
        assertEquals("10.50", ((TextView) dialog.findViewById(R.id.tv_dialogcashiershift_mankoSuperataShouldBe_Value)).getText().toString());
        assertEquals("10.00", ((TextView) dialog.findViewById(R.id.tv_dialogcashiershift_mankoSuperataIs_Value)).getText().toString());
    }

    @Test
    public void invoiceDetailsNameTheReceiptsDailyReport() throws Exception {
        PosDatabase db2 = TAppAndroPos.getInstance().getDatabase2();
        app.receipt.ReceiptHeaderList receipts = db2.getReceiptHeaders(
                app.db.QueryFilter.forDocType(DocumentType.dtReceipt), app.db.QueryFilter.forIsActive(true));
        // the receipt printed as document 42 under the daily report 7 (as the receipt status dialog saves them)
        db2.updateReceiptPrinterStatus(receipts.get(0).getReceiptId(), receipts.get(0).getPosId(), app.receipt.Receipt.FiscalStatus.ps1_Fiscalized, 42, 1, 7);
        // Read back after the status update, so the receipt carries document 42 and daily report 7
        // into the invoice built from it. Reading it before the update would miss both values.
        app.receipt.Receipt receipt = db2.getDocumentAt(receipts.get(0).getReceiptId(), receipts.get(0).getPosId());
        // an invoice to that receipt, as the sale's "invoice to a receipt" makes it
        ReceiptEditor invoice = new ReceiptEditor(RuntimeEnvironment.getApplication(), db, DocumentType.dtInvoiceFromReceipt, TAppAndroPos.getLoyaltySessions());
        // Builds the invoice from the receipt; the customer saved by InvoiceTest.savePerson is set
        // before acceptReceipt saves it.
        invoice.createInvoiceFromReceipt(receipt, DocumentType.dtInvoiceFromReceipt);
        invoice.setCustomerId(InvoiceTest.savePerson());
        invoice.acceptReceipt(null);

        base.menu.onBtnListInvoice(null);
        ActivityInvoiceList list = ListEditTest.started(ActivityInvoiceList.class);
        ListView rows = list.findViewById(R.id.acty_invlist_lvItems);
        ReportScreensTest.waitForRows(rows, 1);
        // Clicking the only invoice row opens the details dialog; idle lets the fragment be added
        // before it is looked up by tag.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        GastroSaleScreenTest.idle();
        android.app.Dialog details = ((androidx.fragment.app.DialogFragment) list.getSupportFragmentManager().findFragmentByTag("TAG_DIALOGINVOICE")).getDialog();
        // the related receipt: its printer document number and the daily report it is under
        assertEquals("F000042", ((TextView) details.findViewById(R.id.lt_dialoginvoice_tvRelatedRcpt2)).getText().toString());
        // Report number 7 is shown padded to four digits, and document 42 appears above as
        // "F000042".
        assertEquals("0007", ((TextView) details.findViewById(R.id.lt_dialoginvoice_tvRelatedFiscalReportNo)).getText().toString());
    }

    @Test
    public void correctionDetailsAndPdfNameTheInvoiceCorrected() throws Exception {
        PosDatabase db2 = TAppAndroPos.getInstance().getDatabase2();
        // With the invoice series set to 16, the next invoice is numbered 17, the label asserted
        // at 420 and 421.
        db2.updateNumbering(DocumentType.dtInvoice, 0, 16); // the invoice series at 16 (the document numbers screen's save): invoice 17
        ReceiptEditor sold = new ReceiptEditor(RuntimeEnvironment.getApplication(), db, DocumentType.dtInvoice, TAppAndroPos.getLoyaltySessions());
        sold.addProduct(bread, null, Amounts.parse("2"), Amounts.parse("3.50"), false, false);
        sold.setCustomerId(InvoiceTest.savePerson());
        sold.acceptReceipt(null);
        app.receipt.ReceiptHeaderList invoices = db2.getReceiptHeaders(
                app.db.QueryFilter.forDocType(DocumentType.dtInvoice), app.db.QueryFilter.forIsActive(true));
        // the invoice printed as document 42
        db2.updateReceiptPrinterStatus(invoices.get(0).getReceiptId(), invoices.get(0).getPosId(), app.receipt.Receipt.FiscalStatus.ps1_Fiscalized, 42, 1, 7);
        // Re-read after the status update, so the correction built from it sees document 42.
        app.receipt.Receipt invoice = db2.getDocumentAt(invoices.get(0).getReceiptId(), invoices.get(0).getPosId());
        ReceiptEditor correction = new ReceiptEditor(RuntimeEnvironment.getApplication(), db, DocumentType.dtInvoiceCorrection, TAppAndroPos.getLoyaltySessions());
        // Builds the correction from that invoice, so it records which invoice it corrects.
        correction.createInvoiceFromReceipt(invoice, DocumentType.dtInvoiceCorrection);
        correction.acceptReceipt(null);

        // the correction's details from the invoices browser: the invoice it corrects, by its number
        base.menu.onBtnListInvoice(null);
        ActivityInvoiceList list = ListEditTest.started(ActivityInvoiceList.class);
        ListView rows = list.findViewById(R.id.acty_invlist_lvItems);
        // Both the invoice and its correction are listed, in an order the test does not rely on.
        ReportScreensTest.waitForRows(rows, 2);
        // Picks row 0 when its receipt id equals correction.getReceipt().getDecimals(), and row 1
        // otherwise.
        int row = ((app.receipt.ReceiptHeader) rows.getAdapter().getItem(0)).getReceiptId() == correction.getReceipt().getDecimals() ? 0 : 1;
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getAdapter().getItemId(row));
        GastroSaleScreenTest.idle();
        android.app.Dialog details = ((androidx.fragment.app.DialogFragment) list.getSupportFragmentManager().findFragmentByTag("TAG_DIALOGINVOICE")).getDialog();
        assertEquals("17", invoice.getLabel());
        assertEquals("17", ((TextView) details.findViewById(R.id.lt_dialoginvoice_tvRelatedRcpt)).getText().toString());

        // its PDF's data, as the details dialog builds it: the invoice corrected, by its printer document number
        app.receipt.Receipt saved = db2.getDocumentAt(correction.getReceipt().getDecimals(), correction.getReceipt().getNumber());
        // The report data is built from the saved correction as the details dialog builds it; the
        // field "uf_FromDocument2" resolves to the corrected invoice's printer document number.
        pl.com.galnolix.android.andropos.activities.reports.InvoiceReportData pdf =
                new pl.com.galnolix.android.andropos.activities.reports.InvoiceReportData(saved, 120, saved.getDecimals());
        assertEquals("F000042", pdf.resolveValue("", "uf_FromDocument2"));
    }

    @Test
    @Config(shadows = ReportResults2Test.PdfDocumentStandIn.class)
    public void lastReceiptMailedToTheCustomerChosen() throws Exception {
        // A customer with an e-mail address, saved so that the customer pick can return it.
        app.catalog.Customer buyer = new app.catalog.Customer();
        buyer.setName("Jan Nowak");
        buyer.setEmail("jan.nowak@example.com");
        // The int that countByCategory returns is handed back below as the "CustomerId" extra, as
        // a string.
        int buyerId = TAppAndroPos.getInstance().getDatabase2().countByCategory(buyer, false);
        ActivityController<ActivitySale> screen = GastroSaleScreenTest.openSale(base.saleScreen);
        ActivitySale sale = screen.get();
        // the "Last receipt" key shows the receipt; its e-mail key, then the customer pick of the mail dialog
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_LastReceipt, "");
        GastroSaleScreenTest.idle();
        androidx.fragment.app.DialogFragment details = (androidx.fragment.app.DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_DIALOGRECEIPT");
        details.getDialog().findViewById(R.id.dlg_receipt_btnSend).performClick();
        GastroSaleScreenTest.idle();
        android.app.Dialog mail = ((androidx.fragment.app.DialogFragment) details.getChildFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL")).getDialog();
        mail.findViewById(R.id.btnChooseClient).performClick();
        // The customer list, started for a result by the mail dialog's pick key.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(sale).getNextStartedActivityForResult();
        // Pausing before the result and resuming after it follows the platform's order, in which
        // onActivityResult runs before onResume.
        screen.pause();
        shadowOf(sale).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("CustomerId", String.valueOf(buyerId)));
        screen.resume().postResume();
        // Lets posted work run so the address field is filled in before it is read.
        GastroSaleScreenTest.idle();
        // the customer's address is filled in, as the receipt list's details do it
        assertEquals("jan.nowak@example.com", ((android.widget.EditText) mail.findViewById(R.id.etEnterAdress)).getText().toString());
        GastroSaleScreenTest.closeSale(screen);
    }

    @Test
    @Config(shadows = ReportResults2Test.PdfDocumentStandIn.class)
    public void invoiceOfAReceiptMailedToTheCustomerChosen() throws Exception {
        PosDatabase db2 = TAppAndroPos.getInstance().getDatabase2();
        app.receipt.ReceiptHeaderList receipts = db2.getReceiptHeaders(
                app.db.QueryFilter.forDocType(DocumentType.dtReceipt), app.db.QueryFilter.forIsActive(true));
        app.receipt.Receipt receipt = db2.getDocumentAt(receipts.get(0).getReceiptId(), receipts.get(0).getPosId());
        ReceiptEditor invoice = new ReceiptEditor(RuntimeEnvironment.getApplication(), db, DocumentType.dtInvoiceFromReceipt, TAppAndroPos.getLoyaltySessions());
        invoice.createInvoiceFromReceipt(receipt, DocumentType.dtInvoiceFromReceipt);
        invoice.setCustomerId(InvoiceTest.savePerson());
        invoice.acceptReceipt(null);
        app.catalog.Customer office = new app.catalog.Customer();
        office.setName("Biuro rachunkowe");
        office.setEmail("biuro@example.com");
        int officeId = db2.countByCategory(office, false);
        // the receipt's invoices, as the sale's invoice-to-receipt key lists them ("view" the invoices it has)
        Intent opened = new Intent(RuntimeEnvironment.getApplication(), ActivityInvoiceForReceiptList.class)
                .putExtra("ReceiptID", receipt.getDecimals()).putExtra("PosID", receipt.getNumber());
        // Opens the list as the sale's key does, with "ReceiptID" and "PosID" taken from
        // getDecimals and getNumber of the receipt.
        ActivityInvoiceForReceiptList list = org.robolectric.Robolectric.buildActivity(ActivityInvoiceForReceiptList.class, opened).setup().get();
        ListView rows = list.findViewById(R.id.acty_invlist_lvItems);
        // The list may fill after setup returns, so the test waits for an adapter holding the one
        // invoice.
        GastroSaleScreenTest.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        GastroSaleScreenTest.idle();
        androidx.fragment.app.DialogFragment details = (androidx.fragment.app.DialogFragment) list.getSupportFragmentManager().findFragmentByTag("TAG_DIALOGINVOICE");
        // its PDF key: the preview opens the invoice's PDF
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        details.getDialog().findViewById(R.id.dlg_invoice_btnPrintToPdf).performClick();
        android.net.Uri pdf = AppStartTest.waitForStartedActivity(RuntimeEnvironment.getApplication()).getParcelableExtra("PDF");
        assertTrue(pdf.toString(), new java.io.File(list.getFilesDir().getPath() + pdf.getPath()).isFile());
        details.getDialog().findViewById(R.id.dlg_invoice_btnEmail).performClick();
        // The mail dialog is added after the click returns, so the test waits until the fragment
        // exists before reading it.
        GastroSaleScreenTest.waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL") != null);
        GastroSaleScreenTest.idle();
        android.app.Dialog mail = ((androidx.fragment.app.DialogFragment) list.getSupportFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL")).getDialog();
        // the mail dialog's customer pick: the office chosen in the customer list
        mail.findViewById(R.id.btnChooseClient).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        // Here the result goes straight to the list, without the pause and resume used on the sale
        // screen.
        shadowOf(list).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("CustomerId", String.valueOf(officeId)));
        GastroSaleScreenTest.idle();
        assertEquals("biuro@example.com", ((android.widget.EditText) mail.findViewById(R.id.etEnterAdress)).getText().toString());
        // its OK: the mail app gets the invoice's PDF
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Cleared just before this click, so the intent awaited next is the mail app's, carrying
        // the address and the invoice's PDF.
        mail.findViewById(R.id.dlg_mem_btnOk).performClick();
        Intent sent = AppStartTest.waitForStartedActivity(RuntimeEnvironment.getApplication());
        assertEquals("biuro@example.com", sent.getData().getSchemeSpecificPart());
        android.net.Uri attached = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(attached.toString(), new java.io.File(TAppAndroPos.getInstance().getPdfFolder(), attached.getLastPathSegment()).isFile());
    }

    /** A returnable bottle, a package product as the product list saves one. */
    /** A receipt of packages brought back, in the sale's package-return mode. */
    static void returnPackages(PosDatabase db, Product product, String qty, String price) throws Exception {
        // The document type stays a receipt; the package-return mode set next is what makes the
        // line a return, which the packaging report subtracts (4 sold less 1).
        ReceiptEditor editor = new ReceiptEditor(RuntimeEnvironment.getApplication(), db, DocumentType.dtReceipt, TAppAndroPos.getLoyaltySessions());
        editor.setMode(ReceiptEditor.ReceiptMode.nx_PackageReturn);
        editor.addProduct(product, null, Amounts.parse(qty), Amounts.parse(price), false, false);
        editor.acceptReceipt(null);
    }

    static Product bottle(PosDatabase db) throws Exception {
        // Product 1 is read, given id 0, renamed and typed as a package. Saving it with true then
        // gives a separate product, read back by the id the save leaves on the object.
        Product bottle = db.queryJoined(new Filter[]{ProductFilter.ofId(1)});
        bottle.setProductId(0);
        bottle.setName("Butelka zwrotna 0,5 l");
        bottle.setType(ProductType.v01_PACKAGE);
        db.saveItem(bottle, true);
        return db.queryJoined(new Filter[]{ProductFilter.ofId(bottle.getProductId())});
    }

    /** PdfDocument's native part is missing under Robolectric: pages are drawn on a bitmap, the file holds a PDF header only. */
    @org.robolectric.annotation.Implements(android.graphics.pdf.PdfDocument.class)
    public static class PdfDocumentStandIn {
        @org.robolectric.annotation.Implementation
        protected android.graphics.pdf.PdfDocument.Page startPage(android.graphics.pdf.PdfDocument.PageInfo info) throws Exception {
            // Page's constructor is not public, so it is reached by reflection and opened with
            // setAccessible. The canvas draws on an ARGB_8888 bitmap of the page's size, so the
            // report's drawing code runs on a real canvas.
            java.lang.reflect.Constructor<android.graphics.pdf.PdfDocument.Page> page = android.graphics.pdf.PdfDocument.Page.class
                    .getDeclaredConstructor(android.graphics.Canvas.class, android.graphics.pdf.PdfDocument.PageInfo.class);
            page.setAccessible(true);
            return page.newInstance(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888)), info);
        }

        @org.robolectric.annotation.Implementation
        protected void finishPage(android.graphics.pdf.PdfDocument.Page page) {
        }

        @org.robolectric.annotation.Implementation
        protected void writeTo(java.io.OutputStream out) throws java.io.IOException {
            // Writes only the header line, enough for the tests that check that the written file
            // exists.
            out.write("%PDF-1.4\n".getBytes());
        }

        @org.robolectric.annotation.Implementation
        protected void close() {
        }
    }
}
