package app.dataexchange2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.catalog.OperatorProfile;
import app.catalog.Product;
import app.catalog.ProductGroup;
import app.catalog.UnitName;
import app.catalog.VatRate;
import app.db.PosDatabase;
import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import datasync.ExchangePropertyStore;
import datasync.ImportRecord;
import datasync.ServerConnection;
import datasync.SyncItem;
import datasync.SyncTimes;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.AppStartTest;

/**
 * The local side of the store-server exchange: the import buffer as the sync engine fills it (a
 * VAT rate, a unit and a product group read from the server; the products read by the buffer
 * itself through the server connection) is applied by app.dataexchange.DataExchangeImporter, and
 * the product shows in the local database with its unit, group, VAT rate and barcode, as the lists
 * and the sale read it. The server connection answers only the product read (ReadProductsByTime:
 * the rows after the last product id the buffer has); the protocol client can't be opened in a
 * test yet (RemoteDbxClient reads string ids that res/values/public.xml doesn't give).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalImportTest {

    /** The store server's product read: the rows of a higher Towid than the last one read. */
    private static ServerConnection productServer(final List<Struct> rows, final List<Integer> reads) {
        return (ServerConnection) java.lang.reflect.Proxy.newProxyInstance(LocalImportTest.class.getClassLoader(),
                new Class<?>[]{ServerConnection.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("openProductCursor")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    int lastTowId = (Integer) args[1];
                    reads.add(lastTowId);
                    ArrayList<Struct> after = new ArrayList<>();
                    for (Struct row : rows) {
                        if (row.getInteger("Towid") > lastTowId) {
                            after.add(row);
                        }
                    }
                    return RecordUtils.wrapList(after);
                });
    }

    private static Iterable<ImportRecord> one(ImportRecord.ImportEntityType type, MapStruct data) {
        return Collections.singletonList(new SyncItem(type, data, ImportRecord.ImportAction.UPDATE));
    }

    /** A product row as the store server sends it (ReadProductsByTime). */
    private static MapStruct serverProduct() {
        MapStruct row = new MapStruct();
        row.putInteger("Towid", 501);
        row.putInteger("TowId", 501);
        row.putInteger("Aktywny", 1);
        row.putDate("Zmiana", new Date());
        row.putString("Nazwa", "Woda mineralna 0,5 l");
        row.putString("Skrot", "Woda 0,5");
        row.putString("Indeks2", "");
        row.putInteger("Stawka", 23);
        row.putDecimal("CenaDetBrutto", new java.math.BigDecimal("2.49"));
        row.putInteger("JMid", 7);
        row.putInteger("Asid", 3);
        row.putInteger("TypTowaru", 0);
        row.putString("Kod", "5901234123457");
        row.putInteger("PoziomCen", 1);
        row.putTable("KodyDod", new ArrayTable(Struct.FieldType.STRUCT));
        return row;
    }

    @Test
    public void productFromTheServerIsSavedWithItsUnitGroupAndVatRate() throws Exception {
        TAppAndroPos app = AppStartTest.startModules();
        PosDatabase db = app.getDatabase();
        {
            List<Struct> products = new ArrayList<>();
            products.add(serverProduct());
            List<Integer> reads = new ArrayList<>();
            ServerConnection exchange = productServer(products, reads);

            // the engine and its importer as TAppAndroPos.getDataExchange makes them
            ExchangePropertyStore properties = new ExchangePropertyStore(db);
            app.dataexchange.DataExchangeImporter importer =
                    new app.dataexchange.DataExchangeImporter(db, properties, app.getLogger());
            DataExchangeImporter engine = (DataExchangeImporter) SessionFactory.createSession(app.getPrefs("DataExchange"),
                    exchange, db, 300, false, app.getLogger(), properties, importer);

            // the records the engine's importVatRates / importUnits / importProductGroups hand over
            ImportBuffer buffer = new ImportBuffer(engine, exchange, db, new SyncTimes(properties), false);
            MapStruct vat = new MapStruct();
            vat.putDecimal("Value", new java.math.BigDecimal(23));
            vat.putString("ExternalId", "23");
            vat.putBoolean("IsActive", Boolean.TRUE);
            vat.putString("Name", "A");
            buffer.addVatRates(one(ImportRecord.ImportEntityType.VAT_RATE, vat).iterator());
            MapStruct unit = new MapStruct();
            unit.putString("ExternalId", "7");
            unit.putString("Name", "szt.");
            unit.putInteger("Precission", 0);
            unit.putBoolean("IsActive", Boolean.TRUE);
            buffer.addUnitNames(one(ImportRecord.ImportEntityType.UNIT_NAME, unit).iterator());
            MapStruct group = new MapStruct();
            group.putInteger("GroupId", -1);
            group.putInteger("ItemCount", -1);
            group.putString("ExternalId", "3");
            group.putBoolean("IsActive", true);
            group.putBoolean("IsReadOnly", true);
            group.putString("Name", "Napoje");
            group.putBoolean("QuantityRequired", false);
            group.putBoolean("WeightRequired", false);
            group.putInteger("CustomerAge", 0);
            group.putBoolean("HiddenOnPanels", false);
            group.putBoolean("HiddenOnBiller", false);
            group.putBoolean("SerialNumberRequired", false);
            buffer.addProductGroups(one(ImportRecord.ImportEntityType.PRODUCT_GROUP, group).iterator());

            // no customers and no panel images changed on the server
            buffer.setCustomerReader(RecordUtils.wrapList(new ArrayList<Struct>()));
            buffer.setImages(RecordUtils.wrapList(new ArrayList<Struct>()));

            // a state screen (console, sale's status line) registered with the importer
            final List<String> shown = stateScreen(importer);

            importer.process(buffer);

            VatRate rate = db.getVatRates(false, true, true).getByExternalId("23");
            assertNotNull("VAT rate imported", rate);
            UnitName pieces = db.getUnitNames(false, true, true).findByCode("7");
            assertNotNull("unit imported", pieces);
            ProductGroup drinks = db.getProductGroupTree(false, false, true, false, false).findByCode("3");
            assertNotNull("group imported", drinks);

            Product product = db.buildSearchQuery("5901234123457", false);
            assertNotNull("product found by its barcode", product);
            assertEquals("Woda mineralna 0,5 l", product.getName());
            assertEquals("501", product.getExternalId());
            assertEquals(0, product.getPrice1().compareTo(decimal.Amounts.fromDecimal(new java.math.BigDecimal("2.49"))));
            assertEquals(pieces.getUnitNameId().intValue(), product.getUnitNameId());
            assertEquals(drinks.getGroupId(), product.getGroupId());
            assertEquals(rate.getVatRateId().intValue(), product.getVatRateId());
            // the import's progress reaches the registered screen
            assertTrue(shown.toString(), shown.contains("...Zaimportowano towary: 1"));
            // the first read starts before any product, the next one after the product read
            assertEquals(-1, reads.get(0).intValue());
            assertTrue(reads.contains(501));
        }
    }
    @Test
    public void operatorsGetTheProfileOfTheirRoleAndOnesNoLongerSentAreDeactivated() throws Exception {
        TAppAndroPos app = AppStartTest.startModules();
        PosDatabase db = app.getDatabase();
        // an operator an earlier import brought (external id 9)
        app.catalog.Operator earlier = new app.catalog.Operator();
        earlier.setExternalId("9");
        earlier.setLoginName("stary");
        earlier.setFamilyName("Nowak");
        earlier.setProfileId(1);
        earlier.setActive(true);
        earlier.setNumber(9);
        db.persist(earlier, false);

        List<Integer> reads = new ArrayList<>();
        ServerConnection exchange = productServer(new ArrayList<Struct>(), reads);
        ExchangePropertyStore properties = new ExchangePropertyStore(db);
        app.dataexchange.DataExchangeImporter importer =
                new app.dataexchange.DataExchangeImporter(db, properties, app.getLogger());
        DataExchangeImporter engine = (DataExchangeImporter) SessionFactory.createSession(app.getPrefs("DataExchange"),
                exchange, db, 300, false, app.getLogger(), properties, importer);
        ImportBuffer buffer = new ImportBuffer(engine, exchange, db, new SyncTimes(properties), false);
        // the record the engine's importOperators hands over: a manager (Rodzaj 2)
        MapStruct operator = new MapStruct();
        operator.putString("ExternalId", "12");
        operator.putString("LoginName", "anna");
        operator.putString("FirstName", "Anna");
        operator.putString("FamilyName", "Zielińska");
        operator.putInteger("Role", 2);
        operator.putInteger("Number", 12);
        operator.putString("IdCardCode", "");
        operator.putBoolean("IsActive", true);
        buffer.setOperators(one(ImportRecord.ImportEntityType.OPERATOR, operator).iterator());
        buffer.setCustomerReader(RecordUtils.wrapList(new ArrayList<Struct>()));
        buffer.setImages(RecordUtils.wrapList(new ArrayList<Struct>()));

        importer.process(buffer);

        app.catalog.CustomerList operators = db.getOperators(false, true, true);
        app.catalog.Operator anna = operators.findByName("12");
        assertNotNull("operator imported", anna);
        assertTrue(anna.isActive());
        int managerProfile = db.getOperatorProfiles()
                .findByKind(OperatorProfile.OperatorRole.Manager).getProfileId();
        assertEquals(managerProfile, anna.getProfileId());
        app.catalog.Operator old = operators.findByName("9");
        assertNotNull(old);
        assertTrue("an operator the server no longer sends is switched off", !old.isActive());
    }

    /** A state screen (console, sale's status line) registered with the importer: the lines it is shown. */
    public static List<String> stateScreen(app.dataexchange.DataExchangeImporter importer) {
        List<String> shown = new ArrayList<>();
        importer.addErrorListener(new datasync.ErrorListener() {
            @Override public void onExchangeEvent(ErrorEvent event) { shown.add(event.getMessage()); }
            @Override public void setWorking(boolean isOn) { }
            @Override public void setAvailable(boolean isOn) { }
            @Override public void setVisible(boolean isOn) { }
            @Override public void setConnectionBroken(boolean isBroken) { }
        }, false);
        return shown;
    }
}
