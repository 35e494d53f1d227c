/*
 * Holds one scheduled payment of a receipt (its date, its payment form and whether it was
 * completed) and turns it into a row of the PaymentPlan table. An instance is built either from
 * explicit values or from a database record. The PosId and ReceiptId keys come from the referenced
 * receipt only when getParameters runs, so they reflect that receipt's values at that moment.
 * getInsertSql and getParameters are used as a pair: each :Name placeholder in the statement is
 * filled by the NamedValue of the same name.
 */
package app.receipt;

import java.util.ArrayList;
import java.util.HashMap;

import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import datetime.CalendarDate;
import datetime.DateUtils;

public class PaymentPlan {

	/**
	 * Data zapłaty.
	 * Pole DATETIME
	 */
	private final CalendarDate paymentDate;

	/** Numer formy płatności. */
	private final PosDatabase.PaymentType paymentFormType;

	/** Czy płatność została zrealizowana. */
	private final boolean completed;

	/**
	 * Receipt this plan belongs to; it is read only in getParameters, to supply the PosId and
	 * ReceiptId keys.
	 */
	private final ReceiptBase receiptRef;

	public PaymentPlan(ReceiptBase receiptRef, CalendarDate paymentDate, PosDatabase.PaymentType paymentFormType, boolean completed) {
		this.receiptRef = receiptRef;
		this.paymentDate = paymentDate;
		this.paymentFormType = paymentFormType;
		this.completed = completed;
	}

	/**
	 * Reads only the PaymentDate, PaymentFormType and Completed columns. Any key, Ordinal or Type
	 * columns in the record are ignored, since the keys come from receiptRef.
	 */
	public PaymentPlan(ReceiptBase receiptRef, Struct record) {
		this.receiptRef = receiptRef;
		this.paymentDate = DateUtils.fromDate(record.getDate("PaymentDate"));
		this.paymentFormType = PosDatabase.PaymentType.fromValue(record.getInteger("PaymentFormType"));
		this.completed = record.getBoolean("Completed");
	}

	/**
	 * Column names of the PaymentPlan table with their field types; the seven keys are the same
	 * columns listed in getInsertSql.
	 */
	public static HashMap<String, FieldType> fieldTypes() {
		HashMap<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
		fieldTypes.put("PosId", FieldType.INTEGER);
		fieldTypes.put("ReceiptId", FieldType.INTEGER);
		fieldTypes.put("Ordinal", FieldType.INTEGER);
		fieldTypes.put("Type", FieldType.INTEGER);
		fieldTypes.put("PaymentDate", FieldType.DATE);
		fieldTypes.put("PaymentFormType", FieldType.INTEGER);
		fieldTypes.put("Completed", FieldType.BOOLEAN);
		return fieldTypes;
	}

	/**
	 * Pobiera datę zapłaty.
	 *
	 * @return Data zapłaty.
	 */
	public CalendarDate getPaymentDate() {
		return paymentDate;
	}

	/**
	 * Pobiera rodzaj płatności.
	 *
	 * @return Rodzaj płatności.
	 */
	public PosDatabase.PaymentType getPaymentFormType() {
		return paymentFormType;
	}

	/**
	 * Czy plan został rzeczywiście zrealizowany?
	 *
	 * @return Stan płatności.
	 */
	public boolean isCompleted() {
		return completed;
	}

	public String getInsertSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO PaymentPlan (");
		sql.append("PosId, ReceiptId, Ordinal, Type, PaymentDate, PaymentFormType, Completed");
		sql.append(") VALUES(");
		sql.append(":PosId, :ReceiptId, :Ordinal, :Type, :PaymentDate, :PaymentFormType, :Completed");
		sql.append(")");
		return sql.toString();
	}

	public ArrayList<NamedValue> getParameters() {
		ArrayList<NamedValue> params = new ArrayList<NamedValue>();
		// PosId is taken from receiptRef.getNumber() and ReceiptId from receiptRef.getDecimals(),
		// both read at call time.
		params.add(ValueFactory.createIntValue("PosId", receiptRef.getNumber()));
		params.add(ValueFactory.createIntValue("ReceiptId", receiptRef.getDecimals()));
		// Ordinal and Type are always written as 1, whatever values a source record held.
		params.add(ValueFactory.createIntValue("Ordinal", 1));
		params.add(ValueFactory.createIntValue("Type", 1));
		params.add(ValueFactory.createTimestamp("PaymentDate", paymentDate));
		params.add(ValueFactory.createIntValue("PaymentFormType", paymentFormType.getValue()));
		// Completed is stored as an integer flag: true gives 1, false gives 0.
		params.add(ValueFactory.createIntValue("Completed", completed ? 1 : 0));
		return params;
	}
}
