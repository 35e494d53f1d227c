/*
 * Holds included and excluded RuleFlag lists. The constructor replaces the default empty included
 * list with its argument, which may be null.
 */
package app.loyalty;

import java.util.ArrayList;

public class RuleLimits
{

	private ArrayList<RuleFlag> includedItems = new ArrayList<RuleFlag>();

	private ArrayList<RuleFlag> excludedItems;

	public RuleLimits(ArrayList<RuleFlag> includedItems, ArrayList<RuleFlag> excludedItems)
	{
		this.includedItems = includedItems;
		this.excludedItems = excludedItems;
	}

}
