/*
 * Checks that TrifftTransactionMapper.fromJson turns a receipt stored for the offline send into
 * the Order the service receives. The receipt has three lines, one of them a return, and the test
 * reads the result back through Order.toJson. It checks that money is in hundredths, the time is
 * in seconds, the return line is left out, a fractional quantity is folded into the line name, and
 * what the count and limit getters give.
 */
package app.trifft.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;
import io.printer.connection.Loggers;
import java.math.BigDecimal;
import java.util.Date;
import model.Order;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A receipt stored for the offline Trifft send becomes the order the service takes. */
@RunWith(RobolectricTestRunner.class)
public class TrifftTransactionMapperTest {

    /**
     * Builds one stored receipt line; quantity and price are strings, and every line shares the
     * same barcode.
     */
    private static MapStruct line(boolean isReturn, String qty, String price, String name, String unit) {
        MapStruct line = new MapStruct();
        line.putBoolean("isReturn", isReturn);
        line.putString("quantity", qty);
        line.putString("price", price);
        line.putString("ProductName", name);
        line.putString("usedProductBarcode", "5901234123457");
        line.putString("unitName", unit);
        return line;
    }

    @Test
    public void storedReceiptIsSentInHundredthsWithoutReturns() throws Exception {
        ArrayTable items = new ArrayTable(Struct.FieldType.STRUCT);
        items.add(line(false, "2", "3.50", "Chleb", "szt"));
        // A fractional quantity: 0.250 kg at 20.00, which is 5.00.
        items.add(line(false, "0.250", "20.00", "Ser", "kg"));
        // A return line; the order below has only two items, so this line is dropped.
        items.add(line(true, "1", "5.00", "Zwrot", "szt"));
        MapStruct data = new MapStruct();
        data.putString("TransactionUUID", "6f1c2f0e-0000-4000-8000-000000000001");
        // 1700000000000 ms becomes created_at 1700000000, in whole seconds.
        data.putDate("creationDate", new Date(1700000000000L));
        data.putString("cardNumber", "1234");
        data.putTable("receiptItems", items);
        // 12.00 is 2 × 3.50 + 0.250 × 20.00 = 7.00 + 5.00; the return's 5.00 is not subtracted,
        // and the amount is sent as 1200.
        data.putDecimal("totalBrutto", new BigDecimal("12.00"));
        data.putInteger("posId", 1);
        data.putInteger("receiptId", 42);
        // No server is started here; the gateway is only passed to fromJson.
        TrifftGateway gateway = new TrifftGateway(Loggers.createConsole(), "http://127.0.0.1:1", "key", "POS1", "T1", 5, null, true);

        Order order = TrifftTransactionMapper.fromJson(data, gateway, Loggers.createConsole());

        JSONObject json = order.toJson();
        assertEquals(1200, json.getInt("amount"));
        assertEquals(1700000000L, json.getLong("created_at"));
        JSONArray lines = json.getJSONArray("items");
        assertEquals(2, lines.length());
        assertEquals(2, lines.getJSONObject(0).getInt("qty"));
        // The price 3.50 goes as 350 hundredths.
        assertEquals(350, lines.getJSONObject(0).getInt("price"));
        // a fractional quantity goes as one piece, the amount and unit in the name
        assertEquals(1, lines.getJSONObject(1).getInt("qty"));
        // The name starts with the product name and the quantity 0.250, and ends with the unit
        // "kg".
        assertTrue(lines.getJSONObject(1).getString("name").startsWith("Ser 0"));
        assertTrue(lines.getJSONObject(1).getString("name").endsWith("kg"));
        assertEquals(1, order.getCount());
        // getLimit carries the receiptId 42; getCount is 1, which here equals the posId.
        assertEquals(42, order.getLimit());
    }
}
