package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.db.PosDatabase;
import app.receipt3.CashierShift;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The figures a sale leaves behind, after the demo cashier sells on the sale screen and pays: the
 * receipt's discount total and returned packages as the cashier's shift report adds them up from
 * the saved receipts, a voucher payment's amount on the app's own spoof printer, the products'
 * sold totals, the receipt number the screen shows, a receipt left open at shutdown and a
 * receipt cancelled during the sale, which the shift report counts as cancelled; the name
 * dialog of a frozen receipt taking the device keys again once its error message is closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleResultsTest {
    @Rule public final SpoofPrinterOutput printed = new SpoofPrinterOutput();

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws Exception {
        GastroSaleScreenTest.closeSale(screen);
    }

    private ActivitySale openSale() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        return screen.get();
    }

    @Test
    public void aPercentDiscountIsSavedAsItsAmount() throws Exception {
        ActivitySale sale = openSale();
        SaleEditTest.sell(sale, "5900000000017");
        SaleEditTest.sell(sale, "5900000000024");
        // 10 % off the receipt: 4.50 -> 4.05, 7.99 -> 7.19
        SaleEditTest.type(sale, "10");
        SaleEditTest.key(sale, ActionType.actn_DiscountPercReceipt);
        assertEquals("11.24", editor(sale).getTotal().format("0.00"));
        SalePaymentTest.payWith(sale, "Gotówka");

        // the receipt's discount is 0.45 + 0.80, not the rates 10 + 10
        assertEquals("1.25", SaleCashTest.openShiftReport().getDiscountTotalValue().format("0.00"));
    }

    @Test
    public void aReturnedBottleIsSavedAsAReturnedDeposit() throws Exception {
        ActivitySale sale = openSale();
        SaleEditTest.addBottle();
        SaleEditTest.sell(sale, "5900000000017");
        SaleEditTest.key(sale, ActionType.actn_PackageReturn);
        SaleEditTest.sell(sale, "5900000000055");
        assertEquals("4.00", editor(sale).getTotal().format("0.00"));
        SalePaymentTest.payWith(sale, "Gotówka");

        CashierShift shift = SaleCashTest.openShiftReport();
        assertEquals(1, shift.getPackagesReturnedCount());
        assertEquals("0.50", shift.getPackagesReturnedValue().format("0.00"));
        assertEquals("0.00", shift.getPackagesSoldValue().format("0.00"));
    }

    @Test
    public void aVoucherPaymentReachesTheSpoofPrinterWithItsAmount() throws Exception {
        app.ui.AppContext.getSettings().writeString("FiscalPrinter", "DeviceType", "SpoofFiscalPrinter");
        app.ui.AppContext.getSettings().flush();
        android.content.Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(org.robolectric.RuntimeEnvironment.getApplication());
        // a voucher payment form (listed by name with its amount, as cards are)
        TAppAndroPos.getInstance().getDbHelper().getWritableDatabase().execSQL(
                "INSERT INTO PaymentForm (PaymentFormId, IsActive, Name, Type, IsChangeAllowed) VALUES (4, 1, 'Bon', 4, 0)");
        TAppAndroPos.getInstance().getDatabase2().getPaymentForms(false, true, false);
        screen = GastroSaleScreenTest.openSale(saleIntent);
        ActivitySale sale = screen.get();
        printed.capture();
        SalePaymentTest.sellBreadPaidWith(sale, "Bon");
        waitFor(() -> printed.text().contains("[RECEIPT EXT INFO]"));
        printed.release();

        String out = printed.text();
        assertTrue(out, out.contains("Bon - 4.5,"));
    }

    @Test
    public void aReceiptCancelledDuringTheSaleIsCountedInTheShift() throws Exception {
        ActivitySale sale = openSale();
        SaleEditTest.sell(sale, "5900000000017");
        SaleEditTest.sell(sale, "5900000000024");
        android.app.Dialog before = AppStartTest.latestAlert();
        SaleEditTest.key(sale, ActionType.actn_CancelReceipt);
        MaintenanceScreensTest.answerYes(before);
        waitFor(() -> editor(sale).getItemCount() == 0);

        // the receipt never paid is kept in the database as inactive, with its lines' value
        CashierShift shift = SaleCashTest.openShiftReport();
        assertEquals(1, shift.getCancelledReceiptCount());
        assertEquals("12.49", shift.getCancelledReceiptsValue().format("0.00"));
    }

    @Test
    public void aSaleAddsToTheProductsSoldTotals() throws Exception {
        ActivitySale sale = openSale();
        SalePaymentTest.sellBreadPaidWith(sale, "Gotówka");
        SalePaymentTest.sellBreadPaidWith(sale, "Gotówka");

        // two receipts of one bread at 4.50 each
        app.catalog.Product bread = TAppAndroPos.getInstance().getDatabase2().getProduct(1, PosDatabase.ProductColumn.ifAll);
        assertEquals("2.000 9.00", bread.getSoldAmount().format("0.000") + " " + bread.getSoldValue().format("0.00"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-long-land-mdpi")
    public void theReceiptNumberShownIsNotTheGoodsGroups() throws Exception {
        // the dark layout of a long screen shows the receipt number by the cashier's name
        app.ui.AppContext.getSettings().writeString("Basic", "UiLayout", "DarkBlack");
        app.ui.AppContext.getSettings().flush();
        android.content.Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(org.robolectric.RuntimeEnvironment.getApplication());
        TAppAndroPos.getInstance().getDbHelper().getWritableDatabase().execSQL("UPDATE Product SET GTU = '01' WHERE ProductId = 1");
        screen = GastroSaleScreenTest.openSale(saleIntent);
        ActivitySale sale = screen.get();
        SaleEditTest.sell(sale, "5900000000017");
        // the package-return key shows the receipt anew
        SaleEditTest.key(sale, ActionType.actn_PackageReturn);

        // the open receipt has no number yet: its line's GTU group 01 is no receipt number
        android.widget.TextView number = sale.findViewById(pl.com.galnolix.android.andropos.R.id.tv_sale_receiptNo);
        assertEquals("", number.getText().toString());
    }

    @Test
    public void aReceiptOpenAtShutdownIsReopenedAtTheNextStart() throws Exception {
        android.content.Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(org.robolectric.RuntimeEnvironment.getApplication());
        screen = GastroSaleScreenTest.openSale(saleIntent);
        SaleEditTest.sell(screen.get(), "5900000000017");

        // the device powers off (TBroadcastReceivers, as the manifest registers it): the sale screen closes
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent("android.intent.action.ACTION_SHUTDOWN"));
        GastroSaleScreenTest.idle();
        assertTrue(screen.get().isFinishing());
        GastroSaleScreenTest.closeSale(screen);

        // the next start's sale screen has the bread back on its receipt
        screen = GastroSaleScreenTest.openSale(saleIntent);
        ActivitySale sale = screen.get();
        waitFor(() -> editor(sale).getItemCount() == 1);
    }

    @Test
    public void theFreezeNameDialogTakesTheKeysAgainAfterItsErrorIsClosed() throws Exception {
        ActivitySale sale = openSale();
        android.preference.PreferenceManager.getDefaultSharedPreferences(sale).edit().putBoolean("Basic/AskForFrozenRcptName", true).commit();
        SaleEditTest.sell(sale, "5900000000017");
        SaleEditTest.key(sale, ActionType.actn_FreezeReceipt);
        android.app.Dialog name = AppStartTest.shownDialog(sale);
        androidx.fragment.app.Fragment nameDialog = null;
        for (androidx.fragment.app.Fragment shown : sale.getSupportFragmentManager().getFragments())
            if (shown instanceof pl.com.galnolix.android.andropos.activities.NameDialog)
                nameDialog = shown;
        ((android.widget.TextView) name.findViewById(pl.com.galnolix.android.andropos.R.id.lt_dlg_mem_frn_etName)).setText("Pan;Nowak");
        android.app.Dialog before = AppStartTest.latestAlert();
        // a name with a forbidden character: the dialog stays open under its error, whose OK closes it
        name.findViewById(pl.com.galnolix.android.andropos.R.id.dlg_mem_btnOk).performClick();
        MaintenanceScreensTest.answerYes(before);

        // the error closed (its CancelHandler), the name dialog is among the journal's key listeners again
        java.lang.reflect.Field listeners = app.dialogs3.SpecialKeyHandler.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertTrue(((java.util.List<?>) listeners.get(TAppAndroPos.getInstance().getSpecialKeyHandler())).contains(nameDialog));
    }
}
