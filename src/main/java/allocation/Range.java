/*
 * Pairs a Sample with a lower and an upper Decimal bound.
 */
package allocation;

import app.session2.Sample;
import decimal.Decimal;

public class Range {
    public Sample entry;
    public Decimal lower;
    public Decimal upper;

    public Range(Sample a, Decimal min, Decimal max) {
        this.entry = a;
        this.lower = min;
        this.upper = max;
    }

}
