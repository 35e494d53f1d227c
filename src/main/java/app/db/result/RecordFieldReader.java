/*
 * Reads one named field from a Struct as a requested FieldType without letting an error escape.
 * getField checks the stored value's runtime class against that type and returns null for a
 * missing field, a null value, a class mismatch or any thrown error. The typed helpers cast that
 * result and turn null into a default, so callers cannot tell an absent field from a mistyped or
 * failing one.
 */
package app.db.result;

import java.math.BigDecimal;
import java.util.Date;

import datetime.DateUtils;
import decimal.Amounts;

public class RecordFieldReader {

    private static Identifier defaultIdentifier = new EmptyIdentifier();

    public static Object getField(Struct record, String fieldName, Struct.FieldType type) {
        Object result = null;
        try {
            // A field that exists but holds null returns here. A missing field goes on, but every
            // case below checks hasField again, so it also ends as null.
            if((record.hasField(fieldName)) && (record.getValue2(fieldName) == null)) return null;

            switch (type) {
                case BIGDECIMAL:
                    if (record.hasField(fieldName) && (record.getValue2(fieldName) instanceof BigDecimal))
                        result = Amounts.fromDecimal(record.getBigDecimal(fieldName));
                    break;

                case BOOLEAN:
                    if (record.hasField(fieldName) && (record.getValue2(fieldName) instanceof Boolean))
                        result = record.getBoolean(fieldName);
                    break;

                case DATE:
                    if (record.hasField(fieldName) && (record.getValue2(fieldName) instanceof Date))
                        result = DateUtils.fromDate(record.getDate(fieldName));
                    break;

                case IDENTIFIER:
                    if (record.hasField(fieldName) && (record.getValue2(fieldName) instanceof Identifier))
                        result = record.getIdentifier(fieldName);
                    break;

                case INTEGER:
                    if (record.hasField(fieldName) && (record.getValue2(fieldName) instanceof Integer))
                        result = record.getInteger(fieldName);
                    break;

                case STRING:
                    if (record.hasField(fieldName) && (record.getValue2(fieldName) instanceof String))
                        result = record.getString(fieldName);
                    break;

                case STRUCT: if(record.hasField(fieldName) && record.getValue2(fieldName) instanceof Struct)
                                result = record.getStruct(fieldName);
                    break;

                case TABLE: if(record.hasField(fieldName) && record.getValue2(fieldName) instanceof Table)
                                result = record.getTable(fieldName);
                    break;

                // BYTEA is the one FieldType without a case, so it lands here and yields null
                // after the message.
                default:
                    System.err.println("Nieobsługiwany typ pola: " + type.name());
                    break;
            }
        }
        catch(UdrException udrEx) {
            // Both handlers log to standard error and return null, so a failure in getValue2 or a
            // typed getter looks the same to callers as an absent field.
            System.err.println("Nieoczekiwany błąd w UdrGetter.getField: " + udrEx.getMessage());
            udrEx.printStackTrace(System.err);
            return null;
        }
        catch(Throwable ex) {
            System.err.println("Nieoczekiwany błąd w UdrGetter.getField: " + ex.getMessage());
            ex.printStackTrace(System.err);
            return null;
        }

        return result;
    }

    public static boolean getBoolean(Struct record, String fieldName) {
        return RecordFieldReader.getBooleanOrDefault(record, fieldName, false);
    }


    public static boolean getBooleanOrDefault(Struct record, String fieldName, boolean defValue) {
        // Example: a field holding Integer 1 fails the Boolean check, getField returns null and
        // defValue comes back, so the cast never sees a wrong class.
        Boolean b = (Boolean) RecordFieldReader.getField(record, fieldName, Struct.FieldType.BOOLEAN);
        if(b != null) return b.booleanValue();
        else return defValue;
    }


    public static int getInt(Struct record, String fieldName) {
        // The default is 0, so a stored 0 cannot be told apart from a missing or mistyped field.
        return RecordFieldReader.getIntOrDefault(record, fieldName, 0);
    }

    public static int getIntOrDefault(Struct record, String fieldName, int defInteger) {
        // Example: a field holding the String "5" is not an Integer, so the result is defInteger,
        // not 5.
        Integer i = (Integer) RecordFieldReader.getField(record, fieldName, Struct.FieldType.INTEGER);
        if(i != null) return i.intValue();
        else return defInteger;
    }


    public static String getString(Struct record, String fieldName) {
        // An empty string is returned instead of null for every failed read.
        return RecordFieldReader.getStringOrDefault(record, fieldName, "");
    }

    public static String getStringOrDefault(Struct record, String fieldName, String defString) {
        String s = (String) RecordFieldReader.getField(record, fieldName, Struct.FieldType.STRING);
        if(s != null) return s;
        else return defString;
    }

}
