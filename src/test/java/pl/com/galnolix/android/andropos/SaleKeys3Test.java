/*
 * Drives the sale screen's card-service, KSeF, TPK and DRS coupon-check keys under Robolectric and
 * checks what each key opens or shows. The sale is opened through startSale, which clears the
 * record of started activities so that the next intent read is the one the key caused; @After
 * closes the screen again. The card tests point a FROB payment device at the local port of an
 * EcrEftTerminalStandIn, press the key, wait for the card dialog's message and then inspect the
 * frames the terminal received. The info tests take the intent the key started, build that
 * activity from it and read its status text.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.terminal4.FrobTerminalTest;
import app.tlv.PaymentDevice;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.ksef.TKsefInfoActivity;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.receiptexport.NielsenInfoActivity;
import stubs.terminals.EcrEftTerminalStandIn;

/**
 * Sale screen keys after the demo cashier logs in: the card terminal's menu and last transaction
 * (FROB on the ECR-EFT stand-in on 127.0.0.1), the KSeF and TPK export info screens, and the DRS
 * coupon check, which without the bought DRS module finds no DRS service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleKeys3Test {

    /**
     * Held as a field so the DRS test can write its setting before the sale screen starts.
     */
    private final TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
    private ActivityController<ActivitySale> screen;

    @After
    public void close() throws InterruptedException {
        GastroSaleScreenTest.closeSale(screen);
    }

    private ActivitySale startSale() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        // Without this the intents started while logging in would be returned by
        // SaleKeysTest.press instead of the one the key started.
        shadowOf(app).clearNextStartedActivities();
        return screen.get();
    }

    /** Presses the card service key and returns the card dialog's message once it reads {@code done}. */
    private String cardServiceKey(EcrEftTerminalStandIn standIn, ActionType key, String done) throws Exception {
        // The sale screen is opened before the FROB device is started, so the device is set up in
        // the running app.
        ActivitySale sale = startSale();
        // The settings lambda selects Ethernet and the local address with the terminal's port, so
        // the device talks to the socket opened by the try-with-resources in the calling test.
        PaymentDevice frob = FrobTerminalTest.startWith("CPFROBService", "FROB", s -> {
            s.putString("FROB_TypeConnection", "Ethernet");
            s.putString("FROB_ConnectStringEthernetIP", "127.0.0.1");
            s.putInt("FROB_ConnectStringEthernetPort", standIn.getPort());
        });
        // The device is disposed in finally even when the dialog is missing or the wait fails, so
        // a later test does not start with it connected.
        try {
            SaleKeysTest.press(sale, key);
            // The card dialog is looked up by its fragment tag; the assertion below fails when the
            // key did not open it.
            DialogFragment dialog = (DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_CARDPAYMENT_SERVICE");
            assertNotNull(dialog);
            TextView message = dialog.getDialog().findViewById(R.id.tv_message);
            // The wait polls until the message equals the expected text, so the returned message
            // always equals done when this method returns normally.
            GastroSaleScreenTest.waitFor(() -> done.equals(message.getText().toString()));
            return message.getText().toString();
        } finally {
            frob.dispose();
        }
    }

    @Test
    public void lastTransactionKeyAsksTheTerminalForItsLastTransaction() throws Exception {
        try (EcrEftTerminalStandIn standIn = new EcrEftTerminalStandIn()) {
            assertEquals("Transakcja zakończona.", cardServiceKey(standIn, ActionType.actn_CardServiceLastTransaction, "Transakcja zakończona."));
            // the sale request with operation C (the last transaction)
            assertEquals("C", standIn.frame("S1")[2]);
        }
    }

    @Test
    public void terminalMenuKeyOpensTheTerminalsMenu() throws Exception {
        try (EcrEftTerminalStandIn standIn = new EcrEftTerminalStandIn()) {
            assertEquals("Operacja zakończona.", cardServiceKey(standIn, ActionType.actn_CardServiceMenu, "Operacja zakończona."));
            // A non-null A1 frame shows that the menu request reached the terminal.
            assertNotNull(standIn.frame("A1"));
        }
    }

    @Test
    public void ksefKeyShowsTheKsefStateWithItsMissingProxyAddress() throws Exception {
        // The returned intent is the activity the key started; building it from that intent gives
        // the screen its extras.
        Intent opened = SaleKeysTest.press(startSale(), ActionType.actn_KsefInfo);
        assertEquals(TKsefInfoActivity.class.getName(), opened.getComponent().getClassName());
        TKsefInfoActivity info = Robolectric.buildActivity(TKsefInfoActivity.class, opened).setup().get();
        // With no proxy address in the settings, the IP requirement line reads the missing-value
        // string.
        assertEquals(info.getString(R.string.ksef_activity_missing_value),
                ((TextView) info.findViewById(R.id.ksef_requirement_ip_text)).getText().toString());
    }

    @Test
    public void tpkKeyShowsTheReceiptExportSwitchedOff() throws Exception {
        Intent opened = SaleKeysTest.press(startSale(), ActionType.actn_TpkInfo);
        assertEquals(NielsenInfoActivity.class.getName(), opened.getComponent().getClassName());
        NielsenInfoActivity info = Robolectric.buildActivity(NielsenInfoActivity.class, opened).setup().get();
        assertEquals(info.getString(R.string.export2_tpkDisabled),
                ((TextView) info.findViewById(R.id.tpk_enabledStatus)).getText().toString());
    }

    /** DRS switched on in the settings, its module not bought: the start joins no DRS campaign and the key says so in the app's MessageDialog, whose OK closes it. */
    @Test
    public void drsCouponCheckKeyFindsNoDrsServiceWithoutTheBoughtModule() throws Exception {
        // commit writes synchronously, so the start below already sees DRS switched on.
        app.getSharedPreferences().edit().putBoolean("DRS/DRSCompService", true).commit();
        ActivitySale sale = startSale();
        screen.get().handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_DRSCouponCheck, "");
        GastroSaleScreenTest.idle();
        // Takes the first MessageDialog among the screen's fragments, or null when none was shown,
        // which the next assertion reports.
        DialogFragment box = (DialogFragment) sale.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof app.dialogs.MessageDialog).findFirst().orElse(null);
        assertTrue("no message shown", box != null && box.getDialog().isShowing());
        assertTrue(AppStartTest.alertText(box.getDialog()).contains(sale.getString(R.string.nouiReceiptEd_drsNoService)));
        box.getDialog().findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.idle();
        // Passes when the dialog was dropped or is no longer showing after OK.
        assertTrue("the message stayed open", box.getDialog() == null || !box.getDialog().isShowing());
    }
}
