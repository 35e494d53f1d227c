/*
 * Extends the typed-value contract with a name for each value.
 */
package app.db.param;

public interface NamedValue extends TypedValue2 {
    String getName();
}
