/*
 * Keeps a driver's settings in a HashMap: each put stores the value under its key, and each read
 * with a default returns that default only when the key was never put.
 */
package fiscal.printer2;

import java.util.HashMap;
import java.util.Map;

import app.report.PrefStore;
import app.report.ReportException;

/** The settings section a test hands a driver: what it is given, else the default. */
class MapPrefs implements PrefStore {
    /**
     * Values of every type share one map, so each read casts to its method's type, and reading a
     * key stored as another type throws ClassCastException.
     */
    private final Map<String, Object> values = new HashMap<>();

    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public String readStringOr(String key, String defValue) { Object v = values.get(key); return v == null ? defValue : (String) v; }
    @Override public void putStringArray(String key, String[] value) { values.put(key, value); }
    @Override public String[] readStringArrayOr(String key, String[] defValue) { Object v = values.get(key); return v == null ? defValue : (String[]) v; }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public boolean readBooleanOr(String key, boolean defValue) { Object v = values.get(key); return v == null ? defValue : (Boolean) v; }
    @Override public String[] readStringArray(String key) throws ReportException { return (String[]) values.get(key); }
    /**
     * Without a default, a missing key gives null.
     */
    @Override public String readString(String key) throws ReportException { return (String) values.get(key); }
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public int readIntOr(String key, int defValue) { Object v = values.get(key); return v == null ? defValue : (Integer) v; }
    @Override public byte[] readBytesOr(String key, byte[] defValue) { Object v = values.get(key); return v == null ? defValue : (byte[]) v; }
}
