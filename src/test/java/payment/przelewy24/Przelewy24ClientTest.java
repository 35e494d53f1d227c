/*
 * Runs the client's three BLIK steps against a local stub, which try-with-resources closes after
 * each test. Registering returns a token; the token and a six-digit code charge the payment; the
 * charge's orderId then goes into verify together with the session id and amount. The second test
 * has the stub refuse one code and checks that the service's error text arrives wrapped in
 * Przelewy24Exception.
 */
package payment.przelewy24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import decimal.Amounts;
import io.printer.connection.Loggers;
import stubs.przelewy24.Przelewy24Stub;

/**
 * A BLIK payment through the Przelewy24 client (register, charge by code, verify) against the
 * service stand-in on 127.0.0.1, the address given as the client's apiUrl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Przelewy24ClientTest {

    private static Przelewy24Client client(Przelewy24Stub stub) {
        // The stub's address takes the place of the service URL; the two numbers and three strings
        // are passed as given.
        return new Przelewy24Client(Loggers.createConsole(), stub.address(), 11, 22,
                "shop@example.com", "crc", "secret");
    }

    @Test
    public void blikPaymentIsRegisteredChargedAndVerified() throws Exception {
        try (Przelewy24Stub stub = new Przelewy24Stub()) {
            Przelewy24Client client = client(stub);

            // "7/1" is the session id, and the stub's token is "TOKEN-" followed by that id.
            Przelewy24Response register = client.registerTransaction("7/1", null, Amounts.parse("12.50"), "Nr transakcji 1/7");
            String token = register.getDataString("token");
            assertEquals("TOKEN-7/1", token);

            // The orderId read from the charge's data is only checked to be positive before it is
            // passed to verify.
            long orderId = client.chargeByBlik(token, "777123").getDataLong("orderId");
            assertTrue(orderId > 0);

            // verify fails unless the amount sent is 1250 (grosze) and the order matches
            assertEquals("success", client.verifyTransaction("7/1", Amounts.parse("12.50"), orderId).getDataString("status"));
        }
    }

    @Test
    public void refusedBlikCodeThrowsWithServiceError() throws Exception {
        try (Przelewy24Stub stub = new Przelewy24Stub()) {
            stub.refuseCode("111111");
            Przelewy24Client client = client(stub);
            // An empty string goes where the first test passed null; the token is read the same
            // way.
            String token = client.registerTransaction("8/2", "", Amounts.parse("5.00"), "x").getDataString("token");
            try {
                client.chargeByBlik(token, "111111");
                fail("refused code accepted");
            } catch (Exception ex) {
                // Catching any Exception and then checking its type makes a wrong exception class
                // show up as an assertion failure rather than as a test error.
                assertTrue(ex instanceof Przelewy24Exception);
                assertEquals("Błąd zwrócony przez serwis: Incorrect blikCode", ex.getMessage());
            }
        }
    }
}
