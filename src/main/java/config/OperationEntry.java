/*
 * Operation description entry whose label is built from a group id and a category. The group id
 * starts as the ANY device type id. It may be taken from a number before a colon in the
 * constructor's description argument, and is finally overridden by the id of an application-type
 * item passed in.
 */
package config;

import app.db.result.MapStruct;
import app.db.result.Struct;

class OperationEntry implements MonitoringItem {

	private int operationId=-1;
	private int groupId=Modules.DeviceTypes.ANY.getId();
	private String operationName;
	private String category;
	private String description;
	private String label;

	OperationEntry(int operationId, String name, String description, String display,
			String category, MonitoringItem className) {
		this.operationId = operationId;
		this.operationName = name;
		this.category = description;
		this.description = (category == null || category.isEmpty())?description:category;
		this.label = (display == null || display.isEmpty())?name:display;
		// sprawdzamy czy category to typ:nazwa
		if(description.contains(":")) {
			String[] parts = description.split(":");
			if(parts.length < 2) {
				groupId = Integer.parseInt(parts[0]);
			} else {
				groupId = Integer.parseInt(parts[0]);
				this.category = parts[1];
			}
		}
		if(className!=null&&className.getKind() == ObjectType.ApplType)
			groupId=className.getId();
	}


	@Override
	public ObjectType getKind() {
		return ObjectType.OperationType;
	}

	@Override
	public int getId() {
		return operationId;
	}

	@Override
	public Struct getProperties() {
		MapStruct props = new MapStruct();
		props.putString("OperationName", operationName);
		props.putString("OperationCategory", category);
		return props;
	}

	@Override
	public String getLabel() {
		String tname = String.valueOf(groupId)+":";
		return tname+((category==null)?(""):(category));
	}
		
	@Override
	public boolean equals(Object obj) {
		if(obj==null)
			return false;
		if(obj instanceof OperationEntry){
			OperationEntry o = (OperationEntry) obj;
			return o.getId() == operationId;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return 1;
	}
	
	@Override
	public String toString() {
		return operationName;
	}

}
