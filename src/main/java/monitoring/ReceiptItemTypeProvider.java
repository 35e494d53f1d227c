package monitoring;

import java.util.ArrayList;

import config.MonitoringFactory;
import config.MonitoringItem;
import config.Modules;

/**
 * Collections of definitions of objects monitoring event.
 */
public class ReceiptItemTypeProvider implements Modules.ModuleLister {

    /**
     * Receipt item table definition.
     */
    public final static MonitoringItem receiptItemType;

    static {
        // The second column list is a single string containing a comma, not two elements.
        receiptItemType = MonitoringFactory.createTable(201001, "ReceiptItem", "PozPar", new String[]{"ReceiptItemId"}, new String[]{"ParId, Kolejnosc"}, new String[]{"ExternalId"});
    }

    /**
     * Definitions collection.
     */
    static ArrayList<MonitoringItem> types = new ArrayList<>();

    /**
     * Register the definition.
     */
    static {
        // This block runs after the list initializer above it; placed earlier, types would still
        // be null when adding.
        types.add(receiptItemType);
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
