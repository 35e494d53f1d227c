/*
 * Checked exception for rule loading errors, carrying only a message; it extends Exception
 * directly rather than RuleException.
 */
package app.loyalty;

public class RuleLoadException extends Exception
{

	public RuleLoadException(String msg)
	{
		super(msg);
	}
}
