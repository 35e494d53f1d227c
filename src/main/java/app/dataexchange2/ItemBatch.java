/*
 * Holds an ingredient list together with an outstanding count. Both fields are final, set once by
 * the constructor and returned as stored by the getters.
 */
package app.dataexchange2;

import java.util.List;

import app.catalog.Ingredient;

public class ItemBatch {
  public ItemBatch(final int aOutstanding, final List<Ingredient> aItems) {
    items = aItems;
    count= aOutstanding;
  }
  private final List<Ingredient>	items;
  private final int	                count;

  public List<Ingredient> getItems() {
    return items;
  }

  public int getCount() {
    return count;
  }
}
