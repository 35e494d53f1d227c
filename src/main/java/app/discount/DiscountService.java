/*
 * Entry points for the discount calculations, mostly thin delegates to DiscountEngine,
 * VoucherIssuer and CouponApplier. The safe variants catch failures, log them at SEVERE with their
 * cause and return an empty result instead of throwing. DiscountLabels pulls the coupon label and
 * description out of a rule's options.
 */
package app.discount;

import java.util.logging.Level;

import app.coupon.emission.CouponCheckResult;
import app.coupon.emission.CouponRule;
import app.coupon.emission.EmissionResult;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PromoRules;
import app.loyalty.RecalcResult;
import app.loyalty.RuleException;
import app.session2.ItemPriceMap;
import io.printer.connection.AppLogger;
import pelnoza.CouponResponse;

public class DiscountService {

    /**
     * Reads the rule's options in order: id 70 sets the label and 71 the description, a later
     * duplicate overwriting an earlier one, and both stay empty strings when absent.
     */
    public static class DiscountLabels extends CouponRule  {
        private String discountLabel = "";
        private String description = "";
        private Integer count = null;

        public DiscountLabels(PromoRules promoRules) {
            super(promoRules);

            // type 70 holds the label, type 71 the description
            for (int i = 0; i < super.options.size(); i++) {
                switch (super.options.get(i).getId()) {
                    case 70 :
                        setLabel2(super.options.get(i).getText());
                        break;
                    case 71 :
                        setDescription(super.options.get(i).getText());
                        break;
                }
            }
            // count is set only for a positive rule status and stays null otherwise.
            if (promoRules.getStatus() > 0)
                count = promoRules.getStatus();
        }

        private void setLabel2(String discountLabel) {
            this.discountLabel = discountLabel;
        }

        private void setDescription(String desc) {
            this.description = desc;
        }

        public String getLabel2() {
            return discountLabel;
        }

        public String getDescription() {
            return description;
        }
    }


    /**
     * True whenever the rule has a discount value at all, zero included.
     */
    public static boolean hasExtraAmount(PromoRules regula) {
        return regula.getDiscountValue() != null;
    }

    public static EmissionResult calculateDiscount(PromoRules regula, LoyaltyTicket stan, String number) {
        return VoucherIssuer.createVoucher(regula, stan, number);
    }

    /**
     * Any exception from the item-discount calculation, runtime ones included, is logged and
     * turned into an empty EmissionResult.
     */
    public static EmissionResult calculateDiscountSafe(PromoRules regula, LoyaltyTicket stan, String number, AppLogger logger) {
        EmissionResult result = null;
        try {
            result = DiscountEngine.calculateItemDiscount(regula, stan, number);
        } catch (Exception e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            result = new EmissionResult();
        }
        return result;
    }

    public static CouponResponse calculateBundle(PromoRules regula, LoyaltyTicket.Promotion pr, final LoyaltyTicket stan) {
        return VoucherIssuer.applyVoucherDiscount(regula, pr, stan);
    }

    /**
     * Same catch-all as calculateDiscountSafe: any failure yields an empty RecalcResult.
     */
    public static RecalcResult calculateItems(PromoRules regula, LoyaltyTicket stan, ItemPriceMap original, CouponCheckResult[] kupony, boolean czyPrzeliczycCR, AppLogger logger) {
        RecalcResult rr = null;
        try {
            rr = DiscountEngine.calculateItemsDiscount(regula, stan, original, kupony, czyPrzeliczycCR, logger);
        } catch (Exception e) {
            logger.logWithCause(Level.SEVERE , e.getMessage(), e);
            rr = new RecalcResult();
        }

        return rr;
    }

    public static RecalcResult calculateItemsFallback(LoyaltyTicket stan, ItemPriceMap original, CouponCheckResult[] kupony, PromoRules regulaKuponKwotowyRealizacja, boolean czyPrzeliczycCR, AppLogger logger) {

        RecalcResult rr = null;
        
        // Only RuleException is caught here; other exceptions from CouponApplier reach the caller.
        try {
            rr = CouponApplier.applyDiscounts(stan, original, kupony, regulaKuponKwotowyRealizacja, czyPrzeliczycCR, logger);

        } catch (RuleException ex) {
            logger.logWithCause(Level.SEVERE , ex.getMessage(), ex);
            rr = new RecalcResult();
        }

        return rr;
    }
}
