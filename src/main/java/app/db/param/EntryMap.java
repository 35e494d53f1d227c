/*
 * Keeps a set of named values, each read from a database row (Struct) when it is added, in a map
 * keyed by the upper-cased name so lookups ignore case. Subclasses add entries with the put
 * methods, read them with getNumber or getString, and can copy every entry into another map with
 * fillMap. Each entry kind (decimal, integer, string) has one constructor that reads the row and
 * one that takes a ready value, which copy uses. An entry may hold null when its field is absent.
 */
package app.db.param;

import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.UdrException;
import decimal.Amounts;
import decimal.Decimal;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;

/*
 * moze zachowywać atrybuty jako NULL, czyli uzyskać wartość null przed nadaniem wartości
 */
public abstract class EntryMap {
    /**
     * Keyed by the upper-cased name, so putting a key that differs only in case replaces the
     * earlier entry.
     */
    protected HashMap<String, Entry> entries = null;

    protected EntryMap() {
        entries = new HashMap<String, Entry>();
    } // public EntryMap


    // porównanie łańcuchów odporne na null
    public static boolean equalStrings( String a, String b )
    { if ( ( ( a == null ) && (b==null) ) ) return true;

      if ( ( a == null ) && ( b != null ) ) return false;

      if ( ( a != null ) && (b==null) ) return false;

      // Reached only when both are non-null, so equals is never called on null.
      return a.equals(b);
    } // public static boolean equalStrings

    protected void fillMap( HashMap<String,Entry> p_values ) {
        // Clearing first leaves the target holding exactly this map's entries; each is a new Entry
        // from copy, stored under its already upper-cased key.
        p_values.clear();
        Iterator<String> i = entries.keySet().iterator();
        while ( i.hasNext() ) {
            Entry e = entries.get(i.next()).copy();
            p_values.put( e.getKey(), e );
       } // while
    } // protected void fillMap

    protected Decimal getNumber( String key ) {
        // The key must have been added with putNumber: an absent key makes get return null and the
        // call throw NullPointerException, and an integer or string entry fails the cast to
        // Decimal.
        return (Decimal) entries.get( key.toUpperCase() ).getValue();
    } // protected Decimal getNumber

    protected String getString( String key ) {
        // Unlike getNumber this accepts any entry kind, turning the value into text with toString,
        // e.g. an integer entry holding 5 gives "5"; a null value gives null.
        if ( entries.get(key.toUpperCase()).getValue() == null ) {
            return null;
        } // if
        return entries.get(key.toUpperCase()).getValue().toString();
    } // protected String getString

    protected void putNumber( final String p_key,final  Struct p_row ) {
        entries.put( p_key.toUpperCase(), new NumberEntry( p_key, p_row ) );
    } // protected void putNumber

    /**
     * Passes saveable true, so a missing or non-numeric field leaves the entry null instead of 0.
     */
    protected void putIntegerRequired( final String p_key,final  Struct p_row ) {
        putInteger( p_key, p_row, true );
    } // protected void putIntegerRequired

    protected void putInteger( final String p_key,final  Struct p_row, final boolean p_saveable ) {
        entries.put( p_key.toUpperCase(), new IntegerEntry( p_key, p_row, p_saveable ) );

    } // protected void putInteger

    protected void putString( final String p_key,final  Struct p_row ) {
        // Passes saveable false, so a missing field yields an empty string rather than null.
        entries.put( p_key.toUpperCase(), new StringEntry( p_key, p_row, false ) );
    } // protected void putString


    /**
     * Mark all EntryMap attributes as modified
     */
    public void markAllModified() {
        Iterator<Entry> entrys = entries.values().iterator();

        while (entrys.hasNext()) {
            entrys.next().markModified();
        }
    }


    // ---------------------------------------------------------------------------
    protected abstract class Entry  {
        protected String  key;
        /**
         * For integer and string entries this decides what an absent field becomes: null when
         * true, 0 or an empty string when false.
         */
        protected boolean saveable = true;

        protected boolean modified = false;
        
        Entry( String p_key ) {
            // Subclass constructors pass this upper-cased key, not p_key, to the row lookups.
            key = new String( p_key.toUpperCase() );
        } // Entry

        public String getKey() {
            return new String( key );
        } // public String getKey

        public abstract Object getValue();

