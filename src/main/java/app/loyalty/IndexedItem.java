/*
 * Pairs a points-rule product code with an integer index, both set by the constructor and read
 * back through getters.
 */
package app.loyalty;

import app.catalog.PointsRuleProductCode;

public class IndexedItem {
  private PointsRuleProductCode item;
  
  private final Integer index;
  
  public IndexedItem(PointsRuleProductCode item, Integer index) {
    this.item = item;
    this.index = index;
  }
  
  public PointsRuleProductCode getItem() {
    return this.item;
  }
  
  public Integer getIndex() {
    return this.index;
  }
}
