/*
 * Exercises AndroPosDbHelper on the Robolectric application context and the code layered over it.
 * It checks schema creation at version 92 and the four default operator profiles. It also covers
 * PosDatabase2's group/key value storage and document numbering, named-parameter binding in
 * SqlHelper.query, and ProfileDao's per-profile config rows. Each test opens its own helper
 * through openHelper, and the helper creates the database on its first getWritableDatabase call.
 */
package app.devicedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import app.db.PosDatabase;
import app.db.PosDatabase2;
import app.db.exec.SqlHelper;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.Struct;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velmevan.IdFactories;

@RunWith(RobolectricTestRunner.class)
public class AndroPosDbHelperTest {

    /**
     * A single console logger serves both the helper and every PosDatabase2 built on it.
     */
    private final AppLogger logger = Loggers.createConsole();

    private AndroPosDbHelper openHelper() {
        Context context = RuntimeEnvironment.getApplication();
        return new AndroPosDbHelper(context, null, logger, null);
    }

    @Test
    public void createsVersion92WithDefaultProfilesAndPosDatabaseReadsAndSaves() throws Exception {
        AndroPosDbHelper helper = openHelper();
        // Opening the writable database is what runs creation; isCreated and the version are
        // checked only after it.
        SQLiteDatabase db = helper.getWritableDatabase();
        assertTrue(helper.isCreated());
        assertEquals(92, db.getVersion());

        // The profile names are checked in ProfileId order, so profile 2 is "Nadzorca", which the
        // parameter tests below rely on.
        helper.insertDefaultOperators(db, null, "");
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT Name FROM OperatorProfile ORDER BY ProfileId", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        assertEquals(List.of("Kasjer", "Nadzorca", "Menadżer", "Serwis"), names);

        PosDatabase2 pos = new PosDatabase2(helper, logger);
        // A key never written reads back as null.
        assertNull(pos.readKeyValue("DaneSklepu", "name"));
        pos.writeTriple("DaneSklepu", "name", "Sklep 'Pod Lipą'");
        // The second write to the same group and key must replace the first. Both values contain
        // single quotes, so they also show that quoted text is stored as given.
        pos.writeTriple("DaneSklepu", "name", "Sklep 'Pod Dębem'");
        assertEquals("Sklep 'Pod Dębem'", pos.readKeyValue("DaneSklepu", "name"));
    }

    @Test
    public void identifierParameterFindsItsRow() throws Exception {
        AndroPosDbHelper helper = openHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.insertDefaultOperators(db, null, "");
        MapStruct params = new MapStruct();
        // The id is passed as an identifier value holding int 2, not as a plain integer, to check
        // that this kind of value binds to :ProfileId.
        params.putIdentifier("ProfileId", IdFactories.create().ofInt(2));
        try (Cursor2 c = SqlHelper.query(db, "SELECT Name FROM OperatorProfile WHERE ProfileId = :ProfileId",
                ValueFactory.fromParams(params), Map.of("Name", Struct.FieldType.STRING))) {
            assertTrue(c.next());
            assertEquals("Nadzorca", c.current().getString("Name"));
        }
    }

    @Test
    public void nullParameterIsBoundAsSqlNull() throws Exception {
        AndroPosDbHelper helper = openHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.insertDefaultOperators(db, null, "");
        List<NamedValue> params = ValueFactory.newList();
        params.add(ValueFactory.createIntValue("ProfileId", 2));
        params.add(ValueFactory.createString("Name", null));
        // :Name occurs twice in the SQL. Bound to null, the IS NULL branch is true, so only the
        // ProfileId condition filters the row.
        try (Cursor2 c = SqlHelper.query(db, "SELECT Name FROM OperatorProfile WHERE ProfileId = :ProfileId AND (:Name IS NULL OR Name = :Name)",
                params, Map.of("Name", Struct.FieldType.STRING))) {
            assertTrue(c.next());
            assertEquals("Nadzorca", c.current().getString("Name"));
        }
    }

    @Test
    public void invoiceKindOneKeepsItsOwnCounterForTheMonth() throws Exception {
        PosDatabase2 pos = new PosDatabase2(openHelper(), logger);
        pos.updateNumbering(PosDatabase.DocumentType.dtInvoice, 1, 7);
        // A second update for the same kind replaces the counter with 8, and kind 0, never
        // updated, must still read 0.
        pos.updateNumbering(PosDatabase.DocumentType.dtInvoice, 1, 8);
        assertEquals(8, pos.findIntValue(PosDatabase.DocumentType.dtInvoice, 1));
        assertEquals(0, pos.findIntValue(PosDatabase.DocumentType.dtInvoice, 0));
    }

    @Test
    public void savingOneProfilesHideButtonsSettingLeavesTheOtherProfiles() throws Exception {
        AndroPosDbHelper helper = openHelper();
        // initialize must come before saveProfileConfig, which writes through the helper given
        // here.
        app.dataexchange.ProfileDao.initialize(helper);
        app.dataexchange.ProfileDao.saveProfileConfig(1, "authorities", "HideButtonsWithUnavailableAction", "1");
        app.dataexchange.ProfileDao.saveProfileConfig(2, "authorities", "HideButtonsWithUnavailableAction", "0");
        List<String> values = new ArrayList<>();
        try (Cursor c = helper.getWritableDatabase().rawQuery(
                "SELECT ParamValue FROM ProfileConfig WHERE ParamName = 'HideButtonsWithUnavailableAction' ORDER BY ProfileId", null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        // Ordering by ProfileId pairs "1" with profile 1 and "0" with profile 2, so each save must
        // touch only its own profile's row.
        assertEquals(List.of("1", "0"), values);
    }
}
