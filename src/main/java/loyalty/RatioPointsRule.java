/*
 * Split source whose ratio is the document's default amount forced to be non-positive: 5 becomes
 * -5, while -5 and 0 stay as they are. The records are prepared once from the matching rules, the
 * receipt account and that ratio, and every nextSplit reuses them with the base points.
 */
package loyalty;

import app.db.result.ArrayTable;
import app.db.result.Identifier;
import app.loyalty.PointsRules;
import app.loyalty.Rule;
import app.loyalty.SplitSource;
import app.loyalty.Totals;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DocumentManager;

class RatioPointsRule implements SplitSource {

	private boolean receiptBased;
	private Decimal points;
	private Decimal ratio = Amounts.ZERO;
	private ArrayTable records = null;

	public RatioPointsRule(DocumentManager card, Rule[] matchingRules, Decimal base, Identifier receiptAccountId, boolean receiptBased) {
		points = base;
		ratio = card.getDefaultAmount();
		if (ratio.isPositive()) {
			ratio = ratio.negate();
		}

		records = PointsRules.prepareRules(matchingRules, receiptAccountId,ratio);
		this.receiptBased = receiptBased;
	}

	@Override
	public Totals nextSplit() {
		return new PriceAdjustment(points, ratio, records, receiptBased);
	}

	@Override
	public void setSplitTimeout(long timeout) {
	}
}
