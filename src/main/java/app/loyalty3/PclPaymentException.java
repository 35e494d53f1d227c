/*
 * Rule exception thrown by PointsCalculator.redeemPoints to refuse a points payment with a
 * message.
 */
package app.loyalty3;

import app.loyalty.RuleException;

public class PclPaymentException extends RuleException {
	public PclPaymentException(String message) {
		super(message);
	}
}
