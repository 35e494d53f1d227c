package app.catalog;

import app.db.result.Cursor2;
import app.db.result.UdrException;

/**
 * Items keep cursor order; every finder returns the first match, or null.
 */
public class CodeItemList extends BaseList<CodeItem>
{
	public CodeItemList(Cursor2 rs) throws UdrException
	{
		while (rs.next())
		{
			CodeItem itm = new CodeItem(rs.current());
			this.addItem(itm);
		}
	}
	
	
	/**
	 * Throws NullPointerException when code is null.
	 */
	public CodeItem findByCode(String code)
	{
		CodeItem ret = null;
		
		for (CodeItem itm : getItems())
		{
			if (code.equals(itm.getCode()))
			{
				ret = itm;
				break;
			}
		}
		
		return ret;
	}
	
	
	public CodeItem findByKind(CodeItem.CodeKind codeKind)
	{
		CodeItem ret = null;
		
		for (CodeItem itm : getItems())
		{
			if (itm.getKind() == codeKind)
			{
				ret = itm;
				break;
			}
		}
		
		return ret;
	}


	/**
	 * Throws if an item has a null id.
	 */
	public CodeItem findById(int codeId)
	{
		CodeItem ret = null;

		for (CodeItem itm : getItems())
		{
			if (itm.getId().intValue() == codeId)
			{
				ret = itm;
				break;
			}
		}

		return ret;
	}

}
