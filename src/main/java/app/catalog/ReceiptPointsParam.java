/*
 * Holds one parameter row identified by receiptId, posId, ruleId, receiptPointsOrdinal and
 * paramType, carrying an int, a Decimal and a text payload in param1, param2 and param3. The
 * setters fill it, toParams binds all eight columns by name, and the insert and update statements
 * use those names.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.HashMap;

public class ReceiptPointsParam implements Cloneable, SqlRecord{

	private int receiptId = 0;
	private int posId = 0;
	private int ruleId = 0;
	private int receiptPointsOrdinal = 0;
	private int paramType = 0;
	private int param1 = 0;
	/**
	 * Starts at Amounts.ZERO, and setParam2 stores whatever Decimal it is given.
	 */
	private Decimal param2 = Amounts.ZERO;
	private String param3 = "";

	public ReceiptPointsParam() {
		super();
	}

	public static HashMap<String, Struct.FieldType> fieldTypes(){
		HashMap<String, Struct.FieldType> result = new HashMap<String, Struct.FieldType>();
		result.put("ReceiptId"	, Struct.FieldType.INTEGER);
		result.put("PosId"	, Struct.FieldType.INTEGER);
		result.put("RuleId"	, Struct.FieldType.INTEGER);
		result.put("ReceiptPointsOrdinal"	, Struct.FieldType.INTEGER);
		result.put("ParamType"	, Struct.FieldType.INTEGER);
		result.put("Param1"	, Struct.FieldType.INTEGER);
		result.put("Param2"	, Struct.FieldType.BIGDECIMAL);
		result.put("Param3"	, Struct.FieldType.STRING);
		return result;
	}

	/**
	 * Shallow copy: the ints are copied, while param2 and param3 refer to the same objects as the
	 * original.
	 */
	public ReceiptPointsParam clone(){
		ReceiptPointsParam result = null;
		try {
			result = (ReceiptPointsParam)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
	}

	//setters

	public void setParam1(int param1) {
		this.param1 = param1;
	}

	public void setParam2(Decimal param2) {
		this.param2 = param2;
	}

	public void setParam3(String param3) {
		this.param3 = param3;
	}

	public void setParamType(int paramType) {
		this.paramType = paramType;
	}

	public int getId(){
		return -1;
	}

	public void setPosId(int posId) {
		this.posId = posId;
	}

	public void setReceiptId(int receiptId) {
		this.receiptId = receiptId;
	}

    public void setId(int id) {}

    /**
     * Only the three payload columns change, and the five key fields pick the row. Changing any
     * key field through a setter before this runs therefore targets a different row, or none.
     */
    @Override public String buildUpdateSql(){
    	return "UPDATE ReceiptPointsParam SET Param1 = :Param1, Param2 = :Param2, Param3 = :Param3 WHERE ReceiptId =:ReceiptId AND PosId =:PosId AND RuleId = :RuleId AND ReceiptPointsOrdinal = :ReceiptPointsOrdinal AND ParamType =:ParamType ";
	}

	public void setRuleId(int ruleId) {
		this.ruleId = ruleId;
	}

	@Override
	public ArrayList<NamedValue> toParams() {
		ArrayList<NamedValue> result = new ArrayList<>();
		result.add(ValueFactory.createIntValue("ReceiptId"	, receiptId));
		result.add(ValueFactory.createIntValue("PosId"	, posId));
		result.add(ValueFactory.createIntValue("RuleId"	, ruleId));
		result.add(ValueFactory.createIntValue("ReceiptPointsOrdinal"	, receiptPointsOrdinal));
		result.add(ValueFactory.createIntValue("ParamType"	, paramType));
		result.add(ValueFactory.createIntValue("Param1"	, param1));
		result.add(ValueFactory.createNumber("Param2"	, param2));
		result.add(ValueFactory.createString("Param3"	, param3));
		return result;
	}

    /**
     * Every column, key included, is inserted from the fields. A fresh object after only
     * setReceiptId(5) inserts 5, then zeros for the other four keys and param1, Amounts.ZERO for
     * Param2 and an empty Param3.
     */
    @Override public String buildInsertSql(boolean withId){
    	return "INSERT INTO ReceiptPointsParam (ReceiptId, PosId, RuleId, ReceiptPointsOrdinal, ParamType, Param1, Param2, Param3) VALUES (:ReceiptId, :PosId, :RuleId, :ReceiptPointsOrdinal, :ParamType, :Param1, :Param2, :Param3) ";
	}

	public void setReceiptPointsOrdinal(int receiptPointsOrdinal) {
		this.receiptPointsOrdinal = receiptPointsOrdinal;
	}

}
