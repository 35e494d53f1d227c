/*
 * Static helpers that build the PaymentDescriptor recorded on a ticket and a new points payment
 * campaign.
 */
package app.loyalty3;

import coupon.Campaign;
import decimal.Decimal;

public class PclPaymentFactory {

	public static PaymentDescriptor createDescriptor(Decimal amount,
			Decimal value, String code, String label) {

		return new PaymentDescriptor(amount, value, code, label);
	}

	public static Campaign createService() {
		// Each call returns a separate service, each with its own icon cache.
		return new PclPointsPaymentService();
	}
}
