/*
 * Runs Session2 and Channel2 against StoreServerStub on a local port, and each test closes the
 * stub through try-with-resources. The echo test connects a session, sends one struct and expects
 * the same field back. The iterator test reads a 250-row answer through the cursor in the answer
 * header. The refusal test asks ChannelFactory for a resource the stub refuses.
 */
package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.transport.XmlConverter;
import app.version.Versions;
import resource.protocol.ServiceMessage;
import stubs.storeserver.StoreServerStub;

/**
 * The store-server connection (Session2 over RemoteResource and the resource protocol) against the
 * store-server stand-in on 127.0.0.1 (the XML channel writes with android.util.Xml: Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class Session2Test {

    /**
     * Session2 takes an array of endpoints; here it holds a single one, on the stub's port.
     */
    private static Session2.Endpoint[] endpoints(StoreServerStub server) {
        return new Session2.Endpoint[]{ChannelFactory.createEndpoint("127.0.0.1", server.getPort())};
    }

    @Test
    public void echoRoundTripThroughStoreServer() throws Exception {
        try (StoreServerStub server = new StoreServerStub()) {
            // An anonymous subclass with no overrides.
            Session2 session = new Session2(endpoints(server), null, "StoreChainServer", "", null, "", null, "",
                    10, Versions.defaultVersion(), false, "Dbx") { };
            session.connect();
            assertTrue(session.isConnected());

            MapStruct params = new MapStruct();
            params.putString("NrKasy", "7");
            // The stub records each request under Echo, so the test checks both the answer and
            // what the server received.
            Struct answer = session.sendAndReceive(params, null);

            assertEquals("7", answer.getString("NrKasy"));
            assertEquals("7", server.received("Echo").get(0).getString("NrKasy"));
            session.closeConnection();
            assertFalse(session.isConnected());
        }
    }

    /** 250 rows come in three batches of at most 100; the cursor reads them all, in order. */
    @Test
    public void iteratorAnswerIsReadAcrossBatches() throws Exception {
        try (StoreServerStub server = new StoreServerStub()) {
            List<Struct> rows = new ArrayList<>();
            // Ids run from 1 to 250 so that the order can be checked by counting.
            for (int i = 1; i <= 250; i++) {
                MapStruct row = new MapStruct();
                row.putInteger("Id", i);
                rows.add(row);
            }
            // The rows are served for the function name the request puts under Function.
            server.setRows("ReadOperators", rows);
            Channel2 channel = ChannelFactory.createChannelWithKey("127.0.0.1", server.getPort(), "RemoteDataSource",
                    "StoreChainServer", "", XmlConverter.createStructFactory(), Versions.defaultVersion(), null,
                    10000, false, false, "Dbx", false);

            MapStruct request = new MapStruct();
            request.putString("Function", "ReadOperators");
            // A UdrIterator answer carries its rows through the header cursor, which reads the 100
            // + 100 + 50 batches as next() passes each one.
            ServiceMessage answer = channel.execute(request);
            assertEquals(ServiceMessage.DataKind.UdrIterator, answer.getType());
            Cursor2 cursor = answer.getHeader();
            int expected = 1;
            while (cursor.next()) {
                assertEquals(Integer.valueOf(expected++), cursor.current().getInteger("Id"));
            }
            // The counter starts at 1 and rises once per row, so 251 means all 250 rows came in
            // order.
            assertEquals(251, expected);
            channel.close();
        }
    }

    /** An unknown resource is refused at registration, and the session stays unconnected. */
    @Test
    public void unknownResourceIsRefused() throws Exception {
        try (StoreServerStub server = new StoreServerStub()) {
            try {
                // Registration runs inside createChannelWithKey, so the refusal comes from the
                // factory call itself, and fail is reached only if it returns.
                ChannelFactory.createChannelWithKey("127.0.0.1", server.getPort(), "OtherSource", "StoreChainServer", "",
                        XmlConverter.createStructFactory(), Versions.defaultVersion(), null, 10000, false, false, "Dbx", false);
                org.junit.Assert.fail("registration accepted");
            } catch (ResourceException expected) {
                // The stub's refusal is the cause of the ResourceException, and the test matches
                // its text.
                assertTrue(expected.getCause().getMessage().contains("Brak zasobu"));
            }
        }
    }
}
