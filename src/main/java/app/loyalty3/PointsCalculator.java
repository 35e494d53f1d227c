/*
 * Converts between money and loyalty points under a promotion rule. Points equal amount × discount
 * value ÷ reduced amount, rounded as the rule's quantity limit selects. calculateRedeemablePoints
 * returns how much money the available points can pay, or zero, while redeemPoints validates a
 * requested payment, throws PclPaymentException on any breach and records the deduction on the
 * ticket.
 */
package app.loyalty3;

import app.loyalty.LoyaltyTicket;
import app.loyalty.PromoRules;
import decimal.Amounts;
import decimal.Decimal;

public class PointsCalculator {

	/**
	 * Both callers pass the discount value as pr and the reduced amount as pv. Example: amount
	 * 2.355, pr 100, pv 1 gives 235.5, so limit 0 yields 235, limit 1 and 2 yield 236.
	 */
	private static Decimal calculatePointsAmount(PromoRules rule,
			Decimal amount, Decimal pr, Decimal pv) {

		// Any quantity limit other than 0, 1 or 2 keeps this half-up result at four decimals.
		Decimal amountPoints = amount.multiply(pr).divideHalfUp(pv, 4);

		switch (rule.getQuantityLimit()) {
			case 0:
				amountPoints = amount.multiply(pr)
						.divide(pv, 0, Decimal.Rounding.DOWN); // floor
				break;

			case 1:
				amountPoints = amount.multiply(pr).divide(pv, 0,
						Decimal.Rounding.UP); // ceil
				break;

			case 2:
				amountPoints = amount.multiply(pr).divideHalfUp(pv, 0);
				break;

			default:
				// No limit. Use decimal result.
		}

		return amountPoints;
	}

	public static Decimal calculateRedeemablePoints(LoyaltyTicket ticket,
			PromoRules rule, Decimal amount, Decimal points) {

		// A missing minimum counts as zero; a ticket total below the minimum makes nothing
		// redeemable.
		Decimal minimalSale = rule.getMinAmount() != null ? rule.getMinAmount()
				: Amounts.ZERO;
		if (ticket.getTotal().compareTo2(minimalSale) < 0) {
			return Amounts.ZERO;
		}

		Decimal pv = rule.getDiscountValue();
		Decimal pr = rule.getReducedAmount();

		// Money value of all available points, cut to cents. Example: 250 points, discount value
		// 100, reduced amount 1 gives 2.50.
		Decimal amountPoints = points.multiply(pr).divide(pv, 2,
				Decimal.Rounding.DOWN);
		Decimal redeemable = Amounts.ZERO;

		// The requested amount shrinks to what the points cover, then the rule's upper limit may
		// cut it further.
		if (amountPoints.compareTo2(amount) <= 0) {
			amount = amountPoints;
		}

		// Cap at the rule's upper payment limit
		if (rule.getDiscountAmount() != null
				&& amount.compareTo2(rule.getDiscountAmount()) > 0) {
			amount = rule.getDiscountAmount();
		}

		// Convert to points; reject if they exceed the available points
		amountPoints = calculatePointsAmount(rule, amount, pv, pr);

		// Returns the money amount, not points, when the points needed fit the balance. Continuing
		// the example, 2.50 needs 250 points, which is not more than 250, so 2.50 is returned.
		if (amountPoints.isPositive()) {
			redeemable = amountPoints;

			if (redeemable.compareTo2(points) > 0) {
				redeemable = Amounts.ZERO;
			} else {
				redeemable = amount;
			}
		} else {
			redeemable = Amounts.ZERO;
		}
		return redeemable;
	}

	/**
	 * Unlike calculateRedeemablePoints, this neither lowers the amount nor returns zero; each
	 * violated condition throws, and only a valid payment is added to the ticket.
	 */
	public static Decimal redeemPoints(PromoRules rule, LoyaltyTicket ticket,
			Decimal amount, Decimal points) throws PclPaymentException {

		Decimal minimalSale = rule.getMinAmount() != null ? rule.getMinAmount()
				: Amounts.ZERO;
		if (ticket.getTotal().compareTo2(minimalSale) < 0) {
			throw new PclPaymentException(
					"Wartość transakcji jest mniejsza od minimalnej wartość paragonu zdefiniowanej w regule. "
							+ "Minimalna wartość paragonu wynosi: "
							+ minimalSale.format("0.0000"));
		}

		// Reject payments above the rule's upper limit
		if (rule.getDiscountAmount() != null
				&& amount.compareTo2(rule.getDiscountAmount()) > 0) {
			throw new PclPaymentException("Wartość płatności przekracza ograniczenie płatności punktami."
							+ " Górne ograniczenie wartości płatności punktami: "
							+ rule.getDiscountAmount().format("0.00"));
		}

		// Take points. Round the number
		Decimal amountPoints = calculatePointsAmount(rule, amount, rule.getDiscountValue(), rule.getReducedAmount());

		if (!amountPoints.isPositive()) {
			throw new PclPaymentException("Obliczona ilość 0. Zbyt mała wartość płatności punktami.");
		}

		if (amountPoints.compareTo2(points) > 0) {
			throw new PclPaymentException("Liczba punktów do odjęcia przekracza ilość punktów zgromadzonych na koncie klienta.");
		}

		// The descriptor gets the points as limit, the money amount as value, the rule name and
		// the rule id.
		ticket.addDiscountListener(PclPaymentFactory.createDescriptor(amountPoints, amount, rule.getName(), rule.getRuleId()));

		return amountPoints;
	}
}
