package pl.com.galnolix.android.andropos.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.progress.ProgressListener;
import app.tlv.CardPaymentUi;
import app.tlv.PaymentDevice;
import app.tlv.PaymentFactory;
import app.tlv.TransactionContext;
import app.ui.PrefsNamespace;
import datetime.DateUtils;
import decimal.Amounts;
import stubs.terminals.ElbeVikTerminalStandIn;

/**
 * The start (initModules) makes the card terminal that the card-payment settings tick
 * (CardPaymentService/Devices) and registers it, so the payment forms find it by its name
 * (getPinpad); a card sale on it then reaches the ElbeVik iPP3xx stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TAppAndroPosPaymentServicesTest {

    @Test
    public void startRegistersTheTerminalTheSettingsNameAndACardSaleRunsOnIt() throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        // installed today: the trial period runs (the licence check stays in force)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        try (ElbeVikTerminalStandIn standIn = new ElbeVikTerminalStandIn()) {
            PrefsNamespace services = app.getSection("CardPaymentService");
            services.putStringArray("Devices", new String[] {"CPPayTel2Service"});
            services.commit();
            PrefsNamespace terminal = app.getSection("CPPayTel2Service");
            terminal.putString("GarbeLio_TypeConnection", "Ethernet");
            terminal.putString("GarbeLio_HostIP", "127.0.0.1");
            terminal.putString("GarbeLio_PortIP", Integer.toString(standIn.getPort()));
            terminal.putString("GarbeLio_PrintMode", "NONE");
            terminal.commit();

            app.initModules(new ProgressListener() {
                @Override public void setStageDescription(String description) { }
                @Override public void setProgress(ProgressListener.ProgressUnit unit, int value) { }
                @Override public void release() { }
            }, null, true, true);

            assertEquals(1, app.getReceiptPrinterService().getDevices().length);
            PaymentDevice pinpad = app.getPinpad("GarbeLio");
            assertEquals("GarbeLio", pinpad.getName());

            TransactionContext sale = PaymentFactory.createRequest(TransactionContext.OperationType.CPD_Sale, false,
                    Amounts.parse("25.00"), Amounts.ZERO, 0, 1, 1, "", null, "", null,
                    "Paragon 1", "", DateUtils.now(), TransactionContext.CardholderAction.CP_CB_SKIP, false,
                    Amounts.ZERO, Amounts.ZERO, Amounts.ZERO);
            pinpad.createSession(ui()).onEvent(sale);

            assertEquals("trSale", standIn.requests().get(1)[1]);
            assertEquals("2500", standIn.requests().get(1)[2]);
            assertEquals(ElbeVikTerminalStandIn.REFERENCE, sale.getResponseText());
        }
    }

    public static CardPaymentUi ui() {
        return new CardPaymentUi() {
            public String translate(String s) { return s; }
            public boolean isCancelRequested() { return false; }
            public void refreshScreen() { }
            public MenuItem openTerminal(String password) { return null; }
            public void logError(String m, Exception e) { }
            public boolean showConfirmation(String question) { return true; }
            public DialogButton createPaymentOperation(DialogType dialogType, String name, String message, String action,
                    InputType userData, int min, int max, OperatorRole operator, InputValidator inputValidator) { return null; }
            public void clearScreen() { }
            public void showWaitDialog() { }
            public void hideMessage() { }
            public void hideWaitDialog() { }
            public void showMessage(String message) { }
            public boolean requestInput(String message, InputValidator inputValidator, DisplayTarget target) { return false; }
            public void showStatus(String message) { }
        };
    }
}
