package fiscal;

import java.util.ArrayList;
import java.util.List;

/**
 * Klasa opisująca strukturę obiektów raportów
 */
public class RecordSet {

    /**
     * Wpisy linii wydruku
     */
    private List<PrintLine> entries;
    /**
     * Oryginalne dane raportu
     */
    private String source;

    /**
     * Konstruktor
     * @param source Oryginalne dane raportu
     * @throws FiscalException 
     */
    RecordSet(String source) throws FiscalException {
        this.entries = new ArrayList<PrintLine>();
        this.source = source;
        int position = 0;
        while (true) {
            // Records are read back to back in fixed 60-character steps; a source shorter than one
            // full record makes PrintLine throw.
            PrintLine printLine = new PrintLine(this.source, position);
            position+= printLine.getRecordSize();
            // Only records with attribute32 set and a type other than 4 are kept; the rest are
            // skipped but still consumed.
            if (printLine.attribute32 && printLine.type != 4) {
                entries.add(printLine);
            }
            // The check runs after the first parse, so even an empty source is parsed once and
            // throws.
            if (position >= this.source.length()) {
                break;
            }
        }
    }

    /**
     * Pobranie wpisów raportu
     * @return Wpisy raportu
     */
    public List<PrintLine> getEntries() {
        return this.entries;
    }
}
