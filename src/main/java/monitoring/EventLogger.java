package monitoring;

import java.util.ArrayList;

import app.db.PosDatabase;
import app.db.result.Cursor2;
import app.db.result.Struct;
import config.ChangeList;
import config.MonitoringContext;
import config.MonitoringException;
import config.MonitoringFactory;
import config.MonitoringItem;
import config.TableValidator;
import fiscal.text.StringUtils;

/**
 * Implementation of monitoring events storage.
 */
public class EventLogger implements TableValidator {

    /**
     * Value kind object definitions loaded from repository.
     */
    private final ArrayList<MonitoringItem> valueTypes = new ArrayList<>();

    /**
     * Module object definitions loaded from repository.
     */
    private final ArrayList<MonitoringItem> moduleTypes = new ArrayList<>();

    /**
     * Operation object definitions loaded from repository.
     */
    private final ArrayList<MonitoringItem> operationTypes = new ArrayList<>();

    /**
     * Application type object definitions loaded from repository.
     */
    private final ArrayList<MonitoringItem> applicationTypes = new ArrayList<>();

    /**
     * Table object definitions loaded from repository.
     */
    private final ArrayList<MonitoringItem> tableTypes = new ArrayList<>();

    /**
     * Associated application database connection.
     */
    private final PosDatabase store;

    /**
     * Constructor with associated database management object for events storage.
     *
     * @param datastore associated database store manager
     * @throws MonitoringException type definitions could not be read
     */
    public EventLogger(PosDatabase datastore) throws MonitoringException {
        store = datastore;
        loadTypes();
    }

    /**
     * Reads log type definition records from the store and sorts them by type.
     *
     * @throws MonitoringException load monitoring object types from store
     */
    private void loadTypes() throws MonitoringException {
        try {
            // A null cursor means no stored definitions, and loading ends with empty collections
            // without an error.
            Cursor2 table = store.queryLogTypeDefs(-1, false);
            if (table != null) {
                while (table.next()) {
                    Struct row = table.current();
                    int kind = row.getInteger("Type");
                    // The numeric Type codes select the collection; rows with unknown codes are
                    // skipped.
                    switch (kind) {
                        case 1:
                            loadValueType(row);
                            break;
                        case 2:
                            loadOperationType(row);
                            break;
                        case 3:
                            loadModuleType(row);
                            break;
                        case 4:
                            loadApplicationType(row);
                            break;
                        case 5:
                            loadTableType(row);
                            break;

                        default:
                            break;
                    }
                }
                // The cursor is closed only on normal completion; an exception while reading
                // leaves it to the caller's store.
                table.close();
            }
        } catch (Exception e) {
            throw new MonitoringException("Błąd odczytu listy typów.", e);
        }
    }

    /**
     * Load value kind objects from image of database table and add to repository.
     *
     * @param type source of value type definition
     */
    private void loadValueType(Struct type) {
        String label = type.getString("TypeValue");
        if (!StringUtils.isNullOrEmpty(label)) {
            // Value type identifiers are shifted down by one when loaded, unlike the other kinds,
            // which keep TypeId as stored.
            int number = (int) type.getInteger("TypeId") - 1;
            MonitoringItem item = MonitoringFactory.createApplication(number, label, type.getString("TypeCategory"));
            valueTypes.add(item);
        }
    }

    /**
     * Load operation objects from image of database table and add to repository.
     *
     * @param type source of operation type definition
     */
    private void loadOperationType(Struct type) {
        String value = type.getString("TypeValue");
        if (!StringUtils.isNullOrEmpty(value)) {

            // split name/description into datastructure
            String[] values = new String[]{"", ""};
            // split with limit -1 keeps trailing empty parts, so "name;" yields an empty
            // description instead of a one element array.
            if (value.contains(";"))
                values = value.split(";", -1);
            else {
                values[0] = value;
                values[1] = "";
            }

            // register type of monitoring object
            MonitoringItem item = MonitoringFactory.createModule(type.getInteger("TypeId"), values[0], values[1], "");
            operationTypes.add(item);
        }
    }

    /**
     * Load module objects from image of database table and add to repository.
     *
     * @param type source of module type definition
     */
    private void loadModuleType(Struct type) {
        String label = type.getString("TypeValue");
        if (label != null && !label.isEmpty()) {
            MonitoringItem item = MonitoringFactory.createExtendedTable(type.getInteger("TypeId"), label, type.getString("TypeCategory"), "", "", null);
            moduleTypes.add(item);
        }
    }

