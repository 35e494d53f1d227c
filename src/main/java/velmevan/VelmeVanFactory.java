/*
 * Implements IdFactory with a text form made of a class name, a pipe and the value. parse reads
 * that form back into an IntId, IntArrayId, StringId or the null identifier, and format writes it
 * from them, matching the fixed class names ignoring case. The of methods wrap raw values, and
 * toInt, toIntArray and toStringValue unwrap them, throwing UdrException when the identifier is of
 * another kind.
 */
package velmevan;

import app.db.result.Identifier;
import app.db.result.RecordUtils;
import app.db.result.UdrException;

class VelmeVanFactory implements IdFactory
{
    private String stringIdClassName = "pl.com.galnolix.udridfactory.TVelmeVanForString";
    private String intIdClassName = "pl.com.galnolix.udridfactory.TVelmeVanForInt";
    private String intArrayIdClassName = "pl.com.galnolix.udridfactory.TVelmeVanForIntTab";
    private String nullIdClassName = "pl.com.galnolix.udr.TNullIdentifier";

    @Override
    public Identifier parse(String source) throws UdrException
    {
        // A value containing a pipe yields more than two parts and is rejected; since split drops
        // trailing empty strings, "name|" yields one part and is rejected too.
        String[] args = source.split("\\|");

        if (args.length != 2) {
            throw new UdrException("Nieprawidłowa format identyfikatora: " + source);
        }

        String cls = args[0];
        String val = args[1];

        if (cls.compareToIgnoreCase(intIdClassName) == 0) {
            // A non-numeric value throws NumberFormatException from the Integer constructor rather
            // than UdrException.
            return ofInt(new Integer(val));
        } else if (cls.compareToIgnoreCase(intArrayIdClassName) == 0) {
            // Trailing empty strings are dropped here too, so the "3:7:" text written by format
            // reads back as [3,7].
            String numbers[] = val.split(":");
            int ints[] = new int[numbers.length];
            for (int i = 0; i < numbers.length; i++) {
                ints[i] = new Integer(numbers[i]);
            }
            return ofIntArray(ints);
        } else if (cls.compareToIgnoreCase(stringIdClassName) == 0) {
            return ofString(val);
        } else if (cls.compareToIgnoreCase(nullIdClassName) == 0) {
            return ofNull();
        }
        throw new UdrException("Nieprawidłowa nazwa klasy: " + cls);
    }

    @Override
    public String format(Identifier id) throws UdrException
    {
        String cls;
        String val;

        if (id instanceof StringId) {
            cls = stringIdClassName;
            val = toStringValue(id);
        }
        else if (id instanceof IntId) {
            cls = intIdClassName;
            val = new Integer(toInt(id)).toString();
        }
        else if (id instanceof IntArrayId) {
            cls = intArrayIdClassName;
            int[] ints = toIntArray(id);
            val = "";
            for (int i=0; i<ints.length; i++) {
                // Each number is followed by a colon, so [3,7] becomes "3:7:".
                val += ints[i];
                val += ":";
            }
        }
        else if (id.isNull()) {
            // This branch is reached only after the concrete classes are checked, so any other
            // identifier that reports isNull() is written with the null class name and the
            // "<null>" placeholder, which parse maps back to ofNull.
            cls = nullIdClassName;
            val = "<null>";
        }
        else {
            throw new UdrException("Nieprawidłowa klasa identyfikatora: " + id.getClass());
        }
        return new String(cls + "|" + val);
    }

    @Override
    public Identifier ofIntArray(int[] value)
    {
        return new IntArrayId(value);
    }

    @Override
    public int[] toIntArray(Identifier value) throws UdrException
    {
        if (value instanceof IntArrayId) {
            // Returns the held array itself, not a copy.
            return ((IntArrayId)value).getValues();
        }
        throw new UdrException("Nieprawidłowa klasa identyfikatora: " + value.getClass() + ", oczekiwana: " + getClass());
    }

    @Override
    public int toInt(Identifier id) throws UdrException
    {
        if (id instanceof IntId) {
            return ((IntId) id).getValue();
        }
        throw new UdrException("Nieprawidłowa klasa identyfikatora: " + id.getClass() + ", oczekiwana: " + getClass());
    }

    @Override
    public Identifier ofInt(int value)
    {
        return new IntId(value);
    }

    @Override
    public Identifier ofIntPair(int value1, int value2)
    {
        // Same as ofIntArray on a two-element array, so ofIntPair(4, 9) equals ofIntArray(new
        // int[]{4, 9}).
        int[] pair = new int[2];
        pair[0] = value1;
        pair[1] = value2;
        return new IntArrayId(pair);
    }

    @Override
    public Identifier ofNull()
    {
        return RecordUtils.newIdentifier();
    }

    public Identifier ofString(String value)
    {
        return new StringId(value);
    }

    public String toStringValue(Identifier value) throws UdrException
    {
        if (value instanceof StringId) {
            return ((StringId) value).getValue();
        }
        throw new UdrException("Nieprawidłowa klasa identyfikatora: " + value.getClass() + ", oczekiwana: " + getClass());
    }
}
