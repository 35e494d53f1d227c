package ecr.itcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.terminal4.FrobTerminalTest;
import app.tlv.PaymentDevice;
import app.tlv.TransactionContext;
import pl.com.galnolix.android.andropos.AppStartTest;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_CardPayment;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.terminals.EcrEftTerminalStandIn;

/**
 * The ITCard2 ECR-EFT terminal ticked in the card-payment settings (CPITCard2Service, Ethernet) is
 * made by the start; a card sale and a refund from the payment dialog's calls, and the sale
 * screen's card end-of-day, run on the ECR-EFT stand-in on 127.0.0.1 (one connection per operation).
 */
@RunWith(RobolectricTestRunner.class)
public class ITCard2TerminalTest {

    /** The ITCard2 terminal ticked in the settings, on the stand-in over Ethernet. */
    private static PaymentDevice start(EcrEftTerminalStandIn standIn) throws Exception {
        return FrobTerminalTest.startWith("CPITCard2Service", "ITCard2", s -> {
            s.putString("ITCard2_TypeConnection", "Ethernet");
            s.putString("ITCard2_ConnectStringEthernetIP", "127.0.0.1");
            s.putInt("ITCard2_ConnectStringEthernetPort", standIn.getPort());
        });
    }

    @Test
    public void startMakesTheTerminalAndSaleAndRefundRunOnIt() throws Exception {
        try (EcrEftTerminalStandIn standIn = new EcrEftTerminalStandIn()) {
            PaymentDevice terminal = start(standIn);
            try {
                TransactionContext sale = FrobTerminalTest.request(TransactionContext.OperationType.CPD_Sale, "25.00");
                terminal.createSession(FrobTerminalTest.ui()).onEvent(sale);
                // Frames are recorded in the order they arrive. Field 2 holds the operation letter
                // and field 5 the amount in grosze, so 25.00 goes out as 2500. The auth code is
                // used only as the failure message of the next assertion.
                assertEquals("S", standIn.frames().get(0)[2]);
                assertEquals("2500", standIn.frames().get(0)[5]);
                assertTrue(sale.getAuthCode(), sale.isDcc());

                TransactionContext refund = FrobTerminalTest.request(TransactionContext.OperationType.CPD_Refund, "5.00");
                terminal.createSession(FrobTerminalTest.ui()).onEvent(refund);
                // The refund is the second frame, and its 5.00 goes out as 500.
                assertEquals("Z", standIn.frames().get(1)[2]);
                assertEquals("500", standIn.frames().get(1)[5]);
                assertTrue(refund.getAuthCode(), refund.isDcc());
            } finally {
                terminal.dispose();
            }
        }
    }

    /** The sale screen's card end-of-day key opens the card dialog on the one card service (ActivitySale.showCardDayReport). */
    @Test
    public void saleScreensCardEndOfDayRunsTheTerminalsDayReport() throws Exception {
        try (EcrEftTerminalStandIn standIn = new EcrEftTerminalStandIn()) {
            PaymentDevice terminal = start(standIn);
            try {
                FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
                // The application's demo data goes in before the dialog is built, because the
                // dialog takes its pinpad from the application instance.
                AppStartTest.insertDemoData(RuntimeEnvironment.getApplication(), activity);
                TDialogMem_CardPayment dialog = new TDialogMem_CardPayment(activity,
                        TransactionContext.OperationType.CPD_DayReport, TAppAndroPos.getInstance().getPinpad(null));
                dialog.show(activity.getSupportFragmentManager(), "TAG_CARDPAYMENT_CLOSEDAY");

                TextView message = null;
                // Polls for up to 20 s. Each pass idles the main looper so that work posted to it
                // runs, then reads the message view and stops on the finished text, sleeping 50 ms
                // between passes.
                long end = System.currentTimeMillis() + 20000;
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    message = dialog.getDialog().findViewById(R.id.tv_message);
                    if ("Transakcja zakończona.".equals(message.getText().toString())) break;
                    Thread.sleep(50);
                }
                // If the time runs out, message holds the last text read, and the final assertion
                // reports it.
                assertEquals("R", standIn.frame("SA")[2]);
                assertEquals("Transakcja zakończona.", message.getText().toString());
            } finally {
                terminal.dispose();
            }
        }
    }
}
