/*
 * Stores name/value rows in a local SQLite database with four tables of identical layout, chosen
 * by SerialTable, and reads them back as cursors or SerialRecord objects. The nested helper
 * creates the tables and a StructureVersion table, and on upgrade adds whichever tables the
 * recorded version lacks. Operations open the database through the helper and keep the handle in
 * the shared db field. storeChecksum writes a DesFacade digest of the protected rows as a _sum
 * row, and verifyChecksum recomputes it with the same key. The caller owns and closes any cursor
 * returned by findEntry or findAll.
 */
package app.serial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.ui.AppContext;

import crypto.des.CryptException;
import crypto.des.DesFacade;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;

import device2.DeviceTypeDetector;

import fiscal.text.StringUtils;

import java.util.logging.Level;

/** Represents storage of serial numbers */
public class SerialStore {

    public enum SerialTable {
        Serial ("serial"),
        SerialCloud ("serialCloud"),
        SerialRalteDex ("serialRalteDex"),
        SerialElzab ("serialElzab");

        private final String tableName;

        private SerialTable(String tableName) {
            this.tableName = tableName;
        }
    }

    /**
     * Values that loadRecord gathers from up to three rows: the row named by the serial number and
     * its _DataDemo and _IloscStanowisk companions.
     */
    public class SerialRecord {

        private CalendarDate expirationDate;
        private CalendarDate demoDate;
        private int stationCount;
        private String serial;

        SerialRecord(String serial, CalendarDate expDate, CalendarDate dataDemo, int iloscStanowisk) {
            this.serial = serial;
            this.expirationDate = expDate;
            this.demoDate = dataDemo;
            this.stationCount = iloscStanowisk;
        }

        /**
         * @return the expirationDate
         */
        public CalendarDate getExpirationDate() {
            return expirationDate;
        }

        /**
         * @return the demoDate
         */
        public CalendarDate getDemoDate() {
            return demoDate;
        }

        /**
         * @return the stationCount
         */
        public int getStationCount() {
            return stationCount;
        }

        /**
         * @return the serial
         */
        public String getSerial() {
            return serial;
        }
    }

    private final Context context;
    /**
     * Opens and closes the database; each method fetches a writable handle from it.
     */
    private SerialDbHelper helper;
    private SQLiteDatabase db;

    SerialStore(Context context) {
        this.context = context;
        helper = new SerialDbHelper(context);
    }

    private static class SerialDbHelper extends SQLiteOpenHelper {

        private static final String dbName = "db";
        private static final int dbVersion = 5;

        // create table for serial entries - featuring: id number, name, value, group and protect flag
        private static String createTableSql(SerialTable table) {
            // The columns after _no have no declared type. Each row is a name with a value, a
            // group and a protect flag, which the writers here store as the text true or false.
            return "CREATE TABLE " + table.tableName + " (_no integer PRIMARY KEY autoincrement,"
                    + "_name," + "_value," + "_group," + "_protect);";
        }

        private static String versionTableSql() {
            return "CREATE TABLE StructureVersion (" +
                    "Version text(40) not null, " +
                    "constraint PK_STRUCTUREVERSION primary key (Version)" +
                    ");";
        }

        private static String insertVersionSql() {
            return "INSERT INTO StructureVersion VALUES(5);";
        }

        private static String updateVersionSql(int version) {
            return "UPDATE StructureVersion SET Version = " + version + ";";
        }

        SerialDbHelper(Context context) {
            super(context, dbName, null, dbVersion);
        }

        /**
         * Runs one statement and ignores only a failure whose message reports an existing table
         * during CREATE TABLE, so a table already present is left as is. Every other failure is
         * rethrown.
         */
        private void executeSafely(SQLiteDatabase db, String sql) {
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                if (e.getLocalizedMessage().contains("already exists (code 1): , while compiling: CREATE TABLE")) {
                    return;
                }
                throw e;
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            executeSafely(db, createTableSql(SerialTable.Serial));
            executeSafely(db, createTableSql(SerialTable.SerialCloud));
            executeSafely(db, createTableSql(SerialTable.SerialRalteDex));
            executeSafely(db, createTableSql(SerialTable.SerialElzab));
            executeSafely(db, versionTableSql());
            executeSafely(db, insertVersionSql());
        }

