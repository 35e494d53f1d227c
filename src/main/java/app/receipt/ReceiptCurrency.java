/*
 * Holds one currency total recorded for a receipt: the amount in the base currency, the amount in
 * the foreign currency, and the rate. It is made either at payment time, taking the rate from the
 * Currency2 at that moment, or at load time, taking each value from a Struct row and looking up
 * the currency in a CurrencyList by id. getParams binds the placeholders of insertSql and reads
 * PosId and ReceiptId from the held receipt. The receipt's identity is therefore read when the row
 * is saved, not when this object is built.
 */
package app.receipt;

import app.catalog.Currency2;
import app.catalog.CurrencyList;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.HashMap;

public class ReceiptCurrency {

	/**
	 * Kept by reference, so its number and decimals are read only when getParams runs.
	 */
	private final ReceiptBase receipt;

	private final Currency2 currency;
	private final Decimal total;
	private final Decimal totalInCurrency;
	private final Decimal currencyRate;

	public ReceiptCurrency(ReceiptBase receipt, Currency2 currency, Decimal total, Decimal totalInCurrency) {
		this.receipt = receipt;
		this.currency = currency;
		this.total = total;
		this.totalInCurrency = totalInCurrency;
		// Stores the rate the currency reports now, instead of asking the currency again when
		// saving.
		this.currencyRate = currency.getRate();
	}

	public ReceiptCurrency(ReceiptBase receipt, Struct table, CurrencyList currencyList) {
		this.receipt = receipt;

		this.total           = Amounts.fromDecimal(table.getBigDecimal("Total"));
		this.totalInCurrency = Amounts.fromDecimal(table.getBigDecimal("TotalInCurrency"));
		this.currencyRate    = Amounts.fromDecimal(table.getBigDecimal("CurrencyRate"));

		// The currency is resolved from the list by the stored id, but the rate kept is the stored
		// one, not whatever that currency reports today.
		this.currency = currencyList.findById(table.getInteger("CurrencyId"));
	}

	/**
	 * Column types used when reading a row. PosId and ReceiptId are listed here, although the
	 * Struct constructor does not read them.
	 */
	public static HashMap<String, Struct.FieldType> fieldTypes() {
		HashMap<String, Struct.FieldType> result = new HashMap<>();

		result.put("CurrencyId",     Struct.FieldType.INTEGER);
		result.put("PosId",          Struct.FieldType.INTEGER);
		result.put("ReceiptId",      Struct.FieldType.INTEGER);
		result.put("CurrencyRate",   Struct.FieldType.BIGDECIMAL);
		result.put("Total",          Struct.FieldType.BIGDECIMAL);
		result.put("TotalInCurrency",Struct.FieldType.BIGDECIMAL);

		return result;
	}

	public Currency2 getCurrency() {
		return this.currency;
	}

	public Decimal getCurrencyRate() {
		return this.currencyRate;
	}

	public Decimal getTotal() {
		return this.total;
	}

	public Decimal getTotalInCurrency() {
		return this.totalInCurrency;
	}

	public String insertSql() {
		return "INSERT INTO ReceiptCurrency (CurrencyId, PosId, ReceiptId, CurrencyRate, Total, TotalInCurrency)"
				+ " VALUES(:CurrencyId, :PosId, :ReceiptId, :CurrencyRate, :Total, :TotalInCurrency)";
	}

	/** CurrencyRate is the rate kept in this object: the one the receipt was paid at. */
	public ArrayList<NamedValue> getParams() {

		ArrayList<NamedValue> params = new ArrayList<>();

		// Each name matches one placeholder in insertSql.
		params.add(ValueFactory.createIntValue("CurrencyId", this.currency.getCurrencyId()));
		params.add(ValueFactory.createIntValue("PosId", this.receipt.getNumber()));
		params.add(ValueFactory.createIntValue("ReceiptId", this.receipt.getDecimals()));
		params.add(ValueFactory.createNumber("CurrencyRate", this.currencyRate));
		params.add(ValueFactory.createNumber("Total", this.total));
		params.add(ValueFactory.createNumber("TotalInCurrency", this.totalInCurrency));

		return params;
	}

	@Override
	public String toString() {
		// Shows the currency followed by its foreign-currency amount, formatted with the pattern
		// 0.00.
		return this.currency.toString() + " = " + this.totalInCurrency.format("0.00");
	}
}
