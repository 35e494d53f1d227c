package app.terminal4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tlv.CardPaymentUi;
import app.tlv.PaymentDevice;
import app.tlv.PaymentFactory;
import app.tlv.TransactionContext;
import app.ui.PrefsNamespace;
import datetime.DateUtils;
import decimal.Amounts;
import pl.com.galnolix.android.andropos.AppStartTest;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.terminals.EcrEftTerminalStandIn;

/**
 * The FROB ECR-EFT terminal ticked in the card-payment settings (CPFROBService, Ethernet) is made
 * by the start; a card sale from the payment dialog's call (createSession(dialog).onEvent) runs on
 * the ECR-EFT stand-in on 127.0.0.1 (its day close: CardDayCloseTest).
 */
@RunWith(RobolectricTestRunner.class)
public class FrobTerminalTest {

    /** Ticks one card service in the settings, writes its section, starts the modules and returns the service by name. */
    public static PaymentDevice startWith(String section, String name, Consumer<PrefsNamespace> settings) throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        PrefsNamespace services = app.getSection("CardPaymentService");
        services.putStringArray("Devices", new String[] {section});
        services.commit();
        PrefsNamespace terminal = app.getSection(section);
        settings.accept(terminal);
        terminal.commit();
        return AppStartTest.startModules().getPinpad(name);
    }

    /** The request the card payment dialog builds (receipt "Paragon 1", no cashback). */
    public static TransactionContext request(TransactionContext.OperationType type, String amount) {
        return PaymentFactory.createRequest(type, false, Amounts.parse(amount), Amounts.ZERO, 0, 1, 1, "", null, "", null,
                "Paragon 1", "", DateUtils.now(), TransactionContext.CardholderAction.CP_CB_SKIP, false,
                Amounts.ZERO, Amounts.ZERO, Amounts.ZERO);
    }

    /** The payment dialog's side of a card session: confirms every question, asks nothing. */
    public static CardPaymentUi ui() {
        return new QuietUi();
    }

    /** A payment dialog that shows nothing, confirms every question and answers no input. */
    public static class QuietUi implements CardPaymentUi {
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
    }

    /** The FROB terminal ticked in the settings, on the stand-in over Ethernet. */
    public static PaymentDevice startFrob(EcrEftTerminalStandIn standIn) throws Exception {
        return startWith("CPFROBService", "FROB", s -> {
            s.putString("FROB_TypeConnection", "Ethernet");
            s.putString("FROB_ConnectStringEthernetIP", "127.0.0.1");
            s.putInt("FROB_ConnectStringEthernetPort", standIn.getPort());
        });
    }

    @Test
    public void startMakesTheFrobTerminalAndACardSaleIsAccepted() throws Exception {
        try (EcrEftTerminalStandIn standIn = new EcrEftTerminalStandIn()) {
            PaymentDevice frob = startFrob(standIn);
            try {
                TransactionContext sale = request(TransactionContext.OperationType.CPD_Sale, "25.00");
                frob.createSession(ui()).onEvent(sale);

                assertEquals(sale.getAuthCode(), "2500", standIn.frame("S1")[5]);
                assertEquals("S", standIn.frame("S1")[2]);
                // what the payment dialog reads as a paid card payment
                assertTrue(sale.getAuthCode(), sale.isDcc());
            } finally {
                frob.dispose();
            }
        }
    }

    @Test
    public void refusedSaleIsNotPaidAndCarriesTheTerminalsMessage() throws Exception {
        try (EcrEftTerminalStandIn standIn = new EcrEftTerminalStandIn()) {
            standIn.setResult("5");
            PaymentDevice frob = startFrob(standIn);
            try {
                TransactionContext sale = request(TransactionContext.OperationType.CPD_Sale, "25.00");
                frob.createSession(ui()).onEvent(sale);

                assertEquals("Odmowa", sale.getAuthCode());
                assertTrue(!sale.isDcc());
            } finally {
                frob.dispose();
            }
        }
    }
}
