package monitoring;

import java.util.ArrayList;

import app.catalog.SqlRecord;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import app.db.result.Table;
import config.MonitoringItem;
import datetime.CalendarDate;

/**
 * Type definitions for transaction entries.
 */
class LogTypeDefRecord implements SqlRecord {

    /**
     * Record identifier.
     */
    private int typeId;

    /**
     * Definition category of the type of entry.
     */
    private String typeCategory;

    /**
     * Kind of definition.
     */
    private int type;

    /**
     * Value of type definition.
     */
    private String typeValue;

    /**
     * Update date of the object type definition record.
     */
    private CalendarDate lastUpdate;

    /**
     * Default constructor.
     * @param item monitoring type definition object
     */
    LogTypeDefRecord(MonitoringItem item) {

        // typeId is both the key and the identifier written to the database, so the item's id
        // decides which row this becomes.
        typeId = item.getId();
        typeCategory = item.getLabel();
        type = item.getKind().getCode();
        typeValue = typeValueOf(item);
        lastUpdate = null;
    }

    /**
     * Read application name from provided structure.
     * @param item structure with type definition values
     * @return application name
     */
    private String readAppName(Struct item) {
        return item.getString("AppName");
    }

    /**
     * Read value change name from provided structure.
     * @param item structure with type definition values
     * @return value change name
     */
    private String readValChangeName(Struct item) {
        return item.getString("ValChangeName");
    }

    /**
     * Read module name and description from provided structure.
     * @param item structure with type definition values
     * @return module name and description separated with ';'
     */
    private String readModuleName(Struct item) {
        // Name and description are joined with ';'; EventLogger splits TypeValue on ';' again when
        // loading, so neither part may contain a ';' of its own.
        return item.getString("ModuleName") + ';' + item.getString("ModuleDescription");
    }

    /**
     * Read operation name from provided structure.
     * @param item structure with type definition values
     * @return operation name
     */
    private String readOperationName(Struct item) {
        return item.getString("OperationName");
    }

    /**
     * Describe table definition with its name and identifier and value columns.
     * @param item structure with table definition values
     * @return table description
     */
    private static String describeTable(Struct item) {

        // The result has the form Table=name;ExtTable=ext;ColId=a,b;ExtId=c;ExtIdVal=d, and each
        // part after Table appears only when it has content.
        StringBuilder sb = new StringBuilder("Table=");
        sb.append(item.getString("LocTableName"));

        String extTable = item.getString("ExtTableName");
        // ExtTableName is optional, but the three column tables are read without a null check and
        // must exist.
        if (extTable != null) {
            sb.append(";ExtTable=");
            sb.append(extTable);
        }

        final Table localIdColumns = item.getTable("LocIdColumns");
        final Table externalIdColumns = item.getTable("ExtIdColumns");
        final Table externalValueColumns = item.getTable("ExtValColumns");

        // Column lists are comma separated with no trailing comma; e.g. two rows x and y give
        // ";ColId=x,y".
        if (localIdColumns.getCount() > 0) {
            sb.append(";ColId=");
            for (int i = 0; i < localIdColumns.getCount(); i++) {
                sb.append(localIdColumns.getRow(i));
                if (i < (localIdColumns.getCount() - 1)) {
                    sb.append(",");
                }
            }
        }

        if (externalIdColumns.getCount() > 0) {
            sb.append(";ExtId=");
            for (int i = 0; i < externalIdColumns.getCount(); i++) {
                sb.append(externalIdColumns.getRow(i));
                if (i < (externalIdColumns.getCount() - 1)) {
                    sb.append(",");
                }
            }
        }

        if (externalValueColumns.getCount() > 0) {
            sb.append(";ExtIdVal=");
            for (int i = 0; i < externalValueColumns.getCount(); i++) {
                sb.append(externalValueColumns.getRow(i));
                if (i < (externalValueColumns.getCount() - 1)) {
                    sb.append(",");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Value of monitoring type definition.
     *
     * @param item application type
     * @return depending on the type data will be returned
     */
    private String typeValueOf(MonitoringItem item) {

        switch(item.getKind()) {
            case ValChangeType:
                return readValChangeName(item.getProperties());
            case ModuleType:
                return readModuleName(item.getProperties());
            case OperationType:
                return readOperationName(item.getProperties());
            case TableName:
                return describeTable(item.getProperties());
            case ApplType:
                return readAppName(item.getProperties());

            // Kinds without a reader get an empty TypeValue; EventLogger skips empty values on
            // load, so such definitions are not read back.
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
        return typeId;
    }

    /**
     * Set value of unique record identifier.
     * @param id unique record identifier
     */
    @Override
    public void setId(int id) {
        this.typeId = id;
    }

    /**
     * Build SQL to update record. There should be a parameter in it
     * in the form ":" + column name for each data field.
     * @return sql statement for record values update
     */
    @Override
    public String buildUpdateSql() {
        return "UPDATE LogTypeDef SET TypeCategory = :TypeCategory, Type = :Type, TypeValue = :TypeValue, LastUpdate = :LastUpdate "
                + "WHERE TypeId = :TypeId";
    }

    /**
     * Arrange record field values as database operation parameters.
     * @return collection with names and value of the field
     */
    @Override
    public ArrayList<NamedValue> toParams() {

        final ArrayList<NamedValue> values = new ArrayList<>();

        // unique database number
        values.add(ValueFactory.createIntValue("TypeId", typeId));

        // values from entity record
        values.add(ValueFactory.createString("TypeCategory", typeCategory));
        values.add(ValueFactory.createIntValue("Type", type));
        values.add(ValueFactory.createString("TypeValue", typeValue));
        values.add(ValueFactory.createTimestamp("LastUpdate", lastUpdate));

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
        return "INSERT INTO LogTypeDef (" + (fromReplication ? "TypeId, " : "")
                + "TypeCategory, Type, TypeValue, LastUpdate) VALUES ("
                + (fromReplication ? ":TypeId, " : "")
                + ":TypeCategory, :Type, :TypeValue, :LastUpdate)";
    }
}
// EOF
