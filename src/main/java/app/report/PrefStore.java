/*
 * Key-value preference store: the readXxxOr methods return the supplied default, while readString
 * and readStringArray take no default and are declared to throw ReportException instead.
 */
package app.report;

public interface PrefStore {
  void putString(String key, String value);

  String readStringOr(String key, String defValue);

  void putStringArray(String key, String[] value);

  String[] readStringArrayOr(String key, String[] defValue);

  void putBoolean(String key, boolean value);

  boolean readBooleanOr(String key, boolean defValue);

  String[] readStringArray(String key) throws ReportException;

  String readString(String key) throws ReportException;

  void putInt(String key, int value);

  int readIntOr(String key, int defValue);

  byte[] readBytesOr(String key, byte[] defValue);
}
