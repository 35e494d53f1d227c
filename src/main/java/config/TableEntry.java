/*
 * Describes the mapping between a local table and an external table, with the id columns on each
 * side and the external value columns. getProperties packs the two names and three column lists
 * into one property map, and getLabel shows the external name. Identity rests on the local table
 * name through equals, hashCode and toString.
 */
package config;

import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.UdrException;

import java.util.ArrayList;

class TableEntry implements MonitoringItem {

	private int tableId;
	private String locTableName;
	private String extTableName;
	private ArrayList<String> locIdColumns;
	private ArrayList<String> extIdColumns;
	private ArrayList<String> extValColumns;

	TableEntry(int id, String locTableName, String extTableName,
			ArrayList<String> locIdColumns, ArrayList<String> extIdColumns,
			ArrayList<String> extValColumns) {
		this.tableId = id;
		this.locTableName = locTableName;
		this.extTableName = extTableName;
		this.locIdColumns = locIdColumns;
		this.extIdColumns = extIdColumns;
		this.extValColumns = extValColumns;
	}

	@Override
	public ObjectType getKind() {
		return ObjectType.TableName;
	}

	@Override
	public int getId() {
		return tableId;
	}

	@Override
	public Struct getProperties() {
		MapStruct props = new MapStruct();
		props.putString("LocTableName", locTableName);
		props.putString("ExtTableName", extTableName);
        // Each column list is converted on its own. If conversion throws UdrException, an empty
        // string table is stored instead, so each of the three keys is still present in the
        // result.
        try {
			props.putTable("LocIdColumns", RecordUtils.tableFromCollection(locIdColumns));
		} catch (UdrException e) {
			props.putTable("LocIdColumns", new ArrayTable(Struct.FieldType.STRING));
		}
        try {
			props.putTable("ExtIdColumns", RecordUtils.tableFromCollection(extIdColumns));
		} catch (UdrException e) {
			props.putTable("ExtIdColumns", new ArrayTable(Struct.FieldType.STRING));
		}
        try {
			props.putTable("ExtValColumns", RecordUtils.tableFromCollection(extValColumns));
		} catch (UdrException e) {
			props.putTable("ExtValColumns", new ArrayTable(Struct.FieldType.STRING));
		}
		return props;
	}
	
	@Override
	public String getLabel() {
		return (extTableName==null)?(""):(extTableName);
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj==null)
			return false;
		// A String is equal when it matches the local table name. For another entry, its name is
		// read back through its properties, and a runtime failure there counts as not equal.
		if(obj instanceof String) {
			if(locTableName.equals(obj)) {
				return true;
			}
		} else if(obj instanceof TableEntry) {
			TableEntry other = (TableEntry)obj;
			try {
				if(other.getProperties().getString("LocTableName").equals(locTableName)) {
					return true;
				}
			} catch (RuntimeException e) {
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return locTableName.hashCode();
	}
	
	@Override
	public String toString() {
		return locTableName;
	}


}
