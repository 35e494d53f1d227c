package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.catalog.Customer;
import app.db.PosDatabase;
import app.db.result.MapStruct;
import app.db.result.Struct;
import datasync.ServerConnection;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * What the store-server exchange sends, as the server receives it: the sync engine of
 * app/dataexchange2, made as TAppAndroPos.getDiscountRules makes it, over a server connection
 * that records each call (the protocol client, RemoteDbxClient, reads string ids that
 * res/values/public.xml doesn't give) and answers each document with its server id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ExchangeResultsTest {

    private ActivityController<ActivitySale> screen;
    private final List<String> calls = new ArrayList<>();
    private final List<Struct> sent = new ArrayList<>();

    @After
    public void closeScreen() throws Exception {
        GastroSaleScreenTest.closeSale(screen);
    }

    /** The demo cashier sells the bread for cash; the cashier came from the server (external id 5). */
    private void sellBread() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        SalePaymentTest.sellBreadPaidWith(screen.get(), "Gotówka");
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        app.catalog.Operator cashier = db.getOperators(false, true, true).findById(1);
        cashier.setExternalId("5");
        db.persist(cashier, false);
    }

    /** The store server: records each call and what it got, answers each with the server's id under that key. */
    private ServerConnection server(String idKey, String id) {
        return (ServerConnection) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServerConnection.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    sent.add((Struct) args[0]);
                    MapStruct answer = new MapStruct();
                    answer.putString(idKey, id);
                    return answer;
                });
    }

    /** The engine over the recording server, its server's version read as at the start of a run. */
    private Object engine() throws Exception {
        TAppAndroPos pos = TAppAndroPos.getInstance();
        PosDatabase db = pos.getDatabase();
        ServerConnection server = server("ExtDokId", "700");
        datasync.ExchangePropertyStore properties = new datasync.ExchangePropertyStore(db);
        Object engine = app.dataexchange2.SessionFactory.createSession(pos.getPrefs("DataExchange"), server, db, 300, false,
                pos.getLogger(), properties, new app.dataexchange.DataExchangeImporter(db, properties, pos.getLogger()));
        java.lang.reflect.Constructor<?> info = Class.forName("app.dataexchange2.DataExchangeImporter$ServerInfo")
                .getDeclaredConstructor(engine.getClass(), Struct.class);
        info.setAccessible(true);
        MapStruct init = new MapStruct();
        init.putString("ServerVersion", "7.9.67.151");
        init.putStruct("SCServerConfigParams", new MapStruct());
        java.lang.reflect.Field serverInfo = engine.getClass().getDeclaredField("serverInfo");
        serverInfo.setAccessible(true);
        serverInfo.set(engine, info.newInstance(engine, init));
        return engine;
    }

    /** One export of the documents, as each exchange run makes it: the calls the server got. */
    private List<String> exportDocuments(Object engine) throws Exception {
        calls.clear();
        sent.clear();
        java.lang.reflect.Method export = engine.getClass().getDeclaredMethod("exportReceipts");
        export.setAccessible(true);
        export.invoke(engine);
        return new ArrayList<>(calls);
    }

    @Test
    public void documentsAreSentWithTheirDailyReportOnceAndNotAgain() throws Exception {
        sellBread();
        // the day closed: its daily report (number 1, the one the receipt was sold under) saved as the report key saves it
        TAppAndroPos pos = TAppAndroPos.getInstance();
        PosDatabase db = pos.getDatabase();
        db.countByTerminal(new app.receipt.FiscalReport(pos.getAppStatus().getId(), 1, datetime.DateUtils.now(), 1, 1, 0, 1));
        db.writeTriple("-", "FiscalReportLastNum", "1");
        SalePaymentTest.sellBreadPaidWith(screen.get(), "Gotówka");

        Object engine = engine();
        // the shift's opening document and the first receipt, their daily report, then the next day's receipt
        assertEquals(Arrays.asList("sendDocument", "sendDocument", "sendDailyReport", "sendDocument"), exportDocuments(engine));
        assertEquals(1, (int) sent.get(1).getInteger("Type"));
        assertEquals("4.5", sent.get(1).getBigDecimal("PaidInPos").toString());
        // the first receipt, sold before any daily report was made, falls in the first one, as saved
        assertEquals(1, (int) sent.get(1).getInteger("PrinterReportNumber"));
        assertEquals(1, (int) sent.get(2).getInteger("Number"));
        assertEquals(2, (int) sent.get(3).getInteger("PrinterReportNumber"));
        // each document keeps the server's id of it
        assertEquals(700, pos.getDatabase2().getDocumentAt((Integer) sent.get(3).getInteger("SystemNumber"), -1).getExternalId());
        // the next exchange finds nothing new to send
        assertEquals(Arrays.asList(), exportDocuments(engine));
    }

    @Test
    public void documentsOfThePeriodTheServerClosedAreNotSent() throws Exception {
        sellBread();
        // the server's end of the closed period (imported by the exchange's settings step): tomorrow
        datetime.CalendarDate end = datetime.DateUtils.now();
        end.addDays(1);
        TAppAndroPos.getInstance().getDatabase().writeTriple("PCM", "pcmparKoniecOkresuZamknietego", end.format2("yyyyMMddHHmmss"));
        assertEquals(Arrays.asList(), exportDocuments(engine()));
    }

    @Test
    public void theRemoteDatabaseInitSendsEachCustomerAndKeepsTheServersId() throws Exception {
        ListScreensTest start = new ListScreensTest();
        start.startApp();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        Customer customer = new Customer();
        customer.setName("Hurtownia Testowa");
        customer.setTown("Warszawa");
        customer.setPostalCode("00-950");
        customer.setStreet("Prosta");
        customer.setHouse("5");
        customer.setApartmentNo("7");
        customer.setNip("5260250995");
        db.countByCategory(customer, false);
        // the init's customers step (RemoteDbInitializer.exportAll, after the server's lists are cleared)
        app.dataexchange2.RemoteDbInitializer init =
                new app.dataexchange2.RemoteDbInitializer(start.menu, db, TAppAndroPos.getInstance().getLogger());
        java.lang.reflect.Method exportCustomers = init.getClass().getDeclaredMethod("exportCustomers",
                ServerConnection.class, app.progress.ProgressListener.class);
        exportCustomers.setAccessible(true);
        exportCustomers.invoke(init, server("CustomerExtId", "901"), AppStartTest.QUIET);

        assertEquals(Arrays.asList("sendCustomer"), calls);
        Struct sentCustomer = sent.get(0);
        assertEquals("Warszawa", sentCustomer.getString("City"));
        assertEquals("00-950", sentCustomer.getString("ZipCode"));
        assertEquals("Prosta", sentCustomer.getString("Street"));
        assertEquals("5", sentCustomer.getString("House"));
        assertEquals("7", sentCustomer.getString("Apartment"));
        assertEquals("5260250995", sentCustomer.getString("Nip"));
        assertEquals("901", db.loadDocumentHeader(customer.getId(), false).getExternalId());
    }
}
