/*
 * Collects the points balance before and after a receipt, together with the rule applications that
 * moved it. ReceiptResult builds it from the reply body and its rule nodes. The two sum methods
 * then total the per-rule changes for chosen rule types.
 */
package app.loyalty.model;

import decimal.Amounts;
import decimal.Decimal;
import json.JsonNode;
import java.util.ArrayList;

public class PointsInfo {
    private Decimal pointsBefore = null;
    private Decimal pointsAfter = null;
    private ArrayList<RuleApplication> rules = new ArrayList<RuleApplication>();

    private PointsInfo(Decimal pointsBefore, Decimal pointsAfter, ArrayList<RuleApplication> rules) {
        this.rules = rules;
        this.pointsBefore = pointsBefore;
        this.pointsAfter = pointsAfter;
    }

    /**
     * The two balance values come from the body itself, not from the rules; every node in xmlAtoms
     * is parsed as a rule application, whatever its name.
     */
    static PointsInfo parse(JsonNode bodyNode, JsonNode[] xmlAtoms) {
        String pointsBeforeValue = bodyNode.getString("pointsBefore");
        String pointsAfterValue = bodyNode.getString("pointsAfter");
        ArrayList<RuleApplication> rules = new ArrayList<RuleApplication>();
        for (JsonNode el : xmlAtoms) {
            rules.add(RuleApplication.parse(el));
        }
        return new PointsInfo(Amounts.parse(pointsBeforeValue), Amounts.parse(pointsAfterValue), rules);
    }

    public Decimal getPointsAfter() {
        return this.pointsAfter;
    }

    public Decimal getPointsBefore() {
        return this.pointsBefore;
    }

    // sums the point changes of rules with type 2011, 2012 or 2013
    public Decimal getDeductedPoints() {
        Decimal points = Amounts.ZERO;
        for (RuleApplication el : rules) {
            switch (el.getType()) {
                case 2011:
                case 2012:
                case 2013:
                    // Adds the rule's own after minus before, so a type 2011 rule going from 100
                    // to 80 adds -20 and the sum is negative when these rules lower the balance.
                    points = points.add2(el.getPointsAfter().subtract(el.getPointsBefore()));
                    break;
                default:
                    break;
            }
        }
        return points;
    }

    // sums the point changes of rules with type 2061, 2062 or 2066
    public Decimal getAwardedPoints() {
        Decimal points = Amounts.ZERO;
        for (RuleApplication el : rules) {
            switch (el.getType()) {
                case 2061:
                case 2062:
                case 2066:
                    // Uses the same per-rule change; a type 2061 rule going from 80 to 95 adds 15,
                    // and rules of any other type add nothing.
                    points = points.add2(el.getPointsAfter().subtract(el.getPointsBefore()));
                    break;
                default:
                    break;
            }
        }
        return points;
    }
}
