package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.fileselect.IconItem;
import app.terminal4.FrobTerminalTest;
import app.tlv.PaymentDevice;
import app.ui.PrefsNamespace;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.terminals.EcrEftTerminalStandIn;

/**
 * Two card services ticked in the settings (the demo service and FROB on the ECR-EFT stand-in on
 * 127.0.0.1): the sale screen's terminal day report key lists both (CardServiceChooser) and runs the
 * day report on the one the cashier picks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CardServiceChoiceTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void close() throws InterruptedException {
        GastroSaleScreenTest.closeSale(screen);
    }

    @Test
    public void dayReportKeyAsksForTheCardServiceAndRunsOnTheOneChosen() throws Exception {
        try (EcrEftTerminalStandIn standIn = new EcrEftTerminalStandIn()) {
            screen = GastroSaleScreenTest.openSale();
            ActivitySale sale = screen.get();
            // The returned device is the object later matched against the chooser's rows and
            // disposed at the end.
            PaymentDevice frob = FrobTerminalTest.startWith("CPFROBService", "FROB", s -> {
                s.putString("FROB_TypeConnection", "Ethernet");
                s.putString("FROB_ConnectStringEthernetIP", "127.0.0.1");
                s.putInt("FROB_ConnectStringEthernetPort", standIn.getPort());
                // the card-service list as its settings widget writes it: the demo service ticked too
                PrefsNamespace services = ((TAppAndroPos) RuntimeEnvironment.getApplication()).getSection("CardPaymentService");
                // The order written here is not relied on; the row is found by identity below.
                services.putStringArray("Devices", new String[] {"CPDEMOService", "CPFROBService"});
                services.commit();
            });
            // The try/finally ensures the FROB device is disposed even when an assertion or
            // waitFor fails.
            try {
                SaleKeysTest.press(sale, ActionType.actn_CardServiceEndOfDay);
                // If the key ran straight on one service without asking, no fragment carries this
                // tag and the assertion fails with its message.
                DialogFragment chooser = (DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_CARDSERVICE_SELECTION");
                assertNotNull("no card service choice", chooser);
                ListView services = chooser.getDialog().findViewById(R.id.lt_dialogSelection_ListView);
                // There is one row per ticked service: demo and FROB.
                assertEquals(2, services.getAdapter().getCount());
                // If row 0's tag is the same object as frob, picked is 0; otherwise FROB is taken
                // to be row 1 and picked is 1.
                int picked = ((PaymentDevice) ((IconItem) services.getAdapter().getItem(0)).getTag()) == frob ? 0 : 1;
                services.performItemClick(services.getAdapter().getView(picked, null, services), picked, picked);
                // Lets the main looper handle the click, so the day-close dialog is added before
                // the lookup below.
                GastroSaleScreenTest.idle();

                assertNotNull(sale.getSupportFragmentManager().findFragmentByTag("TAG_CARDPAYMENT_CLOSEDAY"));
                // FROB's day close (event 20) reached its terminal
                GastroSaleScreenTest.waitFor(() -> standIn.frame("M1") != null);
                // Runs only after waitFor has seen an M1 frame; field index 2 holds the event code
                // checked against "20".
                assertEquals("20", standIn.frame("M1")[2]);
            } finally {
                frob.dispose();
            }
        }
    }
}
