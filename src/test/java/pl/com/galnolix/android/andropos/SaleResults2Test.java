package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;
import static pl.com.galnolix.android.andropos.InvoiceTest.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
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
import pl.com.galnolix.android.andropos.activities.lists.ItemListDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The figures of documents made from a sale, after the demo cashier sells on the sale screen: the
 * parts of a receipt split in two, and the payment saved with a return to a receipt and with an
 * invoice to a receipt for some of its positions; the price key's dialog, the settings' default
 * price level, a line discount as the screen shows it and as the fiscal printer works it out, an
 * amount off the receipt beside a deposit, the margin sale's lines on the printer, the rate a
 * currency payment keeps when its receipt is saved again, an invoice's comment phrase and the
 * receipt's daily report number, the value to pay and the issuer on an invoice to it; the lines
 * the item list key shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleResults2Test {

    private final InvoiceTest invoices = new InvoiceTest();

    @Rule public final SpoofPrinterOutput printed = new SpoofPrinterOutput();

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

    @Test
    public void thePriceKeyWithNothingTypedAsksForThePrice() throws Exception {
        ActivitySale sale = invoices.saleScreen();
        // the price key, no price typed: the price dialog (not an error), 3.20 entered
        SaleEditTest.key(sale, ActionType.actn_Price);
        Dialog pad = AppStartTest.shownDialog(sale);
        ((TextView) pad.findViewById(R.id.lt_dlgnum_tvEdit)).setText("3.20");
        pad.findViewById(R.id.btn_numkbd_OK).performClick();
        idle();
        SaleEditTest.sell(sale, "5900000000017");
        assertEquals("3.20", editor(sale).getTotal().format("0.00"));
    }

    @Test
    public void aLinesPercentDiscountShowsItsAmount() throws Exception {
        ActivitySale sale = invoices.saleScreen();
        // 10 % off the bread's 4.50
        SaleEditTest.sell(sale, "5900000000017");
        SaleEditTest.type(sale, "10");
        SaleEditTest.key(sale, ActionType.actn_DiscountPercItem);

        // the receipt's line shows the rate and the 0.45 taken off (not the rate again)
        ListView lines = sale.findViewById(R.id.lv_Items);
        TextView discount = lines.getAdapter().getView(0, null, lines).findViewById(R.id.row_receiptitem_tvDiscount);
        String shown = discount.getText().toString();
        assertTrue(shown, shown.endsWith("10% = 0.45"));
    }

    @Test
    public void theDefaultPriceLevelOfTheSettingsIsSold() throws Exception {
        // the settings' default price level 2 (the bread's second price 4.00), then the sale screen
        Intent login = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
        TAppAndroPos.getInstance().getDbHelper().getWritableDatabase().execSQL("UPDATE Product SET Price2 = 4.00 WHERE ProductId = 1");
        app.ui.AppContext.getSettings().writeString("Basic", "DefaultPriceLevel", "2");
        app.ui.AppContext.getSettings().flush();
        invoices.screen = GastroSaleScreenTest.openSale(login);
        ActivitySale sale = invoices.screen.get();

        // sold at 4.00, the price the product list shows at that level, not the first price 4.50
        SaleEditTest.sell(sale, "5900000000017");
        assertEquals("4.00", editor(sale).getTotal().format("0.00"));
    }

    @Test
    public void aRepairedReceiptKeepsTheRateItWasPaidAt() throws Exception {
        ActivitySale sale = invoices.saleScreen();
        // the bread paid in euro at the demo rate 4.30
        SaleEditTest.sell(sale, "5900000000017");
        SalePaymentTest.payWith(sale, "EUR");
        Receipt paid = SalePaymentTest.savedReceipt();

        // the euro's rate changed since (the currency saved as the currencies list saves it) ...
        app.db.PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        app.catalog.Currency2 euro = null;
        for (app.catalog.Currency2 c : db.getCurrencies(false, true, false).getItems())
            if (c.getCode().equals("EUR")) euro = c;
        euro.setRate(decimal.Amounts.parse("4.50"));
        db.saveReceipt(euro, false);
        // ... and the receipt's stored total found wrong and repaired by the receipts check
        TAppAndroPos.getInstance().getDbHelper().getWritableDatabase().execSQL(
                "UPDATE Receipt SET TotalBrutto = 0 WHERE ReceiptId = ?", new Object[]{paid.getDecimals()});
        assertEquals(1, TAppAndroPos.getInstance().checkReceiptsIntegrity(sale, true, null, null));

        // the euro paid is still at the rate of the sale
        Receipt repaired = SalePaymentTest.savedReceipt();
        assertEquals(1, repaired.getCurrencies().size());
        assertEquals("4.3000", repaired.getCurrencies().get(0).getCurrencyRate().format("0.0000"));
    }

    @Test
    public void aLineDiscountIsWorkedOutAsThePrinterWorksItOut() throws Exception {
        try (stubs.fiscal.PosnetThermalStandIn device = new stubs.fiscal.PosnetThermalStandIn()) {
            // a Thermal 391 (discounts taken off a line's value, the discount rounded): 3 x 1.05 at 10 % off
            AppStartTest.fiscalPrinter("Thermal391", device.getAddress());
            ActivitySale sale = invoices.saleScreen();
            TAppAndroPos.getInstance().getDbHelper().getWritableDatabase().execSQL("UPDATE Product SET Price1 = 1.05 WHERE ProductId = 1");
            SaleEditTest.type(sale, "3");
            SaleEditTest.key(sale, ActionType.actn_Quantity);
            SaleEditTest.sell(sale, "5900000000017");
            SaleEditTest.type(sale, "10");
            SaleEditTest.key(sale, ActionType.actn_DiscountPercItem);

            // 3.15 - 0.32 = 2.83, as the printer's line gives it (not 3.15 x 0.9 = 2.84)
            assertEquals("2.83", editor(sale).getTotal().format("0.00"));
        }
    }

    @Test
    public void aMarginSalesLinesAllGoToThePrinterAtTheMarginRate() throws Exception {
        ActivitySale sale = invoices.saleScreen();
        // the margin rate (id -3, the technical zero) on the printer's letter G
        android.database.sqlite.SQLiteDatabase db = TAppAndroPos.getInstance().getDbHelper().getWritableDatabase();
        db.execSQL("INSERT INTO VatRate (VatRateId, IsActive, Value) VALUES (-3, 1, -3)");
        db.execSQL("INSERT INTO VatRateLtr (Letter, Value) VALUES ('G', -3)");
        TAppAndroPos.getInstance().getDatabase().getVatRates(false, true, false);
        // the bread (5 %) and the water (23 %) sold under the margin scheme, paid in cash
        SaleEditTest.sell(sale, "5900000000017");
        SaleEditTest.sell(sale, "5900000000048");
        printed.capture();
        SaleEditTest.key(sale, ActionType.actn_TotalVatM);
        SalePaymentTest.paymentKey(((androidx.fragment.app.DialogFragment) sale.getSupportFragmentManager()
                .findFragmentByTag("TAG_RECEIPTPAYMENT")).getDialog(), "Gotówka").performClick();
        waitFor(() -> editor(sale).getItemCount() == 0 && printed.text().contains("[RECEIPT END]"));
        printed.release();

        // both lines at the margin rate, not both at the bread's 5 % (the first line's rate kept for the rest)
        String out = printed.text();
        assertEquals(out, 2, out.split("VatRate: 0,", -1).length - 1);
    }

    @Test
    public void aReceiptAmountDiscountIsTakenOffInFullBesideADeposit() throws Exception {
        ActivitySale sale = invoices.saleScreen();
        // the bread 4.50 and a returnable bottle 0.50 (a deposit takes no discount), 1.00 off the receipt
        SaleEditTest.addBottle();
        SaleEditTest.sell(sale, "5900000000017");
        SaleEditTest.sell(sale, "5900000000055");
        SaleEditTest.type(sale, "1");
        SaleEditTest.key(sale, ActionType.actn_DiscountValueReceipt);

        // 4.00 to pay: the whole 1.00 off the bread (not 0.90, with 0.10 lost on the bottle)
        assertEquals("4.00", editor(sale).getTotal().format("0.00"));
        assertEquals("3.50", editor(sale).getItem(0).getItem().getTotalBrutto().format("0.00"));
    }

    @Test
    public void theEuroPaymentKeyPaysTheRestInEuro() throws Exception {
        ActivitySale sale = invoices.saleScreen();
        // the bread at 1.00, paid with the sale panel's payment key of the euro (as key setup writes it)
        TAppAndroPos.getInstance().getDbHelper().getWritableDatabase().execSQL("UPDATE Product SET Price1 = 1.00 WHERE ProductId = 1");
        SaleEditTest.sell(sale, "5900000000017");
        sale.handleKeyAction(app.buttons.SaleButton.btn_sale_A1, ActionType.actn_ShortcutPayment, "CUR;CurrencyId=2;ExternalId=;Code=EUR");
        waitFor(() -> editor(sale).getItemCount() == 0);

        // 1.00 / 4.30 rounded up, as the payment dialog's euro key: 0.24 EUR (1.03), 0.03 change
        Receipt saved = SalePaymentTest.savedReceipt();
        app.receipt.ReceiptPayment euro = null;
        for (app.receipt.ReceiptPayment p : saved.getPayments())
            if (p.getCurrency().getCode().equals("EUR")) euro = p;
        assertEquals("0.24", euro.getValueInCurrency().format("0.00"));
    }

    @Test
    public void anInvoiceCommentPickedFromThePhrasesIsSavedWithTheInvoice() throws Exception {
        ActivitySale sale = invoices.saleScreen();
        // a stored invoice comment phrase (WZ phrases, which the comment dialog offers)
        TAppAndroPos.getInstance().getDbHelper().getWritableDatabase().execSQL(
                "INSERT INTO Phrase (Type, Text) VALUES (?, ?)", new Object[]{3, "Odwrotne obciążenie"});
        SaleEditTest.sell(sale, "5900000000017");
        SaleEditTest.key(sale, ActionType.actn_IssueInvoice);
        Dialog dialog = fragment(sale, InvoiceIssueDialog.class).getDialog();
        fragment(sale, InvoiceIssueDialog.class).setCustomerById(InvoiceTest.saveBuyer());
        // the comment field's dialog, the phrase's text, OK
        dialog.findViewById(R.id.et_issueInvoice_comment).performClick();
        idle();
        Dialog comment = fragment(sale, app.dialogs3.PhraseDialog.class).getDialog();
        ((TextView) comment.findViewById(R.id.lt_dialog_mem_goi_etOrderDesc)).setText("Odwrotne obciążenie");
        comment.findViewById(R.id.dlg_mem_btnOk).performClick();
        idle();

        // OK, paid in cash
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        idle();
        SalePaymentTest.paymentKey(((androidx.fragment.app.DialogFragment) sale.getSupportFragmentManager()
                .findFragmentByTag("TAG_INVOICEPAYMENT")).getDialog(), "Gotówka").performClick();
        waitFor(() -> editor(sale).getItemCount() == 0);

        // the invoice keeps the phrase as its comment (not lost with the editor)
        assertEquals("Odwrotne obciążenie", saved(PosDatabase.DocumentType.dtInvoice).getCustomerName());
    }

    @Test
    public void anInvoiceToAReceiptPrintsTheReceiptsDailyReportNumberItsValueAndTheTillNumber() throws Exception {
        try (stubs.fiscal.PosnetThermalStandIn device = stubs.fiscal.PosnetThermalStandIn.withOptionalChecksum()) {
            // a Novitus SDF64 (its invoice view printed as text lines); two breads paid in cash
            AppStartTest.fiscalPrinter("NovitusSDF64", device.getAddress());
            ActivitySale sale = invoices.saleScreen();
            SaleEditTest.type(sale, "2");
            SaleEditTest.key(sale, ActionType.actn_Quantity);
            SaleEditTest.sell(sale, "5900000000017");
            SalePaymentTest.payWith(sale, "Gotówka");
            Receipt receipt = SalePaymentTest.savedReceipt();

            // the invoice to the receipt, to a buyer without a NIP
            Dialog dialog = invoices.invoiceToReceipt(sale, receipt).getDialog();
            fragment(sale, InvoiceIssueDialog.class).setCustomerById(InvoiceTest.savePerson());
            // (not checked in the VAT register yet: no)
            InvoiceTest.answer(DialogInterface.BUTTON_NEGATIVE);
            dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
            // (saved and printed: the dialog closes)
            waitFor(() -> fragment(sale, InvoiceIssueDialog.class) == null);

            // the receipt's daily report (its first), not its goods groups (none: "0000")
            assertTrue(receipt.getDailyReportNumber() > 0);
            String line = device.getFrames().stream().filter(f -> f.contains("Nr raportu dobowego: ")).findFirst().get();
            assertTrue(line, line.contains("Nr raportu dobowego: " + String.format("%04d", receipt.getDailyReportNumber())));
            // its total and the amount to pay: the two lines' 9.00, not the bread's unit price 4.50
            String sum = device.getFrames().stream().filter(f -> f.contains("Suma: ")).findFirst().get();
            assertTrue(sum, sum.contains("9.00"));
            String toPay = device.getFrames().stream().filter(f -> f.contains("Do zap")).findFirst().get();
            assertTrue(toPay, toPay.contains("9.00"));
            // "Numer kasy" is the till's number (as on the receipt header), not the invoice comment
            String till = device.getFrames().stream().filter(f -> f.contains("Numer kasy: ")).findFirst().get();
            assertTrue(till, till.contains("Numer kasy: " + TAppAndroPos.getInstance().getPos().getNumber()));
        }
    }

    @Test
    public void anInvoiceToAReceiptNamesItsIssuerAndNotTheCashierAsItsGtuGroups() throws Exception {
        try (stubs.fiscal.ComboStandIn device = new stubs.fiscal.ComboStandIn()) {
            // a Posnet Combo 101 (its invoice view printed on its invoice form); the bread paid in cash
            AppStartTest.fiscalPrinter("Combo101", device.getAddress());
            ActivitySale sale = invoices.saleScreen();
            SaleEditTest.sell(sale, "5900000000017");
            SalePaymentTest.payWith(sale, "Gotówka");
            Receipt receipt = SalePaymentTest.savedReceipt();
            int before = device.getCommands().size();

            // the invoice to the receipt, to a buyer without a NIP
            Dialog dialog = invoices.invoiceToReceipt(sale, receipt).getDialog();
            fragment(sale, InvoiceIssueDialog.class).setCustomerById(InvoiceTest.savePerson());
            // (not checked in the VAT register yet: no)
            InvoiceTest.answer(DialogInterface.BUTTON_NEGATIVE);
            dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
            waitFor(() -> fragment(sale, InvoiceIssueDialog.class) == null);

            // the cashier over the issuer's signature; the bread has no GTU group, so no GTU line (not the cashier's name)
            List<String> invoice = device.getCommands().subList(before, device.getCommands().size());
            assertTrue(invoice.toString(), invoice.stream().anyMatch(f -> f.contains("Jan Kowalski")));
            assertTrue(invoice.toString(), invoice.stream().noneMatch(f -> f.contains("Grupy GTU")));
        }
    }

    @Test
    public void theItemListKeyListsTheReceiptsLinesWithTheCancelledOneMarked() throws Exception {
        ActivitySale sale = invoices.saleScreen();
        SaleEditTest.sell(sale, "5900000000017");
        SaleEditTest.sell(sale, "5900000000048");
        SaleEditTest.key(sale, ActionType.actn_StornoByLast);

        // the item list key: the bread and the cancelled water (not an empty list)
        SaleEditTest.key(sale, ActionType.actn_ReceiptNote);
        ListView rows = ((android.app.AlertDialog) fragment(sale, ItemListDialog.class).getDialog()).getListView();
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString(), rows.getAdapter().getItem(0).toString().endsWith("= 4.50"));
        String water = rows.getAdapter().getItem(1).toString();
        assertTrue(water, water.endsWith(sale.getString(R.string.dlg_itemlist_cancelled, "")));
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
        waitFor(() -> TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(
                QueryFilter.forDocType(type), QueryFilter.forIsActive(true)).size() == 1);
        ReceiptHeaderList found = TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(
                QueryFilter.forDocType(type), QueryFilter.forIsActive(true));
        return TAppAndroPos.getInstance().getDatabase2().getDocumentAt(found.get(0).getReceiptId(), found.get(0).getPosId());
    }
}
