package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.terminal4.FrobTerminalTest;
import app.tlv.CardPaymentUi;
import app.tlv.PaymentDevice;
import app.tlv.TransactionContext;

/**
 * The DEMO card service ticked in the card-payment settings is made by the start with the fiscal
 * printer as its slip printer: a card sale the cashier confirms the signature of is authorized and
 * prints its slip on the (spoof) fiscal printer.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoCardStartTest {

    /** The cashier's side of the payment dialog: asked for the customer's signature, confirms it. */
    private static CardPaymentUi ui() {
        return new FrobTerminalTest.QuietUi() {
            @Override
            public boolean showConfirmation(String question) { return false; }
            @Override
            public boolean requestInput(String message, InputValidator inputValidator, DisplayTarget target) {
                return message.contains("podpis");
            }
        };
    }

    @Test
    public void startHandsTheFiscalPrinterToTheCardServiceForItsSlips() throws Exception {
        PaymentDevice demo = FrobTerminalTest.startWith("CPDEMOService", "Demo", s -> { });
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        TransactionContext sale = FrobTerminalTest.request(TransactionContext.OperationType.CPD_Sale, "25.00");
        try {
            // the spoof fiscal printer prints on standard output
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            demo.createSession(ui()).onEvent(sale);
        } finally {
            System.setOut(out);
        }

        assertEquals("", sale.getAuthCode());
        assertEquals("4000000000000002", sale.getResponseText());
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("Receipt Transaction Approval Signature"));
    }
}