        public abstract Entry copy();
        
        void markModified() {
            modified = true ;
        } 

    } // protected abstract class Entry

    // ---------------------------------------------------------------------------
    protected class NumberEntry extends Entry {
        /**
         * The 0 remains only if reading the row throws before number is set; the exception is
         * printed and swallowed.
         */
        protected Decimal number = Amounts.fromInt( 0 );

        protected int scale = -1;

        NumberEntry( String p_key, Struct p_row ) {
            super( p_key );
            try {
                // A present, non-null field is converted to Decimal; an absent or null one leaves
                // number null.
                if ( p_row.hasField( key ) && p_row.getBigDecimal( key ) != null ) {
                    number = Amounts.fromDecimal( p_row.getBigDecimal( key ));
                } else {
                    number = null;
                } // if
            } // try
            catch( Exception e ) {
                e.printStackTrace();
            } // catch
        } // NumberEntry

        NumberEntry( String p_key, Decimal p_number ) {
            super( p_key );
            number = (p_number == null ? null : Amounts.copyOf(p_number));
        } // NumberEntry

        public NumberEntry copy() {
            NumberEntry copy = new NumberEntry( this.key, this.number );
            copy.modified = this.modified;
            copy.scale = this.scale;
            return copy;
        } // public Entry copy

        public Decimal getValue() { return number; };

    } // protected class NumberEntry extends Entry

    // ---------------------------------------------------------------------------
    protected class IntegerEntry extends Entry {
        protected Integer number;

        IntegerEntry( String p_key, Struct p_row, boolean p_saveable ) {
            super( p_key );
            number = Integer.valueOf( 0 );
            saveable = p_saveable;
            try {
                // Only Integer, BigDecimal and Long values are converted through
                // RecordUtils.toInt; any other type is treated like an absent field.
                if ( p_row.hasField( key ) 
                   && p_row.getValue2( key ) != null
                   && ( p_row.getValue2( key ) instanceof Integer ||
                        p_row.getValue2( key ) instanceof BigDecimal ||
                        p_row.getValue2( key ) instanceof Long ) ) {
                    number = new Integer( RecordUtils.toInt( p_row.getValue2( key )));
                } else {
                    // With saveable false the starting 0 is kept, e.g. putInteger(key, row, false)
                    // on a row without the field yields 0.
                    if ( saveable ) number = null;
                } // if
            } // try
            catch( UdrException e ) {
                e.printStackTrace();
            } // catch
        } // IntegerEntry

        IntegerEntry( String p_key, Integer p_number ) {
            super( p_key );
            number = p_number;
        } // IntegerEntry

        public IntegerEntry copy() {
            IntegerEntry copy = new IntegerEntry( this.key, this.number );
            copy.modified = this.modified;
            return copy;
        } // public Entry copy

        public Integer getValue() { return number; };

    } // protected class IntegerEntry extends Entry

    // ---------------------------------------------------------------------------
    protected class StringEntry extends Entry {
        protected String text = new String("");

        StringEntry( String p_key, Struct p_row, boolean p_saveable ) {
            super( p_key );
            saveable = p_saveable;
            try {
                // Three outcomes: the field's text when present, null when absent and saveable,
                // otherwise an empty string; if the row throws, text keeps its empty initial
                // value.
                if ( p_row.hasField( key ) && p_row.getString( key ) != null ) {
                    text = new String(p_row.getString( key ));
                } else if ( saveable ) {
                    text = null;
                } else {
                    text = "";
                } // if
            } // try
            catch( Exception e ) {
                e.printStackTrace();
            } // catch
        } // StringEntry

        StringEntry( String p_key, String p_text, boolean p_saveable ) {
            super( p_key );
            saveable = p_saveable;
            if ( p_text != null ) {
                text = new String( p_text );
            } else if ( saveable ) { 
                text = null;
            } else {
                text = "";
            } // if
        } // StringEntry

        public String getValue() { return text == null ? null : new String( text ); };

        public StringEntry copy() {
            // Passing saveable keeps the copy's null-versus-empty rule the same as the original's.
            StringEntry copy = new StringEntry( this.key, this.text, this.saveable );
            copy.modified = this.modified;
            return copy;
        } // public Entry copy

    } // protected class StringEntry extends Entry

} // public abstract class EntryMap
