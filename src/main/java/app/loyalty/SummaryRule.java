/*
 * Memberless rule type; PointsRules gives the first one a zero-points type-15 entry.
 */
package app.loyalty;

public interface SummaryRule extends Rule {}
