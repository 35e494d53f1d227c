/*
 * Row-based display that callers clear, update with fields, flush and finally dispose.
 */
package app.display;

public interface FieldDisplay {
    void clear();

    void update(Field2[] fields);


    void dispose();

    void flush();
}
