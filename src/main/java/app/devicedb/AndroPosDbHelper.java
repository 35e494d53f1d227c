/*
 * Opens and versions the app's SQLite database. The framework calls onCreate to run the full
 * creation script on a new install, or onUpgrade to apply numbered raw scripts from the stored
 * version up to 92. The overridden getReadableDatabase and getWritableDatabase re-check initError
 * after the superclass call, so an error recorded during creation, upgrade or demo population
 * makes every later open throw. populateDatabase fills a database either by restoring a per-device
 * demo archive through the backup manager or by running the demo SQL script.
 * insertDefaultOperators adds four operator profiles through the same SqlHelper script runner.
 */
package app.devicedb;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.printer.connection.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.progress.ProgressListener;
import app.ui.AppContext;
import app.db.exec.SqlHelper;
import app.db.exec.SqlException;
import app.util.AndroidUtils;
import app.util.ResultCallback;
import device2.DeviceTypeDetector;
import fiscal.text.StringUtils;

/**
 * SQLiteOpenHelper for the schema at version 92. Creation and upgrade errors are kept in
 * initError and thrown from the callbacks, so the schema change is rolled back.
 */
public class AndroPosDbHelper extends SQLiteOpenHelper {

    /**
     * Maps a device type to a demo archive path in the assets. All four listed types share one
     * archive, and a type with no entry here gets no archive, so the demo SQL script is used for
     * it.
     */
    private static final HashMap<DeviceTypeDetector.DeviceType, String> demoDataPaths =
            new HashMap<>();

    static {
        demoDataPaths.put(DeviceTypeDetector.DeviceType.Common, "demo_data/mpos.zip");
        demoDataPaths.put(DeviceTypeDetector.DeviceType.Sunmi, "demo_data/mpos.zip");
        demoDataPaths.put(DeviceTypeDetector.DeviceType.SunmiPortrait, "demo_data/mpos.zip");
        demoDataPaths.put(DeviceTypeDetector.DeviceType.Pax, "demo_data/mpos.zip");
    }

    private final Context context;
    private final ProgressListener progressListener;
    private final AppLogger logger;
    /**
     * Holds the error reported to callers that open the database. onCreate clears it before
     * running; runRawScript sets it only when it is still empty; populateDatabase overwrites it.
     */
    private SqlException initError = null;
    /**
     * Set in onCreate and never reset, so isCreated reports whether this helper instance created
     * the database rather than opening or upgrading one. It stays true even when creation fails.
     */
    private boolean created = false;

    public AndroPosDbHelper(Context context, ProgressListener progressListener, AppLogger logger, DatabaseErrorHandler errorHandler) {
        // The 92 passed here arrives as newVersion in onUpgrade. Raising it without adding a
        // matching upgrade block moves the version number forward with no script run for the new
        // step.
        super(context, "AndroPos.db", null, 92, errorHandler);
        this.context = context;
        this.progressListener = progressListener;
        this.logger = logger;
    }

    /**
     * Runs one upgrade script. On failure it records only the first error and throws it, so later
     * upgrade scripts do not run and the upgrade is rolled back.
     */
    private void runRawScript(SQLiteDatabase db, int res, String msg) {
        logger.log(Level.INFO, String.format("baza -> execSQL (%s)", msg));
        InputStream stream = context.getResources().openRawResource(res);
        try {
            SqlHelper.execute(stream, db, progressListener, msg, 1);
        } catch (SqlException e) {
            if (initError == null) {
                initError = new SqlException(AppContext.getContext().getString(R.string.app_progress_errorCreatingDb), e);
            }
            // The error is rethrown as the unchecked SQLiteException because onUpgrade cannot
            // declare SqlException. Only the message is carried; the cause stays in initError.
            throw new SQLiteException(initError.getMessage());
        }
    }

    /**
     * Returns null when the current device type has no entry in demoDataPaths or its archive is not among the assets.
     */
    public static String getDemoDataPath() {
        // The device type is read from the configuration on each call, so the result follows
        // device detection at call time.
        DeviceTypeDetector.DeviceType deviceType = AppContext.getConfiguration().getDeviceTypeDetector().getDeviceType();
        final String path = demoDataPaths.get(deviceType);
        // the demo archive is not shipped in every build: without it the demo SQL script is used
        return path != null && hasAsset(path) ? path : null;
    }

