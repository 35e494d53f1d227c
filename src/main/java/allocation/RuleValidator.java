/*
 * Accepts a promo rule only if it has a discount value and at least one line, and its used count
 * is -1, 0 or 1, or 3 with a non-zero discount value.
 */
package allocation;

import java.util.logging.Level;

import app.loyalty.PromoRules;
import io.printer.connection.AppLogger;

public class RuleValidator {
	static boolean isRuleApplicable(final PromoRules ruleConfig, final AppLogger applog) {
		if (ruleConfig.getDiscountValue() == null) {
			return false;
		}
		if (ruleConfig.getLines().size() == 0) {
			applog.log(Level.WARNING, "Brak zdefiniowanych towarów dla reguły o id: " + ruleConfig.getRuleId());
			return false;
		}
		switch (ruleConfig.getUsedCount()) {
			case -1:
			case 0:
			case 1:
				break;
			case 3:
				if (ruleConfig.getDiscountValue().isZero())
					return false;
				break;
			default:
				return false;
		}
		return true;
	}
}
