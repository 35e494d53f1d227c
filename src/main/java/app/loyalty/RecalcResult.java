/*
 * Carries a recalculation outcome: sale documents, a changed flag and a status. Each constructor
 * sets only its own fields, so the list constructor leaves status PRZELICZONO and the status
 * constructor leaves an empty list and changed false.
 */
package app.loyalty;

import app.session2.SaleDocument;
import java.util.ArrayList;
import java.util.List;

public class RecalcResult {
  private List<SaleDocument> items = new ArrayList<>();
  
  private List<RuleAmounts> pendingItems = new ArrayList<>();
  
  private boolean changed = false;
  
  private RecalcStatus status = RecalcStatus.PRZELICZONO;
  
  public enum RecalcStatus {
    PRZELICZ_JESZCZE_RAZ, ROZBIJ, NIE_UDALO_ROZBIC_SIE_POZYCJI, PRZELICZONO;
  }
  
  public RecalcResult() {}
  
  public RecalcResult(List<SaleDocument> items, boolean changed) {
    this.items = items;
    this.changed = changed;
  }
  
  public RecalcResult(RecalcStatus status) {
    this.status = status;
  }
  
  public RecalcStatus getStatus() {
    return this.status;
  }
  
  public List<SaleDocument> getItems() {
    return this.items;
  }
  
  public boolean isChanged() {
    return this.changed;
  }
}
