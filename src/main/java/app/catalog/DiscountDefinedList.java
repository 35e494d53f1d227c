package app.catalog;

import app.db.result.Cursor2;

/**
 * Zbiór definicji rabatów
 */
public class DiscountDefinedList extends EntityList<DiscountDefined>
{
  /**
   * Any row that fails to convert throws, and the whole list is abandoned.
   */
  public DiscountDefinedList(Cursor2 cursor) throws Exception
  {
    while (cursor.next())
      add(new DiscountDefined(cursor.current()));
  }

  //---

  /**
   * Metoda odpowiada za znalezienie rabatu na podstawie kodu zewnętrznego
   * @param code
   * @return
   */
  public DiscountDefined findByExternalId(String code)
  {
    // code must be non-null, because equals is called on it. The first match wins.
    for (DiscountDefined item: getItems())
      if (code.equals(item.getExternalId()))
        return item;
    return null;
  }

  //---

  /**
   * Metoda odpowiada za znalezienie rabatu na podstawie identyfikatora
   * @param id
   * @return
   */
  public DiscountDefined findById(int id)
  {
    for (DiscountDefined item: getItems())
      if (item.getId() == id)
        return item;
    return null;
  }

}
