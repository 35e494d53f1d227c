/*
 * One step that maps a MapStruct to a MapStruct and may throw UdrException.
 */
package app.db.result;

public interface StructTransformer {
    MapStruct transform(MapStruct struct) throws UdrException;
}
