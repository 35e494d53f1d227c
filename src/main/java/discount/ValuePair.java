/*
 * Holds three Decimal values that never change after construction. calculateRounding stores the
 * net reference part as lower, the remaining value as upper and the applied rate as remainder.
 */
package discount;

import decimal.Decimal;

public class ValuePair {
    private final Decimal lower;
    private final Decimal upper;
    private final Decimal remainder;

    public ValuePair(Decimal lower, Decimal upper, Decimal remainder) {
        this.lower = lower;
        this.upper = upper;
        this.remainder = remainder;
    }

    public Decimal getUpper() {
        return upper;
    }

    public Decimal getLower() {
        return lower;
    }
}
