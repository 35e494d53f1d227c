/*
 * Builds an ItemInfo record for a promotion rule only when the ticket meets the rule's amount
 * limits. buildReceipt first checks the total from sumUnmatched against the rule's lower and upper
 * limits. It then checks a second filtered total against the minimum amount, returning null on any
 * failed check. On success it reads option texts by id, appends a group document to the caller's
 * saleDocuments and returns the record.
 */
package allocation;

import java.util.ArrayList;

import app.db.result.Identifier;
import app.loyalty.ItemInfo;
import app.loyalty.ItemInfo.IconKind;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PromoRules;
import app.loyalty.PromoRules.PromoRuleType;
import app.loyalty.RuleOption;
import app.session2.FilterFactory;
import app.session2.ItemPairRule;
import app.session2.ObjectFactory;
import app.session2.SaleDocument;
import decimal.Amounts;
import decimal.Decimal;

class ReceiptBuilder {

    /**
     * Limits that are null or zero count as absent. The first total uses the mode filter and
     * rounded line values. The second skips prepaid lines and sums rounded values of lines
     * accepted by createFilter(promoRules, false). Example: a getDiscountValue of 20.00 against a
     * first total of 15.00 returns null before anything is added.
     */
    public static ItemInfo buildReceipt(final PromoRules promoRules, final LoyaltyTicket loyaltyTicket, final ArrayList<SaleDocument> saleDocuments) {
        final Decimal minValue = promoRules.getDiscountValue();
        final Decimal maxValue = promoRules.getReducedAmount();
        final Decimal raza = ItemAllocator.sumUnmatched(promoRules, loyaltyTicket, FilterFactory.createFilterByMode(promoRules), true);
        if (isPresent(minValue) && raza.compareTo2(minValue) < 0) {
            return null;
        }
        if (isPresent(maxValue) && raza.compareTo2(maxValue) > 0) {
            return null;
        }

        final ItemPairRule elemP = FilterFactory.createFilter(promoRules, false);
        Decimal cos = Amounts.ZERO;
        for (int i = 0; i < loyaltyTicket.getLineCount(); i++) {
            final boolean flag = loyaltyTicket.isLinePrepaid(i);
            if (flag) {
                continue;
            }

            final Decimal amount = loyaltyTicket.getLineValueRounded(i);
            final boolean flag2 = loyaltyTicket.hasLineDiscounts(i);
            final Identifier gtin = loyaltyTicket.getLineIdentifier(i);
            final Identifier secondaryGtin = loyaltyTicket.getLineOperatorIdentifier(i);
            if (!elemP.isAllowed(flag, gtin, loyaltyTicket.getLineName(i), secondaryGtin, flag2 || promoRules.isStopProcessing())) {
                continue;
            }

            cos = cos.add2(amount);
        }
        final Decimal minAmount = promoRules.getMinAmount();
        if (isPresent(minAmount) && cos.compareTo2(minAmount) < 0) {
            return null;
        }

        IconKind iconKind = IconKind.QUESTION;
        String klucz1 = "";
        String klucz2 = "";
        String regula_klucz2 = "";
        // A later option with the same id overwrites an earlier one; the icon stays QUESTION
        // unless option 55 has integer value 1.
        for (final RuleOption option : promoRules.getItems()) {
            switch (option.getId()) {
                case 70: {
                    klucz1 = option.getText();
                    break;
                }
                case 50: {
                    klucz2 = option.getText();
                    break;
                }
                case 71: {
                    regula_klucz2 = option.getText();
                    break;
                }
                case 55: {
                    final int iconFlag = option.getIntValue();
                    if (iconFlag == 1) {
                        iconKind = IconKind.ICON;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The group is appended before the record is built, so saleDocuments has already grown if
        // createRecord then fails.
        saleDocuments.add(ObjectFactory.createGroup(promoRules, Amounts.ZERO, null, null, Amounts.ZERO, PromoRuleType.Regula_KomunikatDlaKasjera, new ArrayList<>(), 1, 0));
        return ObjectFactory.createRecord(promoRules.getProduct(), klucz2, iconKind, klucz1, regula_klucz2);
    }

    private static boolean isPresent(final Decimal decimal) {
        return decimal != null && !decimal.isZero();
    }

}
