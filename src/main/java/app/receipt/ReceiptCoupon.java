/*
 * Maps one coupon attached to a receipt to and from a database row. A coupon is built either from
 * a receipt plus a coupon type and number, or read back from a Struct whose columns match
 * fieldTypes(). toParams then supplies the named values that the placeholders in buildInsertSql
 * refer to.
 */
package app.receipt;

import app.catalog.SqlRecord;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import java.util.ArrayList;
import java.util.HashMap;

public class ReceiptCoupon implements Cloneable, SqlRecord {

	private int posId;
	private int receiptId;

	private int couponType;
	private String couponNumber;

	/**
	 * Copies the receipt's getNumber into posId and its getDecimals into receiptId at
	 * construction, so later changes to the receipt do not reach this coupon.
	 */
	public ReceiptCoupon(Receipt receipt, int type, String number) {
		this.posId = receipt.getNumber();
		this.receiptId = receipt.getDecimals();
		this.couponType = type;
		this.couponNumber = number;
	}
	
	/**
	 * Reads the four columns by the same names that fieldTypes declares, so the row must carry all
	 * of them.
	 */
	public ReceiptCoupon(Struct table) {
		this.posId = table.getInteger("PosId");
		this.receiptId = table.getInteger("ReceiptId");
		this.couponType = table.getInteger("CouponType");
		this.couponNumber = table.getString("CouponNumber");
	}
	
	/**
	 * Builds a new map on each call, so a caller may change it without affecting later calls.
	 */
	public static HashMap<String, Struct.FieldType> fieldTypes() {
		HashMap<String, Struct.FieldType> result = new HashMap<>();

		result.put("PosId",         Struct.FieldType.INTEGER);
		result.put("ReceiptId",     Struct.FieldType.INTEGER);
		result.put("CouponType",    Struct.FieldType.INTEGER);
		result.put("CouponNumber",  Struct.FieldType.STRING);

		return result;
	}

	public String getCouponNumber() {
		return couponNumber;
	}

	@Override
	public int getId() {
		return 0;

	}

	@Override
	public void setId(int id) {

	}

	@Override
	public String buildUpdateSql() {
		return "";

	}

	@Override
	public ArrayList<NamedValue> toParams() {
		// Each parameter name matches a placeholder in buildInsertSql.
		ArrayList<NamedValue> params = new ArrayList<NamedValue>();
		params.add(ValueFactory.createIntValue("ReceiptId",  this.receiptId));
		params.add(ValueFactory.createIntValue("PosId",      this.posId));
		params.add(ValueFactory.createIntValue("CouponType", this.couponType));
		params.add(ValueFactory.createString("CouponNumber", this.couponNumber));
		return params;

	}

	@Override
	public String buildInsertSql(boolean set) {
		// Inserts one row whose four placeholders are filled from toParams.
		return "INSERT INTO ReceiptCoupon (ReceiptId, PosId, CouponType, CouponNumber ) "
				+ "VALUES(:ReceiptId, :PosId, :CouponType, :CouponNumber)";
	}
}
