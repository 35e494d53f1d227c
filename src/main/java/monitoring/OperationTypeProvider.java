package monitoring;

import java.util.ArrayList;

import config.MonitoringFactory;
import config.MonitoringItem;
import config.Modules;

/**
 * Registration of the receipt item change operation type.
 */
public class OperationTypeProvider  implements Modules.ModuleRegistrar {

    /**
     * Receipt item change operation type definition.
     */
    public static MonitoringItem operationType;

    /**
     * Local item value holder.
     */
    private static OperationTypeProvider instance = null;

    /**
     * Singleton instance method for load monitoring module definition.
     * @return values provider with registered initial object set
     */
    public static OperationTypeProvider getInstance() {
        if (instance == null) {
            instance = new OperationTypeProvider();
        }
        return instance;
    }

    /**
     * Add monitoring objects type definitions.
     */
    public static void initialize() {

        // get string from resources based on current locale
        final Labels labels = new Labels();

        // reset definitions
        types.clear();

        // Resolved when initialize runs, so the description follows the locale current at that
        // time; later locale changes need another call.
        operationType = MonitoringFactory.createExtendedTable(10011, "Zmiana pozycji", "Paragon", Messages.getInstance().getString("TMonitoringDef.Zmiana_pozycji"), labels.label, Modules.DeviceTypes.MPOS);

        // register the definition
        types.add(operationType);
    }

    /**
     * Definitions collection.
     */
    static ArrayList<MonitoringItem> types = new ArrayList<>();

    /**
     * Default constructor.
     */
    OperationTypeProvider() {
        initialize();
    }

    /**
     * Get the list of modules for registration.
     * @return module object list
     */
    @Override
    public MonitoringItem[] getModules() {
        return types.toArray(new MonitoringItem[types.size()]);
    }

    /**
     * Register operations from list for monitoring.
     * @param operations operation list
     */
    @Override
    public void registerOperations(MonitoringItem[] operations) {
        // Only items of the OperationType kind are taken; others in the array are ignored without
        // error.
        for (MonitoringItem operation : operations) {
            if (operation.getKind() == MonitoringItem.ObjectType.OperationType) {
                types.add(operation);
            }
        }
    }
}
// EOF
