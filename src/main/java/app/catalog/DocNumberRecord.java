/*
 * Maps one PosNumDok row to an object and back: a type number, a format string, a counter and two
 * timestamps. A record is built from a type and format, or from a row struct whose expected
 * columns depend on whether it came from the server. fieldTypes describes the columns of a local
 * row. toParams supplies exactly the three named values that both the insert and the update
 * statement bind. Any parsing failure is rethrown as a plain Exception with a Polish message.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import app.db.result.UdrException;
import datetime.CalendarDate;
import datetime.DateUtils;
import java.util.ArrayList;
import java.util.HashMap;

public class DocNumberRecord implements SqlRecord {

    /**
     * Public and non-final, so other code can reassign them; their values are set in the static
     * initializer below.
     */
    public static int docNumberType187;
    public static int docNumberType190;

    static {
        DocNumberRecord.docNumberType187 = 187;
        DocNumberRecord.docNumberType190 = 190;
    }

    private CalendarDate created;
    private CalendarDate lastUpdated;
    private String format;
    private int recordId;
    private int typeNumber;
    private int counter;

    /**
     * Builds a record that is not stored yet: the id stays -1, the counter starts at 0, and both
     * timestamps are the current time.
     */
    public DocNumberRecord(final int typeNumber, final String format) {
        this.recordId = -1;
        this.typeNumber = -1;
        this.counter = 0;
        this.created = DateUtils.now();
        this.lastUpdated = DateUtils.now();
        this.typeNumber = typeNumber;
        this.format = format;
    }

    /**
     * With fromServer set, only TypNumeru and Format are read and the id stays -1. Otherwise the
     * full local row is read, including Licznik and both dates. A missing or null column in either
     * layout ends up in the matching catch.
     */
    public DocNumberRecord(final Struct struct, final boolean fromServer) throws Exception {
        this.recordId = -1;
        this.typeNumber = -1;
        this.counter = 0;
        this.created = DateUtils.now();
        this.lastUpdated = DateUtils.now();
        if (fromServer) {
            // server records carry no counter or dates
            try {
                this.typeNumber = struct.getInteger("TypNumeru");
                this.format = struct.getString("Format");
                this.counter = 0;
                return;
            } catch (Exception exception) {
                throw new Exception("B\u0142\u0105d parsowania rekordu PosNumDok otrzymanego z serwera");
            }
        }
        try {
            // For local rows the type number doubles as the record id, so getId and getTypeNumber
            // return the same value after this constructor.
            this.setId(this.typeNumber = struct.getInteger("TypNumeru"));
            this.counter = struct.getInteger("Licznik");
            this.format = struct.getString("Format");
            this.created = DateUtils.fromDate(struct.getDate("Creation"));
            this.lastUpdated = DateUtils.fromDate(struct.getDate("LastUpdate"));
        } catch (Exception exception) {
            throw new Exception("B\u0142\u0105d parsowania rekordu PosNumDok");
        }
    }

    public static HashMap<String, Struct.FieldType> fieldTypes() {
        final HashMap<String, Struct.FieldType> map = new HashMap<>();
        map.put("TypNumeru", Struct.FieldType.INTEGER);
        map.put("Licznik", Struct.FieldType.INTEGER);
        map.put("Format", Struct.FieldType.STRING);
        map.put("Creation", Struct.FieldType.DATE);
        map.put("LastUpdate", Struct.FieldType.DATE);
        return map;
    }

    public String getFormat() {
        return this.format;
    }

    public int getTypeNumber() {
        return this.typeNumber;
    }

    public void setFormat(final String format) {
        this.format = format;
    }

    public void setCounter(final int counter) {
        this.counter = counter;
    }

    @Override
    public int getId() {
        return this.recordId;
    }

    @Override
    public void setId(final int recordId) {
        this.recordId = recordId;
    }

    @Override
    public String buildUpdateSql() {
        // The update is keyed on TypNumeru, not on the record id. Creation is left untouched and
        // LastUpdate is set by the database clock.
        return "UPDATE PosNumDok SET Licznik = :Licznik, Format = :Format, LastUpdate = GETDATE() WHERE TypNumeru = :TypNumeru";
    }

    @Override
    public ArrayList<NamedValue> toParams() {
        final ArrayList<NamedValue> list = new ArrayList<>();
        list.add(ValueFactory.createIntValue("TypNumeru", this.typeNumber));
        list.add(ValueFactory.createIntValue("Licznik", this.counter));
        list.add(ValueFactory.createString("Format", this.format));
        return list;
    }

    @Override
    public String buildInsertSql(final boolean b) {
        // The boolean argument is not used. Both dates come from GETDATE(), so the created and
        // lastUpdated fields are never written to the table.
        return "INSERT INTO PosNumDok (TypNumeru, Licznik, Format, Creation, LastUpdate) VALUES (:TypNumeru, :Licznik, :Format, GETDATE(), GETDATE())";
    }

    @Override
    public String toString() {
        // For example, type 187 with format "ABC" gives "187: ABC".
        return String.format("%d: %s", this.typeNumber, this.format);
    }
}
