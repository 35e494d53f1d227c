/*
 * Static builders for sale documents, rates and item records. Each SaleDocument builder calls the
 * SaleDocumentImpl constructor with a fixed argument order: product, name, rule id, rule type,
 * amount, two extra amounts, rates, two ints and receipt items. It then sets only the fields that
 * variant needs, such as the points movement, note, adjusted amount, document type or pending
 * customer. Where no list is supplied, the builders pass fresh empty ArrayLists, and they hand any
 * caller-supplied rate list straight to the constructor.
 */
package app.session2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.db.result.Identifier;
import app.loyalty.ItemInfo;
import app.loyalty.PromoRules;
import app.pricing.DiscountSetting;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DocumentManager;

public class ObjectFactory {

    /**
     * The arguments go to Record in the same order; Record maps them onto ItemInfo getters in a
     * crosswise way.
     */
    public static ItemInfo createRecord(
            Identifier owner, String name, ItemInfo.IconKind kind,
            String label, String description) {

        return new Record(owner, name, kind, label, description);
    }

    public static Rate createItem(
            PromoRules item,
            int day, UUID identifier, Rate.RateType type,
            DiscountSetting.DiscountType discount,
            Decimal rate, Decimal base, Decimal thr, Decimal clamp) {

        return new Rate(item, day, identifier, type, discount, rate, base, thr, clamp);
    }

    /**
     * An emission document has no name or rule id, no rates or receipt items, and the ints 1 and
     * 0; the title becomes its note.
     */
    public static SaleDocument createEmission(
            Identifier product, String title, Decimal amount, PromoRules.PromoRuleType ruleType) {

        SaleDocumentImpl result = new SaleDocumentImpl(product, null, null,
                ruleType, amount, null, null, new ArrayList<>(), 1, 0, new ArrayList<>()
        );
        result.setPointsMovement(SaleDocument.PointsMovement.Emission);
        result.setNote(title);

        return result;
    }

    /**
     * Product, name and rule id are taken from the active PromoRules. total is not passed to the
     * constructor; it is stored afterwards as the adjusted amount.
     */
    public static SaleDocument createConsumption(PromoRules active, String title,
            DocumentManager.ReceiptItem type, PromoRules.PromoRuleType ruleType,
            Decimal amount, Decimal acc, Decimal have, Decimal total, List<Rate> used) {

        SaleDocumentImpl result = new SaleDocumentImpl(
                active.getProduct(), active.getName(), active.getRuleId(),
                ruleType, amount, acc, have, used, 1, 0, new ArrayList<>()
        );
        result.setPointsMovement(SaleDocument.PointsMovement.Consuption);
        result.setNote(title);
        result.setAdjustedAmount(total);
        result.setDocumentType(type);

        return result;
    }

    /**
     * Same as createConsumption, except that product, name and contract id are given directly and
     * both extra amounts are null.
     */
    public static SaleDocument createConsumptionByName(Identifier product, String legacyName,
            String contractId, String title,
            DocumentManager.ReceiptItem type, PromoRules.PromoRuleType ruleType,
            Decimal amount, Decimal total, List<Rate> used) {

        SaleDocumentImpl result = new SaleDocumentImpl(
                product, legacyName, contractId,
                ruleType, amount, null, null, used, 1, 0, new ArrayList<>()
        );
        result.setPointsMovement(SaleDocument.PointsMovement.Consuption);
        result.setNote(title);
        result.setAdjustedAmount(total);
        result.setDocumentType(type);

        return result;
    }

    /**
     * Unlike the consumption builders, this sets no points movement, note or document type, and
     * the two ints come from the caller instead of being 1 and 0.
     */
    public static SaleDocument createGroup(
            PromoRules active, Decimal amount, Decimal acc, Decimal have, Decimal total,
            PromoRules.PromoRuleType ruleType, List<Rate> used,
            int flag1, int flag2) {

        return new SaleDocumentImpl(
                active.getProduct(), active.getName(), active.getRuleId(),
                ruleType, amount, acc, have, used, flag1, flag2, new ArrayList<>()
        );
    }

    public static SaleDocument createGroupWithSteps(
            PromoRules active, Decimal amount, Decimal acc, Decimal have, Decimal total,
            PromoRules.PromoRuleType ruleType, List<Rate> used,
            int flag1, int flag2, int qty1, int qty2) {

        // Step 1 is always added, even when qty1 is zero; step 2 is added only when qty2 is
        // positive. For qty1 = 3 and qty2 = 0, the list holds one entry: step 1 with quantity 3, a
        // zero amount and empty text.
        List<ReceiptItem> items = new ArrayList<>();
        items.add(new ReceiptItem(1, qty1, Amounts.ZERO, ""));

        if (qty2 > 0) {
            items.add(new ReceiptItem(2, qty2, Amounts.ZERO, ""));
        }

        return new SaleDocumentImpl(
                active.getProduct(), active.getName(), active.getRuleId(),
                ruleType, amount, acc, have, used, flag1, flag2, items
        );
    }

    public static SaleDocument createTransfer(Identifier product, Decimal amount,
            PromoRules.PromoRuleType ruleType, Identifier target) {

        SaleDocumentImpl result = new SaleDocumentImpl(product, null, null,
                ruleType, amount, null, null,
                new ArrayList<>(), 1, 0, new ArrayList<>()
        );
        // Beyond the emission-like defaults, only the pending customer is set; there is no points
        // movement or note.
        result.setPendingCustomer(target);

        return result;
    }

}
