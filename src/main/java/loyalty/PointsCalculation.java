/*
 * Computes a document's loyalty points once, in the constructor, and exposes them as a
 * PriceAdjustment split. The constructor fetches point records from PointsRules and sums each into
 * either own points or mother-account points. It adds a summary record when a sum stays zero and,
 * when on account, stamps the account ids on every record. nextSplit packages the base, points,
 * records and mother points. setSplitTimeout only signals the disabled state.
 */
package loyalty;

import java.util.logging.Level;

import app.db.result.ArrayTable;
import app.db.result.Identifier;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.UdrException;
import app.loyalty.PointsRules;
import app.loyalty.Rule;
import app.loyalty.RuleException;
import app.loyalty.SplitSource;
import app.loyalty.Totals;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DocumentManager;
import io.printer.connection.AppLogger;

class PointsCalculation implements SplitSource {

	private boolean enabled = false;
	private boolean onAccount = false;
	private Decimal points = Amounts.ZERO;
	private Decimal motherPoints = Amounts.ZERO;
	private Decimal base;
	private ArrayTable pointRecords = null;
	private DocumentManager card;
	private Rule[] rules;
	protected AppLogger log;

	/**
	 * Returns early when disabled, leaving the points at zero and pointRecords null. It also
	 * returns early when the card has discounts enabled, unless both forceWhenOnAccMother and
	 * executeOnAccount are true.
	 */
	public PointsCalculation(DocumentManager card, Decimal base, boolean loggedInWithKare, Rule[] rules, Identifier accountId, Identifier accountMotherId, boolean executeOnAccount, AppLogger log, boolean forceWhenOnAccMother) {

		this.base = base;
		enabled = loggedInWithKare;
		this.card = card;
		this.rules = rules;
		onAccount = executeOnAccount;
		this.log = log;

		if (!enabled) {
			return;
		}

		if (card.isDiscountEnabled() == true) { 
			if(forceWhenOnAccMother != true || onAccount != true ) {
				return;
			}
		}
		
		pointRecords = PointsRules.calculateAll(this.card, this.rules, this.onAccount, accountMotherId);

		// Off account, every record counts toward points. On account, records flagged for the
		// mother go to motherPoints only when accountMotherId is non-null, and are otherwise
		// dropped. A record that fails to read is logged and skipped.
		for (int i = 0; i < pointRecords.getCount(); ++i) {
			Struct pointRecord = (Struct) pointRecords.getRow(i);

			try {
				Decimal pointValue = Amounts.fromDecimal(pointRecord.getBigDecimal("PointsNumber"));
				boolean onMother = isOnAccountMother(pointRecord);

				if ((onAccount == true) && (onMother != true)) {
					points = points.add2(pointValue);
				} else if (onAccount == true) {
					if (accountMotherId != null) {
						motherPoints = motherPoints.add2(pointValue);
					}
				} else {
					points = points.add2(pointValue);
				}
			} catch (Exception e) {
				log.logWithCause(Level.SEVERE, e.getMessage(), e);
			}
		}
		// The counter is shared, so when both summary records are added the own one gets Ordinal 0
		// and the mother one gets 1.
		int ordinalNo = 0;
		if (points.isZero()) {
			try {
				MapStruct summaryRecord = PointsRules.findSummaryPoints(rules);
				if (summaryRecord != null) {
					summaryRecord.putBoolean("CalculatePointsOnAccountMother", false);

					summaryRecord.putInteger("Ordinal", ordinalNo);
					pointRecords.add(summaryRecord);
					ordinalNo++;
				}
			} catch (Exception e) {
				log.logWithCause(Level.SEVERE, e.getMessage(), e);
			}
		}
		// A mother summary is added only when a mother account exists.
		if (motherPoints.isZero() && (accountMotherId != null)) {
			try {
				MapStruct summaryRecord = PointsRules.findSummaryPoints(rules);
				if (summaryRecord != null) {
					summaryRecord.putBoolean("CalculatePointsOnAccountMother", true);
					summaryRecord.putInteger("Ordinal", ordinalNo);

					pointRecords.add(summaryRecord);
				}
			} catch (Exception e) {
				log.logWithCause(Level.SEVERE, e.getMessage(), e);
			}
		}
		if (onAccount == true) {
			// Each row is replaced by a mutable copy that carries both account ids; a row that
			// fails is logged and left as it was.
			for (int i = 0; i < pointRecords.getCount(); ++i) {
				MapStruct editableCopy = RecordUtils.toMutableStruct((Struct) pointRecords.getRow(i));
				try {
					editableCopy.putIdentifier("ReceiptPointsAccountId", accountId);
					editableCopy.putIdentifier("ReceiptPointsAccountMotherId", accountMotherId);
					pointRecords.set(i, editableCopy);
				} catch (Exception e) {
					log.logWithCause(Level.SEVERE, e.getMessage(), e);
				}

			}
		}
	}

	/**
	 * Returns true only on account and only when the record has the flag field.
	 */
	private boolean isOnAccountMother(Struct pointRecord) {
		if ((onAccount == true) && (pointRecord.hasField("CalculatePointsOnAccountMother"))) {
			return pointRecord.getBoolean("CalculatePointsOnAccountMother");
		}
		return false;
	}

	@Override
	public Totals nextSplit() {
		PriceAdjustment mth = new PriceAdjustment(base, points, pointRecords, this.onAccount);
		// Mother points go in through setAdjustment, not through the constructor.
		mth.setAdjustment(motherPoints);
		return mth;
	}

	@Override
	public void setSplitTimeout(long timeout) throws RuleException {
		// Throws a RuleException with an empty message when disabled; otherwise the timeout is
		// ignored.
		if (this.isEnabled() == false) {
			throw new RuleException("");
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

}