        /**
         * SQLiteOpenHelper's default downgrade throws, so this empty override lets a database with
         * a version above 5 open unchanged.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // nie rób nic
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                // The version stored in the table, when positive, replaces both the SQLite version
                // and oldVersion, so the steps below run from the recorded structure. Example:
                // SQLite reports 1 but the table holds 5, so no step runs. When the table is
                // missing, the query throws, the exception is caught, and oldVersion is kept.
                Cursor cursor = db.rawQuery("Select Version from StructureVersion", null);
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    int columnIndex = cursor.getColumnIndex("Version");
                    int newestVersion = 0;
                    if (columnIndex >= 0) {
                        newestVersion = StringUtils.toInt(cursor.getString(columnIndex), 0);
                    }
                    if (newestVersion > 0) {
                        db.setVersion(newestVersion);
                        oldVersion = newestVersion;
                    }
                }
                cursor.close();
            } catch (Exception e) {
            }

            // klient chmurowy
            if (oldVersion == 1 && newVersion>1) {
                executeSafely(db, createTableSql(SerialTable.SerialCloud));
            }
            // RalteDex
            if (oldVersion < 3 && newVersion >= 3) {
                executeSafely(db, createTableSql(SerialTable.SerialRalteDex));
            }
            // Elzab
            if (oldVersion < 4 && newVersion >= 4) {
                executeSafely(db, createTableSql(SerialTable.SerialElzab));
            }
            // structure version
            if (oldVersion < 5 && newVersion >= 5) {
                executeSafely(db, versionTableSql());
                executeSafely(db, insertVersionSql());
                executeSafely(db, updateVersionSql(5));
            }
        }
    }

    /**
     * Returns null for the sentinel compared below and for blank input; otherwise it parses
     * yyyyMMdd. Input longer than 8 characters keeps only its first 8, so a value with a time
     * suffix still parses. Parse failures propagate as DateException.
     */
    private CalendarDate parseDate(String date) throws DateException {
        // obcięcie do formatu yyyyMMdd
        if(date.length()>8)
            date = date.substring(0,8);
        // nieprawidłowa data 1899-12-30
        if (date.compareToIgnoreCase("18991230")==0)
            return null;
        // pusta data
        if (date.trim().length()==0)
            return null;
        return DateUtils.parse("yyyyMMdd", date);
    }

    /**
     * Returns a cursor already moved to the first row whose _name equals name, or null when none
     * matches. The helper is closed either way, and the caller closes a returned cursor.
     */
    private Cursor findEntry(SerialTable table, String name) {
        db = helper.getWritableDatabase();

        //jeżeli jest klient chmurowy to tworzymy jego tabelę
        if (AppContext.getInstance().getEnvironment().isCloudClient() ) {
            String SQL = createIfNotExistsSql(SerialTable.SerialCloud);
            db.execSQL(SQL);
            String SQL2 = createIfNotExistsSql(SerialTable.SerialRalteDex);
            db.execSQL(SQL2);
        }

        if (!db.isOpen()) {
            db = helper.getWritableDatabase();
        }
        Cursor cursor = db.query(true, table.tableName, new String[] { "_name",
                        "_value", "_group", "_protect" }, "_name" + "=?", new String[] { name }, null, null, null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                helper.close();
                return cursor;
            }
            helper.close();
            cursor.close();
        }
        return null;

    }

    /**
     * Concatenates the _value of every row whose _protect is true, in query order, transforms the
     * text with key through DesFacade, and inserts the result as a new _sum row. Example:
     * protected values A and B give the input AB. The sum row is stored unprotected, so it never
     * feeds its own digest. Earlier _sum rows are not removed, and nothing is inserted when no row
     * is protected.
     */
    void storeChecksum(SerialTable table, String key) {
        String digest = "";
        Cursor c = null;
        try {
            db = helper.getWritableDatabase();
            c = db.query(true, table.tableName, new String[] { "_name",
                            "_value", "_group", "_protect" }, "_protect=?",
                    new String[] { "true" }, null, null, null, null);
            if (c.moveToFirst()) {
                String temp = "";
                do {
                    temp += c.getString(1);
                } while (c.moveToNext());

                byte[] source = temp.getBytes();

                try {
                    digest = DesFacade.transformToString(true, "PcMarket dla Windows",
                            key, temp, false);
                } catch (CryptException e) {
                    Log.d("calcSum", e.toString());
                }

                ContentValues values = new ContentValues();
                values.put("_name", "_sum");
                values.put("_value", digest);
                values.put("_group", "Suma");
                values.put("_protect", "false");

                db.insert(table.tableName, null, values);
            }
            helper.close();
        } finally {
            if(c!=null)
                c.close();
        }
    }

