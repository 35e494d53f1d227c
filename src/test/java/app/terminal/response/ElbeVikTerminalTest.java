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

import app.terminal4.FrobTerminalTest;
import app.tlv.PaymentDevice;
import app.tlv.TransactionContext;
import app.ui.PrefsNamespace;
import io.printer.connection.Loggers;
import stubs.terminals.ElbeVikTerminalStandIn;

/**
 * The ElbeVik iPP3xx driver's day report as its factory builds it from the settings (Ethernet,
 * GarbeLio_HostIP/GarbeLio_PortIP), against the terminal stand-in on 127.0.0.1 (its card sale:
 * ElbeVikCardDialogTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ElbeVikTerminalTest {

    /**
     * Each key carries the CPPayTel2Service/ prefix, the section name the PrefsNamespace below is
     * given; commit writes them before the factory reads them.
     */
    private static PaymentDevice terminal(int port, app.tlv.PaymentTerminal printer) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("elbevik", Context.MODE_PRIVATE);
        prefs.edit().putString("CPPayTel2Service/GarbeLio_TypeConnection", "Ethernet")
                .putString("CPPayTel2Service/GarbeLio_HostIP", "127.0.0.1")
                .putString("CPPayTel2Service/GarbeLio_PortIP", Integer.toString(port))
                .putString("CPPayTel2Service/GarbeLio_PrintMode", "NONE").commit();
        // The remaining factory arguments (nulls, two console loggers, the flags and "1") are
        // passed as they stand.
        return ElbeVikFactory.createTerminal(null, new PrefsNamespace(prefs, "CPPayTel2Service"), printer, null,
                Loggers.createConsole(), Loggers.createConsole(), true, "1", null, false);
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
                    // Boolean methods get true and int methods 0, so the driver sees a printer
                    // that reports success; any other return type gets null.
                    return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
                });
        try (ElbeVikTerminalStandIn standIn = new ElbeVikTerminalStandIn()) {
            TransactionContext context = FrobTerminalTest.request(TransactionContext.OperationType.CPD_DayReport, "0.00");
            terminal(standIn.getPort(), printer).createSession(FrobTerminalTest.ui()).onEvent(context);

            List<String> names = new java.util.ArrayList<>();
            // Element 1 of each recorded request is its operation name.
            for (String[] r : standIn.requests()) {
                names.add(r[1]);
            }
            // The expected order is status, reconciliation, status again, two record reads, then
            // closing the report.
            assertEquals(java.util.Arrays.asList("trGetStatus", "trRecon", "trGetStatus", "trGetRecord", "trGetRecord", "trCloseReport"), names);
            assertEquals(1, printed.size());
            assertEquals(1, printed.get(0).getSaleCount());
            assertEquals("12.50", printed.get(0).getSaleAmount().format("0.00"));
        }
    }
}
