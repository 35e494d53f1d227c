/*
 * Adapts a RowView to the fiscal Amount interface. The included flag and the value are read from
 * the row on each call, while the symbol is stored here and set by PosUtils.loadVatRates.
 */
package app.pos;

import decimal.Decimal;
import rows.RowView;
import fiscal.protocol.Amount;

public class VatRateItem implements Amount
{
	private char symbol;
	private RowView definition;

	public VatRateItem(RowView definition)
	{
		this.definition = definition;
	}

	@Override
	public boolean isIncluded()
	{
		return this.definition.isIncluded();
	}

	@Override
	public char getSymbol()
	{
		return this.symbol;
	}

	public void setSymbol(char symbol)
	{
		this.symbol = symbol;
	}

	@Override
	public Decimal getValue()
	{
		return this.definition.getRate();
	}
}
