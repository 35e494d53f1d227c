package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.db.PosDatabase;
import app.db.QueryFilter;
import app.receipt.Receipt;
import app.receipt.ReceiptHeaderList;
import app.ui.AppContext;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.fiscal.ElzabStxStandIn;

/**
 * The sale screen's external release key (WZ), after the demo cashier logs in with an Elzab STX
 * printer (made by the start's PrinterFactory, on its stand-in): the bread on the receipt becomes a
 * WZ document of its kind, saved with the kind's first number and printed as the printer's release
 * document; the screen is cleared for the next receipt. An empty key given a payment form from its
 * function list pays the receipt with it. The
 * coupon key's dialog: its keys carry their words, and the add key lists the code typed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleKeys4Test {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws InterruptedException {
        GastroSaleScreenTest.closeSale(screen);
    }

    private List<String> frames;

    /** The start with the Elzab STX on its stand-in (and the trains' key set or the single WZ key), the bread, the key: the WZ saved. */
    private Receipt release(ActionType key, boolean trains) throws Exception {
        try (ElzabStxStandIn device = new ElzabStxStandIn()) {
            AppStartTest.fiscalPrinter("ElzabSTX", device.getAddress());
            AppContext.getSettings().writeBoolean("Basic", "Trains", trains);
            AppContext.getSettings().flush();
            screen = GastroSaleScreenTest.openSale();
            ActivitySale sale = screen.get();
            editor(sale).addItemByCode("5900000000017");

            sale.handleKeyAction(SaleButton.btn_sale_A1, key, "");
            waitFor(() -> editor(sale).getItemCount() == 0);
            frames = device.getFrames();
        }
        ReceiptHeaderList saved = TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(
                QueryFilter.forDocType(PosDatabase.DocumentType.dtReceiptExternalRelease), QueryFilter.forIsActive(true));
        assertEquals(1, saved.size());
        Receipt wz = TAppAndroPos.getInstance().getDatabase2().getDocumentAt(saved.get(0).getReceiptId(), saved.get(0).getPosId());
        assertEquals(Receipt.FiscalStatus.ps1_Fiscalized, wz.getFiscalStatus());
        assertEquals("1", wz.getLabel());
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("Numer dokumentu:") && f.endsWith(" 1")));
        return wz;
    }

    @Test
    public void externalReleaseKeySavesAndPrintsTheReceiptAsAWzDocument() throws Exception {
        Receipt wz = release(ActionType.actn_WZ, false);
        assertEquals(Receipt.WzKind.et3_WZPar.getCode(), wz.getExtType());
        // kind 3 prints "Wydanie" with names and quantities only, for the employee's signature
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.endsWith("Wydanie")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("Chleb") && f.endsWith("1.000")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.endsWith("Podpis pracownika")));
    }

    @Test
    public void trainsReleaseKeyPrintsItsOwnTitleForTheTrainManagersSignature() throws Exception {
        Receipt wz = release(ActionType.actn_WZRO, true);
        assertEquals(Receipt.WzKind.et3_WZPar_WarsRozchod.getCode(), wz.getExtType());
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("Wydanie zewn")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("Podpis Kierownika")));
    }

    /** The empty key's function list: "Płatność", then the cash form; the key then pays the bread's receipt. */
    @Test
    public void emptyKeyGivenAPaymentFormPaysWithIt() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        ActivitySale sale = screen.get();
        android.widget.Button empty = SaleCashTest.key(sale, ActionType.actn_Null);
        SaleButton position = (SaleButton) empty.getTag(R.id.TAG_BTNPOS);
        try {
            empty.performClick();
            GastroSaleScreenTest.idle();
            pick(sale, "TAG_BTN_SELECTION", "Płatność");
            pick(sale, "TAG_MENUPAYMENT_SELECTION", "Gotówka");
            editor(sale).addItemByCode("5900000000017");
            GastroSaleScreenTest.idle();

            SaleCashTest.key(sale, ActionType.actn_ShortcutPayment).performClick();
            waitFor(() -> editor(sale).getItemCount() == 0);
            assertEquals(1, TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(
                    QueryFilter.forDocType(PosDatabase.DocumentType.dtReceipt), QueryFilter.forIsActive(true)).size());
        } finally {
            app.buttons.ButtonConfig.getInstance().setButton(position,
                    app.buttons.ButtonConfig.getInstance().getDefaultDefinition(position).copy());
        }
    }

    @Test
    public void couponKeysDialogAddsTheTypedCodeWithItsWordedKey() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        ActivitySale sale = screen.get();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_CouponRealization, "");
        GastroSaleScreenTest.idle();
        android.app.Dialog coupons = AppStartTest.shownDialog(sale);
        assertEquals("OK", ((android.widget.Button) coupons.findViewById(R.id.dlg_mem_btnOk)).getText().toString());
        assertEquals("Anuluj", ((android.widget.Button) coupons.findViewById(R.id.dlg_mem_btnCancel)).getText().toString());
        ((android.widget.EditText) coupons.findViewById(R.id.etEnterCoupon)).setText("2900000000013");
        android.widget.Button add = coupons.findViewById(R.id.btnAddCoupon);
        assertEquals("Dodaj", add.getText().toString());
        add.performClick();
        GastroSaleScreenTest.idle();
        assertEquals(1, ((android.widget.ListView) coupons.findViewById(R.id.dlg_coupon_items)).getAdapter().getCount());
        // OK: the receipt carries the code for its loyalty session
        coupons.findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.idle();
        assertEquals("2900000000013", GastroSaleScreenTest.editor(sale).getReceipt().getCoupons().get(0).getName());
    }

    /** Taps the row showing the text in the list of the selection dialog under the tag. */
    private static void pick(ActivitySale sale, String tag, String text) throws InterruptedException {
        android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) sale.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        android.widget.ListView list = dialog.findViewById(R.id.lt_dialogSelection_ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (shows(row, text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                GastroSaleScreenTest.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + tag);
    }

    private static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString()))
            return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
