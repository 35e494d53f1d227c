/*
 * Marker type whose nested state reports whether a split is active, with its amount and remainder.
 */
package app.loyalty;

import decimal.Decimal;

public interface SplitContext {
    public static interface SplitState extends SplitContext {
        boolean isActive();
        Decimal getAmount();
        Decimal getRemainder();
    }
}
