/*
 * Checks that a promo rule has both a discount value and a minimum amount, each non-null and
 * positive.
 */
package allocation;

import app.loyalty.PromoRules;

class PromoRuleChecks {

    public static boolean hasValidLimits(PromoRules rule) {
        return (rule.getDiscountValue() != null && rule.getDiscountValue().isPositive())
                && (rule.getMinAmount() != null && rule.getMinAmount().isPositive());
    }

}
