package fiscal;

import fiscal.text.StringUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Klasa reprezentująca blok kopii wydruku
 */
public class PrintBlock {

    /**
     * Priorytet wydruku
     */
    public int priority;
    /**
     * Znacznik czasowy bloku wydruku
     */
    public long timestamp;
    /**
     * Etykieta wydruku
     */
    public String label;
    /**
     * Źródło danych wydruku
     */
    public String data = new String();
    /**
     * Lista zawierająca elementy wydruku
     */
    public List<PrintEntry> entries = new ArrayList<PrintEntry>();

    /**
     * Konstruktor
     */
    PrintBlock() {
    }

    /**
     * Przetwarza zawartość nagłówka bloku wydruków
     * @param s Tekstowa zawartość nagłówka bloku wydruków
     * @throws FiscalException
     */
    public void parseHeader(String s) throws FiscalException {
        // A header shorter than six characters throws here and is reported as a FiscalException,
        // while missing fields after the split fall back to their defaults below.
        try {
            String fields[] = StringUtils.split(s.substring(6), "/");
            try {
                this.priority = Integer.parseInt(fields[0]);
            } catch (Exception ex) {
                // An unreadable priority falls back to 9 rather than failing the whole block.
                this.priority = 9;
            }
            try {
                this.timestamp = Long.parseLong(fields[1]);
            } catch (Exception ex) {
                this.timestamp = 0;
            }
            try {
                this.label = fields[2];
            } catch (Exception ex) {
                this.label = new String();
            }
            // fields[3] has no fallback, so a header with fewer than four slash-separated fields
            // fails the whole parse. Only the text before the first carriage return is kept.
            fields = StringUtils.split(fields[3], "\r");
            // This appends rather than assigns, so calling parseHeader twice concatenates the data
            // of both headers.
            this.data += fields[0];
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new FiscalException("Błąd przetwarzania danych", ex);
        }
    }

    /**
     * Przetwarza dane bloku wydruków i tworzy zawarte w nim elementy wydruku
     * @throws FiscalException
     */
    public void parseEntries() throws FiscalException {
        int position = 0;
        try {
            // The do-while parses at least one entry, even when data is empty; that entry then
            // fails on substring and raises FiscalException.
            do {
                PrintEntry printEntry = new PrintEntry(this.data, position);
                this.entries.add(printEntry);
                // The loop advances only by what each entry reports, so an entry whose width is
                // below 1 would not move forward.
                position = printEntry.getNextOffset();
            } while (position < this.data.length());
        } catch (Exception ex) {
            throw new FiscalException("Błąd przetwarzania danych", ex);
        }
    }
}
