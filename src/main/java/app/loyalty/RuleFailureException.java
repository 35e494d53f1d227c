/*
 * A RuleException subtype for rule failures that takes only a message.
 */
package app.loyalty;

public class RuleFailureException extends RuleException
{

	public RuleFailureException(String msg)
	{
		super(msg);
	}
}
