/*
 * Accumulates the gross amount of a receipt for one VAT rate and derives net and tax from that
 * running total, with addAmount as the only way the amounts change. getInsertSql with
 * getParameters writes the totals as a ReceiptVat row. toRecord gives a struct with lowercase
 * keys, and createContext exposes the same totals through the TaxSummary interface. Instances sort
 * by their VAT rate.
 */
package app.receipt;

import java.util.ArrayList;

import app.catalog.VatRate;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.MapStruct;
import app.db.result.Struct;
import decimal.Amounts;
import decimal.Decimal;
import rows.RowView;
import tax.TaxSummary;

/**
 * Kwoty paragonu pogrupowane według stawek podatkowych.
 */
public class ReceiptVat implements Comparable<ReceiptVat> {

	private final Receipt receipt;
	private final VatRate vatRate;
	/**
	 * Always 0; it is written as the Type column in getParameters.
	 */
	private final int type;
	private Decimal netto;
	private Decimal vat;
	private Decimal brutto;

	public ReceiptVat(Receipt receipt, VatRate vatRate) {
		this.receipt = receipt;
		this.vatRate = vatRate;
		// All three totals start at zero, so a rate with no added amounts writes 0 for netto, vat
		// and brutto.
		netto = vat = brutto = Amounts.ZERO;
		type = 0;
	}

	@Override
	public int compareTo(ReceiptVat rcvat) {
		return vatRate.compareTo(rcvat.vatRate);
	}

	public VatContext createContext() {
		return new VatContext();
	}

	/** 1. Stawka podatku VAT. */
	public VatRate getVatRate() {
		return vatRate;
	}

	/** 2. Wartość brutto. */
	public Decimal getBrutto() {
		return brutto;
	}

	/** 3. Wartość netto. */
	public Decimal getNetto() {
		return netto;
	}

	/** 4. Wartość kwoty VAT. */
	public Decimal getVat() {
		return vat;
	}

	public String getInsertSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ReceiptVat (");
		sql.append("ReceiptId, PosId, VatRate, Type, Netto, Vat, Brutto");
		sql.append(") VALUES(");
		sql.append(":ReceiptId, :PosId, :VatRate, :Type, :Netto, :Vat, :Brutto");
		sql.append(")");
		return sql.toString();
	}

	public ArrayList<NamedValue> getParameters() {
		ArrayList<NamedValue> params = new ArrayList<NamedValue>();
		params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
		params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
		// The rate is written as the integer from getValueCents, while ReceiptId and PosId come
		// from the receipt's getDecimals and getNumber.
		params.add(ValueFactory.createIntValue("VatRate", vatRate.getValueCents()));
		params.add(ValueFactory.createIntValue("Type", type));
		params.add(ValueFactory.createNumber("Netto", netto));
		params.add(ValueFactory.createNumber("Vat", vat));
		params.add(ValueFactory.createNumber("Brutto", brutto));
		return params;
	}

	/**
	 * Mapuje tę instancję ReceiptVat do struktury (rekordu).
	 *
	 * @return Struct, czyli rekord zawierający dane tej instancji ReceiptVat.
	 */
	public Struct toRecord() {
		MapStruct result = new MapStruct();
		result.putDecimal("netto", netto.toBigDecimal());
		result.putDecimal("vat", vat.toBigDecimal());
		result.putDecimal("brutto", brutto.toBigDecimal());
		result.putDecimal("vatvalue", vatRate.getAmount().toBigDecimal());
		result.putString("vatRateExtId", vatRate.getExternalId());
		return result;
	}

	@Override
	public String toString() {
		return vatRate.toString() + " = " + netto.format("0.00") + "/" + vat.format("0.00") + "/" + brutto.format("0.00");
	}

	/**
	 * Dodaje kwotę brutto do bieżącej wartości w wybranej stawce VAT i przelicza netto oraz VAT.
	 *
	 * @param amount Dodawana kwota brutto.
	 */
	public void addAmount(Decimal amount) {
		brutto = brutto.add2(amount);
		// Net is recomputed from the whole running gross and rounded half up to two places, and
		// vat is whatever remains of brutto after netto. For example, if netFromGross of 12.30
		// gives 10.00, vat is 2.30. Adding another 12.30 then recomputes net from 24.60 rather
		// than adding two separately rounded nets.
		netto = vatRate.netFromGross(brutto).roundHalfUp(2);
		vat = brutto.subtract(netto);
	}

	/**
	 * Kontekst finansowy dla stawki podatkowej.
	 * Zsumowane kwoty paragonu dla danej stawki podatkowej.
	 */
	class VatContext implements TaxSummary {

		/**
		 * Created only through createContext. Its getters read the outer instance's fields on each
		 * call, so a context reflects amounts added after it was created.
		 */
		private VatContext() {
		}

		@Override
		public RowView getVatRate() {
			return vatRate.createView();
		}

		@Override
		public Decimal getVat() {
			return vat;
		}

		@Override
		public Decimal getBrutto() {
			return brutto;
		}

		@Override
		public Decimal getNetto() {
			return netto;
		}
	}
}
