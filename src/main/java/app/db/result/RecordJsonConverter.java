/*
 * Turns a Struct into a JSONObject whose keys put a type code before the field name, recursing
 * into nested structs and tables. toJson passes each field to putJsonField, which formats the
 * value by type, prefixes N for null, builds the key and stores it. Tables go through
 * tableToJsonArray, which wraps every row in its own object under an empty name. Any failure is
 * rethrown as UdrException naming the field and its value.
 */
package app.db.result;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transport.IdentifierResolver;
import app.transport.XmlConverter;
import datetime.DateUtils;

public class RecordJsonConverter {
    private static void putJsonField(JSONObject object, String name, Struct.FieldType type, Object value) throws UdrException {
        // A resolver is obtained on every call and is used only to format IDENTIFIER values.
        IdentifierResolver idFactory = XmlConverter.createStructFactory();
        String typeCode = typeCode(type);
        // Nullness is taken before the switch, which only transforms non-null values, so a null of
        // any type reaches the override below.
        boolean isNull = value == null;

        try {
            Object jsonValue = value;
            switch (type) {
                case DATE: if(value != null) {
                                jsonValue = DateUtils.fromMillis(((Date) value).getTime()).format();
                            }
                            break;
                case BOOLEAN: if(value != null) {
                                jsonValue = ((Boolean)value).booleanValue() ? "true" : "false";
                            }
                            break;
                case IDENTIFIER: if(value != null) jsonValue = idFactory.formatIdentifier((Identifier) value);
                            break;
                case TABLE: if(value != null) {
                                jsonValue = tableToJsonArray((Table) value);
                                // The element type's code is appended, so a table of strings gets
                                // AX. A null table keeps the plain A, because its element type
                                // cannot be read.
                                typeCode += typeCode(((Table) value).getType());
                            }
                            break;
                case STRUCT:    if(value != null) {
                                    jsonValue = toJson((Struct) value);
                                }
                                break;
                // BIGDECIMAL, INTEGER, STRING and BYTEA end here and are written as their toString
                // text, e.g. Integer 42 becomes "42".
                default: if(value != null) jsonValue = value.toString();
                            break;
            }

            if (isNull) {
                typeCode = "N" + typeCode;
                jsonValue = "";
            }

            // Example: INTEGER field age holding 42 gives key I_age. A null DATE field born gives
            // NT_born with an empty string value.
            String key = typeCode + "_" + name;

            object.put(key, jsonValue);
        }
        catch(Throwable ex) {
            String message = "Blad podczas przetwarzania na JSON, nazwa: " + name + ", wartosc: " + value;
            throw new UdrException(message, ex);
        }
    }

    // Konwersja do JSONObject
    public static JSONObject toJson(Struct struct) throws UdrException {
        // Fields go into one object in the iterator's order. A failing field stops the whole
        // conversion and is wrapped again with a struct-level message.
        JSONObject record = new JSONObject();
        Iterator<Struct.Field2> it = struct.fields();
        while(it.hasNext()) {
            Struct.Field2 column = it.next();
            try {
                putJsonField(record, column.getName(), column.getType(), column.getValue());
            }
            catch(UdrException ex) {
                throw new UdrException("Blad podczas konwersji UdrStruct na JSONObject", ex);
            }
        }

        return record;
    }

    private static JSONArray tableToJsonArray(Table input) throws JSONException, UdrException {
        JSONArray result = new JSONArray();
        for(int i = 0; i < input.getCount(); i++) {
            JSONObject recordJson = new JSONObject();
            try {
                // Rows have no name, so each row object holds a single key made of the code and an
                // underscore, e.g. INTEGER 7 becomes {"I_": "7"}.
                putJsonField(recordJson, "", input.getType(), input.getRow(i));
            }
            catch(UdrException ex) {
                throw new UdrException("Blad podczas konwersji UdrTable na JSONArray", ex);
            }
            // Putting at index i keeps the array in the table's row order.
            result.put(i, recordJson);
        }

        return result;
    }

    /**
     * BYTEA has no case and gets an empty code, so its keys look like _name.
     */
    private static String typeCode (Struct.FieldType type) {
        String result = "";
        switch (type) {
            case BIGDECIMAL:
                result = "D";
                break;
            case IDENTIFIER:
                result = "E";
                break;
            case STRUCT:
                result = "S";
                break;
            case INTEGER:
                result = "I";
                break;
            case BOOLEAN:
                result = "B";
                break;
            case DATE:
                result = "T";
                break;
            case STRING:
                result = "X";
                break;
            case TABLE:
                result = "A";
                break;
        }
        return result;
    }


}
