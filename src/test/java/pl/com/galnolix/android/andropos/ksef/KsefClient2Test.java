package pl.com.galnolix.android.andropos.ksef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.AppStartTest.QUIET;

import app.ui.AppContext;
import io.printer.connection.Loggers;
import java.net.ServerSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.pcksef.shared.client.fa.schema.Faktura;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TFa;
import pl.com.galnolix.pcksef.shared.client.request.RequestMessageInvoiceStatus;
import pl.com.galnolix.pcksef.shared.client.request.RequestMessageSendInvoice;
import pl.com.galnolix.pcksef.shared.server.ServerError;
import pl.com.galnolix.pcksef.shared.server.model.response.KsefContentInvoiceStatus;
import pl.com.galnolix.pcksef.shared.server.model.response.ResponseMessage;
import stubs.ksef.KsefProxyStub;

@RunWith(RobolectricTestRunner.class)
public class KsefClient2Test {

    @Test
    public void sentInvoiceIsAcceptedAndItsStatusPolled() throws Exception {
        // the app opens its database as at start (TAppAndroPos.initModules)
        ((TAppAndroPos) RuntimeEnvironment.getApplication()).initModules(QUIET, null, true, false);
        try (KsefProxyStub proxy = new KsefProxyStub()) {
            // the proxy's address comes from the database (as the SCServer sync writes it)
            AppContext.getInstance().getDatabase2().writeTriple("KSeFKonfig", "Adres", "http://127.0.0.1");
            AppContext.getInstance().getDatabase2().writeTriple("KSeFKonfig", "Port", String.valueOf(proxy.getPort()));
            KsefClient2 client = new KsefClient2(Loggers.createConsole(), "SN-1", "5260250274");

            assertTrue(client.testConnection());

            Faktura faktura = new Faktura();
            faktura.setFa(new TFa());
            RequestMessageSendInvoice send = new RequestMessageSendInvoice();
            send.setFaktura(faktura);
            ResponseMessage sent = client.sendInvoice(send);
            assertEquals(ServerError.errServer_SEND_INVOICE_OK.getCode(), sent.getCode());

            RequestMessageInvoiceStatus status = new RequestMessageInvoiceStatus();
            status.setElementReferenceNumber(sent.getContent().getElementReferenceNumber());
            ResponseMessage polled = client.checkInvoiceStatus(status);
            assertEquals(ServerError.errServer_INVOICE_STATUS_OK.getCode(), polled.getCode());
            assertEquals("200", ((KsefContentInvoiceStatus) polled.getContent().getKsefContent())
                    .getInvoiceStatus().getStatus().getCode());
        }
    }

    @Test
    public void connectionTestFallsBackToTheSecondaryAddressWhenThePrimaryIsDown() throws Exception {
        ((TAppAndroPos) RuntimeEnvironment.getApplication()).initModules(QUIET, null, true, false);
        int closedPort;
        // Port 0 makes the system pick a free port; closing the socket right away leaves a port
        // that nothing listens on, so the primary address refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (KsefProxyStub proxy = new KsefProxyStub()) {
            AppContext.getInstance().getDatabase2().writeTriple("KSeFKonfig", "Adres", "http://127.0.0.1");
            AppContext.getInstance().getDatabase2().writeTriple("KSeFKonfig", "Port", String.valueOf(closedPort));
            // The secondary entries AdresDod and PortDod point at the running proxy.
            AppContext.getInstance().getDatabase2().writeTriple("KSeFKonfig", "AdresDod", "http://127.0.0.1");
            AppContext.getInstance().getDatabase2().writeTriple("KSeFKonfig", "PortDod", String.valueOf(proxy.getPort()));
            KsefClient2 client = new KsefClient2(Loggers.createConsole(), "SN-1", "5260250274");

            assertTrue(client.testConnection());
            // Exactly one request reached the proxy, so the connection test succeeded through the
            // secondary address with a single call there.
            assertEquals(1, proxy.getPaths().size());
        }
    }
}
