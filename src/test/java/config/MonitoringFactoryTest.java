/*
 * Checks the audit log that MonitoringFactory.start installs on a fresh database. It checks that
 * the startup operation type 2000 is defined in LogTypeDef. An event for a registered operation
 * must give one LogOperation row carrying the model's tree and selection ids, the MPOS
 * application, the module, the operation and the text. An event for an operation type that was
 * never registered must write nothing.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.PosDatabase2;
import app.devicedb.AndroPosDbHelper;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import velmevan.IdFactories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The audit log as the start installs it: the known operation types are defined in LogTypeDef,
 * and an event of a registered operation is written to LogOperation with the POS, the operator,
 * the application, the module and the operation; an operation nobody registered leaves no row.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringFactoryTest {

    private final AppLogger logger = Loggers.createConsole();

    /**
     * Runs a one-value query and returns the first column of its first row.
     */
    private static int count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void registeredOperationIsWrittenToTheLogTables() throws Exception {
        // getWritableDatabase creates the schema in Robolectric's application context.
        AndroPosDbHelper helper = new AndroPosDbHelper(RuntimeEnvironment.getApplication(), null, logger, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        MonitoringModel model = MonitoringFactory.start(new PosDatabase2(helper, logger), logger);
        // start must have defined operation type 2000 in LogTypeDef.
        assertTrue(count(db, "SELECT COUNT(*) FROM LogTypeDef WHERE TypeId = 2000") == 1);

        model.setTree(IdFactories.create().ofInt(3));
        // The tree id 3 and the selection id 7 become PosId and OperatorId in the row, as checked
        // below.
        model.setSelection(IdFactories.create().ofInt(7));
        // The startup event is logged as OperationTypeId 2000 with "Start programu" as its
        // description.
        model.addEntry(Modules.ModuleCatalog.undefinedDevice, Modules.EventRegistry.startup, "Start programu");
        model.addEntry(Modules.ModuleCatalog.undefinedDevice,
                MonitoringFactory.createExtendedTable(2999, "Nieznana", "X", "Nieznana", "", Modules.DeviceTypes.MPOS), "pominięta");

        try (Cursor c = db.rawQuery("SELECT PosId, OperatorId, AppTypeId, ModuleTypeId, OperationTypeId, AdditionalDesc FROM LogOperation", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(3, c.getInt(0));
            assertEquals(7, c.getInt(1));
            assertEquals(Modules.DeviceTypes.MPOS.getId(), c.getInt(2));
            assertEquals(Modules.ModuleCatalog.undefinedDevice.getId(), c.getInt(3));
            assertEquals(2000, c.getInt(4));
            assertEquals("Start programu", c.getString(5));
        }
    }

    @Test
    public void failureToRecordAnEventIsLoggedAsASentence() {
        // The message key must resolve to this Polish sentence.
        assertEquals("Niepowodzenie podczas rejestrowania zdarzenia",
                Messages.getInstance().getString("TMonLogger.Niepowodzenie_podczas_rejestrowania_zdarzenia"));
    }
}
