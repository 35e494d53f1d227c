package app.db.param;

import app.db.result.Identifier;
import app.db.result.Struct;
import datetime.CalendarDate;
import decimal.Decimal;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ValueFactory {

//-- NamedValue creation methods -------------------------------------------------------


    public static ArrayList<NamedValue> newList() {
        return new ArrayList<NamedValue>(); 
    } // public static ArrayList<NamedValue> newList
    
    /**
     * The value starts as null for the given type.
     */
    public static NamedValue createValue(String name, TypedValue2.ValueType type) {
        return new SimpleValue(name, type);
    } // public static NamedValue createValue

    public static ArrayList<NamedValue> singleIntList(String key, int value) {
        ArrayList<NamedValue> list = new ArrayList<NamedValue>();
        list.add(createIntValue(key, value));
        return list;
    } // public static ArrayList<NamedValue> singleIntList

    public static ArrayList<NamedValue> singleStringList(String key, String value) {
        ArrayList<NamedValue> list = new ArrayList<NamedValue>();
        list.add(createString(key, value));
        return list;
    } // public static ArrayList<NamedValue> singleStringList

    public static NamedValue createIntValue(String key, int number) {
        return new SimpleValue(key, number);
    } // public static NamedValue createIntValue

    public static NamedValue createTimestamp(String name, CalendarDate value) {
        return new SimpleValue(name, value);
    } // public static NamedValue createTimestamp

    public static NamedValue createNumber(String name, Decimal number) {
        return new SimpleValue(name, number);
    } // public static NamedValue createNumber

    public static NamedValue createIntegerValue(String name, Integer number) {
        return new SimpleValue(name, number);
    } // public static NamedValue createIntegerValue

    public static NamedValue createString(String name, String value) {
        return new SimpleValue(name, value);
    } // public static NamedValue createString


    /**
     * The BigDecimal is turned into a Decimal, giving type NUMBER.
     */
    public static NamedValue createDecimal(String field, BigDecimal value) {
        return new SimpleValue(field, value);
    } // public static NamedValue createDecimal

    /**
     * The Date is stored as a java.sql.Timestamp with type TIMESTAMP.
     */
    public static NamedValue createDate(String field, Date value) {
        return new SimpleValue(field, value);
    } // public static NamedValue createDate


    /**
     * Returns null for field types not listed, which fromParams then drops.
     */
    public static NamedValue fromParam(Struct.Field2 arg) {
        switch(arg.getType()) {
	    case BIGDECIMAL:
	        return createDecimal(arg.getName(),(BigDecimal)arg.getValue());
	    case BOOLEAN:
                // Booleans go in as INTEGER 1 for true and 0 for false; a null Boolean throws
                // NullPointerException.
                return createIntValue(arg.getName(), ((Boolean)arg.getValue()).booleanValue() ? 1 : 0);
	    case DATE:
	        return createDate(arg.getName(),(Date)arg.getValue());
	    // Identifiers are passed on as plain INTEGER values, the same as INTEGER fields; a null
	    // identifier goes in as NULL.
	    case IDENTIFIER:
	        Identifier id = (Identifier)arg.getValue();
	        return createIntegerValue(arg.getName(), id == null || id.isNull() ? null : Integer.valueOf(id.getName()));
	    case INTEGER:
	        return createIntegerValue(arg.getName(),(Integer)arg.getValue());
	    case STRING:
	        return createString(arg.getName(),(String)arg.getValue());
        } // switch
        return null;
    } // fromParam


    /**
     * Keeps the field order of params and leaves out fields of unsupported types.
     */
    public static ArrayList<NamedValue> fromParams(Struct params) {
        ArrayList<NamedValue> list = newList();
        Iterator<Struct.Field2> fields = params.fields();
        while (fields.hasNext()) {
            NamedValue val = fromParam(fields.next());
            if (val != null) {
                list.add(val);
            } // if
        } // while
        return list;
    } // fromParams

} // class ValueFactory
