/*
 * Maps one Store row to SQL without the SqlRecord interface. getInsertSql and getUpdateSql give
 * the statements, and getParameters binds StoreId, Name, Number and ExternalId under those names.
 * The no-argument constructor prepares a new store with id -1, and the Struct constructor loads an
 * existing one.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import datetime.CalendarDate;
import datetime.DateUtils;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Store row. Unlike the other entities it does not implement SqlRecord and has its own SQL method
 * names.
 */
public class Store implements Cloneable {

	private Integer storeId;
	private String name;
	private int number;
	private CalendarDate creation;
	private CalendarDate lastUpdate;
	private String externalId;

	public Store() {
		super();
		storeId = -1;
		name = "";
		number = 0;
		creation = DateUtils.now();
		lastUpdate = DateUtils.now();
		externalId = null;
	}

	/**
	 * Number is optional and stays 0 when absent; creation and lastUpdate stay null on this path.
	 */
	public Store(Struct record) {
		storeId = record.getInteger("StoreId");
		if (record.hasField("Number"))
			number = record.getInteger("Number");
		name = record.getString("Name");
		externalId = record.getString("ExternalId");
	}

	public static HashMap<String, FieldType> fieldTypes() {
		HashMap<String, FieldType> result = new HashMap<>();
		result.put("StoreId", FieldType.INTEGER);
		result.put("Number", FieldType.INTEGER);
		result.put("Name", FieldType.STRING);
		result.put("ExternalId", FieldType.STRING);
		return result;
	}

	public String getExternalId() {
		return externalId;
	}

	public Integer getStoreId() {
		return storeId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setStoreId(Integer storeId) {
		this.storeId = storeId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * With true the statement starts INSERT INTO Store (StoreId, Name, … with VALUES (:StoreId,
	 * :Name, …, and with false StoreId is left out of both lists. Creation and LastUpdate always
	 * take GETDATE().
	 */
	public String getInsertSql(boolean includeStoreId) {
		return "INSERT INTO Store ("
				+ (includeStoreId ? "StoreId, " : "")
				+ "Name, Number, ExternalId, Creation, LastUpdate) VALUES (" +
				(includeStoreId ? ":StoreId, " : "") +
				":Name, :Number, :ExternalId, GETDATE(), GETDATE())";
	}

	public ArrayList<NamedValue> getParameters() {
		ArrayList<NamedValue> result = new ArrayList<>();
		// storeId is an Integer bound with createIntegerValue, so a null id can be passed. It is
		// bound even when the insert leaves StoreId out.
		result.add(ValueFactory.createIntegerValue("StoreId", storeId));
		result.add(ValueFactory.createString("Name", name));
		result.add(ValueFactory.createIntValue("Number", number));
		result.add(ValueFactory.createString("ExternalId", externalId));
		return result;
	}

	/**
	 * Creation is left alone, and the row is matched by :StoreId.
	 */
	public String getUpdateSql() {
		return "UPDATE Store SET Name = :Name, Number = :Number, ExternalId = :ExternalId, LastUpdate = GETDATE() WHERE StoreId = :StoreId";
	}
}
