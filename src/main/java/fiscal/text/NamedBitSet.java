package fiscal.text;

import java.text.ParseException;
import java.util.BitSet;
import java.util.HashMap;

/**
 *
 * Obsługa zbiorów bitowych o rozmiarze 32 binarnych (konwersja do Integer np. do bazy danych),
 * ze zdefiniowanymi nazwami dla każdego bitu
 */
public class NamedBitSet extends BitSet {

    //<editor-fold defaultstate="collapsed" desc="DECLARATIONS">
    private HashMap<Integer, String> names = new HashMap<Integer, String>();
    //</editor-fold>

    /**
     * Konstruktor z wartości int - bit 0 to najmłodszy bit
     */
    public NamedBitSet(int set) {
        // Integer ma 32 bity
        setFromInt(set);
    }

    /**
     * Konstruktor z zapisu dwójkowego
     */
    public NamedBitSet(String set) throws ParseException {
        setFromBinaryString(set);
    }

    /**
     * Konstruktor z nazwami kolejnych bitów
     */
    public NamedBitSet(String[] names, int set) {
        for (int i = 0; i < names.length; i++) {
            this.names.put(new Integer(i), names[i]);
        }
        setFromInt(set);
    }
    //<editor-fold defaultstate="collapsed" desc="PUBLIC METHODS">

    public static boolean isSet(int set, int bit) {
        // Example: isSet(5, 2) is true and isSet(5, 1) is false, since 5 is binary 101.
        return new NamedBitSet(set).get(bit);
    }

    public void setFromInt(int set) {
        clear();
        // Covers all 32 bits, including bit 31, the int's sign bit.
        for (int i = 0; i < 32; i++) {
            set(i, ((1 << i) & set) != 0);
        }
    }

    public void setFromBinaryString(String set) throws ParseException {
        try {
            // A 32-digit string with the top bit set overflows parseInt. This surfaces as a
            // ParseException at offset 0.
            int s = Integer.parseInt(set, 2);
            setFromInt(s);
        } catch (NumberFormatException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    public String getName(int bit) {
        String n = names.get(new Integer(bit));
        return (n == null ? "" : n);
    }

    public int toInt() {
        int exp, max;
        int v = 0;
        exp = 1;
        // BitSet.size() reports capacity, not the highest set bit, so it is capped at 32. Bits
        // above 31 are ignored.
        max = 32 < size() ? 32 : size();
        for (int i = 0; i < max; i++) {
            if (get(i)) {
                // Setting bit 31 makes the result negative, which matches the int passed to
                // setFromInt.
                v |= exp;
            }
            exp <<= 1;
        }
        return v;
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="SETTERS">

    public void setName(int bit, String name) {
        names.put(new Integer(bit), name);
    }

    @Override
    public String toString() {
        // Example: value 5 with names a, b, c gives "101 { a c }". Set bits with no name, or an
        // empty name, are skipped.
        String s = "";
        if (!names.isEmpty()) {
            s = " { ";
            for (int i = 0; i < size(); i++) {
                if (get(i) && getName(i).length() != 0) {
                    s += getName(i) + " ";
                }
            }
            s += "}";
        }
        return Integer.toBinaryString(toInt()) + s;
    }

    //</editor-fold>
}
