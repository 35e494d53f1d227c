/*
 * OperatorList reads every row from a cursor into its items as UnitName entries, then offers
 * linear lookups by external code, id, name or position, each returning the first match. The two
 * include flags are kept as public fields; the constructor adds every row the cursor yields.
 */
package app.catalog;

import app.db.result.Cursor2;
import app.db.result.UdrException;
import java.util.Iterator;
import java.util.List;

public class OperatorList
  extends EntityList<UnitName>
{
  public final boolean includeActive;
  public final boolean includeInactive;
  
  public OperatorList(Cursor2 cursor, boolean includeActive, boolean includeInactive)
    throws UdrException
  {
    this.includeActive = includeActive;
    this.includeInactive = includeInactive;
    while (cursor.next()) {
      add(new UnitName(cursor.current(), false));
    }
  }
  
  /**
   * code must not be null since equals is called on it; items with a null external id simply never
   * match.
   */
  public UnitName findByCode(String code)
  {
    for (Iterator localIterator = getItems().iterator(); localIterator.hasNext();)
    {
    	UnitName unitName = (UnitName)localIterator.next();
      if (code.equals(unitName.getExternalId())) {
        return unitName;
      }
    }
    return null;
  }
  
  public UnitName findById(int id)
  {
    for (Iterator localIterator = getItems().iterator(); localIterator.hasNext();)
    {
    	UnitName unitName = (UnitName)localIterator.next();
      if (unitName.getUnitNameId().intValue() == id) {
        return unitName;
      }
    }
    return null;
  }
  
  /**
   * Compares case-insensitively by lowering both sides, so "Kg" finds an item named "kg"; name
   * must not be null.
   */
  public UnitName findByName(String name)
  {
    for (Iterator localIterator = getItems().iterator(); localIterator.hasNext();)
    {
    	UnitName unitName = (UnitName)localIterator.next();
      if (unitName.getName4().toLowerCase().equals(name.toLowerCase())) {
        return unitName;
      }
    }
    return null;
  }
  
  /**
   * Returns the list position of the first item with this id, or -1 when none has it.
   */
  public int indexOfId(int id)
  {
    List<UnitName> items = getItems();
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).getUnitNameId().intValue() == id) {
        return i;
      }
    }
    return -1;
  }
}
