/*
 * Issues a value voucher and spends a voucher promotion against a receipt. createVoucher totals
 * the lines the rules match and derives the voucher value from the rule amounts. It returns an
 * empty EmissionResult when option 25's limit is exceeded or the value is not positive.
 * applyVoucherDiscount checks the receipt value threshold, then spends the promotion's discount
 * across allowed, unlocked lines in order. It returns a CouponResponse with the amount used, or a
 * message response when the threshold is not met or nothing was used.
 */
package app.discount;

import java.util.UUID;

import allocation.ItemAllocator;
import app.coupon.emission.EmissionResult;
import app.db.result.Identifier;
import app.db.result.UdrException;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PromoRules;
import app.loyalty.RuleOption;
import app.session2.FilterFactory;
import app.session2.ItemPairRule;
import app.session2.ObjectFactory;
import app.session2.SaleDocument;
import coupon.Coupon;
import coupon.CouponDetails;
import coupon.CouponFactory;
import decimal.Amounts;
import decimal.Decimal;
import pelnoza.CouponResponse;
import pelnoza.PclCouponFactory;
import velmevan.IdFactories;

class VoucherIssuer {
	static EmissionResult createVoucher(PromoRules rules, LoyaltyTicket line, String amount) {
		DiscountService.DiscountLabels labels = new DiscountService.DiscountLabels(rules);
		Decimal value = Amounts.ZERO;
		Decimal total = ItemAllocator.sumUnmatched(rules, line, FilterFactory.createFilterByMode(rules), true);
		RuleOption option25 = rules.getItemAt(25);
		CouponDetails info = null;
		Decimal claim = null;
		if (option25 != null && option25.getText() != null && option25.getText().length() > 0) {
			claim = Amounts.parse(option25.getText());
		}
		// Option 25 is an upper receipt value limit for issuing the voucher
		if (claim != null && claim.isPositive() && total.compareTo2(claim) > 0) {
			return new EmissionResult();
		}
		// Stepped issuing needs both the reduced amount and the discount amount to be non-null and
		// non-zero.
		boolean bonStep = (rules.getReducedAmount() != null && !rules.getReducedAmount().isZero()) && (rules.getDiscountAmount() != null && !rules.getDiscountAmount().isZero());
		Decimal stepped = value;
		if (bonStep) {
			// Counts whole steps by rounding down. A total of 250 with a reduced amount of 100
			// gives 2 steps, and a discount amount of 10 then makes the voucher 20.
			stepped = total.divide(rules.getReducedAmount(), 0, Decimal.Rounding.DOWN);
		}
		if (stepped.isZero()) {
			// With no whole step, a single voucher worth the minimum amount is issued when the
			// discount value is zero or the total reaches it. For example, a total of 80 against
			// 50 gives 1.
			boolean single = rules.getDiscountValue().isZero() || total.divide(rules.getDiscountValue(), 0, Decimal.Rounding.DOWN).isPositive();
			if (single) {
				value = rules.getMinAmount();
			}
		} else {
			value = rules.getDiscountAmount().multiply(stepped);
		}
		if (!value.isPositive()) {
			return new EmissionResult();
		}
		try {
			String key = rules.getRuleId();
			info = CouponFactory.createDetails(IdFactories.create().toInt(rules.getProduct()), rules.getName(), key, labels.getLabel2(), labels.getDescription(), 2070);
		} catch (UdrException e) {
			e.printStackTrace();
		}
		Coupon coupon = CouponFactory.createCoupon(Coupon.CouponKind.bon, value, UUID.randomUUID().toString(), labels.getLabel(), amount, info);
		SaleDocument sale = ObjectFactory.createEmission(rules.getProduct(), coupon.getNumber(), coupon.getAmount(), rules.getRuleType());
		return new EmissionResult(sale, coupon);
	}

	static CouponResponse applyVoucherDiscount(PromoRules rules, LoyaltyTicket.Promotion promo, LoyaltyTicket line) {
		ItemPairRule bonFilters = FilterFactory.createFilterByMode(rules);
		boolean ignoreMarked = false;
		Decimal amount = Amounts.ZERO;
		Decimal total = ItemAllocator.sumUnmatched(rules, line, bonFilters, ignoreMarked);
		// Point-based voucher rules skip the receipt value threshold; every other rule type needs
		// the matching total to reach the discount value.
		if (rules.getRuleType() != PromoRules.PromoRuleType.Regula_BonPunktowy && total.compareTo2(rules.getDiscountValue()) < 0) {
			return new CouponResponse("Próg wartości paragonu pozwalający na wykorzystanie bonu nie został przekroczony.");
		}
		boolean ignoreMarked2 = true;
		ItemPairRule filter = FilterFactory.createFilter(rules, ignoreMarked2);
		Decimal rest = Amounts.copyOf(promo.getDiscount());
		try {
			int i = 0;
			// Walks the lines in order, skipping locked ones, and stops as soon as nothing is left
			// to spend.
			while (i < line.getLineCount()) {
				if (!line.isLineLocked(i)) {
					if (!rest.isPositive()) {
						break;
					}
					boolean marked = line.isLinePrepaid(i);
					Identifier category = line.getLineIdentifier(i);
					Identifier tag = line.getLineOperatorIdentifier(i);
					if (filter.isAllowed(marked, category, line.getLineName(i), tag, true)) {
						// Spendable room on a line is its rounded value minus the discounts it
						// already carries.
						Decimal value = line.getLineValueRounded(i).subtract(line.getLineDiscountTotal(i));
						Decimal fresh = Amounts.ZERO;
						// A line that can take the whole remainder absorbs it. Otherwise the line
						// takes its full room and the excess carries on: with 30 left and a line
						// worth 20, 20 is assigned and 10 moves to the next line.
						if (value.compareTo2(rest) >= 0) {
							amount = amount.add2(rest);
						} else {
							fresh = rest.subtract(value);
							amount = amount.add2(value);
							rest = value;
						}
						// Attaches the promotion line only for a non-zero portion. The promotion's
						// full discount is passed along with it.
						if (!rest.isZero()) {
							line.setLinePromotion(i, PclCouponFactory.createLine(promo.getName(), rules.getName(), rest, promo.getDiscount(), rules.getRuleId()));
						}
						rest = fresh;
					}
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (amount.isPositive()) {
			// The promotion's discount is replaced by the amount actually spent, which may be less
			// than its starting value.
			promo.setDiscount(amount);
			return new CouponResponse(amount);
		}
		return new CouponResponse("Brak towarów dla których dedykowany jest bon.");
	}
}
