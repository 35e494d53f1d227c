/*
 * Builds a list of OperatorProfile objects, one per cursor row, and looks them up linearly by
 * external id, by role or by numeric profile id; each lookup returns the first match in row order,
 * or null when nothing matches.
 */
package app.catalog;

import app.db.result.Cursor2;
import app.db.result.UdrException;

public class CodeItemList extends EntityList<OperatorProfile>
{
	public CodeItemList(Cursor2 rs) throws UdrException
	{
		while (rs.next())
		{
			OperatorProfile itm = new OperatorProfile(rs.current());
			this.add(itm);
		}
	}
	
	
	public OperatorProfile findByCode(String code)
	{
		OperatorProfile ret = null;
		
		for (OperatorProfile itm : getItems())
		{
			if (code.equals(itm.getExternalId()))
			{
				ret = itm;
				break;
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Roles are compared by identity, so when several profiles share a role only the first in list
	 * order is returned.
	 */
	public OperatorProfile findByKind(OperatorProfile.OperatorRole codeKind)
	{
		OperatorProfile ret = null;
		
		for (OperatorProfile itm : getItems())
		{
			if (itm.getRole() == codeKind)
			{
				ret = itm;
				break;
			}
		}
		
		return ret;
	}


	public OperatorProfile findById(int codeId)
	{
		OperatorProfile ret = null;

		for (OperatorProfile itm : getItems())
		{
			if (itm.getProfileId().intValue() == codeId)
			{
				ret = itm;
				break;
			}
		}

		return ret;
	}
}