    /**
     * Load application type object from image of database and add to repository.
     *
     * @param type monitoring application type object definition
     */
    private void loadApplicationType(Struct type) {
        String label = type.getString("TypeValue");
        if (label != null && !label.isEmpty()) {
            MonitoringItem item = MonitoringFactory.parseTable(type.getInteger("TypeId"), label);
            applicationTypes.add(item);
        }
    }

    /**
     * Load table type definition from datasource and add to repository.
     *
     * @param type monitoring table type definition source
     */
    private void loadTableType(Struct type) {
        String label = type.getString("TypeValue");
        if (label != null && !label.isEmpty()) {
            MonitoringItem item = MonitoringFactory.createValueNode(type.getInteger("TypeId"), label, "");
            tableTypes.add(item);
        }
    }

    /**
     * Add the definitions not yet known to the matching collections
     * and store them in the database.
     *
     * @param values  value types for validation
     * @param modules module items for update
     * @param ops     list with operations to update
     * @param apps    application index objects
     * @param tables  monitoring table data
     * @return number of added definitions
     * @throws MonitoringException definitions could not be stored
     */
    @Override
    public int validate(MonitoringItem[] values, MonitoringItem[] modules, MonitoringItem[] ops, MonitoringItem[] apps, MonitoringItem[] tables) throws MonitoringException {

        // Counts only items absent from the collections; items repeated within one call are added
        // and counted once, since the first is added before the rest are checked.
        int count = 0;
        ArrayList<LogTypeDefRecord> newTypes= new ArrayList<>();
        try {

            // collect definitions not yet known
            for (MonitoringItem item : values) {
                // contains relies on MonitoringItem equality; without matching equals each call
                // would store every definition again.
                if (!valueTypes.contains(item)) {
                    valueTypes.add(item);
                    newTypes.add(new LogTypeDefRecord(item));
                    count += 1;
                }
            }

            for (MonitoringItem item : modules) {
                if (!moduleTypes.contains(item)) {
                    moduleTypes.add(item);
                    newTypes.add(new LogTypeDefRecord(item));
                    count += 1;
                }
            }

            for (MonitoringItem item : ops) {
                if (!operationTypes.contains(item)) {
                    operationTypes.add(item);
                    newTypes.add(new LogTypeDefRecord(item));
                    count += 1;
                }
            }

            for (MonitoringItem item : apps) {
                if (!applicationTypes.contains(item)) {
                    applicationTypes.add(item);
                    newTypes.add(new LogTypeDefRecord(item));
                    count += 1;
                }
            }

            for (MonitoringItem item : tables) {
                if (!tableTypes.contains(item)) {
                    tableTypes.add(item);
                    newTypes.add(new LogTypeDefRecord(item));
                    count += 1;
                }
            }

            // new types should be added to database
            for (LogTypeDefRecord item : newTypes) {
                // Passing true stores the record with its own TypeId, matching the replication
                // form of the insert.
                store.countByCategory(item, true);
            }
        }
        catch (java.lang.Exception ex) {
            throw new MonitoringException("Błąd podczas inicjowania typów w źródle.", ex);
        }

        return count;
    }

    /**
     * Store the operation record and, for value changes, a record for each changed value.
     *
     * @param context data to write in monitoring
     */
    @Override
    public void apply(MonitoringContext context) throws MonitoringException {

        try {
            LogOperationRecord record = new LogOperationRecord(context);
            store.countByCategory(record, false);
            // The identifier must be read after storing, since the store assigns it; reading it
            // earlier would give 0.
            int id = record.getId();
            MonitoringContext.ChangeType change = context.getChangeType();
            // Only value change events write per value records; other change types store just the
            // operation.
            if (change == MonitoringContext.ChangeType.ChangeValue) {
                for (ChangeList.ChangeEntry info : context.getChangeList().getChanges()) {
                    LogValChangeRecord valContext = new LogValChangeRecord(info, id);
                    store.countByCategory(valContext, false);
                }
            }
        }
        catch (Exception ex) {
            throw new MonitoringException("Błąd podczas zapisywania zdarzenia w monitoringu.", ex);
        }
    }
}
// EOF
