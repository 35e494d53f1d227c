package monitoring;

import java.util.ArrayList;

import app.catalog.SqlRecord;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import config.ChangeList;
import config.MonitoringContext;
import datetime.CalendarDate;
import decimal.Decimal;

/**
 * Value change operations list with record definitions.
 */
class LogValChangeRecord implements SqlRecord {

    /**
     * Unique record id.
     */
    int id;

    /**
     * Identifier of the associated operation.
     */
    private int operationId;

    /**
     * Value change type identifier.
     */
    private int valChangeTypeId;

    /**
     * Type of values being changed.
     */
    private MonitoringContext.ValueType valueKind;

    /**
     * Value before modification.
     */
    private Object valueBefore;

    /**
     * Value after modification.
     */
    private Object valueAfter;

    /**
     * Update date of the value change record.
     */
    private CalendarDate lastUpdate;

    /**
     * Default constructor.
     * @param info change record
     * @param operationId associated record id
     */
    LogValChangeRecord(ChangeList.ChangeEntry info, int operationId) {

        // Links each value change to its stored operation record; it must be the identifier read
        // back after the operation was stored.
        this.operationId = operationId;

        this.valChangeTypeId = info.getItem().getId();
        this.valueKind = info.getType();
        this.valueBefore = info.getOldValue();
        this.valueAfter = info.getNewValue();
        this.lastUpdate = info.getInfo();
    }

    /**
     * Select table name for change value type.
     * @return table name
     */
    private String tableName() {

        // Only Text and Number map to a table; any other kind yields an empty name, giving
        // statements without a target table.
        switch(valueKind) {
            case Text:
                return "LogValChangeTxt";

            case Number:
                return "LogValChangeNum";

            default:
                return "";
        }
    }

    /**
     * Get unique record identifier.
     * @return unique record identifier
     */
    @Override
    public int getId() {
        return id;
    }

    /**
     * Set value of unique record identifier.
     * @param id unique record identifier
     */
    @Override
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Build SQL to update record. There should be a parameter in it
     * in the form ":" + column name for each data field.
     * @return sql statement for record values update
     */
    @Override
    public String buildUpdateSql() {
        return "UPDATE " + tableName()
                + " SET OperationId = :OperationId, ValChangeTypeId = :ValChangeTypeId, ValueBefore = :ValueBefore, ValueAfter = :ValueAfter, LastUpdate = :LastUpdate"
                + " WHERE ValChangeId = :ValChangeId";
    }

    /**
     * Arrange record field values as database operation parameters.
     * @return collection with names and value of the field
     */
    @Override
    public ArrayList<NamedValue> toParams() {

        final ArrayList<NamedValue> values = new ArrayList<>();

        // record identifier
        values.add(ValueFactory.createIntValue("ValChangeId", this.id));

        // associated operation and change type
        values.add(ValueFactory.createIntValue("OperationId", this.operationId));
        values.add(ValueFactory.createIntValue("ValChangeTypeId", this.valChangeTypeId));

        // string or number field depending on change types
        switch(valueKind) {
            case Text: {
                // The casts assume the change entry carries a String for Text; a null value fails
                // on the length check below.
                String valueBefore = (String)this.valueBefore;
                String valueAfter = (String)this.valueAfter;
                // Both values are cut to the 255 character column; e.g. a 400 character text keeps
                // its first 255 characters.
                if (valueBefore.length() > 255) valueBefore = valueBefore.substring(0, 255);
                if (valueAfter.length() > 255) valueAfter = valueAfter.substring(0, 255);
                values.add(ValueFactory.createString("ValueBefore", valueBefore));
                values.add(ValueFactory.createString("ValueAfter", valueAfter));
                break;
            }
            // The Number case expects Decimal values; another type raises ClassCastException.
            case Number: {
                values.add(ValueFactory.createNumber("ValueBefore", (Decimal)this.valueBefore));
                values.add(ValueFactory.createNumber("ValueAfter", (Decimal)this.valueAfter));
                break;
            }
        }

        // last update time
        values.add(ValueFactory.createTimestamp("LastUpdate", this.lastUpdate));

        return values;
    }

    /**
     * Build string with insert statement for the table record. There should be a parameter in it
     * in the form ":" + column name for each field.
     * @param fromReplication When set true then the identifier column is included.
     * @return sql insert statement as string
     */
    @Override
    public String buildInsertSql(boolean fromReplication) {
        // Which table receives the row depends on the value kind, so the same record shape is
        // stored in either the text or the number table.
        return "INSERT INTO " + tableName() + " ("
                + (fromReplication ? "ValChangeId, " : "")
                + "OperationId, ValChangeTypeId, ValueBefore, ValueAfter, LastUpdate) VALUES ("
                + (fromReplication ? ":ValChangeId, " : "")
                + ":OperationId, :ValChangeTypeId, :ValueBefore, :ValueAfter, :LastUpdate)";
    }
}
// EOF
