package firstdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.tlv.CardPaymentUi;
import app.tlv.PaymentDevice;
import app.tlv.PaymentFactory;
import app.tlv.TransactionContext;
import app.ui.PrefsNamespace;
import datetime.DateUtils;
import decimal.Amounts;
import io.printer.connection.Loggers;
import stubs.terminals.FirstDataTerminalStandIn;

/**
 * A card sale of a receipt through the FirstData driver as its factory builds it from the
 * settings (Ethernet, FData_IP/FData_Port), against the terminal stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirstDataTerminalTest {

    private static PaymentDevice terminal(int port) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("firstdata", Context.MODE_PRIVATE);
        prefs.edit().putString("CPFirstDataService/FData_TypeConnection", "Ethernet")
                .putString("CPFirstDataService/FData_IP", "127.0.0.1")
                .putString("CPFirstDataService/FData_Port", Integer.toString(port))
                .putString("CPFirstDataService/FData_WaitTimeoutSec", "10")
                .putString("CPFirstDataService/FData_PrintMode", "NONE").commit();
        return FirstDataFactory.createTerminal(null, new PrefsNamespace(prefs, "CPFirstDataService"), null, null,
                Loggers.createConsole(), Loggers.createConsole(), false, "1", null, false);
    }

    private static TransactionContext sale(String amount) {
        return PaymentFactory.createRequest(TransactionContext.OperationType.CPD_Sale, false,
                Amounts.parse(amount), Amounts.ZERO, 0, 1, 1, "", null, "", null,
                "Paragon 1", "", DateUtils.now(), TransactionContext.CardholderAction.CP_CB_SKIP, false,
                Amounts.ZERO, Amounts.ZERO, Amounts.ZERO);
    }

    private static CardPaymentUi ui() {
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

    @Test
    public void cardSaleSendsTheAmountInMinorUnitsAndEndsApproved() throws Exception {
        try (FirstDataTerminalStandIn standIn = new FirstDataTerminalStandIn()) {
            TransactionContext context = sale("25.00");
            terminal(standIn.getPort()).createSession(ui()).onEvent(context);

            List<String[]> commands = standIn.commands();
            assertEquals("2841111", commands.get(0)[1]);
            assertEquals("2811011", commands.get(1)[1]);
            assertEquals("00", commands.get(1)[2]);
            assertEquals("000000002500", commands.get(1)[3]);
            assertEquals("", context.getAuthCode());
        }
    }

    @Test
    public void refusedSaleCarriesTheRefusalToTheCaller() throws Exception {
        try (FirstDataTerminalStandIn standIn = new FirstDataTerminalStandIn()) {
            standIn.setResult(1000);
            TransactionContext context = sale("10.00");
            terminal(standIn.getPort()).createSession(ui()).onEvent(context);

            assertTrue(context.getAuthCode(), context.getAuthCode().startsWith("Odmowa."));
        }
    }
}
