package cyvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.terminal4.FrobTerminalTest;
import app.tlv.PaymentDevice;
import app.tlv.TransactionContext;
import stubs.terminals.CyveviaTerminalStandIn;

/**
 * The Cyvevia 2.6 terminal ticked in the card-payment settings (CPPolcard26Service; its port
 * setting names a TCP port on 127.0.0.1) is made by the start; a card sale from the payment
 * dialog's call sends the amount in hundredths and is accepted by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CyveviaTerminalTest {

    @Test
    public void startMakesTheTerminalAndACardSaleIsAccepted() throws Exception {
        try (CyveviaTerminalStandIn standIn = new CyveviaTerminalStandIn()) {
            PaymentDevice terminal = FrobTerminalTest.startWith("CPPolcard26Service", "Cyvevia26",
                    s -> s.putString("P26_RS232ConnectString", "TCPIP:127.0.0.1;" + standIn.getPort()));
            TransactionContext sale = FrobTerminalTest.request(TransactionContext.OperationType.CPD_Sale, "25.00");
            terminal.createSession(FrobTerminalTest.ui()).onEvent(sale);

            assertEquals("1864200", standIn.frames().get(0)[1]);
            assertEquals("000000002500", standIn.frames().get(0)[3]);
            assertTrue(sale.getAuthCode(), sale.isDcc());
        }
    }
}
