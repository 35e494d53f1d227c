/*
 * Holds one coupon or voucher read from a loyalty response: its nominal value, validity window,
 * code, text, whether it is mandatory, and the id of its rule application. Instances come only
 * from parse. CouponResponse may then set the priority, and ReceiptResult may replace the rule id
 * with the element's id attribute.
 */
package app.loyalty.model;

import datetime.CalendarDate;
import decimal.Decimal;
import json.JsonNode;

public class Coupon {
    private boolean mandatory;
    private Decimal nominal;
    private CalendarDate validFrom;
    private CalendarDate validTo;
    private String code;
    private String info;
    private Integer ruleId;
    /**
     * Stays 0 unless code in this package sets it, as CouponResponse does from the body's priority
     * field.
     */
    private int priority = 0;

    private RuleApplication rule = null;

    private Coupon(boolean mandatory, Decimal nominal, CalendarDate validFrom, CalendarDate validTo, String code, String info, Integer ruleId) {
        this.mandatory = mandatory;
        this.nominal = nominal;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.code = code;
        this.info = info;
        this.ruleId = ruleId;
    }

    /**
     * Reads each plain field through ResponseFields; the rule id comes only from a nested ruleAppl
     * element.
     */
    static Coupon parse(JsonNode element) {
        // Defaults to mandatory when the oblig field is absent; when it is present, 0 gives false
        // and any other number gives true, so oblig 2 counts as mandatory.
        boolean mandatory = true;
        if (element.hasChild("oblig")) {
            mandatory = ResponseFields.readInteger(element, "oblig").intValue() == 0 ? false : true;
        }
        Decimal nominal = ResponseFields.readAmount(element, "nom");
        CalendarDate validFrom = ResponseFields.readDate(element, "validFrom");
        CalendarDate validTo = ResponseFields.readDate(element, "validTo");
        String code = ResponseFields.readString(element, "code");
        String info = ResponseFields.readString(element, "info");

        Integer ruleId = null;
        // A failure while parsing ruleAppl is printed and swallowed, leaving ruleId null, so the
        // coupon itself is still returned.
        try {
            if (element.hasChild("ruleAppl")) {
                ruleId = Integer.valueOf(RuleApplication.parse(element.getChild("ruleAppl")).getId());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Coupon(mandatory, nominal, validFrom, validTo, code, info, ruleId);
    }

    public String getCode() {
        return this.code;
    }

    public String getInfo() {
        return this.info;
    }

    public Decimal getNominal() {
        return this.nominal;
    }

    public int getPriority() {
        return priority;
    }

    public Integer getRuleId() {
        return ruleId;
    }

    public CalendarDate getValidFrom() {
        return this.validFrom;
    }

    public CalendarDate getValidTo() {
        return this.validTo;
    }

    public boolean isMandatory() {
        return this.mandatory;
    }

    void setPriority(int priority) {

        this.priority = priority;
    }

    public void setRuleId(Integer ruleId) {
        this.ruleId = ruleId;
    }
}
