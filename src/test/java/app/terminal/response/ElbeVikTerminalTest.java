package app.terminal.response;

import static org.junit.Assert.assertEquals;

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
import stubs.terminals.ElbeVikTerminalStandIn;

/**
 * A card sale of a receipt through the ElbeVik iPP3xx driver as its factory builds it from the
 * settings (Ethernet, GarbeLio_HostIP/GarbeLio_PortIP), against the terminal stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ElbeVikTerminalTest {

    private static PaymentDevice terminal(int port) {
        return terminal(port, null);
    }

    private static PaymentDevice terminal(int port, app.tlv.PaymentTerminal printer) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("elbevik", Context.MODE_PRIVATE);
        prefs.edit().putString("CPPayTel2Service/GarbeLio_TypeConnection", "Ethernet")
                .putString("CPPayTel2Service/GarbeLio_HostIP", "127.0.0.1")
                .putString("CPPayTel2Service/GarbeLio_PortIP", Integer.toString(port))
                .putString("CPPayTel2Service/GarbeLio_PrintMode", "NONE").commit();
        return ElbeVikFactory.createTerminal(null, new PrefsNamespace(prefs, "CPPayTel2Service"), printer, null,
                Loggers.createConsole(), Loggers.createConsole(), true, "1", null, false);
    }

    private static TransactionContext sale(String amount) {
        return request(TransactionContext.OperationType.CPD_Sale, amount);
    }

    private static TransactionContext request(TransactionContext.OperationType type, String amount) {
        return PaymentFactory.createRequest(type, false,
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
    public void cardSaleStartsOnAnIdleTerminalAndTakesTheAcceptedEnd() throws Exception {
        try (ElbeVikTerminalStandIn standIn = new ElbeVikTerminalStandIn()) {
            TransactionContext context = sale("25.00");
            terminal(standIn.getPort()).createSession(ui()).onEvent(context);

            List<String[]> requests = standIn.requests();
            assertEquals("trGetStatus", requests.get(0)[1]);
            assertEquals("trSale", requests.get(1)[1]);
            assertEquals("2500", requests.get(1)[2]);
            assertEquals("trGetEnd", requests.get(3)[1]);
            assertEquals("", context.getAuthCode());
            assertEquals(ElbeVikTerminalStandIn.REFERENCE, context.getResponseText());
        }
    }

    @Test
    public void dayReportReadsTheTerminalsRecordsClosesItAndPrintsTheSummary() throws Exception {
        List<app.tlv.PaymentTerminal.ReportData> printed = new java.util.ArrayList<>();
        app.tlv.PaymentTerminal printer = (app.tlv.PaymentTerminal) java.lang.reflect.Proxy.newProxyInstance(
                app.tlv.PaymentTerminal.class.getClassLoader(), new Class<?>[]{app.tlv.PaymentTerminal.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("printReport")) {
                        printed.add((app.tlv.PaymentTerminal.ReportData) args[0]);
                    }
                    Class<?> r = method.getReturnType();
                    return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
                });
        try (ElbeVikTerminalStandIn standIn = new ElbeVikTerminalStandIn()) {
            TransactionContext context = request(TransactionContext.OperationType.CPD_DayReport, "0.00");
            terminal(standIn.getPort(), printer).createSession(ui()).onEvent(context);

            List<String> names = new java.util.ArrayList<>();
            for (String[] r : standIn.requests()) {
                names.add(r[1]);
            }
            assertEquals(java.util.Arrays.asList("trGetStatus", "trRecon", "trGetStatus", "trGetRecord", "trGetRecord", "trCloseReport"), names);
            assertEquals(1, printed.size());
            assertEquals(1, printed.get(0).getSaleCount());
            assertEquals("12.50", printed.get(0).getSaleAmount().format("0.00"));
        }
    }
}
