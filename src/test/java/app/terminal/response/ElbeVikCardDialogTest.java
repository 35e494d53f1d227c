package app.terminal.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.terminal4.FrobTerminalTest;
import app.tlv.TransactionContext;
import decimal.Amounts;
import decimal.Decimal;
import pl.com.galnolix.android.andropos.AppStartTest;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_CardPayment;
import stubs.terminals.ElbeVikTerminalStandIn;

/**
 * A card payment of a receipt from the card payment dialog (as the receipt payment opens it) on the
 * ElbeVik iPP3xx terminal, ticked in the card-payment settings and made by the start, against the
 * stand-in on 127.0.0.1: the dialog runs the sale on the terminal and reports the accepted payment.
 */
@RunWith(RobolectricTestRunner.class)
public class ElbeVikCardDialogTest {

    @Test
    public void cardDialogPaysTheReceiptOnTheTerminal() throws Exception {
        try (ElbeVikTerminalStandIn standIn = new ElbeVikTerminalStandIn()) {
            FrobTerminalTest.startWith("CPPayTel2Service", "GarbeLio", s -> {
                s.putString("GarbeLio_TypeConnection", "Ethernet");
                s.putString("GarbeLio_HostIP", "127.0.0.1");
                s.putString("GarbeLio_PortIP", Integer.toString(standIn.getPort()));
                s.putString("GarbeLio_PrintMode", "NONE");
            });
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // the program's first setup (demo data: the POS record, the shop)
            AppStartTest.insertDemoData(RuntimeEnvironment.getApplication(), activity);
            AtomicReference<String> outcome = new AtomicReference<>();
            TDialogMem_CardPayment dialog = new TDialogMem_CardPayment(activity, TransactionContext.OperationType.CPD_Sale,
                    Amounts.parse("25.00"), Amounts.parse("25.00"), null, new TDialogMem_CardPayment.PaymentCallback() {
                        @Override public void onProcessing() { }
                        @Override public void onPaymentResult(Decimal received) { outcome.set("paid " + received.format("0.00")); }
                        @Override public void onFailure() { outcome.set("failed"); }
                        @Override public void onFinished() { }
                        @Override public void onDismissed() { }
                    }, false, "P1");
            dialog.show(activity.getSupportFragmentManager(), "TAG_CARDPAYMENT");

            long end = System.currentTimeMillis() + 20000;
            while (outcome.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("paid 0.00", outcome.get());
            // the accepted payment closes the dialog
            assertNull(dialog.getDialog());
            assertEquals("trSale", standIn.requests().get(1)[1]);
            assertEquals("2500", standIn.requests().get(1)[2]);
        }
    }
}
