/*
 * Drives the invoice features end to end on a Robolectric sale screen and checks the results in
 * the app's database. Each test opens the screen through saleScreen, which keeps its controller in
 * the screen field so the @After method can close it. Tests press sale keys with handleKeyAction,
 * find the dialogs that open with fragment or by tag, and answer launched lists by pausing the
 * screen, handing back a result intent and resuming it. Work done on other threads is awaited with
 * waitFor until the database or the printed text shows the outcome. Buyers and an unprinted
 * invoice are written straight to the database by the static helpers.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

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
import app.catalog.Customer;
import app.db.PosDatabase;
import app.db.QueryFilter;
import app.dialogs.CheckVatPayerDialog;
import app.dialogs.InvoicePositionsDialog;
import app.receipt.Receipt;
import app.receipt.ReceiptHeaderList;
import app.receipt3.ReceiptEditor;
import app.vat.KasResponse;
import app.ui.PrefsNamespace;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.InvoiceIssueDialog;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReceiptList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityInvoiceList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityInvoiceForReceiptList;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.lookup.KasRegisterStub;

/**
 * Invoices as the cashier issues them from the sale screen (buyer, VAT-payer check, positions,
 * payment, printing on the spoof printer, saved), then the invoices browser and its details
 * (print, PDF, cancel) and the invoices of one receipt; KSeF validation and send: KsefJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class InvoiceTest {

    /**
     * Set only by saleScreen; stays null in a test that opens no sale screen, which closeSale
     * accepts.
     */
    ActivityController<ActivitySale> screen;
    /**
     * The spoof printer's output: tests call capture before the printing step, poll text() for an
     * end marker, then call release.
     */
    @Rule public final SpoofPrinterOutput printed = new SpoofPrinterOutput();

    @After
    public void closeScreen() throws Exception {
        // Closes the screen if one was opened and joins any sound threads still playing, so the
        // next test starts with a quiet media player.
        GastroSaleScreenTest.closeSale(screen);
    }

    /**
     * The whole path runs through the invoice dialog: buyer lookup by NIP, the VAT-payer check,
     * cash payment, printing and the saved invoice.
     */
    @Test
    public void invoiceFromTheSaleIsPaidSavedAndPrinted() throws Exception {
        ActivitySale sale = saleScreen();
        editor(sale).addItemByCode("5900000000017");
        idle();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_IssueInvoice, "");
        idle();
        // The dialog is found by its class among the sale screen's fragments, not by a tag.
        InvoiceIssueDialog issue = fragment(sale, InvoiceIssueDialog.class);
        assertNotNull("invoice dialog", issue);
        Dialog dialog = issue.getDialog();

        // the buyer: the NIP typed in the pad opens the customer list, whose pick comes back to the sale screen
        int buyer = saveBuyer();
        // Cleared so the next getNextStartedActivity returns the customer list started by the pad,
        // not an activity left over from the login.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dialog.findViewById(R.id.dlg_issueInvoice_btnChooseClient).performClick();
        idle();
        NumpadDialog pad = fragment(sale, NumpadDialog.class);
        ((TextView) pad.getDialog().findViewById(R.id.lt_dlgnum_tvEdit)).setText("5260250274");
        pad.getDialog().findViewById(R.id.btn_numkbd_OK).performClick();
        // The pad's OK starts the list at once, so no idle is needed before reading the started
        // activity.
        Intent list = shadowOf(sale).getNextStartedActivity();
        assertEquals(ActivityListCustomers.class.getName(), list.getComponent().getClassName());
        assertEquals("5260250274", list.getStringExtra("CustomerNip"));
        // The screen is paused while the result is delivered and resumed afterwards, the same
        // order a real return from the list goes through.
        screen.pause();
        // The id goes back as a String extra, the form the sale screen reads it in.
        shadowOf(sale).receiveResult(list, android.app.Activity.RESULT_OK, new Intent().putExtra("CustomerId", String.valueOf(buyer)));
        screen.resume().postResume();
        idle();
        assertEquals("Hurtownia Testowa Sp. z o.o.", ((TextView) dialog.findViewById(R.id.lt_issueInvoice_tvInvClient)).getText().toString());

        // the VAT-payer check asks the KAS register (its stand-in, named by the setting)
        try (KasRegisterStub kas = new KasRegisterStub()) {
            kas.addPayer("5260250274", "HURTOWNIA TESTOWA", "Czynny", "12109010140000071219812874");
            PrefsNamespace prefs = TAppAndroPos.getInstance().getPrefs("ImportKontr");
            // The KAS address is taken from the ImportKontr settings, so pointing it at the stub's
            // URL keeps the check local.
            prefs.putString("KAS_Url", kas.getUrl());
            prefs.commit();
            dialog.findViewById(R.id.dlg_issueInvoice_btnCheckVatPayer).performClick();
            idle();
            CheckVatPayerDialog check = fragment(sale, CheckVatPayerDialog.class);
            TextView status = check.getDialog().findViewById(R.id.lt_checkpayer_tvStatus);
            // The check runs off the main thread; the hidden progress bar marks its end, and only
            // then is the status text final.
            waitFor(() -> check.getDialog().findViewById(R.id.pb_checkpayer_progress).getVisibility() == android.view.View.GONE);
            // The progress text is the failure message, so a failed check shows what the dialog
            // reported.
            assertEquals(((TextView) check.getDialog().findViewById(R.id.tv_checkpayer_progress)).getText().toString(),
                    "Czynny", status.getText().toString());
            check.dismiss();
            idle();
        }

        // OK: the payment dialog, paid in cash; the invoice is printed and saved
        printed.capture();
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        idle();
        DialogFragment payment = (DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_INVOICEPAYMENT");
        assertNotNull("payment dialog", payment);
        // The cash key is found by its label anywhere in the payment dialog's view tree.
        buttonWithText(payment.getDialog().getWindow().getDecorView(), "Gotówka").performClick();
        // Both the emptied receipt and the printout's end marker are awaited, since saving and
        // printing finish on their own.
        waitFor(() -> editor(sale).getItemCount() == 0 && printed.text().contains("[VAT INVOICE END]"));
        printed.release();
        ReceiptHeaderList invoices = TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(
                QueryFilter.forDocType(PosDatabase.DocumentType.dtInvoice), QueryFilter.forIsActive(true));
        assertEquals(1, invoices.size());
        Receipt invoice = TAppAndroPos.getInstance().getDatabase2().getDocumentAt(invoices.get(0).getReceiptId(), invoices.get(0).getPosId());
        assertEquals("1", invoice.getLabel());  // the shop's first invoice
        assertEquals(buyer, invoice.getCustomerId());
        // The test expects the buyer's NIP to be stored in the invoice's type name.
        assertEquals("5260250274", invoice.getTypeName());
        assertEquals(Receipt.FiscalStatus.ps1_Fiscalized, invoice.getFiscalStatus());
        // The sum of one bread, the same 4.50 that the other tests expect for a bread line.
        assertEquals("4.50", invoice.getNormalSum().format("0.00"));
    }

    @Test
    public void twoInvoicesInARowEachHaveTheirOwnDialog() throws Exception {
        ActivitySale sale = saleScreen();
        // Two invoices one after another; the expected totals fit bread at 4.50 and butter at
        // 7.99: 2 × 4.50 + 7.99 = 16.99, and the butter alone gives 7.99.
        String[][] sales = {{"5900000000017", "5900000000017", "5900000000024"}, {"5900000000024"}};
        String[] totals = {"16.99", "7.99"};
        for (int n = 0; n < 2; n++) {
            for (String code : sales[n])
                editor(sale).addItemByCode(code);
            idle();
            sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_IssueInvoice, "");
            idle();
            // its own dialog: its own lines and total, no buyer until one is chosen
            InvoiceIssueDialog issue = fragment(sale, InvoiceIssueDialog.class);
            Dialog dialog = issue.getDialog();
            // The rows match the codes added: three codes give three rows, so the second bread is
            // a row of its own and not a larger quantity.
            assertEquals(sales[n].length, ((android.widget.ListView) dialog.findViewById(R.id.lt_issueInvoice_lvItems)).getAdapter().getCount());
            assertEquals(totals[n], ((TextView) dialog.findViewById(R.id.lt_issueInvoice_tvInvValue)).getText().toString());
            assertEquals("", ((TextView) dialog.findViewById(R.id.lt_issueInvoice_tvInvClient)).getText().toString());
            int buyer = saveBuyer();
            // The buyer is set directly on the dialog, which skips the NIP pad and customer list
            // already covered by the first test.
            issue.setCustomerById(buyer);
            idle();
            dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
            idle();
            DialogFragment payment = (DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_INVOICEPAYMENT");
            buttonWithText(payment.getDialog().getWindow().getDecorView(), "Gotówka").performClick();
            // A separate final local, because the lambda below cannot capture the changing loop
            // variable n; it is also the label the new invoice should carry.
            int issued = n + 1;
            // The wait ends only when the database holds exactly n + 1 active invoices, so a
            // second invoice must add one more and not replace the first.
            waitFor(() -> editor(sale).getItemCount() == 0 && TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(
                    QueryFilter.forDocType(PosDatabase.DocumentType.dtInvoice), QueryFilter.forIsActive(true)).size() == issued);
            idle();
            // paid: the sale screen shows the new empty receipt, the invoice dialog closed
            assertNull("invoice dialog closed", fragment(sale, InvoiceIssueDialog.class));
            ReceiptHeaderList invoices = TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(
                    QueryFilter.forDocType(PosDatabase.DocumentType.dtInvoice), QueryFilter.forIsActive(true));
            Receipt invoice = null;
            for (int i = 0; i < invoices.size(); i++) {
                Receipt r = TAppAndroPos.getInstance().getDatabase2().getDocumentAt(invoices.get(i).getReceiptId(), invoices.get(i).getPosId());
                // Invoices are labelled 1, 2 and so on, so this picks the one issued in this
                // round; if none matches, invoice stays null and the next assertion throws
                // NullPointerException.
                if (r.getLabel().equals(String.valueOf(issued)))
                    invoice = r;
            }
            assertEquals(buyer, invoice.getCustomerId());
            assertEquals(totals[n], invoice.getNormalSum().format("0.00"));
            assertEquals(sales[n].length, invoice.countActiveItems());
        }
    }

    @Test
    public void invoiceToAReceiptTakesThePositionsPicked() throws Exception {
        ActivitySale sale = saleScreen();
        // a receipt of bread and butter, paid in cash on the sale screen
        editor(sale).addItemByCode("5900000000017");
        editor(sale).addItemByCode("5900000000024");
        // Pays through the sale screen's own payment dialog, so the receipt used here is a saved,
        // printed one.
        Receipt receipt = payInCash(sale);
        Dialog dialog = invoiceToReceipt(sale, receipt).getDialog();
        // both positions start picked
        String both = ((TextView) dialog.findViewById(R.id.lt_issueInvoice_tvInvValue)).getText().toString();
        // With every position picked, the invoice value equals the receipt's whole sum.
        assertEquals(receipt.getNormalSum().format("0.00"), both);

        // the positions dialog: the butter left out
        dialog.findViewById(R.id.dlg_issueInvoice_btnChoosePositions).performClick();
        idle();
        InvoicePositionsDialog positions = fragment(sale, InvoicePositionsDialog.class);
        android.widget.ListView rows = positions.getDialog().findViewById(R.id.lt_issueInvoice_lvItems);
        // Row 1 is the butter, the second code added; clicking its checkbox leaves it out.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.lt_dialoginvoicepositions_cbSelected).performClick();
        positions.getDialog().findViewById(R.id.dlg_mem_btnOk).performClick();
        idle();
        // With the butter out, only the bread's 4.50 remains.
        assertEquals("4.50", ((TextView) dialog.findViewById(R.id.lt_issueInvoice_tvInvValue)).getText().toString());

        // a buyer without a NIP (the receipt has none), then OK: the invoice is saved with the bread only
        fragment(sale, InvoiceIssueDialog.class).setCustomerById(savePerson());
        // (not checked in the VAT register yet: the dialog offers the check; no)
        answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        // The OK is pressed after the question has been answered, so saving goes on without the
        // check.
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        // (the spoof printer is a virtual one: it prints no invoice to a receipt)
        waitFor(() -> fragment(sale, InvoiceIssueDialog.class) == null && TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(
                QueryFilter.forDocType(PosDatabase.DocumentType.dtInvoiceFromReceipt), QueryFilter.forIsActive(true)).size() == 1);
        ReceiptHeaderList invoices = TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(
                QueryFilter.forDocType(PosDatabase.DocumentType.dtInvoiceFromReceipt), QueryFilter.forIsActive(true));
        // The one active invoice-to-receipt header is read back as a full document to count its
        // items.
        Receipt invoice = TAppAndroPos.getInstance().getDatabase2().getDocumentAt(invoices.get(0).getReceiptId(), invoices.get(0).getPosId());
        assertEquals(1, invoice.countActiveItems());
        assertEquals("4.50", invoice.getNormalSum().format("0.00"));
        assertEquals(Receipt.FiscalStatus.ps1_Fiscalized, invoice.getFiscalStatus());
    }

    @Test
    public void invoiceDetailsPrintTheInvoiceNotPrintedYet() throws Exception {
        ActivitySale sale = saleScreen();
        // The invoice exists only in storage, so the browser has exactly one row to open.
        Receipt saved = unprintedInvoice();
        DialogFragment details = invoiceDetails(sale);
        Dialog dialog = details.getDialog();

        // print: an invoice not printed yet goes to the fiscal printer, then counts as printed
        printed.capture();
        assertTrue(dialog.findViewById(R.id.dlg_invoice_btnPrintInv).isEnabled());
        dialog.findViewById(R.id.dlg_invoice_btnPrintInv).performClick();
        // Done only when the printout has its end marker and the stored invoice, read afresh,
        // reports fiscalized status.
        waitFor(() -> printed.text().contains("[VAT INVOICE END]") && reload(saved).getFiscalStatus() == Receipt.FiscalStatus.ps1_Fiscalized);
        printed.release();
    }

    @Test
    public void invoiceDetailsCancelTheInvoice() throws Exception {
        ActivitySale sale = saleScreen();
        Receipt saved = unprintedInvoice();
        DialogFragment details = invoiceDetails(sale);
        // Cancelling asks for confirmation; the positive answer confirms it.
        details.getDialog().findViewById(R.id.dlg_invoice_btnCancelInv).performClick();
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        // The cancelled invoice stays in storage but is no longer active.
        waitFor(() -> !reload(saved).isActive());
    }

    @Test
    public void invoicesOfAReceiptListTheInvoiceIssuedToIt() throws Exception {
        ActivitySale sale = saleScreen();
        editor(sale).addItemByCode("5900000000017");
        Receipt receipt = payInCash(sale);
        // an invoice to the receipt for a buyer without a NIP (the receipt has none)
        InvoiceIssueDialog issue = invoiceToReceipt(sale, receipt);
        issue.setCustomerById(savePerson());
        // (not checked in the VAT register yet: the dialog offers the check; no)
        Dialog question = answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        issue.getDialog().findViewById(R.id.dlg_mem_btnOk).performClick();
        waitFor(() -> fragment(sale, InvoiceIssueDialog.class) == null);

        // the same key on the same receipt: the app offers a new invoice or the invoices it has; "view"
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The receipt already has an invoice this time, so after the pick the app asks a question
        // instead of opening the dialog.
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_IssueInvoiceToReceipt, "");
        waitFor(() -> shadowOf(sale).peekNextStartedActivity() != null);
        Intent receipts = shadowOf(sale).getNextStartedActivity();
        screen.pause();
        shadowOf(sale).receiveResult(receipts, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("ReceiptId", String.valueOf(receipt.getDecimals()))
                .putExtra("PosId", String.valueOf(receipt.getNumber())).putExtra("SelectSubAction", 1));
        screen.resume().postResume();
        // latestAlert may still return the earlier question, so the wait requires a different
        // dialog that is showing.
        waitFor(() -> AppStartTest.latestAlert() != question
                && AppStartTest.latestAlert().isShowing());
        Dialog choice = AppStartTest.latestAlert();
        choice.findViewById(R.id.dlg_mem_btn_1).performClick();
        // The invoices list is started from the application context, so the app's shadow is read
        // and not the sale screen's.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityInvoiceForReceiptList.class.getName(), opened.getComponent().getClassName());
        ActivityInvoiceForReceiptList list = Robolectric.buildActivity(ActivityInvoiceForReceiptList.class, opened).setup().get();
        android.widget.ListView rows = list.findViewById(R.id.acty_invlist_lvItems);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // The list's total is the single bread invoice's 4.50.
        assertEquals("4.50", ((TextView) list.findViewById(R.id.acty_invList_tvTabTotal)).getText().toString());
    }

    @Test
    public void invoiceWhoseLineHasNoRateInTheStoragesRateTableIsNotHandedOnWithoutIt() throws Exception {
        // The screen is opened only to start the app and its database; its activity is not used.
        saleScreen();
        Receipt saved = unprintedInvoice();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // the document storage's rate table, read before the bread's rate was there
        assertThrows(RuntimeException.class, () -> new app.pos.InvoiceDocument(saved, db.findOperatorById(saved.getOperatorId()),
                db.getOperators(true, true, true), new app.pos.VatRateItem[0]));
    }

    /** The receipt on the sale screen paid in cash with the payment dialog's cash key; the receipt saved. */
    Receipt payInCash(ActivitySale sale) throws Exception {
        idle();
        printed.capture();
        // The Total key is found by its action among the sale screen's views and clicked like a
        // real key.
        SaleDevicesTest.actionButton(sale.getWindow().getDecorView(), ActionType.actn_Total).performClick();
        idle();
        DialogFragment payment = (DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_RECEIPTPAYMENT");
        buttonWithText(payment.getDialog().getWindow().getDecorView(), "Gotówka").performClick();
        // Paying empties the editor and prints a receipt; both are awaited before the stored
        // receipt is read.
        waitFor(() -> editor(sale).getItemCount() == 0 && printed.text().contains("[RECEIPT END]"));
        printed.release();
        ReceiptHeaderList receipts = TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(
                QueryFilter.forDocType(PosDatabase.DocumentType.dtReceipt), QueryFilter.forIsActive(true));
        // Takes the first active receipt header; each caller pays exactly one receipt before using
        // it.
        return TAppAndroPos.getInstance().getDatabase2().getDocumentAt(receipts.get(0).getReceiptId(), receipts.get(0).getPosId());
    }

    /** The sale key "invoice to a receipt": the receipts list picks the receipt, the invoice dialog opens on it. */
    InvoiceIssueDialog invoiceToReceipt(ActivitySale sale, Receipt receipt) throws Exception {
        // invoices to receipts of any value go without the question (setting 0)
        PrefsNamespace basic = TAppAndroPos.getInstance().getPrefs("Basic");
        basic.putString("BlockInvoiceToReceiptToValue", "0");
        basic.commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Starts the receipts list; its pick is handed back below as a result.
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_IssueInvoiceToReceipt, "");
        waitFor(() -> shadowOf(sale).peekNextStartedActivity() != null);
        Intent list = shadowOf(sale).getNextStartedActivity();
        assertEquals(ActivityReceiptList.class.getName(), list.getComponent().getClassName());
        screen.pause();
        shadowOf(sale).receiveResult(list, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("ReceiptId", String.valueOf(receipt.getDecimals()))
                .putExtra("PosId", String.valueOf(receipt.getNumber())).putExtra("SelectSubAction", 1));
        screen.resume().postResume();
        // The fragment can be attached before its dialog is created, so both are awaited before
        // the dialog is used.
        waitFor(() -> fragment(sale, InvoiceIssueDialog.class) != null && fragment(sale, InvoiceIssueDialog.class).getDialog() != null);
        return fragment(sale, InvoiceIssueDialog.class);
    }

    /** A buyer without a NIP, with an address. */
    static int savePerson() throws Exception {
        // No NIP is set, which is what makes the app offer the VAT-register question after this
        // buyer is picked.
        Customer person = new Customer();
        person.setName("Jan Nowak");
        person.setStreet("Polna");
        person.setHouse("3");
        person.setPostalCode("60-001");
        person.setTown("Poznań");
        // The returned int is used by the tests as the customer id.
        return TAppAndroPos.getInstance().getDatabase2().countByCategory(person, false);
    }

    /** An invoice saved but not printed yet (as when its printing failed): 1 bread for the buyer. */
    static Receipt unprintedInvoice() throws Exception {
        // Built outside the sale screen, so nothing prints it; saving alone leaves it unprinted.
        ReceiptEditor e = new ReceiptEditor(RuntimeEnvironment.getApplication(), TAppAndroPos.getInstance().getDatabase(),
                PosDatabase.DocumentType.dtInvoice, TAppAndroPos.getLoyaltySessions());
        e.addItemByCode("5900000000017");
        e.setCustomerId(saveBuyer());
        // The id returned by saving is written back onto the receipt before reload reads it from
        // storage.
        e.getReceipt().setReceiptId(TAppAndroPos.getInstance().getDatabase().saveReceipt(e.getReceipt(), true));
        return reload(e.getReceipt());
    }

    /**
     * Reads the document afresh each time, so waits see status changes made by other threads.
     */
    private static Receipt reload(Receipt r) throws Exception {
        return TAppAndroPos.getInstance().getDatabase2().getDocumentAt(r.getDecimals(), r.getNumber());
    }

    /** The sale menu's invoices browser, its one row tapped: the invoice details. */
    DialogFragment invoiceDetails(ActivitySale sale) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The invoices browser is started from the application context; its intent is read from
        // the application's shadow.
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_BrowseInvoices, "");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityInvoiceList.class.getName(), opened.getComponent().getClassName());
        ActivityInvoiceList list = Robolectric.buildActivity(ActivityInvoiceList.class, opened).setup().get();
        android.widget.ListView rows = list.findViewById(R.id.acty_invlist_lvItems);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // The row's own item id is passed, so the list sees the same click a tap would give.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        idle();
        // The details dialog belongs to the list activity, so it is looked up in that activity's
        // fragment manager.
        DialogFragment details = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("TAG_DIALOGINVOICE");
        assertNotNull("invoice details", details);
        return details;
    }

    /** Answers the question the app asks now (its own yes/no dialog, asked from a worker thread). */
    static Dialog answer(int button) throws Exception {
        // The question is raised from a worker thread, so the wait keeps running the main looper
        // until it shows.
        waitFor(() -> AppStartTest.latestAlert() != null && AppStartTest.latestAlert().isShowing());
        Dialog question = AppStartTest.latestAlert();
        AppStartTest.press(question, button);
        idle();
        return question;
    }

    /**
     * Searches depth-first in child order and returns the first Button whose text contains the
     * given text; it returns null if none matches, and callers then fail with
     * NullPointerException.
     */
    private static android.widget.Button buttonWithText(android.view.View view, String text) {
        if (view instanceof android.widget.Button && ((android.widget.Button) view).getText().toString().contains(text))
            return (android.widget.Button) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.Button found = buttonWithText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A buyer with a NIP and an address, saved as the customer dialog saves one. */
    static int saveBuyer() throws Exception {
        Customer c = new Customer();
        c.setName("Hurtownia Testowa Sp. z o.o.");
        c.setNip("5260250274");
        c.setStreet("Testowa");
        c.setHouse("12");
        c.setPostalCode("00-950");
        c.setTown("Warszawa");
        // checked before (active VAT payer with an account): the dialog asks no update question
        c.setVatStatus(KasResponse.VatStatus.Czynny);
        c.setBankAccount("12109010140000071219812874");
        return TAppAndroPos.getInstance().getDatabase2().countByCategory(c, false);
    }

    ActivitySale saleScreen() throws Exception {
        // The controller is kept in the field so that closeScreen closes it after the test.
        screen = GastroSaleScreenTest.openSale();
        return screen.get();
    }

    /**
     * Returns the first attached fragment of the given class, or null when there is none; the cast
     * is preceded by the isInstance test.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(ActivitySale sale, Class<T> type) {
        for (Fragment f : sale.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return (T) f;
        return null;
    }
}