    private static boolean hasAsset(String name) {
        // Opening the asset is the only existence test. Nothing is read, and try-with-resources
        // closes the stream at once.
        try (InputStream in = AppContext.getContext().getAssets().open(name)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * For example, with nVersion 57 this returns the localized upgrade text followed by " [ver.
     * 57]...".
     */
    private String getUpgradeMessage(int nVersion) {
        return AppContext.getContext().getString(R.string.app_progress_upgradeDatabase) + " [ver. " + nVersion + "]...";
    }

    /**
     * Unzips the demo archive into the cache and hands it to the backup manager on the main
     * thread. It then blocks until restore succeeds and restarts the app, or throws IOException
     * when the restore fails. It returns silently for a null archive name or a context that is
     * not an Activity.
     */
    private void restoreDemoArchive(String archiveName) throws IOException {

        if (archiveName == null) {
            return;
        }

        if (!(context instanceof Activity)) {
            return;
        }

        AppContext.getLogger().log(Level.INFO, "Rozpoczynam odtwarzanie archiwum z danymi demo");

        final TAppAndroPos app = TAppAndroPos.getInstance();
        // The archive is unpacked under the app cache in demoArchive/. An existing directory is
        // reused.
        final String archiveTmpPath = app.getCacheDir().getAbsolutePath() + "/demoArchive/";
        final File archiveTmpDir = new File(archiveTmpPath);

        if (!archiveTmpDir.exists()) {
            archiveTmpDir.mkdirs();
        }

        // Unzipping runs on the calling thread, before the restore is handed to the main thread.
        AndroidUtils.unzipAsset(archiveName, archiveTmpPath);
        // One-element arrays so the anonymous callback can set flags this method can see: the
        // first is set only in onSuccess, the second only in onFailure.
        final boolean[] restoreFinished = {false};
        final boolean[] restoreFailed = {false};
        final ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                restoreFinished[0] = true;
            }

            @Override
            public void onFailure(Object o) {
                restoreFailed[0] = true;
            }
        };

