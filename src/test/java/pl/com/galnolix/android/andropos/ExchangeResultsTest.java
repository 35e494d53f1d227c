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
import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.storeserver.StoreServerStub;

/**
 * What the store-server exchange sends, as the server receives it: the sync engine of
 * app/dataexchange2, made as TAppAndroPos.getDataExchange makes it, over a server connection
 * that records each call and answers each document with its server id; and what its import makes
 * of the server's rows in the local database (products, gastro sets, discount levels). From the
 * start, the exchange, the registration and the remote database init run with the protocol client
 * against the store server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ExchangeResultsTest {

    private ActivityController<ActivitySale> screen;
    private final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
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

    /** The store server: records each call, answers by method name (null where no answer is given). */
    private ServerConnection answering(java.util.Map<String, java.util.function.Function<Object[], Object>> answers) {
        return (ServerConnection) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServerConnection.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return answers.containsKey(method.getName()) ? answers.get(method.getName()).apply(args) : null;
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
        db.countByTerminal(new app.receipt.FiscalReport(pos.getPos().getId(), 1, datetime.DateUtils.now(), 1, 1, 0, 1));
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
    public void aFrozenInventoryOfAProductWithoutAServerIdIsSent() throws Exception {
        sellBread();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        db.writeTriple("Wykazy", "DomyslnyMagazyn", "1");
        // the products' server ids blanked, as the remote database init starts by doing
        db.clearTable(PosDatabase.TableName.Product);
        app.receipt3.ReceiptEditor editor = new app.receipt3.ReceiptEditor(org.robolectric.RuntimeEnvironment.getApplication(), db,
                PosDatabase.DocumentType.dtFrozenInventory, TAppAndroPos.getLoyaltySessions());
        editor.addProduct(db.queryJoined(new app.filter.Filter[]{app.filter.ProductFilter.ofId(1)}), null,
                decimal.Amounts.parse("5"), decimal.Amounts.parse("3.50"), false, false);
        editor.getReceipt().setExportState(app.receipt.Receipt.ExportState.TO_EXPORT);
        editor.acceptReceipt(null);

        List<String> got = exportDocuments(engine());
        int inventory = got.indexOf("sendFrozenInventory");
        assertEquals(true, inventory >= 0);
        assertEquals(1, sent.get(inventory).getTable("Items").getCount());
    }

    /**
     * The maintenance menu's remote database init (its service tab; the cloud import runs the same
     * export) against the store server: each list goes out and keeps the id the server gives it, the
     * documents are put under this register (Basic/PosNo 2), and the products' stock goes out as the
     * opening document of the logged-in cashier, under the id the server gave her.
     */
    @Test
    public void theRemoteDatabaseInitFromTheMenuKeepsTheServersIdsAndSendsTheOpeningStock() throws Exception {
        MaintenanceScreensTest start = new MaintenanceScreensTest();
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
        try (StoreServerStub server = storeServer()) {
            ActivityMenuMaintenance menu = start.openMenu();
            menu.onBtnDbInitCloudDb(null);
            android.app.Dialog question = MaintenanceScreensTest.answerYes(null);
            GastroSaleScreenTest.waitFor(() -> AppStartTest.latestAlert() != question && AppStartTest.latestAlert().isShowing()
                    && !(AppStartTest.latestAlert() instanceof android.app.ProgressDialog));
            assertEquals(menu.getString(R.string.lt_dialog_mem_clo_expSuccess), AppStartTest.alertText(AppStartTest.latestAlert()));

            Struct sentCustomer = server.received("SendCustomer").get(0);
            assertEquals("Warszawa 00-950 Prosta 5 7 5260250995", String.join(" ", sentCustomer.getString("City"),
                    sentCustomer.getString("ZipCode"), sentCustomer.getString("Street"), sentCustomer.getString("House"),
                    sentCustomer.getString("Apartment"), sentCustomer.getString("Nip")));
            assertEquals(sentCustomer.getString("CustomerExtId"), db.loadDocumentHeader(customer.getId(), false).getExternalId());
            android.database.sqlite.SQLiteDatabase sql = TAppAndroPos.getInstance().getDbHelper().getReadableDatabase();
            assertEquals(0, android.database.DatabaseUtils.queryNumEntries(sql, "Product", "ExternalId = ''"));
            // the register's records, its log among them, are put under its entry (now number 2)
            assertEquals(0, android.database.DatabaseUtils.queryNumEntries(sql, "LogOperation", "PosId <> (SELECT PosId FROM Pos WHERE Number = 2)"));
            // the opening stock: the demo's five products in one part, then its last part
            List<Struct> parts = server.received("zapiszDokument");
            assertEquals(2, parts.size());
            assertEquals(5, parts.get(0).getTable("DocItems").getCount());
            assertEquals(server.received("SendOperator").get(0).getString("OperatorExtId"), parts.get(0).getString("OperatorExtId"));
            assertEquals(true, parts.get(1).getBoolean("LastPart"));
        }
    }

    /** A product row of the server (its columns as the server's product cursor gives them). */
    private static MapStruct serverProduct(int towId, String name, String price) {
        MapStruct row = new MapStruct();
        row.putInteger("Towid", towId);
        row.putInteger("Aktywny", 1);
        row.putDate("Zmiana", new java.util.Date());
        row.putString("Nazwa", name);
        row.putString("Indeks2", "");
        row.putInteger("Stawka", 5);
        row.putDecimal("CenaDetBrutto", new java.math.BigDecimal(price));
        return row;
    }

    /**
     * One import as each exchange run applies it: the engine's read steps named (e.g.
     * importDiscountLevels) fill its import buffer from the server's answers (by method name), the
     * buffer reads the server's products itself, and the importer applies it. The progress lines a
     * state screen is shown.
     */
    private List<String> importFromServer(java.util.Map<String, java.util.function.Function<Object[], Object>> answers,
                                          String... steps) throws Exception {
        TAppAndroPos pos = TAppAndroPos.getInstance();
        PosDatabase db = pos.getDatabase();
        ServerConnection server = answering(answers);
        datasync.ExchangePropertyStore properties = new datasync.ExchangePropertyStore(db);
        app.dataexchange.DataExchangeImporter importer = new app.dataexchange.DataExchangeImporter(db, properties, pos.getLogger());
        Object engine = app.dataexchange2.SessionFactory.createSession(pos.getPrefs("DataExchange"), server, db, 300, false,
                pos.getLogger(), properties, importer);
        java.lang.reflect.Field times = engine.getClass().getDeclaredField("configStore");
        times.setAccessible(true);
        Class<?> bufferType = Class.forName("app.dataexchange2.ImportBuffer");
        java.lang.reflect.Constructor<?> newBuffer = bufferType.getDeclaredConstructor(
                engine.getClass(), ServerConnection.class, PosDatabase.class, datasync.SyncTimes.class, boolean.class);
        newBuffer.setAccessible(true);
        Object buffer = newBuffer.newInstance(engine, server, db, times.get(engine), false);
        for (String step : steps) {
            java.lang.reflect.Method read = engine.getClass().getDeclaredMethod(step, bufferType);
            read.setAccessible(true);
            read.invoke(engine, buffer);
        }
        List<String> shown = app.dataexchange2.LocalImportTest.stateScreen(importer);
        importer.process((datasync.ImportTask) buffer);
        return shown;
    }

    /** The import of the server's products (and the set templates of the sets among them). */
    private void importProducts(java.util.Map<Integer, Struct> setTemplates, Struct... products) throws Exception {
        java.util.Map<String, java.util.function.Function<Object[], Object>> answers = new java.util.HashMap<>();
        // the products after the last one read
        answers.put("openProductCursor", args -> app.db.result.RecordUtils.wrapArray(java.util.Arrays.stream(products)
                .filter(p -> p.getInteger("Towid") > (Integer) args[1]).toArray(Struct[]::new)));
        answers.put("loadSetTemplate", args -> setTemplates.get((Integer) args[0]));
        importFromServer(answers);
    }

    private static app.catalog.Product product(String externalId) throws Exception {
        app.catalog.EntityList<?> found = TAppAndroPos.getInstance().getDatabase().buildSortedQuery(
                new PosDatabase.ProductColumn[]{PosDatabase.ProductColumn.ifAll}, PosDatabase.ProductColumn.ifProductId, false,
                app.filter.ProductFilter.ofExternalId(externalId));
        return found.size() == 0 ? null : (app.catalog.Product) found.get(0);
    }

    @Test
    public void productImportTakesTheServersPriceAndKeepsWhatWasSold() throws Exception {
        new ListScreensTest().startApp();
        // the bread as an earlier exchange brought it (the server's product 1001), 3 sold for 13.50
        TAppAndroPos.getInstance().getDbHelper().getWritableDatabase().execSQL(
                "UPDATE Product SET ExternalId = '1001', SoldAmount = 3, SoldValue = 13.50 WHERE ProductId = 1");

        importProducts(new java.util.HashMap<>(), serverProduct(1001, "Chleb pszenny", "4.90"));
        app.catalog.Product bread = product("1001");
        assertEquals(1, (int) bread.getProductId());
        assertEquals("4.90", bread.getPrice1().format("0.00"));
        // the sold totals stay
        assertEquals("3.000 13.50", bread.getSoldAmount().format("0.000") + " " + bread.getSoldValue().format("0.00"));
    }

    @Test
    public void aSetWhoseElementComesLaterInTheImportIsSavedWithIt() throws Exception {
        new ListScreensTest().startApp();
        // the set (product 101: type 0, lots 5, subtype 5) with one group of one element, product 102, sent after it
        MapStruct set = serverProduct(101, "Zestaw obiadowy", "25.00");
        set.putInteger("TypTowaru", 0);
        set.putInteger("PodTypTowaru", 5);
        set.putInteger("SledzPartii", 5);
        MapStruct element = new MapStruct();
        element.putInteger("Kolejnosc", 1);
        element.putInteger("TowIdProduktu", 102);
        element.putInteger("CenaZKartyTow", 0);
        MapStruct group = new MapStruct();
        group.putInteger("Kolejnosc", 1);
        group.putString("Nazwa", "Zupa");
        group.putDecimal("Ilosc", java.math.BigDecimal.ONE);
        group.putDecimal("Cena", java.math.BigDecimal.ZERO);
        group.putTable("TowarySkladnika", app.db.result.RecordUtils.createTable(element));
        MapStruct template = new MapStruct();
        template.putTable("SkladnikiWzorca", app.db.result.RecordUtils.createTable(group));
        java.util.Map<Integer, Struct> templates = new java.util.HashMap<>();
        templates.put(101, template);

        importProducts(templates, set, serverProduct(102, "Rosół", "8.00"));
        app.catalog.Product imported = product("101");
        assertEquals("Zestaw obiadowy", imported.getName());
        app.catalog.MelviLixComponent soup = imported.getMelviLix().get(0);
        assertEquals("Zupa", soup.getName());
        assertEquals(product("102").getProductId(), soup.getItems().get(0).getProductId());
    }

    @Test
    public void aCountryImportedIsTheOneACustomerAddedOnTheCustomersScreenTakes() throws Exception {
        ListScreensTest lists = new ListScreensTest();
        lists.startApp();
        // the server's country 49 (its currency not sent)
        MapStruct germany = new MapStruct();
        germany.putInteger("KrajId", 49);
        germany.putString("Nazwa", "Niemcy");
        germany.putString("Kod", "DE");
        germany.putInteger("Aktywny", 1);
        germany.putInteger("walid", null);
        MapStruct countries = new MapStruct();
        countries.putTable("Kraje", app.db.result.RecordUtils.createTable(germany));
        java.util.Map<String, java.util.function.Function<Object[], Object>> answers = new java.util.HashMap<>();
        answers.put("loadStruct", args -> countries);
        importFromServer(answers, "importCountries");

        // the customer form's country list, the customer saved with the country picked there
        lists.menu.onBtnListCustomers(null);
        pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers customers =
                ListEditTest.started(pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers.class);
        customers.onBtnAddCustomer(null);
        GastroSaleScreenTest.idle();
        AppStartTest.shownDialog(customers).findViewById(R.id.btn_numkbd_OK).performClick();
        GastroSaleScreenTest.idle();
        android.app.Dialog form = AppStartTest.shownDialog(customers);
        android.widget.Spinner country = form.findViewById(R.id.lt_dlg_cs_sp_country);
        assertEquals("Niemcy", String.valueOf(country.getAdapter().getItem(1)));
        country.setSelection(1);
        ((android.widget.TextView) form.findViewById(R.id.lt_dlg_cs_tvName)).setText("Firma DE");
        ((android.widget.TextView) form.findViewById(R.id.lt_dlg_cs_tvCity)).setText("Berlin");
        ListEditTest.ok(form);
        assertEquals(1, android.database.DatabaseUtils.longForQuery(TAppAndroPos.getInstance().getDbHelper().getReadableDatabase(),
                "SELECT COUNT(*) FROM Customer C JOIN Country K ON K.CountryId = C.CountryId WHERE C.Name = 'Firma DE' AND K.ExternalId = '49'", null));
    }

    @Test
    public void discountLevelsTheServerNoLongerSendsAreZeroedOnce() throws Exception {
        new ListScreensTest().startApp();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // three local levels of 5 %, the server sends the first two (it counts them from 0) at 10 and 20 %
        for (int level = 1; level <= 3; level++) {
            app.catalog.DiscountLevel local = new app.catalog.DiscountLevel();
            local.setId(level);
            local.setDiscountRate(decimal.Amounts.fromInt(5));
            db.countByCategory(local, true);
        }
        Struct[] levels = new Struct[2];
        for (int level = 0; level < 2; level++) {
            MapStruct row = new MapStruct();
            row.putInteger("LevelNumber", level);
            row.putDecimal("DiscountValue", new java.math.BigDecimal(10 * (level + 1)));
            levels[level] = row;
        }
        java.util.Map<String, java.util.function.Function<Object[], Object>> answers = new java.util.HashMap<>();
        answers.put("getDiscountLevels", args -> app.db.result.RecordUtils.wrapArray(levels));

        List<String> shown = importFromServer(answers, "importDiscountLevels");
        app.catalog.DiscountLevelList saved = db.getDiscountLevels(false, true, true);
        assertEquals("10.00 20.00 0.00", saved.findById(1).getDiscountRate().format("0.00") + " "
                + saved.findById(2).getDiscountRate().format("0.00") + " " + saved.findById(3).getDiscountRate().format("0.00"));
        assertEquals(Arrays.asList("...Zaimportowano poziomy rabatowe: 2", "...Wyzerowano poziomy rabatowe: 1"),
                shown.stream().filter(line -> line.contains("poziomy rabatowe")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void theCloudLoginHandsOnTheAccountTypeKsefSettingsAndTransmissionStop() throws Exception {
        AppStartTest.startModules();
        TAppAndroPos pos = TAppAndroPos.getInstance();
        // the cloud server's answer to the login: a 'KSeF only' account (service 1), its KSeF settings, transmission stopped
        MapStruct ksef = new MapStruct();
        ksef.putString("KSeFKonfig:Adres", "http://127.0.0.1");
        MapStruct login = new MapStruct();
        login.putBoolean("WynikInicjacji", true);
        login.putInteger("SubskrypcjaUsluga", 1);
        login.putBoolean("TransmisjaStop", true);
        login.putStruct("KsefKonfig", ksef);
        MapStruct key = new MapStruct();
        key.putString("KluczHasla", "K1");
        app.session.ServerSession session = (app.session.ServerSession) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{app.session.ServerSession.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isConnected": return true;
                        case "restoreState": return key;
                        case "storeSettings": return login;
                        case "createSearch": return new MapStruct();
                        case "getStatistics": return app.version.Versions.of(7, 9, 67, 151);
                        default: return null;
                    }
                });
        // the server connection as TAppAndroPos.getDataExchange makes it; open() starts each exchange run
        app.dataexchange2.RegistrationOptions options = new app.dataexchange2.RegistrationOptions();
        ServerConnection exchange = app.dataexchange2.SessionFactory.createExchange(session, options.getCashRegisterNo(),
                app.exchange2.CloudExchangeSession.ExchangeMode.Online, pos.getVersion().toArray(), pos.getVariant(), options);
        Struct account = exchange.open().getStruct("UdrInitCloudConnection");

        // what the run reads from it: the account type, the KSeF settings it stores, the server's stop
        assertEquals(app.dataexchange2.RemoteAccountType.TylkoKsef, app.dataexchange2.RemoteAccountType.fromInfo(account));
        assertEquals("http://127.0.0.1", account.getStruct("KsefKonfig").getString("KSeFKonfig:Adres"));
        assertEquals(true, account.getBoolean("TransmisjaStop"));
    }

    @Test
    public void theShopsOwnIdComingBackUnchangedLeavesTheImportTimes() throws Exception {
        new ListScreensTest().startApp();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        // the shop (id 200 on the server) as an earlier exchange saved it, its products imported up to a day
        db.writeTriple("DaneSklepu", "sklepid", "200");
        datasync.SyncTimes times = new datasync.SyncTimes(new datasync.ExchangePropertyStore(db));
        datetime.CalendarDate imported = datetime.DateUtils.parseCompact("20261201120000000");
        times.writeTime(datasync.SyncTimes.SyncTimeKey.t01_Products, imported);
        // the server's company record, the same shop id
        MapStruct company = new MapStruct();
        for (String field : new String[]{"Name", "BankAccount", "BankName", "City", "Nip", "PhoneNumber", "Street", "House",
                "Apartment", "ZipCode"})
            company.putString(field, "");
        company.putInteger("Number", 1);
        company.putInteger("SklepId", 200);
        java.util.Map<String, java.util.function.Function<Object[], Object>> answers = new java.util.HashMap<>();
        answers.put("getCompanyData", args -> company);

        importFromServer(answers, "importCompany");
        // no new import of everything: the products' import time stays
        assertEquals(imported.formatCompact(), times.getTime(datasync.SyncTimes.SyncTimeKey.t01_Products).formatCompact());
    }

    /** The server's customer order 777 (type 49) by its cashier 5: 2 of product 1001, in the given status (OPCJA1). */
    private static Struct serverOrder(int status, String changed) throws Exception {
        MapStruct line = new MapStruct();
        line.putInteger("TOWID", 1001);
        line.putInteger("KOLEJNOSC", 1);
        line.putDecimal("ILOSCPLUS", new java.math.BigDecimal(2));
        line.putDecimal("CENAPORAB", new java.math.BigDecimal("4.00"));
        MapStruct header = new MapStruct();
        header.putInteger("UZID", 5);
        header.putInteger("OPCJA1", status);
        header.putDate("ZMIANA", datetime.DateUtils.parseCompact(changed).toDate());
        MapStruct order = new MapStruct();
        order.putInteger("TypDokumentu", 49);
        order.putInteger("DokId", 777);
        order.putString("NrDok", "ZK 7/2026");
        order.putDate("CzasDokumentu", datetime.DateUtils.parseCompact(changed).toDate());
        order.putTable("TekstDok", app.db.result.RecordUtils.createTable());
        order.putTable("PozDok", app.db.result.RecordUtils.createTable(line));
        order.putStruct("Dok", header);
        return order;
    }

    /**
     * The exchange's document import (importDocuments, each run) saves a customer order under the
     * server's id, so that the order's next change on the server updates its status in place.
     */
    @Test
    public void anImportedOrderKeepsTheServersIdAndItsNextChangeUpdatesItsStatus() throws Exception {
        new ListScreensTest().startApp();
        TAppAndroPos pos = TAppAndroPos.getInstance();
        PosDatabase db = pos.getDatabase();
        pos.getDbHelper().getWritableDatabase().execSQL("UPDATE Product SET ExternalId = '1001' WHERE ProductId = 1");
        app.catalog.Operator cashier = db.getOperators(false, true, true).findById(1);
        cashier.setExternalId("5");
        db.persist(cashier, false);
        app.db.result.Table[] order = new app.db.result.Table[1];
        app.db.result.Table none = app.db.result.RecordUtils.createTable();
        java.util.Map<String, java.util.function.Function<Object[], Object>> answers = new java.util.HashMap<>();
        // the orders query (type 49) gets the order, the frozen receipts' query none
        answers.put("fetchDocuments", args -> {
            MapStruct documents = new MapStruct();
            documents.putTable("Dokumenty", ((Struct) args[0]).getTable("TypyDok").getRow(0).equals(49) ? order[0] : none);
            return documents;
        });
        datasync.ExchangePropertyStore properties = new datasync.ExchangePropertyStore(db);
        Object engine = app.dataexchange2.SessionFactory.createSession(pos.getPrefs("DataExchange"), answering(answers), db, 300,
                false, pos.getLogger(), properties, new app.dataexchange.DataExchangeImporter(db, properties, pos.getLogger()));
        java.lang.reflect.Method importDocuments = engine.getClass().getDeclaredMethod("importDocuments");
        importDocuments.setAccessible(true);

        order[0] = app.db.result.RecordUtils.createTable(serverOrder(PosDatabase.OrderStatus.os0_Waiting.getValue(), "20261214100000000"));
        importDocuments.invoke(engine);
        order[0] = app.db.result.RecordUtils.createTable(serverOrder(PosDatabase.OrderStatus.os2_Accepted.getValue(), "20261214110000000"));
        importDocuments.invoke(engine);

        int saved = db.getReceiptIdByExternalId(777, PosDatabase.DocumentType.dtOrderFromCustomer, true, true);
        app.receipt.Receipt imported = pos.getDatabase2().getDocumentAt(saved, pos.getPos().getId());
        assertEquals("ZK 7/2026 " + PosDatabase.OrderStatus.os2_Accepted, imported.getLabel() + " " + imported.getReceiptType());
    }

    /** The store server's account SKLEP1 (exchange key "klucz") with its shop and the given products; the settings point at it. */
    private static StoreServerStub storeServer(Struct... products) throws Exception {
        StoreServerStub server = new StoreServerStub();
        server.addAccount("SKLEP1", "klucz");
        MapStruct shop = new MapStruct();
        for (String field : new String[]{"Name", "BankAccount", "BankName", "City", "Nip", "PhoneNumber", "Street", "House",
                "Apartment", "ZipCode"})
            shop.putString(field, "");
        shop.putInteger("Number", 1);
        server.setRecord("ReadShopInfo", shop);
        server.setRows("ReadProductsByTime", Arrays.asList(products));
        TAppAndroPos pos = TAppAndroPos.getInstance();
        pos.getSettings().writeString("DataExchange", "Host", "127.0.0.1:" + server.getPort());
        pos.getSettings().writeString("Basic", "AccountName", "SKLEP1");
        pos.getSettings().writeString("Basic", "PosNo", "2");
        pos.getSettings().writeString("DataExchange", "ExchangeKey", "klucz");
        pos.getSettings().flush();
        return server;
    }

    /**
     * The exchange runs in the background from the start while its switch is on (as the PC-Market
     * wizard and the cloud login leave it, then restart the modules): its engine, made by
     * getDataExchange over the store server, runs at once (the server's product comes in, the
     * sold receipt goes out); the sale screen's sync key runs it again at once, as the maintenance
     * menu's does; the modules' stop ends it, so that the next start makes it anew from the settings
     * then saved.
     */
    @Test
    public void theExchangeRunsFromTheStartAgainFromTheSyncKeyAndStopsWithTheModules() throws Exception {
        android.content.Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(org.robolectric.RuntimeEnvironment.getApplication());
        TAppAndroPos pos = TAppAndroPos.getInstance();
        try (StoreServerStub server = storeServer(serverProduct(1001, "Bułka kajzerka", "0.90"))) {
            pos.getSettings().writeBoolean("DataExchange", "IsEnabled", true);
            pos.getSettings().flush();
            screen = GastroSaleScreenTest.openSale(saleIntent);
            SalePaymentTest.sellBreadPaidWith(screen.get(), "Gotówka");
            app.catalog.Operator cashier = pos.getDatabase().getOperators(false, true, true).findById(1);
            cashier.setExternalId("5");
            pos.getDatabase().persist(cashier, false);

            // the start's module step, as a restart of the modules runs it: a run, then a wait of 5 minutes
            pos.initModules(AppStartTest.QUIET, null, false, true);
            GastroSaleScreenTest.waitFor(() -> server.received("StopDbxSession").size() == 1 && !pos.getDataExchange().isRunning());
            assertEquals("Bułka kajzerka", product("1001").getName());
            // the shift's opening document and the receipt
            assertEquals(2, server.received("zapiszDokument").size());
            screen.get().handleKeyAction(app.buttons.SaleButton.btn_sale_A1, app.buttons.ActionType.actn_SyncData, "");
            GastroSaleScreenTest.waitFor(() -> server.received("StopDbxSession").size() == 2);
            assertEquals(2, server.received("clPosInitExchangeSession").size());

            datasync.ActivityObserverHub engine = pos.getDataExchange();
            pos.shutdownModules();
            assertEquals(false, engine.isActive());
            assertEquals(false, pos.getDataExchange() == engine);
        }
    }

    /**
     * The cloud screen's registration (QualaTraFragment.startRegistration) starts the data exchange
     * of the register (the server's clPosStartDataExchange), not the per-run exchange login.
     */
    @Test
    public void theRegistrationStartsTheRegistersDataExchange() throws Exception {
        AppStartTest.startModules();
        try (StoreServerStub server = storeServer()) {
            app.dataexchange2.ServerRegistration.StartResult result = app.dataexchange2.ServerRegistration.registerWithServer(
                    new app.dataexchange2.RegistrationOptions(), null, TAppAndroPos.getInstance());
            assertEquals(true, result.started);
            Struct started = server.received("clPosStartDataExchange").get(0);
            assertEquals("SKLEP1 2", started.getString("NazwaKonta") + " " + started.getInteger("NrKasy"));
            assertEquals(0, server.received("clPosInitExchangeSession").size());
        }
    }
}
