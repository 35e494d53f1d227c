/*
 * Parses a header record into title, note and firmware major/minor numbers: the text after its
 * first seven characters is split at carriage returns, and the third piece is split again at
 * slashes. Missing pieces fall back to empty strings or 0.
 */
package fiscal;

import fiscal.text.StringUtils;

/**
 * Klasa opisująca nagłówek
 */
public class HeaderEntry {

    /**
     * Numer wydziału/nazwa
     */
    public String title;
    /**
     * Uwagi
     */
    public String note;
    /**
     * Wersja firmware
     */
    public int major;
    /**
     * Modyfikacja firmware
     */
    public int minor;

    /**
     * Konstruktor
     * @param source Tekst źródłowy nagłówka
     * @throws FiscalException 
     */
    HeaderEntry(String source) throws FiscalException {

        try {
            String[] fields = StringUtils.split(source.substring(7), "\r");
            try {
                this.title = fields[0];
            } catch (Exception ex) {
                this.title = new String();
            }
            try {
                this.note = fields[1];
            } catch (Exception ex) {
                this.note = new String();
            }
            // Not guarded by its own catch, so a missing third piece, like a null or
            // under-seven-character source, ends in the FiscalException below.
            fields = StringUtils.split(fields[2], "/");
            try {
                this.major = Integer.parseInt(fields[0]);
            } catch (Exception ex) {
                this.major = 0;
            }
            try {
                this.minor = Integer.parseInt(fields[1]);
            } catch (Exception ex) {
                this.minor = 0;
            }
        } catch (Exception ex) {
            throw new FiscalException("Błąd przetwarzania danych", ex);
        }
    }
}
