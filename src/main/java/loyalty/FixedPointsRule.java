/*
 * Split source that wraps the same fixed points, bonus points and on-account flag in a new
 * PriceAdjustment on each nextSplit call, and ignores the split timeout.
 */
package loyalty;

import app.loyalty.SplitSource;
import app.loyalty.Totals;
import decimal.Amounts;
import decimal.Decimal;

class FixedPointsRule implements SplitSource {

	private Decimal points = Amounts.ZERO;
	private Decimal bonusPoints;
	private boolean onAccount;

	public FixedPointsRule(Decimal points, Decimal bonusPoints, boolean fixedOnAccount) {
		this.points = points;
		this.bonusPoints = bonusPoints;
		this.onAccount = fixedOnAccount;
	}

	@Override
	public Totals nextSplit() {
		return new PriceAdjustment(points, bonusPoints, onAccount);
	}

	@Override
	public void setSplitTimeout(long timeout) {
	}

}
