package app.session;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.connection.ChannelFactory;
import app.connection.Session2;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.version.Versions;
import stubs.storeserver.StoreServerStub;

/**
 * The store-server session as the registration opens it (ServerSessionFactory, resource
 * "StoreChainServer"), against the store-server stand-in on 127.0.0.1: a receipt goes out, the
 * operators come back.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDbxClientTest {

    @Test
    public void receiptGoesOutAndOperatorsComeBack() throws Exception {
        try (StoreServerStub server = new StoreServerStub()) {
            MapStruct op = new MapStruct();
            op.putString("Nazwa", "Kasjer 1");
            server.setRows("ReadOperators", Collections.singletonList(op));
            ServerSession session = ServerSessionFactory.create(
                    new Session2.Endpoint[]{ChannelFactory.createEndpoint("127.0.0.1", server.getPort())}, null,
                    "StoreChainServer", "", 10, false, Versions.defaultVersion(), "Dbx", false, "", "", "", "");
            session.connect();

            MapStruct receipt = new MapStruct();
            receipt.putString("NrParagonu", "P/1");
            session.decodeBody(receipt);
            assertEquals("P/1", server.received("SendReceipt").get(0).getString("NrParagonu"));

            Cursor2 cursor = session.getMessage();
            cursor.next();
            assertEquals("Kasjer 1", cursor.current().getString("Nazwa"));
            assertEquals("authorities_mPos", server.received("ReadOperators").get(0).getString("paramGroup"));
            session.closeConnection();
        }
    }
}
