/*
 * Holds one points payment as a LoyaltyTicket option entry; redeemPoints fills it with the points
 * deducted, the money value, the rule name and the rule id.
 */
package app.loyalty3;

import app.loyalty.LoyaltyTicket;
import decimal.Decimal;

class PaymentDescriptor implements LoyaltyTicket.OptionEntry {

	private Decimal amount;
	private Decimal value;
	private String code;

	private String label;

	public PaymentDescriptor(Decimal amount, Decimal value, String code, String label) {
		this.amount = amount;
		this.value = value;
		this.code = code;
		this.label = label;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getDescription() {
		// The code passed in as the rule name is reported as the description.
		return code;
	}

	@Override
	public Decimal getLimit() {
		// The limit is the points count deducted, not a money amount.
		return amount;
	}

	@Override
	public Decimal getValue() {
		return value;
	}

}
