/*
 * Read access to a named, typed record. A field can be tested for presence or null, read raw
 * through getValue2 or through one getter per FieldType, and listed as Field2 entries that carry
 * name, type and value.
 */
package app.db.result;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

public interface Struct  {
   boolean hasField(String fieldName);

   Iterator<Field2> fields();

   interface Field2 {
       FieldType getType();
       String getName();
       Object getValue();
   }

   Object getValue2(String fieldName) throws UdrException;

   Identifier getIdentifier(String fieldName) throws UdrException;

   Date getDate(String fieldName);

   BigDecimal getBigDecimal(String fieldName);

   Boolean getBoolean(String fieldName);

   Integer getInteger(String fieldName);

   String getString(String fieldName);

   Struct getStruct(String fieldName);

   Table getTable(String fieldName);

   FieldType getType(String fieldName) throws UdrException;

   boolean isNull(String fieldName);

   /**
    * True when the field exists and holds a non-null value.
    */
   boolean hasValue(String fieldName);

   /**
    * There is one constant per field kind. BYTEA is the one that RecordFieldReader, putTypedField
    * and copyStruct do not handle.
    */
   enum FieldType {
      IDENTIFIER,
      DATE,
      BIGDECIMAL,
      BOOLEAN,
      INTEGER,
      STRING,
      STRUCT,
      TABLE,
      BYTEA;

   }

}
