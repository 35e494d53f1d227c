/*
 * Describes one payment of a receipt: the currency, the payment form, the paid amount and the
 * change in both the default and the chosen currency, and a text description. It is built either
 * from explicit values or from a stored row, in which case currency and payment form are looked up
 * by id in the supplied lists. It can be written out in two shapes. One is an INSERT into
 * ReceiptPayment via getInsertSql and getParameters, whose placeholder and parameter names must
 * match. The other is a nested MapStruct from toRecord that embeds details of the payment form.
 * The key columns come from the referenced receipt at the time parameters are built.
 */
package app.receipt;

import java.util.ArrayList;
import java.util.HashMap;

import app.catalog.Currency2;
import app.catalog.CurrencyList;
import app.catalog.CustomerCardList;
import app.catalog.PaymentForm;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import app.db.result.UdrException;
import decimal.Amounts;
import decimal.Decimal;
import velmevan.IdFactories;

/**
 * Reprezentuje obiekt płatności.
 */
public class ReceiptPayment {

	/**
	 * Owning receipt; it supplies PosId and ReceiptId only when getParameters is called.
	 */
	private final ReceiptBase receiptRef;
	/** 1. Waluta płatności. */
	private final Currency2 currency;
	/** 2. Forma płatności dla wybranej waluty. */
	private final PaymentForm paymentForm;
	/** 3. Wartość płatności wyrażona w walucie domyślnej. */
	private final Decimal value;
	/** 4. Wartość płatności wyrażona w wybranej walucie. */
	private final Decimal valueInCurrency;
	/** 5. Wartość reszty wyrażona w walucie domyślnej. */
	private final Decimal change;
	/** 6. Wartość reszty wyrażona w wybranej walucie. */
	private final Decimal changeInCurrency;
	/** 7. Opis płatności. */
	private final String description;

	public ReceiptPayment(ReceiptBase receiptRef, Currency2 currency, PaymentForm paymentForm, Decimal value, Decimal valueInCurrency, Decimal change, Decimal changeInCurrency, String description) {
		this.receiptRef = receiptRef;
		this.currency = currency;
		this.paymentForm = paymentForm;
		this.value = value;
		this.valueInCurrency = valueInCurrency;
		this.change = change;
		this.changeInCurrency = changeInCurrency;
		this.description = description;
	}

	/**
	 * currency and paymentForm come from findById on the given lists, using the row's CurrencyId
	 * and PaymentFormId. The four amount columns are converted from BigDecimal by
	 * Amounts.fromDecimal.
	 */
	public ReceiptPayment(ReceiptBase receiptRef, Struct record, CustomerCardList paymentForms, CurrencyList currencies) {
		this.receiptRef = receiptRef;
		currency = currencies.findById(record.getInteger("CurrencyId"));
		paymentForm = paymentForms.findById(record.getInteger("PaymentFormId"));
		value = Amounts.fromDecimal(record.getBigDecimal("Value"));
		valueInCurrency = Amounts.fromDecimal(record.getBigDecimal("ValueInCurrency"));
		change = Amounts.fromDecimal(record.getBigDecimal("Change"));
		changeInCurrency = Amounts.fromDecimal(record.getBigDecimal("ChangeInCurrency"));
		description = record.getString("Description");
	}

	/**
	 * Maps each of the nine ReceiptPayment columns to its field type; the keys are the same
	 * columns named in getInsertSql.
	 */
	public static HashMap<String, FieldType> fieldTypes() {
		HashMap<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
		fieldTypes.put("PaymentFormId", FieldType.INTEGER);
		fieldTypes.put("CurrencyId", FieldType.INTEGER);
		fieldTypes.put("PosId", FieldType.INTEGER);
		fieldTypes.put("ReceiptId", FieldType.INTEGER);
		fieldTypes.put("Value", FieldType.BIGDECIMAL);
		fieldTypes.put("ValueInCurrency", FieldType.BIGDECIMAL);
		fieldTypes.put("Change", FieldType.BIGDECIMAL);
		fieldTypes.put("ChangeInCurrency", FieldType.BIGDECIMAL);
		fieldTypes.put("Description", FieldType.STRING);
		return fieldTypes;
	}

	/** 5. Wartość reszty wyrażona w walucie domyślnej. */
	public Decimal getChange() {
		return change;
	}

	/** 6. Wartość reszty wyrażona w wybranej walucie. */
	public Decimal getChangeInCurrency() {
		return changeInCurrency;
	}

