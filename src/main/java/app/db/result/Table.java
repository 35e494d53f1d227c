/*
 * Indexed rows read by number, all sharing the one FieldType from getType.
 */
package app.db.result;

public interface Table {
    Object getRow(int rowNum);
    Struct.FieldType getType();
    int getCount();
}
