/*
 * Loads each cursor row as a Phrase and looks entries up by external id, numeric id or text,
 * returning the first match or null.
 */
package app.catalog;

import app.db.result.Cursor2;
import app.db.result.UdrException;

public class ProductGroupList extends EntityList<Phrase>
{
  /**
   * Both flags are only stored from the constructor arguments; no method here reads them.
   */
  public final boolean strictMode;
  public final boolean sortable;

  // --------------------------------------------------------------------------

  public ProductGroupList(Cursor2 cursor, boolean check, boolean flag) throws UdrException
  {
    strictMode = check;
    sortable = flag;

    while (cursor.next())
    {
      add(new Phrase(cursor.current()));
    }
  }

  // --------------------------------------------------------------------------

  public Phrase findByName(String name)
  {
    // Matches on the external id, not a name, and skips entries whose external id is null.
    for (Phrase pg : getItems())
      if (pg.getExternalId() != null && pg.getExternalId().equals(name))
        return pg;
    return null;
  }

  public Phrase findById(int id)
  {
    for (Phrase pg : getItems())
      if (pg.getId() == id)
        return pg;
    return null;
  }

  public Phrase findByCode(String code)
  {
    for (Phrase pg : getItems())
      if (pg.getText().equals(code))
        return pg;
    return null;
  }


}
