package fiscal.printer2;

import decimal.Decimal;

/**
 * Read-only amount row; no code shown sets its fields, so every getter returns null.
 */
public class ReceiptRow implements FiscalPrinter.InvoiceInfo {
	private String code;
	private Decimal amount;
	private String description;

	
	@Override
	public Decimal getAmount() {
		return amount;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getCode() {
		return code;
	}
}
