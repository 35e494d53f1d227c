/*
 * Builds a discount rule from a stored PointsRule record. It copies the record's scalar fields,
 * and turns its condition and target rows into product codes, excluded codes and merged SplitRule
 * groups. It then reads the record's range parameters into code lists, a time window, a set of
 * allowed ids and numbered options. The constructor does this in one pass, rows first and range
 * parameters last, filling fields inherited from AbstractRule. applyRule later reads two of those
 * stored options to decide whether the rule applies to a list of codes.
 */
package app.loyalty;

import app.db.result.Identifier;
import app.db.result.UdrException;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import app.catalog.PointsRule;
import app.catalog.PointsRuleParam;
import app.catalog.PointsRuleProduct;
import velmevan.IdFactories;
import velmevan.IdFactory;
import java.util.ArrayList;
import java.util.HashSet;

public class DiscountRule extends AbstractRule {

    /**
     * Factory that wraps the constructor and returns the rule through its PromoRules type.
     */
    public static PromoRules create(PointsRule rule) throws UdrException {
        return new DiscountRule(rule);
    }

    /**
     * Puts condition rows and target rows into one shape. The fields are filled by position, so
     * lineNumber holds the product id or target index, quantity holds the row type, value holds
     * the quantity, valueType holds the price and groupId holds param1.
     */
    private static class RuleRow {
        private Integer ruleId;
        private Integer lineNumber;
        private String ruleName;
        private Integer quantity;
        private Decimal value;
        private Decimal valueType;
        private Integer groupId;

        public RuleRow(Integer ruleId, Integer lineNumber, String ruleName,
                       Integer quantity, Decimal value, Decimal valueType, Integer groupId) {
            this.ruleId = ruleId;
            this.lineNumber = lineNumber;
            this.ruleName = ruleName;
            this.quantity = quantity;
            this.value = value;
            this.valueType = valueType;
            this.groupId = groupId;
        }

        public Integer getGroupId() { return groupId; }
        public Decimal getValueType() { return valueType; }
        public String getName() { return ruleName; }
        public Integer getLineNumber() { return lineNumber; }
        public Decimal getValue() { return value; }
        public Integer getQuantity() { return quantity; }
    }

