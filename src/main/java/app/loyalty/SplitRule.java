/*
 * Holds one product row of a discount rule: an identifier, a name, a row type and three decimal
 * values. DiscountRule matches rows for the same product by name or by identifier, then overwrites
 * one value and sets the type to 2. The rest of the state is read-only after construction.
 */
package app.loyalty;

import app.db.result.Identifier;
import app.db.result.UdrException;
import decimal.Decimal;

public class SplitRule {
    private Identifier productId;
    private String ruleName;
    private Integer ruleType;
    private Decimal valueA;
    private Decimal valueB;
    private Decimal valueC;

    public SplitRule(Identifier productId, String ruleName, Integer ruleType, Decimal valueA, Decimal valueB, Decimal valueC) {
        this.productId = productId;
        this.ruleName = ruleName;
        this.ruleType = ruleType;
        this.valueA = valueA;
        this.valueB = valueB;
        this.valueC = valueC;
    }

    /**
     * The comparison ignores case, and this rule's name must be non-null.
     */
    public boolean sameName(SplitRule other) {
        if (this.ruleName.equalsIgnoreCase(other.getName()))
            return true;
        else
            return false;
    }

    /**
     * The rules are the same product when Identifier.compareTo returns 0. This rule's identifier
     * must be non-null, and the comparison may throw UdrException.
     */
    public boolean sameProduct(SplitRule other) throws UdrException {
        return this.productId.compareTo(other.getProduct()) == 0;
    }

    public Decimal getValueC() {
        return this.valueC;
    }

    public Decimal getValueB() {
        return this.valueB;
    }

    public String getName() {
        return this.ruleName;
    }

    public Identifier getProduct() {
        return this.productId;
    }

    public Decimal getValueA() {
        return this.valueA;
    }

    public Integer getRuleType() {
        return this.ruleType;
    }

    public void setValueB(Decimal value) {
        this.valueB = value;
    }

    public void setValueA(Decimal value) {
        this.valueA = value;
    }

    public void setRuleType(Integer value) {
        this.ruleType = value;
    }
}
