/*
 * Identifier holding a sequence of ints that is copied in at construction. Instances are ordered
 * by length and then element by element, and printed with colons between the values.
 */
package velmevan;

import app.db.result.Identifier;
import app.db.result.UdrException;

class IntArrayId implements Identifier
{
    private int[] values = null;

    public IntArrayId( int[] value )
    {
        values = new int[ value.length ];
        for( int i = 0; i < value.length; i++ )
            values[i] = value[i];
    }

    // interfejs Identifier
    public String getName() { return toString(); }
    public int compareTo( Identifier id ) throws UdrException
    {
        if ( id instanceof IntArrayId ) {
            IntArrayId t = (IntArrayId) id;

            // Length decides first, so [9] sorts before [1,2]; equal lengths compare element by
            // element, so [1,2] comes before [1,3].
            if( values.length > t.values.length )
                return 1;
            else if( values.length < t.values.length )
                return -1;
            else
                for( int i=0; i<values.length; i++ )
                    if     ( values[i] < t.values[i] )
                        return -1;
                    else if( values[i] > t.values[i] )
                        return 1;
            return 0;
        }
        // Comparing with any other identifier class throws instead of ordering across kinds.
        throw new UdrException("Nieprawidłowa klasa identyfikatora: " + id.getClass() + ", oczekiwana: " + getClass());
    }
    public Identifier copy()    { return new IntArrayId( values ); }
    public boolean isNull()     { return false; }

    // pozostałe metody
    int[] getValues()   { return values; }

    // metody rozszerzające java.lang.Object
    public int hashCode() { return getName().hashCode(); }
    /**
     * Equal arrays also give equal toString text, so this agrees with the name-based hashCode.
     */
    public boolean equals( Object o ) { return ( o instanceof IntArrayId ) && java.util.Arrays.equals( ( (IntArrayId) o ).values, values ); }
    public String toString()
    {
        String s = "";
        // [3,7] prints as "3:7", and an empty array as an empty string.
        for( int i=0; i<values.length; i++ )
        {
            if( i > 0 )
                s = s + ":";
            s = s + new Integer( values[i] ).toString();
        }
        return s;
    }
}
