/*
 * Represents a coupon line that is sent inside a receipt or read back from a receipt reply. The
 * public constructors build an item keyed by code or by tmpId, together with a rule application,
 * and the matching element method writes it out. parse builds an item from a reply, carrying an
 * err text but no rule.
 */
package app.loyalty.model;

import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import json.JsonNode;
import json.JsonObject;

public class CouponItem {
    private String tmpId;
    private String code = null;
    private Decimal nominal;
    private RuleApplication rule;
    private CalendarDate validTo = null;
    private CalendarDate validFrom = null;
    private String error;

    /**
     * Keyed by code; pairs with toCodeElement, which Receipt uses for its couponReItems list.
     */
    public CouponItem(Decimal nominal, String code, RuleApplication rule) {
        this.nominal = nominal;
        this.code = code;
        this.rule = rule;
    }

    /**
     * Keyed by tmpId; pairs with toTmpIdElement, which Receipt uses for its couponEmItems list.
     */
    public CouponItem(String tmpId, Decimal nominal, RuleApplication rule) {
        this.tmpId = tmpId;
        this.nominal = nominal;
        this.rule = rule;
    }

    private CouponItem(String tmpId, String code, Decimal nominal, CalendarDate validFrom, CalendarDate validTo, RuleApplication rule, String error) {
        this.tmpId = tmpId;
        this.code = code;
        this.nominal = nominal;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.rule = rule;
        this.error = error;
    }

    /**
     * Unlike Coupon.parse, this reads tmpId, code and err straight from the node and parses nom
     * with Amounts rather than through ResponseFields; the rule is left null.
     */
    static CouponItem parse(JsonNode element) {
        String tmpId = element.getString("tmpId");
        String code = element.getString("code");
        Decimal amount = Amounts.parse(element.getString("nom"));
        CalendarDate validFrom = ResponseFields.readDate(element, "validFrom");
        CalendarDate validTo = ResponseFields.readDate(element, "validTo");
        String error = element.getString("err");
        return new CouponItem(tmpId, code, amount, validFrom, validTo, null, error);
    }

    public String getCode() {
        return this.code;
    }

    public String getError() {
        return this.error;
    }

    public String getTmpId() {
        return this.tmpId;
    }

    public CalendarDate getValidFrom() {
        return validFrom;
    }

    public CalendarDate getValidTo() {
        return validTo;
    }

    /**
     * Writes tmpId, the nominal with two decimals and the rule's element; it needs a non-null
     * rule, as given to the public constructors.
     */
    public JsonObject toTmpIdElement() {
        JsonObject couponItemElement = new JsonObject("coupon","");

        couponItemElement.put("tmpId", this.tmpId);

        couponItemElement.put("nom", this.nominal.format("0.00"));

        couponItemElement.addChild(rule.toXml());

        return couponItemElement;
    }

    /**
     * Same layout as toTmpIdElement but keyed by code, and it also needs a non-null rule.
     */
    public JsonObject toCodeElement() {
        JsonObject couponItemElement = new JsonObject("coupon","");
        couponItemElement.put("code", this.code);

        couponItemElement.put("nom", this.nominal.format("0.00"));

        couponItemElement.addChild(rule.toXml());

        return couponItemElement;
    }
}
