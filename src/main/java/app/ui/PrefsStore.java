/*
 * Gives section-and-key access to the SharedPreferences by joining both into one flat key. It also
 * supplies the static conversions that PrefsNamespace uses. Every read fetches the raw stored
 * object and converts it, so a string, number or boolean under a key all read through the same
 * path. The many alias methods end in these few readers and writers. Writes are batched in one
 * editor owned by this object and committed synchronously by flush or its aliases commit, save and
 * apply.
 */
package app.ui;

import android.content.SharedPreferences;

import java.util.Map;

import app.report.ReportException;
import app.report.SettingsStore;

/**
 * Application settings addressed by section and key, kept in the app's SharedPreferences under
 * the flat key "section/key" (the keys of the preference XML resources, e.g. "Basic/LoginMode").
 * ListPreference and EditTextPreference values are stored as strings, so the int and boolean
 * readers also accept a stored string.
 */
public class PrefsStore
  implements SettingsStore
{
  private final SharedPreferences prefs;
  private SharedPreferences.Editor editor;

  public PrefsStore(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  static String keyOf(String section, String key) {
    // The separator is a slash with no escaping: section "Basic" and key "LoginMode" give
    // "Basic/LoginMode".
    return section + "/" + key;
  }

  /** Namespace view of one section. */
  public PrefsNamespace getSection(String section) {
    // Each call makes a new view with its own editor, so writes made through it must be committed
    // through that same object.
    return new PrefsNamespace(prefs, section);
  }

  public PrefsNamespace getStore(String section) {
    return getSection(section);
  }

  private synchronized SharedPreferences.Editor edit() {
    if (editor == null) {
      editor = prefs.edit();
    }
    return editor;
  }

  static Object rawValue(SharedPreferences prefs, String flatKey) {
    // getAll returns every entry whatever its type. This avoids the ClassCastException that the
    // typed getters throw on a type mismatch.
    Map<String, ?> all = prefs.getAll();
    return all.get(flatKey);
  }

  static String asString(Object value, String defValue) {
    return value == null ? defValue : value.toString();
  }

  static int asInt(Object value, int defValue) {
    // A stored number is truncated to int. A string is trimmed and parsed, so " 15 " gives 15,
    // while "abc" falls back to defValue.
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    if (value != null) {
      try {
        return Integer.parseInt(value.toString().trim());
      } catch (NumberFormatException ignored) {
      }
    }
    return defValue;
  }

  static boolean asBoolean(Object value, boolean defValue) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value != null) {
      String s = value.toString().trim();
      // Besides a stored boolean, "true" or "false" in any case and "1" or "0" are accepted.
      // Anything else, such as "yes", gives defValue.
      if (s.equalsIgnoreCase("true") || s.equals("1")) { return true; }
      if (s.equalsIgnoreCase("false") || s.equals("0")) { return false; }
    }
    return defValue;
  }

  // ---- readers --------------------------------------------------------------------------------

  public String getString(String section, String key, String defValue) {
    return asString(rawValue(prefs, keyOf(section, key)), defValue);
  }

  /** The stored value; throws when absent. */
  public String getString(String section, String key) throws ReportException {
    return getRequiredString(section, key);
  }

  public String readSectionString(String section, String key, String defValue) {
    return getString(section, key, defValue);
  }

  @Override
  public String readStringOr(String section, String key, String defValue) {
    return getString(section, key, defValue);
  }

  @Override
  public String readString(String section, String key) throws ReportException {
    return getRequiredString(section, key);
  }

  public String getRequiredString(String section, String key) throws ReportException {
    Object v = rawValue(prefs, keyOf(section, key));
    if (v == null) {
      throw new ReportException("Brak parametru: " + keyOf(section, key));
    }
    return v.toString();
  }

  /** Throws when the key is absent. */
  public void requireKey(String section, String key) throws ReportException {
    getRequiredString(section, key);
  }

  public boolean getRequiredBoolean(String section, String key) throws ReportException {
    Object v = rawValue(prefs, keyOf(section, key));
    if (v == null) {
      throw new ReportException("Brak parametru: " + keyOf(section, key));
    }
    // Text that is present but unrecognised, such as "yes", reads as false here rather than
    // throwing.
    return asBoolean(v, false);
  }

  @Override
  public int readIntOr(String section, String key, int defValue) {
    return asInt(rawValue(prefs, keyOf(section, key)), defValue);
  }

  public int getInt(String section, String key, int defValue) {
    return readIntOr(section, key, defValue);
  }

  @Override
  public int readInt(String section, String key) throws ReportException {
    Object v = rawValue(prefs, keyOf(section, key));
    if (v == null) {
      throw new ReportException("Brak parametru: " + keyOf(section, key));
    }
    try {
      // Unlike readIntOr, a value that does not parse throws instead of falling back.
      return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    } catch (NumberFormatException ex) {
      throw new ReportException("Niepoprawna wartość parametru: " + keyOf(section, key));
    }
  }

  @Override
  public boolean readBooleanOr(String section, String key, boolean defValue) {
    return asBoolean(rawValue(prefs, keyOf(section, key)), defValue);
  }

  public boolean readBoolean(String section, String key, boolean defValue) {
    return readBooleanOr(section, key, defValue);
  }

  public boolean getBoolean(String section, String key, boolean defValue) {
    return readBooleanOr(section, key, defValue);
  }

  /** Reads by the flat "section/key" name. */
  public boolean getBoolean(String flatKey, boolean defValue) {
    // The caller supplies the already joined key, so no section prefix is added.
    return asBoolean(rawValue(prefs, flatKey), defValue);
  }

  public boolean contains(String section, String key) {
    return prefs.contains(keyOf(section, key));
  }

  // ---- writers (kept in one editor until flush/commit) -----------------------------------------

  @Override
  public void writeInt(String section, String key, int value) {
    // Ints are written as strings, matching the string values of the preference screens, and
    // readInt and readIntOr parse them back.
    edit().putString(keyOf(section, key), Integer.toString(value));
  }

  @Override
  public void writeString(String section, String key, String value) {
    edit().putString(keyOf(section, key), value);
  }

  @Override
  public void writeBoolean(String section, String key, boolean value) {
    // Booleans keep their native type, and asBoolean reads either form.
    edit().putBoolean(keyOf(section, key), value);
  }

  public void putString(String section, String key, String value) {
    writeString(section, key, value);
  }

  public void setString(String section, String key, String value) {
    writeString(section, key, value);
  }

  public void setValue(String section, String key, String value) {
    writeString(section, key, value);
  }

  public void putInt(String section, String key, int value) {
    writeInt(section, key, value);
  }

  public void setInt(String section, String key, int value) {
    writeInt(section, key, value);
  }

  public void putBoolean(String section, String key, boolean value) {
    writeBoolean(section, key, value);
  }

  /** Declared to throw like the readers, for the callers that write inside their try. */
  public void setBoolean(String section, String key, boolean value) throws ReportException {
    writeBoolean(section, key, value);
  }

  @Override
  public void remove(String section, String key) {
    // The removal waits in the editor like any write, so the key stays readable until flush.
    edit().remove(keyOf(section, key));
  }

  public void removeKey(String section, String key) {
    remove(section, key);
  }

  /** Writes the pending changes synchronously. */
  @Override
  public synchronized void flush() {
    if (editor != null) {
      // commit blocks until the values are written. Clearing the editor makes the next write start
      // a new batch.
      editor.commit();
      editor = null;
    }
  }

  public void commit() {
    flush();
  }

  public void save() {
    flush();
  }

  public void apply() {
    flush();
  }

  public SharedPreferences getSharedPreferences() {
    // Exposes the same backing store. Writes made directly on it bypass this object's pending
    // editor.
    return prefs;
  }
}
