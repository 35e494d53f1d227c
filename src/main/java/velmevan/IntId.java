package velmevan;

import app.db.result.Identifier;
import app.db.result.UdrException;

/**
 * Klasa pomocnicza - identyfikator z numeryczną wartością, zapisywany do postaci napisowej
 * i z niej odtwarzany przez fabrykę identyfikatorów
 */
class IntId implements Identifier
{
    /*
     *  Cialo klasy - prywatne pola klasy
     */
    private int value = 0;

    /*
     *  Metody
     */

    // konstruktor - inicjuje wartość identyfikatora
    IntId(int value) { this.value = value; }

    // interfejs Identifier
    public String getName() { return new Integer(value).toString();}
    /**
     * Orders by numeric value; comparing with another identifier class throws.
     */
    public int compareTo( Identifier id ) throws UdrException {
        if ( id instanceof IntId ) {
            IntId t = (IntId) id;
            if     ( value < t.value )
                return -1;
            else if( value > t.value )
                return 1;
            else
                return 0;
        }
        throw new UdrException("Nieprawidłowa klasa identyfikatora: " + id.getClass() + ", oczekiwana: " + getClass() );
    }
    /**
     * Makes a new instance holding the same value.
     */
    public Identifier copy()  { return new IntId( value ); }
    public boolean isNull()   { return false; }

    // pozostale metody
    int getValue() { return value; }

    // metody rozszerzające java.lang.Object
    public int hashCode() { return value; }
    public boolean equals( Object o ) { return ( o instanceof IntId ) && ( (IntId) o ).value == value; }
    /**
     * Holds just the number, without the class tag that format adds.
     */
    public String toString() { return new Integer(value).toString(); }

}