        // restoreFromFile needs the Activity and is run through runOnMainThread. The thread that
        // called this method waits in the loop below for the callback to set one of the flags.
        AndroidUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                app.getBackupManager().restoreFromFile(archiveTmpDir,
                        (Activity) context,
                        true,
                        callback,
                        true);
            }
        });

        // block until the restore reports success or failure
        while (!restoreFinished[0] && !restoreFailed[0]) {
            // Polls every 100 ms.
            StringUtils.sleep(100);
        }
        // A failed restore throws before cleanup and restart, so the unpacked files remain in the
        // cache. populateDatabase catches the IOException and keeps it in initError.
        if (restoreFailed[0]) {
            throw new IOException("Nie udało się odtworzyć archiwum z danymi demo");
        }

        AppContext.getLogger().log(Level.INFO, "Zakończone odtwarzanie archiwum z danymi demo");

        File archiveTmp = new File(archiveTmpPath);
        if (archiveTmp.exists()) {
            archiveTmp.delete();
        }

        // Only a successful restore reaches this point, where app modules are shut down and the
        // app restarted.
        TAppAndroPos.getInstance().shutdownModules();
        TAppAndroPos.getInstance().restartApp();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = super.getReadableDatabase();
        // The superclass call may run onCreate or onUpgrade, which record their errors here. The
        // check also catches an error that populateDatabase stored without throwing.
        if (initError != null) {
            throw new SQLiteException(initError.getMessage());
        }
        return db;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        logger.log(Level.INFO, "baza -> inicjacja");
        SQLiteDatabase db = super.getWritableDatabase();
        // This mirrors getReadableDatabase, so either way of opening the database reports a stored
        // error.
        if (initError != null) {
            throw new SQLiteException(initError.getMessage());
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Set before the script runs, so a creation that fails still counts as created.
        created = true;
        // Clears any error left from an earlier attempt, so a fresh creation starts clean.
        initError = null;
        logger.log(Level.INFO, "baza -> onCreate");
        // A new install runs the complete schema in one script and does not replay the upgrade
        // scripts.
        InputStream stream = context.getResources().openRawResource(R.raw.crepospremium_sqlite);
        try {
            SqlHelper.execute(stream, db, progressListener, AppContext.getContext().getString(R.string.app_progress_createDatabase), 10);
        } catch (SqlException e) {
            // Unlike runRawScript, this replaces the error unconditionally.
            initError = new SqlException(AppContext.getContext().getString(R.string.app_progress_errorCreatingDb), e);
            throw new SQLiteException(initError.getMessage());
        }
    }

    /**
     * Overriding replaces the framework default, which throws on a downgrade. A database with a
     * higher version opens with its schema unchanged, and the framework then records the helper's
     * version.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // no-op
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        logger.log(Level.INFO, String.format("baza -> onUpgrade START (from: %d, to: %d)", oldVersion, newVersion));
        // The upgrade relies on a StructureVersion table in every database being upgraded. Only
        // the first row's Version column is used.
        Cursor cursor = db.rawQuery("Select Version from StructureVersion", null);

        // the version stored in StructureVersion takes precedence over the reported one
        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            int colIndex = cursor.getColumnIndex("Version");
            int dbVersion = 0;

            if (colIndex >= 0) {
                // Version is read as text and parsed. Text that cannot be parsed gives 0 and is
                // ignored. For example, a stored "57" while the framework reports 60 makes
                // oldVersion 57, so scripts 58 through 92 run.
                dbVersion = StringUtils.toInt(cursor.getString(colIndex), 0);
            }
            // A zero or negative stored value keeps the framework's oldVersion. A positive value
            // also rewrites the database's user version before any script runs.
            if (dbVersion > 0) {
                db.setVersion(dbVersion);
                oldVersion = dbVersion;
            }
        }
        cursor.close();

        // Each block runs when oldVersion < N <= newVersion. Blocks are in ascending order, so the
        // scripts apply one step at a time: from 89 to 92, scripts 90, 91 and 92 run. A database
        // at version 41 or lower starts with upgrade_042.
        if (oldVersion < 42 && newVersion >= 42) {
            runRawScript(db, R.raw.upgrade_042, getUpgradeMessage(42));
        }

        if (oldVersion < 43 && newVersion >= 43) {
            runRawScript(db, R.raw.upgrade_043, getUpgradeMessage(43));
        }

        if (oldVersion < 44 && newVersion >= 44) {
            runRawScript(db, R.raw.upgrade_044, getUpgradeMessage(44));
        }

        if (oldVersion < 45 && newVersion >= 45) {
            runRawScript(db, R.raw.upgrade_045, getUpgradeMessage(45));
        }

        if (oldVersion < 46 && newVersion >= 46) {
            runRawScript(db, R.raw.upgrade_046, getUpgradeMessage(46));
        }

        if (oldVersion < 47 && newVersion >= 47) {
            runRawScript(db, R.raw.upgrade_047, getUpgradeMessage(47));
        }

        if (oldVersion < 48 && newVersion >= 48) {
            runRawScript(db, R.raw.upgrade_048, getUpgradeMessage(48));
        }

        if (oldVersion < 49 && newVersion >= 49) {
            runRawScript(db, R.raw.upgrade_049, getUpgradeMessage(49));
        }

        if (oldVersion < 50 && newVersion >= 50) {
            runRawScript(db, R.raw.upgrade_050, getUpgradeMessage(50));
        }

        if (oldVersion < 51 && newVersion >= 51) {
            runRawScript(db, R.raw.upgrade_051, getUpgradeMessage(51));
        }

        if (oldVersion < 52 && newVersion >= 52) {
            runRawScript(db, R.raw.upgrade_052, getUpgradeMessage(52));
        }

        if (oldVersion < 53 && newVersion >= 53) {
            runRawScript(db, R.raw.upgrade_053, getUpgradeMessage(53));
        }

        if (oldVersion < 54 && newVersion >= 54) {
            runRawScript(db, R.raw.upgrade_054, getUpgradeMessage(54));
        }

        if (oldVersion < 55 && newVersion >= 55) {
            runRawScript(db, R.raw.upgrade_055, getUpgradeMessage(55));
        }

        if (oldVersion < 56 && newVersion >= 56) {
            runRawScript(db, R.raw.upgrade_056, getUpgradeMessage(56));
        }

        if (oldVersion < 57 && newVersion >= 57) {
            runRawScript(db, R.raw.upgrade_057, getUpgradeMessage(57));
        }

        if (oldVersion < 58 && newVersion >= 58) {
            runRawScript(db, R.raw.upgrade_058, getUpgradeMessage(58));
        }

        if (oldVersion < 59 && newVersion >= 59) {
            runRawScript(db, R.raw.upgrade_059, getUpgradeMessage(59));
        }

        if (oldVersion < 60 && newVersion >= 60) {
            runRawScript(db, R.raw.upgrade_060, getUpgradeMessage(60));
        }

        if (oldVersion < 61 && newVersion >= 61) {
            runRawScript(db, R.raw.upgrade_061, getUpgradeMessage(61));
        }

        if (oldVersion < 62 && newVersion >= 62) {
            runRawScript(db, R.raw.upgrade_062, getUpgradeMessage(62));
        }

        if (oldVersion < 63 && newVersion >= 63) {
            runRawScript(db, R.raw.upgrade_063, getUpgradeMessage(63));
        }

        if (oldVersion < 64 && newVersion >= 64) {
            runRawScript(db, R.raw.upgrade_064, getUpgradeMessage(64));
        }

        if (oldVersion < 65 && newVersion >= 65) {
            runRawScript(db, R.raw.upgrade_065, getUpgradeMessage(65));
        }

        if (oldVersion < 66 && newVersion >= 66) {
            runRawScript(db, R.raw.upgrade_066, getUpgradeMessage(66));
        }

        if (oldVersion < 67 && newVersion >= 67) {
            runRawScript(db, R.raw.upgrade_067, getUpgradeMessage(67));
        }

        if (oldVersion < 68 && newVersion >= 68) {
            runRawScript(db, R.raw.upgrade_068, getUpgradeMessage(68));
        }

        if (oldVersion < 69 && newVersion >= 69) {
            runRawScript(db, R.raw.upgrade_069, getUpgradeMessage(69));
        }

        if (oldVersion < 70 && newVersion >= 70) {
            runRawScript(db, R.raw.upgrade_070, getUpgradeMessage(70));
        }

        if (oldVersion < 71 && newVersion >= 71) {
            runRawScript(db, R.raw.upgrade_071, getUpgradeMessage(71));
        }

        if (oldVersion < 72 && newVersion >= 72) {
            runRawScript(db, R.raw.upgrade_072, getUpgradeMessage(72));
        }

        if (oldVersion < 73 && newVersion >= 73) {
            runRawScript(db, R.raw.upgrade_073, getUpgradeMessage(73));
        }

        if (oldVersion < 74 && newVersion >= 74) {
            runRawScript(db, R.raw.upgrade_074, getUpgradeMessage(74));
        }

        if (oldVersion < 75 && newVersion >= 75) {
            runRawScript(db, R.raw.upgrade_075, getUpgradeMessage(75));
        }

        if (oldVersion < 76 && newVersion >= 76) {
            runRawScript(db, R.raw.upgrade_076, getUpgradeMessage(76));
        }

        if (oldVersion < 77 && newVersion >= 77) {
            runRawScript(db, R.raw.upgrade_077, getUpgradeMessage(77));
        }

        if (oldVersion < 78 && newVersion >= 78) {
            runRawScript(db, R.raw.upgrade_078, getUpgradeMessage(78));
        }

        if (oldVersion < 79 && newVersion >= 79) {
            runRawScript(db, R.raw.upgrade_079, getUpgradeMessage(79));
        }

        if (oldVersion < 80 && newVersion >= 80) {
            runRawScript(db, R.raw.upgrade_080, getUpgradeMessage(80));
        }

        if (oldVersion < 81 && newVersion >= 81) {
            runRawScript(db, R.raw.upgrade_081, getUpgradeMessage(81));
        }

        if (oldVersion < 82 && newVersion >= 82) {
            runRawScript(db, R.raw.upgrade_082, getUpgradeMessage(82));
        }

        if (oldVersion < 83 && newVersion >= 83) {
            runRawScript(db, R.raw.upgrade_083, getUpgradeMessage(83));
        }

        if (oldVersion < 84 && newVersion >= 84) {
            runRawScript(db, R.raw.upgrade_084, getUpgradeMessage(84));
        }

        if (oldVersion < 85 && newVersion >= 85) {
            runRawScript(db, R.raw.upgrade_085, getUpgradeMessage(85));
        }

        if (oldVersion < 86 && newVersion >= 86) {
            runRawScript(db, R.raw.upgrade_086, getUpgradeMessage(86));
        }

        if (oldVersion < 87 && newVersion >= 87) {
            runRawScript(db, R.raw.upgrade_087, getUpgradeMessage(87));
        }

        if (oldVersion < 88 && newVersion >= 88) {
            runRawScript(db, R.raw.upgrade_088, getUpgradeMessage(88));
        }

        if (oldVersion < 89 && newVersion >= 89) {
            runRawScript(db, R.raw.upgrade_089, getUpgradeMessage(89));
        }

        if (oldVersion < 90 && newVersion >= 90) {
            runRawScript(db, R.raw.upgrade_090, getUpgradeMessage(90));
        }

        if (oldVersion < 91 && newVersion >= 91) {
            runRawScript(db, R.raw.upgrade_091, getUpgradeMessage(91));
        }

        if (oldVersion < 92 && newVersion >= 92) {
            // The highest block has to match the constructor version. A block for a number above
            // 92 would not run until that version is raised.
            runRawScript(db, R.raw.upgrade_092, getUpgradeMessage(92));
        }

        // Reached only when every selected script succeeded, because runRawScript throws on the
        // first failure.
        logger.log(Level.INFO, "baza -> onUpgrade FINISH");
    }

    /**
     * The archive path is taken only when one exists for the device and the context argument is an
     * Activity. Otherwise the demo SQL script runs. restoreDemoArchive tests the helper's own
     * context field instead and returns without restoring when that is not an Activity. Errors are
     * stored in initError and not thrown, so a caller learns of them only at the next
     * getReadableDatabase or getWritableDatabase.
     */
    public void populateDatabase(SQLiteDatabase db, Context context, ProgressListener progressListener, String msg) {
        try {
            String demoOutput = getDemoDataPath();
            if (demoOutput != null && context instanceof Activity) {
                restoreDemoArchive(demoOutput);
            } else {
                InputStream stream = context.getResources().openRawResource(R.raw.dbb_insert_demo_data);
                SqlHelper.execute(stream, db, progressListener, msg, 10);
            }
        } catch (SqlException | IOException e) {
            initError = new SqlException(AppContext.getContext().getString(R.string.app_progress_errorCreatingDb), e);
        }

        // Runs whether population succeeded or failed.
        TAppAndroPos.getInstance().updateFiscalReportNumber();
    }

    /**
     * Adds profiles 1 to 4 with types 0 to 3. OR IGNORE skips any row that would break a
     * constraint, so a repeated call does not fail on those rows. Each statement ends with a go
     * line, and SqlHelper.execute receives the text as a stream, the same way it receives the raw
     * script resources.
     */
    public void insertDefaultOperators(SQLiteDatabase db, ProgressListener progressListener, String msg) throws SqlException {
        StringBuilder sb = new StringBuilder("");
        sb.append("INSERT OR IGNORE INTO OperatorProfile (ProfileId, Type, Name, Creation, LastUpdate) VALUES (1, 0, 'Kasjer', strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))\ngo\n");
        sb.append("INSERT OR IGNORE INTO OperatorProfile (ProfileId, Type, Name, Creation, LastUpdate) VALUES (2, 1, 'Nadzorca', strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))\ngo\n");
        sb.append("INSERT OR IGNORE INTO OperatorProfile (ProfileId, Type, Name, Creation, LastUpdate) VALUES (3, 2, 'Menadżer', strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))\ngo\n");
        sb.append("INSERT OR IGNORE INTO OperatorProfile (ProfileId, Type, Name, Creation, LastUpdate) VALUES (4, 3, 'Serwis', strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))\ngo\n");
        // The text is encoded as UTF-8 because the profile names contain non-ASCII letters.
        byte[] bytes = sb.toString().getBytes(Charset.forName("UTF-8"));
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        SqlHelper.execute(stream, db, progressListener, msg, 1);
    }

    public boolean isCreated() {
        return created;
    }
}
