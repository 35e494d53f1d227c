/*
 * Holds one numbered rule option with an optional integer value and text; the text can also be
 * read as a decimal amount.
 */
package app.loyalty;

import decimal.Amounts;
import decimal.Decimal;

public class RuleOption {
    private int optionId = -1;
    private Integer optionValue = null;
    private String optionText = null;

    public RuleOption(int optionId, Integer optionValue, String optionText) {
        this.optionId = optionId;
        this.optionValue = optionValue;
        this.optionText = optionText;
    }

    /**
     * Unboxes the stored Integer, so it must be non-null here.
     */
    public int getIntValue() {
        return this.optionValue;
    }

    public String getText() {
        return this.optionText;
    }

    /**
     * Returns null when there is no text; otherwise returns the text parsed by Amounts.parse.
     */
    public Decimal getAmount() {
        Decimal result = null;
        if (this.optionText != null)
            result = Amounts.parse(this.optionText);
        return result;
    }

    public int getId() {
        return this.optionId;
    }
}
