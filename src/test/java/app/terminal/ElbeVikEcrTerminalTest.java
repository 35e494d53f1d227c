package app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.terminal4.FrobTerminalTest;
import app.tlv.PaymentDevice;
import app.tlv.TransactionContext;
import stubs.terminals.EcrEftTerminalStandIn;

/**
 * The ElbeVik ECR-EFT terminal ticked in the card-payment settings (CPPT2Service, Ethernet) is
 * made by the start; a card sale from the payment dialog's call runs on the ECR-EFT stand-in on
 * 127.0.0.1, and the end-of-day sends the day-close event.
 */
@RunWith(RobolectricTestRunner.class)
public class ElbeVikEcrTerminalTest {

    @Test
    public void startMakesTheTerminalAndACardSaleIsAccepted() throws Exception {
        try (EcrEftTerminalStandIn standIn = new EcrEftTerminalStandIn()) {
            PaymentDevice terminal = FrobTerminalTest.startWith("CPPT2Service", "ElbeVik3", s -> {
                s.putString("IPT3_ConnectStringEthernetIP", "127.0.0.1");
                s.putInt("IPT3_ConnectStringEthernetPort", standIn.getPort());
            });
            try {
                TransactionContext sale = FrobTerminalTest.request(TransactionContext.OperationType.CPD_Sale, "12.34");
                terminal.createSession(FrobTerminalTest.ui()).onEvent(sale);

                // Field 5 of the S1 frame carries the amount in hundredths: 12.34 becomes 1234.
                assertEquals("1234", standIn.frame("S1")[5]);
                // The auth code serves only as the failure message; the check is that the sale
                // came back marked as DCC.
                assertTrue(sale.getAuthCode(), sale.isDcc());

                terminal.createSession(FrobTerminalTest.ui()).onEvent(
                        FrobTerminalTest.request(TransactionContext.OperationType.CPD_DayReport, "0"));
                // The day report's M1 frame may arrive after onEvent returns, so the test polls
                // for up to five seconds.
                long end = System.currentTimeMillis() + 5000;
                while (standIn.frame("M1") == null && System.currentTimeMillis() < end) Thread.sleep(50);
                assertNotNull(standIn.frame("M1"));
                assertEquals("20", standIn.frame("M1")[2]);
            } finally {
                terminal.dispose();
            }
        }
    }
}
