/*
 * Adapts an Android Cursor to the Cursor2 row interface: next() steps through rows by absolute
 * position, and current() turns the row under the cursor into a MapStruct, converting each listed
 * column by its declared FieldType. Callers call next() and call current() only while next()
 * returns true. The optional transformer then reshapes each row, and close() releases the
 * underlying cursor.
 */
package app.db.exec;

import android.database.Cursor;

import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.StructTransformer;
import app.db.result.UdrException;
import app.resources.ResourceIds2;
import app.ui.AppContext;
import datetime.CalendarDate;
import datetime.DateException;
import velmevan.IdFactories;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class CursorRowReader implements Cursor2 {
    private final Cursor cursor;
    private final Map<String, Struct.FieldType> columnTypes;
    /**
     * Position the next call to next() moves to; starting at 0 makes the first call land on the
     * first row.
     */
    private int rowIndex = 0;
    private StructTransformer mapper;
    /**
     * When true, INTEGER and BIGDECIMAL columns holding NULL come out as null; when false they are
     * read with getInt or getDouble whatever they hold.
     */
    private boolean nullSafe = false;

    public CursorRowReader(final Cursor cursor, final Map<String, Struct.FieldType> columnTypes,
                           boolean nullSafe, StructTransformer mapper) {
        this.cursor = cursor;
        this.columnTypes = columnTypes;
        this.nullSafe = nullSafe;
        this.mapper = mapper;
    }

    @Override
    public Struct current() throws UdrException {
        MapStruct row = new MapStruct();

        for (int j = 0; j < this.cursor.getColumnCount(); j++) {
            String columnName = cursor.getColumnName(j);
            Struct.FieldType t = this.columnTypes.get(columnName);

            // Columns absent from the type map are left out of the row entirely.
            if (t == null)
                continue;

            switch (t) {
                case BOOLEAN:
                    row.putBoolean(columnName, cursor.getInt(j) != 0);
                    break;
                case DATE:
                    try {
                        String date = cursor.getString(j);
                        // parseDateTime reads the stored text as UTC and shifts it to the default
                        // time zone; a NULL column stays null.
                        CalendarDate result = date != null ? SqlHelper.parseDateTime(date) : null;
                        row.putDate(columnName, result != null ? result.toDate() : null);
                    } catch (DateException ex) {
                        throw new UdrException(AppContext.getContext().getString(ResourceIds2.dateColumnError) + " " + columnName, ex);
                    }
                    break;
                case INTEGER:
                    if (!nullSafe || !cursor.isNull(j))
                        row.putInteger(columnName, cursor.getInt(j));
                    else
                        row.putInteger(columnName, null);
                    break;
                case BIGDECIMAL:

                    BigDecimal result = null;
                    if (!nullSafe || !cursor.isNull(j))
                        result = new BigDecimal(Double.toString(cursor.getDouble(j)));

                    row.putDecimal(columnName, result);
                    break;
                case IDENTIFIER:
                    row.putIdentifier(columnName, IdFactories.create().ofInt(cursor.getInt(j)));
                    // przechodzi dalej: wartość jest zapisywana także jako tekst
                default:
                    // Any FieldType without its own case lands here and is stored as text; the
                    // name is reassigned from the same column, so it does not change.
                    columnName = cursor.getColumnName(j);
                case STRING:
                    row.putString(columnName, cursor.getString(j));
                    break;
            }
        }

        return mapper != null ? mapper.transform(row) : row;
    }

    @Override
    public String getPath() {
        return "";
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public void close() {
        cursor.close();
    }

    @Override
    public boolean next() {
        // moveToPosition returns false past the last row or on an empty cursor; rowIndex then
        // stays put, so further calls keep returning false.
        boolean result = cursor.moveToPosition(rowIndex);
        if (result == true)
            rowIndex++;
        return result;
    }


}
