/*
 * Maps one CustomerAccount database row to an object and back. The Struct constructor reads the
 * columns by name, buildFieldTypes gives the type of each of those columns, and toParams supplies
 * named values for the :Name placeholders in buildUpdateSql and buildInsertSql. The list of
 * CustomerCard entries is held in memory only and is not read by the constructor or written by the
 * SQL or the parameters.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomerAccount implements Cloneable, SqlRecord {

	/**
	 * Leaves every column field empty or false but creates an empty entries list, so getEntries
	 * returns a list rather than null until setEntries replaces it.
	 */
	public CustomerAccount() {
		this.accountId = 0;
		this.customerId = 0;
		this.type = null;
		this.active = false;
		this.name = null;
		this.initialBalance=null;
		this.balance=null;
		this.lastUpdateBalance = null;
		this.lastUpdate = null;
		this.externalId = null;
		this.entries= new ArrayList<CustomerCard>();
	}

	/**
	 * Resets the same defaults as the empty constructor first, then overwrites each field from the
	 * row, so entries still starts as an empty list.
	 */
	public CustomerAccount(Struct info) {
		this.accountId = 0;
		this.customerId = 0;
		this.type = null;
		this.active = false;
		this.name = null;
		this.initialBalance=null;
		this.balance=null;
		this.lastUpdateBalance = null;
		this.lastUpdate = null;
		this.externalId = null;
		this.entries= new ArrayList<CustomerCard>();
		
		// AccountId and CustomerId are unboxed into int fields, so a null in either column throws
		// NullPointerException; Type stays an Integer and may be null.
		this.accountId=info.getInteger("AccountId");
		this.customerId=info.getInteger("CustomerId");
		this.type=info.getInteger("Type");
		Integer ia=info.getInteger("IsActive");
		// A null IsActive counts as inactive, and any nonzero value, such as 1 or 2, counts as
		// active.
		this.active=(ia==null)?false:ia!=0;
		this.name=info.getString("Name");
		// Each balance stays null when its column is null and is otherwise converted to a Decimal.
		if (info.getBigDecimal("InitialBalance")!=null) this.initialBalance=Amounts.fromDecimal(info.getBigDecimal("InitialBalance"));
		if (info.getBigDecimal("Balance")!=null) this.balance=Amounts.fromDecimal(info.getBigDecimal("Balance"));
		this.lastUpdateBalance = DateUtils.fromDate(info.getDate("LastUpdateBalance"));
		this.lastUpdate = DateUtils.fromDate(info.getDate("LastUpdate"));
		this.externalId=info.getString("ExternalId"); 
		}

	/**
	 * The keys match the column names read by the Struct constructor and the parameter names in
	 * toParams.
	 */
	public static HashMap<String, Struct.FieldType> buildFieldTypes()
	  {
	    HashMap<String, Struct.FieldType> ftypes = new HashMap<>();
	    ftypes.put("AccountId", Struct.FieldType.INTEGER);
	    ftypes.put("CustomerId", Struct.FieldType.INTEGER);
	    	ftypes.put("Type", Struct.FieldType.INTEGER);
	    		ftypes.put("IsActive", Struct.FieldType.INTEGER);
	    			ftypes.put("Name", Struct.FieldType.STRING);
	    				ftypes.put("InitialBalance", Struct.FieldType.BIGDECIMAL);
	    					ftypes.put("Balance", Struct.FieldType.BIGDECIMAL);
	    						ftypes.put("LastUpdateBalance", Struct.FieldType.DATE);
	    							ftypes.put("LastUpdate", Struct.FieldType.DATE);
	    								ftypes.put("ExternalId", Struct.FieldType.STRING);
	    return ftypes;
	  }
	
	/**
	 * Creates a shallow copy
	 */
	@Override
	public CustomerAccount clone() {
		// The copy shares the entries list and the Decimal and date objects with this account.
		// Only the catch path leaves the result null.
		CustomerAccount c = null;
		try {
			c = (CustomerAccount) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	public int getAccountId() {
		return this.accountId;
	}
	
	/**
	 * Returns the held list itself, so a caller's changes affect this account.
	 */
	public List<CustomerCard> getEntries() {
		return entries;
	}
	public Integer getType() {
			return this.type;
		}
	
	public void setEntries(List<CustomerCard> entries) {
		this.entries = entries;
	}
	
	/**
	 * getId and setId act on accountId, the same key used in the WHERE clause of the update.
	 */
	@Override
	public int getId() {
		return this.accountId;
	}

	@Override
	public void setId(int id) {
		this.accountId = id;
		
	}

	@Override
	public String buildUpdateSql() {
		// Updates every persisted column except AccountId, which is the row key. Each placeholder
		// is filled by name from toParams.
		return "UPDATE CustomerAccount"
                +" SET"
                +" CustomerId = :CustomerId"
                +", Type = :Type"
                +", IsActive = :IsActive"
                +", Name = :Name"
                +", InitialBalance = :InitialBalance"
                +", Balance = :Balance"
                +", LastUpdateBalance = :LastUpdateBalance"
                +", LastUpdate = :LastUpdate"
                +", ExternalId = :ExternalId"
                 +"   "
                +"WHERE AccountId"
                +" =:AccountId ";
              
	}

	@Override
	public ArrayList<NamedValue> toParams() {
		ArrayList<NamedValue> params = new ArrayList<>();
		 // AccountId is always added, even though the insert statement has no :AccountId
		 // placeholder. active becomes 1 or 0.
		 params.add(ValueFactory.createIntValue("AccountId", accountId) );
		 params.add(ValueFactory.createIntValue("CustomerId", customerId) );
		 params.add(ValueFactory.createIntegerValue("Type", type));
		 params.add(ValueFactory.createIntValue("IsActive", active?1:0) );
		 params.add(ValueFactory.createString("Name", this.name));
		 params.add(ValueFactory.createNumber("InitialBalance",this.initialBalance ));
		 params.add(ValueFactory.createNumber("Balance",this.balance ));
		 params.add(ValueFactory.createTimestamp("LastUpdateBalance",this.lastUpdateBalance) );
		 params.add(ValueFactory.createTimestamp("LastUpdate",this.lastUpdate) );
		 params.add(ValueFactory.createString("ExternalId", this.externalId));
		return params;
	}

	@Override
	public String buildInsertSql(boolean insertId) {
		return "INSERT INTO CustomerAccount"
                +" (CustomerId"
    
                +", Type"
                +", IsActive"
                +", Name"
                +", InitialBalance"
                +", Balance"
                +", LastUpdateBalance"
                +", LastUpdate"
                +", ExternalId"
         + " ) VALUES ("
         		+":CustomerId"
                +", :Type"
                +", :IsActive"
                +", :Name"
                +", :InitialBalance"
                +", :Balance"
                +", :LastUpdateBalance"
                +", :LastUpdate"
                +",:ExternalId) ";
               
	}
	
	// ======== PRIVATE DATA SECTION ========

	private int accountId;
	private int customerId;
	/**
	 * Nullable, unlike the int key fields.
	 */
	private Integer type;
	private boolean active;
	private String name;
	/**
	 * Both balances stay null when the row had no value and are then written as null numbers by
	 * toParams.
	 */
	private Decimal initialBalance;
	private Decimal balance;
	private CalendarDate lastUpdateBalance;
	private CalendarDate lastUpdate;
	private String externalId;
	/**
	 * Kept in memory only; it is not part of any SQL statement or parameter.
	 */
	private List<CustomerCard> entries;

}
