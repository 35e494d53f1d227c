/*
 * Checks the loyalty client end to end against a local server stub. Setup seeds the stub with one
 * card holding 120 points and builds a client that points at it. Each test sends a request through
 * the client and checks how the answer is read. The stub is closed after each test so its socket
 * does not outlive the test.
 */
package app.loyalty.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.xml.XmlHandlerFactory;
import datetime.DateUtils;
import decimal.Amounts;
import io.printer.connection.Loggers;
import java.util.ArrayList;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.pcloyalty.PcLoyaltyServerStub;

/**
 * The PC-Loyalty client as the settings screen builds it (server address from the setting, token
 * from tenant and secret), talking to the server's stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OnlineTransactionClientTest {

    private PcLoyaltyServerStub server;
    private OnlineTransactionClient client;

    @Before
    public void start() throws Exception {
        // The stub knows only card 2900000000017, of type ZLOTA with 120 points; the second test
        // relies on card 111 being unknown to it.
        server = new PcLoyaltyServerStub().addCard("2900000000017", "ZLOTA", "120");
        // Hex encoder handed to the client: each byte becomes two lowercase hex digits, so {0x0A,
        // (byte) 0xFF} gives "0aff". %02x pads single digits and prints a negative byte as its
        // unsigned value.
        ByteDecoder hex = bytes -> {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        };
        client = new OnlineTransactionClient(server.getAddress(), "", "", 5000, 5000, "2", "7", "T1", "secret",
                hex, new XmlHandlerFactory(), Loggers.createConsole());
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void cardIsReadAndAReceiptEarnsPoints() throws Exception {
        CardInfoResponse card = client.getCardInfo("2900000000017", Amounts.fromInt(1));
        assertEquals(ResultCode.ErrorCode.OK, card.getResult().getErrorCode());
        assertEquals("ZLOTA", card.getCardInfo().getCardType());
        assertEquals(0, card.getCardInfo().getPoints().compareTo2(Amounts.fromInt(120)));

        // Receipt for the seeded card with two lines, a counted item (2 × 7.00) and a weighed one
        // (0.250 × 5.99), which is enough for the stub to award points.
        Receipt receipt = new Receipt("2900000000017", UUID.randomUUID().toString(), "15", "3", DateUtils.now(), false);
        receipt.addItem(new SaleItem(UUID.randomUUID(), "5901234123457", "Chleb", "Pieczywo", Amounts.fromInt(5),
                Amounts.fromInt(2), Amounts.parse("7.00"), new ArrayList<>()));
        receipt.addItem(new SaleItem(UUID.randomUUID(), "5901234123464", "Ser", "Nabiał", Amounts.fromInt(5),
                Amounts.parse("0.250"), Amounts.parse("5.99"), new ArrayList<>()));

        ReceiptResult result = client.getTransactionInfo(receipt, Amounts.fromInt(2), true);

        assertEquals(ResultCode.ErrorCode.OK, result.getResult().getErrorCode());
        // pointsBefore must echo the seeded balance and pointsAfter the stub's balance after the
        // receipt, 120 plus 12.
        assertEquals(0, result.getPointsInfo().getPointsBefore().compareTo2(Amounts.fromInt(120)));
        assertEquals(0, result.getPointsInfo().getPointsAfter().compareTo2(Amounts.fromInt(132)));
    }

    @Test
    public void unknownCardIsRefusedWithTheServerCode() {
        CardInfoResponse card = client.getCardInfo("111", Amounts.fromInt(3));

        // An unknown card yields the server's error code in the result and no card info at all,
        // rather than an empty one.
        assertEquals(ResultCode.ErrorCode.BLADKARTY_KOD, card.getResult().getErrorCode());
        assertNull(card.getCardInfo());
    }
}
