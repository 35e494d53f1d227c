/*
 * Parses a setting record: after its first seven characters, the text is split at semicolons into
 * name, a value part, mode, level and limit. The value part is split again at a carriage return
 * into the value and its timestamp. Absent pieces become empty strings, and unreadable numbers
 * become 0.
 */
package fiscal;

import fiscal.text.StringUtils;

/**
 * Element konfiguracji
 */
public class SettingEntry {

    /**
     * Nazwa
     */
    public String name;
    /**
     * Wartość
     */
    public String value;
    /**
     * Znacznik czasowy (Timestamp)
     */
    public long timestamp;
    /**
     * Tryb
     */
    public int mode;
    /**
     * Poziom
     */
    public int level;
    /**
     * Limit
     */
    public int limit;

    /**
     * Konstruktor
     * @param source Dane źródłowe elementu ustawień
     * @throws FiscalException 
     */
    SettingEntry(String source) throws FiscalException {
        try {
            String fields[] = StringUtils.split(source.substring(7), ";");
            try {
                this.name = fields[0];
            } catch (Exception ex) {
                this.name = new String();
            }
            // Unguarded, so when the split gives no second piece, the whole record fails with
            // FiscalException instead of defaulting, as it also does for a null or too-short
            // source.
            String valueFields[] = StringUtils.split(fields[1], "\r");
            try {
                this.value = valueFields[0];
            } catch (Exception ex) {
                this.value = new String();
            }
            try {
                this.timestamp = Long.parseLong(valueFields[1]);
            } catch (Exception ex) {
                this.timestamp = 0;
            }
            try {
                // Mode, level and limit are read from the semicolon pieces, not from the value
                // part.
                this.mode = Integer.parseInt(fields[2]);
            } catch (Exception ex) {
                this.mode = 0;
            }
            try {
                this.level = Integer.parseInt(fields[3]);
            } catch (Exception ex) {
                this.level = 0;
            }
            try {
                this.limit = Integer.parseInt(fields[4]);
            } catch (Exception ex) {
                this.limit = 0;
            }
        } catch (Exception ex) {
            throw new FiscalException("Błąd przetwarzania danych", ex);
        }
    }
}
