/*
 * Static helper that builds a PromoDiscount, passing the value, setting, trigger mode and tag in
 * the same order.
 */
package app.loyalty;

import app.pricing.DiscountSetting;
import decimal.Decimal;

public class RuleFactory
{

	public static PromoDiscount create(Decimal value, DiscountSetting type, LoyaltyTicket.TriggerMode mode,
			LoyaltyTicket.DiscountTag reason)
	{
		return new PromoDiscount(value, type, mode, reason);
	}

}
