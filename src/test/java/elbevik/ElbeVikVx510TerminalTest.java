package elbevik;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.terminal4.FrobTerminalTest;
import app.tlv.PaymentDevice;
import app.tlv.TransactionContext;
import stubs.terminals.ElbeVikVx510StandIn;

/**
 * The ElbeVik Vx510 terminal ticked in the card-payment settings (CPElbeVikService; its port
 * setting names a TCP port on 127.0.0.1) is made by the start; a card sale and a refund from the
 * payment dialog's calls send their kind and amount and are accepted by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ElbeVikVx510TerminalTest {

    @Test
    public void startMakesTheTerminalAndASaleAndARefundAreAccepted() throws Exception {
        try (ElbeVikVx510StandIn standIn = new ElbeVikVx510StandIn()) {
            PaymentDevice terminal = FrobTerminalTest.startWith("CPElbeVikService", "ElbeVik",
                    s -> s.putString("PT_RS232ConnectString", "TCPIP:127.0.0.1;" + standIn.getPort()));
            TransactionContext sale = FrobTerminalTest.request(TransactionContext.OperationType.CPD_Sale, "25.00");
            terminal.createSession(FrobTerminalTest.ui()).onEvent(sale);
            assertTrue(standIn.requests().get(0), standIn.requests().get(0).startsWith("3200000000PPLN000000002500"));
            assertTrue(sale.getAuthCode(), sale.isDcc());

            TransactionContext refund = FrobTerminalTest.request(TransactionContext.OperationType.CPD_Refund, "5.00");
            terminal.createSession(FrobTerminalTest.ui()).onEvent(refund);
            assertTrue(standIn.requests().get(1), standIn.requests().get(1).startsWith("3200000000ZPLN000000000500"));
            assertTrue(refund.getAuthCode(), refund.isDcc());
        }
    }
}
