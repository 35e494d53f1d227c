package app.loyalty;

import app.catalog.ElzabZetaPrinter;

/**
 * Pairs an item with its index. The index cannot be changed once set.
 */
public class IndexedItem {
  private ElzabZetaPrinter item;
  
  private final Integer index;
  
  public IndexedItem(ElzabZetaPrinter item, Integer index) {
    this.item = item;
    this.index = index;
  }
  
  public ElzabZetaPrinter getItem() {
    return this.item;
  }
  
  public Integer getIndex() {
    return this.index;
  }
}
