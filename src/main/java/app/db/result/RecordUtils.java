/*
 * Builds, copies, merges and converts Struct and Table values. putTypedField is the shared writer:
 * it dispatches on FieldType to the matching MapStruct putter. toMutableStruct, mergeStructs and
 * copyStruct all rebuild records field by field through it. createTable infers a table's element
 * type from its first value, and the numeric helpers narrow or widen boxed numbers among Integer,
 * Long, BigInteger and BigDecimal.
 */
package app.db.result;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class RecordUtils {
    /**
     * Each value is cast to the class its type names, so a mismatched value throws
     * ClassCastException. BYTEA has no case and is not written. The same MapStruct that was passed
     * in is returned.
     */
    private static MapStruct putTypedField(MapStruct output, String name, Object value, Struct.FieldType type) {
        switch (type) {
            case IDENTIFIER: output.putIdentifier(name, (Identifier) value); break;
            case DATE: output.putDate(name, (Date) value); break;
            case BIGDECIMAL: output.putDecimal(name, (BigDecimal) value); break;
            case BOOLEAN: output.putBoolean(name, (Boolean) value); break;
            case INTEGER: output.putInteger(name, (Integer) value); break;
            case STRING: output.putString(name, (String) value); break;
            case STRUCT: output.putStruct(name, (Struct) value); break;
            case TABLE: output.putTable(name, (Table) value); break;
        }
        return output;
    }

    public static Table createTable(Object ... values) throws UdrException {
        // An empty argument list gives an empty table typed STRUCT, since there is no element to
        // infer a type from.
        if(values.length == 0) {
            return new ArrayTable(Struct.FieldType.STRUCT);
        }
        else {
            // Only the first element decides the type, tested in the order below. Later elements
            // are added without any check, e.g. createTable("a", 5) gives a STRING table that
            // holds an Integer.
            Struct.FieldType type;
            // IDENTIFIER is detected for a single Identifier element.
            if(values[0] instanceof Identifier) { type = Struct.FieldType.IDENTIFIER; }
            else if(values[0] instanceof Date) { type = Struct.FieldType.DATE; }
            else if(values[0] instanceof BigDecimal) { type = Struct.FieldType.BIGDECIMAL; }
            else if(values[0] instanceof Boolean) { type = Struct.FieldType.BOOLEAN; }
            else if(values[0] instanceof Integer) { type = Struct.FieldType.INTEGER; }
            else if(values[0] instanceof String) { type = Struct.FieldType.STRING; }
            else if(values[0] instanceof Struct) { type = Struct.FieldType.STRUCT; }
            else if(values[0] instanceof Table) { type = Struct.FieldType.TABLE; }
            else { throw new UdrException("Nieobsługiwany typ elementu tablicy : " + values[0].getClass().toString()); }

            ArrayTable result = new ArrayTable(type);
            for(Object obj: values) result.add(obj);
            return result;
        }
    }

    public static MapStruct toMutableStruct(Struct input) {
        // An input that is already a MapStruct is returned itself, not rebuilt, so changes to the
        // result also change the caller's struct.
        if(input instanceof MapStruct) return (MapStruct) input;
        MapStruct output = new MapStruct();
        Iterator<Struct.Field2> it = input.fields();
        while(it.hasNext()) {
            Struct.Field2 field = it.next();
            output = putTypedField(output, field.getName(), field.getValue(), field.getType());
        }
        return output;
    }

    public static Table tableFromCollection(Collection<?> collection) throws UdrException {
        // Elements keep the collection's iteration order. An empty collection yields the empty
        // STRUCT table.
        return createTable(collection.toArray(new Object[collection.size()]));
    }


    public static Struct mergeStructs(Struct first, Struct second) {
        MapStruct result = new MapStruct();
        // Fields of second are written first, and fields of first only fill names still missing,
        // so second wins on a clash: first {a:1, b:2} and second {b:5} give a=1, b=5.
        Iterator<Struct.Field2> it = second.fields();
        while(it.hasNext()) {
            Struct.Field2 field = it.next();
            result = putTypedField(result, field.getName(), field.getValue(), field.getType());
        }

        it = first.fields();
        while(it.hasNext()) {
            Struct.Field2 field = it.next();
            if(!result.hasField(field.getName())) {
                result = putTypedField(result, field.getName(), field.getValue(), field.getType());
            }
        }
        return result;
    }

    public static Struct.Field2 newField(String name, Struct.FieldType type, Object value) throws UdrException {
        return new TypedField(name, type, value);
    }

    public static Identifier newIdentifier() { return new EmptyIdentifier(); }

    public static Struct copyStruct(Struct input) throws UdrException {
        MapStruct output = new MapStruct();

        Iterator<Struct.Field2> it = input.fields();
        while(it.hasNext()) {
            Struct.Field2 field = it.next();
            Object o = null;
            switch(field.getType()) {
                case IDENTIFIER:
                    // A null identifier becomes a new EmptyIdentifier, while null values of the
                    // other scalar types stay null.
                    if (field.getValue() == null) o = newIdentifier();
                    else o = ((Identifier) field.getValue()).copy();
                    break;
                case DATE:
                    if (field.getValue() == null) break;
                    o = new Date(((Date) field.getValue()).getTime());
                    break;
                case BIGDECIMAL:
                    if (field.getValue() == null) break;
                    BigDecimal v = (BigDecimal) field.getValue();
                    // Rebuilding from the unscaled value and the scale keeps the scale: 12.50 is
                    // 1250 with scale 2 and copies back as 12.50, not 12.5.
                    o = new BigDecimal(v.unscaledValue(), v.scale());
                    break;
                case BOOLEAN:
                    if (field.getValue() == null) break;
                    o = new Boolean(((Boolean) field.getValue()).booleanValue());
                    break;
                case INTEGER:
                    if (field.getValue() == null) break;
                    o = new Integer(((Integer) field.getValue()).intValue());
                    break;
                case STRING:
                    if (field.getValue() == null) break;
                    o = new String((String) field.getValue());
                    break;
                case STRUCT:
                    // A null nested struct stays null, as copyStruct would call fields() on it.
                    if (field.getValue() == null) break;
                    o = copyStruct((Struct) field.getValue());
                    break;
                // Tables are wrapped in TableCopy even when the value is null.
                case TABLE: o = new TableCopy((Table) field.getValue());
                    break;
                // Only BYTEA reaches this, so one BYTEA field makes the whole copy fail.
                default: throw new UdrException("Nierozpoznany typ pola");
            }
            output = putTypedField(output, field.getName(), o, field.getType());
        }

        return output;
    }


    public static int toInt(Object o) {
        // Long and BigInteger keep only the low 32 bits, e.g. 4294967297L gives 1. BigDecimal
        // drops the fraction, so 3.9 gives 3. Any other type, and null, fails on the last line.
        if(o instanceof Integer) return ((Integer) o).intValue();
        if(o instanceof Long) return ((Long) o).intValue();
        if(o instanceof BigInteger) return ((BigInteger) o).intValue();
        return ((BigDecimal) o).intValue();
    }

    public static BigDecimal toBigDecimal(Object o) {
        // Only Integer is widened. A BigDecimal or a null is returned as is, and any other type
        // throws ClassCastException.
        if(o instanceof Integer) return new BigDecimal(((Integer) o).intValue());
        return (BigDecimal) o;
    }

    public static Integer toInteger(Object o) {
        // This narrows the same way as toInt but returns a boxed value, and a null passes through
        // as null instead of failing.
        if(o instanceof BigDecimal) return new Integer(((BigDecimal) o).intValue());
        if(o instanceof BigInteger) return new Integer(((BigInteger) o).intValue());
        if(o instanceof Long) return new Integer(((Long) o).intValue());
        return (Integer) o;
    }



    public static Cursor2 wrapList(ArrayList<Struct> ar) {
        return new ListCursor(ar);
    }

    public static Cursor2 wrapArray(Struct[] ar) {
        return new ArrayCursor(ar);
    }
}
