/*
 * Represents a voucher with a nominal amount, a rule application, validity dates, and either a
 * temporary id or a code. There are two parsing paths: fromTmpResponse keeps tmpId and the err
 * text but sets no rule, while fromResponse reads the rule and sets tmpId to an empty string. The
 * request builders toTmpRequest and toCodeRequest write the nominal with the 0.00 pattern and
 * append the rule's serialized child, so both dereference nominal and rule. Vouchers are ordered
 * by nominal first, then by rule.
 */
package app.loyalty.model;

import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import json.JsonNode;
import json.JsonObject;

public class Voucher implements Comparable<Voucher> {
    private String code = null;
    private Decimal nominal = null;
    private RuleApplication rule = null;
    /**
     * Empty string for vouchers from fromResponse, null for those built with the code constructor.
     */
    private String tmpId = null;
    private CalendarDate validTo = null;
    private CalendarDate validFrom = null;
    /**
     * Filled only by fromTmpResponse from the err element; fromResponse sets it to null, and the
     * public constructors leave it unset.
     */
    private String error;

    /**
     * Builds a voucher identified by its code; tmpId stays null.
     */
    public Voucher(final Decimal nominal, final String code, final RuleApplication rule) {
        super();
        this.nominal = nominal;
        this.code = code;
        this.rule = rule;
    }
    
    /**
     * Builds a voucher identified by a temporary id; code stays null.
     */
    public Voucher(final String tmpId, final Decimal nominal, final RuleApplication rule) {
        super();
        this.tmpId = tmpId;
        this.nominal = nominal;
        this.rule = rule;
    }
    
    private Voucher(final String tmpId, final String code, final Decimal nominal, final CalendarDate validFrom, final CalendarDate validTo, final RuleApplication rule, final String error) {
        super();
        this.tmpId = tmpId;
        this.code = code;
        this.nominal = nominal;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.rule = rule;
        this.error = error;
    }
    
    /**
     * Reads a voucher from a temporary response; it keeps the tmpId and the err text, and the rule
     * is left null.
     */
    static Voucher fromTmpResponse(final JsonNode source) {
        final String tmpId = source.getString("tmpId");
        final String code = source.getString("code");
        final Decimal nominal = Amounts.parse(source.getString("nom"));
        final CalendarDate validFrom = ResponseFields.readDate(source, "validFrom");
        final CalendarDate validTo = ResponseFields.readDate(source, "validTo");
        final String error = source.getString("err");
        return new Voucher(tmpId, code, nominal, validFrom, validTo, null, error);
    }
    
    static Voucher fromResponse(final JsonNode source) {
        final String tmpId = "";
        final String code = source.getString("code");
        final Decimal nominal = Amounts.parse(source.getString("nom"));
        final CalendarDate validFrom = ResponseFields.readDate(source, "validFrom");
        final CalendarDate validTo = ResponseFields.readDate(source, "validTo");
        RuleApplication rule = null;
        // Any exception while parsing ruleAppl is printed and swallowed. The voucher is then built
        // without a rule instead of failing the whole parse.
        try {
            rule = RuleApplication.parse(source.getChild("ruleAppl"));
        }
        catch (Exception nex) {
            nex.printStackTrace();
            rule = null;
        }
        final String error = null;
        return new Voucher(tmpId, code, nominal, validFrom, validTo, rule, error);
    }
    
    public Decimal getNominal() {
        return this.nominal;
    }
    
    public RuleApplication getRule() {
        return this.rule;
    }
    
    public String getTmpId() {
       return this.tmpId;
    }
    
    public CalendarDate getValidFrom() {
        return this.validFrom;
    }
    
    public CalendarDate getValidTo() {
        return this.validTo;
    }
    
    public JsonObject toTmpRequest() {
        final JsonObject container = new JsonObject("voucher", "");
        container.addElement("tmpId", this.tmpId);
        // The nominal is written with the 0.00 format pattern, and the rule goes in as a nested
        // child element.
        container.addElement("nom", this.nominal.format("0.00"));
        container.addChild(this.rule.toXml());
        return container;
    }
    
    public JsonObject toCodeRequest() {
        final JsonObject container = new JsonObject("voucher", "");
        container.addElement("code", this.code);
        container.addElement("nom", this.nominal.format("0.00"));
        container.addChild(this.rule.toXml());
        return container;
    }
    
    @Override
    public int compareTo(final Voucher x) {
        int result = -1;
        // Unequal nominals decide the order; equal nominals fall through to the rule.
        result = this.nominal.compareTo2(x.nominal);
        if (result != 0) {
            return result;
        }
        // Ties on nominal are broken by the rule's own compareTo; vouchers with equal nominal and
        // equal rule compare as 0.
        result = this.rule.compareTo(x.rule);
        if (result != 0) {
            return result;
        }
        return 0;
    }
    
    public String getCode() {
        return this.code;
    }
    
    public String getError() {
        return this.error;
    }
}
