/*
 * Posts orders through KitchenApiClient.createDefault to a local kitchen server stub. It checks
 * that a success result has code 200 and that the stub recorded the exact body. A port with
 * nothing listening must raise an HttpException whose message starts with the Polish no-connection
 * text.
 */
package app.zenlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import http.HttpException;
import http.HttpResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.kitchen.KitchenServerStub;

/**
 * An order goes to the kitchen server's stand-in as the kitchen printing sends it; a server that
 * is not there gives the default Polish message.
 */
@RunWith(RobolectricTestRunner.class)
public class KitchenApiClientTest {

    @Test
    public void orderIsPostedToTheKitchenServer() throws Exception {
        // Port 0 lets the stub pick a free port, which getPort then reports.
        try (KitchenServerStub server = new KitchenServerStub(0)) {
            HttpResult result = KitchenApiClient.createDefault().postToKitchen("127.0.0.1", server.getPort(), "{\"order\":17}");

            assertTrue(result.isSuccess());
            assertEquals(200, result.getCode());
            assertEquals("{\"order\":17}", server.getOrders().get(0));
        }
    }

    @Test
    public void missingServerIsReportedAsNoConnection() throws Exception {
        int port;
        // Opening and closing a stub gives a port where nothing listens once the post is tried.
        try (KitchenServerStub server = new KitchenServerStub(0)) {
            port = server.getPort();
        }
        try {
            KitchenApiClient.createDefault().postToKitchen("127.0.0.1", port, "{}");
            fail("nothing listens there");
        } catch (HttpException expected) {
            assertTrue(expected.getMessage().startsWith("Brak połączenia z serwerem"));
        }
    }
}
