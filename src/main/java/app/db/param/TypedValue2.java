/*
 * Contract for a value tagged with one of five types, possibly null.
 */
package app.db.param;

public interface TypedValue2 {
    enum ValueType {
        TIMESTAMP,NUMBER,INTEGER,STRING,BOOLEAN
    };

    ValueType getType();

    boolean isNull();

    Object getValue();
}
