/*
 * Maps one Country row between the database, the data-exchange export and SQL statements. The
 * Struct constructor reads either the export's optional fields or the database's required columns.
 * toParams binds the fields by name, and buildInsertSql and buildUpdateSql supply statements whose
 * placeholders use those names. The (name, code) constructor builds a new active record with id -1
 * and currency 1.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import app.db.result.UdrException;
import datetime.CalendarDate;
import datetime.DateUtils;
import java.util.ArrayList;
import java.util.HashMap;

public class Country implements SqlRecord {

	private CalendarDate creation;
	private CalendarDate lastUpdate;
	/**
	 * Stays -1 until a database id is read or setId is called.
	 */
	private int countryId;
	private boolean isActive;
	private String name;
	private String code;
	private int currencyId;
	/**
	 * Null when an export record lacks KrajId; the database path reads it as a string.
	 */
	private String externalId;


	public Country(String name, String code) {
		super();
	this.creation = null;
	this.lastUpdate = null;
	this.countryId = -1;
	this.isActive = true;
	this.name = name;
	this.code = code;
	this.currencyId = 1;
	this.externalId = "";
	}

 	public Country(Struct record, boolean fromExport) throws Exception {
		creation = null;
		lastUpdate = null;
		countryId = -1;
		isActive = true;
		name = "";
		code = "";
		currencyId = -1;
		externalId = null;
		try {
			if(fromExport) {
				countryId = -1;
				isActive = true;
				// Any value other than 1 makes the country inactive. A null integer fails unboxing
				// and ends up in the wrapped exception below.
				if(record.hasField("Aktywny"))
					isActive = 1 == record.getInteger("Aktywny");
				if(record.hasField("Nazwa"))
					name = record.getString("Nazwa");
				if(record.hasField("Kod"))
					code = record.getString("Kod");
				// The numeric export id is kept as its decimal string, so 48 becomes "48". The
				// export path never sets currencyId, creation or lastUpdate, which keep -1 and
				// null.
				if(record.hasField("KrajId"))
					externalId = record.getInteger("KrajId").toString();
			} else {
				// Unlike the export path, no hasField check guards these reads.
				countryId = record.getInteger("CountryId");
				isActive = 1 == record.getInteger("IsActive");
				name = record.getString("Name");
				code = record.getString("Code");
				currencyId = record.getInteger("CurrencyId");
				externalId = record.getString("ExternalId");
				creation = DateUtils.fromDate(record.getDate("Creation"));
				lastUpdate = DateUtils.fromDate(record.getDate("LastUpdate"));
			}
		} catch(Exception e){
  			// Rethrows with the original failure as the cause, so callers see one exception type
  			// whatever went wrong.
  			throw new Exception("Błąd parsowania rekordu Country", e);
	  	}
	}

	/**
	 * Lists exactly the eight columns that the database branch of the constructor reads, with
	 * their types.
	 */
	public static HashMap<String, Struct.FieldType> fieldTypes() {
		HashMap<String, Struct.FieldType> result = new HashMap<String, Struct.FieldType>();
		result.put("CountryId", Struct.FieldType.INTEGER);
		result.put("IsActive", Struct.FieldType.INTEGER);
		result.put("Name", Struct.FieldType.STRING);
		result.put("Code", Struct.FieldType.STRING);
		result.put("CurrencyId", Struct.FieldType.INTEGER);
		result.put("ExternalId", Struct.FieldType.STRING);
		result.put("Creation", Struct.FieldType.DATE);
		result.put("LastUpdate", Struct.FieldType.DATE);
		return result;
	}

	public String getCode() {
		return code;
	}

	public String getExternalId() {
		return externalId;
	}

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return isActive;
	}


	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public void setCurrencyId(int currencyId) {
		this.currencyId = currencyId;
	}

	public int getId() {
		return countryId;
	}

	public void setId(int id) {
		countryId = id;
	}

	@Override
	public String buildUpdateSql() {
		// LastUpdate comes from the database clock via GETDATE(), Creation is left untouched, and
		// the row is matched by :CountryId.
		return "UPDATE Country SET IsActive = :IsActive, Name = :Name, Code = :Code, CurrencyId = :CurrencyId, ExternalId = :ExternalId, LastUpdate = GETDATE() WHERE CountryId = :CountryId";
	}

	@Override
	public ArrayList<NamedValue> toParams() {
		ArrayList<NamedValue> result = new ArrayList<NamedValue>();
		result.add(ValueFactory.createIntValue("CountryId", countryId));
		// The boolean is stored as 1 or 0, matching the 1 == check in the constructor.
		result.add(ValueFactory.createIntValue("IsActive", isActive ? 1 : 0));
		result.add(ValueFactory.createString("Name", name));
		result.add(ValueFactory.createString("Code", code));
		result.add(ValueFactory.createIntValue("CurrencyId", currencyId));
		result.add(ValueFactory.createString("ExternalId", externalId));
		result.add(ValueFactory.createTimestamp("Creation", creation));
		result.add(ValueFactory.createTimestamp("LastUpdate", lastUpdate));
		return result;
	}

	@Override
	public String buildInsertSql(boolean withId) {
		// CountryId is absent from the column list, and both timestamps are set by GETDATE()
		// rather than taken from the fields.
		return "INSERT INTO Country (IsActive, Name, Code, CurrencyId, ExternalId, Creation, LastUpdate) VALUES (:IsActive, :Name, :Code, :CurrencyId, :ExternalId, GETDATE(), GETDATE())";
	}
}