	/** 1. Waluta płatności. */
	public Currency2 getCurrency() {
		return currency;
	}

	/** 7. Opis płatności. */
	public String getDescription() {
		return description;
	}

	/** 2. Forma płatności dla wybranej waluty. */
	public PaymentForm getPaymentForm() {
		return paymentForm;
	}

	/** 3. Wartość płatności wyrażona w walucie domyślnej. */
	public Decimal getValue() {
		return value;
	}

	/** 4. Wartość płatności wyrażona w wybranej walucie. */
	public Decimal getValueInCurrency() {
		return valueInCurrency;
	}

	public String getInsertSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ReceiptPayment (");
		sql.append("PaymentFormId, CurrencyId, PosId, ReceiptId, Value, ValueInCurrency, Change, ChangeInCurrency, Description");
		sql.append(") VALUES(");
		sql.append(":PaymentFormId, :CurrencyId, :PosId, :ReceiptId, :Value, :ValueInCurrency, :Change, :ChangeInCurrency, :Description");
		sql.append(")");
		return sql.toString();
	}

	public ArrayList<NamedValue> getParameters() {
		ArrayList<NamedValue> params = new ArrayList<NamedValue>();
		// The ids are read from the looked-up payment form and currency objects, so both must be
		// non-null by this point.
		params.add(ValueFactory.createIntValue("PaymentFormId", paymentForm.getId()));
		params.add(ValueFactory.createIntValue("CurrencyId", currency.getCurrencyId()));
		// PosId is receiptRef.getNumber() and ReceiptId is receiptRef.getDecimals(), the same
		// mapping PaymentPlan and ReceiptVat use for these keys.
		params.add(ValueFactory.createIntValue("PosId", receiptRef.getNumber()));
		params.add(ValueFactory.createIntValue("ReceiptId", receiptRef.getDecimals()));
		params.add(ValueFactory.createNumber("Value", value));
		params.add(ValueFactory.createNumber("ValueInCurrency", valueInCurrency));
		params.add(ValueFactory.createNumber("Change", change));
		params.add(ValueFactory.createNumber("ChangeInCurrency", changeInCurrency));
		params.add(ValueFactory.createString("Description", description));
		return params;
	}

	/**
	 * Builds a different shape from the insert. The payment form is referenced by its external id,
	 * the amounts are converted to BigDecimal, and no PosId, ReceiptId or CurrencyId is included.
	 */
	public MapStruct toRecord() throws UdrException {
		MapStruct payment = new MapStruct();
		payment.putString("PaymentFormExtId", paymentForm.getExternalId());
		payment.putDecimal("Change", change.toBigDecimal());
		payment.putDecimal("ChangeInCurrency", changeInCurrency.toBigDecimal());
		payment.putDecimal("Value", value.toBigDecimal());
		payment.putDecimal("ValueInCurrency", valueInCurrency.toBigDecimal());
		payment.putInteger("PaymentFormType", paymentForm.getType().getValue());
		payment.putString("Description", description);

		// Coupons is always written as an empty table created by RecordUtils.createTable.
		payment.putTable("Coupons", RecordUtils.createTable());

		// Nested PaymentForm struct copied from the payment form. IsDeleted is the negation of
		// isActive, IsReadOnly is always false, and PaymentFormId is wrapped as an identifier
		// through IdFactories.
		MapStruct urdMetofPayment = new MapStruct();
		urdMetofPayment.putBoolean("IsReadOnly", Boolean.FALSE);
		urdMetofPayment.putBoolean("IsDeleted", !paymentForm.isActive());
		urdMetofPayment.putIdentifier("PaymentFormId", IdFactories.create().ofInt(paymentForm.getId()));
		urdMetofPayment.putBoolean("IsChangeAllowed", paymentForm.isChangeAllowed());
		urdMetofPayment.putInteger("Type", paymentForm.getType().getValue());
		urdMetofPayment.putString("Name", paymentForm.getName());
		payment.putStruct("PaymentForm", urdMetofPayment);

		return payment;
	}

	/**
	 * Joins the currency text and the payment form text with a slash, then appends the amount in
	 * the chosen currency formatted with pattern 0.00.
	 */
	@Override
	public String toString() {
		return this.currency.toString() + "/" + this.paymentForm.toString() + " = " + this.valueInCurrency.format("0.00");
	}
}
