/*
 * Indexes items from three module sources by id in one map. The sources are read in order, so when
 * two share an id, the item from the later source replaces the earlier one.
 */
package config;

import java.util.HashMap;

class ItemRegistry implements Registry {

	private HashMap<Integer, MonitoringItem> items = new HashMap<Integer, MonitoringItem>();

	ItemRegistry(Modules.ModuleRegistrar definitions, Modules.ModuleSource typeDefs,
			Modules.ModuleSupplier valueDefs) {
		for(MonitoringItem item : definitions.getModules())
			items.put(item.getId(),item);
		for(MonitoringItem item : typeDefs.getModules())
			items.put(item.getId(),item);
		for(MonitoringItem item : valueDefs.getModules())
			items.put(item.getId(),item);
	}
}
