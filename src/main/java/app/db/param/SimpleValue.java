/*
 * Holds one named parameter value tagged with its ValueType, built by one constructor per Java
 * input type. A null input is replaced by the string "NULL" with isNull set and the declared type
 * kept, so callers must test isNull before trusting getValue. Dates become java.sql.Timestamp and
 * BigDecimal becomes Decimal through Amounts; other values are stored as given.
 */
package app.db.param;

import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

class SimpleValue implements NamedValue {
    private String name;
    private ValueType type;
    private Object value;
    private boolean isNullFlag = false;

    /**
     * A primitive int can never be null, so this value is always non-null.
     */
    SimpleValue(String name, int number) {
        type = ValueType.INTEGER;
        value = new Integer(number);
        this.name = name;
        isNullFlag = false; 

    } // SimpleValue(String name, int number) 

    /**
     * The date is converted to epoch milliseconds via toDate and wrapped as a Timestamp.
     */
    SimpleValue(String name, CalendarDate value) {
        type = ValueType.TIMESTAMP;
        this.name  = name;
        this.isNullFlag = false;
        if (value == null) {
            setNull();
        } else {
             this.value = new Timestamp(value.toDate().getTime());
        } // if
    }// SimpleValue(String name, CalendarDate value) 

    SimpleValue(String name, Decimal number) {
        type = ValueType.NUMBER;

        value = number;
        this.name = name;
        this.isNullFlag = false;
        if (value == null) {
            setNull();
        } // if
    } // SimpleValue(String name, Decimal number) 

    SimpleValue(String name, Integer number) {
        type = ValueType.INTEGER;

        value = number;
        this.name = name;
        this.isNullFlag = false;
        if (value == null) {
            setNull();
        } // if
    } // SimpleValue(String name, Integer number) 

    SimpleValue(String name, String string) {
        type = ValueType.STRING;

        value = string;
        this.name = name;
        this.isNullFlag = false;
        if (value == null) {
            setNull();
        } // if
    } // SimpleValue(String name, String string) 

    /**
     * value is assigned only on the non-null path; setNull fills it otherwise.
     */
    SimpleValue(String name, BigDecimal number) {
        type = ValueType.NUMBER;
        this.name = name;
        this.isNullFlag = false;
        if (number == null) {
            setNull();
        } else {
            value = Amounts.fromDecimal(number);
        } // if
    } // SimpleValue(String name, BigDecimal number) 

    SimpleValue(String name, Date date) {
        type = ValueType.TIMESTAMP;
        this.name = name;
        this.isNullFlag = false;
        if (date == null) {
            setNull();
        } else {
            value = new Timestamp(date.getTime());
        } // if
    } // SimpleValue(String name, Date date) 

    /**
     * Builds a typed null directly, e.g. createValue(name, ValueType.STRING) gives a STRING value
     * that reports isNull true.
     */
    SimpleValue(String name, ValueType type) {
        this.type = type;
        value = new String("NULL");
        this.name = name;
        this.isNullFlag = true;
    } // SimpleValue(String name, ValueType type) 

    /**
     * type is left untouched, so a null still reports the type chosen by its constructor.
     */
    private void setNull() {
        value = new String("NULL");
        this.isNullFlag = true;
    } // private void setNull

    public ValueType getType() { return type; } // public ValueType getType 

    public boolean isNull() { return isNullFlag; } // public boolean isNull

    public String getName() { return name; } // public String getName 

    /**
     * For a null value this is the string "NULL", not null.
     */
    public Object getValue() { return value; } // public Object getValue

} // class SimpleValue
