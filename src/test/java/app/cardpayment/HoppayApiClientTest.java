/*
 * Checks that HoppayApiClient runs a full payment against HoppayStub: pairing, the request, status
 * polls and completion. A rejected payment must come back as REJECTED with its message, and a
 * stale token must raise a PaymentException with the special code.
 */
package app.cardpayment;

import static org.junit.Assert.assertArrayEquals;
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
import stubs.hoppay.HoppayStub;

/**
 * A Hoppay payment as TerminalTransaction runs it (pair, request, poll, mark completed, reread)
 * through HoppayApiClient against the service stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HoppayApiClientTest {

    /**
     * Registers the device with the stub and installs the token returned under valueKey. Each test
     * calls this first, because every later request uses that token.
     */
    private static HoppayApiClient paired(HoppayStub stub) throws Exception {
        HoppayApiClient client = new HoppayApiClient(Loggers.createConsole(), stub.address());
        PaymentResponse r = client.registerDevice("kasa1", "1234567890", "7.2.15");
        client.setAuthToken(r.getString(PaymentResponse.valueKey));
        return client;
    }

    @Test
    public void saleIsRequestedInGroszyAndEndsFullyCompleted() throws Exception {
        try (HoppayStub stub = new HoppayStub()) {
            HoppayApiClient client = paired(stub);
            PaymentResponse r = client.requestPayment(HoppayApiClient.PaymentMethod.APPLICATION, "3",
                    Amounts.parse("25.00"), null, null, Amounts.ZERO, "Nr transakcji 1/3");
            int paymentId = r.getInt(PaymentResponse.paymentIdKey);
            // 25.00 is sent as 2500, the amount in grosz, as recorded by the stub.
            assertEquals(2500, stub.payment(paymentId).getInt("paymentAmount"));

            r = client.paymentStatus(paymentId, "3");
            // The first status poll already shows COMPLETED. Only markCompleted moves the payment
            // to FULLY_COMPLETED, and the reread then carries the print content with the method
            // and the grosz amount.
            assertTrue(PaymentUtils.isFinished(r));
            assertEquals(PaymentResponse.PaymentStatus.COMPLETED, r.getStatus());
            client.markCompleted(paymentId);
            r = client.paymentStatus(paymentId, "3");
            assertEquals(PaymentResponse.PaymentStatus.FULLY_COMPLETED, r.getStatus());
            assertArrayEquals(new String[] {"Hoppay APPLICATION", "Kwota: 2500"},
                    r.getStringArray(PaymentResponse.paymentConfirmationPrintContentKey));
        }
    }

    @Test
    public void rejectedPaymentAndStaleTokenAreReported() throws Exception {
        try (HoppayStub stub = new HoppayStub()) {
            HoppayApiClient client = paired(stub);
            // The stub still returns a payment id for the refused request. The rejection and its
            // message appear only on the status poll.
            stub.refuseNext();
            int paymentId = client.requestPayment(HoppayApiClient.PaymentMethod.BLIK, "4",
                    Amounts.parse("10.00"), null, "123456", null, null).getInt(PaymentResponse.paymentIdKey);
            PaymentResponse r = client.paymentStatus(paymentId, "4");
            assertEquals(PaymentResponse.PaymentStatus.REJECTED, r.getStatus());
            assertEquals("Płatność odrzucona (systemowo)", r.getErrorMessage());

            // A stale token is the special code on which TerminalTransaction pairs again.
            client.setAuthToken("stary");
            // fail() catches a call that returns normally. The special code is what a caller
            // checks before pairing again.
            try {
                client.paymentStatus(paymentId, "4");
                fail();
            } catch (PaymentException e) {
                assertTrue(e.hasSpecialCode());
            }
        }
    }
}
