/*
 * Applies a set of coupon values as value discounts spread over receipt lines, and records how
 * much of each coupon was used. applyDiscounts adds up the coupon values and builds allocation
 * items from the receipt. It then calls tryApplyDiscounts in a loop. When a pass asks for a split,
 * it applies the split position groups to the receipt, registers prices for the lines that were
 * added and rebuilds the items before trying again. tryApplyDiscounts either asks for a split or
 * writes discount lines into the receipt, then hands each coupon's share to those lines in order.
 * Both methods change the receipt, the price map and the coupon results in place.
 */
package app.discount;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import allocation.Item;
import allocation.ItemAllocator;
import allocation.RecordIndex;
import app.coupon.emission.CouponCheckResult;
import app.db.result.Identifier;
import app.loyalty.DiscountSplitter;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.PositionGroups;
import app.loyalty.PromoRules;
import app.loyalty.RecalcResult;
import app.loyalty.RuleException;
import app.loyalty.RuleOutcomes;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.session2.DiscountRebalancer;
import app.session2.ItemPriceMap;
import app.session2.ObjectFactory;
import app.session2.Rate;
import app.session2.ReceiptLine;
import app.session2.ReceiptLineFactory;
import app.session2.Sample;
import app.session2.SaleDocument;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;
import velmevan.IdFactories;

class CouponApplier {
	/**
	 * Returns only once a pass reports PRZELICZONO. Every other status sends control round the
	 * loop again, with the receipt possibly split in between.
	 */
	static RecalcResult applyDiscounts(LoyaltyTicket receipt, ItemPriceMap prices, CouponCheckResult[] values, PromoRules rules, boolean flag, AppLogger logs) throws RuleException {
		Decimal total = Amounts.ZERO;
		for (int i = 0; i < values.length; i++) {
			total = total.add2(values[i].getValue());
		}
		// A zero or negative sum, such as when every coupon value is zero, gives an empty
		// RecalcResult and leaves the receipt untouched.
		if (!total.isPositive()) {
			return new RecalcResult();
		}
		// Without rules the product id is the null identifier, the name and tag stay null, and
		// items are built with related set to false.
		Identifier product = IdFactories.create().ofNull();
		String relatedName = null;
		String relatedTag = null;
		boolean related = false;
		if (rules != null) {
			product = rules.getProduct();
			relatedName = rules.getName();
			relatedTag = rules.getRuleId();
			related = true;
		}
		// Line count before the next split; lines that split adds start at this index and need
		// prices registered.
		int oldSize = receipt.getLineCount();
		ArrayList<Item> items = ItemAllocator.createItemsFiltered(rules, receipt, prices, related);
		// Splitting is allowed only when the receipt has loyalty active and the caller's flag is
		// set.
		boolean canSplit = receipt.isLoyaltyActive() && flag;
		RecalcResult.RecalcStatus status = null;
		RecalcResult result = null;
		// Repeats the allocation until it succeeds, splitting positions when asked to
		for (;;) {
			// redivide becomes true only on the pass after one that returned PRZELICZ_JESZCZE_RAZ,
			// and only while splitting is still allowed.
			boolean redivide = canSplit && (status == RecalcResult.RecalcStatus.PRZELICZ_JESZCZE_RAZ);
			// After a failed split, or once more than 30 split items have built up, the items are
			// rebuilt from the receipt and splitting is turned off for every later pass. From then
			// on tryApplyDiscounts never takes its split or ROZBIJ branches.
			if (status == RecalcResult.RecalcStatus.NIE_UDALO_ROZBIC_SIE_POZYCJI || DiscountSplitter.countSplitItems(items) > 30) {
				DiscountSplitter.logSplitFailure(logs, rules, status, items);
				items = ItemAllocator.createItemsFiltered(rules, receipt, prices, related);
				canSplit = false;
				redivide = false;
			}
			result = tryApplyDiscounts(receipt, items, prices, values, total, product, relatedName, relatedTag, canSplit, redivide, rules);
			status = result.getStatus();
			if (status == RecalcResult.RecalcStatus.PRZELICZONO) {
				return result;
			}
			// Statuses other than ROZBIJ and PRZELICZONO, such as PRZELICZ_JESZCZE_RAZ or
			// NIE_UDALO_ROZBIC_SIE_POZYCJI, retry at once without touching the receipt.
			if (status != RecalcResult.RecalcStatus.ROZBIJ) {
				continue;
			}
			Iterator<PositionGroups> it = DiscountSplitter.groupSplitItems(items).values().iterator();
			while (it.hasNext()) {
				receipt.applyPositionGroups(it.next());
			}
			// Split lines are appended to the receipt, and each one gets a price at the next free
			// index of the price map; prepaid lines get zero. For example, with 3 lines before and
			// 5 after, indices 3 and 4 are registered.
			for (int i = oldSize; i < receipt.getLineCount(); i++) {
				Decimal price = Amounts.ZERO;
				if (!receipt.isLinePrepaid(i)) {
					price = receipt.getLineValue(i);
				}
				prices.setPrice(prices.getCount(), price);
			}
			// Moving the mark forward makes the next split register only the lines it adds itself.
			oldSize = receipt.getLineCount();
			items = ItemAllocator.createItemsFiltered(rules, receipt, prices, related);
		}
	}

