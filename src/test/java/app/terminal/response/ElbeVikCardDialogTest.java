package app.terminal.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.progress.ProgressListener;
import app.tlv.PaymentDevice;
import app.tlv.TransactionContext;
import app.ui.PrefsNamespace;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.Loggers;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_CardPayment;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.terminals.ElbeVikTerminalStandIn;

/**
 * A card payment of a receipt from the card payment dialog (as the receipt payment opens it) on the
 * ElbeVik iPP3xx terminal, registered as the program's payment service, against the stand-in on
 * 127.0.0.1: the dialog runs the sale on the terminal and reports the accepted payment.
 */
@RunWith(RobolectricTestRunner.class)
public class ElbeVikCardDialogTest {

    @Test
    public void cardDialogPaysTheReceiptOnTheTerminal() throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        // installed today: the trial period runs (the licence check stays in force)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        ProgressListener quiet = new ProgressListener() {
            @Override public void setStageDescription(String description) { }
            @Override public void setProgress(ProgressListener.ProgressUnit unit, int value) { }
            @Override public void release() { }
        };
        app.initModules(quiet, null, true, true);

        try (ElbeVikTerminalStandIn standIn = new ElbeVikTerminalStandIn()) {
            SharedPreferences prefs = app.getSharedPreferences("elbevik", Context.MODE_PRIVATE);
            prefs.edit().putString("CPPayTel2Service/GarbeLio_TypeConnection", "Ethernet")
                    .putString("CPPayTel2Service/GarbeLio_HostIP", "127.0.0.1")
                    .putString("CPPayTel2Service/GarbeLio_PortIP", Integer.toString(standIn.getPort()))
                    .putString("CPPayTel2Service/GarbeLio_PrintMode", "NONE").commit();
            PaymentDevice terminal = ElbeVikFactory.createTerminal(null, new PrefsNamespace(prefs, "CPPayTel2Service"),
                    null, null, Loggers.createConsole(), Loggers.createConsole(), true, "1", null, false);
            app.getReceiptPrinterService().closeDevice(terminal);

            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // the program's first setup (demo data: the POS record, the shop)
            android.database.sqlite.SQLiteDatabase db = app.createDbHelper(activity, quiet).getWritableDatabase();
            app.createDbHelper(activity, quiet).populateDatabase(db, app, quiet, "");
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
