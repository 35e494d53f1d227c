package app.loyalty;

/**
 * Abstrakcyjna klasa bazowa implementująca interfejs RuleValue.
 */
public abstract class AbstractPromoItem implements RuleValue {
}
