package firstdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.terminal4.FrobTerminalTest;
import app.tlv.PaymentDevice;
import app.tlv.TransactionContext;
import stubs.terminals.FirstDataTerminalStandIn;

/**
 * The FirstData terminal ticked in the card-payment settings (CPFirstDataService, Ethernet,
 * FData_IP/FData_Port) is made by the start; a card sale from the payment dialog's call runs
 * against the terminal stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstDataTerminalTest {

    private static PaymentDevice start(FirstDataTerminalStandIn standIn) throws Exception {
        return FrobTerminalTest.startWith("CPFirstDataService", "FirstData", s -> {
            s.putString("FData_TypeConnection", "Ethernet");
            s.putString("FData_IP", "127.0.0.1");
            s.putInt("FData_Port", standIn.getPort());
            s.putInt("FData_WaitTimeoutSec", 10);
            s.putString("FData_PrintMode", "NONE");
        });
    }

    @Test
    public void cardSaleSendsTheAmountInMinorUnitsAndEndsApproved() throws Exception {
        try (FirstDataTerminalStandIn standIn = new FirstDataTerminalStandIn()) {
            TransactionContext context = FrobTerminalTest.request(TransactionContext.OperationType.CPD_Sale, "25.00");
            start(standIn).createSession(FrobTerminalTest.ui()).onEvent(context);

            List<String[]> commands = standIn.commands();
            // The sale command is the second one recorded. Its amount field is 12 digits of
            // zero-padded grosze, so 25.00 becomes 000000002500.
            assertEquals("2841111", commands.get(0)[1]);
            assertEquals("2811011", commands.get(1)[1]);
            assertEquals("00", commands.get(1)[2]);
            assertEquals("000000002500", commands.get(1)[3]);
            // An approved sale leaves the auth code empty.
            assertEquals("", context.getAuthCode());
        }
    }

    @Test
    public void refusedSaleCarriesTheRefusalToTheCaller() throws Exception {
        try (FirstDataTerminalStandIn standIn = new FirstDataTerminalStandIn()) {
            standIn.setResult(1000);
            TransactionContext context = FrobTerminalTest.request(TransactionContext.OperationType.CPD_Sale, "10.00");
            start(standIn).createSession(FrobTerminalTest.ui()).onEvent(context);

            // The refusal comes back to the caller in the auth code, starting with "Odmowa.".
            assertTrue(context.getAuthCode(), context.getAuthCode().startsWith("Odmowa."));
        }
    }
}
