/*
 * Module description entry exposing its id, a fixed module kind, and its name and description as
 * properties. Identity rests on the module name: equals and hashCode both use it, and toString
 * returns it.
 */
package config;

import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.UdrException;

class ModuleEntry implements MonitoringItem {

	private int moduleId;
	private final String moduleName;
	private final String moduleDescription;
	private final String displayName;

	ModuleEntry(int moduleId, String name, String description, String display) {
		this.moduleId = moduleId;
		this.moduleName = name;
		this.moduleDescription = description;
		this.displayName = (display == null || display.isEmpty())?description:display;
	}

	@Override
	public ObjectType getKind() {
		return ObjectType.ModuleType;
	}

	@Override
	public int getId() {
		return moduleId;
	}

	@Override
	public Struct getProperties() {
		MapStruct props = new MapStruct();
		props.putString("ModuleName", moduleName);
		props.putString("ModuleDescription", moduleDescription);
		return props;
	}

	@Override
	public String getLabel() {
		return "";
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj==null)
			return false;
		// A plain String compares equal when it matches the module name, so the entry can be found
		// by its name.
		if(obj instanceof String) {
			if(moduleName.equals(obj)) {
				return true;
			}
		} else if(obj instanceof ModuleEntry) {
			ModuleEntry other = (ModuleEntry)obj;
			// The other entry's name is read back through its properties, and any runtime failure
			// while doing so counts as not equal.
			try {
				if(other.getProperties().getString("ModuleName").equals(moduleName)) {
					return true;
				}
			} catch (RuntimeException e) {
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return moduleName.hashCode();
	}
	
	@Override
	public String toString() {
		return moduleName;
	}

}
