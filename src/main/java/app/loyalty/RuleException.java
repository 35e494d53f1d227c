/*
 * Checked exception for rule errors, built from a message and an optional cause.
 */
package app.loyalty;

public class RuleException extends Exception
{

	public RuleException(String msg)
	{
		super(msg);
	}

	public RuleException(String msg, Throwable err)
	{
		super(msg, err);
	}
}
