/*
 * Fixed totals built from a base amount and a limit: net is their sum, tax is the limit alone, and
 * gross and discount are always zero, so base 10 and limit 2 give net 12 and tax 2.
 */
package loyalty;

import app.db.result.ArrayTable;
import app.loyalty.Totals;
import decimal.Amounts;
import decimal.Decimal;

class PriceAdjustment implements Totals {
	
	private ArrayTable source;
	/** CZy nalezy zaokraglic w gore */
	private boolean roundUp;
	/** Parametr korekty */
	private Decimal adjustment =  Amounts.ZERO;
	private Decimal baseAmount;
	private Decimal limit;

	/**
	 * Delegates to the three-argument constructor, then attaches the correction table, which that
	 * constructor had set to null.
	 */
	public PriceAdjustment(Decimal base, Decimal amount, ArrayTable correction, boolean roundUp) {
		this(base, amount, roundUp);
		this.source = correction;
	}
	
	public PriceAdjustment(Decimal base, Decimal amount, boolean roundUp) {
		this.source = null; 
		baseAmount = base;
		limit = amount;
		this.roundUp = roundUp;
	}
	
	@Override
	public Decimal getNet() {
		return baseAmount.add(limit);
	}
	
	@Override
	public Decimal getGross() {
		return Amounts.ZERO;
	}
	
	@Override
	public Decimal getTax() {
		return limit;
	}
	
	@Override
	public Decimal getDiscount() {
		return Amounts.ZERO;
	}
	
	/**
	 * Ustawienie parametru korekty
	 */
	public void setAdjustment(Decimal correctionId) {
		this.adjustment = correctionId;
	}
}
