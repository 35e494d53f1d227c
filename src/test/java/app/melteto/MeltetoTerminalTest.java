/*
 * Starts the Melteto terminal through the shared terminal test helper, with settings that point it
 * over Ethernet at a local ECR-EFT test terminal. It then runs a sale and a refund, each in its
 * own session, and checks the frames the test terminal recorded, in order.
 */
package app.melteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.terminal4.FrobTerminalTest;
import app.tlv.PaymentDevice;
import app.tlv.TransactionContext;
import stubs.terminals.EcrEftTerminalStandIn;

/**
 * The Melteto ECR-EFT terminal ticked in the card-payment settings (CPPEKAOService, Ethernet,
 * unencrypted) is made by the start; a card sale and a refund from the payment dialog's calls run
 * on the ECR-EFT stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MeltetoTerminalTest {

    @Test
    public void startMakesTheTerminalAndASaleAndARefundRunOnIt() throws Exception {
        // Try-with-resources closes the test terminal only after the payment terminal has been
        // disposed in the inner finally.
        try (EcrEftTerminalStandIn standIn = new EcrEftTerminalStandIn()) {
            PaymentDevice terminal = FrobTerminalTest.startWith("CPPEKAOService", "MELTETO", s -> {
                s.putString("MELTETO_TypeConnection", "Ethernet");
                s.putString("MELTETO_ConnectStringEthernetIP", "127.0.0.1");
                s.putInt("MELTETO_ConnectStringEthernetPort", standIn.getPort());
                s.putString("MELTETO_EnableEncryption ", "Nie");
            });
            try {
                TransactionContext sale = FrobTerminalTest.request(TransactionContext.OperationType.CPD_Sale, "25.00");
                terminal.createSession(FrobTerminalTest.ui()).onEvent(sale);
                // Field 2 of a frame holds the operation letter and field 5 the amount in minor
                // units, so 25.00 is sent as 2500.
                assertEquals("S", standIn.frames().get(0)[2]);
                assertEquals("2500", standIn.frames().get(0)[5]);
                assertTrue(sale.getAuthCode(), sale.isDcc());

                TransactionContext refund = FrobTerminalTest.request(TransactionContext.OperationType.CPD_Refund, "5.00");
                terminal.createSession(FrobTerminalTest.ui()).onEvent(refund);
                // The refund is the second frame recorded, and 5.00 goes out as 500.
                assertEquals("Z", standIn.frames().get(1)[2]);
                assertEquals("500", standIn.frames().get(1)[5]);
                assertTrue(refund.getAuthCode(), refund.isDcc());
            } finally {
                terminal.dispose();
            }
        }
    }
}
