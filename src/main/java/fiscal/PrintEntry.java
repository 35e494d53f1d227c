/*
 * Decodes one fixed-width print entry from a block's data string, starting at a given offset. It
 * reads eight 10-character fields, two 20-character fields and a 32-character field, then a
 * content area whose size comes from the width field. The computed next offset lets a caller such
 * as PrintBlock.parseEntries step through consecutive entries, and entries of kind 28 also get
 * their content parsed into a RecordSet of report lines.
 */
package fiscal;

import fiscal.text.StringUtils;

/**
 * Klasa opisująca element wydruku (kopię)
 */
public class PrintEntry {

    /**
     * Nagłówek
     */
    public String header;
    /**
     * Autor
     */
    public String author;
    /**
     * Data
     */
    public String date;
    /**
     * Szerokość
     */
    public int width;
    /**
     * Rodzaj
     */
    public int kind;
    /**
     * Kolumny
     */
    public int columns;
    /**
     * Wiersze
     */
    public int rows;
    /**
     * Kopie
     */
    public int copies;
    /**
     * Znacznik czasowy
     */
    public long stamp;
    /**
     * Znacznik
     */
    public String tag;
    /**
     * Seria
     */
    public String serial;
    /**
     * Zawartość
     */
    public String content;

    /**
     * Następny offset
     */
    private int nextOffset;

    /**
     * Konstruktor 
     * @param parent Dane rodzica
     * @param offset Offset względem rodzica
     * @throws FiscalException
     */
    PrintEntry(String parent, int offset) throws FiscalException {
        try {
            // Fields are taken by position only; width through copies and stamp are trimmed before
            // parsing, while the text fields keep their padding.
            this.header = parent.substring(offset, offset + 10);
            offset += 10;
            this.author = parent.substring(offset, offset + 10);
            offset += 10;
            this.date = parent.substring(offset, offset + 10);
            offset += 10;
            this.width = Integer.parseInt(parent.substring(offset, offset + 10).trim());
            offset += 10;
            this.kind = Integer.parseInt(parent.substring(offset, offset + 10).trim());
            offset += 10;
            this.columns = Integer.parseInt(parent.substring(offset, offset + 10).trim());
            offset += 10;
            this.rows = Integer.parseInt(parent.substring(offset, offset + 10).trim());
            offset += 10;
            this.copies = Integer.parseInt(parent.substring(offset, offset + 10).trim());
            offset += 10;
            this.stamp = Long.parseLong(parent.substring(offset, offset + 20).trim());
            offset += 20;
            this.tag = parent.substring(offset, offset + 20);
            offset += 20;
            this.serial = parent.substring(offset, offset + 32);
            offset += 32;
            // Content is width minus 2 characters long and starts 152 characters after the entry
            // start; for an entry at 0 with width 100 it spans characters 152 to 249.
            this.content = StringUtils.convertText(parent.substring(offset, offset + this.width - 2));
            if (this.kind == 28) {
                this.records = new RecordSet(this.content);
            }
            // Skips the two characters after the content, so the next entry in that example starts
            // at 252.
            this.nextOffset = offset + this.width;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new FiscalException("Błąd przetwarzania danych", ex);
        }
    }

    /**
     * Pobiera następny offset
     * @return Następny offset
     */
    public int getNextOffset() {
        return this.nextOffset;
    }
    /**
     * Licznik raportów
     */
    private RecordSet records;

    /**
     * Pobiera liczniki raportów
     * @return Liczniki raportów
     */
    public RecordSet getRecords() {
        // Null unless the entry's kind was 28.
        return this.records;
    }
}
