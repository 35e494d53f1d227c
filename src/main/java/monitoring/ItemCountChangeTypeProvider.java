package monitoring;

import java.util.ArrayList;

import app.resources.ResourceIds2;
import app.ui.AppContext;
import config.MonitoringFactory;
import config.MonitoringItem;
import config.Modules;

/**
 * Logger registration with item quantity change operation type definition.
 */
public class ItemCountChangeTypeProvider implements Modules.ModuleSupplier {

    /**
     * Item quantity change type definition.
     */
    public static MonitoringItem changeCountType;

    /**
     * Initialize monitoring objects set.
     */
    static void registerType() {
        // Each construction creates a new definition and appends it to the shared static list, so
        // several instances leave duplicates in getModules.
        changeCountType = MonitoringFactory.createValueNode(200001, "Zmiana ilości pozycji", AppContext.getContext().getString(ResourceIds2.itemQuantityChangeName));
        types.add(changeCountType);
    }

    /**
     * Definitions collection.
     */
    static ArrayList<MonitoringItem> types = new ArrayList<>();

    /**
     * Default constructor.
     */
    public ItemCountChangeTypeProvider() {
        registerType();
    }

    /**
     * Get the list of modules for logging.
     *
     * @return module object list
     */
    @Override
    public MonitoringItem[] getModules() {
        return types.toArray(new MonitoringItem[types.size()]);
    }
}
// EOF
