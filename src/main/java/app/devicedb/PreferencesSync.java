package app.devicedb;

import android.content.SharedPreferences;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.progress.ProgressListener;
import app.ui.AppContext;

import fiscal.text.StringUtils;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Utility that copies all SharedPreferences key/value pairs to and from a table in the app database.
 */
public class PreferencesSync {

    /**
     * Prepend key value with value type indicator:
     * <ul>
     * <li><tt>S</tt> - String</li>
     * <li><tt>I</tt> - Integer</li>
     * <li><tt>B</tt> - Boolean</li>
     * </ul>
     *
     * @param tablename database table
     * @param preferences preferences from which to copy
     * @param progressListener nullable
     * @throws DatabaseException db exception
     */
    public static void backupPreferences(String tablename, SharedPreferences preferences, ProgressListener progressListener) throws DatabaseException {
        PosDatabase database = TAppAndroPos.getInstance().getDatabase2();
        Map<String, ?> attributes = preferences.getAll();
        Set<String> keys = attributes.keySet();
        int count = keys.size();
        int i = 0;
        // The table is cleared before writing, so keys removed from preferences do not survive in
        // the backup. The table name is handed to execRaw as given.
        database.execRaw(tablename); // delete records before populating
        for (String key : keys) {
            if (progressListener != null) {
                // The counter advances once per key, so a percentage only holds when the map has
                // at most 100 entries; with 250 keys it reaches 250.
                progressListener.setProgress(ProgressListener.ProgressUnit.PERCENT, ++i);
            }
            // Long, Float and Set values fall through to the warning branch and are not backed up.
            Object value = attributes.get(key);
            String keyvalue;
            if (value instanceof String) {
                // The first character records the type for restorePreferences: "Sabc" restores the
                // String "abc", "Btrue" a boolean, "I42" an int.
                keyvalue = "S" + (String) value;
            } else if (value instanceof Boolean) {
                keyvalue = "B" + ((Boolean) value).toString();
            } else if (value instanceof Integer) {
                keyvalue = "I" + ((Integer) value).toString();
            } else {
                AppContext.getLogger().log(Level.WARNING, String.format("Nieznany typ parametru: %s", key));
                continue;
            }

            // Rows with an empty key are skipped. keyvalue always holds at least the one prefix
            // character, so that half of the test never skips.
            if (!(key.isEmpty() || keyvalue.isEmpty()))
                database.writeTriple(tablename, key, keyvalue);
        }
    }

    /**
     * Restore preferences
     *
     * @param tableName table name
     * @param preferences preferences to restore
     * @param progressListener nullable
     * @return number of preferences restored
     * @throws DatabaseException db exception
     */
    public static int restorePreferences(String tableName, SharedPreferences preferences, ProgressListener progressListener) throws DatabaseException {
        // Only the keys stored in the table are written; preferences missing from the backup are
        // left as they are.
        Map<String, String> preferenceList = TAppAndroPos.getInstance().getDatabase2().getAttributes(tableName);
        int i = 0;
        if (preferenceList.size() > 0) {
            SharedPreferences.Editor editor = null;
            try {
                editor = preferences.edit();
                for (String key : preferenceList.keySet()) {
                    String keyvalue = preferenceList.get(key);
                    if (keyvalue.startsWith("S")) {
                        editor.putString(key, keyvalue.substring(1));
                    } else if (keyvalue.startsWith("B")) {
                        // Boolean.valueOf yields false for any text other than "true", ignoring
                        // case.
                        editor.putBoolean(key, Boolean.valueOf(keyvalue.substring(1)));
                    } else if (keyvalue.startsWith("I")) {
                        // Digits that do not parse are restored as 0.
                        editor.putInt(key, StringUtils.toInt(keyvalue.substring(1), 0));
                    } else {
                        AppContext.getLogger().log(Level.WARNING, String.format("Nieznany przedrostek typu parametru (S/B/I): %s", keyvalue));
                    }
                    // Entries with an unknown prefix are still counted in the progress.
                    i++;
                    if (progressListener != null)
                        progressListener.setProgress(ProgressListener.ProgressUnit.COUNT, i);
                }
            } finally {
                // Commit runs in finally, so entries put before an exception are still saved.
                // Nothing is written when no entry was processed.
                if (editor != null && i > 0)
                    editor.commit();
            }
        }
        // Returns the number of stored rows, including those skipped for an unknown prefix.
        return preferenceList.size();
    }

}
