/*
 * Value of an IDENTIFIER field that can be named, compared, copied and tested for null.
 */
package app.db.result;

public interface Identifier {
    String getName();
    int compareTo(Identifier id) throws UdrException;
    Identifier copy();
    boolean isNull();
}
