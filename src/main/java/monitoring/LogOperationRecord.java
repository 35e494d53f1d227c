package monitoring;

import java.util.ArrayList;

import app.catalog.SqlRecord;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.UdrException;
import config.MonitoringContext;
import datetime.CalendarDate;
import velmevan.IdFactories;
import velmevan.IdFactory;

/**
 * Log operation record.
 */
class LogOperationRecord implements SqlRecord {

    /**
     * Unique operation record identifier.
     */
    private int id;

    /**
     * Identifier factory.
     */
    private final IdFactory sequence = IdFactories.create();

    /**
     * Associated pos identifier.
     */
    private int posId;

    /**
     * Associated operator identifier.
     */
    private int operatorId;

    /**
     * Application type identifier.
     */
    private int appTypeId;

    /**
     * Module type of operation.
     */
    private int moduleTypeId;

    /**
     * Unique identifier for the definition of the type of operation.
     */
    private int operationTypeId;

    /**
     * Date and time of operation.
     */
    private CalendarDate operationTime;

    /**
     * Additional description - max 255 characters.
     */
    private String additionalDesc;

    /**
     * Value of item updated during operation.
     */
    private String modItemId;

    /**
     * Type identifier of the table to which the updated value refers.
     */
    private int modTableTypeId;

    /**
     * Last update date of the record.
     */
    private CalendarDate lastUpdate;

    /**
     * Default constructor.
     *
     * @param ctx monitoring context with event data
     * @throws UdrException identifier conversion error
     */
    LogOperationRecord(MonitoringContext ctx) throws UdrException {

        // Both node identifiers go through the factory conversion and are narrowed to int, so
        // values beyond the int range are cut off silently.
        posId = sequence.toInt(ctx.getRootNode());
        operatorId = sequence.toInt(ctx.getTableNode());
        appTypeId = ctx.getTableInfo().getId();
        moduleTypeId = ctx.getModule().getId();
        operationTypeId = ctx.getApplication().getId();
        operationTime = ctx.getOptions();

        // truncate description to 255 characters
        String name = ctx.getName();
        // The limit matches the 255 character column; e.g. a 300 character name keeps its first
        // 255 characters. A null name fails here with a NullPointerException.
        if (name.length() > 255) {
            name = name.substring(0, 255);
        }
        additionalDesc = name;

        // Without a value node, modItemId stays null and modTableTypeId stays 0, and both are
        // still written as parameters.
        if (ctx.getValueNode() != null) {
            modItemId = ctx.getValueNode().toString();
            modTableTypeId = ctx.getOperationType().getId();
        }

        // The last update time is always written as null for new records.
        lastUpdate = null;
    }

    /**
     * Get unique record identifier.
     *
     * @return unique record identifier
     */
    @Override
    public int getId() {
        // Remains 0 until the store assigns an identifier through setId; EventLogger reads it
        // after storing to link value change records.
        return id;
    }

    /**
     * Set value of unique record identifier.
     *
     * @param id unique record identifier
     */
    @Override
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Build SQL to update record.
     * There should be a parameter in it
     * in the form ":" + column name for each data field.
     * @return sql statement for record values update
     */
    @Override
    public String buildUpdateSql() {
        // OperationId is the key column here while the field is named id; toParams must keep
        // supplying a parameter named OperationId.
        return "UPDATE LogOperation "
                + "SET PosId = :PosId, OperatorId = :OperatorId, AppTypeId = :AppTypeId, ModuleTypeId = :ModuleTypeId, OperationTypeId = :OperationTypeId, OperationTime = :OperationTime, AdditionalDesc = :AdditionalDesc, ModItemId = :ModItemId, ModTableTypeId = :ModTableTypeId,"
                + " LastUpdate = :LastUpdate"
                + " WHERE OperationId = :OperationId";
    }

    /**
     * Arrange record field values as database operation parameters.
     *
     * @return collection with names and value of the field
     */
    @Override
    public ArrayList<NamedValue> toParams() {

        // Every named parameter used by the insert and update statements must be present here;
        // OperationId is added even when the insert omits it.
        final ArrayList<NamedValue> values = new ArrayList<>();

        // unique database number
        values.add(ValueFactory.createIntValue("OperationId", id));

        // values from entity record
        values.add(ValueFactory.createIntValue("PosId", posId));
        values.add(ValueFactory.createIntValue("OperatorId", operatorId));
        values.add(ValueFactory.createIntValue("AppTypeId", appTypeId));
        values.add(ValueFactory.createIntValue("ModuleTypeId", moduleTypeId));
        values.add(ValueFactory.createIntValue("OperationTypeId", operationTypeId));
        values.add(ValueFactory.createTimestamp("OperationTime", operationTime));
        values.add(ValueFactory.createString("AdditionalDesc", additionalDesc));
        values.add(ValueFactory.createString("ModItemId", modItemId));
        values.add(ValueFactory.createIntValue("ModTableTypeId", modTableTypeId));

        // last update time
        values.add(ValueFactory.createTimestamp("LastUpdate", lastUpdate));

        return values;
    }

    /**
     * Build string with insert statement for the table record.
     * There should be a parameter in it
     * in the form ":" + column name for each field.
     * @param fromReplication When set true then the identifier column is included.
     * @return sql insert statement as string
     */
    @Override
    public String buildInsertSql(boolean fromReplication) {
        // Outside replication OperationId is left out so the database assigns it.
        return "INSERT INTO LogOperation ("
                + (fromReplication ? "OperationId, " : "")
                + "PosId, OperatorId, AppTypeId, ModuleTypeId, OperationTypeId, OperationTime, AdditionalDesc, ModItemId, ModTableTypeId, LastUpdate) VALUES ("
                + (fromReplication ? ":OperationId, " : "")
                + ":PosId, :OperatorId, :AppTypeId, :ModuleTypeId, :OperationTypeId, :OperationTime, :AdditionalDesc, :ModItemId, :ModTableTypeId, :LastUpdate)";
    }
}
// EOF
