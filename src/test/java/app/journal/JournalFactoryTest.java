/*
 * Builds the receipt journal with JournalFactory.createFromSettings from "Monitoring" settings,
 * sends it receipt events, and parses what a JournalEndpointStub receiver gets. monitoring()
 * writes the connection type and host into the "journal" preferences file. The receipt helper
 * supplies a fixed receipt with no lines or payments. Each test reads one line or body from the
 * stub with a wait limit, checks the JSON fields, and disposes the journal before the stub closes.
 */
package app.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import app.customer.CustomerAccount;
import app.ui.PrefsNamespace;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.Loggers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.journal.JournalEndpointStub;

/**
 * The electronic receipt journal as the start creates it from the "Monitoring" settings: each
 * receipt event leaves as one JSON line with the whole receipt, to the TCP or HTTP receiver the
 * settings name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JournalFactoryTest {

    /**
     * Values are written to one shared preferences file under "Monitoring/" keys, and the
     * namespace reads them back under that prefix. Anything written earlier in the same test stays
     * in the file.
     */
    private static PrefsNamespace monitoring(String type, String host) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("journal", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the factory sees the values.
        prefs.edit().putString("Monitoring/ConnectionType", type).putString("Monitoring/HttpHost", host).commit();
        return new PrefsNamespace(prefs, "Monitoring");
    }

    /**
     * The receipt has no items and zero discount, so the entry's line count should be 0.
     */
    private static Receipt receipt(final String total) {
        return new Receipt() {
            public Decimal getTotal() { return Amounts.parse(total); }
            public ReceiptPayment[] getPayments() { return new ReceiptPayment[0]; }
            public ReceiptLine[] getItems(boolean ignoreQuantity) { return new ReceiptLine[0]; }
            public Decimal getDiscountTotal() { return Amounts.ZERO; }
            public boolean isLocked() { return false; }
            public String getCardNumber() { return null; }
            public String getOperatorId() { return "7"; }
            public String getTransactionId() { return "T-15"; }
            public CustomerAccount getClient() { return null; }
        };
    }

    @Test
    public void tcpJournalStreamsOneLinePerEvent() throws Exception {
        try (JournalEndpointStub receiver = JournalEndpointStub.tcp()) {
            ReceiptListenerSet journal = JournalFactory.createFromSettings(
                    monitoring("TCPIP", "127.0.0.1:" + receiver.getPort()), null, Loggers.createConsole(), "Kasa 1");
            // The login id and the receipt's operator id are both "7", so the "kasjer" check
            // passes whichever one the entry takes.
            journal.onCashierLogin("7", "Jan Kowalski");
            journal.onTransactionStarted(receipt("12.5"));

            // next waits at most 5000 and returns null if nothing arrives, which the assertNotNull
            // reports.
            String line = receiver.next(5000);
            assertNotNull("nothing reached the journal receiver", line);
            JSONObject entry = new JSONObject(line);
            assertEquals("inicjacja", entry.getString("status"));
            assertEquals("7", entry.getString("kasjer"));
            assertEquals("T-15", entry.getString("idtransakcji"));
            // The total "12.5" is expected written with two decimals, as "12.50".
            assertEquals("12.50", entry.getString("wartoscporabacie"));
            assertEquals(0, entry.getInt("ilosclinii"));
            journal.dispose();
        }
    }

    @Test
    public void journalLineCarriesTheDisplayMessage() throws Exception {
        try (JournalEndpointStub receiver = JournalEndpointStub.tcp()) {
            PrefsNamespace config = monitoring("TCPIP", "127.0.0.1:" + receiver.getPort());
            // SendMessages is set before the factory reads the settings, so this journal includes
            // display messages.
            RuntimeEnvironment.getApplication().getSharedPreferences("journal", Context.MODE_PRIVATE)
                    .edit().putBoolean("Monitoring/SendMessages", true).commit();
            ReceiptListenerSet journal = JournalFactory.createFromSettings(config, null, Loggers.createConsole(), "Kasa 1");
            // The message is sent before the transaction starts, and the line written at the start
            // is expected to carry it.
            journal.onDisplayMessage("Promocja na chleb");
            journal.onTransactionStarted(receipt("12.5"));

            String line = receiver.next(5000);
            assertNotNull("nothing reached the journal receiver", line);
            assertEquals("Promocja na chleb", new JSONObject(line).getString("komunikat"));
            journal.dispose();
        }
    }

    @Test
    public void httpJournalPostsTheEntryWithThePosName() throws Exception {
        try (JournalEndpointStub receiver = JournalEndpointStub.http()) {
            ReceiptListenerSet journal = JournalFactory.createFromSettings(
                    monitoring("HTTP(JSON)", receiver.getUrl()), null, Loggers.createConsole(), "Kasa 1");
            journal.onTransactionFinished("Gotówka", Amounts.parse("20"), Amounts.parse("20"), 0, "", receipt("20"));

            String body = receiver.next(5000);
            assertNotNull("nothing was posted to the journal receiver", body);
            // The body is trimmed before parsing, so surrounding whitespace or line ends do not
            // matter.
            JSONObject entry = new JSONObject(body.trim());
            assertEquals("zakonczenie", entry.getString("status"));
            // "pos" holds the last argument given to createFromSettings.
            assertEquals("Kasa 1", entry.getString("pos"));
            journal.dispose();
        }
    }
}