	/**
	 * Runs one allocation pass. It returns a split status without writing any discounts, or
	 * applies the discounts and returns the coupon consumption documents.
	 */
	private static RecalcResult tryApplyDiscounts(LoyaltyTicket receipt, ArrayList<Item> items, ItemPriceMap prices, CouponCheckResult[] values,
			Decimal total, Identifier product, String relatedName, String relatedTag, boolean canSplit, boolean redivide, PromoRules rules) throws RuleException {
		ArrayList<PositionData> keepBase = new ArrayList<PositionData>();
		ArrayList<PositionData> others = new ArrayList<PositionData>();
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			PositionData data = new PositionData(item.quantity, item.price, item.rate, item.minimum, item.maximum, item.id, item.uuid, rules != null && rules.isStopProcessing());
			// Items whose price already equals their minimum are kept apart from the rest and
			// passed separately to the allocation and split check.
			if (item.price.compareTo2(item.minimum) == 0) {
				keepBase.add(data);
			} else {
				others.add(data);
			}
		}
		ArrayList<Sample> splits = ItemAllocator.buildAllocation(keepBase, others, total, receipt.getPaymentProvider(), true);
		Decimal amount = Amounts.ZERO;
		for (Sample split : splits) {
			amount = amount.add2(split.compute());
		}
		// A non-null check result means the allocated amount needs lines split. The RecordIndex is
		// taken before splitLines so that it holds the line count from before the split.
		if (DiscountRebalancer.buildSplitCheck(canSplit, amount, total, keepBase) != null) {
			RecordIndex lines = new RecordIndex(receipt.getPaymentProvider(), items, receipt.getLineCount());
			PositionGroups groups = receipt.splitLines(keepBase, total, Amounts.ZERO);
			if (groups == null) {
				// This status makes the caller log the failure and carry on with splitting turned
				// off.
				return new RecalcResult(RecalcResult.RecalcStatus.NIE_UDALO_ROZBIC_SIE_POZYCJI);
			}
			return DiscountSplitter.recalculateSplit(items, lines, groups);
		}
		// Returns ROZBIJ without writing any discounts, so that the caller applies the split
		// groups first.
		if (redivide) {
			return new RecalcResult(RecalcResult.RecalcStatus.ROZBIJ);
		}
		Decimal checkValue = Amounts.ZERO;
		ArrayList<DiscountItem> discounts = new ArrayList<DiscountItem>();
		Iterator<Sample> sit = splits.iterator();
		while (sit.hasNext()) {
			Sample split = sit.next();
			// Line values are read before the discount is applied to the line
			Decimal gross = receipt.getLineNetPrice(split.getIndex()).roundHalfUp(2);
			Decimal available = receipt.getLineValue(split.getIndex()).roundHalfUp(2);
			Decimal price = split.getFirst();
			Decimal line = split.getSecond();
			// With no rules the promotion id on the new line is an empty string.
			String promoId = relatedTag != null ? relatedTag : "";
			ReceiptLine newLine = ReceiptLineFactory.createLineWithDescription(product, promoId, price,
					DiscountFactory.create(DiscountSetting.DiscountType.VALUE, split.getFirst()), LoyaltyTicket.TriggerMode.DISCOUNTED,
					PromoRules.PromoRuleType.Regula_KuponPunktowy, rules != null && rules.isStopProcessing());
			receipt.applyDiscount(split.getIndex(), newLine, true, false, true);
			// The discounted line's entry in the price map is set to zero once its discount is in
			// place.
			prices.setPrice(split.getIndex(), Amounts.ZERO);
			// Uses the gross and available values read above, before the discount was applied, to
			// work out how much discount the line really took.
			Decimal discVal = ItemAllocator.calculateAdjustment(receipt, split.getIndex(), split.getSecond(), gross, available);
			Decimal rem = split.getFirst().multiply(line).roundHalfUp(2);
			DiscountItem item = new DiscountItem(split.getIndex().intValue(), discVal, rem);
			discounts.add(item);
			checkValue = checkValue.add2(discVal);
		}
		// Every coupon is first marked applied with OK_NOT_FULL_USED. The loop below raises a
		// coupon to OK or lowers it to NO_ITEMS_TO_DISCOUNT.
		for (int i = 0; i < values.length; i++) {
			values[i].setApplied(true);
			values[i].setStatus(RuleOutcomes.Outcome.OK_NOT_FULL_USED);
		}
		// Divides the total discount actually applied among the coupons; the loop below uses each
		// share as that coupon's pool.
		ArrayList<CouponCheckResult> coupons = ItemSplitter.splitItems(values, checkValue, total);
		ArrayList<SaleDocument> docs = new ArrayList<SaleDocument>();
		if (checkValue.isPositive()) {
			for (CouponCheckResult tmp : coupons) {
				Decimal pool = tmp.getValue();
				ArrayList<Rate> items2 = new ArrayList<Rate>();
				Decimal sum = Amounts.ZERO;
				// Fills the coupon's pool from the discount lines in order, using what each line
				// has not yet given to earlier coupons. With a pool of 10 and lines with 6 and 7
				// left, the first gives 6, the second gives 4 and stops, and 3 stays on it for the
				// next coupon.
				for (int i = 0; i < discounts.size(); i++) {
					DiscountItem item = discounts.get(i);
					Decimal left = item.getAmount().subtract(item.getAppliedAmount());
					if (!left.isPositive()) {
						continue;
					}
					UUID uuid = receipt.getLineUuid(item.getItemId());
					Decimal value = receipt.getLineValue(item.getItemId());
					Decimal max = pool.subtract(sum);
					if (left.compareTo2(max) >= 0) {
						sum = sum.add2(max);
						item.setAppliedAmount(item.getAppliedAmount().add2(max));
						Rate rate = ObjectFactory.createItem(rules, item.getItemId(), uuid, Rate.RateType.DISCOUNT, DiscountSetting.DiscountType.VALUE, max, max, value,
								Amounts.ZERO);
						items2.add(rate);
						break;
					}
					sum = sum.add2(left);
					item.setAppliedAmount(item.getAppliedAmount().add2(left));
					Rate rate = ObjectFactory.createItem(rules, item.getItemId(), uuid, Rate.RateType.DISCOUNT, DiscountSetting.DiscountType.VALUE, left, left, value,
							Amounts.ZERO);
					items2.add(rate);
				}
				tmp.setRounding(sum);
				// An exact match marks the coupon OK and nothing used marks it
				// NO_ITEMS_TO_DISCOUNT. A partial fill keeps OK_NOT_FULL_USED.
				if (sum.compareTo2(tmp.getValue()) == 0) {
					RuleOutcomes.Outcome outcome = RuleOutcomes.Outcome.OK;
					tmp.setStatus(outcome);
				} else if (sum.isZero()) {
					RuleOutcomes.Outcome outcome = RuleOutcomes.Outcome.NO_ITEMS_TO_DISCOUNT;
					tmp.setStatus(outcome);
				}
				// A consumption document is made only for a coupon that took a positive amount,
				// with its rates and the full pool.
				if (sum.isPositive()) {
					SaleDocument doc = ObjectFactory.createConsumptionByName(product, relatedName, relatedTag, tmp.getItem().getName(), tmp.getItem(),
							PromoRules.PromoRuleType.Regula_KuponPunktowy, sum, pool, items2);
					docs.add(doc);
				}
			}
		}
		return new RecalcResult(docs, true);
	}

	/**
	 * Holds one discounted line's discount amount and how much of it coupons have taken so far.
	 * appliedAmount starts at zero and grows as successive coupons take their share.
	 */
	static class DiscountItem {
		private int itemId = 0;
		private Decimal amount;
		private Decimal appliedAmount = Amounts.ZERO;
		private Decimal remainder;

		public DiscountItem(int itemId, Decimal amount, Decimal rem) {
			this.itemId = itemId;
			this.amount = amount;
			remainder = rem;
		}

		public Decimal getAmount() {
			return amount;
		}

		public int getItemId() {
			return itemId;
		}

		public Decimal getAppliedAmount() {
			return appliedAmount;
		}

		public void setAppliedAmount(Decimal appliedAmount) {
			this.appliedAmount = appliedAmount;
		}
	}
}
