/*
 * Reads and writes the settings of one section by prefixing every key with the section name
 * through PrefsStore.keyOf. It shares PrefsStore's conversion helpers, so a value stored as a
 * string or as a native type reads the same way. Writes go into one lazily created editor owned by
 * this object and reach the SharedPreferences only at commit. The readers go straight to the
 * stored values, so a value written but not yet committed still reads back as before.
 */
package app.ui;

import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;

import app.report.PrefStore;
import app.report.ReportException;

/**
 * One section ("namespace") of the application settings: flat keys, stored in the app's
 * SharedPreferences as "namespace/key". Writes are collected in one editor until commit.
 */
public class PrefsNamespace
  implements PrefStore
{
  private final SharedPreferences prefs;
  private final String namespace;
  /**
   * Created by the first write and discarded by commit. Separate PrefsNamespace or PrefsStore
   * objects each hold their own editor.
   */
  private SharedPreferences.Editor editor;

  public PrefsNamespace( SharedPreferences prefs
                       , String namespace)
  {
    this.prefs = prefs;
    this.namespace = namespace;
  }

  public String getNamespace() {
    return namespace;
  }

  private String keyOf(String key) {
    return PrefsStore.keyOf(namespace, key);
  }

  private Object raw(String key) {
    // Looks the flat key up among all stored values, so the stored type does not matter to the
    // conversions.
    return PrefsStore.rawValue(prefs, keyOf(key));
  }

  private synchronized SharedPreferences.Editor edit() {
    if (editor == null) {
      editor = prefs.edit();
    }
    return editor;
  }

  public boolean contains(String key) {
    return prefs.contains(keyOf(key));
  }

  // ---- readers --------------------------------------------------------------------------------

  @Override
  public String readStringOr(String key, String defValue) {
    return PrefsStore.asString(raw(key), defValue);
  }

  public String readString(String key, String defValue) {
    return readStringOr(key, defValue);
  }

  public String getString(String key, String defValue) {
    return readStringOr(key, defValue);
  }

  public String getStringOr(String key, String defValue) {
    return readStringOr(key, defValue);
  }

  @Override
  public String readString(String key) throws ReportException {
    Object v = raw(key);
    if (v == null) {
      // Only a missing key throws. A stored value of any type is returned in its string form.
      throw new ReportException("Brak parametru: " + keyOf(key));
    }
    return v.toString();
  }

  @Override
  public boolean readBooleanOr(String key, boolean defValue) {
    return PrefsStore.asBoolean(raw(key), defValue);
  }

  public boolean readBoolean(String key, boolean defValue) {
    return readBooleanOr(key, defValue);
  }

  public boolean getBoolean(String key, boolean defValue) {
    return readBooleanOr(key, defValue);
  }

  @Override
  public int readIntOr(String key, int defValue) {
    return PrefsStore.asInt(raw(key), defValue);
  }

  @Override
  public String[] readStringArray(String key) throws ReportException {
    String s = readString(key);
    try {
      // The value must be JSON array text, e.g. ["a","b"] gives {"a","b"}. Malformed text throws
      // with the full key in the message.
      JSONArray arr = new JSONArray(s);
      String[] ret = new String[arr.length()];
      for (int i = 0; i < ret.length; ++i) {
        ret[i] = arr.getString(i);
      }
      return ret;
    } catch (JSONException ex) {
      throw new ReportException("Niepoprawna wartość parametru: " + keyOf(key));
    }
  }

  @Override
  public String[] readStringArrayOr(String key, String[] defValue) {
    try {
      // A missing key and malformed JSON both fall back to defValue.
      return readStringArray(key);
    } catch (ReportException ex) {
      return defValue;
    }
  }

  /** Bytes are kept as hexadecimal text ("1D564200"), as the printer settings (Seq*) write them. */
  @Override
  public byte[] readBytesOr(String key, byte[] defValue) {
    Object v = raw(key);
    if (v == null) {
      return defValue;
    }
    try {
      // Spaces are stripped first, so "1D 56 42 00" reads like "1D564200". Text that fails
      // conversion gives defValue.
      return fiscal.text.StringUtils.hexToBytes(v.toString().replace(" ", ""));
    } catch (IllegalArgumentException ex) {
      return defValue;
    }
  }

  // ---- writers --------------------------------------------------------------------------------

  @Override
  public void putString(String key, String value) {
    edit().putString(keyOf(key), value);
  }

  public void setString(String key, String value) {
    putString(key, value);
  }

  @Override
  public void putStringArray(String key, String[] value) {
    JSONArray arr = new JSONArray();
    for (String s : value) {
      arr.put(s);
    }
    // Stored as JSON array text, the form readStringArray parses back.
    putString(key, arr.toString());
  }

  @Override
  public void putBoolean(String key, boolean value) {
    edit().putBoolean(keyOf(key), value);
  }

  public void setBoolean(String key, boolean value) {
    putBoolean(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    // Ints are stored as strings, like a ListPreference value, and asInt parses them back.
    putString(key, Integer.toString(value));
  }

  public void remove(String key) {
    edit().remove(keyOf(key));
  }

  /** Writes the pending changes synchronously. */
  public synchronized void commit() {
    if (editor != null) {
      editor.commit();
      // Clearing the editor makes the next write start a new batch.
      editor = null;
    }
  }

  public void save() {
    commit();
  }
}
