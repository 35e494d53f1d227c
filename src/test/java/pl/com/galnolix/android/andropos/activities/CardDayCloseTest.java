package pl.com.galnolix.android.andropos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static pl.com.galnolix.android.andropos.AppStartTest.QUIET;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.terminal4.FrobTerminalTest;
import app.tlv.PaymentDevice;
import stubs.terminals.EcrEftTerminalStandIn;

/**
 * The daily (fiscal) report's card step (SaleWorker.runTerminalReports, run after the report is
 * saved) sends the day close to each ECR-EFT terminal the start registered: here the FROB terminal
 * on the stand-in on 127.0.0.1 receives event 20.
 */
@RunWith(RobolectricTestRunner.class)
public class CardDayCloseTest {

    @Test
    public void dailyReportSendsTheDayCloseToTheCardTerminal() throws Exception {
        try (EcrEftTerminalStandIn standIn = new EcrEftTerminalStandIn()) {
            PaymentDevice frob = FrobTerminalTest.startWith("CPFROBService", "FROB", s -> {
                s.putString("FROB_TypeConnection", "Ethernet");
                s.putString("FROB_ConnectStringEthernetIP", "127.0.0.1");
                s.putInt("FROB_ConnectStringEthernetPort", standIn.getPort());
            });
            try {
                new SaleWorker(th -> { throw new AssertionError(th); }).runTerminalReports(QUIET);
                long end = System.currentTimeMillis() + 5000;
                while (standIn.frame("M1") == null && System.currentTimeMillis() < end) Thread.sleep(50);
                assertNotNull(standIn.frame("M1"));
                assertEquals("20", standIn.frame("M1")[2]);
            } finally {
                frob.dispose();
            }
        }
    }
}
