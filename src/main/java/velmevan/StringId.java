/*
 * Identifier wrapping a string, compared and equated by its text; getValue and toString hand out
 * new String instances rather than the field itself.
 */
package velmevan;

import app.db.result.Identifier;
import app.db.result.UdrException;

class StringId implements Identifier
{
    /*
     *  Ciało klasy - pola prywatne
     */
    private String value = "";

    /*
     *  Metody
     */

    // Konstruktor - inicjuje wartość identyfikatora
    public StringId( String text )
    {
        value = new String( text );
    }

    // metody interfejsu Identifier
    public String getName() { return toString(); }
    public int compareTo( Identifier id ) throws UdrException {
        if ( id instanceof StringId ) {
            StringId t = (StringId) id;
            // Plain lexicographic String order, which is case-sensitive, so "B" sorts before "a".
            return value.compareTo( t.value );
        }
        // Only another StringId can be compared; other identifier kinds throw.
        throw new UdrException("Nieprawidłowa klasa identyfikatora: " + id.getClass() + ", oczekiwana: " + getClass() );
    }
    public Identifier copy()    { return new StringId( value ); }
    public boolean isNull()     { return false; }

    // pozostałe metody
    String getValue()   { return new String( value ); }

    // metody rozszerzające java.lang.Object
    public int hashCode() { return getName().hashCode(); }
    /**
     * Equal text also gives an equal hashCode, since hashCode hashes the same text through
     * getName.
     */
    public boolean equals( Object o ) { return ( o instanceof StringId ) && ( (StringId) o ).value.equals( value ); }
    public String toString() { return new String( value ); }
}