    public DiscountRule(PointsRule rule) throws UdrException {
        // Turns integer ids from the record into Identifier keys, both for the rule itself and for
        // each row.
        IdFactory idFactory = IdFactories.create();
        // A rule id of zero or less leaves settings at whatever AbstractRule set.
        if (rule.getRuleId() > 0)
            this.settings = idFactory.ofInt(rule.getRuleId());

        this.ruleId = rule.getCardType();
        this.startDate = rule.getDate1();
        this.endDate = rule.getDate2();

        // Nullable record values are copied only when present, so absent ones keep the inherited
        // defaults.
        if (rule.getInt1() != null)
            this.minPurchases = rule.getInt1();
        if (rule.getInt2() != null)
            this.maxPurchases = rule.getInt2();
        if (rule.getInt3() != null)
            this.priority = rule.getInt3();
        if (rule.getInt4() != null)
            this.quantity = rule.getInt4();
        if (rule.getInt5() != null)
            this.kind = rule.getInt5();
        if (rule.getName() != null)
            this.name = rule.getName();

        this.discountValue = rule.getNumber1();
        this.altValue = rule.getNumber2();
        this.maxValue = rule.getNumber3();
        this.minValue = rule.getNumber4();
        if (rule.getPriority() != null)
            this.discountType = rule.getPriority();
        if (rule.getStr1() != null)
            this.shortName = rule.getStr1();
        if (rule.getStr2() != null)
            this.description = rule.getStr2();
        if (rule.getType() > 0)
            this.ruleType = AbstractRule.fromCode(rule.getType());

        // Active becomes status 1 and inactive becomes status 0.
        this.status = rule.isActive() ? 1 : 0;

        // The full external id becomes the label. The caption drops only a leading P or L, so
        // "P123" gives "123", and any other prefix leaves the caption unset.
        if (rule.getExternalId() != null) {
            String externalId = rule.getExternalId();
            this.label = externalId;
            if (externalId.startsWith("P"))
                this.caption = externalId.replaceFirst("P", "");
            else if (externalId.startsWith("L"))
                this.caption = externalId.replaceFirst("L", "");
        }

        this.pointsStart = rule.getLastUpdate();

        // Condition rows are collected before target rows, and that order decides which row starts
        // a merged group below. Targets whose item is null are skipped.
        ArrayList<RuleRow> rawRows = new ArrayList<RuleRow>();
        if (rule.getConditions() != null) {
            for (PointsRuleProduct product : rule.getConditions()) {
                RuleRow row = new RuleRow(product.getRuleId(), product.getProductId(), null,
                        product.getType(), product.getQuantity(), product.getPrice(),
                        product.getParam1());
                rawRows.add(row);
            }
        }
        if (rule.getTargets() != null) {
            for (IndexedItem iitem : rule.getTargets()) {
                if (iitem.getItem() != null) {
                    RuleRow row = new RuleRow(iitem.getItem().getRuleId(), iitem.getIndex(),
                            iitem.getItem().getCode(), iitem.getItem().getType(), iitem.getItem().getQuantity(),
                            iitem.getItem().getPrice(), iitem.getItem().getParam1());
                    rawRows.add(row);
                }
            }
        }

        // loyaltyOnly is true only when the record has a non-null, non-empty rewards collection.
        this.loyaltyOnly = rule.getRewards() != null && !rule.getRewards().isEmpty();

        // For this rule type, rows are only sorted: type 2 rows become exclusions, type 0 rows
        // become product codes plus a SplitRule with no values, and rows of any other type are
        // dropped.
        if (this.ruleType == PromoRules.PromoRuleType.Regula_RabatOdWartosciPar) {
            for (RuleRow row : rawRows) {
                Identifier key = idFactory.ofInt(row.getLineNumber());
                String name = row.getName();
                String code;
                // When eligible, the row's name serves as the code; otherwise the name of the
                // Identifier built from the row's id does.
                if (this.isEligible())
                    code = name;
                else
                    code = key.getName();

                Integer type = row.getQuantity();
                switch (type) {
                    case 2:
                        this.excludedCodes.add(code);
                        break;
                    case 0:
                        this.productCodes.add(code);
                        SplitRule group = new SplitRule(key, name, type, null, null, null);
                        this.dataItems.add(group);
                        break;
                }
            }
        } else {
            // Here the key stays null when a row has no id, so only the name-based branches can
            // serve such a row.
            for (RuleRow row : rawRows) {
                Identifier key = null;
                if (row.getLineNumber() != null)
                    key = idFactory.ofInt(row.getLineNumber());
                String name = row.getName();
                Integer type = row.getQuantity();

                // For the rule types that isSplitType lists, a type 2 row is only recorded as an
                // exclusion and never becomes a group or product code.
                if (type == 2 && isSplitType(this.ruleType)) {
                    if (this.isEligible())
                        this.excludedCodes.add(name);
                    else
                        this.excludedCodes.add(key.getName());
                    continue;
                }

                // The first value is the row's quantity, the second its price, and the third its
                // param1 converted to a Decimal.
                Decimal val1 = row.getValue();
                Decimal val2 = row.getValueType();
                Decimal val3 = null;
                if (row.getGroupId() != null)
                    val3 = Amounts.fromInt(row.getGroupId());
                SplitRule newRabatGroup = new SplitRule(key, name, type, val1, val2, val3);
                boolean rabatGroupFound = false;
                // Looks for an existing group for the same product, and the first match absorbs
                // the new row instead of adding a second group.
                for (SplitRule rabatGroup : this.dataItems) {
                    // This skips a group unless it matches. When eligible, the match is on name,
                    // ignoring case; otherwise it is on the product identifier.
                    if ((this.isEligible() || !rabatGroup.sameProduct(newRabatGroup)) && (!this.isEligible() || !rabatGroup.sameName(newRabatGroup)))
                        continue;
                    // A matched group of type 1 takes the new row's valueA, and any other matched
                    // group takes its valueB. Either way the group becomes type 2.
                    if (rabatGroup.getRuleType() == 1)
                        rabatGroup.setValueA(newRabatGroup.getValueA());
                    else
                        rabatGroup.setValueB(newRabatGroup.getValueB());
                    rabatGroup.setRuleType(2);
                    rabatGroupFound = true;
                    break;
                }
                if (!rabatGroupFound)
                    this.dataItems.add(newRabatGroup);
                // Every row that is not excluded adds its code, whether it started a new group or
                // was merged into one.
                if (this.isEligible())
                    this.productCodes.add(name);
                else
                    this.productCodes.add(key.getName());
            }
        }

        // Seeds itemIds with 1 through 7, so all of them stay allowed unless a type 32 parameter
        // supplies a mask.
        for (int i = 1; i <= 7; i++)
            this.itemIds.add(i);

        // Parameters whose two values are both null are ignored. The others are dispatched by
        // parameter type.
        for (PointsRuleParam param : rule.getRanges()) {
            if (param.getParam1() == null && param.getParam2() == null)
                continue;

            switch (param.getParamType()) {
                case 0:
                    this.loyaltyCodes.add(String.valueOf(param.getParam1()));
                    break;
                case 1:
                    this.allowedCodes.add(String.valueOf(param.getParam1()));
                    break;
                case 30:
                    if (param.getParam2() != null) {
                        try {
                            // Expects param2 in the form "08:30": characters 0 to 2 give the hour
                            // and characters 3 to 5 the minute. A shorter or non-numeric value
                            // throws, the exception is printed, and pointsFrom keeps its previous
                            // value.
                            String hour = param.getParam2().substring(0, 2);
                            String minute = param.getParam2().substring(3, 5);
                            // The time is set on the current day at construction, so the window is
                            // tied to the day the rule object was built.
                            CalendarDate now = DateUtils.now();
                            CalendarDate from = now.truncateToDay();
                            from.setTimeOfDay(Integer.valueOf(hour), Integer.valueOf(minute), 0);
                            this.pointsFrom = from;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 31:
                    if (param.getParam2() != null) {
                        try {
                            String hour = param.getParam2().substring(0, 2);
                            String minute = param.getParam2().substring(3, 5);
                            CalendarDate now = DateUtils.now();
                            CalendarDate to = now.truncateToDay();
                            to.setTimeOfDay(Integer.valueOf(hour), Integer.valueOf(minute), 0);
                            this.pointsTo = to;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 32:
                    String mask = param.getParam2();
                    // Each '1' at position i allows id i+1, so "0110000" gives {2, 3}. A non-empty
                    // mask replaces the default set completely, while a null or empty mask keeps
                    // it.
                    if (mask != null && !mask.equals("")) {
                        this.itemIds = new HashSet<Integer>();
                        for (int i = 0; i < mask.length(); i++) {
                            if (mask.substring(i, i + 1).equals("1"))
                                this.itemIds.add(i + 1);
                        }
                    }
                    break;
                default:
                    // Any other parameter type is kept as a numbered option. applyRule reads
                    // options 200 and 205 from these.
                    RuleOption option = new RuleOption(param.getParamType(), param.getParam1(), param.getParam2());
                    this.records.add(option);
                    break;
            }
        }
    }

    /**
     * Lists the rule types for which a type 2 row means an excluded product code.
     */
    private boolean isSplitType(PromoRules.PromoRuleType ruleType) {
        switch (ruleType) {
            case Regula_KomunikatDlaKlienta:
            case Regula_KomunikatDlaKasjera:
            case Regula_RabatOdIlosciTow:
            case Regula_KuponKwotowyEmisja:
            case Regula_KuponKwotowyRealizacja:
            case Regula_KuponProcentowyEmisja:
            case Regula_KuponProcentowyRealizacja:
            case Regula_SprzedazLimitowanaNaSklep:
            case Regula_SprzedazLimitowanaNaKonto:
                return true;
            default:
                return false;
        }
    }

    /**
     * Decides whether the rule applies to the given codes. It returns true unless the rule type is
     * one of the listed ordinals and option 200 has non-empty text that matches none of the codes.
     */
    @Override
    public boolean applyRule(PromoRules.PromoRuleType ruleType, ArrayList<String> codes) {

        // When option 205 holds 1 and the only code is "EXCEPTION_CALCULATE", ignoring case, the
        // rule applies without any further checks.
        RuleOption skipOption = this.getItemAt(205);
        boolean skip = skipOption != null && skipOption.getIntValue() == 1;
        if (skip && codes != null && codes.size() == 1 && codes.get(0).equalsIgnoreCase("EXCEPTION_CALCULATE"))
            return true;

        // only rule types with these ordinals are restricted by option 200
        switch (ruleType.ordinal()) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 10:
            case 11:
                break;
            default:
                return true;
        }

        // A missing option 200, or one with null or empty text, places no restriction.
        RuleOption option = this.getItemAt(200);
        if (option == null || option.getText() == null || option.getText().isEmpty()) {
            return true;
        }
        // A null or empty code list can't match, so the rule is then rejected.
        if (codes != null) {
            for (String code : codes) {
                if (code.equalsIgnoreCase(option.getText()))
                    return true;
            }
        }
        return false;
    }
}
