/*
 * Holds position entries split into primary, secondary and all lists.
 */
package app.loyalty;

import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;

public class PositionGroups {
  public ArrayList<PositionEntry> primary = new ArrayList<>();
  
  public ArrayList<PositionEntry> secondary = new ArrayList<>();
  
  public ArrayList<PositionEntry> all = new ArrayList<>();
  
  public PositionGroups() {}
  
  /**
   * With primaryOnly, primary gets one entry carrying amount. Otherwise secondary gets a
   * zero-amount entry for the same position and the amount entry is appended to the caller's all
   * list. In both cases that caller list becomes this.all without copying.
   */
  public PositionGroups(PositionData position, Decimal amount, ArrayList<PositionEntry> all, boolean primaryOnly) {
    PositionEntry secondaryEntry;
    ArrayList<PositionEntry> secondary = new ArrayList<>();
    ArrayList<PositionEntry> primary = new ArrayList<>();
    PositionEntry primaryEntry = new PositionEntry(position.index, position.uuid, amount, false);
    if (primaryOnly) {
      primary.add(primaryEntry);
    } else {
      secondaryEntry = new PositionEntry(position.index, position.uuid, Amounts.ZERO, false);
      secondary.add(secondaryEntry);
      all.add(primaryEntry);
    } 
    this.primary = primary;
    this.secondary = secondary;
    this.all = all;
  }
}
