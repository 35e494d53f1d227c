package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.db.PosDatabase;
import app.ui.PrefsNamespace;
import app.receipt.Receipt;
import app.receipt.ReceiptPayment;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.activities.ActivitySale;

/**
 * The sale as a cashier makes it: the demo cashier logs in, sells two items on the sale screen
 * (a quantity and a code typed on its keys, a barcode from the reader), presses the total key and
 * pays in the payment dialog; the receipt is saved and printed on the printer the settings name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SalePaymentTest {

    private ActivityController<ActivitySale> screen;
    @Rule public final SpoofPrinterOutput printed = new SpoofPrinterOutput();

    @After
    public void closeScreen() throws Exception {
        GastroSaleScreenTest.closeSale(screen);
    }

    @Test
    public void twoItemsPaidInCashAreSavedAndPrinted() throws Exception {
        // the fiscal printer the settings name: the app's own spoof printer (the start makes it)
        app.ui.AppContext.getSettings().writeString("FiscalPrinter", "DeviceType", "SpoofFiscalPrinter");
        app.ui.AppContext.getSettings().flush();
        ActivitySale sale = saleScreen();
        assertEquals(fiscal.printer2.SpoofFiscalPrinter.class,
                ((fiscal.printer2.LockedFiscalPrinter) TAppAndroPos.getInstance().getFiscalPrinter()).getDelegate().getClass());
        // 3 x the coffee by its code typed on the keys (quantity key, then PLU key)
        type(sale, "3");
        SaleDevicesTest.actionButton(sale.getWindow().getDecorView(), ActionType.actn_Quantity).performClick();
        type(sale, "2000005");
        SaleDevicesTest.actionButton(sale.getWindow().getDecorView(), ActionType.actn_Plu).performClick();
        idle();
        // the butter's barcode from the reader
        sale.accept("5900000000024");
        waitFor(() -> editor(sale).getItemCount() == 2);
        assertEquals("31.99", editor(sale).getTotal().format("0.00"));

        Dialog payment = openPayment(sale);
        assertEquals("31.99", ((TextView) payment.findViewById(R.id.lt_dlgrp_tvValRemains)).getText().toString());
        printed.capture();
        // 50 typed on the dialog's keypad, then the cash key
        for (int key : new int[]{R.id.btn_numkbd_Di5, R.id.btn_numkbd_Di0})
            payment.findViewById(key).performClick();
        paymentKey(payment, "Gotówka").performClick();
        waitFor(() -> editor(sale).getItemCount() == 0 && printed.text().contains("[RECEIPT END]"));
        printed.release();

        // ... printed on the spoof printer (the settings name no other) ...
        String out = printed.text();
        assertTrue(out, out.contains("Kawa czarna"));
        assertTrue(out, out.contains("Masło 200 g"));
        assertTrue(out, out.contains("Cash: 50, MoneyTransfer: 0, Check: 0"));
        // ... and saved as the receipts list reads it: fiscalised, paid 50.00 in cash with 18.01 change
        Receipt saved = savedReceipt();
        assertEquals(Receipt.FiscalStatus.ps1_Fiscalized, saved.getFiscalStatus());
        assertEquals("31.99", saved.getNormalSum().format("0.00"));
        assertEquals(1, saved.getPayments().size());
        ReceiptPayment cash = saved.getPayments().get(0);
        assertEquals("Gotówka", cash.getPaymentForm().getName());
        assertEquals("50.00", cash.getValue().format("0.00"));
        assertEquals("18.01", cash.getChange().format("0.00"));
    }

    @Test
    public void receiptPaidByCardThroughTheDemoCardService() throws Exception {
        // the card-payment settings tick the DEMO card service (the start registers it)
        PrefsNamespace services = ((TAppAndroPos) RuntimeEnvironment.getApplication()).getSection("CardPaymentService");
        services.putStringArray("Devices", new String[]{"CPDEMOService"});
        services.commit();
        // without the demo's customer questions (cashback, DCC)
        PrefsNamespace demo = ((TAppAndroPos) RuntimeEnvironment.getApplication()).getSection("CPDEMOService");
        demo.putBoolean("DEMOQuestions", false);
        demo.commit();
        ActivitySale sale = saleScreen();
        sellBread(sale);

        Dialog payment = openPayment(sale);
        paymentKey(payment, "Karta").performClick();
        idle();
        DialogFragment card = (DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_CARDPAYMENT");
        assertNotNull("card payment dialog", card);
        answerDemoTerminal(card, () -> editor(sale).getItemCount() == 0);

        Receipt saved = savedReceipt();
        assertEquals(Receipt.FiscalStatus.ps1_Fiscalized, saved.getFiscalStatus());
        assertEquals(1, saved.getPayments().size());
        assertEquals("Karta", saved.getPayments().get(0).getPaymentForm().getName());
        assertEquals("4.50", saved.getPayments().get(0).getValue().format("0.00"));
    }

    @Test
    public void receiptPaidInEuroCashAtTheCurrencyRate() throws Exception {
        ActivitySale sale = saleScreen();
        sellBread(sale);

        // the euro cash key shows the total in euro at the demo rate 4.30: 4.50 / 4.30 = 1.05 (rounded up)
        Dialog payment = openPayment(sale);
        Button euro = paymentKey(payment, "EUR");
        assertTrue(euro.getText().toString(), euro.getText().toString().startsWith("1.05 EUR"));
        euro.performClick();
        waitFor(() -> editor(sale).getItemCount() == 0);

        // 1.05 EUR = 4.52 on 4.50: the change goes back in the default currency's cash, as an entry of no value
        Receipt saved = savedReceipt();
        assertEquals(2, saved.getPayments().size());
        ReceiptPayment paid = saved.getPayments().get(1);
        assertEquals("EUR", paid.getCurrency().getCode());
        assertEquals("1.05", paid.getValueInCurrency().format("0.00"));
        ReceiptPayment change = saved.getPayments().get(0);
        assertEquals("PLN", change.getCurrency().getCode());
        assertEquals("0.02", change.getChange().format("0.00"));
    }

    @Test
    public void cardAboveTheRestIsRefusedWithoutCashForTheChange() throws Exception {
        ActivitySale sale = saleScreen();
        sellBread(sale);

        // 10.00 by card on 4.50: the card form gives no change and no cash was paid to give it from
        Dialog payment = openPayment(sale);
        for (int key : new int[]{R.id.btn_numkbd_Di1, R.id.btn_numkbd_Di0})
            payment.findViewById(key).performClick();
        paymentKey(payment, "Karta").performClick();
        idle();

        Dialog refusal = AppStartTest.latestAlert();
        assertEquals(sale.getString(R.string.dlg_rp_ChangeIsNotAllowed),
                AppStartTest.alertText(refusal).toString());
        assertTrue(sale.getSupportFragmentManager().findFragmentByTag("TAG_CARDPAYMENT") == null);
        assertEquals("4.50", ((TextView) payment.findViewById(R.id.lt_dlgrp_tvValRemains)).getText().toString());
        assertEquals(1, editor(sale).getItemCount());
    }

    @Test
    public void aSecondAmountOnAFormWithoutChangeThatPaysTheRestIsTaken() throws Exception {
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
        // a voucher form that gives no change
        TAppAndroPos.getInstance().getDbHelper().getWritableDatabase().execSQL(
                "INSERT INTO PaymentForm (PaymentFormId, IsActive, Name, Type, IsChangeAllowed) VALUES (4, 1, 'Bon', 4, 0)");
        TAppAndroPos.getInstance().getDatabase2().getPaymentForms(false, true, false);
        screen = GastroSaleScreenTest.openSale(saleIntent);
        screen.get().findViewById(R.id.btn_sale_tabKeyboard).performClick();
        idle();
        ActivitySale sale = screen.get();
        sellBread(sale);

        // 2 and then 2.50 on the voucher key: the second pays the rest of the 4.50 exactly
        Dialog payment = openPayment(sale);
        for (int[] amount : new int[][]{{R.id.btn_numkbd_Di2}, {R.id.btn_numkbd_Di2, R.id.btn_numkbd_DiD, R.id.btn_numkbd_Di5}}) {
            for (int key : amount)
                payment.findViewById(key).performClick();
            paymentKey(payment, "Bon").performClick();
            idle();
        }
        waitFor(() -> editor(sale).getItemCount() == 0);
        assertEquals("4.50", savedReceipt().getPayments().get(0).getValue().format("0.00"));
    }

    @Test
    public void receiptWhoseLineHasNoRateInTheStoragesRateTableIsNotHandedOnWithoutIt() throws Exception {
        ActivitySale sale = saleScreen();
        sellBreadPaidWith(sale, "Gotówka");
        Receipt saved = savedReceipt();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // the document storage's rate table, read before the bread's rate was there
        assertThrows(RuntimeException.class, () -> new app.pos.ReceiptDocument(saved, db.findOperatorById(saved.getOperatorId()),
                db.getOperators(true, true, true), new app.pos.VatRateItem[0]));
    }

    /** The bread's barcode typed on the sale screen's keys, then the PLU key. */
    static void sellBread(ActivitySale sale) throws Exception {
        type(sale, "5900000000017");
        SaleDevicesTest.actionButton(sale.getWindow().getDecorView(), ActionType.actn_Plu).performClick();
        waitFor(() -> editor(sale).getItemCount() == 1);
        assertEquals("4.50", editor(sale).getTotal().format("0.00"));
    }

    /** The bread sold on the keyboard tab's keys and paid with the payment dialog's key of that form: the receipt closed. */
    static void sellBreadPaidWith(ActivitySale sale, String form) throws Exception {
        sellBreadAndPress(sale, form);
        waitFor(() -> editor(sale).getItemCount() == 0);
    }

    /** The bread sold on the keyboard tab's keys and the payment dialog's key of that form pressed (its dialogs may follow). */
    static void sellBreadAndPress(ActivitySale sale, String form) throws Exception {
        sale.findViewById(R.id.btn_sale_tabKeyboard).performClick();
        idle();
        sellBread(sale);
        paymentKey(openPayment(sale), form).performClick();
        idle();
    }

    /** The receipt paid with the payment dialog's key of that form: the receipt closed. */
    static void payWith(ActivitySale sale, String form) throws Exception {
        paymentKey(openPayment(sale), form).performClick();
        waitFor(() -> editor(sale).getItemCount() == 0);
    }

    /**
     * The demo terminal asks the cashier to check the customer's signature (when the card is signed): yes;
     * and whether to print a copy of the slip: no; until done.
     */
    static void answerDemoTerminal(DialogFragment card, GastroSaleScreenTest.Condition done) throws Exception {
        TextView question = card.getDialog().findViewById(R.id.tv_message);
        java.util.Set<String> answered = new java.util.HashSet<>();
        waitFor(() -> {
            String asked = question.getText().toString();
            if (card.getDialog() != null && card.getDialog().isShowing() && (asked.contains("podpis") || asked.contains("kopie")) && answered.add(asked))
                card.getDialog().findViewById(asked.contains("podpis") ? R.id.dlg_mem_btnYes : R.id.dlg_mem_btnNo).performClick();
            return done.holds();
        });
    }

    /** The one receipt saved, read back as the receipts list and its details read it. */
    static Receipt savedReceipt() {
        java.util.List<Integer> ids = TAppAndroPos.getInstance().getDatabase().getReceiptIds(null, true,
                new PosDatabase.DocumentType[]{PosDatabase.DocumentType.dtReceipt});
        assertEquals(1, ids.size());
        return TAppAndroPos.getInstance().getDatabase2().getDocumentAt(ids.get(0), -1);
    }

    private ActivitySale saleScreen() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        // the keyboard tab: the digit, quantity, PLU and total keys
        screen.get().findViewById(R.id.btn_sale_tabKeyboard).performClick();
        idle();
        return screen.get();
    }

    /** Digits typed on the sale screen's own keypad. */
    static void type(ActivitySale sale, String digits) {
        int[] keys = {R.id.btn_sale_Di0, R.id.btn_sale_Di1, R.id.btn_sale_Di2, R.id.btn_sale_Di3, R.id.btn_sale_Di4,
                R.id.btn_sale_Di5, R.id.btn_sale_Di6, R.id.btn_sale_Di7, R.id.btn_sale_Di8, R.id.btn_sale_Di9};
        for (char c : digits.toCharArray()) {
            View key = sale.findViewById(keys[c - '0']);
            assertNotNull("digit key " + c, key);
            key.performClick();
        }
    }

    /** The total key opens the payment dialog. */
    static Dialog openPayment(ActivitySale sale) throws Exception {
        SaleDevicesTest.actionButton(sale.getWindow().getDecorView(), ActionType.actn_Total).performClick();
        idle();
        DialogFragment f = (DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_RECEIPTPAYMENT");
        assertNotNull("payment dialog", f);
        return f.getDialog();
    }

    /** The payment dialog's key of that payment form. */
    static Button paymentKey(Dialog payment, String text) {
        LinearLayout rows = payment.findViewById(R.id.lt_dlgrp_ltPmtBtns);
        for (int r = 0; r < rows.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++)
                if (row.getChildAt(i) instanceof Button && ((Button) row.getChildAt(i)).getText().toString().contains(text))
                    return (Button) row.getChildAt(i);
        }
        throw new AssertionError("no payment key " + text);
    }
}
