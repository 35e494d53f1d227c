/*
 * Settings store like PrefStore but with each value addressed by section and key, plus writers,
 * remove and flush; readInt and readString declare ReportException.
 */
package app.report;

public interface SettingsStore {
	int readIntOr(String section, String key, int defValue);

	boolean readBooleanOr(String section, String key, boolean defValue);

	String readStringOr(String section, String key, String defValue);

	int readInt(String section, String key) throws ReportException;

	String readString(String section, String key) throws ReportException;

	void writeInt(String section, String key, int value);

	void writeString(String section, String key, String value);

	void writeBoolean(String section, String key, boolean value);

	void remove(String section, String key);

	void flush();
}
