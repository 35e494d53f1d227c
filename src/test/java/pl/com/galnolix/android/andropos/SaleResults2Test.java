package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;
import static pl.com.galnolix.android.andropos.InvoiceTest.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.buttons.ActionType;
import app.db.PosDatabase;
import app.db.QueryFilter;
import app.dialogs.InvoicePositionsDialog;
import app.receipt.Receipt;
import app.receipt.ReceiptHeaderList;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.InvoiceIssueDialog;
import pl.com.galnolix.android.andropos.activities.ReceiptSplitDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The figures of documents made from a sale, after the demo cashier sells on the sale screen: the
 * parts of a receipt split in two, and the payment saved with a return to a receipt and with an
 * invoice to a receipt for some of its positions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleResults2Test {

    private final InvoiceTest invoices = new InvoiceTest();

    @After
    public void closeScreen() throws Exception {
        GastroSaleScreenTest.closeSale(invoices.screen);
    }

    @Test
    public void aSplitLineKeepsItsDiscountOnBothParts() throws Exception {
        ActivitySale sale = invoices.saleScreen();
        // 3 breads at 10 % off: 12.15
        SaleEditTest.type(sale, "3");
        SaleEditTest.key(sale, ActionType.actn_Quantity);
        SaleEditTest.sell(sale, "5900000000017");
        SaleEditTest.type(sale, "10");
        SaleEditTest.key(sale, ActionType.actn_DiscountPercItem);
        assertEquals("12.15", editor(sale).getTotal().format("0.00"));

        // one bread moved to the new receipt, OK parks both
        SaleEditTest.key(sale, ActionType.actn_ReceiptSplit);
        Dialog split = ((ReceiptSplitDialog) sale.getSupportFragmentManager().findFragmentByTag("DialogReceiptSplit")).getDialog();
        ListView base = split.findViewById(R.id.dialog_itemList_base);
        ListView moved = split.findViewById(R.id.dialog_itemList_new);
        base.getAdapter().getView(0, null, base).findViewById(R.id.row_receiptSplitItem_btnMove).performClick();
        waitFor(() -> moved.getAdapter().getCount() == 1);
        split.findViewById(R.id.dlg_mem_btnOk).performClick();
        waitFor(() -> SaleEditTest.frozenTotals().size() == 2);

        // 2 breads 8.10 and 1 bread 4.05 (the moved bread was saved at 4.50, without its discount)
        List<String> totals = SaleEditTest.frozenTotals();
        Collections.sort(totals);
        assertEquals(Arrays.asList("4.05", "8.10"), totals);
    }

    @Test
    public void aReturnToAReceiptPaysOutTheReturnedPositionsOnly() throws Exception {
        ActivitySale sale = invoices.saleScreen();
        editor(sale).addItemByCode("5900000000017");
        editor(sale).addItemByCode("5900000000048");
        Receipt receipt = invoices.payInCash(sale);

        // the return key, the receipt picked from the list (its "return" action), the water picked
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        SaleEditTest.key(sale, ActionType.actn_IssueReturnToReceipt);
        waitFor(() -> shadowOf(sale).peekNextStartedActivity() != null);
        Intent list = shadowOf(sale).getNextStartedActivity();
        invoices.screen.pause();
        shadowOf(sale).receiveResult(list, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("ReceiptId", String.valueOf(receipt.getDecimals()))
                .putExtra("PosId", String.valueOf(receipt.getNumber())).putExtra("SelectSubAction", 2));
        invoices.screen.resume().postResume();
        waitFor(() -> fragment(sale, InvoiceIssueDialog.class) != null && fragment(sale, InvoiceIssueDialog.class).getDialog() != null);
        Dialog dialog = fragment(sale, InvoiceIssueDialog.class).getDialog();
        pickPosition(sale, dialog, 1);
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        // ("pay the change out of the drawer")
        InvoiceTest.answer(DialogInterface.BUTTON_POSITIVE);

        // paid out in cash: the water's 2.49, not the receipt's 6.99
        Receipt saved = saved(PosDatabase.DocumentType.dtReturnToReceipt);
        assertEquals("2.49", saved.getNormalSum().format("0.00"));
        assertEquals(1, saved.getPayments().size());
        assertEquals("-2.49", saved.getPayments().get(0).getValue().format("0.00"));
    }

    @Test
    public void anInvoiceToSomePositionsOfAReceiptIsPaidTheirValue() throws Exception {
        ActivitySale sale = invoices.saleScreen();
        editor(sale).addItemByCode("5900000000017");
        editor(sale).addItemByCode("5900000000024");
        Receipt receipt = invoices.payInCash(sale);

        // the invoice to the receipt for the bread only (the butter left out), to a buyer without a NIP
        Dialog dialog = invoices.invoiceToReceipt(sale, receipt).getDialog();
        pickPosition(sale, dialog, 1);
        fragment(sale, InvoiceIssueDialog.class).setCustomerById(InvoiceTest.savePerson());
        // (not checked in the VAT register yet: no)
        InvoiceTest.answer(DialogInterface.BUTTON_NEGATIVE);
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();

        // paid 4.50 in cash, not the receipt's 12.49
        Receipt saved = saved(PosDatabase.DocumentType.dtInvoiceFromReceipt);
        assertEquals("4.50", saved.getNormalSum().format("0.00"));
        assertEquals("4.50", saved.getPayments().get(0).getValue().format("0.00"));
    }

    /** The invoice dialog's positions dialog: the row's tick switched, OK. */
    private static void pickPosition(ActivitySale sale, Dialog dialog, int row) throws Exception {
        dialog.findViewById(R.id.dlg_issueInvoice_btnChoosePositions).performClick();
        idle();
        Dialog positions = fragment(sale, InvoicePositionsDialog.class).getDialog();
        ListView rows = positions.findViewById(R.id.lt_issueInvoice_lvItems);
        rows.getAdapter().getView(row, null, rows).findViewById(R.id.lt_dialoginvoicepositions_cbSelected).performClick();
        positions.findViewById(R.id.dlg_mem_btnOk).performClick();
        idle();
    }

    /** The one active document of the type, once saved. */
    private static Receipt saved(PosDatabase.DocumentType type) throws Exception {
        waitFor(() -> TAppAndroPos.getInstance().getDatabase2().buildProductColumns(
                QueryFilter.forDocType(type), QueryFilter.forIsActive(true)).size() == 1);
        ReceiptHeaderList found = TAppAndroPos.getInstance().getDatabase2().buildProductColumns(
                QueryFilter.forDocType(type), QueryFilter.forIsActive(true));
        return TAppAndroPos.getInstance().getDatabase2().getDocumentAt(found.get(0).getReceiptId(), found.get(0).getPosId());
    }
}
