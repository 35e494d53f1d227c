/*
 * Invoice info exposing its code as the sale type, its amount as the extra amount and its
 * description as that amount's label.
 */
package fiscal.printer2;

import decimal.Decimal;

public class ReceiptRow implements FiscalPrinter.InvoiceInfo {
	private String code;
	private Decimal amount;
	private String description;

	
	@Override
	public Decimal getExtraAmount() {
		return amount;
	}

	@Override
	public String getExtraAmountLabel() {
		return description;
	}

	@Override
	public String getSaleType() {
		return code;
	}
}
