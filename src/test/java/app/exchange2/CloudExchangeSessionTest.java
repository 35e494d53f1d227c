/*
 * Runs datasync.ServerConnection, as made by SessionFactory.createExchange in Online mode, against
 * StoreServerStub. The stub is told which rows or record to answer a named command with, and it
 * records what the client sends. onlineExchangeWith connects a ServerSession to the stub's
 * loopback port before wrapping it in the exchange. Each test closes the stub through
 * try-with-resources and disconnects the exchange first.
 */
package app.exchange2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.connection.ChannelFactory;
import app.connection.Session2;
import app.dataexchange2.RegistrationOptions;
import app.dataexchange2.SessionFactory;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.session.ServerSession;
import app.session.ServerSessionFactory;
import app.version.Versions;
import datasync.ExchangeException;
import datasync.ServerConnection;
import stubs.storeserver.StoreServerStub;

/**
 * The exchange as the sync engine and the list export use it (datasync.ServerConnection made by
 * SessionFactory.createExchange), against the store-server stand-in: the VAT rates come in, a
 * customer goes out under the server command its caller's name stands for.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudExchangeSessionTest {

    @Test
    public void vatRatesComeInAndACustomerGoesOut() throws Exception {
        try (StoreServerStub server = new StoreServerStub()) {
            List<Struct> rates = new ArrayList<>();
            MapStruct rate = new MapStruct();
            rate.putString("Symbol", "A");
            rates.add(rate);
            // The stub answers the "ReadVatRates" command with this one row.
            server.setRows("ReadVatRates", rates);

            ServerConnection exchange = onlineExchangeWith(server);

            Cursor2 cursor = exchange.getVatRates();
            // The result of next() is not checked; if no row came, reading current() is what
            // fails.
            cursor.next();
            assertEquals("A", cursor.current().getString("Symbol"));

            MapStruct customer = new MapStruct();
            customer.putString("Nazwa", "Klient 1");
            exchange.sendCustomer(customer);
            // The stub keeps each record received per command name, so the sent customer can be
            // compared field by field.
            assertEquals("Klient 1", server.received("SendCustomer").get(0).getString("Nazwa"));

            exchange.disconnect();
        }
    }

    @Test
    public void aClosedPeriodWithADatedDetailRejectsTheDailyReport() throws Exception {
        try (StoreServerStub server = new StoreServerStub()) {
            // the server refuses the report: its period is closed, the period's date sent as a date
            MapStruct refusal = new MapStruct();
            // The refusal carries an error text and a date, so the client must read a date field
            // in the reply.
            refusal.putString("OkresZamknietyError", "Okres zamknięty");
            refusal.putDate("OkresZamknietyDataOkresu", new java.util.Date(1700000000000L));
            server.setRecord("SendDailyFiscalReport", refusal);

            ServerConnection exchange = onlineExchangeWith(server);

            // The exception's message must start with the server's error text.
            ExchangeException refused = assertThrows(ExchangeException.class, () -> exchange.sendDailyReport(new MapStruct()));
            assertTrue(refused.getMessage(), refused.getMessage().startsWith("Okres zamknięty"));

            exchange.disconnect();
        }
    }

    /** The online exchange over a session connected to the store-server stand-in. */
    private static ServerConnection onlineExchangeWith(StoreServerStub server) throws Exception {
        // A single endpoint points at the stub on this machine.
        Session2.Endpoint[] endpoints = {ChannelFactory.createEndpoint("127.0.0.1", server.getPort())};
        ServerSession session = ServerSessionFactory.create(endpoints, null, "StoreChainServer", "", 10, false,
                Versions.defaultVersion(), "Dbx", false, "", "", "", "");
        // The session is connected before it is handed to createExchange.
        session.connect();
        RegistrationOptions options = new RegistrationOptions(null, endpoints, "sklep", 1, "klucz", "", false);
        return SessionFactory.createExchange(session, 1,
                CloudExchangeSession.ExchangeMode.Online, new int[]{1, 0, 0}, "AndroPos", options);
    }
}
