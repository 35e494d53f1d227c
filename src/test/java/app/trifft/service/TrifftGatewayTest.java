/*
 * Runs the Trifft gateway against a local service stub that is built before each test and closed
 * after it. The stub expects token "tok" and venue "V1" and knows one member card with 50 points.
 * One test checks the connection test, the card lookup and a stored receipt resent offline, which
 * the stub records as one transaction. The other test uses a token the stub does not expect and
 * requires a ServiceException.
 */
package app.trifft.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;
import io.printer.connection.Loggers;
import java.math.BigDecimal;
import java.util.Date;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.trifft.TrifftServerStub;

/**
 * The Trifft gateway as the loyalty settings configure it (API address, token, venue), talking to
 * the service's stand-in on 127.0.0.1: connection test, card lookup and the offline resend of a
 * stored receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class TrifftGatewayTest {

    private TrifftServerStub server;

    @Before
    public void start() throws Exception {
        // The stub is given the token and venue it accepts, plus one member card with 50 points;
        // addMember returns the stub itself, so the result can be kept directly.
        server = new TrifftServerStub("tok", "V1").addMember("2900000000017", 50);
    }

    @After
    public void stop() {
        // Closing in @After frees the stub even when a test's assertions fail.
        server.close();
    }

    @Test
    public void venueCardAndStoredReceiptGoThroughTheService() throws Exception {
        // The token "tok" and venue "V1" match what the stub was built with; the address comes
        // from the stub, so it always points at this test's instance.
        TrifftGateway gateway = new TrifftGateway(Loggers.createConsole(), server.getAddress(), "tok", "V1", "T1", 5, null, false);

        // A successful connection test returns text that starts with the stub's venue name.
        assertTrue(gateway.checkConnection().startsWith("Sklep testowy"));
        assertEquals(50, gateway.fetchCardInfo("2900000000017").getMember().getPoints());

        MapStruct line = new MapStruct();
        line.putBoolean("isReturn", false);
        line.putString("quantity", "2");
        line.putString("price", "3.50");
        line.putString("ProductName", "Chleb");
        line.putString("usedProductBarcode", "5901234123457");
        line.putString("unitName", "szt");
        ArrayTable items = new ArrayTable(Struct.FieldType.STRUCT);
        items.add(line);
        MapStruct stored = new MapStruct();
        stored.putString("TransactionUUID", "6f1c2f0e-0000-4000-8000-000000000002");
        stored.putDate("creationDate", new Date(1700000000000L));
        stored.putString("cardNumber", "2900000000017");
        stored.putTable("receiptItems", items);
        // The total 7.00 equals the single line of 2 × 3.50, and the stub later sees it as 700.
        stored.putDecimal("totalBrutto", new BigDecimal("7.00"));
        stored.putInteger("posId", 1);
        stored.putInteger("receiptId", 43);

        assertTrue(gateway.sendOfflineDocument(stored));
        assertEquals(1, server.getTransactions().size());
        // The stored total goes over the wire in hundredths: 7.00 becomes 700.
        assertEquals(700, new JSONObject(server.getTransactions().get(0)).getInt("amount"));
    }

    @Test
    public void wrongTokenFailsTheConnectionTest() {
        TrifftGateway gateway = new TrifftGateway(Loggers.createConsole(), server.getAddress(), "other", "V1", "T1", 5, null, false);
        try {
            gateway.checkConnection();
            fail("the service refused the token");
        } catch (ServiceException expected) {
            // The refusal reaches the caller as a ServiceException whose message begins with
            // "Błąd".
            assertTrue(expected.getMessage().startsWith("Błąd"));
        }
    }
}
