/*
 * Validates the application's type definitions once at construction and then builds the monitoring
 * model from them. The constructor stores its collaborators, copies the item array into its own
 * list and runs init, which hands every module list to the validator. A failure is logged and
 * rethrown, so a ConfigManager exists only after validation has passed. createManager then passes
 * the validator, source, copied list and logger to a new EventDispatcher.
 */
package config;

import io.printer.connection.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

class ConfigManager {

	private TableValidator store;
	private ApplicationInfo source;
	private ArrayList<MonitoringItem> items;
	private AppLogger logger;
	private Modules.ModuleRegistrar definitions;
	private Modules.ModuleSource typeDefs;
	private Modules.ModuleLister fieldDefs;
	private Modules.ModuleSupplier valueDefs;
	
	ConfigManager(TableValidator store, ApplicationInfo source,
			Modules.ModuleLister fieldDefs, Modules.ModuleRegistrar definitions,
			MonitoringItem[] items, Modules.ModuleSource typeDefs,
			Modules.ModuleSupplier valueDefs, AppLogger logger) throws MonitoringException {
		this.store = store;
		this.source = source;
		this.logger = logger;
		this.definitions = definitions;
		this.typeDefs = typeDefs;
		this.fieldDefs = fieldDefs;
		this.valueDefs = valueDefs;
		// Copies the array into a growable list, so the dispatcher later receives this list rather
		// than the caller's array.
		this.items = new ArrayList<MonitoringItem>(Arrays.asList(items));
		this.init();
	}

	private void init() throws MonitoringException {
		try {
			ApplicationInfo[] allTypes = Modules.getAllTypes();
			store.validate(allTypes,
					definitions.getModules(), typeDefs.getModules(),
					fieldDefs.getModules(), valueDefs.getModules());
		} catch (MonitoringException e) {
			logger.logWithCause(Level.SEVERE,e.getMessage(),e);
			throw new MonitoringException(Messages.getInstance().getString("TMonManager.Blad_podczas_inicjalizowania_definicji_typow"),e);
		}	
	}

	MonitoringModel createManager() {
		return new EventDispatcher(store,source,items,logger);
	}

}
