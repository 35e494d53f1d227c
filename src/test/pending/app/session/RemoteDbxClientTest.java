package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.connection.ChannelFactory;
import app.connection.Session2;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.version.Versions;
import stubs.storeserver.StoreServerStub;

/**
 * The store-server session as the registration opens it (ServerSessionFactory, resource
 * "StoreChainServer"), against the store-server stand-in on 127.0.0.1: a receipt goes out, the
 * operators come back as an iterator read in batches.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDbxClientTest {

    private static ServerSession open(StoreServerStub server) throws Exception {
        ServerSession session = ServerSessionFactory.create(
                new Session2.Endpoint[]{ChannelFactory.createEndpoint("127.0.0.1", server.getPort())}, null,
                "StoreChainServer", "", 10, false, Versions.defaultVersion(), "Dbx", false, "", "", "", "");
        session.connect();
        return session;
    }

    @Test
    public void receiptGoesOutAndOperatorsComeBackInBatches() throws Exception {
        try (StoreServerStub server = new StoreServerStub()) {
            List<Struct> operators = new ArrayList<>();
            for (int i = 1; i <= 150; i++) {
                MapStruct op = new MapStruct();
                op.putInteger("Id", i);
                op.putString("Nazwa", "Kasjer " + i);
                operators.add(op);
            }
            server.setRows("ReadOperators", operators);

            ServerSession session = open(server);
            assertTrue(session.isConnected());

            MapStruct receipt = new MapStruct();
            receipt.putString("NrParagonu", "P/1");
            session.decodeBody(receipt);
            assertEquals(1, server.received("SendReceipt").size());
            assertEquals("P/1", server.received("SendReceipt").get(0).getString("NrParagonu"));

            Cursor2 cursor = session.getMessage();
            int count = 0;
            String last = null;
            while (cursor.next()) {
                count++;
                last = cursor.current().getString("Nazwa");
            }
            assertEquals(150, count);
            assertEquals("Kasjer 150", last);
            assertEquals("authorities_mPos", server.received("ReadOperators").get(0).getString("paramGroup"));

            session.closeConnection();
            assertFalse(session.isConnected());
        }
    }
}
