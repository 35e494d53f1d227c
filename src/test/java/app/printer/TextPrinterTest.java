package app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.print.template.TemplateContext;
import app.ui.PrefsNamespace;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.printer.TextPrinterStandIn;

/**
 * A text (kitchen) printer as the settings name it: TextPrinter built from its section
 * (Port = TCPIP:127.0.0.1;port) prints the test page and a kitchen order in its format to a
 * network printer.
 */
@RunWith(RobolectricTestRunner.class)
public class TextPrinterTest {

    /** Kitchen-order values as the kitchen ticket holds them: "section_column", rows "section_row_column". */
    static class OrderData implements TemplateContext {
        final Map<String, String> values = new HashMap<>();
        final Map<String, Integer> rows = new HashMap<>();
        @Override public boolean isKnown(String field) { return true; }
        @Override public String formatValue(String section, int row, int col, String column) {
            String v = values.get(section + "_" + row + "_" + column);
            return v == null ? "" : v;
        }
        @Override public int measureWidth(String text) { return 1; }
        @Override public int measureHeight(String section) {
            Integer n = rows.get(section);
            return n == null ? 1 : n;
        }
        @Override public String resolveValue(String section, String column) {
            String v = values.get(section + "_" + column);
            return v == null ? "" : v;
        }
    }

    private static PrefsNamespace section(String name, int port) {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        PrefsNamespace s = app.basicSettings(name);
        s.putString("Port", "TCPIP:127.0.0.1;" + port);
        s.putString("Format", "32_characters");
        s.putString("SeqNextLine", "0A");
        s.putString("SeqNextPage", "1D564200");
        s.putString("SeqBold", "1B4501");
        s.putString("SeqNormal", "1B4500");
        return s;
    }

    @Test
    public void printerFromItsSectionPrintsTestPageAndKitchenOrder() throws Exception {
        try (TextPrinterStandIn printerDevice = new TextPrinterStandIn()) {
            section("TextPrinter1", printerDevice.getPort()).commit();
            TextPrinter printer = new TextPrinter("TextPrinter1");
            assertEquals(32, printer.getColumns());

            printer.printTestPage(new NullTemplateSource());
            // centred in 32 columns, lines ended by SeqNextLine, bold by SeqBold/SeqNormal, the page cut by SeqNextPage
            assertTrue(printerDevice.waitFor("\u001dVB\u0000", 3000));
            String page = printerDevice.getText();
            assertTrue(page, page.contains("         WYDRUK TESTOWY         \n"));
            assertTrue(page, page.contains("\u001bE\u0001Druk pogrubiony                 \u001bE\u0000\n"));
            assertTrue(page, page.contains("                       Strona: 1\n"));
            printer.dispose();

            OrderData order = new OrderData();
            order.values.put("ds_General_uf_pos", "3");
            order.values.put("ds_DocInfo_0_if_info", "ZAMÓWIENIE: 17");
            order.values.put("ds_Items_0_if_product_Name", "Pierogi ruskie");
            order.values.put("ds_Items_0_if_product_Quantity", "2.000");
            order.values.put("ds_Items_1_if_product_Name", "Kompot");
            order.values.put("ds_Items_1_if_product_Quantity", "1.000");
            order.rows.put("ds_DocInfo", 1);
            order.rows.put("ds_Items", 2);
            order.rows.put("ds_DocInfo2", 0);
            order.rows.put("ds_Kitchen_Comment_Header", 0);
            order.rows.put("ds_Kitchen_Comment_Content", 0);
            order.rows.put("ds_Kitchen_Order_Number_Content", 0);
            int before = printerDevice.getBytes().length;
            printer.print(order);
            assertTrue(printerDevice.waitFor("Kompot", 3000));
            String ticket = printerDevice.getText().substring(before);
            assertTrue(ticket, ticket.contains("Stanowisko: 3"));
            assertTrue(ticket, ticket.contains("Pierogi ruskie             2.000\n"));
            assertTrue(ticket, ticket.contains("Kompot                     1.000\n"));
            printer.dispose();
        }
    }
}
