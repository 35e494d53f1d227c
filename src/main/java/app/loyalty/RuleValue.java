/*
 * Exposes a decimal value together with its code.
 */
package app.loyalty;

import decimal.Decimal;

public interface RuleValue
{

	public Decimal getValue();

	public String getCode();
}
