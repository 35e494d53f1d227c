/*
 * Holds a discount option's applicability, manual flag and label as a document item state, all set
 * once by the constructor.
 */
package app.loyalty;

import document.display.DocumentManager;

public class DiscountOption implements DocumentManager.ItemState {
  private boolean applicable;
  
  private boolean manual;
  
  private String label;
  
  public DiscountOption(boolean applicable, boolean manual, String label) {
    this.applicable = applicable;
    this.manual = manual;
    this.label = label;
  }
}
