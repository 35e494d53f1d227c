/*
 * Pairs a text with an enabled flag that starts null and is not set by the constructor.
 */
package app.loyalty;

public class RuleFlag
{

	private String text;

	private Boolean enabled = null;

	public RuleFlag(String text)
	{
		this.text = text;
	}

}