    /**
     * Recomputes the digest as storeChecksum does, so the same key must be used, and compares it
     * with the first _sum row the query returns. Returns false only on a mismatch; it returns true
     * on a match, when no row is protected, or when no _sum row exists.
     */
    boolean verifyChecksum(SerialTable table, String key) {
        Cursor c = null;
        Cursor s = null;
        try {
            db = helper.getWritableDatabase();
            c = db.query(true, table.tableName, new String[] { "_name",
                            "_value", "_group", "_protect" }, "_protect=?",
                    new String[] { "true" }, null, null, null, null);
            if (c.moveToFirst()) {
                String temp = "";
                do {
                    temp += c.getString(1);
                } while (c.moveToNext());

                byte[] source = temp.getBytes();
                String digest = "";
                try {
                    digest = DesFacade.transformToString(true, "PcMarket dla Windows",
                            key, temp, false);
                    if (AppContext.getInstance().getEnvironment().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.Pax)) {
                        AppContext.getLogger().log(Level.INFO,"PaxSerial - długość łańcucha: " + digest.length());
                    }

                } catch (CryptException e) {
                    Log.d("DB", "ex: " + e.toString());
                }

                s = db.query(true, table.tableName, new String[] { "_value" },
                        "_name" + "=?", new String[] { "_sum" }, null, null,
                        null, null);
                if (s.moveToFirst()) {

                    if (AppContext.getInstance().getEnvironment().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.Pax)) {
                        AppContext.getLogger().log(Level.INFO,"PaxSerial - długość sumy: " + s.getString(0).length());
                    }

                    if (digest.equals(s.getString(0))) {
                        helper.close();
                        return true;
                    } else {
                        if (AppContext.getInstance().getEnvironment().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.Pax))
                            AppContext.getLogger().log(Level.INFO,"PaxSerial - NIEZGODNE dane!");

                        helper.close();
                        return false;
                    }
                }
            }
            helper.close();
        } finally {
            if (c!=null)
                c.close();
            if(s!=null)
                s.close();
        }
        return true;
    }

    // recreates given table
    void recreateTable(SerialTable table) {
        db = helper.getWritableDatabase();

        // remove table
        db.execSQL("DROP TABLE IF EXISTS " + table.tableName);

        // create new table
        db.execSQL(SerialDbHelper.createTableSql(table));
        helper.close();
    }

    /**
     * Closes only the handle kept in db, and only if it is still open.
     */
    void close() {
        if (db != null && db.isOpen())
            db.close();
    }

    protected String createIfNotExistsSql(SerialTable table) {
        return "CREATE TABLE IF NOT EXISTS " + table.tableName + " (_no integer PRIMARY KEY autoincrement,"
                + "_name," + "_value," + "_group," + "_protect);";
    }

    /** retrieves the whole table */
    Cursor findAll(SerialTable table) {
        db = helper.getWritableDatabase();

        Cursor cursor = db.query(true, table.tableName, new String[] { "_name",
                        "_value", "_group", "_protect" }, null, null, null, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                helper.close();
                return cursor;
            }
            helper.close();
            cursor.close();
        }
        return null;
    }

    /**
     * Example for serialNumber X: the rows X, X_DataDemo and X_IloscStanowisk are looked up. The
     * value of X becomes the serial and is parsed as an expiration date only for the four names
     * listed below. Returns null when the X row is missing, even if the companion rows exist. An
     * unparsable date becomes null, and the station count defaults to 0.
     */
    SerialRecord loadRecord(SerialTable table, String serialNumber)  {
        Cursor cursorSerial=null, cursorDemoDate=null, cursorStationCount=null;
        CalendarDate expirationDate = null, demoDate = null;
        int stationCount = 0;

        try {
            cursorSerial = findEntry(table, serialNumber);
            cursorDemoDate = findEntry(table, serialNumber + "_DataDemo");
            cursorStationCount = findEntry(table, serialNumber + "_IloscStanowisk");
            if (cursorSerial != null) {
                String serial = cursorSerial.getString(1);

                // extract date?
                if (serialNumber.equals("DataSerializacji")
                        || serialNumber.equals("DataExpDemo")
                        || serialNumber.equals("DataUpgrade")
                        || serialNumber.equals("DataExpDemoLite")) {
                    // convert date string to calendarDate
                    try {
                        expirationDate = parseDate(serial);
                    } catch (DateException de) {
                        expirationDate = null;
                    }
                }
                if(cursorDemoDate!=null) {
                    try {
                        demoDate = parseDate(cursorDemoDate.getString(1));
                    } catch (DateException de) {
                        demoDate = null;
                    }
                }
                if(cursorStationCount!=null)
                    stationCount = cursorStationCount.getInt(1);
                return new SerialRecord(serial, expirationDate, demoDate, stationCount);
            } else
                return null;
        } finally {
            if (cursorSerial!=null)
                cursorSerial.close();
            if (cursorDemoDate!=null)
                cursorDemoDate.close();
            if (cursorStationCount!=null)
                cursorStationCount.close();
        }
    }

    /**
     * Inserts a new row without checking for an existing name, so storing a name twice leaves two
     * rows; the insert result is ignored.
     */
    void insertEntry(SerialTable table, String serialNumber, String value, String group, String flag) {
        db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_name", serialNumber);
        values.put("_value", value);
        values.put("_group", group);
        values.put("_protect", flag);

        @SuppressWarnings("unused")
        long r = db.insert(table.tableName, null, values);

    }
}
