/*
 * An ArrayList of Integer that fills itself from comma-separated text and prints back as
 * comma-separated text.
 */
package fiscal.text;

import java.util.ArrayList;

/**
 *
 * Lista liczb całkowitych
 */
@SuppressWarnings("serial")
public class IntegerList extends ArrayList<Integer> {

    //<editor-fold defaultstate="collapsed" desc="PUBLIC METHODS">
    /**
     * Sparsuje i dodaje pozycję
     */
    public void parseAndAdd(String value) {
        String[] tab = StringUtils.split(value, ",");
        for (String s : tab) {
            // Pieces that Integer.parseInt rejects are skipped without notice, so "1,x,3" adds
            // only 1 and 3.
            try {
                add(Integer.parseInt(s));
            } catch (NumberFormatException e) {
            }
        }
    }
    //</editor-fold>

    @Override
    public String toString() {
        int[] tab = new int[size()];
        for (int i = 0; i < tab.length; i++) {
            tab[i] = get(i);
        }
        return StringUtils.join(",", tab);
    }
}
