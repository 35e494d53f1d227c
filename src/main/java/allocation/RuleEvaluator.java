/*
 * Decides whether a ticket qualifies for the rule and, if so, builds a zero-value group of type
 * Regula_KomunikatDlaKlienta. The unmatched total from ItemAllocator must lie between the discount
 * value and the reduced amount, each bound applied only when set. Then the rounded values of
 * discounted lines accepted by the pair filter must reach the minimum amount. Failing any check
 * returns null.
 */
package allocation;

import java.util.ArrayList;

import app.db.result.Identifier;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PromoRules;
import app.session2.FilterFactory;
import app.session2.ItemPairRule;
import app.session2.ObjectFactory;
import app.session2.SaleDocument;
import decimal.Amounts;
import decimal.Decimal;

class RuleEvaluator {
	/**
	 * Null and zero both mean the bound is not configured.
	 */
	private static boolean isSet(Decimal value) {
		return value != null && !value.isZero();
	}

	public static SaleDocument evaluate(PromoRules rules, LoyaltyTicket ticket) {
		Decimal discountValue = rules.getDiscountValue();
		Decimal reducedAmount = rules.getReducedAmount();
		Decimal unmatched = ItemAllocator.sumUnmatched(rules, ticket, FilterFactory.createFilterByMode(rules), true);
		if (isSet(discountValue) && unmatched.compareTo2(discountValue) < 0) {
			return null;
		}
		if (isSet(reducedAmount) && unmatched.compareTo2(reducedAmount) > 0) {
			return null;
		}
		ItemPairRule pairRule = FilterFactory.createFilter(rules, false);
		Decimal sum = Amounts.ZERO;
		for (int i = 0; i < ticket.getLineCount(); i++) {
			boolean excluded = !ticket.isLineDiscounted(i);
			if (!excluded) {
				Decimal lineAmount = ticket.getLineValueRounded(i);
				boolean prorated = ticket.hasLineDiscounts(i);
				Identifier lineCode = ticket.getLineIdentifier(i);
				Identifier lineOwner = ticket.getLineOperatorIdentifier(i);
				// The last argument is true when the line already has discounts or the rule stops
				// processing.
				if (pairRule.isAllowed(excluded, lineCode, ticket.getLineName(i), lineOwner,
						(prorated || rules.isStopProcessing()))) {
					sum = sum.add2(lineAmount);
				}
			}
		}
		Decimal minAmount = rules.getMinAmount();
		if (isSet(minAmount) && sum.compareTo2(minAmount) < 0) {
			return null;
		}
		Decimal zero = Amounts.ZERO;
		return ObjectFactory.createGroup(rules, zero, null, null, zero,
				PromoRules.PromoRuleType.Regula_KomunikatDlaKlienta,
				new ArrayList(), 1, 0);
	}
}
