/*
 * Entry for a kind of value change, identified by its name. Its properties hold only that name,
 * and its label is empty.
 */
package config;

import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.UdrException;

public class ValueChangeEntry implements MonitoringItem {

	private int valueId;
	private String valueChangeName;
	private String displayName;

	ValueChangeEntry(int id, String name, String display) {
		this.valueId = id;
		this.valueChangeName = name;
		this.displayName = (display == null || display.isEmpty())?name:display;
	}

	@Override
	public ObjectType getKind() {
		return ObjectType.ValChangeType;
	}

	@Override
	public int getId() {
		return valueId;
	}

	@Override
	public Struct getProperties() {
		MapStruct props = new MapStruct();
		props.putString("ValChangeName", valueChangeName);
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
		if(obj instanceof ValueChangeEntry){
			ValueChangeEntry o = (ValueChangeEntry)obj;
			try {
				// Two entries are equal when their names match; a runtime failure while reading
				// the other's properties yields false.
				if(o.getProperties().getString("ValChangeName").equals(valueChangeName)) {
					return true;
				}
			} catch (RuntimeException e) {
				return false;
			}
		}
		return false;
	}
			
	@Override
	public int hashCode() {
		// A constant hash stays consistent with the name-based equals.
		return 1;
	}

}
