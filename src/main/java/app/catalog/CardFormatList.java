/*
 * Turns every row of a cursor into a CustomerCardFormat held in this list. Each lookup scans the
 * list linearly and returns the first item matching an external id, a prefix or a whole card
 * number, or null when none does.
 */
package app.catalog;

import app.db.result.Cursor2;
import app.db.result.UdrException;

public class CardFormatList extends EntityList<CustomerCardFormat>
{
	public CardFormatList(Cursor2 rs) throws UdrException
	{
		while (rs.next())
		{
			CustomerCardFormat itm = new CustomerCardFormat(rs.current());
			this.add(itm);
		}
	}
	
	
	public CustomerCardFormat findByExternalId(String extId)
	{
		CustomerCardFormat ret = null;
		
		for (CustomerCardFormat itm : getItems())
		{
			if (extId.equals(itm.getExternalId()))
			{
				ret = itm;
				break;
			}
		}
		
		return ret;
	}
	
	
	public CustomerCardFormat findByPrefix(String prefix)
	{
		CustomerCardFormat ret = null;
		
		for (CustomerCardFormat itm : getItems())
		{
			if (itm.getPrefix().equals(prefix))
			{
				ret = itm;
				break;
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Formats are tried in list order, and the first whose length and prefix accept the number
	 * wins, so when formats overlap the earlier row decides.
	 */
	public CustomerCardFormat findByCardNumber(String cardNumber)
	{
		CustomerCardFormat ret = null;
		
		for (CustomerCardFormat itm : getItems())
		{
			if (itm.matchesCode(cardNumber))
			{
				ret = itm;
				break;
			}
		}
		
		return ret;
	}

}
