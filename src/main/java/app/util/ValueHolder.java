/*
 * Mutable box with one public field, which starts as null.
 */
package app.util;

public class ValueHolder {

    public Object value;
}
